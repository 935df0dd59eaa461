// Stand-in for the FingerPush push SDK's GCMConstants (com.fingerpush.android, not served by any registry):
// the device's push token, kept by the FingerPushManager stand-in.
package com.fingerpush.android;

import android.content.Context;

public class GCMConstants {
    /** The token the device got at registration (FingerPushManager.setDevice); null until then. */
    public static String getProjectToken(Context context) {
        return FingerPushManager.prefs(context).getString("token", null);
    }
}
