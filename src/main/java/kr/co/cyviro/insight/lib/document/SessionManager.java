/*
 * Keeps a visitor session id with an expiry time and persists it in key-value stores. An index
 * store "BS_SESSION" holds the ordered session id list plus the current and last ids, and each
 * session id has its own store with its expiry (epoch seconds), time zone and slot number.
 * getSession is the central path: it returns the newest id while its expiry lies in the future,
 * optionally pushing the expiry forward, and otherwise calls createSession, which registers a new
 * id and starts InsightService. checkVisitNew compares the current session with the id that
 * callers record through setLastSessionId. A single instance is shared through getInstance, and
 * its constructor trims the persisted ids to the two newest and makes sure at least one session
 * exists.
 */
package kr.co.cyviro.insight.lib.document;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.config.AppConfig;
import kr.co.cyviro.insight.lib.util.DateUtil;
import kr.co.cyviro.insight.lib.util.KeyValueStore;
import kr.co.cyviro.insight.lib.util.SessionHelper;
import kr.co.cyviro.insight.service.InsightService;

public class SessionManager {
    Context context;
    /**
     * Index store shared by all sessions: it holds the "sessions" id list, appId,
     * currentSessionID, lastSessionID and the traffic-limit flag.
     */
    private KeyValueStore sessionStore=null;
    /**
     * Per-session stores keyed by session id, kept in step with sessionIds so that lookups by a
     * listed id find a store.
     */
    private HashMap<String, KeyValueStore> sessionStores=null;
    /**
     * Session ids in creation order; getSession and extendSessionTime treat the last element as
     * the current session.
     */
    private ArrayList<String> sessionIds ;


    private AppConfig config;

    private SessionManager(Context context, AppConfig config) {
        this.context = context;
        this.config = config;
        sessionStore = new KeyValueStore(context, "BS_SESSION");
        sessionStores = new HashMap<String, KeyValueStore>();
        sessionIds = sessionStore.getStringList("sessions");

        if(sessionStore!=null && CyviRoCore.FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_SESSION_TIME", "SESSION DB : " + sessionStore.getAll().toString());
        }

        // Only the two newest persisted sessions survive a restart: older ids are dropped from the
        // head of the list and their stores are cleared, so ids [a,b,c,d] leave [c,d]. The trimmed
        // list is not written back here; it is persisted on the next createSession.
        if(sessionIds.size() > 2) {
            while(sessionIds.size() > 2) {//remove node
                String id = sessionIds.get(0);
                sessionIds.remove(0);
                KeyValueStore sessionDB = new KeyValueStore(context, id);
                sessionDB.clear();
            }
        }

        //NODE 관리 추가.
        for(int i=0;i<sessionIds.size();i++) {
            String id = sessionIds.get(i);
            sessionStores.put(id, new KeyValueStore(context,id));
        }

        // An empty list would make getSession's last-element lookup fail, so a first session is
        // created before the instance is handed out.
        if(sessionIds.size()==0)this.resetSession();
    }


    private static SessionManager instance = null;

    /**
     * The first call's context and config are kept; the arguments of later calls are ignored.
     */
    public static SessionManager getInstance(Context con, AppConfig appConfig) {
        if (instance == null) {
            instance = new SessionManager(con, appConfig);
        }

        return instance;
    }


    /**
     * Returns the stored expiry in epoch seconds, or 0 when the id has no loaded store, because
     * the resulting exception is swallowed.
     */
    public Long getLastTime(String sessionId) {
        Long lastTime = 0l;
        try {
            lastTime = sessionStores.get(sessionId).getLong("lastTime");
        }catch(Exception e){ }

        return lastTime;
    }

