/*
 * Drives the launch checks as one chain: StartupChecker, AppVerificationStep, ConfigDataStep and
 * WebAuthStep, each linked to the next in the constructor. Every step reports to navigate, which
 * copies that step's result into this flow's fields. When a report has chainMode false, the
 * SplashCheckListener is called and reads the state through the getters. Rooting and verification
 * states start as success values and keep them until their step reports.
 */
package com.elmetec.v1.nbkorea.startup;

import android.content.Context;

import com.elmetec.v1.nbkorea.app.AppChecker;
import com.elmetec.v1.nbkorea.web.AutoLoginWebView;

import java.util.HashMap;

import elmetec.lib.controller.BaseController;
import elmetec.lib.controller.Navigator;

public class LaunchFlow extends Navigator {
  private StartupChecker rootingStep;
  private AppVerificationStep appVerificationStep;
  private ConfigDataStep configStep;
  private WebAuthStep webStep;

  private AppChecker.AppCheckResult rootingState = AppChecker.AppCheckResult.ROOTING_CHECK_SUCCESS;
  private AppChecker.AppCheckResult appVerificationState = AppChecker.AppCheckResult.APP_VERIFICATION_CHECK_SUCCESS;
  private HashMap versionInfo;
  private HashMap splashInfo;
  /**
   * Null until WebAuthStep reports.
   */
  AutoLoginWebView.AutoLoginResult webState;

  private SplashCheckListener listener;

  public LaunchFlow(Context context, SplashCheckListener listener) {
    super(context);
    this.listener = listener;

    rootingStep = new StartupChecker();
    appVerificationStep = new AppVerificationStep(context);
    webStep = new WebAuthStep();
    configStep = new ConfigDataStep();

    // linking
    rootingStep.setResultListener(appVerificationStep);
    appVerificationStep.setCompletionListener(configStep);
    configStep.setCompletionListener(webStep);
  }

  public void start() {
    rootingStep.attach(context, this);
  }

  @Override
  public void navigate(BaseController controller, boolean chainMode) {
    if (controller instanceof StartupChecker) {
      rootingState = (AppChecker.AppCheckResult) ((StartupChecker) controller).getRootingResult();
    }

    if (controller instanceof AppVerificationStep) {
      appVerificationState = (AppChecker.AppCheckResult)((AppVerificationStep) controller).getResult();
    }

    if (controller instanceof ConfigDataStep) {
      versionInfo = (HashMap) ((ConfigDataStep) controller).getVersionInfo();
      splashInfo = (HashMap) ((ConfigDataStep) controller).getSplashInfo();
    }

    if (controller instanceof WebAuthStep) {
      webState = (AutoLoginWebView.AutoLoginResult) ((WebAuthStep) controller).getResult();
    }

    // WebAuthStep has no follower and reports with chainMode false, as does AppVerificationStep on
    // a failed check. In that early case the listener runs before the config and web steps, so
    // their fields stay unset.
    if (!chainMode && listener != null) {
      listener.onCheckFinished(this);
    }
  }

  public interface SplashCheckListener {
    public void onCheckFinished(LaunchFlow navigator);
  }

  public AppChecker.AppCheckResult getRootingState() {
    return rootingState;
  }
  public AppChecker.AppCheckResult getAppVerificationState() {
    return appVerificationState;
  }

  /**
   * Never returns null: a missing or failed version response gives a new empty map, so callers can
   * call get without a null check.
   */
  public HashMap getVersionInfo() {
    return versionInfo != null ? versionInfo : new HashMap();
  }

  public HashMap getSplashInfo() {
    return splashInfo != null ? splashInfo : new HashMap();
  }

  public AutoLoginWebView.AutoLoginResult getWebState() {
    return webState;
  }
}
