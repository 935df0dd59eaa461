/*
 * Singleton over the application context that serves three roles. It stores values and a
 * per-install UUID in SharedPreferences, returns fixed tracker settings such as the session
 * timeout and document lifetime, and reads device fields from system services each time they are
 * asked for. firstOpen is worked out once, when the singleton is built, from whether an install
 * time has been stored.
 */
package kr.co.cyviro.insight.lib.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import kr.co.cyviro.insight.CyviRoCore;
import kr.co.cyviro.insight.lib.util.DateUtil;
import kr.co.cyviro.insight.lib.values.StaticValues;

/**
 * The tracker's settings, the device fields of a session and a value store (SharedPreferences
 * "BS_INSIGHT_PREFRENCE").
 */
public class AppConfig {
    // The collector's address; the JVM property cyviro.send.url points it elsewhere.
    private static final String SEND_URL = "https://collect.cyviro.example/insight";

    /**
     * True while no install time is stored; CyviRoCore stores the first network time then.
     */
    public static boolean firstOpen = false;

    /**
     * The context given on the first call is used for the life of the process; later contexts are
     * ignored.
     */
    private static AppConfig instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AppConfig(Context context) {
        // The application context is kept so the singleton holds no activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("BS_INSIGHT_PREFRENCE", Context.MODE_PRIVATE);
        // Computed only here; after that, only code that assigns the public field changes it.
        firstOpen = !prefs.contains(StaticValues.PREF_INSTALL_TIMEMILLIS);
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) instance = new AppConfig(context);
        return instance;
    }

    public void put(String key, Object value) {
        setValue(key, value);
    }

    // Boolean, Long or String values.
    public void setValue(String key, Object value) {
        // apply saves in the background, but reads see the new value at once. Only Boolean and
        // Long keep their types: put("k", 5) stores the String "5", and a null value stores
        // "null".
        if (value instanceof Boolean) prefs.edit().putBoolean(key, (Boolean) value).apply();
        else if (value instanceof Long) prefs.edit().putLong(key, (Long) value).apply();
        else prefs.edit().putString(key, String.valueOf(value)).apply();
    }

    // An unset Boolean reads as false, an unset String as "".
    public Object getValue(String key, Class<?> type) {
        // Any type other than Boolean is read as a String.
        if (type == Boolean.class) return prefs.getBoolean(key, false);
        return prefs.getString(key, "");
    }

    public String getSendUrl() {
        // The property is read on every call, so changing it takes effect for later sends.
        return System.getProperty("cyviro.send.url", SEND_URL);
    }

    // Seconds of inactivity that end a session.
    public long getSessionTimeout() {
        // 1800 seconds, which is 30 minutes.
        return 1800;
    }

    public int getAppSlotCount() {
        return 5;
    }

    public long getDocumentExpireHours() {
        // 24 hours.
        return 24;
    }

    public long getRetryDelaySeconds() {
        // 10 seconds.
        return 10;
    }

    // Days within which a new visit counts as a return visit.
    public int getUdVisitDay() {
        return 7;
    }

    public static String getTimeZone() {
        // The zone ID of the default time zone, such as "Europe/London", read on every call.
        return TimeZone.getDefault().getID();
    }

    public static String getDefaultVtTz() {
        // A session's default vtTz is the same zone ID.
        return getTimeZone();
    }

    public String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // No advertising id client is part of this build, so the code's own "no client" value is
    // sent, with flag 0.
    public String getAdvertisingId() {
        return "AdvertisingIdClient_is_null";
    }

    public int getAdvertisingIdFlag() {
        return 0;
    }

    public boolean getDebug() {
        return CyviRoCore.FLAG_OF_PRINT_LOG;
    }

    public String getAccessKey() {
        return CyviRoCore.CYVIRO_APPKEY;
    }

    // The platform number: the API level.
    public int getPfno() {
        // For example 28 on Android 9.
        return Build.VERSION.SDK_INT;
    }

    // A random id made once per install.
    public String getUuid() {
        String uuid = prefs.getString("uuid", "");
        // Made on the first call when none is stored and saved, so later calls return the same
        // value until the app's data is cleared.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public String getVendorId() {
        // Settings.Secure.ANDROID_ID, read on every call.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getInstallDate() {
        try {
            // Formatted from the package's firstInstallTime; an empty string on failure.
            return DateUtil.formatDate(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
        } catch (Exception e) {
            return "";
        }
    }

    public long getInstallTimeMillis() {
        // 0 when no install time is stored, which is when firstOpen was true at construction.
        return prefs.getLong(StaticValues.PREF_INSTALL_TIMEMILLIS, 0L);
    }

    public String getOs() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public String getPhone() {
        return Build.MODEL;
    }

    public String getTelecom() {
        // Can be empty when there is no network operator, for example without a SIM.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }

    public String getWifiType() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // An empty string when there is no active network; otherwise the type name, such as "WIFI"
        // or "MOBILE".
        return info == null ? "" : info.getTypeName();
    }

    public String getScreenResolution() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width then height in pixels, for example "1080x1920".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public String getCountry() {
        // The country code of the default locale, for example "US".
        return Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        // The language code of the default locale, for example "en".
        return Locale.getDefault().getLanguage();
    }

    // Screen diagonal in inches.
    public double getInch() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Each side in inches is pixels divided by dpi. Example: 1080 px at 400 xdpi is 2.7 and
        // 1920 px at 400 ydpi is 4.8, so the hypotenuse is about 5.5.
        return Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
    }
}
