/*
 * Robolectric tests of the public CyviRo calls against StandInServer, together with two helpers
 * that DocumentRulesTest shares. reset nulls the static instance field of each tracker singleton,
 * so that the next getInstance builds it for the current application. waitFor drives the main
 * looper until a condition holds. Each test calls reset itself and stops its server in finally, so
 * the URL system properties are cleared even when an assertion fails.
 */
package kr.co.cyviro.tracker;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.cyviro.insight.BSTracker;
import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.job.CyviroJob;
import kr.co.cyviro.insight.lib.config.AppConfig;
import kr.co.cyviro.insight.lib.document.DocumentManager;
import kr.co.cyviro.insight.lib.document.InstallDataStore;
import kr.co.cyviro.insight.lib.document.SessionManager;
import kr.co.cyviro.insight.lib.postback.PostbackStore;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CyviRoTest {

    // The tracker's singletons outlive a test's application; each test starts them afresh.
    public static void reset() throws Exception {
        // Each listed class must declare a static field named exactly "instance"; otherwise
        // getDeclaredField throws NoSuchFieldException and every test that calls reset fails. A
        // new singleton has to be added here to be reset.
        for (Class<?> c : new Class<?>[] {BSTracker.class, AppConfig.class, InstallDataStore.class, PostbackStore.class,
                SessionManager.class, DocumentManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // A null target is accepted because the field is static.
            f.set(null, null);
        }
    }

    // Runs the main looper (200 ms of its clock at a time) until done holds, for at most 10 s.
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // waitFor never fails on its own: after 400 rounds it simply returns, and the caller's
        // assertions report the failure. idleFor advances only the main looper's clock, so the 25
        // ms sleep gives worker threads, such as the sender, real time to run.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(25);
        }
    }

    @Test
    public void pageIdentityAndGoalReachTheCollector() throws Exception {
        reset();
        StandInServer server = StandInServer.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            CyviRo.init(app);
            // Before any send, this is init's first document.
            String first = DocumentManager.getLastDocumentName(app);
            // The first document (the new visit) is sent at init; once it is accepted a new one is filled.
            waitFor(() -> !DocumentManager.getLastDocumentName(app).equals(first));

            CyviRo.setPageIdentity("BARCODE");
            CyviRo.setGoal("g1", 1);
            CyviRo.sendTransaction();
            waitFor(() -> server.getCollected().size() == 2);

            List<String> collected = server.getCollected();
            // Index 0 is the document sent at init, which marks the visit as new.
            assertEquals("Y", new JSONObject(collected.get(0)).getJSONObject("TYPE_SESSION").getString("visitNew"));
            JSONObject second = new JSONObject(collected.get(1));
            // The goal is sent as an array of objects keyed by goal name, here {"g1":1}.
            assertEquals(1, second.getJSONArray("TYPE_GOAL").getJSONObject(0).getInt("g1"));
            assertEquals("BARCODE", second.getJSONArray("TYPE_PAGES").getJSONObject(0).getString("pi"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void initWithAContextAfterANullOneStartsTheTracker() throws Exception {
        reset();
        StandInServer server = StandInServer.start();
        try {
            // After init(null), the later call with a context must still start the tracker, and
            // exactly one POST is expected.
            CyviRo.init(null);
            CyviRo.init(RuntimeEnvironment.getApplication());
            waitFor(() -> server.getCollected().size() == 1);
            assertEquals(1, server.getCollected().size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedRetentionJobReleasesItsSendLock() throws Exception {
        reset();
        // A boot job in a process where the tracker has not been started: prepare has no context.
        CyviRoCore.currentMContext = null;
        Bundle extras = new Bundle();
        extras.putString("action", "android.intent.action.BOOT_COMPLETED");
        CyviroJob job = Robolectric.setupService(CyviroJob.class);
        // A lambda can serve as JobParameters because the interface declares only getExtras.
        job.onStartJob(() -> extras);
        // The default true means that a missing flag also fails the test: the job must write
        // sendLock as false even though it could not prepare.
        assertFalse(job.getSharedPreferences("sendRetentionLockFlagForCyviro", Context.MODE_PRIVATE).getBoolean("sendLock", true));
    }
}
