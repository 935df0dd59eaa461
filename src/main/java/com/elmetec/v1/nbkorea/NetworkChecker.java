/*
 * An eagerly created singleton that reports whether an active network is connected. Its
 * checkNetworkAndNotify also puts up the app's disconnected message, so callers can guard a
 * navigation with a single call.
 */
package com.elmetec.v1.nbkorea;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elmetec.v1.nbkorea.app.NbApplication;

public class NetworkChecker {
    private static final NetworkChecker instance = new NetworkChecker();

    private NetworkChecker() {
    }

    public static NetworkChecker getInstance() {
        return instance;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) NbApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no connection at all, so it counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public boolean checkNetworkAndNotify() {
        if (!isNetworkConnected()) {
            // The user gets the message and the caller only sees false, which means callers skip
            // their action silently.
            NbApplication.getInstance().getCustomToast().setMessage(R.string.network_disconnected);
            return false;
        }
        return true;
    }
}
