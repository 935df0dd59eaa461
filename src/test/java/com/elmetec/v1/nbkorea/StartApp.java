/*
 * Runs the whole start once so it can be inspected, without asserting anything. It starts
 * StandInServer, then the launcher activity, then passIntro. After that it prints the activity
 * class, the WebView's last loaded URL, the server's recorded requests and the screen texts, and
 * saves screenshots under target. The server is stopped in finally, so a failure during launch
 * still stops it.
 */
package com.elmetec.v1.nbkorea;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (no test: surefire's default run leaves it out). Starts the stand-in server, then the
 * app from its manifest, lets the splash and start checks run to the main screen, and prints what
 * the screen shows. Run: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            final AppCompatActivity activity = AppDriver.launch();
            final WebView webView = (WebView) activity.findViewById(R.id.mainWebView);
            // the start checks answer over the network, the splash image shows, the home page loads, the intro goes
            AppDriver.passIntro(activity);

            System.out.println("Activity: " + activity.getClass().getName());
            System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Server requests: " + server.getRequests());
            System.out.println("Screen texts: " + AppDriver.texts(activity.getWindow().getDecorView()));
            // A dialog still showing, such as a forced update, draws in its own window rather than
            // the activity's decor view, so it is printed and captured separately.
            Dialog dialog = AppDriver.dialog();
            if (dialog != null) {
                System.out.println("Dialog: " + AppDriver.texts(dialog.getWindow().getDecorView()));
                AppDriver.screenshot(dialog.getWindow().getDecorView(), new File("target/start-dialog.png"));
            }
            File png = new File("target/start-screenshot.png");
            AppDriver.screenshot(activity.getWindow().getDecorView(), png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
