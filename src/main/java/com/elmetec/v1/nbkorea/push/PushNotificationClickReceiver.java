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
	public void onReceive(Context context, Intent fData) {
		try {
			NbApplication app = ((NbApplication) context.getApplicationContext());
			PushMessageData intent = (PushMessageData) fData.getSerializableExtra("EXTRA_FINGER_PUSH_DATA");
			
			FingerPushManager.getInstance(context).checkPush(intent.getMsgTag(),
					FingerPushManager.getInstance(context).getReceiveCode(intent.getCode()).optString("PT"),
					intent.getLabelCode(), new NetworkUtility.ObjectListener() {
				@Override
				public void onError(String s, String s1) {
				}

				@Override
				public void onComplete(String s, String s1, JSONObject jsonObject) {
				}
			});
			
			String jsonStr = new Gson().toJson(intent);
			app.getPreferences().setPushJson(jsonStr);
			app.getActivityLifecycle().setLaunchedFromPush(true);
			
			Intent launchIntent = new Intent(context, MainActivity.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			context.startActivity(launchIntent);
    	} catch(ClassCastException e) {
			e.printStackTrace();
    	}
	}
}
