/*
 * Forwards an incoming link's data URI to MainActivity. It reuses or starts that activity in a new
 * task with the activities above it cleared, and then finishes, so this activity never shows
 * anything itself.
 */
package com.elmetec.v1.nbkorea.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DeepLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setData(getIntent().getData());
            startActivity(intent);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        finish();
    }
}
