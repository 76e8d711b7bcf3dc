/*
 * Robolectric tests for how the app reacts to Wi-Fi and proximity broadcasts. A helper fakes a
 * Wi-Fi state change for a chosen BSSID, sends it, and runs the main looper so the receivers
 * finish before any assertion reads the notification posted with id 0. The tests check the stored
 * BSSID, the notification text, the three mode actions and the activity they open, and that a
 * chosen mode reaches the page as a JavaScript call.
 */
package com.m2m.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiProximityTest {

	/**
	 * Taken from WifiReceiver, so the tests follow whatever BSSID it treats as home.
	 */
	private static final String HOME = WifiReceiver.HOME_BSSID;

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	/**
	 * Broadcasts are delivered through the main looper, so without idle() the receivers would not
	 * have run when the assertions read preferences or notifications.
	 */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The BSSID goes on WifiManager's connection info before the broadcast, so a receiver that
	 * reads it there sees the same value. A null BSSID models a disconnect.
	 */
	private void wifi(boolean connected, String bssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setBSSID(bssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		NetworkInfo network = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void arrivingHomePostsTheThreeModeActions() {
		wifi(true, HOME);

		assertEquals(HOME, app.getSharedPreferences("connected_bssid", 0).getString("bssid", null));
		Notification notification = notifications.getNotification(0);
		assertTrue(text(notification).startsWith("Are you about to go home."));
		int[] icons = { R.drawable.alarm_off_big, R.drawable.alarm_perso_big, R.drawable.alarm_on_big };
		String[] commands = { "OFF", "PARTIAL", "ON" };
		// Order matters: action 0 is OFF, 1 is PARTIAL and 2 is ON, each with its own icon.
		for (int i = 0; i < 3; i++) {
			Notification.Action action = notification.actions[i];
			assertEquals(icons[i], action.getIcon().getResId());
			Intent opens = shadowOf(action.actionIntent).getSavedIntent();
			assertEquals(IslandActivity.class.getName(), opens.getComponent().getClassName());
			assertEquals(commands[i], opens.getStringExtra("command"));
		}
	}

	@Test
	public void theChosenModeReachesThePage() {
		wifi(true, HOME);
		// Action 1 is PARTIAL, and its saved intent is reused to launch the activity as the
		// notification would.
		Intent partial = shadowOf(notifications.getNotification(0).actions[1].actionIntent).getSavedIntent();

		IslandActivity activity = Robolectric.buildActivity(IslandActivity.class, partial).setup().get();
		// Calling onPageFinished by hand stands in for the page finishing loading. The following
		// idle() lets work posted by it run.
		shadowOf(activity.getWebView()).getWebViewClient().onPageFinished(null, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("javascript:changeSupervisionMode(\"PARTIAL\");",
				shadowOf(activity.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void otherNetworksAndMissingInfoPostNothingAndLeavingHomeAsks() {
		// A disconnect, a change with no network extra, and a visit to another network all post
		// nothing, though that network's BSSID is still stored.
		wifi(false, null);
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		wifi(true, "02:00:5e:10:00:02");
		assertEquals("02:00:5e:10:00:02", app.getSharedPreferences("connected_bssid", 0).getString("bssid", null));
		wifi(false, null);
		assertNull(notifications.getNotification(0));

		wifi(true, HOME);
		// Clearing the arrival notification makes sure id 0 below can only come from leaving home.
		manager.cancelAll();
		wifi(false, null);
		assertTrue(text(notifications.getNotification(0)).startsWith("Are you about to leave your home."));
		manager.cancelAll();
		// A second disconnect, no longer from home, asks nothing.
		wifi(false, null);
		assertNull(notifications.getNotification(0));
	}

	@Test
	public void proximityAlertPostsEnteringOrExiting() {
		// Both cases post under id 0, so each pass reads its own notification.
		for (boolean entering : new boolean[] { true, false }) {
			broadcast(new Intent(app, ProximityReceiver.class).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));

			Notification notification = notifications.getNotification(0);
			assertEquals(entering ? "entering" : "exiting", text(notification));
			assertEquals(IslandActivity.class.getName(),
					shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}
}