    /**
     * Returns "Y" when the current session differs from the id stored by setLastSessionId, and "N"
     * otherwise. getSession(false) may itself create a new session if the newest one has expired,
     * which then also yields "Y". This method never updates lastSessionID, so it keeps answering
     * "Y" until the caller records the current id.
     */
    public String checkVisitNew(String documentId, boolean isReadOnly) {
        String visitNew = "N";

        String lastSessionId = this.getLastSessionId();
        String currentSessionID = this.getSession(false);

        if(CyviRoCore.FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_VISITNEW", "getVisitNew called.(" + lastSessionId + "-->" + currentSessionID + ")");
        }

        if(!lastSessionId.equalsIgnoreCase(currentSessionID)) {
            KeyValueStore sessionDB = sessionStores.get(currentSessionID);
            String documentKeyId = sessionDB.getString("DOCUMENT_ID");
            if(documentKeyId.equalsIgnoreCase("")) {
                // The first non-read-only document seen in a new session is stored under
                // DOCUMENT_ID; later documents do not overwrite it and do not change the result.
                if(!isReadOnly) {
                    sessionDB.putString("DOCUMENT_ID", documentId);

                    if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                        Log.i("DEBUG_CYVIRO_VISITNEW", "getVisitNew called.(isReadyOnly false).");
                    }
                }
            }
            else {
                if(!documentKeyId.equalsIgnoreCase(documentId)) {
                    if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                        Log.i("DEBUG_CYVIRO_VISITNEW", " why it is a N???? ");
                    }
                }
            }

