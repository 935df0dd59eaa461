/*
 * A WebView that logs in automatically by POSTing the stored auth token and reading the outcome
 * from where the server redirects. login stores the callback and starts the request. onPageStarted
 * checks each page path and sets loginResult, and onReceivedError records network failures. When
 * progress reaches 100, the result is delivered once, and both the callback and the result are
 * cleared. Being offline, having no token or failing to build the request reports at once from
 * startAutoLogin, without loading anything.
 */
package com.elmetec.v1.nbkorea.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.app.NbApplication;

import com.elmetec.v1.nbkorea.NetworkChecker;

import java.net.URLEncoder;

/**
 * 유저 자동 로그인 처리를 위한 웹뷰
 */
public class AutoLoginWebView extends WebView {
    /**
     * Written by the WebViewClient during a load and read when progress hits 100. Null at that
     * point means no known path or error was seen.
     */
    private AutoLoginResult loginResult;
    /**
     * Set by login and nulled after delivery, so each login call gets at most one result from the
     * progress handler.
     */
    private AutoLoginCallback loginCallback;

    /**
     * 자동 로그인 결과
     */
    public enum AutoLoginResult {
        /** 사용자 로그인 필요 */
        AUTO_LOGIN_USER_FALSE,
        /** 로그인 성공*/
        AUTO_LOGIN_SUCCESS,
        /** 네트워크 오프라인 */
        NETWORK_CONNECT_ERROR,
        /** 서버 에러 */
        AUTO_LOGIN_SERVER_ERROR,
        /** 네트워크 에러(onReceivedError) */
        AUTO_LOGIN_NETWORK_ERROR,
        /** 클라이언트 문제 */
        AUTO_LOGIN_CLIENT_DATA_ERROR,
    }


    /**
     * 자동 로그인 콜백
     */
    public interface AutoLoginCallback {
        void onLoginResult(AutoLoginResult result);
    }


    @SuppressLint("SetJavaScriptEnabled")
    public AutoLoginWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);

        // 웹뷰 이벤트 감지
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // 로딩 끝나면 콜백 처리
                if(newProgress == 100) {
                    // If no redirect path matched and no listed error occurred, the load counts as
                    // a server error. For example, a load that ends on an unrelated path yields
                    // AUTO_LOGIN_SERVER_ERROR.
                    if(loginResult == null) {
                        loginResult = AutoLoginResult.AUTO_LOGIN_SERVER_ERROR;
                    }
                    if(loginCallback != null) {
                        loginCallback.onLoginResult(loginResult);
                        // Clearing both means later progress events do nothing until the next
                        // login call sets a new callback.
                        loginCallback = null;
                        loginResult = null;
                    }
                }
            }
        });

        setWebViewClient(new WebViewClient() {
            /**
             * 페이지 로딩 끝남
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            /**
             * 페이지 로딩 시작
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                String path = Uri.parse(url).getPath();

                // 로딩될 urlPath로 결과 도출
                if(path != null && path.startsWith("/my/main.action")) {
                    loginResult = AutoLoginResult.AUTO_LOGIN_SUCCESS;

                    stopLoading();
                } else if(path != null && path.startsWith("/index.action")){
                    loginResult = AutoLoginResult.AUTO_LOGIN_SERVER_ERROR;

                    stopLoading();
                } else {
                    // Any other path keeps loading normally and leaves loginResult untouched.
                    super.onPageStarted(view, url, favicon);
                }
            }

            /**
             * 페이지 로딩 시 에러 발생
             * @param errorCode #ERROR_*
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Only the listed codes become AUTO_LOGIN_NETWORK_ERROR. Other codes leave the
                // result as is, so at progress 100 they become a server error unless a path
                // matched.
                switch(errorCode) {
                    case WebViewClient.ERROR_BAD_URL:
                    case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                    case WebViewClient.ERROR_TIMEOUT:
                    case WebViewClient.ERROR_CONNECT:
                    case WebViewClient.ERROR_AUTHENTICATION:
                    case WebViewClient.ERROR_HOST_LOOKUP:
                    case WebViewClient.ERROR_UNKNOWN:
                        // The error is recorded only while a login is pending, so errors from
                        // other loads do not leak into the next login.
                        if(loginCallback != null) {
                            loginResult = AutoLoginResult.AUTO_LOGIN_NETWORK_ERROR;
                        }
                        break;
                }
            }

            /**
             * 페이지 로딩 에러 발생
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are forwarded to the older overload, so a failed image
                // or script does not mark the login as a network error.
                if (request.isForMainFrame()) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

        });
    }


    /**
     * 자동 로그인 진행
     */
    private void startAutoLogin() {
        if(NetworkChecker.getInstance().isNetworkConnected()) {
            String urlReturn = UrlConfig.getMyMainUrl();
            String authToken = NbApplication.getInstance().getAuthToken();

            // 토큰 존재하지 않으면 자동로그인 생략 처리
            if(authToken == null) {
                // Without a token no request is made, and the caller learns that the user must log
                // in.
                loginCallback.onLoginResult(AutoLoginResult.AUTO_LOGIN_USER_FALSE);
            } else {
                try {
                    // The token is URL-encoded. The returnURL value is appended exactly as
                    // UrlConfig returns it.
                    String postData = "Auth=" + URLEncoder.encode(authToken, "UTF-8") + "&returnURL=" + urlReturn;
                    postUrl(UrlConfig.getAuthorInfoUrl(), postData.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();

                    // Any exception while encoding or posting is reported as a client data error.
                    loginCallback.onLoginResult(AutoLoginResult.AUTO_LOGIN_CLIENT_DATA_ERROR);
                }
            }
        } else if(loginCallback != null) {
            loginCallback.onLoginResult(AutoLoginResult.NETWORK_CONNECT_ERROR);
        }
    }


    /* Public Method */

    public void login(AutoLoginCallback callback) {
        // Replaces any earlier callback, so a login still pending from a previous call will not be
        // reported to its caller.
        loginCallback = callback;
        startAutoLogin();
    }
}
