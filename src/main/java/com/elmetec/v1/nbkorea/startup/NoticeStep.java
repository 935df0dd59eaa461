/*
 * First step of the confirm flow: shows the permission notice dialog and completes when the user
 * accepts it. Acceptance is saved in the preferences, so on later launches the step completes at
 * once without a dialog.
 */
package com.elmetec.v1.nbkorea.startup;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.elmetec.v1.nbkorea.app.AppPreferences;
import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.dialog.PermissionDialogHelper;
import elmetec.lib.common.ButtonDialogFragment.ActionListener;
import elmetec.lib.controller.BaseController;
import elmetec.lib.controller.Initializable;

public class NoticeStep extends BaseController {
  private AppPreferences appSettings;

  @Override
  protected void execute() {
    // The current activity must be an AppCompatActivity, because the dialog needs its support
    // fragment manager.
    AppCompatActivity activity = (AppCompatActivity)NbApplication.getInstance().getCurrentActivity();
    appSettings = NbApplication.getInstance().getPreferences();

    if (appSettings.isPermissionPopup()) {
      complete();
    } else {
      ActionListener listener = new ActionListener() {
        @Override
        public void onPositive(DialogFragment dialog, int id) {
          // Saved before completing so that the notice is not shown again.
          appSettings.setPermissionPopup(true);
          dialog.dismiss();

          complete();
        }

        @Override
        public void onNegative(DialogFragment dialog, int id) {

        }
      };

      PermissionDialogHelper.showPermissionDialog(listener, activity.getSupportFragmentManager());
    }
  }

  public void setCompletionListener(Initializable initializer) {
    this.initializer = initializer;
  }

  @Override
  protected void complete() {
    // In ConfirmFlow the initializer is PushConfirmStep, so this report has chainMode true and the
    // push prompt follows.
    boolean chainMode = initializer != null;

    if (navigator != null) {
      navigator.navigate(NoticeStep.this, chainMode);
    }

    if (chainMode) {
      initializer.attach(context, navigator);
    }
  }
}
