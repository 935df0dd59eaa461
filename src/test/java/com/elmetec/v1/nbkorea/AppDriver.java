/*
 * Test helpers that drive the app under Robolectric. launch starts the launcher activity,
 * passIntro and pageLoaded stand in for WebView page loads, and await steps the paused main looper
 * in small slices until a condition holds. texts and dialog read what is shown, and click presses
 * dialog buttons. setUserCookie and login plant the site's user cookie and load it into the
 * application's user. The looper stepping in await and click is what lets work posted from other
 * threads run inside a test.
 */
package com.elmetec.v1.nbkorea;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.data.UserInfo;
import com.elmetec.v1.nbkorea.intro.IntroFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import elmetec.lib.webview.util.CookieHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric the way the launcher, the network and the WebView would.
 */
public final class AppDriver {

    /**
     * Runs the main looper, its clock going somewhat faster than real time, until the condition holds or
     * timeoutMillis pass.
     */
    public static boolean await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The deadline is in wall-clock time, while idleFor moves the looper's own clock, so each
        // round moves it 40 ms against about 20 ms of real sleep plus the work done.
        long end = System.nanoTime() + timeoutMillis * 1000000L;
        while (true) {
            // Runs everything due in the next 40 ms of looper time, so tasks posted with delays
            // fire.
            shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            // The condition is checked before the deadline, so a condition true on the last round
            // still gives true, and a timeout of 0 still runs one round.
            if (System.nanoTime() > end) {
                return false;
            }
            // The sleep gives background threads, such as network ones, time to post their
            // results.
            Thread.sleep(20);
        }
    }

    /** Starts the manifest's launcher activity as the launcher does. */
    public static AppCompatActivity launch() throws Exception {
        // Asks the package manager for the launch intent as the launcher would; without a launcher
        // activity in the manifest the intent is null and getComponent throws.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start, resume and visible, leaving it shown.
        return (AppCompatActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Lets the splash and start checks run, calls the WebView's clients for the page they loaded and waits
     * until the intro is removed; true when it was.
     */
    public static boolean passIntro(final AppCompatActivity activity) throws Exception {
        final WebView webView = (WebView) activity.findViewById(R.id.mainWebView);
        final ImageView splash = (ImageView) activity.findViewById(R.id.intro_img);
        // Waits until the activity has asked the WebView to load a URL and the splash image is
        // set; after 10 s it goes on anyway with whatever URL was last loaded.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null && splash.getDrawable() != null, 10000);
        pageLoaded(webView, shadowOf(webView).getLastLoadedUrl());
        // The intro fragment is looked up by its class name as tag; true once it is gone, false
        // after 10 s.
        return await(() -> activity.getSupportFragmentManager().findFragmentByTag(IntroFragment.class.getName()) == null, 10000);
    }

    /** Calls the WebView's clients as the WebView does when a page loads (Robolectric's loads nothing). */
    public static void pageLoaded(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Same order as a real load: started, progress 100, finished. A WebChromeClient must be
        // set, or getWebChromeClient gives null.
        client.onPageStarted(view, url, null);
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        client.onPageFinished(view, url);
    }

    /** The texts of the visible text views, top to bottom. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            // A hidden or gone view gives "" along with all its children.
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each non-empty text is wrapped as "[text] " in depth-first order, so a layout
            // holding "A" then "B" gives "[A] [B] ".
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The dialog on top, if one is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps the last dialog made even after it is dismissed, so isShowing filters
        // out closed ones.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Clicks a button of the app's (support) AlertDialog and lets its handler run. */
    public static void click(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        // The button's handler may post work, and idle runs it before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the user-info cookie on host as the shop's site does: a quoted, escaped JSON of AES values. CookieHelper
     * keeps one cookie store for the whole run: clear it after the test.
     */
    public static void setUserCookie(String host, String custNo, String cardNo, String pwChangeDate) throws Exception {
        // The cipher field of UserInfo is read by reflection from a new instance, so the cookie
        // values are encrypted with the app's own cipher.
        java.lang.reflect.Field cipher = UserInfo.class.getDeclaredField("aes256en");
        cipher.setAccessible(true);
        AesCipher aes = (AesCipher) cipher.get(new UserInfo());
        // The inner quotes are backslash-escaped and the whole value is wrapped in quotes below,
        // giving a value of the form "{\"CustNo\":\"...\",...}".
        String json = "{\\\"CustNo\\\":\\\"" + aes.encrypt(custNo) + "\\\",\\\"CustCardNo\\\":\\\"" + aes.encrypt(cardNo)
                + "\\\",\\\"WebPWChangeDate\\\":\\\"" + aes.encrypt(pwChangeDate) + "\\\"}";
        CookieHelper.setCookies(RuntimeEnvironment.getApplication(), host,
                new String[]{UrlConfig.getUserInfoCookieName() + "=\"" + json + "\""});
    }

    /** Logs a user in as the shop's site does: its user-info cookie read into the app's user. */
    public static void login(String custNo, String cardNo, String pwChangeDate) throws Exception {
        setUserCookie(UrlConfig.getMobileHost(), custNo, cardNo, pwChangeDate);
        // The cookie is set first so that the user built next can be read from it.
        NbApplication.getInstance().updateUser(UserInfo.createUserInfo());
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View view, File file) throws Exception {
        // Width and height are at least 1 because createBitmap rejects 0, which a view not yet
        // laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates any missing parent folders first.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
