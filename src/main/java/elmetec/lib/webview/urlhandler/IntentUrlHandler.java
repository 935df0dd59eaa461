/*
 * Handles intent-scheme URLs. It parses the URL into an Intent and then starts either a plain
 * browsable view of the intent's data or a store page for the package the intent names. Every
 * intent-scheme URL is reported as handled, even when parsing or starting fails, because
 * exceptions are only logged.
 */
package elmetec.lib.webview.urlhandler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import elmetec.lib.webview.callback.UrlHandler;

public class IntentUrlHandler implements UrlHandler {
    @Override
    public boolean handle(UrlRouter urlRouter) {
        Context context = urlRouter.getContext();
        String url = urlRouter.getUrl();
        String scheme = urlRouter.getScheme();

        return handleIntent(context, url, scheme);
    }

    private boolean handleIntent(Context context, String url, String scheme) {
        try {
            if (!scheme.equals("intent")) {
                return false;
            }

            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);

            if (resolveInfo == null) {
                // No installed activity can take the intent and no package is named, so the URL is
                // consumed without doing anything.
                if (intent.getPackage() == null) {
                    return true;
                }

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+intent.getPackage()));
            } else {
                // Only the data string carries over; the parsed intent's action, extras and target
                // are dropped.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
