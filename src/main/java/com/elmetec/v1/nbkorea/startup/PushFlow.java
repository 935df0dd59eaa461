/*
 * Chains PushRegistrationStep and PushAliveStep: registration first, then the alive call with the
 * on/off flag from the constructor. Registration completes on every outcome, so the alive step
 * always runs. navigate stores each step's result. PushAliveStep has no follower, so its report
 * has chainMode false and triggers the PushSettingCallback.
 */
package com.elmetec.v1.nbkorea.startup;

import android.content.Context;

import elmetec.lib.controller.BaseController;
import elmetec.lib.controller.Navigator;

public class PushFlow extends Navigator {
  private PushRegistrationStep.RegistrationResult registrationResult;
  private boolean pushAlive; // setPushAlive
  private PushSettingCallback listener;

  private PushRegistrationStep registrationStep;
  private PushAliveStep aliveStep;

  public PushFlow(Context context, boolean pushOnOff, PushSettingCallback listener) {
    super(context);
    this.listener = listener;

    registrationStep = new PushRegistrationStep();
    aliveStep = new PushAliveStep(pushOnOff);

    // linking
    registrationStep.setCompletionListener(aliveStep);
  }

  public void start() {
    registrationStep.attach(context, this);
  }

  @Override
  public void navigate(BaseController controller, boolean chainMode) {
    if (controller instanceof PushRegistrationStep) {
      registrationResult = (PushRegistrationStep.RegistrationResult)((PushRegistrationStep) controller).getResult();
    }

    if (controller instanceof PushAliveStep) {
      // getAlive returns a boxed Boolean, unboxed by this cast.
      pushAlive = (boolean)((PushAliveStep) controller).getAlive();
    }

    // Only the alive step's report reaches this call, so the callback fires after both results are
    // stored.
    if (!chainMode && listener != null) {
      listener.stepFinish(this);
    }
  }

  public interface PushSettingCallback {
    void stepFinish(PushFlow navigator);
  }

  public boolean isPushAlive() {
    return pushAlive;
  }

  public PushRegistrationStep.RegistrationResult getRegistrationResult() {
    return registrationResult;
  }
}
