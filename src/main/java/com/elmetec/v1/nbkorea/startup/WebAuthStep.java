/*
 * Last step of the launch flow. It runs an automatic login through AutoLoginWebView on the current
 * activity and keeps the result that the callback delivers. Network, server and client-data errors
 * log the user out before the step completes. Every other result completes without further action.
 */
package com.elmetec.v1.nbkorea.startup;

import android.app.Activity;

import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.web.AutoLoginWebView;

import elmetec.lib.controller.BaseController;

public class WebAuthStep extends BaseController implements AutoLoginWebView.AutoLoginCallback {
  private AutoLoginWebView webHelper;
  private AutoLoginWebView.AutoLoginResult result;

  @Override
  protected void execute() {
    Activity activity = NbApplication.getInstance().getCurrentActivity();
    webHelper = new AutoLoginWebView(activity);
    webHelper.login(this);
  }

  @Override
  public void onLoginResult(AutoLoginWebView.AutoLoginResult resultCode) {
    // Stored before the switch, so the navigator can read it in every branch.
    result = resultCode;
    switch (resultCode) {
      case AUTO_LOGIN_NETWORK_ERROR:
      case AUTO_LOGIN_SERVER_ERROR:
      case AUTO_LOGIN_CLIENT_DATA_ERROR:
        // 통신장애, 서버오류, 클라이언트 사용자정보 오류: 로그아웃처리
        NbApplication.getInstance().logout();
        break;
      default:
        break;
    }

    complete();
  }

  @Override
  protected void complete() {
    // LaunchFlow sets no follower for this step, so there the report ends the chain and calls its
    // listener.
    boolean chainMode = initializer != null;

    if (navigator != null) {
      navigator.navigate(WebAuthStep.this, chainMode);
    }

    if (chainMode) {
      initializer.attach(context, navigator);
    }
  }

  public Object getResult() {
    return result;
  }
}
