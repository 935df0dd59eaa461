/*
 * Static front end for the tracker: each public method checks FLAG_CONTEXT_STATUS and, in most
 * cases, FLAG_SDK_LOCK_STATE, then forwards to the BSTracker singleton or to the page map it
 * returns, turning exceptions into null, false or an empty string. Page, goal and revenue setters
 * write fixed short keys such as "pnc", "png", "pi" or "ikwd", either into the current page map
 * or, in the ById forms, into the map found by a page identifier. init clears the context flag,
 * raises static flags from manifest meta-data, runs initStart then initEnd, and starts a one-time
 * background fetch of network time. Exhibits recorded by setExhibit on a "PDV" page are kept in
 * SessionHelper by product code, and later order or goal product setters copy them in as
 * "exhibit". Many methods carry @JavascriptInterface, the annotation WebView uses to decide which
 * methods of an added object JavaScript may call.
 */
package kr.co.cyviro.insight;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;

import java.util.Arrays;
import java.util.Map;

import kr.co.cyviro.insight.lib.config.AppConfig;
import kr.co.cyviro.insight.lib.util.BSMap;
import kr.co.cyviro.insight.lib.util.SessionHelper;
import kr.co.cyviro.insight.lib.values.StaticValues;
import kr.co.cyviro.insight.service.InsightService;

import org.json.JSONObject;

/**
 * Holds no instance fields; every entry point except builder(String) is static, and getTracker
 * supplies the one instance that method needs.
 */
public class CyviRoCore {

    public final static String SDK_VERSION = "21.2.48";

    public static final int TRK_COUNT_FOR_INIT = 10;

    /**
     * Keys intended for setCustomMvtTag, setOrderCustomMvtTag and setGoalCustomMvtTag; those
     * methods accept any key, these three included, and none checks the key against this list.
     */
    public final static String CUSTOM_MVT_TAG_1 = "mvt1";
    public final static String CUSTOM_MVT_TAG_2 = "mvt2";
    public final static String CUSTOM_MVT_TAG_3 = "mvt3";

    /**
     * Keys accepted by setUserAttribute. USER_ATTRIBUTE_6 and USER_ATTRIBUTE_7 hold the same
     * strings as MEMBER_LEVEL and MEMBER_CODE, so either pair of constants stores under the same
     * session key.
     */
    public final static String USER_ATTRIBUTE_1 = "uvp1";
    public final static String USER_ATTRIBUTE_2 = "uvp2";
    public final static String USER_ATTRIBUTE_3 = "uvp3";
    public final static String USER_ATTRIBUTE_4 = "uvp4";
    public final static String USER_ATTRIBUTE_5 = "uvp5";
    public final static String USER_ATTRIBUTE_6 = "memLvl";
    public final static String USER_ATTRIBUTE_7 = "memCd";

    /**
     * Goal keys for setGoal and the other goal setters; "g30" has no GOAL_ constant and appears as
     * PUSH_ACCEPT instead. setPaymentTypeForOllehTv chooses among GOAL_11 to GOAL_20 from payment
     * codes.
     */
    public final static String GOAL_1 = "g1";
    public final static String GOAL_2 = "g2";
    public final static String GOAL_3 = "g3";
    public final static String GOAL_4 = "g4";
    public final static String GOAL_5 = "g5";
    public final static String GOAL_6 = "g6";
    public final static String GOAL_7 = "g7";
    public final static String GOAL_8 = "g8";
    public final static String GOAL_9 = "g9";
    public final static String GOAL_10 = "g10";
    public final static String GOAL_11 = "g11";
    public final static String GOAL_12 = "g12";
    public final static String GOAL_13 = "g13";
    public final static String GOAL_14 = "g14";
    public final static String GOAL_15 = "g15";
    public final static String GOAL_16 = "g16";
    public final static String GOAL_17 = "g17";
    public final static String GOAL_18 = "g18";
    public final static String GOAL_19 = "g19";
    public final static String GOAL_20 = "g20";
    public final static String GOAL_21 = "g21";
    public final static String GOAL_22 = "g22";
    public final static String GOAL_23 = "g23";
    public final static String GOAL_24 = "g24";
    public final static String GOAL_25 = "g25";
    public final static String GOAL_26 = "g26";
    public final static String GOAL_27 = "g27";
    public final static String GOAL_28 = "g28";
    public final static String GOAL_29 = "g29";
    public final static String GOAL_31 = "g31";
    public final static String GOAL_32 = "g32";
    public final static String GOAL_33 = "g33";
    public final static String GOAL_34 = "g34";
    public final static String GOAL_35 = "g35";
    public final static String GOAL_36 = "g36";
    public final static String GOAL_37 = "g37";
    public final static String GOAL_38 = "g38";
    public final static String GOAL_39 = "g39";
    public final static String GOAL_40 = "g40";


    /**
     * Written with value 1 by setAcceptPushReceived when accepted is true; false writes nothing,
     * so a 1 already on the page stays.
     */
    public final static String PUSH_ACCEPT = "g30";

    /**
     * Sub-type values stored under "pncSubTp" by setProductType, setOrderProductType and
     * setGoalProductType, each of which writes only when "pnc" is already present in the same data
     * group.
     */
    public final static String PRODUCT_SUB_TYPE1 = "TYPE1";
    public final static String PRODUCT_SUB_TYPE2 = "TYPE2";
    public final static String PRODUCT_SUB_TYPE3 = "TYPE3";
    public final static String PRODUCT_SUB_TYPE4 = "TYPE4";
    public final static String PRODUCT_SUB_TYPE5 = "TYPE5";
    public final static String PRODUCT_SUB_TYPE6 = "TYPE6";
    public final static String PRODUCT_SUB_TYPE7 = "TYPE7";
    public final static String PRODUCT_SUB_TYPE8 = "TYPE8";
    public final static String PRODUCT_SUB_TYPE9 = "TYPE9";


    /**
     * Replaced only when the intent passed to initWithIntent carries extras; an intent without
     * extras leaves whatever was stored before.
     */
    public static Intent _initIntent;

    public  static InsightService _cyviroService;

    public static Context currentMContext;

    /**
     * When true, guarded methods log through iamLocked and return at once with null, false, true
     * or "" depending on their return type. It is tested after FLAG_CONTEXT_STATUS, so with both
     * set the lock is never logged.
     */
    public static boolean FLAG_SDK_LOCK_STATE=false;
    /**
     * Set when init or initAtApplication receives a null context, or init gets a context with no
     * application context. Once set, almost every method returns at once with null, false or true,
     * until init is called with a usable context.
     */
    public static boolean FLAG_CONTEXT_STATUS=false;
    /**
     * Gates this class's Log.i calls, except those in setInitTimeWithNetworkNTPServerTime, which
     * print regardless. Set directly by setCyviroDebugMode, or raised by manifest key
     * CyviRoLogState while setCyviroDebugMode has not run.
     */
    public static boolean FLAG_OF_PRINT_LOG = false;
    /**
     * Raised by manifest key CyviRoAdidHasToHash; getPrintLogMetaValue only sets it to true, never
     * back to false.
     */
    public static boolean FLAG_ADVERTISINGID_HASTOHASH = false;
    /**
     * Raised by manifest key useServerFingerprint under the same true-only rule as the other
     * manifest flags.
     */
    public static boolean FLAG_SERVER_FINGERPRINT = false;

    /**
     * Created by the first getTracker call and reused afterwards.
     */
    private static CyviRoCore tracker = null;

    /**
     * Zero means no network time yet; setInitTimeWithNetworkNTPServerTime starts a fetch only
     * while it is zero, and a successful fetch fills it from its background thread.
     */
    public static long networkTimeFromNTPServer = 0;

    public static FirebaseJobDispatcher firebaseJobDispatcher;

    /**
     * Empty until setCyviroAppkey stores a key.
     */
    public static String CYVIRO_APPKEY = "";

    /**
     * Raised by manifest key CyviRoFbSdkIntegrationStatus; getPrintLogMetaValue only sets it to
     * true.
     */
    public static boolean FLAG_OF_FACEBOOK_INTEGRATION = false;

