/*
 * The three outcomes of an HttpRequestTask; one of them is called on the main looper for each
 * request.
 */
package kr.co.cyviro.insight.lib.network;

import org.json.JSONException;
import org.json.JSONObject;

public interface RequestCallback {
    void onSuccess(JSONObject result) throws JSONException;

    void onTimeout(int responseCode);

    void onError(int responseCode, String errorMessage);
}
