/*
 * WebViewClient for the main web view. It hands non-web URL schemes to installed apps, clears the
 * loading overlay after a delay and detects logout. The constructor fills a UrlRouter with scheme
 * handlers in order. handleCustomScheme checks the network first, sends payment-security URLs
 * straight to launchIntentUrl and routes everything else. onPageStarted notifies the
 * PageEventListener and schedules hideProgressRunnable two seconds later, and onPageFinished
 * cancels it. setPageEventListener must be called before the first page starts, because
 * onPageStarted and onReceivedError call the listener without a null check.
 */
package com.elmetec.v1.nbkorea.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.elmetec.v1.nbkorea.NetworkChecker;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.web.urlhandler.AppendParamsHandler;
import com.elmetec.v1.nbkorea.web.urlhandler.ExternalPopupHandler;
import com.elmetec.v1.nbkorea.web.urlhandler.NidLoginHandler;
import com.elmetec.v1.nbkorea.web.urlhandler.SettingsLinkHandler;
import com.elmetec.v1.nbkorea.web.urlhandler.SocialLinkHandler;

import elmetec.lib.log.Logger;
import elmetec.lib.webview.BaseWebViewClient;
import elmetec.lib.webview.ExtendedWebView;
import elmetec.lib.webview.urlhandler.BrowserUrlHandler;
import elmetec.lib.webview.urlhandler.IntentUrlHandler;
import elmetec.lib.webview.urlhandler.MarketUrlHandler;
import elmetec.lib.webview.urlhandler.UrlRouter;

import java.net.URISyntaxException;

/**
 * 외부 앱과의 통신 기능이 탑재된 NB 웹뷰 클라이언트
 *
 */
public class ExternalAppWebViewClient extends BaseWebViewClient {
    /**
     * Holds the scheme handlers in the order they are added in the constructor.
     */
    private UrlRouter urlRouter;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds this
     * client, and hideProgressRunnable runs there.
     */
    private Handler handler = new Handler();

