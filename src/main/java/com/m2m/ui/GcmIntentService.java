/*
 * Turns incoming cloud messages into a status-bar notification that opens IslandActivity. The work
 * runs on the IntentService worker thread. onHandleIntent sorts each intent by message type, and
 * only plain messages reach sendNotification. sendNotification reads the "date" and "alert"
 * extras, builds a notification with a custom expanded layout and posts it under one fixed id. So
 * each new message replaces the previous notification, while numMessages raises the count shown on
 * it.
 */
package com.m2m.ui;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GcmIntentService extends IntentService {

	private static final String dateKey = "date";
	private static final String messageTextKey = "alert";
	
	private static final String LOG_TAG = "M2MUI";

	NotificationCompat.Builder builder;
	/**
	 * Constant id passed to notify, so a later post replaces the earlier notification rather than
	 * adding a second one.
	 */
	private int notificationID = 100;
	/**
	 * Count shown through setNumber. It lives in this service instance and is pre-incremented, so
	 * the first message shows 1.
	 */
	private int numMessages = 0;
	private NotificationManager mNotificationManager;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Send-error and deleted types are recognised but do nothing, and an intent with empty
		// extras skips every branch.
		if (!extras.isEmpty()) {
			// has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(LOG_TAG, "Received @ "+ SystemClock.elapsedRealtime());
				Log.i(LOG_TAG, "Received: " + extras.toString());
				sendNotification(extras);
			}
		}
		// Releases the WakeLock.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(Bundle msg) {

		Log.i(LOG_TAG, msg.toString());
		
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// CLEAR_TOP with SINGLE_TOP brings an existing IslandActivity forward instead of stacking
		// a new one. NEW_TASK is needed because the activity is started from a service.
		Intent notificationIntent = new Intent(this, IslandActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

		PendingIntent contentIntent = PendingIntent
				.getActivity(this, 0, notificationIntent, 0);
		
		long lDate;
		try {			
			// The "date" extra must be a decimal long in milliseconds, which setWhen uses below. A
			// missing or non-numeric value fails here and is wrapped in IslandException, so no
			// notification is posted.
			lDate = Long.valueOf(msg.getString(dateKey));
		} catch (Exception e) {
			throw new IslandException(e);
		}
		
		Locale current = getResources().getConfiguration().locale;
		DateFormat df1 = new SimpleDateFormat("HH:mm:ss", current);
		DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy", current);
		Calendar mydate = Calendar.getInstance();
		mydate.setTimeInMillis(new Date().getTime());
		
		// The text line shows when the message was handled, not the "date" extra, in the form
		// HH:mm:ss - dd/MM/yyyy for the device locale.
		String evtDate = df1.format(mydate.getTime()) + " - " + df2.format(mydate.getTime());
		
		NotificationCompat.Builder mBuilder = 
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(getResources().getString(R.string.app_name))
		        .setLights(Color.argb(255, 27, 136, 215), 100, 1000)
		        .setTicker(msg.getString(messageTextKey))
		        .setUsesChronometer(true)
		        .setVibrate(new long[] {500, 70})
		        .setAutoCancel(true);
		
		mBuilder.setWhen(lDate);
		mBuilder.setNumber(++numMessages);
		
		RemoteViews expandedView = new RemoteViews(this.getPackageName(), R.layout.notification_custom_remote);

		expandedView.setTextViewText(R.id.text_title, getResources().getString(R.string.app_name));
		expandedView.setTextViewText(R.id.text_view, msg.getString(messageTextKey));
		expandedView.setTextViewText(R.id.text_date_time, evtDate);	

		mBuilder.setContent(expandedView);
		mBuilder.setContentIntent(contentIntent);
		
		mNotificationManager.notify(notificationID, mBuilder.build());
	}
}
