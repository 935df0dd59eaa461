/*
 * A startup step that checks for rooting with AppChecker before the controller chain continues.
 * When rooting is found, execute records ROOTING_CHECK_FAIL, calls navigate with false and stops.
 * Otherwise complete calls navigate, passing whether a result listener was set, and then attaches
 * that listener with the same context and navigator.
 */
package com.elmetec.v1.nbkorea.startup;

import com.elmetec.v1.nbkorea.app.AppChecker;

import elmetec.lib.controller.BaseController;
import elmetec.lib.controller.Initializable;

public class StartupChecker extends BaseController {
	/**
	 * Defaults to success, so getRootingResult reports success until execute detects rooting.
	 */
	private AppChecker.AppCheckResult rootingResult = AppChecker.AppCheckResult.ROOTING_CHECK_SUCCESS;
	private AppChecker rootingChecker;
	
	public StartupChecker() {
		rootingChecker = new AppChecker();
	}
	
	@Override
	protected void execute() {
		if(rootingChecker.isRooted()) {
			// 루팅이 의심되는 사용자
			rootingResult = AppChecker.AppCheckResult.ROOTING_CHECK_FAIL;
			navigator.navigate(this, false);
			// Returning here skips complete, so the initializer is never attached after a rooting
			// failure.
			return;
		}
		
		complete();
	}
	
	/**
	 * Initializable結果の受け取りオブジェクトを設定する。
	 * @param initializer
	 */
	public void setResultListener(Initializable initializer) {
		this.initializer = initializer;
	}
	
	@Override
	protected void complete() {
		boolean hasListener = initializer != null;
		
		if(navigator != null)
			navigator.navigate(this, hasListener);
		
		// attach runs after navigate, so the navigator has already been told a listener follows.
		if(hasListener) initializer.attach(context, navigator);
	}
	
	public Object getRootingResult() {
		return rootingResult;
	}

}
