/*
 * Asks the user once whether to receive push messages, then runs PushFlow to register the device
 * and apply the choice. The preference is marked as checked as soon as the user answers. Later
 * launches therefore skip both the dialog and the push setup, and complete with confirmed still
 * false.
 */
package com.elmetec.v1.nbkorea.startup;

import android.app.Activity;
import android.content.Context;

import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.app.AppPreferences;
import com.elmetec.v1.nbkorea.app.NbApplication;

import elmetec.lib.common.ConfirmDialog;
import elmetec.lib.controller.BaseController;

public class PushConfirmStep extends BaseController {
  private AppPreferences appSettings;
  private boolean confirmed;

  /**
   * Completes this step from the PushFlow callback. confirmed is whether the on/off call
   * succeeded, not the user's answer: a No answer that the server accepts still gives true.
   */
  private void startPushSetup(Context context, boolean pushOnOff) {
    PushFlow pushFlow = new PushFlow(context, pushOnOff, new PushFlow.PushSettingCallback() {
      @Override
      public void stepFinish(PushFlow navigator) {
        confirmed = navigator.isPushAlive();

        complete();
      }
    });

    pushFlow.start();
  }

  @Override
  protected void execute() {
    Activity activity = NbApplication.getInstance().getCurrentActivity();
    appSettings = NbApplication.getInstance().getPreferences();

    if (appSettings.isUserPushCheck()) {
      // 이미 확인된 설정 사용
      complete();
    } else {
      ConfirmDialog confirmDialog = new ConfirmDialog(activity, null);
      confirmDialog.showWithId(ConfirmDialog.DialogType.YES_NO, new ConfirmDialog.ResultListener() {
        @Override
        public void onResult(ConfirmDialog.ButtonResult result) {
          // Marked before push setup starts, so the question is not asked again even if setup
          // fails.
          appSettings.setUserPushCheck(true);

          // YES turns pushes on and any other button turns them off; the inherited context is
          // passed, not the activity.
          startPushSetup(context, result == ConfirmDialog.ButtonResult.YES);
        }
      }, R.string.pushConfirm);
    }
  }

  @Override
  protected void complete() {
    boolean chainMode = initializer != null;

    if (navigator != null) {
      navigator.navigate(PushConfirmStep.this, chainMode);
    }

    if (chainMode) {
      initializer.attach(context, navigator);
    }
  }

  public Object getConfirmed() {
    return confirmed;
  }

}
