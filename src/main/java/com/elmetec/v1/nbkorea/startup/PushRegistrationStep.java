/*
 * Registers the device with FingerPush and turns the reply code into a RegistrationResult. The
 * success and error callbacks both go through handleResult and then complete, so the chain moves
 * on whatever the outcome. The result stays null until a callback arrives.
 */
package com.elmetec.v1.nbkorea.startup;

import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;
import com.elmetec.v1.nbkorea.app.NbApplication;

import org.json.JSONObject;

import elmetec.lib.controller.BaseController;
import elmetec.lib.controller.Initializable;

public class PushRegistrationStep extends BaseController {
  private RegistrationResult result;

  /**
   * 200 or 201 mean success: FingerPush init is recorded in the preferences and the app registers
   * its other push token. 504 maps to Already, and every other code, including those passed by
   * onError, maps to FAIL.
   */
  private void handleResult(String resultCode, String resultMessage) {
    if (resultCode.equals("200") || resultCode.equals("201")) {
      NbApplication.getInstance().getPreferences().setFingerPushInit(true);
      result = RegistrationResult.SUCCESS;

      // other token registration
      NbApplication.getInstance().registerWisePushToken();

    } else if (resultCode.equals("504")) {
      result = RegistrationResult.Already;
    } else {
      result = RegistrationResult.FAIL;
    }
  }

  @Override
  protected void execute() {
    FingerPushManager.getInstance(context).setDevice(new NetworkUtility.ObjectListener() {
      @Override
      public void onComplete(String resultCode, String resultMessage, JSONObject jsonResult) {
        handleResult(resultCode, resultMessage);
        complete();
      }

      @Override
      public void onError(String resultCode, String resultMessage) {
        handleResult(resultCode, resultMessage);
        complete();
      }
    });
  }

  public void setCompletionListener(Initializable initializer) {
    this.initializer = initializer;
  }

  @Override
  protected void complete() {
    boolean chainMode = initializer != null;

    if (navigator != null) {
      navigator.navigate(PushRegistrationStep.this, chainMode);
    }

    if (chainMode) {
      initializer.attach(context, navigator);
    }
  }

  /**
   * Returned as Object; PushFlow casts it back to RegistrationResult.
   */
  public Object getResult() {
    return result;
  }

  public enum RegistrationResult {
    SUCCESS, Already, FAIL
  }
}