            visitNew = "Y";
            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_VISITNEW", " (documentKeyId : " + documentKeyId + ", documentId : " + documentId + ")");
                Log.i("DEBUG_CYVIRO_VISITNEW", "TinyDB ( " + sessionDB.getAll().toString() + ")");
                Log.i("DEBUG_CYVIRO_VISITNEW", "sessionDB.( " + sessionStore.getAll().toString() + ")");
            }

        }
        else {
            visitNew = "N";
            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_VISITNEW", " lastSessionID != currentSessionID).");
            }
        }

        return visitNew;
    }

    //sessionId얻어오는 함수.
    public String getSessionId(boolean isTimeExtension) {
        String sessionId = this.getSession(isTimeExtension);
        KeyValueStore sessionDB = sessionStores.get(sessionId);
        sessionDB.getLong("lastTime");

        return sessionId;
    }

    //for session destroy
    public void resetSession() {
        // lastSessionID becomes "_", which no UUID matches, so the next checkVisitNew reports "Y";
        // a fresh appId and a new current session are also created.
        UUID uuid = UUID.randomUUID();
        sessionStore.putString("appId", uuid.toString());
        sessionStore.putString("lastSessionID", "_");
        this.createSession();
    }

    //세션시간연장
    public void extendSessionTime(long extensionTime) {
        // Adds extensionTime seconds to the newest session's expiry, but only while that session
        // is still live; an expired one is left for the next getSession to replace. Example:
        // expiry 1000, now 900 and extension 60 give 1060. Unlike getSession, this builds on the
        // old expiry rather than on the current time.
        try {

            String sessionID = sessionIds.get(sessionIds.size()-1);
            KeyValueStore sessionDB = sessionStores.get(sessionID);
            Long currentSessionTime = sessionDB.getLong("lastTime");
            Long currentTime = System.currentTimeMillis()/1000;

            if(currentSessionTime > currentTime){
                Long lastSessionTime = currentSessionTime + extensionTime;
                sessionDB.putLong("lastTime", lastSessionTime);

                if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                    Log.i("DEBUG_CYVIRO_SESSION_TIME", "extensionOfSessionTime called.(" + currentSessionTime + "-->" + lastSessionTime + ")");
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    public String createSession() {
        String sessionId="";
        try {
            // Expiry is now plus the configured timeout in seconds, e.g. now 1000 and timeout 1800
            // give 2800.
            long current = System.currentTimeMillis()/1000;
            long lastSessionTime = current+AppConfig.getInstance(context).getSessionTimeout();

            UUID uuid = UUID.randomUUID();
            sessionId = uuid.toString();
            KeyValueStore sessionDB = new KeyValueStore(context,sessionId);
            sessionDB.putLong("lastTime", lastSessionTime);


            sessionDB.putString("vtTz", AppConfig.getTimeZone());

            int slot = config.getAppSlotCount();
            // Maps the id's hash onto 0..slot-1 by taking its absolute value first, e.g. hashCode
            // -7 with 4 slots gives 7 % 4 = 3.
            int appSlotNo = (sessionId.hashCode()  < 0 ) ? (-(sessionId.hashCode())) % slot :  sessionId.hashCode()%slot ;
            sessionDB.putInt("appSlotNo", appSlotNo);

            //add
            sessionIds.add(sessionId);
            // Registering the new id in the list, the store map and the persisted index together
            // keeps getSession's last-element lookup consistent across restarts.
            sessionStores.put(sessionId, sessionDB);
            sessionStore.putString("currentSessionID", sessionId);
            sessionStore.putStringList("sessions", sessionIds);

            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_CREATE_SESSION", "createSession ! .(" +
                        DateUtil.toDateString(current) + " > " + DateUtil.toDateString(lastSessionTime) + ")");
                Log.i("DEBUG_CYVIRO_CREATE_SESSION", "NEW SESSION ID! .(" +  sessionId + ")");
                Log.i("DEBUG_CYVIRO_CREATE_SESSION", "createSession-newSession! .(" + sessionDB.getAll().toString() + ")");
                Log.i("DEBUG_CYVIRO_CREATE_SESSION", "add session sessions : " + sessionIds.toString());
                Log.i("DEBUG_CYVIRO_CREATE_SESSION", "createSession ! .(" + sessionStores.toString() + ")");
            }

            //세션값 저장.
            SessionHelper.getInstance().clear();
            SessionHelper.getInstance().applySessionData(context);

            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_CREATE_SESSION", " SessionForWise.applySessionData called");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // The service is started with SEND_TRANSACTION on every call, whether or not the steps
        // above threw.
        Intent intent = new Intent(context,InsightService.class);
        intent.setAction("SEND_TRANSACTION");
        context.startService(intent);

        return sessionId;
    }

    public String getSession(boolean isTimeExtension) {
        // The newest id is the current one, and it stays live while its stored expiry is strictly
        // later than now in seconds. Example: expiry 1000 at now 999 keeps the id; at now 1000 a
        // new session is created and returned instead.
        String sessionID = sessionIds.get(sessionIds.size()-1);
        KeyValueStore sessionDB = sessionStores.get(sessionID);
        Long currentSessionTime = sessionDB.getLong("lastTime");

        Long currentTime = System.currentTimeMillis()/1000;

        if(currentSessionTime > currentTime){//현재 값이 크면 같은 세션.
            if(isTimeExtension) {
                // Sliding expiry: the deadline is reset to now plus the timeout rather than added
                // to the old deadline.
                Long lastSessionTime = currentTime + AppConfig.getInstance(context).getSessionTimeout();
                sessionDB.putLong("lastTime", lastSessionTime);

                if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                    Log.i("DEBUG_CYVIRO_SESSION_TIME", "getSession called.(true)(" + currentSessionTime + "-->" + lastSessionTime + ")");
                }
            }
            else {
                if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                    Log.i("DEBUG_CYVIRO_SESSION_TIME", "getSession called.(false)!!!! ");
                }
            }

            return sessionID;
        }

        //세션 초과.
        if(CyviRoCore.FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_SESSION_TIME", "new Create Session!!!");
        }
        return this.createSession();
    }

    public void setLastSessionId(String id) {
        sessionStore.putString("lastSessionID", id);
    }

    public String getLastSessionId() {
        return sessionStore.getString("lastSessionID");
    }


    /**
     * Shorthand for checkVisitNew that records the document for a new session.
     */
    public String getVisitNew(String documentId) {
        return this.checkVisitNew(documentId, false);
    }

    public void setTrafficLimitChecked(boolean isChecked) {
        sessionStore.putBoolean("lastTrafficLimitCheckState", isChecked);
    }

    /**
     * The id must be in sessionStores, meaning loaded at startup or created in this process;
     * otherwise the lookup yields null.
     */
    public int getAppSlotNo(String sessionId) {
        return sessionStores.get(sessionId).getInt("appSlotNo");
    }

    public AppConfig getConfig() {
        return config;
    }

    public String getVtTz(String sessionId) {
        return sessionStores.get(sessionId).getString("vtTz");
    }

    public void applyLaunchingSource() {
        try {
            if(CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO", "applyLaunchingSourceData : finished.");
            }
        }
        catch(Exception e) {}
    }
}
