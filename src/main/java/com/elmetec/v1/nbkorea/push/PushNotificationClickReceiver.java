/*
 * Handles a tap on a notification built by IntentService. It reports the open to FingerPush
 * through checkPush and stores the message as JSON in preferences. It then marks the activity
 * lifecycle tracker as launched from push and brings MainActivity forward.
 */
package com.elmetec.v1.nbkorea.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fingerpush.android.FingerPushManager;
import com.fingerpush.android.NetworkUtility;
import com.google.gson.Gson;
import com.elmetec.v1.nbkorea.activity.MainActivity;
import com.elmetec.v1.nbkorea.app.NbApplication;
import com.elmetec.v1.nbkorea.data.PushMessageData;

import org.json.JSONObject;

public class PushNotificationClickReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			NbApplication app = ((NbApplication) context.getApplicationContext());
			PushMessageData pushData = (PushMessageData) intent.getSerializableExtra("EXTRA_FINGER_PUSH_DATA");
			
			// The PT value is read from the JSON that getReceiveCode returns for the decoded code.
			// Both listener callbacks are empty, so the report's result is ignored and the launch
			// does not wait for it.
			FingerPushManager.getInstance(context).checkPush(pushData.getMsgTag(),
					FingerPushManager.getInstance(context).getReceiveCode(pushData.getCode()).optString("PT"),
					pushData.getLabelCode(), new NetworkUtility.ObjectListener() {
				@Override
				public void onError(String code, String message) {
				}

				@Override
				public void onComplete(String code, String message, JSONObject jsonObject) {
				}
			});
			
			String jsonStr = new Gson().toJson(pushData);
			// The whole PushMessageData is serialized with Gson so it can be read back from
			// preferences after the activity starts.
			app.getPreferences().setPushJson(jsonStr);
			app.getActivityLifecycle().setLaunchedFromPush(true);
			
			Intent launchIntent = new Intent(context, MainActivity.class);
			// NEW_TASK is required when starting an activity from a receiver's context. CLEAR_TOP
			// with SINGLE_TOP reuses an existing MainActivity at the top of the stack instead of
			// stacking a new one.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			context.startActivity(launchIntent);
    	} catch(ClassCastException e) {
			// The catch covers the cast of the application context to NbApplication on the line
			// above.
			e.printStackTrace();
    	}
	}
}
