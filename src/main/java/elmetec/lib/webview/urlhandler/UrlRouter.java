/*
 * Keeps an ordered chain of UrlHandlers and offers each Uri to them in order. route stores the Uri
 * so that handlers can read its scheme, path and string form through the getters. The getters also
 * expose the context and WebView given at construction.
 */
package elmetec.lib.webview.urlhandler;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;

import elmetec.lib.webview.callback.UrlHandler;

public class UrlRouter {
    private ArrayList<UrlHandler> handlers = new ArrayList<UrlHandler>();
    private Context context;
    private WebView webView;
    private Uri uri;

    public UrlRouter(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Valid only once route has set uri; before that, uri is null and this throws
     * NullPointerException.
     */
    public String getScheme() {
        return uri.getScheme();
    }

    public void addHandler(UrlHandler urlHandler) {
        this.handlers.add(urlHandler);
    }

    public boolean route(Uri uri) {
        this.uri = uri;
        boolean result = false;

        // Stops at the first handler that consumes the URL
        for (UrlHandler urlHandler : handlers) {
            result = urlHandler.handle(this);

            if (result) {
                break;
            }
        }

        // Returns false when no handler accepts the URL, which includes the case of an empty
        // handler list.
        return result;
    }

    public String getPath() {
        return uri.getPath();
    }

    public String getUrl() {
        return uri.toString();
    }

    public Context getContext() {
        return context;
    }

    public WebView getWebView() {
        return webView;
    }
}