    /**
     * Raised by manifest key disableTrafficLimitForWise; getPrintLogMetaValue only sets it to
     * true.
     */
    public static boolean FLAG_DISABLE_TRAFFIC_LIMIT_FOR_WISE = false;

    /**
     * Starts at 5000 and is replaced by the manifest integer connectionTimeoutForSDK only when
     * that value is positive.
     */
    public static  int SOCKET_TIMEOUT_WITH_RESTTASK = 5000;

    /**
     * Becomes true on any setCyviroDebugMode call, whatever mode is passed; while true,
     * getPrintLogMetaValue does not read CyviRoLogState.
     */
    public static boolean CYVIRO_DEBUG_VALUE = false;

    public static boolean FLAG_REFERRER_SENDER_STATUS = true;

    /**
     * Age band codes for setAge, one letter per decade with G for 60 and over; setAge stores any
     * string it is given without checking it against these.
     */
    public final static String AGE_0_TO_9 = "A";

    public final static String AGE_10_TO_19 = "B";

    public final static String AGE_20_TO_29 = "C";

    public final static String AGE_30_TO_39 = "D";

    public final static String AGE_40_TO_49 = "E";

    public final static String AGE_50_TO_59 = "F";

    public final static String AGE_60_OVER = "G";


    /**
     * Codes for setGender, stored under session key "sex"; setGender does not check them.
     */
    public final static String GENDER_FEMALE = "F";

    public final static String GENDER_MALE = "M";

    public final static String GENDER_ETC = "U";


    /**
     * Values for setMember, stored under "mbr". MEMBER_CODE and MEMBER_LEVEL below are session
     * keys for setUserAttribute, not member values.
     */
    public final static String MEMBER = "Y";

    public final static String NON_MEMBER = "N";

    public final static String MEMBER_CODE = "memCd";

    public final static String MEMBER_LEVEL = "memLvl";


    /**
     * Protected, so outside the package and its subclasses an instance comes only from getTracker.
     */
    protected CyviRoCore() {

    }

    /**
     * Returns the same instance after the first call; the instance is needed only for
     * builder(String), the one instance method here.
     */
    public static CyviRoCore getTracker() {
        if (tracker == null) {
            tracker = new CyviRoCore();
        }
        return tracker;
    }


    /**
     * Starts the network time fetch, keeps the intent in _initIntent when it has extras, then
     * returns whatever init returns, including null when the context is unusable.
     */
    public static BSTracker initWithIntent(Context context, Intent intent) {

        setInitTimeWithNetworkNTPServerTime(context);

        if (FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_INIT",  "CyviRoCore.initWithIntent() called. ");

        // The inner test repeats the outer one and only chooses which log line to write.
        if(intent.getExtras() != null) {
            _initIntent = intent;

            if(_initIntent.getExtras()!=null){

                if (FLAG_OF_PRINT_LOG)
                    Log.i("DEBUG_CYVIRO_CONTEXT",  "CyviRoCore.initWithIntent : " + _initIntent.getExtras());
            }else{
                if (FLAG_OF_PRINT_LOG)
                    Log.i("DEBUG_CYVIRO_CONTEXT",  "CyviRoCore.initWithIntent bundle data is null. ");
            }

        }else{
            if (FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO_CONTEXT",  "CyviRoCore.initWithIntent bundle data is null. ");

        }

        if (FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_INIT",  "CyviRoCore.initWithIntent() --> CyviRoCore.init() redirection. ");

        return init(context);
    }

    /**
     * Returns null and sets FLAG_CONTEXT_STATUS when the context or its application context is
     * null. Otherwise the flag is cleared first, because getPrintLogMetaValue and initStart both
     * return early while it is set; a later init with a good context therefore revives an SDK that
     * an earlier null context disabled.
     */
    @JavascriptInterface
    public static BSTracker init(Context context) {
        if (FLAG_OF_PRINT_LOG)
            Log.i("DEBUG_CYVIRO_INIT",  "CyviRoCore.init() called. ");

        if (context == null ||  (context != null && context.getApplicationContext() == null)) {
            FLAG_CONTEXT_STATUS = true;
            if (FLAG_OF_PRINT_LOG)
                Log.i("DEBUG_CYVIRO_CONTEXT",  "CyviRoCore.FLAG_CONTEXT_STATUS : " + FLAG_CONTEXT_STATUS);
            return null;
        }
        FLAG_CONTEXT_STATUS = false;

        // Meta-data is read here and again inside initStart; the second pass changes nothing,
        // since each flag is only raised to true and the timeout is replaced by the same positive
        // value.
        getPrintLogMetaValue(context);

        // initStart and initEnd run back to back here; both are also public, so a caller can run
        // them separately with its own work in between.
        BSTracker bst = initStart(context);

        bst.initEnd();

        // After initStart, so AppConfig already knows whether this is the first open.
        setInitTimeWithNetworkNTPServerTime(context);

        return bst;

    }

    /**
     * The network time fetch starts even for a null context. A null context sets
     * FLAG_CONTEXT_STATUS, but a non-null one does not clear it, so after an earlier failure
     * getPrintLogMetaValue returns early and only BSTracker's initAtApplication runs.
     */
    public static void initAtApplication(Context context) {

        setInitTimeWithNetworkNTPServerTime(context);

        if (context != null) {
            getPrintLogMetaValue(context);

            BSTracker.getInstance().initAtApplication(context);
        } else {
            FLAG_CONTEXT_STATUS = true;
        }
    }

    /**
     * Returns null while FLAG_CONTEXT_STATUS is set, otherwise BSTracker's result. It has no lock
     * check of its own, though getPrintLogMetaValue skips its work while locked.
     */
    @JavascriptInterface
    public static BSTracker initStart(Context context) {
        if (FLAG_CONTEXT_STATUS) return null;
        getPrintLogMetaValue(context);
        return BSTracker.getInstance().initStart(context);
    }

    /**
     * Checks only the context flag, so it still reaches BSTracker while the lock is set.
     */
    @JavascriptInterface
    public static void initEnd() {
        if (FLAG_CONTEXT_STATUS) return;
        BSTracker.getInstance().initEnd();
    }


    /**
     * Passes type and token unchanged to BSTracker; only the context flag is checked.
     */
    @JavascriptInterface
    public static BSTracker initPushSet(String pushType, String pushToken) {
        if (FLAG_CONTEXT_STATUS) return null;
        return BSTracker.getInstance().initPushSet(pushType, pushToken);
    }

    /**
     * Only the context flag is checked; key and value go to BSTracker unchanged.
     */
    @JavascriptInterface
    public static void putInitData(String key, String value) {
        if (FLAG_CONTEXT_STATUS) return;
        BSTracker.getInstance().putInitData(key, value);
    }

    /**
     * Delegates with an empty value, so SessionHelper's resetInitData receives "" for the key.
     */
    public static void initSessionData(String key) {
        initSessionData(key, "");
    }

    /**
     * Goes to SessionHelper rather than BSTracker, after both flag checks.
     */
    public static void initSessionData(String key, String value) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        SessionHelper.getInstance().resetInitData(key, value);
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "RESET_INIT_DATA : key=" + key + " / value=" + value);
    }

    /**
     * Forwards the second count unchanged; only the context flag is checked, so it runs even while
     * locked.
     */
    @JavascriptInterface
    public static void extensionOfSessionTime(long second) {
        if (FLAG_CONTEXT_STATUS) return;
        BSTracker.getInstance().extensionOfSessionTime(second);
    }

    /**
     * Static builder for any argument whose static type is not String; see builder(String) for why
     * a String argument needs getTracker(). Returns null under either flag.
     */
    public static BSMap builder(Object initialValue) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        return BSTracker.getInstance().builder(initialValue);
    }


