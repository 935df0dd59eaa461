/*
 * Holds in-memory session data in one process-wide instance: product codes mapped to the exhibits
 * seen under them, and key-value init data that applySessionData copies into InstallDataStore.
 * clear empties only the exhibits, so init data set through resetInitData stays and is written
 * again each time it is applied. Nothing here is synchronized or persisted, so all of it ends with
 * the process.
 */
package kr.co.cyviro.insight.lib.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.cyviro.insight.lib.document.InstallDataStore;

/**
 * Data of the current session: the exhibits seen per product code, cleared with each new
 * session, and the init values written into the profile at the start of every session.
 */
public class SessionHelper {
    /**
     * Created eagerly when the class loads, unlike the stores, which need a context.
     */
    private static final SessionHelper instance = new SessionHelper();

    private final Map<String, List<String>> exhibits = new HashMap<>();
    private final Map<String, String> initData = new HashMap<>();

    public static SessionHelper getInstance() {
        return instance;
    }

    public void clear() {
        exhibits.clear();
    }

    public void applySessionData(Context context) {
        for (Map.Entry<String, String> entry : initData.entrySet()) {
            // Writes each entry as a string into the profile, overwriting what was stored; with no
            // init data nothing changes.
            InstallDataStore.getInstance(context).putString(entry.getKey(), entry.getValue());
        }
    }

    public void resetInitData(String key, String value) {
        initData.put(key, value);
    }

    public void putExhibit(String productCode, String exhibit) {
        // A code gets its list on first use; the same exhibit added twice appears twice.
        if (!exhibits.containsKey(productCode)) exhibits.put(productCode, new ArrayList<String>());
        exhibits.get(productCode).add(exhibit);
    }

    // The exhibits of all given codes, or null when there are none.
    public String[] getExhibits(List<String> productCodes) {
        List<String> found = new ArrayList<>();
        for (String code : productCodes) {
            // Order follows productCodes, then insertion order within a code; a code listed twice
            // adds its exhibits twice.
            if (exhibits.containsKey(code)) found.addAll(exhibits.get(code));
        }
        return found.isEmpty() ? null : found.toArray(new String[0]);
    }
}
