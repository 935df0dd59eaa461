/*
 * Startup step that sends the app's hash key, taken from AppChecker, to the verification endpoint
 * and records the outcome in result, which starts as success. API errors, a missing key and a
 * passed check all go through complete(), which reports to the navigator and then attaches the
 * next linked step. A failed check instead reports with chainMode false and returns, so the chain
 * ends at this step.
 */
package com.elmetec.v1.nbkorea.startup;

import android.content.Context;

import com.elmetec.v1.nbkorea.api.request.ApiRequests;
import com.elmetec.v1.nbkorea.app.AppChecker;
import com.elmetec.v1.nbkorea.data.Verification;

import java.util.HashMap;

import elmetec.lib.controller.BaseController;
import elmetec.lib.controller.Initializable;
import elmetec.lib.network.ResponseCallback;

public class AppVerificationStep extends BaseController {
  private AppChecker hashKeyProvider;
  /**
   * Constructor context, used to read the hash key. The inherited context field is the one passed
   * on when the next step is attached.
   */
  private Context context2;
  private AppChecker.AppCheckResult result = AppChecker.AppCheckResult.APP_VERIFICATION_CHECK_SUCCESS;

  public AppVerificationStep(Context context) {
    this.context2 = context;
    hashKeyProvider = new AppChecker();
  }

  /**
   * Records an API error but still completes, so the chain moves on with the error stored for the
   * navigator.
   */
  private void failWithApiError() {
    result = AppChecker.AppCheckResult.APP_VERIFICATION_API_ERROR;

    complete();
  }

  @Override
  protected void execute() {
    // 릴리스 빌드에서만 앱 검증
    if ("release".equals("release")) {
      String hashKey = hashKeyProvider.getHashKey(context2);

      // An empty or null hash key counts as an API error and no request is sent.
      if (hashKey != null && !hashKey.equals("")) {
        Verification verification = new Verification();
        verification.setAppHashKey(hashKey);

        ApiRequests.verify(verification, new ResponseCallback() {
          @Override
          public void error(Throwable throwable) {
            throwable.getStackTrace();
            failWithApiError();
          }

          @Override
          public void setResponse(Object response) {
            try {
              // A response that is not a map of strings throws here or on the get below; the catch
              // turns that into an API error.
              HashMap<String, String> data = (HashMap<String, String>) response;
              String resultCode = data.get("resultCode");

              // resultCode "0" means the call itself worked. checkCode "Y" then leaves result as
              // success, and any other checkCode, including null, is a failed check.
              if (resultCode != null && resultCode.equals("0")) {
                // api 결과 성공
                String checkCode = data.get("checkCode");

                if ("Y".equals(checkCode)) {
                  // 앱검증 성공
                } else {
                  // 앱검증 실패
                  result = AppChecker.AppCheckResult.APP_VERIFICATION_CHECK_FAIL;
                  // Skips complete(), so the next step is never attached and the navigator treats
                  // this report as the end.
                  navigator.navigate(AppVerificationStep.this, false);

                  return;
                }
              } else {
                // api 결과 실패
                result = AppChecker.AppCheckResult.APP_VERIFICATION_API_ERROR;
              }

              complete();
            } catch (Exception ce) {
              ce.printStackTrace();
              failWithApiError();
            }
          }
        });
      } else {
        failWithApiError();
      }
    } else {
      // 검증 없이 성공 처리
      complete();
    }
  }

  /**
   * Stores the inherited initializer that complete() attaches after reporting; LaunchFlow links
   * ConfigDataStep here.
   */
  public void setCompletionListener(Initializable initializer) {
    this.initializer = initializer;
  }

  @Override
  protected void complete() {
    // Without an initializer this is the last step, and the report tells the navigator so.
    boolean chainMode = initializer != null;

    if (navigator != null) {
      navigator.navigate(AppVerificationStep.this, chainMode);
    }

    if (chainMode) {
      initializer.attach(context, navigator);
    }
  }

  public Object getResult() {
    return result;
  }

}
