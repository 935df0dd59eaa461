/*
 * Builds, stores and uploads JSON documents for an app-analytics session. Each document is a JSON
 * object whose session section is assembled from device config, session state, visit counters in
 * documentDb and attribution and user values in installData, and it is written as one line to a
 * file named after its id under the app's files directory. The ids are kept in documentNames and
 * persisted under "DocumentTarget": the first entry is the next to upload and the last is the
 * current document. Uploading reads the first entry, drains its queued goal, page, click, revenue
 * and push files into it on the first attempt, then posts it. On success, timeout or give-up, the
 * entry and its files are removed, and the next upload is scheduled on a main-looper Handler with
 * delays from ThreadLimiter. One instance is shared per process, and its constructor loads or
 * creates the current document, so the SessionManager must be usable before the first getInstance
 * call.
 */
package kr.co.cyviro.insight.lib.document;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kr.co.cyviro.insight.BSTracker;
import kr.co.cyviro.insight.lib.config.AppConfig;
import kr.co.cyviro.insight.lib.network.HttpRequestTask;
import kr.co.cyviro.insight.lib.network.RequestCallback;
import kr.co.cyviro.insight.lib.postback.PostbackStore;
import kr.co.cyviro.insight.lib.storage.queue.FileQueue;
import kr.co.cyviro.insight.lib.util.DateUtil;
import kr.co.cyviro.insight.lib.util.ErrorReporter;
import kr.co.cyviro.insight.lib.util.KeyValueStore;
import kr.co.cyviro.insight.lib.util.NetworkUtil;
import kr.co.cyviro.insight.lib.util.PayloadEncoder;
import kr.co.cyviro.insight.lib.values.DataType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static kr.co.cyviro.insight.CyviRoCore.FLAG_OF_PRINT_LOG;
import static kr.co.cyviro.insight.CyviRoCore.FLAG_SERVER_FINGERPRINT;
import static kr.co.cyviro.insight.CyviRoCore.SDK_VERSION;
import static kr.co.cyviro.insight.CyviRoCore.SOCKET_TIMEOUT_WITH_RESTTASK;

/**
 * Owns the document list and the current document, and drives the upload loop. Most methods read
 * or write the shared fields documentNames, currentDocument, documentDb, sendLock and pendingTask,
 * so the order of calls inside sendDocumentsNow and createDocument matters.
 */
@SuppressWarnings("WeakerAccess")
public class DocumentManager {

    // Singleton
    private static DocumentManager instance;

    /**
     * Context given to the first getInstance call. When it is an Activity, saveDocumentAsync
     * writes new documents on an AsyncTask; otherwise it writes them on the calling thread.
     */
    private Context context;
    private SessionManager sessionManager;

    /**
     * Attribution, member and trace values copied into each session section. It also decides
     * whether any upload may start (shouldSend) and whether a server reply counts as a failure
     * (isFailResponse).
     */
    InstallDataStore installData;

    /**
     * Backs the persisted id list "DocumentTarget" and the visit counters and times ltvt, ltvi,
     * udVt, recentVisitPtm, vtTz, vs, csPV and the daily, weekly and monthly expiry keys.
     */
    KeyValueStore documentDb;
    KeyValueStore pageDb;
    /**
     * Created on the main looper the first time sendDocumentsNow runs. Every postDelayed call in
     * this class is reached only from sendDocumentsNow or its callbacks, and both come after that
     * creation.
     */
    private Handler handler;
    /**
     * Holds only the most recently scheduled runnable. Each new schedule overwrites it, and
     * nothing here cancels an earlier one.
     */
    private Runnable pendingTask;

    /**
     * Document ids in creation order. Index 0 is uploaded next and the last index is the current
     * document. Every change is followed by putStringList so the list survives a restart.
     */
    volatile ArrayList<String> documentNames;
    private JSONObject currentDocument;

    /**
     * Bounds send attempts per document. The first attempt stores retryCount 1, and each later
     * attempt raises it before the check, so the counts 1, 2 and 3 are sent and the fourth read
     * raises it to 4 and drops the document.
     */
    private final int maxRetryCount = 3;

    /**
     * Set just before a request is executed and cleared in each callback and in the traffic-limit
     * branch. While it is set, sendDocumentsNow returns early, so only one upload request is
     * outstanding at a time.
     */
    boolean sendLock = false;

    /**
     * 1000 * 60 * 60 * 3 = 10,800,000 ms, or three hours. Preference files and document or queue
     * files whose last-modified time is older than this are deleted during cleanup.
     */
    private final long cleanupAgeMs = 1000 * 60 * 60 * 3;

    /**
     * Creation time of the instance plus 30,000 ms. Until this passes, sendDocumentsNow does not
     * force the install check on.
     */
    long firstSendDeadline = System.currentTimeMillis() + (30 * 1000);

    // PUBLIC ----------------------------------------------------------------------------------------------------

    public static String getLastDocumentName(Context context) {
        // Opens its own store on the same file and key the manager persists to, so the newest
        // document id can be read without creating the singleton. It returns "" when no id is
        // stored.
        KeyValueStore store = new KeyValueStore(context, "DocumentDB");
        ArrayList<String> list = store.getStringList("DocumentTarget");
        if (list.isEmpty()) return "";
        return list.get(list.size() - 1);
    }

    /**
     * The context and SessionManager from the first call are kept for the life of the process, and
     * arguments passed to later calls are ignored.
     */
    public static DocumentManager getInstance(Context context, SessionManager sm) {
        if (instance == null) instance = new DocumentManager(context, sm);
        return instance;
    }

    // PRIVATE -----------------------------------------------------------------------------------------------------

    private DocumentManager(Context context, SessionManager sm) {
        this.context = context;
        sessionManager = sm;
        documentDb = new KeyValueStore(this.context, "DocumentDB");
        pageDb = new KeyValueStore(this.context, "PageDB");
        // The stored list is read before loadDocument runs, because loadDocument continues from
        // its last entry.
        documentNames = documentDb.getStringList("DocumentTarget");
        installData = InstallDataStore.getInstance(context);
        // Guarantees a non-null list, so later size() and get() calls need no null check.
        if (documentNames == null) documentNames = new ArrayList<>();
        // Must run last, because loadDocument may call createDocument, which reads installData,
        // documentDb and sessionManager, all set above.
        loadDocument();
    }

