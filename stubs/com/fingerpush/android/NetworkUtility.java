// Stand-in for the FingerPush push SDK's NetworkUtility (com.fingerpush.android, not served by any registry):
// only the listener through which the SDK answers a request.
package com.fingerpush.android;

import org.json.JSONObject;

public class NetworkUtility {
    public interface ObjectListener {
        void onComplete(String code, String message, JSONObject json);

        void onError(String code, String message);
    }
}
