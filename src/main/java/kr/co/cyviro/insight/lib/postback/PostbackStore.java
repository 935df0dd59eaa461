/*
 * Keeps one postback JSON text under the key "postback" in a process-wide "postbackDB" store. An
 * empty string stands for none, so reading turns both an empty and an unparsable text into null,
 * and removing writes "" rather than deleting the key.
 */
package kr.co.cyviro.insight.lib.postback;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.cyviro.insight.lib.util.KeyValueStore;

/**
 * The postback JSON kept in the "postbackDB" store. It goes out with the next document and is
 * cleared once a document is accepted.
 */
public class PostbackStore {
    /**
     * One instance per process, built from the first caller's context.
     */
    private static PostbackStore instance;

    private final KeyValueStore store;

    private PostbackStore(Context context) {
        store = new KeyValueStore(context, "postbackDB");
    }

    public static synchronized PostbackStore getInstance(Context context) {
        if (instance == null) instance = new PostbackStore(context);
        return instance;
    }

    // null when none is stored.
    public JSONObject getPostbackJson() {
        try {
            String text = store.getString("postback");
            // A missing key reads as "" from KeyValueStore, so it also gives null here.
            return text.isEmpty() ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public void removePostbackReferrer() {
        store.putString("postback", "");
    }
}
