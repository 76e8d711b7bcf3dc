package com.m2m.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host as a launcher does (mvn test -Dtest=Start): the manifest's
 * MAIN/LAUNCHER activity through create, start and resume.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		IslandActivity activity = (IslandActivity) Robolectric.buildActivity(main, launcher).create().start().resume().get();
		SharedPreferences preferences = activity.getSharedPreferences("IslandActivity", Context.MODE_PRIVATE);
		for (int i = 0; i < 500 && !preferences.contains(IslandActivity.PROPERTY_REG_ID); i++) {
			Thread.sleep(10);
		}
		System.out.println("Loaded: " + shadowOf(activity.getWebView()).getLastLoadedUrl());
		System.out.println("Registration id: " + preferences.getString(IslandActivity.PROPERTY_REG_ID, null));
	}
}
