/*
 * Wraps one process-wide KeyValueStore named "profileDB" and gives typed reads and writes of the
 * install and user profile, string lists kept as trace lists, and a trace period timer. Missing
 * keys read as the store's defaults ("", 0 or an empty list), so callers see null only through
 * getValue. The trace lists age against "traceTime": initFirstVisit or resetTraceTime sets it, and
 * isTraceExpired compares it with the 30-day period. Clearing the lists is left to the caller
 * through clearTrace. Collector answers are judged by their "resultCode".
 */
package kr.co.cyviro.insight.lib.document;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import kr.co.cyviro.insight.lib.util.KeyValueStore;

/**
 * The install, attribution and user profile kept in the "profileDB" store. The user fields carry
 * the names CyviRoCore stores them under: "mbr", "memLvl", "memCd", "sex", "age", "uvp1".."uvp5".
 */
public class InstallDataStore {
    // Trace lists are cleared 30 days after the trace time was last reset.
    private static final long TRACE_PERIOD_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * The single instance, made on the first getInstance call; contexts passed on later calls are
     * not used.
     */
    private static InstallDataStore instance;

    private final KeyValueStore store;

    private InstallDataStore(Context context) {
        store = new KeyValueStore(context, "profileDB");
    }

    /**
     * Synchronized so two threads asking at once still make only one store, built from the first
     * caller's context.
     */
    public static synchronized InstallDataStore getInstance(Context context) {
        if (instance == null) instance = new InstallDataStore(context);
        return instance;
    }

    // A first visit starts the trace period and records its time.
    public void initFirstVisit() {
        resetTraceTime();
    }

    public void markFirstVisit() {
        store.putLong("firstVisitTime", System.currentTimeMillis());
    }

    public String getString(String key) {
        return store.getString(key);
    }

    public void putString(String key, String value) {
        store.putString(key, value);
    }

    public long getLong(String key) {
        return store.getLong(key);
    }

    public void putLong(String key, long value) {
        store.putLong(key, value);
    }

    public void putInt(String key, int value) {
        store.putInt(key, value);
    }

    // The stored value of any type, or null when absent.
    public Object getValue(String key) {
        // Reads the whole preference map on each call, so the value keeps its stored type (Long,
        // Integer, String); a key that holds a list comes back as its JSON array text.
        return store.getAll().get(key);
    }

    public JSONArray getTrace(String key) {
        // A new array built from the stored list, so changing it leaves the store as it was; an
        // unknown key gives an empty array.
        return new JSONArray(store.getStringList(key));
    }

    public void addTrace(String key, String value) {
        // The whole list is read, extended and written back as one JSON text, so each add costs
        // the length of the list; duplicate values are kept.
        ArrayList<String> list = store.getStringList(key);
        list.add(value);
        store.putStringList(key, list);
    }

    public void clearTrace(String key) {
        store.putStringList(key, new ArrayList<String>());
    }

    public boolean isTraceExpired() {
        // "traceTime" reads 0 before any reset, so the difference is the whole current time and
        // the trace counts as expired until resetTraceTime runs; after a reset at time t it turns
        // true at t + 30 days + 1 ms.
        return System.currentTimeMillis() - store.getLong("traceTime") > TRACE_PERIOD_MS;
    }

    public void resetTraceTime() {
        store.putLong("traceTime", System.currentTimeMillis());
    }

    // Sending is decided by the caller's flag; nothing stored here holds it back.
    public boolean shouldSend(boolean send) {
        return send;
    }

    // The collector marks a refused document with a "resultCode" other than "0" or "200"; an
    // answer without it is accepted.
    public boolean isFailResponse(JSONObject result) {
        // optString gives "0" when the key is absent, so {} is accepted; "200" is accepted and
        // "500" or "" fails, and a numeric 200 reads as "200" too.
        String code = result.optString("resultCode", "0");
        return !code.equals("0") && !code.equals("200");
    }

    public String getMember() {
        return store.getString("mbr");
    }

    public String getMemberLevel() {
        return store.getString("memLvl");
    }

    public String getMemberCode() {
        return store.getString("memCd");
    }

    public String getGender() {
        return store.getString("sex");
    }

    public String getAge() {
        return store.getString("age");
    }

    public String getUvp1() {
        return store.getString("uvp1");
    }

    public String getUvp2() {
        return store.getString("uvp2");
    }

    public String getUvp3() {
        return store.getString("uvp3");
    }

    public String getUvp4() {
        return store.getString("uvp4");
    }

    public String getUvp5() {
        return store.getString("uvp5");
    }

    /**
     * The revenue values read 0 while unset.
     */
    public long getLtrvnc() {
        return store.getLong("ltrvnc");
    }

    public long getLtrvni() {
        return store.getLong("ltrvni");
    }

    public long getUdRvnc() {
        return store.getLong("udRvnc");
    }
}
