/*
 * Registers the device with FingerPush and then links it to a customer number. setFingerPushDevice
 * calls setDevice. On a 200 or 201 response, the first success calls registerWisePushToken and
 * sets the FingerPushInit preference, and every success continues to addIdentity. An error with
 * code "504" also continues to addIdentity. addIdentity sets the FingerPushIdentity preference
 * when its own call returns 200 or 201.
 */
package com.elmetec.v1.nbkorea.push;

import android.content.Context;

import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;
import com.elmetec.v1.nbkorea.app.NbApplication;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PushInitialize {

	public static void setFingerPushDevice(Context context, String custNo) {
		initDevice(context, custNo);
	}
	
	private static void initDevice(final Context context, final String custNo) {
		FingerPushManager.getInstance(context).setDevice(new NetworkUtility.ObjectListener() {
			
			@Override
			public void onError(String code, String body) {
				// Only the "504" error code proceeds to identity registration; any other error
				// stops the chain here.
				if (code.equals("504")) {
					addIdentity(context, custNo);
				}
			}
			
			@Override
			public void onComplete(String code, String body, JSONObject jsonObject) {
				if (code.equals("200") || code.equals("201")) {
					// The stored flag makes registerWisePushToken run only once, even though
					// device registration runs on every call.
					if (!(NbApplication.getInstance().getPreferences().isFingerPushInit())) {
						NbApplication.getInstance().registerWisePushToken();
						NbApplication.getInstance().getPreferences().setFingerPushInit(true);
					}
					addIdentity(context, custNo);
				}
			}
		});
	}


	private static void addIdentity(final Context context, String custNo) {
		// StringUtils.isEmpty treats null and "" alike, so no identity call is made without a
		// customer number.
		if (StringUtils.isEmpty(custNo)) {
			return;
		}
		
		FingerPushManager.getInstance(context).setIdentity(custNo, new NetworkUtility.ObjectListener() {
			@Override
			public void onError(String code, String body) {
			}

			@Override
			public void onComplete(String code, String body, JSONObject jsonObject) {
				if (code.equals("200") || code.equals("201")) {
					NbApplication.getInstance().getPreferences().setFingerPushIdentity(true);
				}
			}
		});
	}
}
