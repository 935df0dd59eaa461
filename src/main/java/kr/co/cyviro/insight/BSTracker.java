/*
 * Singleton that keeps one BSMap per page identifier and turns their goal, revenue and page data
 * into JSON items appended to per-type queue files named after DocumentManager's newest document.
 * initStart must run before anything that writes or sends: it sets the context, replays session
 * data kept in memory, and creates the SessionManager and DocumentManager that the other methods
 * use; initEnd then marks the tracker ready and sends the queued documents. Install data from deep
 * links, referrers and push extras goes straight to DocumentManager, and session data goes to
 * InstallDataStore.
 */
package kr.co.cyviro.insight;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kr.co.cyviro.insight.lib.config.AppConfig;
import kr.co.cyviro.insight.lib.document.DocumentManager;
import kr.co.cyviro.insight.lib.document.InstallDataStore;
import kr.co.cyviro.insight.lib.document.SessionManager;
import kr.co.cyviro.insight.lib.storage.queue.FileQueue;
import kr.co.cyviro.insight.lib.util.BSMap;
import kr.co.cyviro.insight.lib.util.DateUtil;
import kr.co.cyviro.insight.lib.util.ErrorReporter;
import kr.co.cyviro.insight.lib.util.SessionHelper;

/**
 * The engine behind CyviRoCore. It keeps the pages and their data, writes goals, revenue and page
 * items into the queue files of the newest document, and has DocumentManager send the documents.
 */
public class BSTracker {

    /**
     * Push data that goes out once, with the next document sent, as its TYPE_PUSH.
     */
    public static Map<String, Object> customPushMapData;

    /**
     * While true, documents are dropped instead of sent.
     */
    public static boolean FLAG_OF_TrafficLimitExceeded = false;

    /**
     * Created lazily under the lock in getInstance; the constructor opens page "", so
     * currentPageMap is never null.
     */
    private static BSTracker instance;

    private Context context;
    private SessionManager sessionManager;
    private DocumentManager documentManager;
    private boolean flagInit = false;
    // Session data given before init; initStart writes it into the profile.
    private final Map<String, String> pendingSessionData = new HashMap<>();
    /**
     * Keyed by String.valueOf(identifier), so a null identifier is stored as "null"; starting a
     * page with an existing key replaces the old map and its unqueued data.
     */
    private final Map<String, BSMap> pages = new HashMap<>();
    private BSMap currentPageMap;
    private String currentPagePath;
    // The session of the last page item written; the first page item of a session has vs 1.
    private String pageSessionId = "";
    /**
     * null until putSessionReferrer is first called.
     */
    private Map<String, Object> lastestSessionReferrer;

    private BSTracker() {
        startPage("");
    }

    public static synchronized BSTracker getInstance() {
        if (instance == null) instance = new BSTracker();
        return instance;
    }

    // No time server is asked in this build: the device clock gives the time.
    public static long getCurrentNetworkTime() {
        return System.currentTimeMillis();
    }

    public BSTracker initStart(Context context) {
        // The application context, so DocumentManager writes its files at once.
        this.context = context.getApplicationContext();
        CyviRoCore.currentMContext = this.context;
        // The directory add writes its queue files into; if it already exists this has no effect.
        new File(this.context.getFilesDir(), "cyviro").mkdirs();
        for (Map.Entry<String, String> entry : pendingSessionData.entrySet()) putSessionData(entry.getKey(), entry.getValue());
        pendingSessionData.clear();
        // Made first because DocumentManager is given the session manager.
        sessionManager = SessionManager.getInstance(this.context, AppConfig.getInstance(this.context));
        documentManager = DocumentManager.getInstance(this.context, sessionManager);
        return this;
    }

    public void initEnd() {
        // documentManager exists only after initStart, so calling initEnd first throws
        // NullPointerException.
        flagInit = true;
        documentManager.sendDocuments();
    }

    public void initAtApplication(Context context) {
        initStart(context).initEnd();
    }

    // Documents carry the token as "pdtk"; the push type is not sent.
    public BSTracker initPushSet(String pushType, String pushToken) {
        putSessionData("pdtk", pushToken);
        // Returns this so the call can be chained with initStart.
        return this;
    }

    public void putInitData(String key, String value) {
        SessionHelper.getInstance().resetInitData(key, value);
    }

    public void extensionOfSessionTime(long seconds) {
        // Needs initStart first, since sessionManager is null before it.
        sessionManager.extendSessionTime(seconds);
    }

