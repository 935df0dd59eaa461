package com.elmetec.v1.nbkorea.startup;

import com.elmetec.v1.nbkorea.app.RootingChecker;

import elmetec.lib.controller.BaseController;
import elmetec.lib.controller.Initializable;

public class StartupChecker extends BaseController {
	private RootingChecker.CheckResult rootingResult = RootingChecker.CheckResult.ROOTING_CHECK_SUCCESS;
	private RootingChecker rootingChecker;
	
	public StartupChecker() {
		rootingChecker = new RootingChecker();
	}
	
	@Override
	protected void checkRooting() {
		if(rootingChecker.isRooted()) {
			// 루팅이 의심되는 사용자
			rootingResult = RootingChecker.CheckResult.ROOTING_CHECK_FAIL;
			navigator.navigate(this, false);
			return;
		}
		
		notifyResult();
	}
	
	/**
	 * Initializable結果の受け取りオブジェクトを設定する。
	 * @param initializer
	 */
	public void setResultListener(Initializable initializer) {
		this.initializer = initializer;
	}
	
	@Override
	protected void notifyResult() {
		boolean hasListener = initializer != null ? true : false;
		
		if(navigator != null)
			navigator.navigate(this, hasListener);
		
		if(hasListener) initializer.attach(context, navigator);
	}
	
	public Object getRootingResult() {
		return rootingResult;
	}

}
