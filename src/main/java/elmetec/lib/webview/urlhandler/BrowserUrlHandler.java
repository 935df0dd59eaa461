/*
 * Opens a URL in an external app through a browsable VIEW intent, but only when the router's
 * scheme equals the scheme given at construction. UrlRouter calls handle, which reads the context,
 * URL and scheme from the router. If no activity accepts the intent, a confirm dialog showing the
 * stored title appears. On confirm, ConfirmCallback reopens the url stored at construction.
 */
package elmetec.lib.webview.urlhandler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import elmetec.lib.common.ConfirmDialog;
import elmetec.lib.webview.callback.UrlHandler;

public class BrowserUrlHandler implements UrlHandler {
    private String scheme;
    private String title;
    String url;


    private BrowserUrlHandler() {
    }

    public BrowserUrlHandler(String url, String title, String scheme) {
        this.url = url;
        this.title = title;
        this.scheme = scheme;
    }

    /**
     * This is package-visible so ConfirmCallback can reuse it. EXTRA_APPLICATION_ID sends this
     * app's package name along with the intent.
     */
    final void openInBrowser(Context context, Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);

        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

        context.startActivity(intent);
    }

    private boolean handleUrl(Context context, String url, String scheme) {
        // Any other scheme returns false so the router moves on to its next handler. The
        // comparison is case-sensitive.
        if (!this.scheme.equals(scheme)) {
            return false;
        }

        try {
            openInBrowser(context, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // No app can open the link: ask whether to open the configured fallback URL instead
            ConfirmDialog confirmDialog = new ConfirmDialog((Activity) context, "");
            confirmDialog.show(ConfirmDialog.DialogType.CONFIRM_CANCEL, ConfirmCallback.create(this, context), this.title);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even when opening failed, so no later handler gets a matching URL.
        return true;
    }


    @Override
    public boolean handle(UrlRouter urlRouter) {
        Context context = urlRouter.getContext();
        String url = urlRouter.getUrl();
        String scheme = urlRouter.getScheme();

        return handleUrl(context, url, scheme);
    }

}
