/*
 * Needs two back presses within 1500 ms to finish the activity; a single or late press only shows
 * a toast.
 */
package elmetec.lib.common;

import android.app.Activity;

import com.lib.R;

public class BackPressHandler {
    private long lastPressTime = 0;
    private Activity activity;

    public BackPressHandler(Activity activity) {
        this.activity = activity;
    }

    public void handleBackPress(CustomToast toast) {
        // lastPressTime starts at 0, so the first press always lands here.
        if(System.currentTimeMillis() > lastPressTime + 1500) {
            lastPressTime = System.currentTimeMillis();
            toast.setMessage(R.string.app_finish);
            return;
        }

        if(System.currentTimeMillis() <= lastPressTime + 1500) {
            activity.finish();
        }
    }
}
