/*
 * Drives the first run through the permission notice and the push question, then checks where each
 * answer ends up: the app's AppPreferences, the push service's own preferences and the project
 * token from GCMConstants. A fresh StandInServer runs around each test. Both tests share
 * pushQuestion, which launches the app, passes the intro, confirms the notice and returns the
 * question dialog. The positive answer is then checked again by relaunching, which must show
 * neither the notice fragment nor any dialog.
 */
package com.elmetec.v1.nbkorea;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.elmetec.v1.nbkorea.app.AppPreferences;
import com.elmetec.v1.nbkorea.app.NbApplication;
import com.fingerpush.android.GCMConstants;

import elmetec.lib.common.ButtonDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 2: the permission notice, then the push question, whose answer runs PushFlow and is stored. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private StandInServer server;
    /**
     * JUnit builds a new FirstRunTest for each test, so this is the current test's application,
     * and the push service's preferences below are read from that same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The push service's side, as the FingerPush stand-in keeps it. */
    private final SharedPreferences pushService = app.getSharedPreferences("fingerpush_standin", Context.MODE_PRIVATE);

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void yesRegistersWithPushOnAndNeitherIsAskedAgain() throws Exception {
        AppPreferences prefs = NbApplication.getInstance().getPreferences();
        AppDriver.click(pushQuestion(), DialogInterface.BUTTON_POSITIVE);

        // The flag is polled for up to 5000 ms rather than read once, because the answer's effect
        // is not yet in place when click returns.
        assertTrue(AppDriver.await(prefs::isPushOnOff, 5000));
        assertTrue(prefs.isUserPushCheck());
        assertNotNull(GCMConstants.getProjectToken(app));

        // A second launch in the same test acts as the next start: the stored notice flag and push
        // answer must keep both prompts away.
        AppCompatActivity later = AppDriver.launch();
        assertTrue(AppDriver.passIntro(later));
        assertNull(later.getSupportFragmentManager().findFragmentByTag("CustomDialog"));
        assertNull(AppDriver.dialog());
    }

    @Test
    public void noRegistersWithPushOff() throws Exception {
        AppPreferences prefs = NbApplication.getInstance().getPreferences();
        AppDriver.click(pushQuestion(), DialogInterface.BUTTON_NEGATIVE);

        // The app's own flag is false whether or not the answer was handled, so the test waits for
        // the push service's "alive" key to appear and only then requires it to be false.
        assertTrue(AppDriver.await(() -> pushService.contains("alive"), 5000));
        assertFalse(pushService.getBoolean("alive", true));
        assertFalse(prefs.isPushOnOff());
        assertTrue(prefs.isUserPushCheck());
        assertNotNull(GCMConstants.getProjectToken(app));
    }

    /** Starts to the main screen, accepts the permission notice and returns the push question. */
    private Dialog pushQuestion() throws Exception {
        AppCompatActivity activity = AppDriver.launch();
        assertTrue(AppDriver.passIntro(activity));
        ButtonDialogFragment notice = (ButtonDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CustomDialog");
        assertSame(notice.getDialog(), AppDriver.dialog());

        // Confirming the notice stores the permission flag. With no push answer stored yet, the
        // push question then comes up as the next dialog.
        notice.getDialog().findViewById(R.id.per_confirm).performClick();

        assertTrue(NbApplication.getInstance().getPreferences().isPermissionPopup());
        assertFalse(NbApplication.getInstance().getPreferences().isUserPushCheck());
        Dialog question = AppDriver.dialog();
        // The question is found by its text containing the pushConfirm string, not by a fragment
        // tag.
        assertTrue(AppDriver.texts(question.getWindow().getDecorView()).contains(app.getString(R.string.pushConfirm)));
        return question;
    }
}
