/*
 * Startup step that requests version info and the splash image at the same time. It completes once
 * both callbacks have come back, whether each request succeeded or failed. Successful responses
 * are kept as raw maps for the navigator to read, and a failed request leaves its map null.
 */
package com.elmetec.v1.nbkorea.startup;

import com.elmetec.v1.nbkorea.api.request.ApiRequests;

import java.util.HashMap;

import elmetec.lib.controller.BaseController;
import elmetec.lib.controller.Initializable;
import elmetec.lib.network.ResponseCallback;

public class ConfigDataStep extends BaseController {
  private HashMap versionInfo;
  private HashMap splashInfo;
  /**
   * Set on success and on error alike, so a failing request still lets the step finish.
   */
  private boolean versionLoaded = false;
  private boolean splashLoaded = false;

  /**
   * Both flags must be true, so whichever callback sets the second flag is the one that calls
   * complete().
   */
  private void finishIfLoaded() {
    if (versionLoaded && splashLoaded) {
      complete();
    }
  }

  @Override
  protected void execute() {
    ApiRequests.getVersionInfo(new ResponseCallback() {
      @Override
      public void error(Throwable throwable) {
        throwable.getStackTrace();

        versionLoaded = true;
        finishIfLoaded();
      }

      @Override
      public void setResponse(Object response) {
        versionInfo = (HashMap) response;

        versionLoaded = true;
        finishIfLoaded();
      }
    });

    ApiRequests.getSplashImage(new ResponseCallback() {
      @Override
      public void error(Throwable throwable) {
        throwable.getStackTrace();

        splashLoaded = true;
        finishIfLoaded();
      }

      @Override
      public void setResponse(Object response) {
        splashInfo = (HashMap) response;

        splashLoaded = true;
        finishIfLoaded();
      }
    });
  }

  public void setCompletionListener(Initializable initializer) {
    this.initializer = initializer;
  }

  @Override
  protected void complete() {
    // Reports first so the navigator copies both maps before the next step, WebAuthStep in
    // LaunchFlow, is attached.
    boolean chainMode = initializer != null;

    if (navigator != null) {
      navigator.navigate(ConfigDataStep.this, chainMode);
    }

    if (chainMode) {
      initializer.attach(context, navigator);
    }
  }

  public Object getVersionInfo() {
    return versionInfo;
  }

  public Object getSplashInfo() {
    return splashInfo;
  }
}