    public BSMap builder(Object initialValue) {
        // The same as startPage: it opens a new current page for the given value.
        return startPage(initialValue);
    }

    // Pages are followed in injectFinished. These three would install the page script, whose
    // bridge this build does not name, so they have no work.
    public void injectStarted(WebView view, String nonceId) {
    }

    public void injectRedirect(WebView view, String nonceId) {
    }

    public void setWebView(WebView webView) {
    }

    public void injectFinished(WebView view, String nonceId, boolean startEndPage) {
        // getUrl can be null, which becomes a page named "null".
        injectFinished(view.getUrl(), view, nonceId, startEndPage);
    }

    // With startEndPage the current page ends and a page for url starts.
    public void injectFinished(String url, WebView view, String nonceId, boolean startEndPage) {
        // Without the flag nothing happens. Example: current page "a" and url "b" queues page "a"
        // as ended and opens a fresh map for "b".
        if (startEndPage) {
            endPage(currentPagePath);
            startPage(url);
        }
    }

    public void injectExtra(Intent source, Intent target) {
        // Copies every extra; a source without extras leaves target unchanged.
        if (source.getExtras() != null) target.putExtras(source.getExtras());
    }

    public BSMap getCurrentPageMap() {
        return currentPageMap;
    }

    public BSMap getCurrentPageMapById(String pageIdentifier) {
        return pages.get(pageIdentifier);
    }

    public String getCurrentPagePath() {
        return currentPagePath;
    }

    public BSMap startPage(Object identifier) {
        // Makes the new page current without ending the previous one, which stays in pages until
        // endPage is called for it.
        currentPagePath = String.valueOf(identifier);
        currentPageMap = new BSMap();
        pages.put(currentPagePath, currentPageMap);
        return currentPageMap;
    }

    public void endPage(Object identifier) {
        // An identifier with no open page does nothing. Ending writes a page item even with empty
        // page data, and afterwards the identifier is no longer found in pages.
        BSMap page = pages.remove(String.valueOf(identifier));
        if (page != null) queue(page, true);
    }

    public boolean sendTransaction(boolean sendNow) {
        // Queues the current page without ending it, so a page item is written only when it has
        // page data. The result is always true, because queue logs its errors instead of returning
        // them.
        queue(currentPageMap, false);
        if (sendNow) documentManager.sendDocuments();
        return true;
    }

    // Query parameters of a deep link go to the install data (utm_, mat_, WA, gclid).
    public void checkIntent(Intent intent) {
        Uri uri = intent.getData();
        // An intent without data, or a URI with no query, adds nothing.
        if (uri != null && uri.getQuery() != null) documentManager.putInstallData(DateUtil.parseQuery(uri.getQuery()));
    }

    // The "referrer" extra of an install referrer intent.
    public void checkReferrer(Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // The referrer is decoded before its query is parsed; an intent without the extra adds
        // nothing.
        if (referrer != null) documentManager.putInstallData(DateUtil.parseQuery(DateUtil.decodeReferrer(referrer)));
    }

    public void checkReferrer() {
        // Uses the intent CyviRoCore kept at start-up; nothing happens when there is none.
        if (CyviRoCore._initIntent != null) checkReferrer(CyviRoCore._initIntent);
    }

    public void broadcastInstall(Context context, Intent intent) {
        // Only the intent is used; it is handled exactly as checkReferrer(intent).
        checkReferrer(intent);
    }

