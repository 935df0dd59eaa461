/*
 * Checks how page loads drive the app's login state. When a page on the shop host finishes with
 * the user cookie set, the app holds a logged-in user with an encrypted auth token, a barcode
 * bitmap and a push identity. Finishing the logout page clears the user and the host's cookies.
 * The last test drives AutoLoginWebView through WebAuthStep, feeding its clients either the page
 * the login post lands on or a host-lookup error, then reads the step's result. Before each test,
 * setup starts StandInServer, clears the cookie store, launches the app and passes the intro.
 */
package com.elmetec.v1.nbkorea.web;

import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmetec.v1.nbkorea.AesCipher;
import com.elmetec.v1.nbkorea.AppDriver;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.startup.WebAuthStep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.crypto.Cipher;

import elmetec.lib.webview.util.CookieHelper;
import standin.StandInServer;

import static com.elmetec.v1.nbkorea.web.AutoLoginWebView.AutoLoginResult.AUTO_LOGIN_NETWORK_ERROR;
import static com.elmetec.v1.nbkorea.web.AutoLoginWebView.AutoLoginResult.AUTO_LOGIN_SERVER_ERROR;
import static com.elmetec.v1.nbkorea.web.AutoLoginWebView.AutoLoginResult.AUTO_LOGIN_SUCCESS;
import static com.elmetec.v1.nbkorea.web.AutoLoginWebView.AutoLoginResult.AUTO_LOGIN_USER_FALSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginStateTest {
    // the key UserInfo encrypts and decrypts its fields with
    private static final String KEY = "AES256_SECRET_KEY_PLACEHOLDER_32";
    private static final String SHOP = UrlConfig.getMobileHost();

    private StandInServer server;
    private AppCompatActivity activity;
    private NbWebView webView;
    private NbApplication app;

    @Before
    public void launch() throws Exception {
        server = StandInServer.start();
        CookieHelper.clearCookies(); // the cookie store outlives each test's application
        activity = AppDriver.launch();
        assertTrue(AppDriver.passIntro(activity)); // no intro timer is left to outlive the test
        webView = (NbWebView) activity.findViewById(R.id.mainWebView);
        app = NbApplication.getInstance();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The site sets the user cookie on host, then the WebView finishes url. */
    private void pageWithUser(String host, String url, String custNo) throws Exception {
        AppDriver.setUserCookie(host, custNo, "8801234567890", "20200101");
        webView.loadUrl(url);
        // Robolectric's WebView only records loadUrl, so AppDriver.pageLoaded reports the finish
        // for url, and that is when the cookie is read.
        AppDriver.pageLoaded(webView, url);
    }

    /**
     * Returns null until an identity is set; callers poll it with AppDriver.await because
     * registration completes after the page load returns.
     */
    private String pushIdentity() {
        SharedPreferences standIn = app.getSharedPreferences("fingerpush_standin", 0);
        return standIn.getString("identity", null);
    }

    @Test
    public void shopPageCookieBecomesTheUserWithTokenBarcodeAndPushIdentity() throws Exception {
        // Push is switched on in both registration tests before any login, and their identity
        // checks wait on it.
        app.getPreferences().setPushOnOff(true);

        pageWithUser("https://other.example", "https://other.example/", "C100");
        // A cookie set on another host leaves the app logged out; only the SHOP page below logs
        // the user in.
        assertFalse(app.isLoggedIn());

        pageWithUser(SHOP, SHOP + "/index.action", "C100");
        assertTrue(app.isLoggedIn());
        // The token decrypts to the customer number, a field of digits and the cookie's 20200101,
        // joined by |. The middle field is only matched as digits, not as a fixed value.
        assertTrue(new AesCipher(KEY, Cipher.DECRYPT_MODE).decrypt(app.getAuthToken()).matches("C100\\|\\d+\\|20200101"));
        assertNotNull(app.getUserInfo().getBitmap());
        // first device registration (200): the token goes to the tracker, then the identity is set
        assertTrue(AppDriver.await(() -> "C100".equals(pushIdentity()), 5000));
        assertTrue(app.getPreferences().isFingerPushInit());
        assertTrue(app.getPreferences().isCyviRoSendPushToken());
    }

    @Test
    public void logoutPageClearsUserAndCookiesAndTheNextUserIsAddedToTheDevice() throws Exception {
        app.getPreferences().setPushOnOff(true);
        pageWithUser(SHOP, SHOP + "/index.action", "C100");
        assertTrue(AppDriver.await(() -> "C100".equals(pushIdentity()), 5000));

        webView.loadUrl(SHOP + UrlConfig.getLogoutPath());
        AppDriver.pageLoaded(webView, SHOP + UrlConfig.getLogoutPath());
        // Finishing the logout path drops the user and empties SHOP's cookies, so the next login
        // starts from no user.
        assertNull(app.getUserInfo());
        assertTrue(CookieHelper.getCookies(SHOP).isEmpty());

        // the device is registered already (504): only the new identity is added
        pageWithUser(SHOP, SHOP + "/index.action", "C200");
        assertTrue(AppDriver.await(() -> "C200".equals(pushIdentity()), 5000));
    }

    @Test
    public void autoLoginReportsByThePageTheWebViewIsSentToAndLogsOutOnErrors() throws Exception {
        WebAuthStep step = new WebAuthStep();
        step.attach(activity, null);
        // With no user logged in, the step's result is AUTO_LOGIN_USER_FALSE right after attach.
        assertEquals(AUTO_LOGIN_USER_FALSE, step.getResult());

        // page the Auth post leads to (null: the host was not found) -> result, still logged in
        Object[][] cases = {
                {UrlConfig.getMyMainUrl(), AUTO_LOGIN_SUCCESS, true},
                {SHOP + UrlConfig.getIndexPath(), AUTO_LOGIN_SERVER_ERROR, false},
                {null, AUTO_LOGIN_NETWORK_ERROR, false}};
        for (Object[] c : cases) {
            // A server or network error logs the user out, so the user is set up again before each
            // case that needs one.
            if (!app.isLoggedIn()) {
                pageWithUser(SHOP, SHOP + "/index.action", "C100");
            }
            step = new WebAuthStep();
            AutoLoginWebView web = new AutoLoginWebView(activity);
            web.login(step);
            // login() leaves the result null until the WebView reports progress 100.
            assertNull(step.getResult());

            // The page start or the error goes to the WebView's own clients. The result is fixed
            // at progress 100 by what was seen: the my-main URL gives success, the index path a
            // server error, and a host-lookup error on the author info URL a network error.
            WebViewClient client = shadowOf((WebView) web).getWebViewClient();
            if (c[0] != null) {
                client.onPageStarted(web, (String) c[0], null);
            } else {
                client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", UrlConfig.getAuthorInfoUrl());
            }
            shadowOf((WebView) web).getWebChromeClient().onProgressChanged(web, 100);
            assertEquals(c[1], step.getResult());
            assertEquals(c[1].toString(), c[2], app.isLoggedIn());
        }
    }
}
