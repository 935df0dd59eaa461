/*
 * Checks how the main WebView's client routes URLs by calling shouldOverrideUrlLoading directly
 * and reading what Robolectric recorded: the activity started, the URL loaded, a toast or a
 * dialog. App links become intents with a set action, data and browsable category, or are consumed
 * with nothing started when they have no target. Offline app links only bring the network notice,
 * and a payment link with no app behind it brings an install prompt that opens the store. Shop
 * URLs are reloaded once with the app parameters appended. Each test launches the app through
 * AppDriver against a fresh StandInServer.
 */
package com.elmetec.v1.nbkorea.web;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.Browser;
import android.support.v7.app.AppCompatActivity;

import com.elmetec.v1.nbkorea.AppDriver;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.activity.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {
    private StandInServer server;
    private Application app;
    private NbWebView webView;
    private ExternalAppWebViewClient client;

    @Before
    public void launch() throws Exception {
        server = StandInServer.start();
        AppCompatActivity activity = AppDriver.launch();
        app = activity.getApplication();
        webView = (NbWebView) activity.findViewById(R.id.mainWebView);
        // Tests call this client directly, so routing is checked without any page actually
        // loading.
        client = webView.getNbWebViewClient();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void appLinksOpenTheirApps() throws Exception {
        String resolved = "intent://send?t=1#Intent;scheme=kakaolink;package=com.kakao.talk;end";
        ResolveInfo talk = new ResolveInfo();
        talk.activityInfo = new ActivityInfo();
        talk.activityInfo.packageName = "com.kakao.talk";
        talk.activityInfo.name = "com.kakao.talk.Link";
        // Registering an activity for the parsed intent URI gives the resolved row a target to
        // open. The pay row's intent URI has none, so it goes to the store page for its package
        // instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(Intent.parseUri(resolved, Intent.URI_INTENT_SCHEME), talk);

        // url -> action, data and whether the intent is marked browsable
        Object[][] table = {
                {"tel:0212345678", Intent.ACTION_DIAL, "tel:0212345678", false},
                {"mailto:help@shop.example", Intent.ACTION_SENDTO, "mailto:help@shop.example", false},
                {resolved, Intent.ACTION_VIEW, "kakaolink://send?t=1", true},
                {"intent://pay#Intent;scheme=payapp;package=com.pay.app;end", Intent.ACTION_VIEW,
                        "https://play.google.com/store/apps/details?id=com.pay.app", false},
                {"market://details?id=com.pay.app", Intent.ACTION_VIEW, "market://details?id=com.pay.app", false},
                {"ispmobile://TID=1", Intent.ACTION_VIEW, "ispmobile://TID=1", true},
                {"lguthepay-xpay://pay?a=1", Intent.ACTION_VIEW, "lguthepay-xpay://pay?a=1", true},
                {"lguthepay://pay?a=1", Intent.ACTION_VIEW, "lguthepay://pay?a=1", true},
                {"smartxpay-transfer://pay?a=1", Intent.ACTION_VIEW, "smartxpay-transfer://pay?a=1", true},
                {"mvaccinestart://run?a=1", Intent.ACTION_VIEW, "mvaccinestart://run?a=1", false},
                {"https://www.facebook.com/sharer.php?u=x", Intent.ACTION_VIEW, "https://www.facebook.com/sharer.php?u=x", false},
                {"NBKorea://externalpop?url=https%3A%2F%2Fevent.example%2Fa", Intent.ACTION_VIEW, "https://event.example/a", true},
                {"nbkorea://externalpop?url=https%3A%2F%2Fevent.example%2Fb", Intent.ACTION_VIEW, "https://event.example/b", true},
                {"nidlogin://access.naver.com?session=s1", Intent.ACTION_VIEW, "nidlogin://access.naver.com?session=s1", false}};
        // Each row must be consumed and start one activity; getNextStartedActivity pops the oldest
        // start, so a row that started nothing would fail on getAction. tel and mailto get DIAL
        // and SENDTO, and both spellings of the externalpop scheme open their decoded url
        // parameter.
        for (Object[] row : table) {
            String url = (String) row[0];
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(url, row[1], started.getAction());
            assertEquals(url, row[2], started.getDataString());
            assertEquals(url, row[3], started.hasCategory(Intent.CATEGORY_BROWSABLE));
        }

        // The settings path on the mobile host opens SettingActivity in the app instead of loading
        // in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, UrlConfig.getMobileHost() + UrlConfig.getAppSettingsPath()));
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksWithNothingToOpenAreConsumedWithoutStartingAnything() {
        // An intent URI with no package, an externalpop url that is a javascript: URL, and a login
        // link without a session parameter are all reported handled yet start nothing.
        String[] consumed = {
                "intent://pay#Intent;scheme=payapp;end",
                "NBKorea://externalpop?url=javascript%3Aalert(1)",
                "nidlogin://access.naver.com?x=1"};
        for (String url : consumed) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            assertNull(url, shadowOf(app).getNextStartedActivity());
        }

        // offline: an app link only brings the network notice
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the same ispmobile link that opens its app above is consumed
        // with only the toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "ispmobile://TID=1"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(AppDriver.texts(ShadowToast.getLatestToast().getView()).contains(app.getString(R.string.network_disconnected)));
    }

    @Test
    public void missingPaymentAppBringsTheInstallPromptWhoseConfirmOpensTheStore() {
        // With checkActivities(true), a start that nothing resolves throws, so routing takes the
        // missing-app branch and no start is recorded.
        shadowOf(app).checkActivities(true); // no app can open the payment link
        assertTrue(client.shouldOverrideUrlLoading(webView, "ispmobile://TID=1"));
        assertNull(shadowOf(app).getNextStartedActivity());

        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) AppDriver.dialog();
        // For the ispmobile scheme, the prompt's text names isp.
        assertTrue(AppDriver.texts(prompt.getWindow().getDecorView()).contains("isp"));
        // Turned off before the confirm, so that the store start is recorded although no store app
        // is registered.
        shadowOf(app).checkActivities(false);
        AppDriver.click(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", store.getDataString());
        // The store intent carries this app's package name as the browser application id.
        assertEquals(app.getPackageName(), store.getStringExtra(Browser.EXTRA_APPLICATION_ID));
    }

    @Test
    public void shopUrlsGetTheAppParametersOnce() {
        String shop = UrlConfig.getMobileHost() + "/goods/view.action?no=1";
        assertTrue(client.shouldOverrideUrlLoading(webView, shop));
        // The query already holds ?no=1, so the parameters are joined with &; the web host URL
        // below has no query and gets ? instead.
        assertEquals(shop + "&AP=Y&DType=A", shadowOf(webView).getLastLoadedUrl());
        // the reloaded URL comes back with its parameters and loads as it is
        assertFalse(client.shouldOverrideUrlLoading(webView, shop + "&AP=Y&DType=A"));
        // a fragment stays at the end, after the parameters
        assertTrue(client.shouldOverrideUrlLoading(webView, shop + "#review"));
        assertEquals(shop + "&AP=Y&DType=A#review", shadowOf(webView).getLastLoadedUrl());
        // With the parameters already present, the URL is left to the WebView (false), which is
        // what keeps the reload from repeating.
        assertFalse(client.shouldOverrideUrlLoading(webView, shop + "&AP=Y&DType=A#review"));

        assertTrue(client.shouldOverrideUrlLoading(webView, UrlConfig.getWebHost() + "/event"));
        assertEquals(UrlConfig.getWebHost() + "/event?AP=Y&DType=A", shadowOf(webView).getLastLoadedUrl());

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://other.example/a"));
        // A URL on another host is not rewritten and not sent outside: the last load stays the
        // event page and no activity starts.
        assertEquals(UrlConfig.getWebHost() + "/event?AP=Y&DType=A", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
