// Stand-in for the FingerPush push SDK's FingerPushManager (com.fingerpush.android, not served by any registry).
// The push service's side is kept in SharedPreferences of its own name; answers reach the listener on the main
// thread, as a network SDK answers later.
package com.fingerpush.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FingerPushManager {
    private final SharedPreferences prefs;

    private FingerPushManager(Context context) {
        prefs = prefs(context);
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("fingerpush_standin", Context.MODE_PRIVATE);
    }

    public static FingerPushManager getInstance(Context context) {
        return new FingerPushManager(context);
    }

    /** Registers the device under a new token: 200 the first time, 504 (already registered) after that. */
    public void setDevice(NetworkUtility.ObjectListener listener) {
        if (prefs.contains("token")) {
            answer(listener, "504", "device already registered", null);
            return;
        }
        String token = UUID.randomUUID().toString();
        prefs.edit().putString("token", token).apply();
        answer(listener, "200", "device registered", Collections.singletonMap("token", token));
    }

    public void setIdentity(String identity, NetworkUtility.ObjectListener listener) {
        if (registered(listener)) {
            prefs.edit().putString("identity", identity).apply();
            answer(listener, "200", "identity set", Collections.singletonMap("identity", identity));
        }
    }

    public void setPushAlive(boolean alive, NetworkUtility.ObjectListener listener) {
        if (registered(listener)) {
            prefs.edit().putBoolean("alive", alive).apply();
            answer(listener, "200", "push alive set", Collections.singletonMap("alive", alive));
        }
    }

    /** Records that the message msgTag was opened. */
    public void checkPush(String msgTag, String pt, String labelCode, NetworkUtility.ObjectListener listener) {
        prefs.edit().putString("opened." + msgTag, pt + "/" + labelCode).apply();
        answer(listener, "200", "push checked", Collections.singletonMap("msgTag", msgTag));
    }

    /** The key/value pairs of a message code ("PT:xx;IM:0" or "PT=xx&IM=0"). */
    public JSONObject getReceiveCode(String code) {
        Map<String, String> pairs = new HashMap<>();
        for (String pair : code.split("[;&]")) {
            String[] kv = pair.split("[:=]", 2);
            if (kv.length == 2) {
                pairs.put(kv[0].trim(), kv[1].trim());
            }
        }
        return new JSONObject(pairs);
    }

    private boolean registered(NetworkUtility.ObjectListener listener) {
        boolean registered = prefs.contains("token");
        if (!registered) {
            answer(listener, "404", "device not registered", null);
        }
        return registered;
    }

    private void answer(final NetworkUtility.ObjectListener listener, final String code, final String message,
            final Map<String, ?> json) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (json == null) {
                    listener.onError(code, message);
                } else {
                    listener.onComplete(code, message, new JSONObject(json));
                }
            }
        });
    }
}
