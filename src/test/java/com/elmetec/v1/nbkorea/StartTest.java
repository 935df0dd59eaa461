/*
 * Checks the start as the launcher does it, and each way the start checks can stop it: a newer
 * server version, a rooted build tag, an unregistered signing hash and no network. It also checks
 * how each splash image type is shown. A StandInServer runs around each test and records requests,
 * so tests can assert which endpoints the app called and how often. The failing branches share
 * dialogAtStart, which waits for a dialog and requires that no page was ever loaded. The success
 * path instead requires passIntro and the mobile host as the last loaded URL.
 */
package com.elmetec.v1.nbkorea;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.elmetec.v1.nbkorea.app.AppChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start as the launcher does it, and the start checks' branches. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launcherStartEndsOnTheHomePage() throws Exception {
        AppCompatActivity activity = AppDriver.launch();

        assertTrue(AppDriver.passIntro(activity));
        assertEquals(UrlConfig.getMobileHost(), shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        // Once the intro is gone, the fragment container must be hidden, leaving only the WebView
        // in view.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container).getVisibility());
        // containsAll ignores order and extra entries, so other requests made during the start do
        // not break this check.
        assertTrue(server.getRequests().containsAll(Arrays.asList("GET /App.svc/VersionInfo", "GET /App.svc/SplashImage")));
    }

    @Test
    public void newerServerVersionForcesTheUpdate() throws Exception {
        // Version 2 from the server must be newer than the app's own, which turns the start into
        // the forced update dialog.
        server.setAppVersion(2);

        assertTrue(dialogAtStart().contains(string(R.string.app_force_update)));
    }

    @Test
    public void rootedDeviceEndsInTheRootingDialog() throws Exception {
        String tags = Build.TAGS;
        // Build.TAGS is static and shared by every test in the JVM, so it is saved first and
        // restored in finally. "test-keys" is the value the rooting branch must react to.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
        try {
            assertTrue(dialogAtStart().contains("임의개조된 단말기에서는 앱을 사용할 수 없습니다."));
            // The rooting check must stop the start before the version request, so VersionInfo is
            // never requested.
            assertFalse(server.getRequests().contains("GET /App.svc/VersionInfo"));
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
        }
    }

    @Test
    public void appVerificationPassesOnlyARegisteredHash() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Replacing the signature with three bytes changes the hash AppChecker computes. The
        // server does not know that hash yet, so the first start ends in the verification dialog.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};

        assertTrue(dialogAtStart().contains(string(R.string.app_verification)));

        // Registering the hash computed from the replaced signature lets the second start pass the
        // check and load the home page.
        server.registerHash(new AppChecker().getHashKey(app));
        AppCompatActivity activity = AppDriver.launch();
        assertTrue(AppDriver.passIntro(activity));
        assertEquals(UrlConfig.getMobileHost(), shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        // Each of the two starts posts to Verification once, hence a count of exactly 2.
        assertEquals(2, Collections.frequency(server.getRequests(), "POST /App.svc/Verification"));
    }

    @Test
    public void noNetworkEndsInTheNetworkDialog() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The check must treat an active network info in the DISCONNECTED state as no network, not
        // only a missing network info.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        assertTrue(dialogAtStart().contains(string(R.string.network_disconnected)));
        assertFalse(server.getRequests().contains("GET /App.svc/VersionInfo"));
    }

    @Test
    public void splashShowsTheServedImageElseTheBundledOne() throws Exception {
        // jpg, png and gif must show the image served by the server. bmp must fall back to the
        // bundled intro02 drawable.
        for (String type : new String[] {"jpg", "png", "gif", "bmp"}) {
            server.setSplashType(type);
            final ImageView splash = (ImageView) AppDriver.launch().findViewById(R.id.intro_img);
            // The splash image is set some time after launch, so the drawable is polled for up to
            // 10000 ms.
            assertTrue(AppDriver.await(() -> splash.getDrawable() != null, 10000));

            Drawable shown = splash.getDrawable();
            if (type.equals("bmp")) {
                assertEquals(R.drawable.intro02, shadowOf(shown).getCreatedFromResId());
            } else {
                assertTrue(type, server.getRequests().contains("GET /splash." + type));
                assertEquals(type, 16, shown.getIntrinsicWidth()); // the served image, 16 px wide
                // Only the gif must come out as a GifDrawable; jpg and png must not.
                assertEquals(type, type.equals("gif"), shown instanceof GifDrawable);
            }
        }
    }

    /** Starts the app and returns the texts of the dialog the start ends in; the home page is not loaded. */
    private String dialogAtStart() throws Exception {
        AppCompatActivity activity = AppDriver.launch();
        // A failing start ends in a dialog rather than the home page, so the wait is on
        // AppDriver.dialog() becoming non-null.
        assertTrue(AppDriver.await(() -> AppDriver.dialog() != null, 10000));
        // A null last loaded URL shows the WebView was never given a page.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.mainWebView)).getLastLoadedUrl());
        return AppDriver.texts(AppDriver.dialog().getWindow().getDecorView());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
