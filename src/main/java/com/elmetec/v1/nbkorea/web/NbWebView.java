/*
 * The app's main web view. On construction it sends AP=Y and DType=A both through
 * setCustomUserAgent and as cookies on the mobile host. It then wires WebUserInfoHandler,
 * PhotoPermissionChromeClient and ExternalAppWebViewClient, and registers itself for swipe
 * refresh. A swipe refresh or a reloadIfLoggedIn call reloads only when the network check passes
 * and a URL has already been loaded.
 */
package com.elmetec.v1.nbkorea.web;

import android.content.Context;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;

import com.elmetec.v1.nbkorea.NetworkChecker;
import com.elmetec.v1.nbkorea.UrlConfig;

import elmetec.lib.webview.ExtendedWebView;
import elmetec.lib.webview.WebChromeHandler;
import elmetec.lib.webview.callback.RefreshListener;
import elmetec.lib.webview.util.CookieHelper;

import java.util.LinkedHashMap;

public class NbWebView extends ExtendedWebView implements RefreshListener {
    private WebUserInfoHandler userInfoHandler = new WebUserInfoHandler();
    private WebChromeHandler chromeClient;
    private ExternalAppWebViewClient webViewClient;


    public NbWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The constructor casts the context to AppCompatActivity, so this view must be inflated
        // with an AppCompatActivity context or it throws ClassCastException.
        chromeClient = new PhotoPermissionChromeClient(this, (AppCompatActivity) context);
        setupWebView();
    }

    private void setupWebView() {
        // A LinkedHashMap keeps AP before DType, so the values are passed in insertion order.
        LinkedHashMap<String, String> header = new LinkedHashMap<>();
        header.put("AP", "Y");
        header.put("DType", "A");

        setCustomUserAgent(header);
        CookieHelper.setCookies(getContext(), UrlConfig.getMobileHost(), new String[]{
                "AP=Y",
                "DType=A"
        });

        // The client is built after the user agent and cookies are set, and it receives this view,
        // which its UrlRouter and progress runnable depend on.
        webViewClient = new ExternalAppWebViewClient(this);

        setUserInfoListener(userInfoHandler);
        setWebChromeClient(chromeClient);
        setWebViewClient(webViewClient);

        // 웹뷰 스와이프 새로고침 적용
        setSwipeRefreshListener(this);
    }


    /**
     * 웹뷰 스와이프 새로고침
     */
    @Override
    public void onRefresh(SwipeRefreshLayout refreshLayout) {
        // Passes false, so a swipe reloads whatever page is showing.
        reloadIfLoggedIn(false);
    }

    /**
     * @param homeOnly
     * homeOnly == true 일 경우 메인 URL에서만 새로고침 기능이 동작함
     */
    public void reloadIfLoggedIn(boolean homeOnly) {
        if(NetworkChecker.getInstance().checkNetworkAndNotify()) {
            String currentUrl = getOriginalUrl();
            // A null original URL means nothing has loaded yet, so there is nothing to reload.
            if(currentUrl == null) return;

            // For example, with homeOnly true, a page at "/" on the mobile host reloads, while any
            // other path is left alone.
            if(!homeOnly || isHomeUrl(currentUrl)) {
                reload();
            }
        }
    }


    /**
     * 현재 URL이 홈 주소인지 확인하는 메소드
     */
    public boolean isHomeUrl(String url) {
        Uri uri = Uri.parse(url);
        if(uri == null) return false;

        String host = uri.getHost();
        String path = uri.getPath();

        // The host must equal the mobile host name exactly, and the path must be "/" or the index
        // path. The query string is ignored because getPath excludes it.
        return host != null && path != null && host.equals(UrlConfig.getMobileHostName()) &&
                (path.equals("/") || path.equals(UrlConfig.getIndexPath()));
    }


    /* Etc */

    public WebChromeHandler getNbWebChromeClient() {
        return chromeClient;
    }

    public ExternalAppWebViewClient getNbWebViewClient() {
        return webViewClient;
    }
}
