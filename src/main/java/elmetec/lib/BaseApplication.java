/*
 * Counts started activities through a lifecycle callback to detect when the whole app goes to the
 * background and when it returns. On the return it computes the time away, calls
 * onReturnedToForeground, and keeps the value for the first activity to take through
 * takeAwayMillis. Since the callback extends ActivityLifecycle, it also keeps ActivityLifecycle's
 * current activity up to date.
 */
package elmetec.lib;

import android.app.Activity;
import android.app.Application;

import elmetec.lib.common.ActivityLifecycle;

/**
 * Notices when the app goes to the background (no activity started) and when it comes back, and
 * then reports the time spent away.
 */
public abstract class BaseApplication extends Application {
    /**
     * Number of activities between onStart and onStop; it reaches 0 only when none is visible.
     */
    private int startedActivities;
    /**
     * Wall-clock time of the last move to the background; 0 before the first one and again after
     * each return.
     */
    private long backgroundTime;
    /**
     * -1 means there is nothing to report; it stays set until takeAwayMillis reads it.
     */
    private long awayMillis = -1L;

    public abstract void onReturnedToForeground(long awayMillis, boolean returnedToForegroundAfterAppRestart);

    /**
     * The time spent in the background when the app has just come back, else -1. Read once.
     */
    public long takeAwayMillis() {
        long away = awayMillis;
        awayMillis = -1L;
        return away;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the count before this start, so only the first
                // started activity counts, and backgroundTime > 0 skips the very first launch.
                // Example: stopped at 1000 and started at 4000 gives awayMillis 3000.
                if (startedActivities++ == 0 && backgroundTime > 0) {
                    awayMillis = System.currentTimeMillis() - backgroundTime;
                    backgroundTime = 0;
                    // The second argument is always false in this code.
                    onReturnedToForeground(awayMillis, false);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement: the last activity to stop brings the count to 0 and records the
                // time.
                if (--startedActivities == 0) {
                    backgroundTime = System.currentTimeMillis();
                }
            }
        });
    }
}
