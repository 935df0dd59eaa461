/*
 * Callback that receives the overlay flag which PageOverlayBridge gets from page JavaScript.
 */
package com.elmetec.v1.nbkorea.web;

public interface PageOverlayListener {
	
	public void isPageOverlay(boolean status);

}
