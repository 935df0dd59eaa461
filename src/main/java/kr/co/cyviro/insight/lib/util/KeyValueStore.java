/*
 * Wraps one private SharedPreferences file, whose name gets ".CyviRo" appended, with typed getters
 * that return "", 0 or an empty list for missing keys. Every write is its own edit applied with
 * apply. That updates memory at once and writes to disk in the background, so a read right after a
 * put sees the new value. String lists live as JSON array text under one string key.
 */
package kr.co.cyviro.insight.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Map;

/**
 * A named store kept in the SharedPreferences file "name.CyviRo". Instances with the same name
 * share the same data. Missing keys read as "", 0 or an empty list.
 */
public class KeyValueStore {
    private final SharedPreferences prefs;

    public KeyValueStore(Context context, String name) {
        // Android hands out the same SharedPreferences object for the same name within a process,
        // which is why stores with one name share data.
        prefs = context.getSharedPreferences(name + ".CyviRo", Context.MODE_PRIVATE);
    }

    // Lists are kept as JSON array text.
    public ArrayList<String> getStringList(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key parses "[]" to an empty list; a stored text that is not a JSON array
            // is logged and also gives an empty list.
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            ErrorReporter.logException(e);
        }
        return list;
    }

    public void putStringList(String key, ArrayList<String> list) {
        prefs.edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public int getInt(String key) {
        // The key must hold an int or be absent; a value written under it by putLong or putString
        // makes this throw ClassCastException.
        return prefs.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public Map<String, ?> getAll() {
        // Holds every key of this file with its stored type, lists as their JSON text.
        return prefs.getAll();
    }

    public void clear() {
        // Removes all keys of this file only; other store names are untouched.
        prefs.edit().clear().apply();
    }
}
