/*
 * Base activity for the app's screens: on start it reads the background time recorded by
 * BaseApplication and, when the app has just come back, calls returnedToForeground, which
 * subclasses override.
 */
package com.elmetec.v1.nbkorea.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import kr.co.cyviro.tracker.CyviRo;

import elmetec.lib.BaseApplication;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    /**
     * Called on the activity that brings the app back from the background, with the time spent away.
     * needFinish is true when that activity is already finishing.
     */
    public void returnedToForeground(long awayMillis, boolean needFinish) {
    }

    public void cyviRoReferrerAnalysisNotification(Intent intent) {
        CyviRo.analysisNotification(intent);
    }

    @Override
    protected void onStart() {
        // super.onStart() dispatches the application's started callback, which sets awayMillis, so
        // the value must be taken only after it.
        super.onStart();
        long awayMillis = ((BaseApplication) getApplication()).takeAwayMillis();
        // -1 means this start was not a return from the background; takeAwayMillis resets the
        // value, so only the first activity started after a return sees it.
        if (awayMillis >= 0) {
            returnedToForeground(awayMillis, isFinishing());
        }
    }
}
