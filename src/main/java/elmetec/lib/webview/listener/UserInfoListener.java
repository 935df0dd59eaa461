/*
 * Lets the app name the cookie that holds user info and receive its value from
 * ExtendedWebView.updateUrl after each page.
 */
package elmetec.lib.webview.listener;

import android.webkit.WebView;

public interface UserInfoListener {
    /**
     * Name of the cookie that holds the user info.
     */
    String getUserInfoCookieName();

    /**
     * Receives the cookie value read after a page finished, and the page URL.
     */
    void saveUserInfo(WebView webView, String userInfo, String url);
}
