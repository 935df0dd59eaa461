/*
 * Exercises the main screen after a full start. It covers the bottom bar buttons, back and forward
 * over web history, the double-press exit, the error page and error listener, pull to refresh, and
 * the bar hiding on scroll. It also covers the page overlay bridge and the analytics screen views.
 * mainScreen must run first in each test, because it fills the activity and webView fields the
 * helpers use. Page loads are simulated through history entries and AppDriver.pageLoaded. The
 * looper is moved forward with idle instead of sleeping, except where the code reads the wall
 * clock.
 */
package com.elmetec.v1.nbkorea.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetec.v1.nbkorea.AppDriver;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.web.PageOverlayBridge;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import elmetec.lib.webview.ExtendedWebView;
import elmetec.lib.webview.util.CookieHelper;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private StandInServer server;
    private AppCompatActivity activity;
    private WebView webView;

    @Before
    public void startServer() throws Exception {
        CookieHelper.clearCookies(); // the cookie store outlives each test's application
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void mainScreen() throws Exception {
        activity = AppDriver.launch();
        assertTrue(AppDriver.passIntro(activity));
        webView = (WebView) activity.findViewById(R.id.mainWebView);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private static void idle(long millis) {
        // idleFor runs every main looper task due within the given time, so posted delays fire
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The WebView adds the page it loads to its history and calls its clients. */
    private void load(String url) {
        shadowOf(webView).pushEntryToHistory(url);
        AppDriver.pageLoaded(webView, url);
    }

    @Test
    public void bottomBarLoadsMyPageAndWishListAndOpensTheBarcode() throws Exception {
        mainScreen();
        click(R.id.mainMy);
        assertEquals(UrlConfig.getMyMainUrl(), shadowOf(webView).getLastLoadedUrl());
        click(R.id.mainRecList);
        assertEquals(UrlConfig.getWishTodayUrl(), shadowOf(webView).getLastLoadedUrl());
        click(R.id.mainBarcode);
        assertEquals(BarcodeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAndForwardFollowTheWebHistory() throws Exception {
        mainScreen();
        String home = shadowOf(webView).getLastLoadedUrl();
        // With home as the only history entry there is nothing ahead, so the forward button must
        // not call goForward.
        load(home);
        click(R.id.mainForward);
        assertEquals(0, shadowOf(webView).getGoForwardInvocations());

        click(R.id.mainMy);
        load(UrlConfig.getMyMainUrl());
        // With the my page as the newest entry there is nothing to go forward to, so the button is
        // disabled.
        assertFalse(activity.findViewById(R.id.mainForward).isEnabled());
        click(R.id.mainBackward);
        assertEquals(home, webView.getUrl());
        // The forward button is only checked after the page-finished call for home, so its enabled
        // state is expected to update when a page finishes, not on the back click.
        AppDriver.pageLoaded(webView, home);
        assertTrue(activity.findViewById(R.id.mainForward).isEnabled());
        click(R.id.mainForward);
        assertEquals(UrlConfig.getMyMainUrl(), webView.getUrl());
        // Back and forward with history to follow must never finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryWarnsAndLeavesOnASecondPressWithinOneAndAHalfSeconds() throws Exception {
        mainScreen();
        click(R.id.mainBackward);
        // The toast uses a custom layout, so its text is read from the custom_toast view inside
        // it.
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(activity.getString(R.string.app_finish), ((TextView) toast.getView().findViewById(R.id.custom_toast)).getText().toString());
        Thread.sleep(1600); // the handler reads the wall clock
        ShadowToast.reset();
        click(R.id.mainBackward);
        // After 1600 ms the first press has expired, so this press counts as a first press again
        // and shows the same Toast instance instead of finishing.
        assertEquals(toast, ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
        click(R.id.mainBackward);
        // This third press comes within 1.5 seconds of the second, so the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyAHostLookupErrorShowsTheErrorPageAndRetryReloads() throws Exception {
        mainScreen();
        View errorPage = activity.findViewById(R.id.webPageError);
        String url = webView.getUrl();
        // -8 and -2 are WebViewClient.ERROR_TIMEOUT and ERROR_HOST_LOOKUP. Only the host lookup
        // error must swap the WebView for the error page.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -8, "timeout", url);
        assertEquals(View.GONE, errorPage.getVisibility());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", url);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        click(R.id.webPageReTry);
        // Retry reloads the WebView exactly once. The error page must stay until the reloaded page
        // reports finished.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        AppDriver.pageLoaded(webView, url);
        assertEquals(View.GONE, errorPage.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void onlyAPageThatFailedCallsTheErrorListener() throws Exception {
        mainScreen();
        List<WebView> failed = new ArrayList<>();
        ((ExtendedWebView) webView).setWebPageReceiverErrorListener(failed::add);
        String url = webView.getUrl();
        // A finished page with no error before it must not call the listener.
        AppDriver.pageLoaded(webView, url);
        assertTrue(failed.isEmpty());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The full started, error, finished sequence of one load must end with exactly one
        // listener call and the error page shown.
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, -2, "host lookup", url);
        client.onPageFinished(webView, url);
        assertEquals(1, failed.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webPageError).getVisibility());
    }

    private static void pullDown(View view) {
        // Every event shares the down time as its downTime, with event times spread out like a
        // real gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Moves run from y 80 to 400 in steps of 40, nine moves in all. That is a 350 px drag from
        // the down point at 50, which must be enough for the refresh layout to trigger.
        for (int y = 80; y <= 400; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 440, MotionEvent.ACTION_UP, 100, 400, 0));
        // The spinner animation runs on the looper, so a second of idle lets it end and the
        // refresh fire.
        idle(1000);
    }

    /** The refresh fires when the layout's spinner animation ends, which needs real drawing. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullingThePageDownReloadsIt() throws Exception {
        // Real draw traversals are a static switch, so the switch is turned back off in finally to
        // keep other tests on the default.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            mainScreen();
            pullDown(activity.findViewById(R.id.swipeRefresh));
            assertEquals(1, shadowOf(webView).getReloadInvocations());
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    private void fingerMoves(float fromY, float toY) {
        // One move of the finger between the two y values over 20 ms, upward when toY is smaller
        // than fromY.
        long down = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 100, toY, 0));
        // Half a second of idle lets the bar's translation animation finish before it is read.
        idle(500);
    }

    @Test
    public void touchScrollHidesTheBarAndShowsItAgain() throws Exception {
        mainScreen();
        View bar = activity.findViewById(R.id.mainBottomNavigation);
        View swipe = activity.findViewById(R.id.swipeRefresh);
        // at the top of the page the bar stays and the pull to refresh is on
        fingerMoves(300, 200);
        assertEquals(0, bar.getTranslationY(), 0);
        assertTrue(swipe.isEnabled());

        // With the page scrolled 300 px down, moving the finger up from 300 to 200 must hide the
        // bar by its full height and disable pull to refresh.
        webView.scrollTo(0, 300);
        fingerMoves(300, 200);
        assertEquals(bar.getHeight(), bar.getTranslationY(), 0);
        assertFalse(swipe.isEnabled());
        // Moving the finger down shows the bar again, but pull to refresh must stay off while the
        // page is away from the top.
        fingerMoves(200, 300);
        assertEquals(0, bar.getTranslationY(), 0);
        assertFalse(swipe.isEnabled());
        // the page scrolling on up keeps the bar shown
        webView.scrollTo(0, 250);
        assertEquals(0, bar.getTranslationY(), 0);
    }

    @Test
    public void pageOverlayFromTheWebTurnsThePullToRefreshOffAfterHalfASecond() throws Exception {
        mainScreen();
        View swipe = activity.findViewById(R.id.swipeRefresh);
        // The bridge is the object registered under the name Android, so calling it here acts as
        // the page's script would.
        PageOverlayBridge bridge = (PageOverlayBridge) shadowOf(webView).getJavascriptInterface("Android");
        bridge.isPageOverlay(true);
        // At 490 ms the change is still pending; 10 ms more reaches the 500 ms delay and disables
        // the refresh.
        idle(490);
        assertTrue(swipe.isEnabled());
        idle(10);
        assertFalse(swipe.isEnabled());
        bridge.isPageOverlay(false);
        // Turning the overlay off also takes effect after a delay; by 500 ms the refresh must be
        // on again.
        idle(500);
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void eachFinishedPageIsAScreenViewNamedByItsUrl() throws Exception {
        mainScreen();
        click(R.id.mainMy);
        AppDriver.pageLoaded(webView, UrlConfig.getMyMainUrl());
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(activity).newTracker(R.xml.app_tracker).getHits();
        // In the hit parameters, &cd holds the screen name and &t the hit type, and the last hit
        // must belong to the page just reported finished.
        assertEquals(UrlConfig.getMyMainUrl(), hits.get(hits.size() - 1).get("&cd"));
        assertEquals("screenview", hits.get(hits.size() - 1).get("&t"));
    }
}
