/*
 * Exposes isPageOverlay to page JavaScript through @JavascriptInterface and forwards the flag to
 * the listener given at construction. JavaScript interface methods run on the WebView's bridge
 * thread, so the listener is not called on the UI thread.
 */
package com.elmetec.v1.nbkorea.web;

import android.webkit.JavascriptInterface;

public class PageOverlayBridge {
	
	private PageOverlayListener listener;
	
	public PageOverlayBridge(PageOverlayListener listener) {
		this.listener = listener;
	}
	
	@JavascriptInterface
	public void isPageOverlay(boolean status) {
		listener.isPageOverlay(status);
	}

}
