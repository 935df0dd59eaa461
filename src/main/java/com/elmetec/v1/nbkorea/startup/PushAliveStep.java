/*
 * Tells the FingerPush service whether pushes are on or off for this device, using the flag given
 * at construction. Result codes 200 and 201 mark the step alive and store the flag in the
 * preferences. Any other code, or an error, leaves alive false and the preference unchanged. Both
 * paths complete.
 */
package com.elmetec.v1.nbkorea.startup;

import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;
import com.elmetec.v1.nbkorea.app.NbApplication;

import org.json.JSONObject;

import elmetec.lib.controller.BaseController;

public class PushAliveStep extends BaseController {
  private boolean alive;
  private boolean enabled;

  public PushAliveStep(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  protected void execute() {
    FingerPushManager.getInstance(context).setPushAlive(enabled, new NetworkUtility.ObjectListener() {
        @Override
        public void onComplete(String resultCode, String resultMessage, JSONObject jsonResult) {
          // For example, a code of 201 with enabled false sets alive true and saves push as off.
          if (resultCode.equals("200") || resultCode.equals("201")) {
            alive = true;
            NbApplication.getInstance().getPreferences().setPushOnOff(enabled);
          }

          complete();
        }

        @Override
        public void onError(String resultCode, String resultMessage) {
          complete();
        }
    });
  }

  @Override
  protected void complete() {
    boolean chainMode = initializer != null;

    if (navigator != null) {
      navigator.navigate(PushAliveStep.this, chainMode);
    }

    if (chainMode) {
      initializer.attach(context, navigator);
    }
  }

  /**
   * Boxed Boolean; PushFlow unboxes it in navigate.
   */
  public Object getAlive() {
    return alive;
  }
}