    // The extras of the intent a push opened.
    public void analysisNotification(Intent intent) {
        Map<String, String> params = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Each value goes through String.valueOf, so a null extra becomes "null" and other
            // types their toString.
            for (String key : extras.keySet()) params.put(key, String.valueOf(extras.get(key)));
        }
        // Called even when the intent has no extras, passing an empty map.
        documentManager.putInstallData(params);
    }

    public void applyLaunchingSourceDataWithUnknownDevice() {
        sessionManager.applyLaunchingSource();
    }

    public Map<String, Object> getLastestSessionReferrer() {
        return lastestSessionReferrer;
    }

    public void putSessionReferrer(String referrer, boolean updateDocument) {
        putSessionData("sessionReferrer", referrer);
        // Copied into a new map, so later changes to it do not reach the parsed result.
        lastestSessionReferrer = new HashMap<String, Object>(DateUtil.parseQuery(referrer));
        // Needs initStart first, since updateDocument uses documentManager.
        if (updateDocument) updateDocument();
    }

    public JSONObject getAuthorizationSdkData() throws JSONException {
        // Sends the access key as "ak" together with the SDK version; context must already be set.
        return new JSONObject().put("ak", AppConfig.getInstance(context).getAccessKey()).put("sdk_version", CyviRoCore.SDK_VERSION);
    }

    public String getFacebookIdMeta() {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // null when the app has no meta-data or no value under this key.
            return meta == null ? null : meta.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public void putSessionData(String key, String value) {
        // Before initStart values are kept in memory, the last one per key winning, and initStart
        // writes them through.
        if (context == null) pendingSessionData.put(key, value);
        else InstallDataStore.getInstance(context).putString(key, value);
    }

    public String getSessionStringData(String key) {
        // Mirrors putSessionData, so a value given before init can be read back before init too.
        if (context == null) return pendingSessionData.get(key);
        return InstallDataStore.getInstance(context).getString(key);
    }

    public void updateDocument() {
        documentManager.refreshCurrentDocument();
    }

    // An internal event is queued as a click of type key.
    public void setInternalEvent(String key, int viewTime) {
        try {
            // The item is {"ckTp": key, "ckData": viewTime}; add reads context, so this must
            // follow initStart.
            add("CLICK_FILE", new JSONObject().put("ckTp", key).put("ckData", viewTime));
        } catch (IOException | JSONException e) {
            ErrorReporter.logError(e, this);
        }
    }

    public void sendClickDataImmediately(JSONObject data) {
        documentManager.sendClickData(data);
    }

    public void setPushMessageData(String title, String message, int type) {
        try {
            // Appended to the PUSH_FILE queue of the newest document, as one JSON item with the
            // title, message and type.
            add("PUSH_FILE", new JSONObject().put("title", title).put("message", message).put("type", type));
        } catch (IOException | JSONException e) {
            ErrorReporter.logError(e, this);
        }
    }

    public boolean getFlagInit() {
        return flagInit;
    }

    // Back in the foreground the session slides on, or a new one starts if it has expired.
    public void changedToForeground() {
        sessionManager.getSession(true);
    }

    /**
     * Writes the map's goal and revenue data, and its page data when there is some or the page
     * has ended, then empties the map. A page item adds the session's vtTz, vs, csPV 1 and its
     * time "ptm", so with any page data it has more than four keys and mergePageArray keeps it.
     */
    private void queue(BSMap map, boolean pageEnded) {
        try {
            // getSession(true) runs before any write, so every item belongs to the session that is
            // current at this moment.
            String sessionId = sessionManager.getSession(true);
            if (!map.getGoalDataMap().isEmpty()) add("GOAL_FILE", new JSONObject(map.getGoalDataMap()));
            if (!map.getRevenueDataMap().isEmpty()) add("REVENUE_FILE", new JSONObject(map.getRevenueDataMap()));
            if (pageEnded || !map.getPageDataMap().isEmpty()) {
                // The extra keys are put after the page data, so they overwrite any page data keys
                // with the same names.
                JSONObject page = new JSONObject(map.getPageDataMap());
                page.put("vtTz", sessionManager.getVtTz(sessionId));
                // Example: the first page item of session S finds pageSessionId "" and gets vs 1;
                // later items in S get 0, and the first item of a new session gets 1 again.
                page.put("vs", sessionId.equals(pageSessionId) ? 0 : 1);
                page.put("csPV", 1);
                page.put("ptm", System.currentTimeMillis());
                add("PAGES_FILE", page);
                pageSessionId = sessionId;
            }
            // The maps are cleared only after every write succeeds, so after a failure all three
            // maps stay full and the next call writes them again, including items written before
            // the failure.
            map.getGoalDataMap().clear();
            map.getRevenueDataMap().clear();
            map.getPageDataMap().clear();
        } catch (Exception e) {
            // Also a refused service start when a new session begins in the background.
            ErrorReporter.logError(e, this);
        }
    }

    // Appends an item to a queue file of the newest document, named as DocumentManager reads it.
    private void add(String queueName, JSONObject item) throws IOException {
        // The name of the newest document is read on every call, so items always go to that
        // document's files.
        String name = DocumentManager.getLastDocumentName(context);
        // java.io.File collapses the double slash. Example: queue GOAL_FILE and document name D1
        // give filesDir/cyviro/GOAL_FILED1.CyviRo, in the directory initStart creates.
        File file = new File(context.getFilesDir().getPath() + "/cyviro//" + queueName + name + ".CyviRo");
        // A new FileQueue per item; each item is one entry holding the UTF-8 bytes of the JSON
        // text.
        new FileQueue(file).add(item.toString().getBytes(StandardCharsets.UTF_8));
    }
}