    /**
     * Without a nonce id, the id "CyviRoFrameDefault" is used. The same default applies to
     * every inject and reInject overload.
     */
    public static void injectStarted(WebView view) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectStarted(view, "CyviRoFrameDefault");
    }

    public static void injectStarted(WebView view, String nonceId) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectStarted(view, nonceId);
    }


    public static void injectRedirect(WebView view) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectRedirect(view, "CyviRoFrameDefault");
    }

    public static void injectRedirect(WebView view, String nonceId) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectRedirect(view, nonceId);
    }

    /**
     * Passes true as the last argument; the WithOutStartEndPage forms below differ only by passing
     * false.
     */
    public static void injectFinished(WebView view) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectFinished(view, "CyviRoFrameDefault", true);
    }


    public static void injectFinished(WebView view, String nonceId) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectFinished(view, nonceId, true);
    }

    public static void injectFinishedWithOutStartEndPage(WebView view) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectFinished(view, "CyviRoFrameDefault", false);
    }

    public static void injectFinishedWithOutStartEndPage(WebView view, String nonceId) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectFinished(view, nonceId, false);
    }

    /**
     * Passes the url ahead of the view to BSTracker's four-argument injectFinished; the true/false
     * split between this and the WithOutStartEndPage forms matches injectFinished.
     */
    public static void reInjectFinished(String url, WebView view) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectFinished(url, view, "CyviRoFrameDefault", true);
    }

    public static void reInjectFinished(String url, WebView view, String nonceId) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectFinished(url, view, nonceId, true);
    }

    public static void reInjectFinishedWithOutStartEndPage(String url, WebView view) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectFinished(url, view, "CyviRoFrameDefault", false);
    }

    public static void reInjectFinishedWithOutStartEndPage(String url, WebView view, String nonceId) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectFinished(url, view, nonceId, false);
    }

    /**
     * Both intents go to BSTracker as given; which extras move between them is decided there.
     */
    public static void injectExtra(Intent sourceIntent, Intent targetIntent) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().injectExtra(sourceIntent, targetIntent);
    }

    /**
     * Writes into the page map BSTracker reports as current. If that map is null, the call throws
     * inside the try and null comes back, so a null result can mean a set flag or no current page.
     */
    @JavascriptInterface
    public static BSMap putGoalData(String key, String value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putGoalData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Chosen for numbers: setGoal(key, 5) boxes 5 to Integer, which fits Object but not String, so
     * the call lands here.
     */
    public static BSMap putGoalData(String key, Object value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putGoalData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Array counterpart of putGoalData; setGoalProduct and setGoalProductArray use it to add
     * "exhibit" lists.
     */
    @JavascriptInterface
    public static BSMap putGoalDataArray(String key, String[] value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putGoalDataArray(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the page map found for pageIdentifier instead of the current one; if that lookup yields
     * null, the dereference throws inside the try and null is returned.
     */
    @JavascriptInterface
    public static BSMap putGoalDataById(String pageIdentifier, String key, String value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).putGoalData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    public static BSMap putGoalDataById(String pageIdentifier, String key, Object value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).putGoalData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public static BSMap putGoalDataArrayById(String pageIdentifier, String key, String[] value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).putGoalDataArray(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Goes through the current page map's putSessionReferrer with only a key; any failure returns
     * null.
     */
    @JavascriptInterface
    public static BSMap putSessionReferrer(String key) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putSessionReferrer(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Target of setContents, setPageIdentity, setProduct and the search keyword setters, which all
     * discard the returned map, so their failures pass silently.
     */
    @JavascriptInterface
    public static BSMap putPageData(String key, String value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putPageData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Receives boxed numbers, such as the int count from setSearchKeywordResult.
     */
    public static BSMap putPageData(String key, Object value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putPageData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public static BSMap putPageDataById(String pageIdentifier, String key, String value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).putPageData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    public static BSMap putPageDataById(String pageIdentifier, String key, Object value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).putPageData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Order setters such as setOrderProduct, setOrderNo and setOrderCustomMvtTag write here;
     * setOrderQuantity(int) and setOrderAmount(double) reach the Object overload below through
     * boxing.
     */
    @JavascriptInterface
    public static BSMap putRevenueData(String key, String value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putRevenueData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    public static BSMap putRevenueData(String key, Object value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putRevenueData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Array overloads exist for String[], double[] and int[]; the ById family has String[] and
     * int[] forms, and setOrderAmountArrayById uses the int[] one.
     */
    @JavascriptInterface
    public static BSMap putRevenueDataArray(String key, String[] value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putRevenueDataArray(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    public static BSMap putRevenueDataArray(String key, double[] value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putRevenueDataArray(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    public static BSMap putRevenueDataArray(String key, int[] value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().putRevenueDataArray(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public static BSMap putRevenueDataById(String pageIdentifier, String key, String value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).putRevenueData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    public static BSMap putRevenueDataById(String pageIdentifier, String key, Object value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).putRevenueData(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public static BSMap putRevenueDataArrayById(String pageIdentifier, String key, String[] value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).putRevenueDataArray(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    public static BSMap putRevenueDataArrayById(String pageIdentifier, String key, int[] value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).putRevenueDataArray(key, value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the stored object as is, without conversion; setExhibit casts the result to String.
     * null comes back under either flag or when the lookup throws.
     */
    @JavascriptInterface
    public static Object getPageData(String key) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().getPageData(key);
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public static Object getPageDataById(String pageIdentifier, String key) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).getPageData(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * String form of the lookup, produced by the page map's getPageDataString.
     */
    @JavascriptInterface
    public static String getPageDataString(String key) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().getPageDataString(key);
        } catch (Exception e) {
            return null;
        }
    }

    @JavascriptInterface
    public static String getPageDataStringById(String pageIdentifier, String key) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).getPageDataString(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * false under either flag or on any exception, so setGoalProductType and
     * setGoalProductTypeArray skip their write when the page map cannot be reached.
     */
    @JavascriptInterface
    public static boolean containsGoalData(String key) {
        if (FLAG_CONTEXT_STATUS) return false;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return false;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().containsGoalData(key);
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public static boolean containsGoalDataById(String pageIdentifier, String key) {
        if (FLAG_CONTEXT_STATUS) return false;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return false;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).containsGoalData(key);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * setProductType relies on this test to decide whether "pnc" is already on the current page.
     */
    @JavascriptInterface
    public static boolean containsPageData(String key) {
        if (FLAG_CONTEXT_STATUS) return false;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return false;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().containsPageData(key);
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public static boolean containsPageDataById(String pageIdentifier, String key) {
        if (FLAG_CONTEXT_STATUS) return false;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return false;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).containsPageData(key);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * setOrderProductType and setOrderProductTypeArray rely on this test for "pnc" in revenue
     * data.
     */
    @JavascriptInterface
    public static boolean containsRevenueData(String key) {
        if (FLAG_CONTEXT_STATUS) return false;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return false;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMap().containsRevenueData(key);
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public static boolean containsRevenueDataById(String pageIdentifier, String key) {
        if (FLAG_CONTEXT_STATUS) return false;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return false;
        }
        try {
            return BSTracker.getInstance().getCurrentPageMapById(pageIdentifier).containsRevenueData(key);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true without sending when either flag is set, so true alone does not show that data
     * went out. changedToBackground calls this method, while trkContents and trkPageIdentity call
     * BSTracker's sendTransaction(true) directly.
     */
    @JavascriptInterface
    public static boolean sendTransaction() {
        if (FLAG_CONTEXT_STATUS) return true;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return true;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " sendTransaction called from in-app. ");
        return BSTracker.getInstance().sendTransaction(true);
    }


    /**
     * Only the context flag is checked, so the intent still reaches BSTracker while locked.
     */
    public static void checkIntent(Intent intent) {
        if (FLAG_CONTEXT_STATUS) return;
        BSTracker.getInstance().checkIntent(intent);
    }

    public static void checkReferrer(Intent intent) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().checkReferrer(intent);
    }

    /**
     * With no intent, where the referrer data comes from is left to BSTracker.
     */
    public static void checkReferrer() {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().checkReferrer();
    }

    /**
     * No flag checks at all; exceptions print their stack trace and are swallowed.
     */
    public static void applyLaunchingSourceDataWithUnknownDevice() {
        try {
            BSTracker.getInstance().applyLaunchingSourceDataWithUnknownDevice();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null under FLAG_CONTEXT_STATUS but "" under the lock. "" also comes back when the
     * map is null or lacks the key, and a non-String value makes the cast throw into the empty
     * catch, again giving "". A key present with a null value returns null.
     */
    public static String getLastestSessionReferrer(String key) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return "";
        }
        String referrerValue = "";
        try {
            Map<String, Object> lastestSessionReferrer = BSTracker.getInstance().getLastestSessionReferrer();
            if (lastestSessionReferrer != null && lastestSessionReferrer.containsKey(key)) {
                referrerValue = (String) lastestSessionReferrer.get(key);
            }
        } catch (Exception e) {
        }
        return referrerValue;
    }

    /**
     * No lock check; an exception prints its stack trace and yields null.
     */
    public static JSONObject getAuthorizationSdkData() {
        if (FLAG_CONTEXT_STATUS) return null;
        JSONObject authorizationSdkData;
        try {
            authorizationSdkData = BSTracker.getInstance().getAuthorizationSdkData();
        } catch (Exception e) {
            e.printStackTrace();
            authorizationSdkData = null;
        }
        return authorizationSdkData;
    }

    /**
     * Only the context flag is checked and no try wraps the call, so an exception from BSTracker
     * reaches the caller.
     */
    public static String getFacebookIdMeta() {
        if (FLAG_CONTEXT_STATUS) return null;
        return BSTracker.getInstance().getFacebookIdMeta();
    }

    /**
     * Logs the current page data before delegating, with both null checks so logging cannot throw;
     * the String overload below skips this log.
     */
    public static void endPage(Object identifier) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (BSTracker.getInstance().getCurrentPageMap() != null && BSTracker.getInstance().getCurrentPageMap().getPageDataMap() != null) {
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRo.endPage before(native) : " + BSTracker.getInstance().getCurrentPageMap().getPageDataMap());
        }
        BSTracker.getInstance().endPage(identifier);
    }

    @JavascriptInterface
    public static void endPage(String identifier) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().endPage(identifier);
    }

    /**
     * Ends the page for identifier and at once starts a new one with the same identifier,
     * returning startPage's map. It calls BSTracker directly, so neither this class's endPage log
     * nor its startPage log is written.
     */
    public static BSMap endStartPage(Object identifier) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        BSTracker.getInstance().endPage(identifier);
        return BSTracker.getInstance().startPage(identifier);
    }

    @JavascriptInterface
    public static BSMap endStartPage(String identifier) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        BSTracker.getInstance().endPage(identifier);
        return BSTracker.getInstance().startPage(identifier);
    }


    /**
     * Stores contents under page key "cp" through putPageData, which repeats both flag checks; the
     * checks here keep the log line from running when the call is skipped.
     */
    @JavascriptInterface
    public static void setContents(String contents) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setContents  " + contents);
        putPageData("cp", contents);
    }

    @JavascriptInterface
    public static void setContentsById(String pageIdentifier, String contents) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putPageDataById(pageIdentifier, "cp", contents);
    }

    /**
     * Stores the value in page data under the caller's key; any key is accepted, CUSTOM_MVT_TAG_1
     * to 3 included.
     */
    @JavascriptInterface
    public static void setCustomMvtTag(String key, String value) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setCustomMvtTag  " + key + "/" + value);
        putPageData(key, value);
    }
    @JavascriptInterface
    public static void setCustomMvtTagById(String pageIdentifier, String key, String value) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putPageDataById(pageIdentifier, key, value);
    }

    // Exhibit data is kept only when a product code and the "PDV" page identity are set.
    @JavascriptInterface
    public static void setExhibit(String exhibit) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        // Both reads go through getPageData, so they yield null when the current page map is
        // missing, and the casts take the stored values to be strings.
        String productCode = (String) getPageData("pnc");
        String pageIdentity = (String) getPageData("pi");
        // A code of "_N_" counts as no product, like null or "". Example: pnc "A1" with pi "PDV"
        // stores the exhibit; pnc "A1" with pi "LIST" only logs the page identity hint.
        if (productCode != null && !productCode.equals("") && !productCode.equals("_N_")) {
            if (pageIdentity != null && pageIdentity.equals("PDV")) {
                if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setExhibit  " + exhibit);
                putPageData("exhibit", exhibit);
                // The exhibit is also recorded in SessionHelper under the product code, so a later
                // setOrderProduct("A1") or setGoalProduct("A1") can copy it in as "exhibit".
                SessionHelper.getInstance().putExhibit((String) getPageData("pnc"), exhibit);
                return;
            }
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", "Please set up page identity data before to set up exhibit data.");
        } else {
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", "Please set up product data before to set up exhibit data.");
        }
    }

    /**
     * Writes "pi"; setExhibit requires it to equal "PDV" on the same page. With logging on, the
     * current page data is printed before and after the write.
     */
    @JavascriptInterface
    public static void setPageIdentity(String pageIdentity) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setPageIdentity(request)  " + pageIdentity);
            Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setPageIdentity(current)  " + BSTracker.getInstance().getCurrentPageMap().getPageDataMap());
        }
        putPageData("pi", pageIdentity);
        if (FLAG_OF_PRINT_LOG) {
            Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setPageIdentity(updated)  " + BSTracker.getInstance().getCurrentPageMap().getPageDataMap());
        }
    }

    @JavascriptInterface
    public static void setPageIdentityById(String pageIdentifier, String pageIdentity) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putPageDataById(pageIdentifier, "pi", pageIdentity);
    }

    /**
     * Delegates with an empty name, so "pncNm" is stored as "".
     */
    public static void setProduct(String productCode) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        setProduct(productCode, "");
    }

    @JavascriptInterface
    public static void setProduct(String productCode, String productName) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setProduct  " + productCode + "/" + productName);

        // A null name becomes "", and a name equal to "undefined" in any letter case also becomes
        // "", so the "pncNm" write is always attempted.
        String tempProductName = "";

        if (productName != null) {
            tempProductName = productName;
            if (productName.equalsIgnoreCase("undefined")) {
                tempProductName = "";
            }
        }

        // Code and name go in two separate putPageData calls; the code is passed on even when
        // null.
        putPageData("pnc", productCode);
        putPageData("pncNm", tempProductName);

    }

    public static void setProductById(String pageIdentifier, String productCode) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        setProductById(pageIdentifier, productCode, "");
    }

    @JavascriptInterface
    public static void setProductById(String pageIdentifier, String productCode, String productName) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        String tempProductName = "";

        if (productName != null) {
            tempProductName = productName;
            if (productName.equalsIgnoreCase("undefined")) {
                tempProductName = "";
            }
        }

        putPageDataById(pageIdentifier, "pnc", productCode);
        putPageDataById(pageIdentifier, "pncNm", tempProductName);
    }

    public static void setProductCategory(String categoryCode) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        setProductCategory(categoryCode, "");
    }

    @JavascriptInterface
    public static void setProductCategory(String categoryCode, String categoryName) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setProductCategory  " + categoryCode + "/" + categoryName);


        // Same name rule as setProduct: null or "undefined" in any case becomes ""; the code goes
        // to "png" and the name to "pngNm".
        String tempCategoryName = "";

        if (categoryName != null) {
            tempCategoryName = categoryName;
            if (categoryName.equalsIgnoreCase("undefined")) {
                tempCategoryName = "";
            }
        }

        putPageData("png", categoryCode);
        putPageData("pngNm", tempCategoryName);
    }

    public static void setProductCategoryById(String pageIdentifier, String categoryCode) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        setProductCategoryById(pageIdentifier, categoryCode, "");
    }

    @JavascriptInterface
    public static void setProductCategoryById(String pageIdentifier, String categoryCode, String categoryName) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        String tempCategoryName = "";

        if (categoryName != null) {
            tempCategoryName = categoryName;
            if (categoryName.equalsIgnoreCase("undefined")) {
                tempCategoryName = "";
            }
        }
        putPageDataById(pageIdentifier, "png", categoryCode);
        putPageDataById(pageIdentifier, "pngNm", tempCategoryName);
    }

    /**
     * Writes "pncSubTp" only when "pnc" is already in the current page data, so setProduct must
     * come first on the same page; otherwise the call does nothing and logs nothing.
     */
    @JavascriptInterface
    public static void setProductType(String productSubType) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (containsPageData("pnc")) {
            putPageData("pncSubTp", productSubType);
        }
    }

    @JavascriptInterface
    public static void setProductTypeById(String pageIdentifier, String productSubType) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (containsPageDataById(pageIdentifier, "pnc")) {
            putPageDataById(pageIdentifier, "pncSubTp", productSubType);
        }
    }


    /**
     * Puts the code under revenue key "pnc", then, for a non-empty code, asks SessionHelper for
     * exhibits recorded by setExhibit and adds them as an "exhibit" array when there are any.
     */
    @JavascriptInterface
    public static void setOrderProduct(String productCode) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "setOrderProduct : " + productCode);

        putRevenueData("pnc", productCode);

        if(productCode!=null && !productCode.equals("")){
            // Arrays.asList wraps a one-element array, so this is the same lookup the array form
            // makes, with a single code.
            String[] exhibitList = SessionHelper.getInstance().getExhibits(Arrays.asList(new String[]{productCode} ));

            if (exhibitList != null && exhibitList.length > 0) {
                putRevenueDataArray("exhibit", exhibitList);
            }
        }
    }

    /**
     * Same steps as setOrderProduct, but both writes target the page map found by pageIdentifier.
     */
    @JavascriptInterface
    public static void setOrderProductById(String pageIdentifier, String productCode) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueDataById(pageIdentifier, "pnc", productCode);

        if(productCode!=null && !productCode.equals("")){
            String[] exhibitList = SessionHelper.getInstance().getExhibits(Arrays.asList(new String[]{productCode} ));

            if (exhibitList != null && exhibitList.length > 0) {
                putRevenueDataArrayById(pageIdentifier, "exhibit", exhibitList);
            }
        }
    }


    @JavascriptInterface
    public static void setOrderProductCategory(String categoryCode) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueData("png", categoryCode);
    }

    @JavascriptInterface
    public static void setOrderProductCategoryById(String pageIdentifier, String categoryCode) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueDataById(pageIdentifier, "png", categoryCode);
    }

    @JavascriptInterface
    public static void setOrderProductType(String productSubType) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        // Writes the sub-type only when revenue data already holds "pnc", so an order product
        // setter must run first.
        if (containsRevenueData("pnc")) {
            putRevenueData("pncSubTp", productSubType);
        }
    }

    @JavascriptInterface
    public static void setOrderProductTypeArray(String[] productSubType) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (containsRevenueData("pnc")) {
            putRevenueDataArray("pncSubTp", productSubType);
        }
    }

    @JavascriptInterface
    public static void setOrderProductTypeArrayById(String pageIdentifier, String[] productSubType) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (containsRevenueDataById(pageIdentifier, "pnc")) {
            putRevenueDataArrayById(pageIdentifier, "pncSubTp", productSubType);
        }
    }

    @JavascriptInterface
    public static void setOrderProductTypeById(String pageIdentifier, String productSubType) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (containsRevenueDataById(pageIdentifier, "pnc")) {
            putRevenueDataById(pageIdentifier, "pncSubTp", productSubType);
        }
    }


    /**
     * The int boxes to Integer and reaches putRevenueData(String, Object) under "ea".
     */
    @JavascriptInterface
    public static void setOrderQuantity(int quantity) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "setOrderQuantity : " + quantity);
        putRevenueData("ea", quantity);
    }

    @JavascriptInterface
    public static void setOrderQuantityById(String pageIdentifier, int quantity) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueDataById(pageIdentifier, "ea", quantity);
    }

    /**
     * The double boxes to Double and is stored under "amt" through the Object overload.
     */
    @JavascriptInterface
    public static void setOrderAmount(double amount) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "setOrderAmount : " + amount);
        putRevenueData("amt", amount);
    }

    @JavascriptInterface
    public static void setOrderAmountById(String pageIdentifier, double amount) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueDataById(pageIdentifier, "amt", amount);
    }

    /**
     * A null array is passed on to putRevenueDataArray as is; both null and empty arrays skip the
     * exhibit lookup.
     */
    @JavascriptInterface
    public static void setOrderProductArray(String[] productCode) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (productCode != null)
            for (String product : productCode)
                if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "setOrderProductArray : " + product);

        putRevenueDataArray("pnc", productCode);


        // With codes {"A1","B2"}, one lookup covers both, and whatever SessionHelper returns is
        // stored as a single "exhibit" array whose order and pairing come from SessionHelper.
        if(productCode!=null && productCode.length > 0){
            String[] exhibitList = SessionHelper.getInstance().getExhibits(Arrays.asList(productCode) );

            if (exhibitList != null && exhibitList.length > 0) {
                putRevenueDataArray("exhibit", exhibitList);
            }
        }
    }

    @JavascriptInterface
    public static void setOrderProductArrayById(String pageIdentifier, String[] productCode) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        putRevenueDataArrayById(pageIdentifier, "pnc", productCode);


        if(productCode!=null && productCode.length > 0){
            String[] exhibitList = SessionHelper.getInstance().getExhibits(Arrays.asList(productCode) );

            if (exhibitList != null && exhibitList.length > 0) {
                putRevenueDataArrayById(pageIdentifier, "exhibit", exhibitList);
            }
        }
    }

    @JavascriptInterface
    public static void setOrderProductCategoryArray(String[] productCategory) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueDataArray("png", productCategory);
    }

    @JavascriptInterface
    public static void setOrderProductCategoryArrayById(String pageIdentifier, String[] productCategory) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueDataArrayById(pageIdentifier, "png", productCategory);
    }

    /**
     * A null array skips the log loop and is passed on as null under "ea".
     */
    @JavascriptInterface
    public static void setOrderQuantityArray(int[] quantity) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (quantity != null)
            for (int value : quantity)
                if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "setOrderQuantityArray : " + value);

        putRevenueDataArray("ea", quantity);
    }

    @JavascriptInterface
    public static void setOrderQuantityArrayById(String pageIdentifier, int[] quantity) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueDataArrayById(pageIdentifier, "ea", quantity);
    }

    @JavascriptInterface
    public static void setOrderAmountArray(double[] amount) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (amount != null)
            for (double value: amount)
                if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "setOrderAmountArray : " + value);

        putRevenueDataArray("amt", amount);
    }

    /**
     * Stores the int array under "amt" through the int[] overload of putRevenueDataArrayById.
     */
    @JavascriptInterface
    public static void setOrderAmountArrayById(String pageIdentifier, int[] amount) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueDataArrayById(pageIdentifier, "amt", amount);
    }

    /**
     * Stores the array in revenue data under the caller's key; the loop only logs each entry.
     */
    @JavascriptInterface
    public static void setOrderCustomMvtTagArray(String key, String[] value) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        for(String s : value)
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "setOrderCustomMvtTagArray : " + s);

        putRevenueDataArray(key, value);
    }

    @JavascriptInterface
    public static void setOrderCustomMvtTagById(String pageIdentifier, String key, String value) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueDataById(pageIdentifier, key, value);
    }

    /**
     * Same "ikwd" key as setSearchKeyword and setGoalSearchKeyword, but in revenue data; the page,
     * goal and revenue groups are written separately.
     */
    @JavascriptInterface
    public static void setOrderSearchKeyword(String keyword) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueData("ikwd", keyword);
    }

    @JavascriptInterface
    public static void setOrderSearchKeywordArray(String[] keyword) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        for(String s : keyword)
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "setOrderSearchKeywordArray : " + s);

        putRevenueDataArray("ikwd", keyword);
    }


    /**
     * Reads the app's manifest meta-data and raises static flags from it. Each boolean key can
     * only turn its flag on: a false value or a missing key leaves the current value. With no
     * meta-data declared, metaData is null, the first containsKey reached throws, and the empty
     * catch leaves every flag as it was.
     */
    protected static void getPrintLogMetaValue(Context context){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_DEBUGMODE", "CYVIRO_DEBUG_VALUE : " + CYVIRO_DEBUG_VALUE);

            // The manifest log state is only used when the debug mode was not set in code.
            if(!CYVIRO_DEBUG_VALUE){

                if (metaData.containsKey("CyviRoLogState")) {
                    boolean tempDebugOpt = metaData.getBoolean("CyviRoLogState");
                    if (tempDebugOpt) {
                        FLAG_OF_PRINT_LOG = tempDebugOpt;
                    }
                }
            }

            if (metaData.containsKey("CyviRoAdidHasToHash")) {
              boolean tempHashOpt = metaData.getBoolean("CyviRoAdidHasToHash");
              if (tempHashOpt) {
                  FLAG_ADVERTISINGID_HASTOHASH = tempHashOpt;
              }
            }

            if (metaData.containsKey("CyviRoFbSdkIntegrationStatus")) {
              boolean tempFbOpt = metaData.getBoolean("CyviRoFbSdkIntegrationStatus");
              if (tempFbOpt) {
                  FLAG_OF_FACEBOOK_INTEGRATION = tempFbOpt;
              }
            }

            if (metaData.containsKey("disableTrafficLimitForWise")) {
                boolean tempTrafficLimitOpt = metaData.getBoolean("disableTrafficLimitForWise");
                if (tempTrafficLimitOpt) {
                    FLAG_DISABLE_TRAFFIC_LIMIT_FOR_WISE = tempTrafficLimitOpt;
                }
            }

            // Only a positive integer replaces the timeout: 3000 gives 3000, while 0 or -1 keeps
            // the earlier value. Bundle.getInt yields 0 for a value of another type, such as a
            // string, which is then ignored.
            if (metaData.containsKey("connectionTimeoutForSDK")) {
                int tempTimeoutms = metaData.getInt("connectionTimeoutForSDK");
                if (tempTimeoutms > 0) {
                    SOCKET_TIMEOUT_WITH_RESTTASK = tempTimeoutms;
                }
            }


            if (metaData.containsKey("useServerFingerprint")) {
              boolean tempServerFinger = metaData.getBoolean("useServerFingerprint");
              if (tempServerFinger) {
                  FLAG_SERVER_FINGERPRINT = tempServerFinger;
              }
          	}

        } catch (Exception e) {

        }

    }

    /**
     * After this call, getPrintLogMetaValue no longer reads CyviRoLogState. The mode given
     * here therefore stays in force whether it is called before or after init, and a later init
     * cannot turn logging back on from the manifest.
     */
    public static void setCyviroDebugMode(boolean mode){
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_DEBUGMODE", "setCyviroDebugMode is called.");
        FLAG_OF_PRINT_LOG = mode;
        CYVIRO_DEBUG_VALUE = true;
    }

    /**
     * Stores the key as given; a later call overwrites it.
     */
    public static void setCyviroAppkey(String appkey){
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_APPKEY", "setCyviRoAppKey is called.");
    	CYVIRO_APPKEY = appkey;
    }

    // Fetches the network time once in the background; on the first open it is stored as the install time.
    public static void setInitTimeWithNetworkNTPServerTime(final Context context) {
        try {
            // Unlike most logs in this class, the ones in this method ignore FLAG_OF_PRINT_LOG,
            // and the method checks neither flag.
            Log.i("DEBUG_CYVIRO_NTPSERVERTIME", "CyviRoCore.networkTimeFromNTPServer called. ");
            // When the fetch throws the value stays 0, so the next call starts another attempt;
            // after a success later calls only log the stored time.
            if (networkTimeFromNTPServer == 0L) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CyviRoCore.networkTimeFromNTPServer = BSTracker.getCurrentNetworkTime();
                            Log.i("DEBUG_CYVIRO_NTPSERVERTIME", "CyviRoCore.networkTimeFromNTPServer " + CyviRoCore.networkTimeFromNTPServer);
                            // The install time is written only while AppConfig.firstOpen is true,
                            // and the flag is cleared right after, so once cleared the stored time
                            // is not written again.
                            if (AppConfig.firstOpen) {
                                AppConfig.getInstance(context).put(StaticValues.PREF_INSTALL_TIMEMILLIS, CyviRoCore.networkTimeFromNTPServer);
                                Log.i("DEBUG_CYVIRO_NTPSERVERTIME", "set CyviRoCore.networkTimeFromNTPServer value to ShardPreference. (in CyviRoCore) " + CyviRoCore.networkTimeFromNTPServer);
                                AppConfig.firstOpen = false;
                            } else {
                                Log.i("DEBUG_CYVIRO_NTPSERVERTIME", "skip CyviRoCore.networkTimeFromNTPServer value to ShardPreference. This open isn't first time. ( " + AppConfig.firstOpen + ") ");
                            }
                        } catch (Exception e) {
                            Log.i("DEBUG_CYVIRO_NTPSERVERTIME", "CyviRoCore.networkTimeFromNTPServer thread error. ");
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                Log.i("DEBUG_CYVIRO_NTPSERVERTIME", "CyviRoCore.networkTimeFromNTPServer is " + networkTimeFromNTPServer);
            }
        } catch (Exception e) {
            Log.i("DEBUG_CYVIRO_NTPSERVERTIME", "CyviRoCore.networkTimeFromNTPServer error ");
            e.printStackTrace();
        }
    }


    /**
     * Stores under session key "age" through putSessionData, which also calls updateDocument;
     * getAge reads it back.
     */
    @JavascriptInterface
    public static void setAge(String age){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

       putSessionData("age", age);
    }

    @JavascriptInterface
    public static void setGender(String gender){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

       putSessionData("sex", gender);
    }

    @JavascriptInterface
    public static void setMember(String member){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

      putSessionData("mbr", member);
    }

    // Only the known user attribute keys are stored.
    @JavascriptInterface
    public static void setUserAttribute(String key, String value){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        String attributeKey;
        // The switch maps each accepted key to itself, so the stored key equals the input; any
        // other key, such as "uvp6", returns without storing, and a null key makes the switch
        // throw NullPointerException.
        switch (key) {
            case "uvp1":
                attributeKey = "uvp1";
                break;
            case "uvp2":
                attributeKey = "uvp2";
                break;
            case "uvp3":
                attributeKey = "uvp3";
                break;
            case "uvp4":
                attributeKey = "uvp4";
                break;
            case "uvp5":
                attributeKey = "uvp5";
                break;
            case "memLvl":
                attributeKey = "memLvl";
                break;
            case "memCd":
                attributeKey = "memCd";
                break;
            default:
                return;
        }
        putSessionData(attributeKey, value);
    }

    /**
     * Each call stores the value, then calls BSTracker's updateDocument; setNotificationToken
     * writes session data without that second step.
     */
    @JavascriptInterface
    public static void putSessionData(String key, String value){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        BSTracker.getInstance().putSessionData(key, value);
        BSTracker.getInstance().updateDocument();
    }


    /**
     * These getters check only the context flag and return BSTracker's session string for "age",
     * "sex" or "mbr".
     */
    @JavascriptInterface
    public static String getAge(){
        if (FLAG_CONTEXT_STATUS) return null;
        return BSTracker.getInstance().getSessionStringData("age");
    }

    @JavascriptInterface
    public static String getGender(){
        if (FLAG_CONTEXT_STATUS) return null;
        return BSTracker.getInstance().getSessionStringData("sex");
    }

    @JavascriptInterface
    public static String getMember(){
        if (FLAG_CONTEXT_STATUS) return null;
        return BSTracker.getInstance().getSessionStringData("mbr");
    }



    /**
     * The int boxes to Integer and goes through putGoalData(String, Object); the goal key is not
     * checked against the GOAL_ constants.
     */
    @JavascriptInterface
    public static void setGoal(String goalKey, int value){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setGoal  " + goalKey +"/"+ value);
        putGoalData(goalKey, value);
    }

    @JavascriptInterface
    public static void setGoalById(String pageIdentifier, String goalKey, int value){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        putGoalDataById(pageIdentifier, goalKey, value);
    }

    /**
     * Goes through putGoalData, so the write targets the current page map.
     */
    @JavascriptInterface
    public static void setAcceptPushReceived(boolean accepted){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        if (accepted) {
            putGoalData(PUSH_ACCEPT, 1);
        }
    }

    @JavascriptInterface
    public static void setAcceptPushReceivedById(String pageIdentifier, boolean accepted){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        if (accepted) {
            putGoalDataById(pageIdentifier, PUSH_ACCEPT, 1);
        }
    }


    @JavascriptInterface
    public static void setGoalCustomMvtTag(String key, String value){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

       putGoalData(key, value);
    }
    @JavascriptInterface
    public static void setGoalCustomMvtTagById(String pageIdentifier, String key, String value){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

       putGoalDataById(pageIdentifier, key, value);
    }


    @JavascriptInterface
    public static void setGoalProductCategory(String productCategory){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

      putGoalData("png", productCategory);
    }

    @JavascriptInterface
    public static void setGoalProductCategoryById(String pageIdentifier, String productCategory){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        putGoalDataById(pageIdentifier, "png", productCategory);
    }

    /**
     * Mirrors setOrderProduct for goal data: "pnc" first, then any exhibits recorded for the code
     * as a goal "exhibit" array.
     */
    @JavascriptInterface
    public static void setGoalProduct(String productCode){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

      putGoalData("pnc", productCode);

        if(productCode!=null && !productCode.equals("")){
            String[] exhibitList = SessionHelper.getInstance().getExhibits(Arrays.asList(new String[]{productCode} ));

            if (exhibitList != null && exhibitList.length > 0) {
                putGoalDataArray("exhibit", exhibitList);
            }
        }
    }

    @JavascriptInterface
    public static void setGoalProductById(String pageIdentifier, String productCode){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        putGoalDataById(pageIdentifier, "pnc", productCode);

        if(productCode!=null && !productCode.equals("")){
            String[] exhibitList = SessionHelper.getInstance().getExhibits(Arrays.asList(new String[]{productCode} ));

            if (exhibitList != null && exhibitList.length > 0) {
                putGoalDataArrayById(pageIdentifier, "exhibit", exhibitList);
            }
        }
    }
    /**
     * Writes only when goal data already holds "pnc", so setGoalProduct or setGoalProductArray
     * must run first on that page.
     */
    @JavascriptInterface
    public static void setGoalProductType(String productSubType){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        if(containsGoalData("pnc")){
            putGoalData("pncSubTp", productSubType);
        }

    }

    @JavascriptInterface
    public static void setGoalProductTypeById(String pageIdentifier, String productSubType){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        if(containsGoalDataById(pageIdentifier, "pnc")){
            putGoalDataById(pageIdentifier, "pncSubTp", productSubType);
        }

    }

    @JavascriptInterface
    public static void setGoalSearchKeyword(String keyword){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

      putGoalData("ikwd", keyword);
    }

    /**
     * Same exhibit step as setOrderProductArray, without the per-code log.
     */
    @JavascriptInterface
    public static void setGoalProductArray(String[] productCode){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }


        putGoalDataArray("pnc", productCode);

        if(productCode!=null && productCode.length > 0){
            String[] exhibitList = SessionHelper.getInstance().getExhibits(Arrays.asList(productCode) );

            if (exhibitList != null && exhibitList.length > 0) {
                putGoalDataArray("exhibit", exhibitList);
            }
        }
    }

    @JavascriptInterface
    public static void setGoalProductArrayById(String pageIdentifier, String[] productCode){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        putGoalDataArrayById(pageIdentifier, "pnc", productCode);

        if(productCode!=null && productCode.length > 0){
            String[] exhibitList = SessionHelper.getInstance().getExhibits(Arrays.asList(productCode) );

            if (exhibitList != null && exhibitList.length > 0) {
                putGoalDataArrayById(pageIdentifier, "exhibit", exhibitList);
            }
        }

    }

    @JavascriptInterface
    public static void setGoalProductCategoryArray(String[] productCategory){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

      putGoalDataArray("png", productCategory);
    }

    @JavascriptInterface
    public static void setGoalProductCategoryArrayById(String pageIdentifier, String[] productCategory){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        putGoalDataArrayById(pageIdentifier, "png", productCategory);
    }

    @JavascriptInterface
    public static void setGoalProductTypeArray(String[] productSubType){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }


        if(containsGoalData("pnc")){
            putGoalDataArray("pncSubTp", productSubType);
        }
    }

    @JavascriptInterface
    public static void setGoalProductTypeArrayById(String pageIdentifier, String[] productSubType){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }


        if(containsGoalDataById(pageIdentifier, "pnc")){
            putGoalDataArrayById(pageIdentifier, "pncSubTp", productSubType);
        }
    }

    /**
     * Delegates with viewTime 0; the lock check happens inside setInternalEventWithTime.
     */
    @JavascriptInterface
    public static void setInternalEvent(String eventKey){
        if (FLAG_CONTEXT_STATUS) return;
        setInternalEventWithTime(eventKey, 0);
    }

    /**
     * viewTime is forwarded unchanged to BSTracker's setInternalEvent.
     */
    @JavascriptInterface
    public static void setInternalEventWithTime(String eventKey, int viewTime){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() +" setInnerEvent  "+ eventKey);
        BSTracker.getInstance().setInternalEvent(eventKey, viewTime);
    }



    /**
     * Page-data form of the "ikwd" key, separate from the revenue and goal forms.
     */
    @JavascriptInterface
    public static void setSearchKeyword(String keyword){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() +" setSearchKeyword  "+ "ikwd/" + keyword);
      putPageData("ikwd", keyword);
    }

    @JavascriptInterface
    public static void setSearchKeywordById(String pageIdentifier, String keyword){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        putPageDataById(pageIdentifier, "ikwd", keyword);
    }

    @JavascriptInterface
    public static void setSearchKeywordCategory(String keywordCategory){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

      putPageData("ikwdGrp", keywordCategory);
    }

    @JavascriptInterface
    public static void setSearchKeywordCategoryById(String pageIdentifier, String keywordCategory){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        putPageDataById(pageIdentifier, "ikwdGrp", keywordCategory);
    }

    /**
     * The int count boxes to Integer and is stored under "ikwdRs".
     */
    @JavascriptInterface
    public static void setSearchKeywordResult(int count){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

      putPageData("ikwdRs", count);
    }

    @JavascriptInterface
    public static void setSearchKeywordResultById(String pageIdentifier, int count){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        putPageDataById(pageIdentifier, "ikwdRs", count);
    }

    /*
     * Maps a payment type (pp) and payment detail (pd) to a goal key:
     * "" detail gives g11..g15, "TP" detail gives g16..g20.
     */
    @JavascriptInterface
    public static void setPaymentTypeForOllehTv(String pp, String pd){
        // Only the context flag is checked here; the lock check happens inside setGoal.
        if (FLAG_CONTEXT_STATUS) return;
        String goalKey = "";
        try{
            // Null codes become "" before matching, so ("HP", null) picks GOAL_11, the same as
            // ("HP", "").
            if(pp == null) pp ="";
            if(pd == null) pd ="";

            // Matching is exact, case included; "NP" matches only with "TP", and any pair not
            // listed, such as ("NP", "") or ("hp", ""), returns with no goal set.
            if(pp.equals("HP") && pd.equals("")){
                goalKey = GOAL_11;
            }else if(pp.equals("SA") && pd.equals("")){
                goalKey = GOAL_12;
            }else if(pp.equals("DP") && pd.equals("")){
                goalKey = GOAL_13;
            }else if(pp.equals("CD") && pd.equals("")){
                goalKey = GOAL_14;
            }else if(pp.equals("NC") && pd.equals("")){
                goalKey = GOAL_15;
            }else if(pp.equals("NP") && pd.equals("TP")){
                goalKey = GOAL_16;
            }else if(pp.equals("HP") && pd.equals("TP")){
                goalKey = GOAL_17;
            }else if(pp.equals("SA") && pd.equals("TP")){
                goalKey = GOAL_18;
            }else if(pp.equals("DP") && pd.equals("TP")){
                goalKey = GOAL_19;
            }else if(pp.equals("CD") && pd.equals("TP")){
                goalKey = GOAL_20;
            }else{
                return;
            }

            // The chosen goal is set to 1 through setGoal. Any exception is swallowed.
            setGoal(goalKey, 1);
        }catch(Exception e){

        }

    }


    /**
     * Sets "cp" through setContents and sends at once with BSTracker's sendTransaction(true),
     * returning its result; true also comes back unsent when either flag stops the call.
     */
    public static boolean trkContents(String contents) {
        if (FLAG_CONTEXT_STATUS) return true;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return true;
        }

        setContents(contents);
        return BSTracker.getInstance().sendTransaction(true);
    }

    /**
     * A static call such as CyviRoCore.builder("x") does not compile. Overload resolution
     * picks this instance method because String is more specific than Object, and Java rejects an
     * instance method reached through the class name. The String form is only reachable through
     * getTracker(); any non-String argument reaches the static builder.
     */
    public BSMap builder(String initialString) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }

        return BSTracker.getInstance().builder(initialString);
    }

    /**
     * Same pattern as trkContents, with the value stored as "pi" through setPageIdentity before
     * the send.
     */
    public static boolean trkPageIdentity(String identity) {
        if (FLAG_CONTEXT_STATUS) return true;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return true;
        }

        setPageIdentity(identity);
        return BSTracker.getInstance().sendTransaction(true);
    }

    /**
     * Only logs, and only when FLAG_OF_PRINT_LOG is on; each guarded method then returns on its
     * own.
     */
    public static void iamLocked(){
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_LOCKED", "Sdk is locked by System.");
    }


    /**
     * Logs the current page data tagged native before BSTracker starts the page. A Java call with
     * a String argument picks the String overload below and is tagged webview.
     */
    public static BSMap startPage(Object identifier) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        if (BSTracker.getInstance().getCurrentPageMap() != null && BSTracker.getInstance().getCurrentPageMap().getPageDataMap() != null) {
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRo.startPage before(native) : " + BSTracker.getInstance().getCurrentPageMap().getPageDataMap());
        }
        return BSTracker.getInstance().startPage(identifier);
    }

    @JavascriptInterface
    public static BSMap startPage(String identifier) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        if (BSTracker.getInstance().getCurrentPageMap() != null && BSTracker.getInstance().getCurrentPageMap().getPageDataMap() != null) {
            if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "CyviRo.startPage before(webview) : " + BSTracker.getInstance().getCurrentPageMap().getPageDataMap());
        }
        return BSTracker.getInstance().startPage(identifier);
    }

    /**
     * Stores the order number under revenue key "ordNo".
     */
    @JavascriptInterface
    public static void setOrderNo(String orderNo) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "setOrderNo : " + orderNo);
        putRevenueData("ordNo", orderNo);
    }

    @JavascriptInterface
    public static void setOrderNoById(String pageIdentifier, String orderNo) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueDataById(pageIdentifier, "ordNo", orderNo);
    }

    @JavascriptInterface
    public static void setOrderDate(String orderDate) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueData("odt", orderDate);
    }



    /**
     * Repeats one date size times: ("D", 3) stores {"D","D","D"} under "odt"; a size of 0 or less
     * stores nothing.
     */
    @JavascriptInterface
    public static void setOrderDateArray(String orderDate, int size ) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        if(size > 0) {
            String[] orderDates = new String[size];

            for(int i=0; i < orderDates.length; i++) {
                orderDates[i] = orderDate;
            }
            putRevenueDataArray("odt", orderDates);
        }
    }


    /**
     * Wraps key and value as "ckTp" and "ckData" in a JSONObject, hands it to BSTracker to send at
     * once, then returns the current page map, which can be null. Any exception yields null.
     */
    @JavascriptInterface
    public static BSMap sendImmediatelyClickData(String key, String value) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("ckTp", key);
            data.put("ckData", value);

            BSTracker.getInstance().sendClickDataImmediately(data);
            return BSTracker.getInstance().getCurrentPageMap();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops the returned map; both flags are checked again inside sendImmediatelyClickData.
     */
    @JavascriptInterface
    public static void sendClickData(String key, String value) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setClickData  " + key + "/" + value);
        sendImmediatelyClickData(key, value);
    }

    /**
     * Sends a click with type "PUSH", a fixed "ckData" text, and the campaign under "ocmp".
     */
    @JavascriptInterface
    public static BSMap setPushMessageClickData(String campaign) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("ckTp", "PUSH");
            data.put("ckData", "\ud478\uc2dc\ud074\ub9ad");
            data.put("ocmp", campaign);

            BSTracker.getInstance().sendClickDataImmediately(data);
            return BSTracker.getInstance().getCurrentPageMap();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same fixed type and text as the one-argument form, but the attribution values go under
     * mat_source, mat_campaign, mat_medium and mat_kwd instead of "ocmp".
     */
    @JavascriptInterface
    public static BSMap setPushMessageClickData(String source, String campaign, String medium, String keyword) {
        if (FLAG_CONTEXT_STATUS) return null;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return null;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("ckTp", "PUSH");
            data.put("ckData", "\ud478\uc2dc\ud074\ub9ad");
            data.put("mat_source", source);
            data.put("mat_campaign", campaign);
            data.put("mat_medium", medium);
            data.put("mat_kwd", keyword);

            BSTracker.getInstance().sendClickDataImmediately(data);
            return BSTracker.getInstance().getCurrentPageMap();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The public form always passes type 0 to the private overload.
     */
    public static void setPushMessageData(String title, String message) {
        setPushMessageData(title, message, 0);
    }

    private static void setPushMessageData(String title, String message, int type) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO_CALLSTACK", BSTracker.getInstance().getCurrentPagePath() + " setPushMessageData : " + title + "/" + message + "/" + type);
        BSTracker.getInstance().setPushMessageData(title, message, type);
    }

    public static void broadcastInstall(Context context, Intent intent) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().broadcastInstall(context, intent);
    }


    /**
     * No flag checks; reports BSTracker's init flag even while the context flag or the lock is
     * set.
     */
    public static boolean checkCyviroSDKInitState() {
        return BSTracker.getInstance().getFlagInit();
    }

    /**
     * Hands out the BSTracker singleton with no flag checks, so calls made on it go around every
     * guard in this class.
     */
    public static BSTracker getInstance() {
        return BSTracker.getInstance();
    }

    /**
     * Stores the token under session key "pdtk" directly on BSTracker; unlike putSessionData, it
     * does not call updateDocument afterwards.
     */
    public static void setNotificationToken(String token){
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        BSTracker.getInstance().putSessionData("pdtk", token);
    }

    public static void analysisNotification(Intent intent) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }

        BSTracker.getInstance().analysisNotification(intent);
    }

    /**
     * Checks the context flag only; exceptions from BSTracker are printed and swallowed.
     */
    public static void changedToForeground() {
        if (FLAG_CONTEXT_STATUS) return;
        try {
            BSTracker.getInstance().changedToForeground();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no checks of its own; sendTransaction applies both flags and returns true unsent when
     * either is set, and that result is ignored here.
     */
    public static void changedToBackground() {
        if (FLAG_OF_PRINT_LOG) Log.i("DEBUG_CYVIRO", "changedToBackground called for sendTransaction(); ");
        sendTransaction();
    }

    public static void setWebView(WebView webView) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        BSTracker.getInstance().setWebView(webView);
    }

    /**
     * Revenue counterpart of setCustomMvtTag; any key is accepted and stored with its value.
     */
    @JavascriptInterface
    public static void setOrderCustomMvtTag(String key, String value) {
        if (FLAG_CONTEXT_STATUS) return;
        if (FLAG_SDK_LOCK_STATE) {
            iamLocked();
            return;
        }
        putRevenueData(key, value);
    }
}
