// Stand-in for the FingerPush push SDK's FingerNotification (com.fingerpush.android, not served by any registry):
// builds the notification of a received message and posts it through NotificationManager.
package com.fingerpush.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

public class FingerNotification {
    private final Context context;
    private final NotificationManager manager;
    private int identifier;
    private int icon;
    private Bitmap largeIcon;
    private int color;
    private String channelId;
    private long[] vibrate;
    private int lightColor;
    private int lightOnMs;
    private int lightOffMs;

    public FingerNotification(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void setNofiticaionIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void createChannel(String id, String name) {
        manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
        channelId = id;
    }

    public void setVibrate(long[] vibrate) {
        this.vibrate = vibrate;
    }

    public void setLights(int color, int onMs, int offMs) {
        lightColor = color;
        lightOnMs = onMs;
        lightOffMs = offMs;
    }

    /** Posts the message's notification ("data.title", "data.message") under the identifier; a tap sends tap. */
    public void showNotification(Bundle data, PendingIntent tap) {
        Notification.Builder builder = channelId != null && Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setSmallIcon(icon)
                .setLargeIcon(largeIcon)
                .setColor(color)
                .setContentTitle(data.getString("data.title"))
                .setContentText(data.getString("data.message"))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setVibrate(vibrate)
                .setLights(lightColor, lightOnMs, lightOffMs);
        manager.notify(identifier, builder.build());
    }
}
