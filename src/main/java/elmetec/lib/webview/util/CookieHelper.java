/*
 * Static wrapper over WebView's shared CookieManager. It reads the cookies for a URL into a map
 * from name to value, writes cookies for a host, and clears either all cookies or session cookies.
 * The manager is fetched once during class initialization, so every static method uses the same
 * instance. Writes are persisted through CookieSyncManager before Lollipop and through flush from
 * Lollipop on.
 */
package elmetec.lib.webview.util;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.HashMap;

public class CookieHelper {
    // Creating the singleton initializes the shared CookieManager
    private static final CookieHelper instance = new CookieHelper();
    /**
     * The constructor assigns this during static initialization. It has no initializer of its own,
     * so that value is never overwritten.
     */
    private static CookieManager cookieManager;

    private CookieHelper() {
        cookieManager = CookieManager.getInstance();
    }

    public static HashMap<String, String> getCookies(String url) {
        HashMap<String, String> result = new HashMap<>();
        String rawCookies = cookieManager.getCookie(url);

        if (rawCookies == null) {
            return result;
        } else {
            try {
                String[] cookies = rawCookies.split(";");

                // Example: "a=1; b=x=y" gives a→"1" and b→"x=y". Names are trimmed, values keep
                // everything after the first "=", and a repeated name keeps its last value.
                for (String cookie : cookies) {
                    String name = cookie.split("=")[0];
                    int valueStart = cookie.indexOf("=")+1;

                    // valueStart is at most the length, so this always holds. A cookie without "="
                    // gives valueStart 0, and its whole text becomes both name and value.
                    if (valueStart <= cookie.length()) {
                        result.put(name.trim(), cookie.substring(valueStart));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public static void clearCookies() {
        cookieManager.removeAllCookie();
    }

    public static void setCookies(Context context, String host, String[] cookies) {
        try {
            // Before Lollipop, the CookieSyncManager must be created before sync can be called on
            // it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(context);

                for (String cookie : cookies) {
                    cookieManager.setCookie(host, cookie);
                }

                CookieSyncManager.getInstance().sync();
            } else {
                for (String cookie : cookies) {
                    cookieManager.setCookie(host, cookie);
                }

                cookieManager.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeSessionCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Passing null means no completion callback is wanted.
            cookieManager.removeSessionCookies(null);
        } else {
            cookieManager.removeExpiredCookie();
            cookieManager.removeSessionCookie();
        }
    }
}
