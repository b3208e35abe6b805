/*
 * Returns a NotificationCompat.Builder created from the context and a channel id. On API 26 and above it first
 * registers a low-importance channel with private lock-screen visibility and uses that channel's
 * id.
 */
package com.talsafen.promtservicelib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationBuilderFactory {
	protected static final String N_CHANNEL_ID = "promt_notification_channel";
	protected static final String N_CHANNEL_NAME = "PROMT";

	public static NotificationCompat.Builder createBuilder(Context c) {
		// Stays null below API 26, where the channel branch is not taken.
		String ch_id = null;

		if (Build.VERSION.SDK_INT >= 26) { //Build.VERSION_CODES.O
			ch_id =  N_CHANNEL_ID;
			CharSequence name = N_CHANNEL_NAME;
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(ch_id, name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c, ch_id);

			NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			// Registration happens on every call with the same id and name, so each builder uses
			// that one channel.
			notificationManager.createNotificationChannel(channel);

			return notificationBuilder;
		} else {
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(c, ch_id);

			return notificationBuilder;
		}
    }
}
