/*
 * A handler reads the current URL from the UrlRouter and returns whether it consumed it.
 */
package elmetec.lib.webview.callback;

import elmetec.lib.webview.urlhandler.UrlRouter;

public interface UrlHandler {
    boolean handle(UrlRouter urlRouter);
}
