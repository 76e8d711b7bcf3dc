/*
 * Checks push registration and how a push is shown. start swaps AsyncTask's executor for a list,
 * so registration work queued at start can be run by hand, or shown to be absent. The registration
 * id and the app version are read from the preferences file IslandActivity. push sends the receive
 * broadcast, which GcmBroadcastReceiver turns into a service start. handle runs GcmIntentService
 * on that intent and reads notification 100.
 */
package com.m2m.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences gcmPreferences = app.getSharedPreferences("IslandActivity", Context.MODE_PRIVATE);
	private final List<Runnable> background = new ArrayList<Runnable>();

	private IslandActivity start() {
		// Tasks are only collected here, so nothing runs until a test calls run.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		return Robolectric.buildActivity(IslandActivity.class).setup().get();
	}

	@Test
	public void registersOnStartAndAnswersTheToken() {
		IslandActivity activity = start();
		// Until the queued registration runs, the token answer is an empty string.
		assertEquals("", activity.getPushToken());
		assertEquals(1, background.size());

		background.get(0).run();

		String id = gcmPreferences.getString(IslandActivity.PROPERTY_REG_ID, "");
		// The test expects the new id to end with this suffix and the version 19 to be stored
		// beside it. The token answer then wraps that id in JSON.
		assertTrue(id.endsWith(":123456789012"));
		assertEquals(19, gcmPreferences.getInt("appVersion", 0));
		assertEquals("{\"token\": \"" + id + "\"}", activity.getPushToken());
	}

	@Test
	public void storedIdIsKeptForThisVersionAndRenewedForAnother() {
		gcmPreferences.edit().putString(IslandActivity.PROPERTY_REG_ID, "old").putInt("appVersion", 19).commit();
		assertEquals("{\"token\": \"old\"}", start().getPushToken());
		// An id stored for version 19 is reused, and no registration is queued.
		assertTrue(background.isEmpty());

		gcmPreferences.edit().putInt("appVersion", 18).commit();
		start();
		// An id stored for version 18 queues a fresh registration, which replaces the old id.
		assertEquals(1, background.size());
		background.get(0).run();
		assertNotEquals("old", gcmPreferences.getString(IslandActivity.PROPERTY_REG_ID, ""));
	}

	private Intent push(String date) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.m2m.ui")
				.putExtra("alert", "Motion detected").putExtra("date", date);
		app.sendOrderedBroadcast(intent, null);
		// Idling the main looper delivers the broadcast to GcmBroadcastReceiver, which starts the
		// service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private Notification handle(Intent intent) {
		// onHandleIntent is called directly, so the notification is posted before the lookup
		// below.
		Robolectric.buildService(GcmIntentService.class, intent).create().get().onHandleIntent(intent);
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void incomingPushPostsTheNotification() {
		Notification notification = handle(push("1700000000000"));

		assertEquals("Motion detected", notification.tickerText.toString());
		// The date extra is read as epoch milliseconds into the notification's time.
		assertEquals(1700000000000L, notification.when);
		View content = notification.contentView.apply(app, null);
		assertEquals("Island", text(content, R.id.text_title));
		assertEquals("Motion detected", text(content, R.id.text_view));
		// The regex checks only the layout: time, then a dash, then a day/month/year date with a
		// four-digit year.
		assertTrue(text(content, R.id.text_date_time).matches("\\d\\d:\\d\\d:\\d\\d - \\d\\d/\\d\\d/\\d{4}"));
		assertEquals(IslandActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void badDateAndOtherMessageTypesPostNothing() {
		try {
			// A date that is not a number throws IslandException, and no notification is posted.
			handle(push("yesterday"));
			fail();
		} catch (IslandException expected) {
		}
		for (String type : new String[] { "deleted_messages", "send_error" }) {
			// The message types deleted_messages and send_error post no notification.
			assertNull(handle(push("1700000000000").putExtra("message_type", type)));
		}
		assertFalse(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);
	}
}
