/*
 * Opens SettingActivity when the routed URL's path equals the configured app-settings path,
 * returning true so the web view does not load it; any other path, or a null path, returns false.
 */
package com.elmetec.v1.nbkorea.web.urlhandler;

import android.content.Intent;
import android.webkit.WebView;

import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.activity.SettingActivity;

import elmetec.lib.webview.callback.UrlHandler;
import elmetec.lib.webview.urlhandler.UrlRouter;

public class SettingsLinkHandler implements UrlHandler
{
	@Override
	public boolean handle(UrlRouter request) {
		// The path is compared, not the whole URL from getUrl.
		final String path = request.getPath();
		return handleSettingsLink(request.getWebView(), path);
	}

	private boolean handleSettingsLink(WebView webView, String path)
	{
		// The host is not checked, so the same path on any site matches.
		if (path != null && path.equals(UrlConfig.getAppSettingsPath())) {
			Intent intent = new Intent(webView.getContext(), SettingActivity.class);
			webView.getContext().startActivity(intent);
			return true;
		}
		return false;
	}
}
