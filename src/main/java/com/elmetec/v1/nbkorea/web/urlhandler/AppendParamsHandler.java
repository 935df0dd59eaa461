/*
 * Rewrites web view navigations to the two configured hosts so that each URL carries the AP and
 * DType query parameters, then loads the rewritten URL and claims the navigation. When both
 * parameters are already present, appendAuthParams returns the URL unchanged and handle returns
 * false, so a URL that already has them is not loaded a second time.
 */
package com.elmetec.v1.nbkorea.web.urlhandler;

import android.net.Uri;
import android.webkit.WebView;

import com.elmetec.v1.nbkorea.UrlConfig;

import elmetec.lib.webview.callback.UrlHandler;
import elmetec.lib.webview.urlhandler.UrlRouter;

public class AppendParamsHandler implements UrlHandler {

	@Override
	public boolean handle(UrlRouter request) {
		final String url = request.getUrl();
		return loadAppendedUrl(request.getWebView(), url);
	}

	private boolean loadAppendedUrl(WebView webView, String url) {

		// ap=Y^dtype=A^ 관련 부분 삭제
		String originalBaseUrl = url.replace("ap=Y^dtype=A^", "");

		String appendedUrl = appendAuthParams(originalBaseUrl);
		// Returning false for an unchanged URL leaves the navigation to the web view.
		if (!appendedUrl.equals(originalBaseUrl)) {
			webView.loadUrl(appendedUrl);
			return true;
		}
		return false;
	}

	// Adds the AP and DType query parameters to URLs of the app's own hosts
	public static String appendAuthParams(String url) {

		Uri urlUri = Uri.parse(url);

		// The parameters go into the query, before any fragment, which stays at the end.
		if (urlUri.getEncodedFragment() != null) {
			int fragmentStart = url.indexOf('#');
			return appendAuthParams(url.substring(0, fragmentStart)) + url.substring(fragmentStart);
		}

		String urlAddparams = null;

		// The host is compared exactly, so a URL with no host, such as a relative or opaque one,
		// falls through and is returned unchanged.
		if (UrlConfig.getMobileHostName().equals(urlUri.getHost())) {
			urlAddparams = url;

			if (urlUri.getQuery() != null) {
				if (!urlUri.getBooleanQueryParameter("AP", false)) {
					urlAddparams += "&AP=Y";
				}
				if (!urlUri.getBooleanQueryParameter("DType", false)) {
					urlAddparams += "&DType=A";
				}
				return urlAddparams;
			} else {
				return url + "?AP=Y&DType=A";
			}
		} else if (UrlConfig.getWebHostName().equals(urlUri.getHost())) {
			urlAddparams = url;

			if (urlUri.getQuery() != null) {
				if (!urlUri.getBooleanQueryParameter("AP", false)) {
					urlAddparams += "&AP=Y";
				}
				if (!urlUri.getBooleanQueryParameter("DType", false)) {
					urlAddparams += "&DType=A";
				}
				return urlAddparams;
			} else {
				return url + "?AP=Y&DType=A";
			}
		}

		return url;
	}

}
