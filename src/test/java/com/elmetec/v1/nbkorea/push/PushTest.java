/*
 * Drives a push through the real notification path under Robolectric. Each test builds the extras
 * the push listener service receives, starts IntentService with them, finds the posted
 * notification by its title, fires its broadcast content intent and takes the activity start that
 * follows. The first test follows a shop link with InApp Y into MainActivity, then checks that the
 * open was recorded and that the link loads once the intro is passed. The second test checks that
 * MainActivity resets the badge on start, and that other links go to an outside app while the
 * current page stays. StandInServer is started before each test and stopped after it.
 */
package com.elmetec.v1.nbkorea.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.elmetec.v1.nbkorea.AppDriver;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.activity.MainActivity;
import com.elmetec.v1.nbkorea.data.PushMessageData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import elmetec.lib.webview.util.CookieHelper;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Links under this host count as the shop's; the second test also expects it as the page an
     * empty WebView gets first.
     */
    private static final String SHOP = UrlConfig.getMobileHost();

    private StandInServer server;
    private Application app;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        CookieHelper.clearCookies(); // the cookie store outlives each test's application
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The push as the SDK delivers it: its listener service started with the message's extras. */
    private Intent message(String msgTag, String weblink, String inApp) {
        // Only msgTag varies the title, so tapped() can tell each push's notification apart. The
        // expected open record E01/L1 comes from the fixed code and labelCode values here.
        return new Intent(app, IntentService.class).putExtra("data.title", "Sale " + msgTag).putExtra("data.message", "Today only")
                .putExtra("data.badge", "3").putExtra("data.img", "0").putExtra("data.code", "PT%3AE01%3BIM%3A0")
                .putExtra("data.weblink", weblink).putExtra("data.InApp", inApp).putExtra("data.msgTag", msgTag)
                .putExtra("data.labelCode", "L1");
    }

    /** Delivers the push and taps its notification; returns the intent that opens the main screen. */
    private Intent tapped(Intent message) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // pushes come at different times
        // The service is created and given the message at once, so its notification is already
        // posted when the manager is queried next.
        Robolectric.buildService(IntentService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        String title = "Sale " + message.getStringExtra("data.msgTag");
        // findFirst().get() throws if no notification carries the title, which fails the test here
        // rather than at a later assertion.
        Notification notification = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        // The tap goes to a receiver, not straight to an activity, so the main looper is idled
        // after send() to let that receiver start the main screen.
        assertTrue(shadowOf(notification.contentIntent).isBroadcast());
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // This is null if the receiver started nothing, and callers dereference it directly.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tappedPushIsReportedStoredAndItsShopLinkLoadsAfterTheIntro() throws Exception {
        String link = SHOP + "/event/view.action?no=7";
        Intent open = tapped(message("m7", link, "Y"));
        // The open is read back from the push preferences under opened. plus the msgTag, with the
        // value built from the E01 in the code extra and the labelCode L1.
        assertEquals("E01/L1", app.getSharedPreferences("fingerpush_standin", 0).getString("opened.m7", null));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The link is only expected in the WebView once AppDriver.passIntro has returned true.
        assertTrue(AppDriver.passIntro(main));
        assertEquals(link, shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        // The pending push is cleared once its link is loaded, so a later start does not load it
        // again.
        assertNull(PushMessageData.getPushData());
    }

    @Test
    public void otherLinksOpenOutsideAndTheBadgeIsCleared() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's start alone broadcasts this update, naming itself with count 0, before
        // any push arrives.
        Intent badge = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertEquals(0, badge.getIntExtra("badge_count", -1));

        WebView web = (WebView) main.get().findViewById(R.id.mainWebView);
        // Waits up to 10000 ms for the first page, so the goods page loaded next is the last URL,
        // which the pushes must leave untouched.
        assertTrue(AppDriver.await(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
        web.loadUrl(SHOP + "/goods/view.action?no=1");
        // the shop's link without InApp Y, another site's link: the outside app, the page stays
        String[][] pushes = {{"m8", SHOP + "/event/view.action?no=8", "N"}, {"m9", "https://partner.example/sale", "Y"}};
        for (String[] push : pushes) {
            // newIntent hands each tap to the running activity, as happens while the app is open;
            // the link leaves as an ACTION_VIEW start instead of replacing the page.
            main.newIntent(tapped(message(push[0], push[1], push[2])));
            assertEquals(SHOP + "/goods/view.action?no=1", shadowOf(web).getLastLoadedUrl());
            Intent outside = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(push[1], outside.getDataString());
        }

        // a WebView with no page yet gets the home page first
        PushMessageData data = new PushMessageData();
        data.setWeblink("https://partner.example/sale");
        WebView empty = new WebView(main.get());
        // With no URL in the WebView, linkLoad loads SHOP into it and still starts the outside app
        // for the partner link.
        data.linkLoad(empty);
        assertEquals(SHOP, shadowOf(empty).getLastLoadedUrl());
        assertEquals("https://partner.example/sale", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