    /**
     * The view of the most recent page start; the delayed runnable acts on it.
     */
    private WebView currentView;
    /**
     * Hides the progress bar and makes the lock view transparent, non-clickable and non-focusable,
     * so touches reach the page again. It casts currentView to ExtendedWebView, matching the
     * constructor's parameter type.
     */
    private Runnable hideProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentView != null) {
                ExtendedWebView nbView = (ExtendedWebView) currentView;
                View lockView = nbView.getProgressBarLockView();
                ProgressBar progressBar = nbView.getProgressBar();

                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                if(lockView != null) {
                    lockView.setBackgroundColor(Color.TRANSPARENT);
                    lockView.setClickable(false);
                    lockView.setFocusable(false);
                }
            }
        }
    };

    /**
     * 웹뷰에서 사용할 WebViewClient 인터페이스 정의
     */
    public interface PageEventListener{
        /**
         * PageStart is called on every page start, before the base class handles it. ReceivedError
         * gets the older integer error code.
         */
        void PageStart(WebView webView, String url);
        void ReceivedError(WebView webView, int errorCode);
    }

    private  PageEventListener pageListener;

    public void setPageEventListener(PageEventListener pageListener) {
        this.pageListener = pageListener;
    }

    public ExternalAppWebViewClient(ExtendedWebView webView) {
        super();
        urlRouter = new UrlRouter(webView.getContext(), webView);

        // Each BrowserUrlHandler is built from a market link, a message string and a scheme name.
        BrowserUrlHandler ecreditHandler = new BrowserUrlHandler(
                "market://details?id=kr.co.uplus.ecredit",
                "uplus ecredit \uc124\uce58\uac00 \ud544\uc694\ud569\ub2c8\ub2e4.\n\ud655\uc778\ubc84\ud2bc\uc744 \ub204\ub974\uc2dc\uba74 \uad6c\uae00\ud50c\ub808\uc774\ub85c \uc774\ub3d9\ud569\ub2c8\ub2e4",
                "smartxpay-transfer"
        );

        // isp 처리
        BrowserUrlHandler ispHandler = new BrowserUrlHandler(
                "market://details?id=kvp.jjy.MispAndroid320",
                "isp \uc571 \uc124\uce58\uac00 \ud544\uc694\ud569\ub2c8\ub2e4.\n\ud655\uc778\ubc84\ud2bc\uc744 \ub204\ub974\uc2dc\uba74 \uad6c\uae00\ud50c\ub808\uc774\ub85c \uc774\ub3d9\ud569\ub2c8\ub2e4",
                "ispmobile"
        );

        // 페이나우 처리
        String marketLink = "market://details?id=com.lguplus.paynow";
        String marketMsg = "\ud398\uc774\ub098\uc6b0 \uc571 \uc124\uce58\uac00 \ud544\uc694\ud569\ub2c8\ub2e4.\n\ud655\uc778\ubc84\ud2bc\uc744 \ub204\ub974\uc2dc\uba74 \uad6c\uae00\ud50c\ub808\uc774\ub85c \uc774\ub3d9\ud569\ub2c8\ub2e4";

        // The two pay handlers share the same market link and message and differ only in the
        // scheme they match.
        BrowserUrlHandler paynowHandler = new BrowserUrlHandler(marketLink, marketMsg, "lguthepay-xpay");

        // 페이나우 백업
        BrowserUrlHandler paynowBackupHandler = new BrowserUrlHandler(marketLink, marketMsg, "lguthepay");


        IntentUrlHandler intentHandler = new IntentUrlHandler();
        MarketUrlHandler marketHandler = new MarketUrlHandler();

        SocialLinkHandler socialLinkHandler = new SocialLinkHandler();

        ExternalPopupHandler externalPopupHandler = new ExternalPopupHandler();

        NidLoginHandler nidLoginHandler = new NidLoginHandler();

        AppendParamsHandler appendParamsHandler = new AppendParamsHandler();

        SettingsLinkHandler settingsLinkHandler = new SettingsLinkHandler();

        // 스킴 핸들러
        urlRouter.addHandler(intentHandler);
        // The intent and market handlers are registered before the app-specific ones.
        urlRouter.addHandler(marketHandler);
        urlRouter.addHandler(ecreditHandler);
        urlRouter.addHandler(ispHandler);
        urlRouter.addHandler(paynowHandler);
        urlRouter.addHandler(paynowBackupHandler);
        urlRouter.addHandler(socialLinkHandler);
        urlRouter.addHandler(externalPopupHandler);
        urlRouter.addHandler(nidLoginHandler);
        urlRouter.addHandler(settingsLinkHandler);

        // URL 파라미터 처리 예외 핸들러는 마지막에 위치
        urlRouter.addHandler(appendParamsHandler);
    }

    @Override
    protected boolean handleCustomScheme(final WebView view, final Uri uri,
                                         final String dataString, final String scheme, final String host) {
        // The network check runs before any app launch. When offline, nothing is launched and the
        // method falls through to return true.
        if(NetworkChecker.getInstance().checkNetworkAndNotify()) {
            /*간편결제 안심클릭 예외처리*/
            if (dataString != null &&
                    (dataString.contains("vguard") ||
                            dataString.contains("ansimclick") ||
                            dataString.contains("mpocketansimclick") ||
                            dataString.contains("droidxantivirus") ||
                            dataString.contains("smhyundaiansimclick") ||
                            dataString.contains("smshinhanansimclick") ||
                            dataString.contains("smshinhancardusim") ||
                            dataString.contains("smartwall") ||
                            dataString.contains("appfree") ||
                            dataString.contains("v3mobile") ||
                            dataString.contains("appcardansimclick") ||
                            dataString.contains("mvaccine") ||
                            dataString.contains("shinhan-sr-ansimclick")
                    )) {

                //android Intent 사용
                return launchIntentUrl(view, uri.toString());

            } else {
                // All other schemes go to the router, and its return value becomes this method's
                // result.
                return urlRouter.route(uri);
            }
        }

        // Reached only when offline. Returns the same value as a successful launch.
        return true;
    }

    /**
     * android Intent
     * @return : 호출한 앱이 설치되어 있지 않을 때 false 리턴
     */
    public boolean launchIntentUrl(WebView view, String url) {
        Intent intent;
        // Parsing happens before the scheme check, so a malformed URL of any scheme returns false.
        try {
            //initializing the Parsing of the URL for Intents
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return false;
        }

        try {
            // A URL not starting with "intent" is opened as a plain ACTION_VIEW of the original
            // string, with no resolve check.
            if (!url.startsWith("intent")) {
                Uri uri = Uri.parse(url);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(viewIntent);

                return true;
            } else if (view.getContext().getPackageManager().resolveActivity(intent, 0) == null) {

                //there is no app for schemeUrl
                String packageName = intent.getPackage();
                // With no package in the URL there is nowhere to send the user, so true is
                // returned without launching anything.
                if (packageName == null) {
                    return true;
                }

                // 플레이스토어 앱 상세 페이지로 이동
                Uri marketLink = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketLink);
                view.getContext().startActivity(marketIntent);

                return true;
            } else {
                // The intent is limited to browsable activities, and its component is cleared so
                // the system resolves it by its action, data and categories rather than by a
                // component named in the URL.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);

                // startActivityIfNeeded is called on the current activity with request code -1, so
                // no result is expected. If no activity is found, the method returns false.
                try {
                    // 딥링크
                    NbApplication.getInstance().getCurrentActivity().startActivityIfNeeded(intent, -1);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Cancels the pending hide, so the runnable only fires when a page is still loading two
        // seconds after it started.
        handler.removeCallbacks(hideProgressRunnable);

        // 로그아웃 URL감지
        Uri uri = Uri.parse(url);
        String urlPath = uri.getPath();

        // The logout path must match exactly. When it does, the app-side logout runs after the
        // page reports finished.
        if(urlPath != null && urlPath.equals(UrlConfig.getLogoutPath())) {
            NbApplication.getInstance().logout();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The listener is told about the page before the base class handles it.
        pageListener.PageStart(view, url);
        super.onPageStarted(view, url, favicon);

        // Saved for hideProgressRunnable, which is posted 2000 ms later on the line below.
        this.currentView = view;

        // 2초 후 로딩 표시 해제
        handler.postDelayed(hideProgressRunnable, 2000);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        // The listener gets the error code after the base class has handled it.
        pageListener.ReceivedError(webView, errorCode);
    }

    /**
     * HTTP 에러 응답 수신 시 상태 코드를 로그로 남긴다.
     * @param view
     * @param request
     * @param errorResponse
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // WebResourceResponse.getStatusCode needs API 21, so older devices skip the log.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.e("onReceivedHttpError => errorSatusCode: " + errorResponse.getStatusCode());
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }


}
