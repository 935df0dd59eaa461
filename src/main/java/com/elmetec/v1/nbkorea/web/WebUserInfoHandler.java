/*
 * Receives the user-info cookie value through UserInfoListener, parses it into a UserInfo and
 * updates the app's current user. The update happens only when the web view is showing the mobile
 * host. Parsing strips the outer quotes, undoes Java-style escapes and maps the rest with Gson.
 * Any failure is logged, and the stored user is left unchanged.
 */
package com.elmetec.v1.nbkorea.web;

import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.elmetec.v1.nbkorea.UrlConfig;
import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.data.UserInfo;

import elmetec.lib.webview.listener.UserInfoListener;

import org.apache.commons.text.StringEscapeUtils;

/**
 * 웹 유저정보 처리기
 *
 */
public class WebUserInfoHandler implements UserInfoListener {

	/**
	 * 회원정보 파싱
	 * @param userSingleJson
	 * 따옴표로 감싸진 단일 유저 JSON
	 * @return UserInfo 객체
	 */
	public static UserInfo parseUserInfo(String userSingleJson) {
		if(userSingleJson == null) {
			return null;
		}
		
		try {
			// Takes the text between the first and last double quote. For example, "{\"id\":1}"
			// gives firstIndex 1 and lastIndex at the closing quote, so the inner text is
			// {\"id\":1}. A value with no quote gives 0 and -1, the substring throws, and null is
			// returned.
			int firstIndex = userSingleJson.indexOf("\"") + 1;
			int lastIndex = userSingleJson.lastIndexOf("\"");
			String userJson = userSingleJson.substring(firstIndex, lastIndex);
			
			// Turns escaped quotes such as \" back into plain ones, so {\"id\":1} becomes {"id":1}
			// before Gson reads it.
			userJson = StringEscapeUtils.unescapeJava(userJson);
            Gson gson = new Gson();
            return gson.fromJson(userJson, UserInfo.class);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public String getUserInfoCookieName() {
		return UrlConfig.getUserInfoCookieName();
	}

	@Override
	public void saveUserInfo(WebView wv, String userInfo, String url) {
		try{
			Uri nowUri = Uri.parse(wv.getUrl());

			// The host comparison ignores case. User info from any other host is dropped.
			if(!UrlConfig.getMobileHostName().equalsIgnoreCase(nowUri.getHost())) {
				return;
			}

			UserInfo loginUser = parseUserInfo(userInfo);
			// Casts the web view's application context to NbApplication; an exception from the
			// cast is caught below.
			NbApplication app = ((NbApplication) wv.getContext().getApplicationContext());


			// A null parse result leaves the stored user as it was.
			if(loginUser != null) {
				app.updateUser(loginUser);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
