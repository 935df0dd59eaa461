/*
 * Covers the barcode screen when logged in and when logged out. With a user set through
 * AppDriver.login, the screen is built directly. It must be landscape and show the card number.
 * Its CODE_128 barcode must be read back by ZXing as that same number, and it must hold full
 * brightness until paused. Without a login, the screen is reached from the main screen's barcode
 * button and stays portrait with no barcode view. Its login button finishes it and hands the
 * direct login URL back to the main screen's WebView. Cookies are cleared both before and after
 * each test.
 */
package com.elmetec.v1.nbkorea.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetec.v1.nbkorea.AppDriver;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import elmetec.lib.webview.util.CookieHelper;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    // the cookie store outlives each test's application
    @Before
    @After
    public void clearCookies() {
        CookieHelper.clearCookies();
    }

    @Test
    public void loggedInUserSeesTheCardsBarcodeAndNumberInLandscapeAtFullBrightness() throws Exception {
        // The second argument is the card number the screen must show and encode; the other two
        // values are not checked here.
        AppDriver.login("C1001", "4000123456789", "20240101");
        ActivityController<BarcodeActivity> screen = Robolectric.buildActivity(BarcodeActivity.class).setup();
        BarcodeActivity activity = screen.get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("4000123456789", ((TextView) activity.findViewById(R.id.cardNo)).getText().toString());
        Bitmap barcode = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.barcode)).getDrawable()).getBitmap();
        // getPixels fills one int per pixel, row by row, with a stride equal to the width, which
        // is the layout RGBLuminanceSource reads.
        int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
        barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
        // Decoding the drawn bitmap checks the rendered barcode itself, not just that some image
        // was set.
        Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels))));
        assertEquals(BarcodeFormat.CODE_128, read.getBarcodeFormat());
        assertEquals("4000123456789", read.getText());

        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0);
        // Pausing must restore BRIGHTNESS_OVERRIDE_NONE, so full brightness does not remain after
        // the screen is left.
        screen.pause();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void loggedOutUserLogsInOnTheMainScreensDirectLoginPage() throws Exception {
        // Only this test needs the server, because it passes through the main screen's start
        // checks.
        StandInServer server = StandInServer.start();
        try {
            AppCompatActivity main = AppDriver.launch();
            assertTrue(AppDriver.passIntro(main));
            main.findViewById(R.id.mainBarcode).performClick();
            // Robolectric records the intent the main screen started but does not run it, so a
            // BarcodeActivity is built from that intent.
            BarcodeActivity barcode = Robolectric.buildActivity(BarcodeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, barcode.getRequestedOrientation());
            // When logged out, the layout has no barcode view at all, so findViewById returns
            // null.
            assertNull(barcode.findViewById(R.id.barcode));
            barcode.findViewById(R.id.login).performClick();
            assertTrue(barcode.isFinishing());
            Intent login = shadowOf(barcode).getNextStartedActivity();
            assertEquals(UrlConfig.getDirectLoginUrl(), login.getStringExtra("own_link"));

            // Delivering the login intent as a new intent to the running main screen checks that
            // the main screen loads its own_link extra.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, login);
            assertEquals(UrlConfig.getDirectLoginUrl(), shadowOf((WebView) main.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }
}
