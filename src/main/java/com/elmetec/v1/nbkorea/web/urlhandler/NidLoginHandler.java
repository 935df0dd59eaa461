package com.elmetec.v1.nbkorea.web.urlhandler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.apache.commons.lang3.StringUtils;

import elmetec.lib.webview.callback.UrlHandler;
import elmetec.lib.webview.urlhandler.UrlRouter;

public class NidLoginHandler implements UrlHandler
{
	@Override
	public boolean handle(UrlRouter request) {
		final String url = request.getUrl();
		return handleNidLogin(request.getWebView(), url);
	}

	private boolean handleNidLogin(WebView webView, String url){

		try {
			Uri uri = Uri.parse(url);

			final String scheme = uri.getScheme();
			final String authority = uri.getAuthority();

			// The comparison is case-sensitive, and a URL with no scheme throws here and returns
			// false through the catch.
			if (!scheme.equals("nidlogin") || !authority.equals("access.naver.com")) { //네이버 로그인
				return false;
			}

			Context context = webView.getContext();

			String session = uri.getQueryParameter("session");
			// A URL without a session value is consumed with true, but nothing is launched.
			if (StringUtils.isEmpty(session)) {
				return true;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

}
