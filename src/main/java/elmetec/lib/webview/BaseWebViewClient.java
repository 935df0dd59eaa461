/*
 * Abstract WebViewClient that runs an ExtendedWebView's loading screen and sends phone and mail
 * links to other apps. onPageStarted shows the lock overlay and progress bar and sets pageLoadOk
 * to true. A main-frame error clears it, and onPageFinished reads it to report failure.
 * onPageFinished also saves cookies, records the URL, clears history on configured paths and
 * notifies the finish listener. URL loads for tel: and mailto: start an activity; every other URL
 * goes to the subclass's handleCustomScheme.
 */
package elmetec.lib.webview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.library.R;

import elmetec.lib.common.CustomToast;
import elmetec.lib.webview.callback.WebPageReceiverErrorListener;
import elmetec.lib.webview.callback.WebProgressFinishListener;

public abstract class BaseWebViewClient extends WebViewClient {

    /**
     * Starts false, so a finish with no matching onPageStarted is reported as a failure; set true
     * in onPageStarted and false by onReceivedError.
     */
    private boolean pageLoadOk;

    @Override
    public void onPageFinished(WebView view, String url) {
        // Unlike onPageStarted, this cast is unchecked, so this client must only be attached to an
        // ExtendedWebView.
        ExtendedWebView extendedWebView = (ExtendedWebView) view;
        // 로딩 실패 화면 처리 부분
        if (!pageLoadOk) {
            // 실패 구현한 부분에 실패화면 노출
            view.setVisibility(View.VISIBLE);

            WebPageReceiverErrorListener receiverErrorListener = extendedWebView.getWebPageReceiverErrorListener();
            if (receiverErrorListener != null) {
                receiverErrorListener.webPageReceiverError(view);
            }
        }

        // Saves cookies to storage: CookieSyncManager before Lollipop, CookieManager.flush from
        // Lollipop on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(view.getContext()).sync();
        } else {
            CookieManager.getInstance().flush();
        }

        extendedWebView.updateUrl(url);

        String urlPath = Uri.parse(url).getPath();
        if (urlPath != null) {
            for (String historyClearPath : extendedWebView.getHistoryClear()) {
                if (urlPath.equals(historyClearPath)) {
                    view.clearHistory();
                    break;
                }
            }
        }

        WebProgressFinishListener progressFinishListener = extendedWebView.getWebProgressFinishListener();
        if (progressFinishListener != null) {
            progressFinishListener.webProgressFinish();
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (view instanceof ExtendedWebView) {
            ExtendedWebView extendedWebView = (ExtendedWebView) view;
            View lockView = extendedWebView.getProgressBarLockView();
            if (lockView != null) {
                lockView.setBackgroundColor(extendedWebView.getLockColor());
                lockView.setClickable(true);
                lockView.setFocusable(true);
            }
            ProgressBar progressBar = extendedWebView.getProgressBar();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        super.onPageStarted(view, url, favicon);
        // Set after super, so each new load starts as successful until an error arrives.
        pageLoadOk = true;
    }

    @Override
    public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
        // onPageFinished는 이 페이지를 실패로 처리함
        pageLoadOk = false;
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Forwards to the legacy overload so subclasses override one method. This overload also fires
     * for subresource failures; only the main page's failures are forwarded.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(final WebView view
            , final WebResourceRequest request, final WebResourceError error) {

        // Subresource failures such as images or scripts return here, so a broken asset does not
        // mark the whole page as failed.
        if (!request.isForMainFrame()) {
            return;
        }
        // 일단 앞에서 호출하도록 한다.
        onReceivedError(
                view
                , error.getErrorCode()
                , error.getDescription().toString()
                , request.getUrl().toString());

    }

    /**
     * ssl 인증 에러 발생시 처리 부분
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Only shows a message; a ClassCastException while building the toast is logged and
        // ignored.
        try {
            new CustomToast(view.getContext()).setMessage(R.string.toast_error_ssl_cert_invalid);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both overloads feed handleUrl so that newer and older WebView versions route URLs the same
     * way.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(view, request.getUrl());
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, Uri.parse(url));
    }

    private boolean handleUrl(WebView webView, Uri uri) {

        boolean override = false;

        String url = uri.toString();
        String host = uri.getHost();
        String path = uri.getPath();

        String scheme = uri.getScheme();
        Intent intent = null;

        Context context = webView.getContext();

        if(url != null && url.startsWith("tel:")) {

            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

        } else if (url != null && url.startsWith("mailto:")) {

            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + url.substring(7)));
        } else {

            override = handleCustomScheme(webView, uri, scheme, host, path);
        }

        if (intent != null) {

            // Needed because the WebView's context may not be an Activity, and starting an
            // activity from one that isn't requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            // Set even when no app handles the intent, so the WebView never tries to load the tel:
            // or mailto: URL itself.
            override = true;
        }

        return override;
    }

    /**
     * Gets every URL that is not tel: or mailto:; return true to consume it, or false to let the
     * WebView load it.
     */
    protected abstract boolean handleCustomScheme(WebView webView, Uri uri
            , String scheme, String host, String path);
}
