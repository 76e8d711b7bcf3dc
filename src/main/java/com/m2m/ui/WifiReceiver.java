/*
 * Reacts to Wi-Fi network state broadcasts by remembering the access point BSSID of each
 * connection in a private preferences file, and posts a notification when the device joins or
 * leaves the access point whose BSSID equals HOME_BSSID. onReceive writes the BSSID on every
 * connected event that reports one. On a later non-connected event it reads that value back, and
 * only when it matches home and the state is DISCONNECTED does it notify and remove the key, so
 * one departure yields one notification. Notification builds a notification with three action
 * buttons that reopen IslandActivity, each carrying a command extra of OFF, PARTIAL or ON.
 */
package com.m2m.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Random;

/**
 * Intercept the wifi connection changes
 * to see if it's incoming or leaving the home.
 * Save the last connected BSSID MAC address in SharedPreference (file connected_bssid else default to null).
 * Notify the user that he/she can change the mode of supervising.
 */
public class WifiReceiver extends BroadcastReceiver {

	public static final String LOG_TAG = "M2MUI";
	public static final String PREF_CONNECTED_BSSID = "connected_bssid";
	public static final String PREF_KEY_BSSID = "bssid";
	/**
	 * Compared with String.equals against the BSSID text reported by WifiManager, so it must match
	 * exactly, including letter case and colon separators.
	 */
	public static final String HOME_BSSID = "02:00:5e:10:00:01";

	/**
	 * Assigned only in the non-connected branch of onReceive; the connected branch uses a local
	 * variable instead.
	 */
	SharedPreferences sharedpreferences;

