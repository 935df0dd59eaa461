package elmetec.lib.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences getter, setter를 연계
 * SharedPreferences를 구분할 name과 key만 지정하여 사용
 */
public class PrefsUtil {
    private static SharedPreferences getPrefs(Context context, String name) {
        // A null name uses a file named after the package; the file is private to the app.
        return context.getSharedPreferences(name != null ? name : context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String name, String key) {
        SharedPreferences prefs = getPrefs(context, name);
        // Returns null when the key is absent.
        return prefs.getString(key, null);
    }

    public static void putString(Context context, String name, String key, String value) {
        SharedPreferences prefs = getPrefs(context, name);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply writes to disk asynchronously; the in-memory value updates at once.
        editor.apply();
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        SharedPreferences prefs = getPrefs(context, name);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String name, String key, boolean defaultValue) {
        SharedPreferences prefs = getPrefs(context, name);
        // defaultValue is returned when the key is absent.
        return prefs.getBoolean(key, defaultValue);
    }
}
