package com.elmetec.v1.nbkorea.web.urlhandler;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import elmetec.lib.webview.callback.UrlHandler;
import elmetec.lib.webview.urlhandler.UrlRouter;

public class ExternalPopupHandler implements UrlHandler
{

	@Override
	public boolean handle(UrlRouter request) {
		final String url = request.getUrl();
		return handleExternalPopup(request.getWebView(), url);
	}

	// 외부 링크 이동 처리 (사이트 링크 접속)
	private boolean handleExternalPopup(WebView webView, String url) {
		try {
			Uri uri = Uri.parse(url);

			final String scheme = uri.getScheme();
			final String authority = uri.getAuthority();
			final String queryUrl= uri.getQueryParameter("url"); //외부 URL

			// The scheme matches "NBKorea" in any case; the web view may hand it over in lowercase.
			if (!scheme.equalsIgnoreCase("NBKorea") || !authority.equals("externalpop")) {
				return false;
			}

			// A missing url parameter makes Uri.parse throw, which also ends in false.
			Uri targetUri = Uri.parse(queryUrl);
			String targetScheme = targetUri.getScheme();
			// Targets that are not http or https are consumed: true is returned and nothing is
			// opened, e.g. for url=javascript:x.
			if (!"http".equalsIgnoreCase(targetScheme) && !"https".equalsIgnoreCase(targetScheme)) {
				return true;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(targetUri);

			webView.getContext().startActivity(intent);

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
