package com.elmetec.v1.nbkorea.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.fingerpush.android.FingerNotification;
import com.fingerpush.android.FingerPushFcmListener;
import com.elmetec.v1.nbkorea.R;
import com.elmetec.v1.nbkorea.data.PushMessageData;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import elmetec.lib.common.AppUtil;

/**
 * FCM를 위해 만든 Class
 *
 */
public class IntentService extends FingerPushFcmListener {

	/**
	 * 수신한 Push 데이터로 알림을 생성해 표시한다.
	 */
	private void createNotificationChannel(PushMessageData intent, Bundle fData) {
		// Android 8.0 미만은 배지 브로드캐스트로 아이콘 배지를 갱신
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			Intent intent1 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			intent1.putExtra("badge_count", intent.getBadge());
			intent1.putExtra("badge_count_package_name", getPackageName());
			intent1.putExtra("badge_count_class_name", AppUtil.getLauncherClassName(getApplicationContext()));
			sendBroadcast(intent1);
		}
		Intent intent1 = new Intent(this, PushNotificationClickReceiver.class);
		intent1.setAction("nbkorea.push.notifimessage");
		intent1.putExtra("EXTRA_FINGER_PUSH_DATA", intent);

		PendingIntent pend = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent1, PendingIntent.FLAG_CANCEL_CURRENT);

		FingerNotification fNot = new FingerNotification(this);

		fNot.setNofiticaionIdentifier((int) System.currentTimeMillis());
		fNot.setIcon(R.mipmap.nb_launcher);
		fNot.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.nb_launcher));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			fNot.setColor(Color.rgb(0, 114, 162));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			fNot.createChannel("NbKorea", "NbKorea");
		}

		fNot.setVibrate(new long[] { 0, 500, 600, 1000 });
		fNot.setLights(ContextCompat.getColor(this, R.color.color_ffffff), 500, 500);
		fNot.showNotification(fData, pend);
	}

	/**
	 * Push 메시지 수신 시 호출되는 부분이다.
	 * @param context
	 * @param fData
	 */
	@Override
	public void onMessage(Context context, Bundle fData) {
		// 수신 데이터를 PushMessageData로 변환
		PushMessageData customizedData = new PushMessageData();

		customizedData.setAppTitle(fData.getString("data.appTitle"));
		customizedData.setBadge(Integer.valueOf(fData.getString("data.badge")));

		try {
			customizedData.setCode(URLDecoder.decode(fData.getString("data.code"), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		customizedData.setImg(Integer.valueOf(fData.getString("data.img")));
		customizedData.setImgUrl(fData.getString("data.imgUrl"));
		customizedData.setLabelCode(fData.getString("data.labelCode"));
		customizedData.setMessage(fData.getString("data.message"));
		customizedData.setMsgTag(fData.getString("data.msgTag"));
		customizedData.setSound(fData.getString("data.sound"));
		customizedData.setTime(System.currentTimeMillis());
		customizedData.setTitle(fData.getString("data.title"));
		customizedData.setWeblink(fData.getString("data.weblink"));
		customizedData.setInApp(fData.getString("data.InApp"));
		/**
		 * 바뀐 PushMessageData를 createNotificationChannel로 넘겨주는 작업
		 */
		createNotificationChannel(customizedData, fData);
	}

}
