/*
 * Turns a location proximity-alert broadcast into a notification reading "entering" or "exiting"
 * that reopens IslandActivity when tapped. The entering extra defaults to false, so a broadcast
 * without it is reported as exiting.
 */
package com.m2m.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Random;

/**
 * Shows a notification when a proximity alert reports entering or exiting
 * the area.
 */
public class ProximityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);

		if (entering) {
			Log.d(getClass().getSimpleName(), "entering");
			Notification(context, "entering");
		}
		else {
			Log.d(getClass().getSimpleName(), "exiting");
			Notification(context, "exiting");
		}
	}

	public void Notification(Context context, String message){

		String strtitle = context.getString(R.string.app_name);

		Intent intent = new Intent(context, IslandActivity.class);

		// CLEAR_TOP with SINGLE_TOP reuses a running IslandActivity, which then gets the intent
		// through onNewIntent. NEW_TASK is needed when starting an activity from a receiver's
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

		// A random request code makes each PendingIntent distinct instead of updating a shared
		// one.
		PendingIntent pIntent = PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// build notification
		NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(message)
				.setContentTitle(strtitle)
				.setContentText(message)
				.setContentIntent(pIntent)
				.setVibrate(new long [] {500,70})
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setWhen(0)
				.setAutoCancel(true);

		NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new alert replace the previous notification rather than stack.
		notificationmanager.notify(0,mBuilder.build());

	}

}
