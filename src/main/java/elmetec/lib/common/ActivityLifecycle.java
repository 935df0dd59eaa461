/*
 * Holds the activity on screen in a static field that create and resume set and destroy clears. It
 * is the base of the callback BaseApplication registers, so any code in the process can read the
 * current screen, or null when there is none.
 */
package elmetec.lib.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks the activity on screen. The current activity is process-wide, so library code without an
 * instance (ApiClient) reads it too.
 */
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so every instance and every caller shares the one value; it can be null before the
     * first activity is created or after the current one is destroyed.
     */
    private static Activity currentActivity;
    private boolean launchedFromPush;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setLaunchedFromPush(boolean launchedFromPush) {
        this.launchedFromPush = launchedFromPush;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Set on create as well as resume, so an activity is current as soon as it exists, before
        // it is shown.
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is still current, so destroying an older screen
        // does not wipe a newer one set by create or resume.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
