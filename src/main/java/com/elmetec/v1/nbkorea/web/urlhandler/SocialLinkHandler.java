/*
 * Hands URLs whose authority contains one of the listed social-media domains to the system with an
 * ACTION_VIEW intent, instead of loading them in the web view.
 */
package com.elmetec.v1.nbkorea.web.urlhandler;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import elmetec.lib.webview.callback.UrlHandler;
import elmetec.lib.webview.urlhandler.UrlRouter;

public class SocialLinkHandler implements UrlHandler
{

	@Override
	public boolean handle(UrlRouter request) {
		final String url = request.getUrl();
		return handleSocialLink(request.getWebView(), url);
	}

	/**
	 * Matched by substring anywhere in the authority, so subdomains such as m.facebook.com match
	 * as well.
	 */
	private static final String[] socialDomains = new String[] {
		"facebook.com",
		"twitter.com",
		"kakao.com",
		"blog.me",
		"instagram.com",
		"youtube.com",
		"blog.naver.com"
	};

	// 외부 링크 이동 처리 (사이트는 따로 처리, 여기서는 공유 링크만 처리)
	private boolean handleSocialLink(WebView webView, String url)
	{
		try {
			Uri uri = Uri.parse(url);
			final String authority = uri.getAuthority();

			for (String domain : socialDomains) {
				// A null authority throws here and the catch returns false; the first matching
				// domain wins.
				if (authority.contains(domain)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));

					webView.getContext().startActivity(intent);

					return true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
