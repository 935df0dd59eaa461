// Stand-in for the FingerPush push SDK's FingerPushFcmListener (com.fingerpush.android, not served by any registry):
// the service a push message is delivered to. The message arrives as the extras of the intent that starts it.
package com.fingerpush.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FingerPushFcmListener extends Service {
    public abstract void onMessage(Context context, Bundle data);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onMessage(this, intent.getExtras());
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
