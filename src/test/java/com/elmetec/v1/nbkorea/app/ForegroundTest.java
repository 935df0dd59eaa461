/*
 * Checks what happens when the app comes back from the background. The home page must reload, and
 * a newer cash init date from the server must clear cookies, cache files and the user. An absence
 * over 29 minutes must post the auto-login form. Each test starts from the launcher on a logged-in
 * main screen, with the server's date set to 100. away pauses and stops the activity, advances the
 * main looper clock, then resumes it and waits for the loading dialog to close. PostingWebView
 * replaces WebView.postUrl, so the auto-login post is captured in static fields instead of being
 * sent.
 */
package com.elmetec.v1.nbkorea.app;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.elmetec.v1.nbkorea.AppDriver;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

import elmetec.lib.webview.util.CookieHelper;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * elmetec.lib is instrumented so that BaseApplication reads Robolectric's clock, which the tests advance while the
 * app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "elmetec.lib", shadows = ForegroundTest.PostingWebView.class)
public class ForegroundTest {
    /** Robolectric's WebView with the form post the auto-login makes recorded. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These fields are static because the test reads the captured post without holding the
         * shadow instance. Only url is reset before each test.
         */
        static WebView view;
        static String url;
        static String data;
        @RealObject
        private WebView real;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The real postUrl is never called, so no request goes out. The body is decoded with
            // the platform default charset.
            view = real;
            PostingWebView.url = url;
            data = new String(postData);
        }
    }

    private StandInServer server;
    private ActivityController<MainActivity> main;
    private WebView webView;
    private NbApplication app;

    @Before
    public void mainScreenWithAUser() throws Exception {
        // Clearing the static url keeps a post from an earlier test from satisfying this test's
        // checks.
        PostingWebView.url = null;
        CookieHelper.clearCookies(); // the cookie store outlives each test's application
        server = StandInServer.start();
        // 100 is the baseline date. Only a larger value set later in a test is expected to clear
        // state.
        server.setCashInitDate("100");
        Application application = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class,
                application.getPackageManager().getLaunchIntentForPackage(application.getPackageName())).setup();
        assertTrue(AppDriver.passIntro(main.get()));
        webView = (WebView) main.get().findViewById(R.id.mainWebView);
        // the WebView keeps the home page's address in its canonical form
        shadowOf(webView).pushEntryToHistory(UrlConfig.getMobileHost() + "/");
        app = NbApplication.getInstance();
        // The login happens after the start, so the user exists only from here on; this is the
        // user the date change must clear.
        AppDriver.login("C1001", "4000123456789", "20240101");
    }

    @After
    public void stop() {
        CookieHelper.clearCookies();
        server.stop();
    }

    /** Sends the app to the background for the time given, brings it back and waits for the version info it asks. */
    private void away(Duration time) throws Exception {
        // Pause then stop, and later restart then resume, follow the lifecycle order of an app
        // leaving and returning.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        main.restart().resume();
        // The latest dialog right after resume is taken as the loading dialog of the version
        // request. Waiting for it to close ensures the server's answer was handled before anything
        // is asserted.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.await(() -> !loading.isShowing(), 5000));
    }

    @Test
    public void returnReloadsTheHomePageButNoOtherPage() throws Exception {
        away(Duration.ofMinutes(1));
        // With the home page as the current entry, the return reloads it once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Now the my page is current, so the second return must not reload and the count stays at
        // 1.
        shadowOf(webView).pushEntryToHistory(UrlConfig.getMyMainUrl());
        away(Duration.ofMinutes(1));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void onlyANewerCashInitDateClearsCookiesCacheAndUser() throws Exception {
        File cached = new File(app.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        away(Duration.ofMinutes(1));
        // An unchanged date of 100 must keep both the user and the cached file.
        assertNotNull(app.getUserInfo());
        assertTrue(cached.exists());

        server.setCashInitDate("101");
        away(Duration.ofMinutes(1));
        assertNull(app.getUserInfo());
        assertFalse(cached.exists());
        // The user info cookie must be gone for the mobile host, and 101 must be stored as the new
        // last init time.
        assertNull(CookieHelper.getCookies(UrlConfig.getMobileHost()).get(UrlConfig.getUserInfoCookieName()));
        assertEquals("101", app.getPreferences().getCookieLastInitTime());
    }

    /** A failed auto-login restarts the app with System.exit(0), which a test cannot survive: only success is run. */
    @Test
    public void moreThan29MinutesAwayRunsTheAutoLogin() throws Exception {
        // An absence just under 29 minutes must post nothing; just over must post the auto-login
        // form to the author info URL.
        away(Duration.ofMinutes(29).minusSeconds(1));
        assertNull(PostingWebView.url);

        away(Duration.ofMinutes(29).plusSeconds(1));
        assertEquals(UrlConfig.getAuthorInfoUrl(), PostingWebView.url);
        // The body must start with Auth= and end with the my page as returnURL; the part in
        // between is not checked.
        assertTrue(PostingWebView.data.startsWith("Auth="));
        assertTrue(PostingWebView.data.endsWith("&returnURL=" + UrlConfig.getMyMainUrl()));

        // the site takes the user on to the my page: logged in again, the app carries on (a restart would end the run)
        WebView autoLogin = PostingWebView.view;
        // Reporting the my page as started and then progress 100 acts as the site's answer. No
        // activity may be started afterwards, which shows the app carried on.
        shadowOf(autoLogin).getWebViewClient().onPageStarted(autoLogin, UrlConfig.getMyMainUrl(), null);
        shadowOf(autoLogin).getWebChromeClient().onProgressChanged(autoLogin, 100);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
