/*
 * Passes market-scheme URLs unchanged to a VIEW intent and reports them handled; any other scheme
 * returns false.
 */
package elmetec.lib.webview.urlhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import elmetec.lib.webview.callback.UrlHandler;

public class MarketUrlHandler implements UrlHandler {
    @Override
    public boolean handle(UrlRouter urlRouter) {
        Context context = urlRouter.getContext();
        String url = urlRouter.getUrl();
        String scheme = urlRouter.getScheme();

        return handleMarket(context, url, scheme);
    }

    private boolean handleMarket(Context context, String url, String scheme) {
        // Precondition: scheme is non-null, since this check sits outside the try.
        if (!scheme.equals("market")) {
            return false;
        }

        try {
            // A launch failure is only logged, and the URL still counts as handled.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