  	@Override
  	public void onReceive(final Context context, Intent intent) {
		// Retrieve info about network connectivity
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// A broadcast without the network-info extra is only logged and otherwise ignored.
		if (networkInfo != null) {
			if(networkInfo.isConnected()) 
			{
				// We are connected to wifi.
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// The connection details come from WifiManager rather than from the broadcast, so
				// they describe the connection as it stands when this code runs.
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String ssid = wifiInfo.getSSID();
				String bssid = wifiInfo.getBSSID();
				Log.i(LOG_TAG, "SSID:" + ssid);
				Log.i(LOG_TAG, "BSSID:" + wifiInfo.getBSSID());
				Log.i(LOG_TAG, "BSSID:" + wifiInfo.describeContents());
				Log.i(LOG_TAG, "MacAddress:" + wifiInfo.getMacAddress());
				Log.i(LOG_TAG, "IpAddress:" + wifiInfo.getIpAddress());
				Log.i(LOG_TAG, "LinkSpeed:" + wifiInfo.getLinkSpeed());
				Log.i(LOG_TAG, "NetworkId:" + wifiInfo.getNetworkId());
				Log.i(LOG_TAG, "Rssi:" + wifiInfo.getRssi());
				// With a null BSSID nothing is written and no notification is posted, so a
				// previously stored home BSSID stays in place.
				if (bssid != null)
				{
					Log.i(LOG_TAG, "-- WifiReceiver Add SharedPreferences --");
					SharedPreferences settings = context.getSharedPreferences(PREF_CONNECTED_BSSID, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The BSSID is saved before the home check, so the disconnected branch can
					// later tell whether home was the last network. It is overwritten on the next
					// connection, and cleared once leaving home has been notified.
					editor.putString(PREF_KEY_BSSID, bssid);
					// apply writes to disk asynchronously, but the in-memory value is visible at
					// once to later reads of the same preferences file.
					editor.apply();
					Log.i(LOG_TAG, "-- WifiReceiver Added SharedPreferences '" + bssid + "' --");
					// Every connected broadcast for home posts the notification again; nothing
					// here suppresses repeats.
					if (HOME_BSSID.equals(bssid)) {
						Log.i(LOG_TAG, "-- WifiReceiver info connected to " + HOME_BSSID);
						String strText = "Are you about to go home. Do you want to change the mode of supervision ?";
						Notification(context, strText);
					}
				}
      		}
			else
			{
				//Getting the stored value
				sharedpreferences = context.getSharedPreferences(PREF_CONNECTED_BSSID, Context.MODE_PRIVATE);
				// Null is the default, so when no BSSID is stored the departure check is skipped.
				String lastBssid = sharedpreferences.getString(PREF_KEY_BSSID, null);

				Log.i(LOG_TAG, "-- WifiReceiver info not connected --");
				Log.i(LOG_TAG, "-- WifiReceiver lastSSID :" + lastBssid);
				if (lastBssid != null)	{
					// Only a real disconnection leaves home, not the connecting phases.
					if (lastBssid.equals(HOME_BSSID) && networkInfo.getState() == NetworkInfo.State.DISCONNECTED)	{
						String strText = "Are you about to leave your home. Do you want to change the mode of supervision ?";
						Notification(context, strText );
						// Removing the key stops further disconnected broadcasts from notifying
						// again until home is connected once more.
						sharedpreferences.edit().remove(PREF_KEY_BSSID).apply();
					}	
				}
      		}
		}
		else
			Log.i(LOG_TAG, "-- WifiReceiver info null --");
  	}

	public void Notification(Context context, String message) {
		String strtitle = context.getString(R.string.app_name);
		Intent notification = new Intent(context, IslandActivity.class);
		notification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notification.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		// Each PendingIntent gets a random request code because the four intents differ only in
		// extras, which intent matching ignores; with a shared request code, FLAG_UPDATE_CURRENT
		// would make them one PendingIntent whose extras are overwritten.
		PendingIntent pIntent = PendingIntent.getActivity(context, new Random().nextInt(), notification, PendingIntent.FLAG_UPDATE_CURRENT);

		// build notification action intents
		Intent intentButtonOFF = new Intent(context, IslandActivity.class);
		intentButtonOFF.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentButtonOFF.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intentButtonOFF.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentButtonOFF.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		// The command extra is the only field that sets this intent apart from the content intent
		// and the other two buttons.
		intentButtonOFF.putExtra("command", "OFF");
		PendingIntent pIntentButtonOFF = PendingIntent.getActivity(context, new Random().nextInt(), intentButtonOFF, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentButtonPARTIAL = new Intent(context, IslandActivity.class);
		intentButtonPARTIAL.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentButtonPARTIAL.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intentButtonPARTIAL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentButtonPARTIAL.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		intentButtonPARTIAL.putExtra("command", "PARTIAL");
		PendingIntent pIntentButtonPARTIAL = PendingIntent.getActivity(context, new Random().nextInt(), intentButtonPARTIAL, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent intentButtonON = new Intent(context, IslandActivity.class);
		intentButtonON.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentButtonON.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intentButtonON.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentButtonON.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		intentButtonON.putExtra("command", "ON");
		PendingIntent pIntentButtonON = PendingIntent.getActivity(context, new Random().nextInt(), intentButtonON, PendingIntent.FLAG_UPDATE_CURRENT);

		// Notification
		NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
		notiStyle.setBigContentTitle(strtitle);
		// The summary line repeats the message when the notification is shown expanded.
		notiStyle.setSummaryText(message);

		// The vibration pattern waits 500 ms and then vibrates for 70 ms. The actions have empty
		// labels, so only their icons tell them apart, and auto-cancel dismisses the notification
		// when its body is tapped.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(message)
				.setContentTitle(strtitle)
				.setContentText(message)
				.setContentIntent(pIntent)
				.setVibrate(new long[] { 500, 70 })
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setWhen(0)
				.setStyle(notiStyle)
				.addAction(R.drawable.alarm_off_big,  "", pIntentButtonOFF)
				.addAction(R.drawable.alarm_perso_big,  "", pIntentButtonPARTIAL)
				.addAction(R.drawable.alarm_on_big,  "", pIntentButtonON)
				.setAutoCancel(true)
				;
		NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new notification replace the previous one, so a departure
		// message overwrites an arrival message.
		notificationmanager.notify(0, builder.build());
	}
}
