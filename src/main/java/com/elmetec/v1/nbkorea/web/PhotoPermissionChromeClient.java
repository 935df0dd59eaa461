/*
 * Chrome client for the main web view. On construction it passes the permission_photo_request
 * string to WebChromeHandler's setPermissionMessage. onCreateWindow only defers to the base class.
 */
package com.elmetec.v1.nbkorea.web;

import android.content.Context;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.elmetec.v1.nbkorea.R;

import elmetec.lib.webview.WebChromeHandler;

/**
 * 웹뷰에서 사진 업로드 권한 메시지를 적용하는 클라이언트
 *
 */
public class PhotoPermissionChromeClient extends WebChromeHandler {

	public PhotoPermissionChromeClient(WebView view, AppCompatActivity activity) {
		super(view, activity);
		// The message is read from the view's context once, at construction, so the text stays
		// fixed for the life of this client.
		applyPermissionMessage(view.getContext());
	}

	/**
	 * 사진 업로드 권한 메시지 적용
	 * @param context
	 */
	private void applyPermissionMessage(Context context) {
		setPermissionMessage(context.getResources().getString(R.string.permission_photo_request));
	}
	
	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
			Message resultMsg) {
		// Returns the base class result unchanged, so window creation behaves exactly as in
		// WebChromeHandler.
		return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
	}

}
