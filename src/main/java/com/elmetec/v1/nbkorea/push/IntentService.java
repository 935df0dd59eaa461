/*
 * Receives push messages through the FingerPush FCM listener and posts a notification for each
 * one. onMessage copies the "data."-prefixed bundle values into a PushMessageData and hands both
 * that object and the raw bundle to showNotification. The converted object travels inside the
 * click PendingIntent to PushNotificationClickReceiver, while the raw bundle is what
 * FingerNotification renders. Below Android 8.0, a badge-count broadcast is sent before the
 * notification is built.
 */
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
	private void showNotification(PushMessageData pushData, Bundle fData) {
		// Android 8.0 미만은 배지 브로드캐스트로 아이콘 배지를 갱신
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// The broadcast carries the badge count, this package name and the launcher class
			// name. From Android 8.0 on, this whole branch is skipped.
			Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
			badgeIntent.putExtra("badge_count", pushData.getBadge());
			badgeIntent.putExtra("badge_count_package_name", getPackageName());
			badgeIntent.putExtra("badge_count_class_name", AppUtil.getLauncherClassName(getApplicationContext()));
			sendBroadcast(badgeIntent);
		}
		Intent clickIntent = new Intent(this, PushNotificationClickReceiver.class);
		clickIntent.setAction("nbkorea.push.notifimessage");
		// The extra key must match the one PushNotificationClickReceiver reads with
		// getSerializableExtra, so PushMessageData has to stay Serializable.
		clickIntent.putExtra("EXTRA_FINGER_PUSH_DATA", pushData);

		// The current time cast to int is the request code, so each notification gets its own
		// PendingIntent. With a fixed code, FLAG_CANCEL_CURRENT would cancel the intent of an
		// earlier notification that is still on screen.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		FingerNotification notification = new FingerNotification(this);

		// A time-based identifier makes each push a separate notification instead of replacing the
		// previous one.
		notification.setNofiticaionIdentifier((int) System.currentTimeMillis());
		notification.setIcon(R.mipmap.nb_launcher);
		notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.nb_launcher));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notification.setColor(Color.rgb(0, 114, 162));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android 8.0 a channel must exist before the notification is shown, so it is
			// created here ahead of showNotification.
			notification.createChannel("NbKorea", "NbKorea");
		}

		notification.setVibrate(new long[] { 0, 500, 600, 1000 });
		notification.setLights(ContextCompat.getColor(this, R.color.color_ffffff), 500, 500);
		// The raw bundle, not the converted PushMessageData, is what the notification is built
		// from.
		notification.showNotification(fData, pendingIntent);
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
		// Badge, and img below, arrive as strings and are converted with Integer.valueOf.
		customizedData.setBadge(Integer.valueOf(fData.getString("data.badge")));

		try {
			// The code value is URL-decoded as UTF-8. Every Java platform supports UTF-8, so the
			// catch is not reached in practice.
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
		// The time is stamped at receipt on the device and is not read from the payload.
		customizedData.setTime(System.currentTimeMillis());
		customizedData.setTitle(fData.getString("data.title"));
		customizedData.setWeblink(fData.getString("data.weblink"));
		customizedData.setInApp(fData.getString("data.InApp"));
		/**
		 * 바뀐 PushMessageData를 showNotification으로 넘겨주는 작업
		 */
		showNotification(customizedData, fData);
	}

}