    /**
     * Drains one on-disk FileQueue into a JSON array. The path is files dir + "/cyviro/" +
     * queueName + docName, and callers pass queueName with a leading "/", giving the same "//"
     * paths that removeDocumentFiles deletes. Reading is destructive: each item is removed as it
     * is read, so after this call the events exist only in the returned array and in whatever
     * document file the caller writes next. An IOException returns the items collected so far.
     */
    private JSONArray readQueuedJson(String queueName, String docName) {
        String path = this.context.getFilesDir().getPath() + "/cyviro/" + queueName + docName + ".CyviRo";
        JSONArray targetArray = new JSONArray();
        try {

            FileQueue targetQueue = new FileQueue(new File(path));
            if (targetQueue.isEmpty() && FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " targetQueue is Empty : " + path);
            }
            while (!targetQueue.isEmpty()) {
                byte[] itemData = targetQueue.peek();
                // The item is dequeued before it is parsed, so a malformed entry is lost from the
                // queue instead of blocking it.
                targetQueue.remove();
                if (itemData != null && itemData.length > 0) {
                    if (FLAG_OF_PRINT_LOG) {
                        Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " targetQueue's byte is not null  : " + new String(itemData));
                    }
                    // Starts as an empty object, so an entry that fails to parse still takes a
                    // slot in the array as {} and is not skipped.
                    JSONObject itemJson = new JSONObject();
                    try {
                        String itemString = new String(itemData);
                        itemJson = new JSONObject(itemString);
                    } catch (JSONException e) {
                        ErrorReporter.logError(e, this);
                    }
                    targetArray.put(itemJson);
                } else {
                    if (FLAG_OF_PRINT_LOG) {
                        Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " targetQueue's byte is null  : " + path);
                    }
                }
            }
        } catch (IOException e) {
            ErrorReporter.logError(e, this);
        }

        return targetArray;
    }

    /**
     * Mutates the array in place, putting back the same object after sdk_version and apVr are
     * added. A non-object element throws for that index only; the error is logged and the loop
     * goes on with the next index.
     */
    private JSONArray addSdkInfoToArray(JSONArray typeArray) {

        for (int i = 0; i < typeArray.length(); i++) {
            try {
                typeArray.put(i, putSdkInfo(typeArray.getJSONObject(i)));
            } catch (JSONException e) {
                ErrorReporter.logException(e);
            }
        }
        return typeArray;
    }

    /**
     * Fills the visit fields of a session section. When visitNew is "Y", ltvt is increased and
     * persisted, the first visit (ltvt becomes 1) is marked in installData, and the ltvi and udVt
     * counters are updated. For example, a stored ltvt of 4 with visitNew "Y" writes 5 and puts 5.
     * With visitNew other than "Y", the stored ltvt is put unchanged.
     */
    private JSONObject putSessionDefaults(JSONObject document, String documentId) {
        try {
            String visitNew = sessionManager.getVisitNew(documentId);
            if (FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_SESSION_TIME", "putSessionDefault called.(" + "  documentId : " + documentId + ", visitNew : " + visitNew + ")");
            }
            int ltvt = documentDb.getInt("ltvt");

            if (visitNew.equalsIgnoreCase("Y")) {
                ltvt++;
                documentDb.putInt("ltvt", ltvt);
                // Only the transition from 0 to 1 reaches this branch, so the first-visit marks
                // are set once for each store.
                if (ltvt == 1) {
                    installData.initFirstVisit();
                    installData.markFirstVisit();
                }
                // Both updates read recentVisitPtm, which computeVisitType overwrites with the
                // current time further down. They must run before it to measure the gap since the
                // previous visit.
                updateLtvInterval();
                updateUdVisitCount();
            }

            document.put("responseTp", "json");
            document.put("ltvt", ltvt);
            document.put("sid", sessionManager.getSessionId(false));
            document.put("slotNo", sessionManager.getAppSlotNo(sessionManager.getSession(false)));
            document.put("visitNew", visitNew);
            document.put("vtTz", sessionManager.getVtTz(sessionManager.getSession(false)));
            // resolveWeeklyVisit also reads recentVisitPtm, so it has to be evaluated before
            // computeVisitType on the next line updates it.
            document.put("isWfUs", resolveWeeklyVisit(visitNew));
            document.put("isUniVt", computeVisitType(visitNew));
            document.put("profileId", getAppPackageName());

        } catch (JSONException e) {
            ErrorReporter.logError(e, this);
        }
        return document;
    }

    /**
     * Copies the stored attribution values into the section. The trace lists are added only when
     * isSending is false, and each caller in this class passes false. The object passed in is
     * mutated and returned.
     */
    private JSONObject putInstallFields(JSONObject document, boolean isSending) {
        try {
            document.put("mat_source", installData.getString("mat_source"));
            document.put("mat_medium", installData.getString("mat_medium"));
            document.put("mat_kwd", installData.getString("mat_kwd"));
            document.put("mat_campaign", installData.getString("mat_campaign"));
            document.put("mat_affiliate", installData.getString("mat_affiliate"));
            document.put("mat_affiliate_sub", installData.getString("mat_affiliate_sub"));
            document.put("_wtUpdTime", installData.getLong("mat_uptime"));
            document.put("_wtInstallBegin", installData.getLong("_wtInstallBegin"));
            document.put("_wtUpdSid", installData.getString("mat_upsid"));

            if (!isSending) {
                document.put("mat_source_trace", installData.getTrace("mat_source_trace"));
                document.put("mat_campaign_trace", installData.getTrace("mat_campaign_trace"));
            }
            // W&A
            document.put("WACampaign", installData.getString("WACampaign"));
            document.put("WASource", installData.getString("WASource"));
            document.put("WAApp", installData.getString("WAApp"));
            document.put("WAClassification", installData.getString("WAClassification"));
            document.put("WAAd", installData.getString("WAAd"));
            document.put("WALocation", installData.getString("WALocation"));
            document.put("WAKeyword", installData.getString("WAKeyword"));

            // AttributionData
            document.put("iat_source", installData.getString("iat_source"));
            document.put("iat_medium", installData.getString("iat_medium"));
            document.put("iat_kwd", installData.getString("iat_kwd"));
            document.put("iat_campaign", installData.getString("iat_campaign"));
            document.put("iat_affiliate", installData.getString("iat_affiliate"));
            document.put("iat_affiliate_sub", installData.getString("iat_affiliate_sub"));
            document.put("convTp", installData.getValue("convTp"));
            document.put("fb_source", installData.getString("fb_source"));
            document.put("utm_campaign", installData.getString("utm_campaign"));
            document.put("utm_content", installData.getString("utm_content"));
            document.put("utm_medium", installData.getString("utm_medium"));
            document.put("utm_source", installData.getString("utm_source"));
            document.put("utm_term", installData.getString("utm_term"));
            document.put("gclid", installData.getString("gclid"));
            document.put("icmp", installData.getString("icmp"));
            document.put("icmp_trace", installData.getString("icmp_trace"));

            document.put("ocmp", installData.getString("ocmp"));
            document.put("sessionReferrer", installData.getString("sessionReferrer"));
        } catch (JSONException e) {
            ErrorReporter.logError(e, this);
        }
        return document;
    }

    /**
     * Runs when a document is dropped from the list. First it prunes other files ending in
     * "CyviRo.xml" from the app's shared_prefs directory, a sibling of the files directory, when
     * they are older than cleanupAgeMs. Then it runs the general age-based cleanup of the document
     * directory, and finally it deletes the five queue files and the document file of the dropped
     * id.
     */
    private void removeDocumentFiles(String oldDocumentName) {
        try {

            String preferenceRootDir = this.context.getFilesDir().getPath() + "/../shared_prefs/";
            File dir = new File(preferenceRootDir);
            File[] fileList = dir.listFiles();
            Date now = new Date();

            if (null != fileList) {
                //file delete
                for (int i = 0; i < fileList.length; i++) {
                    File file = fileList[i];

                    // excluded files
                    if (file.getName().equalsIgnoreCase("BS_SESSION.CyviRo.xml")) continue;
                    if (file.getName().equalsIgnoreCase("DocumentDB.CyviRo.xml")) continue;
                    if (file.getName().equalsIgnoreCase("profileDB.CyviRo.xml")) continue;
                    if (file.getName().equalsIgnoreCase("BS_INSIGHT_PREFRENCE.xml")) continue;
                    if (file.getName().equalsIgnoreCase("postbackDB.CyviRo.xml")) continue;
                    if (file.getName().endsWith("CyviRo.xml")) {

                        Date last = new Date(file.lastModified());

                        // A file last modified 4 hours ago gives 14,400,000 ms, which is more than
                        // 10,800,000, so it is deleted. One modified 2 hours ago is kept.
                        if (now.getTime() - last.getTime() > cleanupAgeMs) { // delete oldest preference files
                            try {
                                file.delete();
                            } catch (Exception e) {
                                ErrorReporter.logError(e, this);
                            }
                        }
                    }
                }
            }

            deleteExpiredFiles();

            try {

                // The "//" segments match the paths built by readQueuedJson from "/cyviro/" plus
                // "/GOAL_FILE" and the like. Repeated slashes resolve to the same file.
                File goal = new File(this.context.getFilesDir().getPath() + "/cyviro//GOAL_FILE" + oldDocumentName + ".CyviRo");
                File pageQueue = new File(this.context.getFilesDir().getPath() + "/cyviro//PAGES_FILE" + oldDocumentName + ".CyviRo");
                File revenueQueue = new File(this.context.getFilesDir().getPath() + "/cyviro//REVENUE_FILE" + oldDocumentName + ".CyviRo");
                File pushQueue = new File(this.context.getFilesDir().getPath() + "/cyviro//PUSH_FILE" + oldDocumentName + ".CyviRo");
                File doc = new File(this.context.getFilesDir().getPath() + "/cyviro/" + oldDocumentName + ".CyviRo");

                // File.delete returns false for a missing file, and the result is not checked, so
                // ids with no queued data are handled the same way.
                goal.delete();
                pageQueue.delete();
                revenueQueue.delete();
                pushQueue.delete();
                new File(this.context.getFilesDir().getPath() + "/cyviro//CLICK_FILE" + oldDocumentName + ".CyviRo").delete();
                doc.delete();


                if (FLAG_OF_PRINT_LOG) {
                    Log.i("DEBUG_CYVIRO_REMOVE_DOCUMENT", this.context.getFilesDir().getPath() + "/cyviro//GOAL_FILE" + oldDocumentName + ".CyviRo");
                    Log.i("DEBUG_CYVIRO_REMOVE_DOCUMENT", this.context.getFilesDir().getPath() + "/cyviro//PAGES_FILE" + oldDocumentName + ".CyviRo");
                    Log.i("DEBUG_CYVIRO_REMOVE_DOCUMENT", this.context.getFilesDir().getPath() + "/cyviro//REVENUE_FILE" + oldDocumentName + ".CyviRo");
                    Log.i("DEBUG_CYVIRO_REMOVE_DOCUMENT", this.context.getFilesDir().getPath() + "/cyviro//PUSH_FILE" + oldDocumentName + ".CyviRo");
                    Log.i("DEBUG_CYVIRO_REMOVE_DOCUMENT", this.context.getFilesDir().getPath() + "/cyviro/" + oldDocumentName + ".CyviRo");
                }

            } catch (Exception e) {
                ErrorReporter.logError(e, this);
            }

        } catch (Exception e) {
            ErrorReporter.logError(e, this);
        }

    }

    /**
     * Returns "Y" only for a new visit when there is no recorded visit yet or the current time has
     * passed expireTimeWeeklyMs. In that case it stores the next weekly expiry. This key is
     * separate from the expireTimeWeekly key used by computeVisitType, so changing one leaves the
     * other unchanged.
     */
    private String resolveWeeklyVisit(String visitNew) {
        String visitWeekly = "N";

        try {
            long recentVisitPtm = documentDb.getLong("recentVisitPtm");
            long nowMs = Calendar.getInstance().getTimeInMillis();
            boolean isOverRecentVisitPtm = false;
            if ((recentVisitPtm <= 0) || (nowMs > documentDb.getLong("expireTimeWeeklyMs"))) {
                isOverRecentVisitPtm = true;
            }
            if (visitNew.equalsIgnoreCase("Y") && isOverRecentVisitPtm) {
                long nextWeeklyMs = DateUtil.getWeeklyExpireTime(System.currentTimeMillis() / 1000);
                documentDb.putLong("expireTimeWeeklyMs", nextWeeklyMs);
                visitWeekly = "Y";
            } else {
                visitWeekly = "N";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return visitWeekly;
    }

    /**
     * Collapses runs of short page entries (four keys or fewer) into one aggregate that sums vs
     * and csPV and takes the last vtTz. Longer entries pass through unchanged and end the current
     * run. The first aggregate is seeded from the stored vtTz, vs and csPV, and an aggregate is
     * emitted only when its csPV is not 0. If an entry is malformed, the array built so far is
     * returned.
     */
    private JSONArray mergePageArray(JSONArray array) {
        JSONArray newArray = new JSONArray();
        String vtTz = documentDb.getString("vtTz");
        // An empty stored vtTz falls back to the default, so the seed aggregate always carries
        // some time zone.
        if (vtTz.length() == 0) vtTz = AppConfig.getDefaultVtTz();
        int vs = documentDb.getInt("vs");
        int csPV = documentDb.getInt("csPV");

        JSONObject mergePage = new JSONObject();
        try {
            mergePage.put("vtTz", vtTz);
            mergePage.put("vs", vs);
            mergePage.put("csPV", csPV);

            for (int i = 0; i < array.length(); i++) {

                JSONObject originalPage = (JSONObject) array.get(i);
                if (FLAG_OF_PRINT_LOG) {
                    Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " original : " + originalPage.toString());
                }
                // Worked case: seed vs=1,csPV=2. Short entry A(vs=1,csPV=1) makes the aggregate
                // (2,3). Long entry B emits (2,3), then B, and resets to (0,0). Short entry
                // C(vs=0,csPV=2) makes (0,2), which is emitted after the loop. The result is
                // [(2,3), B, (0,2)].
                if (originalPage.length() > 4) {
                    if (mergePage.getInt("csPV") != 0) {
                        newArray.put(mergePage);
                    }
                    newArray.put(originalPage);
                    // A new object is created instead of resetting the emitted one, because the
                    // emitted aggregate is already referenced by newArray.
                    mergePage = new JSONObject();
                    mergePage.put("vtTz", AppConfig.getDefaultVtTz());
                    mergePage.put("vs", 0);
                    mergePage.put("csPV", 0);

                } else {
                    mergePage.put("vtTz", originalPage.getString("vtTz"));
                    mergePage.put("vs", mergePage.getInt("vs") + originalPage.getInt("vs"));
                    mergePage.put("csPV", mergePage.getInt("csPV") + originalPage.getInt("csPV"));
                }
            }
            // Emits the trailing run. A run whose csPV sums to 0 is dropped even if vs is not 0.
            if (mergePage.getInt("csPV") != 0) {
                newArray.put(mergePage);
            }

        } catch (JSONException e) {
            ErrorReporter.logError(e, this);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " before : " + array.toString());
                Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " after : " + newArray.toString());
            }
        }

        return newArray;
    }

    /**
     * Stamps sdk_version and apVr on every goal, revenue, page and click entry and on the session
     * and push objects, in that order. A JSONException stops the later sections but keeps the
     * changes already made, and the same document object is returned.
     */
    private JSONObject normalizeSections(JSONObject document) {
        try {
            if (document.has(DataType.TYPE_GOAL.toString())) {
                JSONArray array = document.getJSONArray(DataType.TYPE_GOAL.toString());
                array = addSdkInfoToArray(array);
                document = document.put(DataType.TYPE_GOAL.toString(), array);
            }
            if (document.has(DataType.TYPE_REVENUE.toString())) {
                JSONArray array = document.getJSONArray(DataType.TYPE_REVENUE.toString());
                array = addSdkInfoToArray(array);
                document = document.put(DataType.TYPE_REVENUE.toString(), array);
            }
            if (document.has(DataType.TYPE_PAGES.toString())) {
                JSONArray array = document.getJSONArray(DataType.TYPE_PAGES.toString());
                array = addSdkInfoToArray(array);
                document = document.put(DataType.TYPE_PAGES.toString(), array);
            }
            if (document.has(DataType.TYPE_CLICK.toString())) {
                JSONArray array = document.getJSONArray(DataType.TYPE_CLICK.toString());
                array = addSdkInfoToArray(array);
                document = document.put(DataType.TYPE_CLICK.toString(), array);
            }
            // SESSION
            if (document.has(DataType.TYPE_SESSION.toString())) {
                JSONObject session = document.getJSONObject(DataType.TYPE_SESSION.toString());
                session = putSdkInfo(session);
                document = document.put(DataType.TYPE_SESSION.toString(), session);
            }
            // PUSH
            if (document.has(DataType.TYPE_PUSH.toString())) {
                JSONObject push = document.getJSONObject(DataType.TYPE_PUSH.toString());
                push = putSdkInfo(push);
                document = document.put(DataType.TYPE_PUSH.toString(), push);
            }
        } catch (JSONException e) {
            ErrorReporter.logException(e);
        }
        return document;
    }

    /**
     * Writes the new document file, on a background AsyncTask when the context is an Activity and
     * inline otherwise. The task serialises the shared object when it runs, so the file reflects
     * the document as it is at that moment, not as it was at the call.
     */
    private void saveDocumentAsync(final String documentName, final JSONObject document) {
        if (this.context instanceof Activity) {
            new AsyncTask<Void, Object, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    writeDocumentFile(documentName, document);
                    return null;
                }
            }.execute();
        } else {
            writeDocumentFile(documentName, document);
        }
    }

    /**
     * Classifies a new visit from three expiry flags and returns 0 for anything else. Whether or
     * not visitNew is "Y", every call moves all three expiry times forward and records the current
     * time in seconds as recentVisitPtm.
     */
    private int computeVisitType(String visitNew) {
        int visitType = 0;
        boolean isOverToday = false;
        boolean isOverWeek = false;
        boolean isOverMonth = false;
        long recentVisitPtm = documentDb.getLong("recentVisitPtm");
        Calendar cal = Calendar.getInstance();
        // With no previous visit recorded, all three flags are true, so a first new visit yields
        // 3.
        if (recentVisitPtm <= 0) { //세션 첫 시작인 경우
            isOverToday = true; //Daily
            isOverWeek = true; //Weekly
            isOverMonth = true; //Monthly
        } else {
            //Daily 만료시간
            if (cal.getTimeInMillis() > documentDb.getLong("expireTimeDaily")) isOverToday = true;
            //Weekly 만료시간
            if (cal.getTimeInMillis() > documentDb.getLong("expireTimeWeekly")) isOverWeek = true;
            //Monthly 만료시간
            if (cal.getTimeInMillis() > documentDb.getLong("expireTimeMonthly")) isOverMonth = true;
        }
        //Daily - 다음 만료시간 설정
        long nextDaily = DateUtil.getExpireTime(System.currentTimeMillis() / 1000, 1);
        documentDb.putLong("expireTimeDaily", nextDaily);

        //Weekly - 다음 만료시간 설정
        long nextWeekly = DateUtil.getExpireTime(System.currentTimeMillis() / 1000, 2);
        documentDb.putLong("expireTimeWeekly", nextWeekly);

        //Monthly - 다음 만료시간 설정
        long nextMonthly = DateUtil.getExpireTime(System.currentTimeMillis() / 1000, 3);
        documentDb.putLong("expireTimeMonthly", nextMonthly);

        long recentTimeSec = System.currentTimeMillis() / 1000;
        documentDb.putLong("recentVisitPtm", recentTimeSec); //최종 방문 시간

        //(1)일방문자(Daily)
        if (visitNew.equalsIgnoreCase("Y") && isOverToday && !isOverWeek && !isOverMonth)
            visitType = 1;

            //(2)주방문자(Weekly)
        else if (visitNew.equalsIgnoreCase("Y") && isOverToday && isOverWeek && !isOverMonth)
            visitType = 2;

            //(3)월방문자(Monthly)
        else if (visitNew.equalsIgnoreCase("Y") && isOverToday && isOverWeek && isOverMonth)
            visitType = 3;

            //(4)재방문자(Returning)
        else if (visitNew.equalsIgnoreCase("Y") && isOverToday && !isOverWeek && isOverMonth)
            visitType = 4;

        return visitType;
    }

    /**
     * Mutates and returns the given object. SDK_VERSION comes from a constant and apVr from the
     * app config at call time.
     */
    private JSONObject putSdkInfo(JSONObject data) {
        try {
            data.put("sdk_version", SDK_VERSION);
            data.put("apVr", AppConfig.getInstance(this.context).getAppVersion());
        } catch (JSONException e) {
            ErrorReporter.logException(e);
        }
        return data;
    }

    /**
     * Copies mvt1 to mvt3 from installData into the given section and returns the same object.
     */
    private JSONObject putMvtFields(JSONObject document) {
        try {
            document.put("mvt1", installData.getString("mvt1"));
            document.put("mvt2", installData.getString("mvt2"));
            document.put("mvt3", installData.getString("mvt3"));
        } catch (JSONException e) {
            ErrorReporter.logError(e, this);
        }
        return document;
    }

    /**
     * Copies member, demographic, uvp and revenue-related values from installData into the
     * section, mutating and returning it.
     */
    private JSONObject putUserFields(JSONObject document) {
        try {
            document.put("mbr", installData.getMember());
            document.put("memLvl", installData.getMemberLevel());
            document.put("memCd", installData.getMemberCode());
            document.put("sex", installData.getGender());
            document.put("age", installData.getAge());
            document.put("uvp1", installData.getUvp1());
            document.put("uvp2", installData.getUvp2());
            document.put("uvp3", installData.getUvp3());
            document.put("uvp4", installData.getUvp4());
            document.put("uvp5", installData.getUvp5());
            document.put("ltrvnc", installData.getLtrvnc());
            document.put("ltrvni", installData.getLtrvni());
            document.put("udRvnc", installData.getUdRvnc());
            document.put("pdtk", installData.getString("pdtk"));
            document.put("ocmp", installData.getString("ocmp"));
        } catch (JSONException e) {
            ErrorReporter.logError(e, this);
        }
        return document;
    }

    /**
     * Copies the persisted ltvi and udVt counters. createDocument calls this after
     * putSessionDefaults, so the section carries the values that method has just updated.
     */
    private JSONObject putLtvFields(JSONObject document) {
        try {
            document.put("ltvi", documentDb.getInt("ltvi"));
            document.put("udVt", documentDb.getInt("udVt"));
        } catch (JSONException e) {
            ErrorReporter.logError(e, this);
        }
        return document;
    }

    // load and set currentDocument -----------------------------------------------------------------------------------------
    // 저장되어 있는 마지막 DocumentNames 을 가져와서 해당 파일을 읽어들여 현재 사용중인 document에 데이터를 저장.
    private void loadDocument() {

        // Continues the most recent document when the session manager reports no new visit.
        // Otherwise, or when no document is stored or its file cannot be read, a new one is
        // started.
        if (documentNames.size() != 0) {
            // The last id is the most recent document, the one the app was writing to before.
            String documentId = documentNames.get(documentNames.size() - 1);
            String visitNew = sessionManager.checkVisitNew(documentId, true);
            if (FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_SESSION_TIME", "loadDocument called.(  documetNameList : " + documentNames.toString() + ")");
                Log.i("DEBUG_CYVIRO_SESSION_TIME", "loadDocument called.(  documentId : " + documentId + ", visitNew : " + visitNew + ")");
            }
            // Only a continuing visit reuses the stored document. A new visit falls through and
            // starts a fresh document, while the older id stays in the list to be uploaded.
            if (!visitNew.equalsIgnoreCase("Y")) {
                try {

                    // The file holds the single line written by writeDocumentFile, so joining
                    // lines with no separator rebuilds the same JSON text.
                    FileInputStream inputStream = new FileInputStream(this.context.getFilesDir().getPath() + "/cyviro/" + documentId + ".CyviRo");
                    String jsonString = "";
                    BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    try {
                        while ((line = rd.readLine()) != null) {
                            jsonString += line;
                        }

                        currentDocument = new JSONObject(jsonString);
                    } finally {
                        rd.close();
                        inputStream.close();
                    }
                    return;
                } catch (Exception e) {
                    ErrorReporter.logError(e, this);
                }
            }
        }

        currentDocument = createDocument();
    }

    /**
     * Drops the head of the list after it was sent or abandoned, persists the shortened list and
     * deletes the head's files. When entries remain, another upload is scheduled after the delay
     * from ThreadLimiter. When none remain, the removed document was also the current one, so a
     * new current document is started.
     */
    private void sendNextDocument() {
        try {
            if (documentNames != null && documentNames.size() > 0) {
                String oldDocumentName = documentNames.get(0);
                // Releases the head's entry in ThreadLimiter before the id leaves the list, so the
                // next head can pass checkThread.
                ThreadLimiter.removeThread(oldDocumentName);
                documentNames.remove(0);

                // save last document
                documentDb.putStringList("DocumentTarget", documentNames);

                //old document delete
                removeDocumentFiles(oldDocumentName);

                if (documentNames.isEmpty()) {
                    currentDocument = createDocument();
                } else {
                    // The delayed run passes true to sendDocumentsNow, which calls
                    // decrementBackoff, so each increment here is paired with one decrement. A
                    // result of 0 or less schedules nothing, and uploading resumes on the next
                    // external sendDocuments call.
                    long runtimeMillis = ThreadLimiter.incrementBackoff();
                    if (runtimeMillis > 0) {
                        pendingTask = null;
                        pendingTask = new Runnable() {
                            @Override
                            public void run() {
                                sendDocumentsNow(true);
                            }
                        };
                        handler.postDelayed(pendingTask, runtimeMillis);
                        if (FLAG_OF_PRINT_LOG) {
                            Log.i("DEBUG_CYVIRO_JSON", "nextSendDocument -> sendDocument called.(postion 5.**)/" + runtimeMillis + "/" + Thread.currentThread().getId());
                        }
                    } else {
                        if (FLAG_OF_PRINT_LOG) {
                            Log.i("DEBUG_CYVIRO_JSON", "nextSendDocument -x-> sendDocument skip.(postion 5.**)/" + runtimeMillis + "/" + Thread.currentThread().getId());
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.logError(e, this);
        }
    }

    /**
     * Deletes every file in the document directory whose name ends with "CyviRo" and whose
     * last-modified time is older than cleanupAgeMs. This covers document and queue files alike,
     * whether or not their id is still listed. If the directory is missing, listFiles yields null,
     * and the pass ends quietly in the outer catch.
     */
    private void deleteExpiredFiles() {
        try {
            Date now = new Date();
            File dir = new File(this.context.getFilesDir().getPath() + "/cyviro/");
            File[] fileList = dir.listFiles();

            for (int i = 0; i < fileList.length; i++) {
                File file = fileList[i];

                if (file.getName().endsWith("CyviRo")) {
                    Date accessed = new Date(file.lastModified());

                    if (now.getTime() - accessed.getTime() > cleanupAgeMs) {  // delete oldest document files
                        {
                            try {
                                boolean wasDeletedSuccessfully = file.delete();
                                if (wasDeletedSuccessfully) {
                                    if (FLAG_OF_PRINT_LOG) Log.d("DEBUG_CYVIRO_DELETE_OLDEST", "FileName:" + file.getName() +
                                            "/" + DateUtil.formatDate(accessed.getTime()) +
                                            "[" + now.getTime() + "/" + accessed.getTime() + "]");
                                }
                            } catch (Exception e) {
                                ErrorReporter.logError(e, this);
                            }

                        }
                    }

                }

            }

            if (FLAG_OF_PRINT_LOG) {
                logRemainingFiles();
            }

        } catch (Exception e) {

        }

    }

    /**
     * Debug logging only: lists the remaining document-directory files with their sizes when
     * FLAG_OF_PRINT_LOG is set, and does nothing otherwise.
     */
    private void logRemainingFiles() {
        try {
            if (FLAG_OF_PRINT_LOG) {
                File dir = new File(this.context.getFilesDir().getPath() + "/cyviro/");
                if (dir.exists()) {
                    File[] fileList = dir.listFiles();
                    if (null != fileList) {
                        if (FLAG_OF_PRINT_LOG)
                            Log.i("DEBUG_CYVIRO_CURRENT_DOCUMENT", " remains file count is " + fileList.length);
                        for (File file : fileList) {
                            if (FLAG_OF_PRINT_LOG)
                                Log.i("DEBUG_CYVIRO_CURRENT_DOCUMENT", " File name : " + file.getName() + "/" + file.length());
                        }
                    }
                } else {
                    if (FLAG_OF_PRINT_LOG)
                        Log.i("DEBUG_CYVIRO_CURRENT_DOCUMENT", "Error Package name not found ");
                }
            }
        } catch (Exception e) {
            if (FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO_CURRENT_DOCUMENT", "Error Package name not found ", e);
        }

    }

    /**
     * Starts a fresh session object from the session manager's config values, such as keys, device
     * identifiers, OS, carrier, screen and locale. It is the base that the other put methods add
     * to.
     */
    private JSONObject buildDeviceInfo() {

        JSONObject document = new JSONObject();

        try {

            document.put("debug", sessionManager.getConfig().getDebug());
            document.put("ak", sessionManager.getConfig().getAccessKey());
            document.put("pfno", sessionManager.getConfig().getPfno());
            document.put("uuid", sessionManager.getConfig().getUuid());
            document.put("advtId", sessionManager.getConfig().getAdvertisingId());
            document.put("advtIdFlag", sessionManager.getConfig().getAdvertisingIdFlag());

            document.put("venId", sessionManager.getConfig().getVendorId());
            document.put("installDate", sessionManager.getConfig().getInstallDate());
            document.put("installTimeMillis", sessionManager.getConfig().getInstallTimeMillis());
            document.put("apVr", sessionManager.getConfig().getAppVersion());
            document.put("os", sessionManager.getConfig().getOs());
            document.put("phone", sessionManager.getConfig().getPhone());
            document.put("telCom", sessionManager.getConfig().getTelecom());
            document.put("wifiTp", sessionManager.getConfig().getWifiType());

            document.put("sr", sessionManager.getConfig().getScreenResolution());
            document.put("cntr", sessionManager.getConfig().getCountry());
            document.put("lng", sessionManager.getConfig().getLanguage());
            document.put("inch", sessionManager.getConfig().getInch());
            document.put("tz", sessionManager.getConfig().getTimeZone());

        } catch (JSONException e) {
            ErrorReporter.logError(e, this);
        }
        return document;
    }

    private String getAppPackageName() {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Counts consecutive new visits that fall within udVisitDay days of the previous visit and
     * resets to 1 otherwise; a udVisitDay of 0 or less leaves udVt unchanged. The gap uses long
     * division, so it is floored before Math.round. For example, with udVisitDay 7, a gap of 3.9
     * days gives 3 and udVt+1, and a gap of 8 days gives 1.
     */
    private void updateUdVisitCount() {
        int udVisitDay = sessionManager.getConfig().getUdVisitDay();
        if (udVisitDay > 0) {
            long recentVisitPtm = documentDb.getLong("recentVisitPtm");
            long nowPtm = System.currentTimeMillis() / 1000;
            int rvdt = documentDb.getInt("udVt");
            int udvt;
            // With no previous visit, recentVisitPtm is 0 or less, so the gap is very large and
            // the count resets to 1.
            int validVisitDay = (int) Math.round(((nowPtm - recentVisitPtm) / 60 / 60 / 24));
            if (validVisitDay < udVisitDay) {
                udvt = rvdt + 1;
            } else {
                udvt = 1;
            }
            documentDb.putInt("udVt", udvt);
        }
    }

    /**
     * Adds the whole days since the previous visit to ltvi, or 0 days when none is recorded. For
     * example, ltvi 10 and a gap of 2.5 days gives 2 days and stores 12.
     */
    private void updateLtvInterval() {
        long recentVisitPtm = documentDb.getLong("recentVisitPtm");
        long nowPtm = System.currentTimeMillis() / 1000;
        int validVisitDay = recentVisitPtm > 0 ? (int) Math.round(((nowPtm - recentVisitPtm) / 60 / 60 / 24)) : 0;
        int ltvi = documentDb.getInt("ltvi") + validVisitDay;
        documentDb.putInt("ltvi", ltvi);

    }


    /**
     * When the list is empty, createDocument appends a new id first, so the get below always has
     * an element to return.
     */
    private String getCurrentDocumentName() {
        if (documentNames.size() <= 0) createDocument();
        return documentNames.get(documentNames.size() - 1);
    }

    // SEND REQUEST TO SERVER ------------------------------------------------------------------------------------------------------------------------------------------

    public void sendDocuments() {
        sendDocumentsNow(false);
    }


    // IMPLEMENT -----------------------------------------------------------------------------------------------------------

    void writeDocumentFile(String documentName, JSONObject document) {
        try {
            FileOutputStream outputStream = new FileOutputStream(context.getFilesDir().getPath() + "/cyviro/" + documentName + ".CyviRo");
            OutputStreamWriter streamWriter = new OutputStreamWriter(outputStream);
            BufferedWriter documentFileWriter = new BufferedWriter(streamWriter);
            try {
                documentFileWriter.write(document.toString());
                documentFileWriter.flush();
            } catch (IOException e) {
                ErrorReporter.logError(e, this);
            } finally {
                try {
                    documentFileWriter.close();
                    streamWriter.close();
                    outputStream.close();
                } catch (IOException e) {
                    ErrorReporter.logError(e, this);
                }
            }
        } catch (FileNotFoundException e) {
            ErrorReporter.logError(e, this);
        }
    }

    /**
     * Applies referrer-style parameters to installData. Only keys present in the map overwrite
     * stored values, and absent keys keep earlier ones. Each mat_* value is mirrored into the
     * matching iat_* key, and campaign and source are also appended to their trace lists. The same
     * method handles server-returned referrers in the upload callback.
     */
    public void putInstallData(Map<String, String> param) {
        try {
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "DocumentManager.putInstallData : " + param.toString());
            //GTM Component Param
            if (param.containsKey("utm_campaign"))
                installData.putString("utm_campaign", param.get("utm_campaign"));

            if (param.containsKey("utm_source"))
                installData.putString("utm_source", param.get("utm_source"));

            if (param.containsKey("utm_medium"))
                installData.putString("utm_medium", param.get("utm_medium"));

            if (param.containsKey("utm_term"))
                installData.putString("utm_term", param.get("utm_term"));

            if (param.containsKey("utm_content"))
                installData.putString("utm_content", param.get("utm_content"));

            if (param.containsKey("gclid"))
                installData.putString("gclid", param.get("gclid"));

            if (param.containsKey("mat_campaign")) { // mat
                installData.putString("mat_campaign", param.get("mat_campaign"));
                installData.putString("iat_campaign", param.get("mat_campaign"));
                installData.addTrace("mat_campaign_trace", param.get("mat_campaign"));
            }

            if (param.containsKey("mat_source")) {
                installData.putString("mat_source", param.get("mat_source"));
                installData.putString("iat_source", param.get("mat_source"));
                installData.addTrace("mat_source_trace", param.get("mat_source"));
            }

            if (param.containsKey("mat_medium")) {
                installData.putString("mat_medium", param.get("mat_medium"));
                installData.putString("iat_medium", param.get("mat_medium"));
            }

            if (param.containsKey("mat_kwd")) {
                installData.putString("mat_kwd", param.get("mat_kwd"));
                installData.putString("iat_kwd", param.get("mat_kwd"));
            }

            if (param.containsKey("mat_affiliate")) {
                installData.putString("mat_affiliate", param.get("mat_affiliate"));
                installData.putString("iat_affiliate", param.get("mat_affiliate"));
            }

            if (param.containsKey("mat_affiliate_sub")) {
                installData.putString("mat_affiliate_sub", param.get("mat_affiliate_sub"));
                installData.putString("iat_affiliate_sub", param.get("mat_affiliate_sub"));
            }

            // A mat_period entry also records the update time in milliseconds, the current session
            // id and the period parsed as an int; these are sent later as _wtUpdTime and
            // _wtUpdSid.
            if (param.containsKey("mat_period")) {
                installData.putLong("mat_uptime", Calendar.getInstance().getTimeInMillis());
                installData.putString("mat_upsid", SessionManager.getInstance(this.context, AppConfig.getInstance(this.context)).getSession(false));
                installData.putInt("mat_period", DateUtil.toInt(param.get("mat_period")));
            }

            if (param.containsKey("WACampaign")) installData.putString("WACampaign", param.get("WACampaign"));
            if (param.containsKey("WASource")) installData.putString("WASource", param.get("WASource"));
            if (param.containsKey("WAApp")) installData.putString("WAApp", param.get("WAApp"));
            if (param.containsKey("WAClassification"))
                installData.putString("WAClassification", param.get("WAClassification"));
            if (param.containsKey("WAAd")) installData.putString("WAAd", param.get("WAAd"));
            if (param.containsKey("WALocation")) installData.putString("WALocation", param.get("WALocation"));
            if (param.containsKey("WAKeyword")) installData.putString("WAKeyword", param.get("WAKeyword"));

        } catch (Exception e) {
            ErrorReporter.logError(e, this);
        }
    }


    /**
     * Uploads the head document. After the gates (limiter, shouldSend, sendLock, network,
     * non-empty list), it reads the file, drops it if expired or over the retry limit, merges the
     * queued data on the first attempt, saves it, then posts it or drops it. Each outcome either
     * schedules the next call on the handler or leaves the next step to a later external call.
     */
    public void sendDocumentsNow(boolean isThreadJobRun) {
        if (isThreadJobRun) {
            // Pairs with incrementBackoff in sendNextDocument; only the delayed runs scheduled
            // there pass true.
            ThreadLimiter.decrementBackoff();
        }
        String firstDocumentName = "";
        if (documentNames != null && documentNames.size() > 0) {
            firstDocumentName = documentNames.get(0);
        }
        // The head id, or "" when the list is empty, is checked with ThreadLimiter. A refusal
        // returns before any state is changed.
        boolean isContinue = ThreadLimiter.checkThread(firstDocumentName);
        if (!isContinue) {
            return;
        }
        if (FLAG_OF_PRINT_LOG) {
            logRemainingFiles();
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        String advtId = sessionManager.getConfig().getAdvertisingId();
        int advtIdFlag = sessionManager.getConfig().getAdvertisingIdFlag();

        boolean shouldSetAdvtId = false;
        // Together with the next check, this is true for any non-null id other than "" and "_".
        // For example, "_" gives false and "AdvertisingIdClient_is_null" gives true.
        if ((advtId != null)
                && !advtId.equals("")
                && !advtId.equals("_")
                && !advtId.equals("AdvertisingIdClient_is_null"))
            shouldSetAdvtId = true;
        if (advtId != null && advtId.equals("AdvertisingIdClient_is_null"))
            shouldSetAdvtId = true;
        // The config flags are read once into locals. Changes made to the config later in this
        // call do not affect these values, and the casts need getValue to return non-null
        // Booleans.
        boolean installChecked = (Boolean) sessionManager.getConfig().getValue("INSTALL_CHECKED", Boolean.class);
        boolean installCustomChecked = (Boolean) sessionManager.getConfig().getValue("INSTALL_CUSTOM_CHECKED", Boolean.class);
        boolean useInstallFingerprint = false;
        boolean useAppOpenFingerprint = false;
        boolean deleteAppOpenFingerprint = false;
        if (FLAG_SERVER_FINGERPRINT) {
            useInstallFingerprint = (Boolean) sessionManager.getConfig().getValue("USE_INSTALL_FINGERPRINT", Boolean.class);                   //appInstall
            useAppOpenFingerprint = (Boolean) sessionManager.getConfig().getValue("USE_APPOPEN_FINGERPRINT", Boolean.class);              //App Open
            deleteAppOpenFingerprint = (Boolean) sessionManager.getConfig().getValue("DELETE_APPOPEN_FINGERPRINT", Boolean.class);     //remove data
        }
        boolean shouldRetention = (Boolean) sessionManager.getConfig().getValue("COMMIT_RETENTION", Boolean.class);
        boolean appOpenFlag = (Boolean) sessionManager.getConfig().getValue("appOpenFlag", Boolean.class);
        // Example: for a manager created at time T, a call at T+31s with both flags false sets
        // INSTALL_CHECKED and COMMIT_RETENTION in the config. The local installChecked is still
        // false, so the install flag goes out on the next call, and with COMMIT_RETENTION set this
        // branch does not run again.
        if ((shouldRetention == false) && (installChecked == false)) {
            long currentTimestamp = System.currentTimeMillis();
            if (firstSendDeadline <= currentTimestamp) {
                shouldSetAdvtId = true;
                sessionManager.getConfig().setValue("INSTALL_CHECKED", true);
                sessionManager.getConfig().setValue("COMMIT_RETENTION", true);
                if (FLAG_SERVER_FINGERPRINT) {
                    sessionManager.getConfig().setValue("USE_INSTALL_FINGERPRINT", true);
                }
            }
        }

        String responseCode = (String) AppConfig.getInstance(context).getValue("RESPONSE_CODE", String.class);

        if (!installData.shouldSend(true)) {
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_JSON", "EXIT BY shouldSend is false. ");
            return;
        }

        if (sendLock) {
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_JSON", "EXIT BY sendLock is true. ");
            return;
        }

        if (FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_JSON", "documetNameList :: " + documentNames.toString());
        // Offline: old files are pruned and the method stops without scheduling a retry; a later
        // sendDocuments call resumes.
        if (!NetworkUtil.isConnected(this.context)) {
            deleteExpiredFiles();
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_JSON[SERVER->SDK]:", "Network is not connected.");
            return;
        }
        // An empty list means nothing is queued, so a new current document is created and nothing
        // is sent.
        if (documentNames.size() <= 0) {
            currentDocument = createDocument();
            if (FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_JSON", "skip by documetNameList size is zero. ");
            }
            return;
        }

        String sendUrl = sessionManager.getConfig().getSendUrl();
        String documentName = "";
        if (documentNames != null && documentNames.size() > 0) {
            documentName = documentNames.get(0);
        }
        if (documentName == null || documentName.equals("")) {
            currentDocument = createDocument();
            if (FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_JSON", "skip by documetNameList size is zero. ");
            }
            return;
        }
        try {
            FileInputStream inputStream = new FileInputStream(this.context.getFilesDir().getPath() + "/cyviro/" + documentName + ".CyviRo");
            String jsonString = "";
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            try {
                while ((line = rd.readLine()) != null) {
                    jsonString += line;
                }
            } finally {
                rd.close();
                inputStream.close();
            }

            // Empty file: after one second, the entry then at the head is removed from the list
            // without deleting its files, the list is persisted, and the upload restarts.
            if (jsonString.equalsIgnoreCase("")) {
                pendingTask = null;
                pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        if (documentNames != null && documentNames.size() > 0) {
                            ThreadLimiter.removeThread(documentNames.get(0));
                            documentNames.remove(0);
                        }
                        // save last document
                        documentDb.putStringList("DocumentTarget", documentNames);
                        sendDocuments();
                    }
                };
                handler.postDelayed(pendingTask, 1000);
                if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_JSON", "jsonString.equalsIgnoreCase is empty");
                return;
            }

            JSONObject document = new JSONObject(jsonString);
            // A document without a session section throws here and reaches the outer catch, which
            // drops it.
            JSONObject dataObj = document.getJSONObject(DataType.TYPE_SESSION.toString());

            // createTime is stored as a string, and getLong parses it. For example, with 24 expiry
            // hours the rule time is 86,400,000 ms, so a document created 25 hours earlier is
            // dropped unsent.
            long createTime = dataObj.getLong("createTime");
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - createTime;
            long ruleTime = AppConfig.getInstance(this.context).getDocumentExpireHours() * 60 * 60 * 1000;

            if (diff > ruleTime) {

                sendNextDocument();

                if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_JSON", "diff>ruleTime");
                return;
            }
            // retryCount is present only after a first attempt, so its presence also means the
            // queues were already merged into the file and must not be read again.
            if (document.has("retryCount")) {
                int rCount = document.getInt("retryCount");
                rCount++;
                document.put("retryCount", rCount);
                if (rCount > maxRetryCount) {

                    sendNextDocument();

                    if (FLAG_OF_PRINT_LOG)
                        Log.i("DEBUG_CYVIRO_JSON", "rCount>MAX_RETRY_COUNT_FOR_SENDDOCUMENT ");
                    return;
                }
            } else {

                // First attempt: the queue files for this id are drained into the document. The
                // write below leaves the document file as the only copy of those events.
                document.put(DataType.TYPE_GOAL.toString(), readQueuedJson("/GOAL_FILE", documentName));
                document.put(DataType.TYPE_PAGES.toString(), mergePageArray(readQueuedJson("/PAGES_FILE", documentName)));
                document.put(DataType.TYPE_CLICK.toString(), readQueuedJson("/CLICK_FILE", documentName));
                document.put(DataType.TYPE_REVENUE.toString(), readQueuedJson("/REVENUE_FILE", documentName));

                JSONArray pushArray = readQueuedJson("/PUSH_FILE", documentName);
                // Only the first queued push entry is kept, stored as a single object rather than
                // an array.
                if (pushArray.length() > 0) {
                    document.put(DataType.TYPE_PUSH.toString(), pushArray.get(0));
                }

                document.put("retryCount", 1);

                // For a continuing visit, the last server time from a previous reply is attached
                // so the server can relate the document to it.
                if (!document.getJSONObject(DataType.TYPE_SESSION.toString()).getString("visitNew").equalsIgnoreCase("Y")) {
                    String visitNewServerTime = (String) AppConfig.getInstance(context).getValue("visitNewServerTime", String.class);
                    document.getJSONObject(DataType.TYPE_SESSION.toString()).put("visitNewServerTime", visitNewServerTime);
                }

                document = normalizeSections(document);
            }

            // Saves the merged sections and the updated retryCount before sending, so a retry
            // reuses them. Changes made below this point are not written to the file.
            writeDocumentFile(documentName, document);

            //Dont Send Check
            boolean sendFlag = true;
            // A document for a continuing visit with no goals, pages, clicks, revenue or push is
            // not sent and is dropped through sendNextDocument. getJSONArray expects the four
            // arrays that the first attempt added.
            if (document.getJSONObject(DataType.TYPE_SESSION.toString()).getString("visitNew").equalsIgnoreCase("Y") == false) {
                if (
                        document.getJSONArray(DataType.TYPE_GOAL.toString()).length() == 0 &&
                                document.getJSONArray(DataType.TYPE_PAGES.toString()).length() == 0 &&
                                document.getJSONArray(DataType.TYPE_CLICK.toString()).length() == 0 &&
                                document.getJSONArray(DataType.TYPE_REVENUE.toString()).length() == 0 &&
                                !document.has(DataType.TYPE_PUSH.toString())
                        ) {
                    Log.d("VisitNew?", document.getJSONObject(DataType.TYPE_SESSION.toString()).getString("visitNew"));
                    sendFlag = false;
                }
            }

            if (sendFlag) {
                if (FLAG_OF_PRINT_LOG) {
                    Log.i("DEBUG_CYVIRO_JSON_THREAD(sendFlag=true):", String.valueOf(Thread.currentThread().getId()));
                }
                // The install flag is sent as true only when the config flag was already set at
                // the start of this call and the advertising id is usable.
                document.getJSONObject(DataType.TYPE_SESSION.toString()).put("INSTALL_CHECKED", installChecked && shouldSetAdvtId);
                document.getJSONObject(DataType.TYPE_SESSION.toString()).put("INSTALL_CUSTOM_CHECKED", installCustomChecked);

                if (FLAG_SERVER_FINGERPRINT) {
                    if (installChecked && shouldSetAdvtId) {
                        document.getJSONObject(DataType.TYPE_SESSION.toString()).put("USE_INSTALL_FINGERPRINT", useInstallFingerprint);
                    }
                    if (useAppOpenFingerprint) {
                        document.getJSONObject(DataType.TYPE_SESSION.toString()).put("USE_APPOPEN_FINGERPRINT", useAppOpenFingerprint);
                    }
                    if (deleteAppOpenFingerprint) {
                        document.getJSONObject(DataType.TYPE_SESSION.toString()).put("DELETE_APPOPEN_FINGERPRINT", deleteAppOpenFingerprint);
                    }
                }
                document.getJSONObject(DataType.TYPE_SESSION.toString()).put("appOpenFlag", appOpenFlag);
                // Attaches the pending postback. It is removed from its store only in the success
                // path of the callback, so on a retry it is attached again.
                if (PostbackStore.getInstance(this.context).getPostbackJson() != null && PostbackStore.getInstance(this.context).getPostbackJson().length() > 0) {
                    if (FLAG_OF_PRINT_LOG) {
                        ErrorReporter.logDebug("DEBUG_CYVIRO_POSTBACK", "CyviroPostback.getInstance(mContext).getPostbackJosn() " + PostbackStore.getInstance(this.context).getPostbackJson());
                    }
                    document.put(DataType.TYPE_POSTBACK.toString(), PostbackStore.getInstance(this.context).getPostbackJson());
                    if (FLAG_OF_PRINT_LOG) {
                        ErrorReporter.logDebug("DEBUG_CYVIRO_POSTBACK", "sendDocument.document(before)" + document);
                    }
                }

                // The static custom push map replaces any push section. It is cleared and set to
                // null right after being copied, so it is included once, whatever the request's
                // outcome.
                if (BSTracker.customPushMapData != null && BSTracker.customPushMapData.size() > 0) {
                    JSONObject customPushJson = new JSONObject(BSTracker.customPushMapData);
                    document.put(DataType.TYPE_PUSH.toString(), customPushJson);
                    BSTracker.customPushMapData.clear();
                    BSTracker.customPushMapData = null;
                }

                if (shouldSetAdvtId) {
                    // Replaces the advertising id recorded when the document was created with the
                    // current config value.
                    String prevAdvtId = (String) document.getJSONObject(DataType.TYPE_SESSION.toString()).get("advtId");
                    if (FLAG_OF_PRINT_LOG)
                        System.out.println("### DEBUG_CYVIRO_JSON : " + prevAdvtId + "==>" + advtId);
                    document.getJSONObject(DataType.TYPE_SESSION.toString()).put("advtId", advtId);
                    document.getJSONObject(DataType.TYPE_SESSION.toString()).put("advtIdFlag", advtIdFlag);
                }
                if (FLAG_OF_PRINT_LOG)
                    System.out.println("### DEBUG_CYVIRO_JSON " + shouldSetAdvtId + "/" + installChecked + "/" + (installChecked && shouldSetAdvtId));
                if (installChecked && shouldSetAdvtId) {
                    if (FLAG_OF_PRINT_LOG)
                        System.out.println("### DEBUG_CYVIRO_JSON clear install check !! ");

                    // These config flags are cleared before the request's outcome is known.
                    // Because the session edits above are not written to the file, a later retry
                    // of this document rebuilds them from the now-cleared config.
                    sessionManager.getConfig().setValue("INSTALL_CHECKED", false);

                    if (FLAG_SERVER_FINGERPRINT) {
                        sessionManager.getConfig().setValue("USE_INSTALL_FINGERPRINT", false);
                    }
                }

                if (installCustomChecked) {
                    sessionManager.getConfig().setValue("INSTALL_CUSTOM_CHECKED", false);
                }

                if (appOpenFlag) {
                    sessionManager.getConfig().setValue("appOpenFlag", false);
                }

                if (FLAG_SERVER_FINGERPRINT) {
                    if (useInstallFingerprint) {
                        sessionManager.getConfig().setValue("USE_INSTALL_FINGERPRINT", false);
                    }
                    if (useAppOpenFingerprint) {
                        sessionManager.getConfig().setValue("USE_APPOPEN_FINGERPRINT", false);
                    }
                    if (deleteAppOpenFingerprint) {
                        sessionManager.getConfig().setValue("DELETE_APPOPEN_FINGERPRINT", false);
                    }
                }

                if (FLAG_OF_PRINT_LOG)
                    System.out.println("### DEBUG_CYVIRO_JSON " + shouldSetAdvtId + "/" + installChecked + "/" + (installChecked && shouldSetAdvtId));
                if (FLAG_OF_PRINT_LOG)
                    Log.i("DEBUG_CYVIRO_JSON[SDK->SERVER]:", document.toString());
                // Upload outcomes: success stores the server time, may apply a server-sent
                // referrer and, unless the reply counts as failed, moves on to the next document.
                // Timeout drops the document after one second, and error retries the same document
                // after one second, within the retryCount limit.
                RequestCallback listener = new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject result) throws JSONException {
                        if (FLAG_OF_PRINT_LOG) {
                            Log.i("DEBUG_CYVIRO_JSON_THREAD(toDoInBackground):", String.valueOf(Thread.currentThread().getId()));
                        }
                        if (FLAG_OF_PRINT_LOG)
                            Log.i("DEBUG_CYVIRO_JSON[SERVER->SDK]:", result.toString());
                        // Unlocking first lets the retry or next send scheduled below pass the
                        // sendLock gate.
                        sendLock = false;
                        if (result.has("visitNewServerTime")) {
                            String visitNewServerTime = result.getString("visitNewServerTime");
                            if (visitNewServerTime != null && !visitNewServerTime.equals("")) {
                                AppConfig.getInstance(context).setValue("visitNewServerTime", visitNewServerTime);
                            }
                        }
                        if (FLAG_SERVER_FINGERPRINT) {
                            if (result.has("referrer")) {
                                String referrerCDNData = result.getString("referrer");
                                String target = result.getString("target");
                                if (referrerCDNData != null && !referrerCDNData.equals("")) { //referrerCDNData is not null

                                    String decodeParam = DateUtil.decodeReferrer(referrerCDNData);
                                    Map<String, String> referrerParam = DateUtil.parseQuery(decodeParam);
                                    boolean isAvailable;

                                    if (referrerParam != null) {
                                        // With no period key or no click time, the referrer is
                                        // accepted. Otherwise _wtckp, when present, overrides
                                        // mat_click_period. A period of 0 or less is accepted, and
                                        // a positive period is accepted only when the interval
                                        // does not exceed it. For example, period 7 with interval
                                        // 3 is accepted, and with interval 9 it is rejected.
                                        if ((!referrerParam.containsKey("mat_click_period") && !referrerParam.containsKey("_wtckp"))
                                                || !referrerParam.containsKey("_wtclkTime")) {
                                            if (FLAG_OF_PRINT_LOG)
                                                Log.i("DEBUG_CYVIRO_VER21.2.11", "period parameter is null.");
                                            isAvailable = true;
                                        } else {
                                            int period = 0;

                                            if (referrerParam.containsKey("mat_click_period")) {
                                                String periodText = referrerParam.get("mat_click_period");
                                                period = DateUtil.toInt(periodText);
                                            }

                                            if (referrerParam.containsKey("_wtckp")) {
                                                String periodText = referrerParam.get("_wtckp");
                                                period = DateUtil.toInt(periodText);
                                            }

                                            if (period > 0) {
                                                long now = Calendar.getInstance().getTimeInMillis();   // milli seconds
                                                long fromCDNTime = DateUtil.toLong(referrerParam.get("_wtclkTime"));
                                                long interval = DateUtil.getInterval(now, fromCDNTime);
                                                if (FLAG_OF_PRINT_LOG)
                                                    Log.i("DEBUG_CYVIRO_VER21.2.11", "period : " + period);
                                                if (FLAG_OF_PRINT_LOG)
                                                    Log.i("DEBUG_CYVIRO_VER21.2.11", "interval : " + interval);
                                                if (FLAG_OF_PRINT_LOG)
                                                    Log.i("DEBUG_CYVIRO_VER21.2.11", "now : " + now + " fromCDN : " + fromCDNTime);
                                                if (period < interval)
                                                    isAvailable = false;
                                                else {
                                                    if (FLAG_OF_PRINT_LOG)
                                                        Log.i("DEBUG_CYVIRO_VER21.2.11", "period > interval.");
                                                    isAvailable = true;
                                                }
                                            } else {
                                                if (FLAG_OF_PRINT_LOG)
                                                    Log.i("DEBUG_CYVIRO_VER21.2.11", "interval is 0.");
                                                isAvailable = true;
                                            }
                                        }

                                        if (isAvailable) {
                                            // An install referrer is stored as sessionReferrer and
                                            // its parameters are run through putInstallData,
                                            // overwriting the stored attribution. An open referrer
                                            // is handed to the tracker, and any other target value
                                            // is ignored.
                                            if (target.equals("appInstall")) {
                                                InstallDataStore.getInstance(context).putString("sessionReferrer", decodeParam);
                                                putInstallData(referrerParam);
                                            } else if (target.equals("appOpen")) {
                                                BSTracker.getInstance().putSessionReferrer(decodeParam, false);
                                            }
                                        }
                                    }

                                }
                            }
                        }

                        // failCheck
                        if (installData.isFailResponse(result)) {
                            pendingTask = null;
                            pendingTask = new Runnable() {
                                @Override
                                public void run() {
                                    sendDocuments();
                                }
                            };
                            handler.postDelayed(pendingTask, AppConfig.getInstance(context).getRetryDelaySeconds() * 1000);
                            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_JSON", "failCheck is true. ");
                            return;
                        }

                        PostbackStore.getInstance(context).removePostbackReferrer();
                        if (FLAG_OF_PRINT_LOG)
                            ErrorReporter.logDebug("DEBUG_CYVIRO_JSON", "CyviroPostback.getInstance(mContext).removePostbackReferrer();");

                        try {
                            // The document that was just sent is still at the head, so
                            // sendNextDocument removes it and its files and schedules the next
                            // upload.
                            if (documentNames.isEmpty()) {
                                currentDocument = createDocument();
                                if (FLAG_OF_PRINT_LOG) {
                                    Log.i("DEBUG_CYVIRO_JSON", "skip by documetNameList size is zero. ");
                                }
                                return;
                            } else {

                                if (FLAG_OF_PRINT_LOG)
                                    Log.i("DEBUG_CYVIRO_JSON", "nextSendDocument asap called.(postion 1.**)/" + Thread.currentThread().getId());
                                sendNextDocument();
                            }
                        } catch (Exception e) {
                            ErrorReporter.logError(e, this);
                        }
                    }

                    @Override
                    public void onTimeout(int responseCode) {
                        if (FLAG_OF_PRINT_LOG)
                            Log.i("DEBUG_CYVIRO_SOCKET_TIMEOUT", "SocketTimeout Exception occurs. (" + SOCKET_TIMEOUT_WITH_RESTTASK + ")");
                        sendLock = false;
                        pendingTask = null;
                        pendingTask = new Runnable() {
                            @Override
                            public void run() {
                                sendNextDocument();
                            }
                        };
                        handler.postDelayed(pendingTask, 1000);
                    }

                    @Override
                    public void onError(int responseCode, String errorMessage) {
                        if (FLAG_OF_PRINT_LOG)
                            Log.i("DEBUG_CYVIRO_WARNING", "RESULT : (" + responseCode + "/" + errorMessage + ") ");
                        sendLock = false;
                        pendingTask = null;
                        pendingTask = new Runnable() {
                            @Override
                            public void run() {
                                sendDocuments();
                            }
                        };
                        handler.postDelayed(pendingTask, 1000);
                        ErrorReporter.logMessage(errorMessage);
                    }
                };

                // The JSON text is passed through PayloadEncoder and posted with the shared socket
                // timeout.
                HttpRequestTask task = new HttpRequestTask(sendUrl, PayloadEncoder.encode(document.toString()), HttpRequestTask.HttpMethod.POST, listener, SOCKET_TIMEOUT_WITH_RESTTASK);
                // When the traffic limit is exceeded, nothing is sent, but the document is treated
                // as done and dropped, and the config flags above stay cleared.
                if (BSTracker.FLAG_OF_TrafficLimitExceeded == false) {
                    sendLock = true;
                    task.execute();
                } else {
                    if (FLAG_OF_PRINT_LOG)
                        Log.i("DEBUG_CYVIRO_JSON", "This Service exceeded analytic traffic limit. Your request is skipped.");
                    sendLock = false;

                    try {
                        if (documentNames.isEmpty()) {
                            currentDocument = createDocument();
                            if (FLAG_OF_PRINT_LOG) {
                                Log.i("DEBUG_CYVIRO_JSON", "skip by documetNameList size is zero. ");
                            }
                        } else {
                            if (FLAG_OF_PRINT_LOG)
                                Log.i("DEBUG_CYVIRO_JSON", "nextSendDocument asap called.(postion 2.**)/" + Thread.currentThread().getId());
                            sendNextDocument();
                        }
                    } catch (Exception e) {
                        ErrorReporter.logError(e, this);
                    }
                }
            } else {
                // A document that fails the send check is dropped without a request.
                if (FLAG_OF_PRINT_LOG)
                    Log.i("DEBUG_CYVIRO_JSON", "nextSendDocument asap called.(postion 3.**)/" + Thread.currentThread().getId());
                sendNextDocument();
            }

        } catch (Exception e) {
            sendNextDocument();
            ErrorReporter.logError(e, this);
        }

    }

    /**
     * Sends one click at once, attached to a copy of the head document read from its file. Any
     * existing click array in the copy is replaced. It does not touch the list, retryCount,
     * sendLock or the queues. The result is true once the request task has started, not when the
     * server accepts it; it is false when offline, when no document is listed, when the file is
     * empty or on an exception.
     */
    public boolean sendClickData(JSONObject clickObj) {
        try {
            if (!NetworkUtil.isConnected(this.context)) {
                if (FLAG_OF_PRINT_LOG)
                    Log.i("DEBUG_CYVIRO_CLICK_DATA", "Network is not connected.");
                return false;
            }
            String sendUrl = sessionManager.getConfig().getSendUrl();
            String documentName = "";
            if (documentNames != null && documentNames.size() > 0) {
                documentName = documentNames.get(0);
            }
            if (documentName == null || documentName.equals(""))
                return false;
            FileInputStream inputStream = new FileInputStream(this.context.getFilesDir().getPath() + "/cyviro/" + documentName + ".CyviRo");
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            String jsonString = "";

            try {
                String line;
                while ((line = rd.readLine()) != null) {
                    jsonString += line;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    rd.close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (jsonString.equalsIgnoreCase(""))
            {
                if (FLAG_OF_PRINT_LOG)
                    Log.i("DEBUG_CYVIRO_CLICK_DATA", "jsonString is empty.");
                return false;
            }

            JSONObject document = new JSONObject(jsonString);
            List<JSONObject> clickList = new ArrayList<>();
            clickList.add(clickObj);

            // The single click replaces the click section; other sections already merged into the
            // file are sent with it.
            document.put(DataType.TYPE_CLICK.toString(), new JSONArray(clickList));
            if (FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO_JSON_CLICK[SDK->SERVER]:", document.toString());

            RequestCallback listener = new RequestCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    if (FLAG_OF_PRINT_LOG) {
                        Log.i("DEBUG_CYVIRO_JSON_CLICK_THREAD(toDoInBackground):", String.valueOf(Thread.currentThread().getId()));
                    }
                    if (FLAG_OF_PRINT_LOG)
                        Log.i("DEBUG_CYVIRO_JSON_CLICK[SERVER->SDK]:", result.toString());
                }

                @Override
                public void onTimeout(int responseCode) {
                    if (FLAG_OF_PRINT_LOG)
                        Log.i("DEBUG_CYVIRO_SOCKET_TIMEOUT(CLICK)", "SocketTimeout Exception occurs. (" + SOCKET_TIMEOUT_WITH_RESTTASK + ")");
                }

                @Override
                public void onError(int responseCode, String errorMessage) {
                    if (FLAG_OF_PRINT_LOG)
                        Log.i("DEBUG_CYVIRO_WARNING(CLICK)", "RESULT : (" + responseCode + "/" + errorMessage + ") ");
                }
            };

            HttpRequestTask task = new HttpRequestTask(sendUrl, PayloadEncoder.encode(document.toString()), HttpRequestTask.HttpMethod.POST, listener, SOCKET_TIMEOUT_WITH_RESTTASK);
            task.execute();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // FLOW OF DATA INFO --------------------------------------------------------------------

    public JSONObject refreshCurrentDocument() {
        try {
            // Re-applies the LTV, user and install fields to the current session, innermost first,
            // then saves it under the last id in the list. createDocument and loadDocument set
            // currentDocument together with that id.
            currentDocument.put(DataType.TYPE_SESSION.toString(), putInstallFields(putUserFields(putLtvFields(currentDocument.getJSONObject(DataType.TYPE_SESSION.toString()))), false));
            writeDocumentFile(getCurrentDocumentName(), currentDocument);
        } catch (JSONException e) {
            ErrorReporter.logError(e, this);
        }
        return currentDocument;
    }

    // CREATE DOCUMENT
    public JSONObject createDocument() {
        // Expired traces are cleared before the session is built, so the new document starts with
        // empty trace lists.
        if (installData.isTraceExpired()) {
            installData.clearTrace("mat_source_trace");
            installData.clearTrace("mat_campaign_trace");

            installData.resetTraceTime();
        }

        // The id is the session id, an underscore and the creation time in milliseconds; for
        // example, session S at 1000 ms gives "S_1000".
        String documentId = sessionManager.getSession(false) + "_" + System.currentTimeMillis();

        JSONObject document = new JSONObject();
        try {
            // add info
            JSONObject session = buildDeviceInfo();
            // putSessionDefaults updates ltvt, ltvi and udVt, so it must run before putLtvFields
            // copies those counters.
            session = putSessionDefaults(session, documentId);

            session = putLtvFields(session);
            session = putUserFields(session);
            session = putInstallFields(session, false);
            session = putMvtFields(session);
            session.put("createTime", String.valueOf(System.currentTimeMillis()));
            document.put(DataType.TYPE_SESSION.toString(), session);
        } catch (JSONException e) {
            ErrorReporter.logError(e, this);
        }

        // The file may be written on a background task, while the id is added to the list right
        // away.
        saveDocumentAsync(documentId, document);
        if (FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_CREATE_DOCUMENT", "Create Document id : " + documentId);
        }
        // The new id becomes the last entry, making it the current document; earlier ids stay
        // queued for upload.
        documentNames.add(documentId);

        // save last document
        documentDb.putStringList("DocumentTarget", documentNames);

        sessionManager.setLastSessionId(sessionManager.getSession(false));

        currentDocument = document;
        return document;
    }

    /**
     * Refreshes the LTV, user and install fields in the session of every listed document file. An
     * empty file ends the whole loop, so later documents are not refreshed. An IO or JSON error
     * skips just that document.
     */
    public void updateAllSessions() {

        for (int i = 0; i < documentNames.size(); i++) {

            String docName = documentNames.get(i);

            try {

                FileInputStream inputStream = new FileInputStream(this.context.getFilesDir().getPath() + "/cyviro/" + docName + ".CyviRo");
                BufferedReader rd;
                String jsonString = "";

                rd = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                try {
                    while ((line = rd.readLine()) != null) {
                        jsonString += line;
                    }
                } finally {
                    rd.close();
                    inputStream.close();
                }

                if (jsonString.equalsIgnoreCase("")) return;

                JSONObject json = new JSONObject(jsonString);

                JSONObject session = json.getJSONObject(DataType.TYPE_SESSION.toString());

                session = putLtvFields(session);
                session = putUserFields(session);
                session = putInstallFields(session, false);

                json.put(DataType.TYPE_SESSION.toString(), session);

                writeDocumentFile(docName, json);
            } catch (IOException | JSONException e) {
            }
        }

    }

    /**
     * Reads the persisted visit count that putSessionDefaults increases on each new visit.
     */
    public int getLtvt() {
        return documentDb.getInt("ltvt");
    }

}
