package elmetec.lib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Notices when the app goes to the background (no activity started) and when it comes back, and
 * then reports the time spent away.
 */
public abstract class BaseApplication extends Application {
    private int startedActivities;
    private long backgroundTime;
    private long awayMillis = -1L;

    public abstract void onReturnedToForeground(long returnedToForegroundTime, boolean returnedToForegroundAfterAppRestart);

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
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0 && backgroundTime > 0) {
                    awayMillis = System.currentTimeMillis() - backgroundTime;
                    backgroundTime = 0;
                    onReturnedToForeground(awayMillis, false);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    backgroundTime = System.currentTimeMillis();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
