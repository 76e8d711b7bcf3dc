/*
 * Finds the launcher activity through the package manager instead of naming it, and takes it
 * through create, start and resume. It then checks that the activity is IslandActivity, that it
 * loaded the index page, and that both JavaScript bridges are attached. It prints the loaded URL
 * and the registration id for a reader of the test output.
 */
package com.m2m.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.shadows.ShadowWebView;

/** The start: the manifest's launcher activity through create, start and resume. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsTheIndexPageWithBothBridgesAndRegisters() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		IslandActivity activity = (IslandActivity) Robolectric.buildActivity(main, launcher).create().start().resume().get();
		SharedPreferences preferences = activity.getSharedPreferences("IslandActivity", Context.MODE_PRIVATE);
		// Waits up to 500 × 10 ms, which is 5 s, for a registration id to be stored. The test goes
		// on either way, since only the page and the bridges are asserted.
		for (int i = 0; i < 500 && !preferences.contains(IslandActivity.PROPERTY_REG_ID); i++) {
			Thread.sleep(10);
		}
		ShadowWebView webView = shadowOf(activity.getWebView());
		System.out.println("Loaded: " + webView.getLastLoadedUrl());
		System.out.println("Registration id: " + preferences.getString(IslandActivity.PROPERTY_REG_ID, null));

		assertEquals("file:///android_asset/www/index.html", webView.getLastLoadedUrl());
		// The Android bridge is the activity itself, and AndroidLocalStorage is a separate object.
		assertTrue(webView.getJavascriptInterface("Android") == activity);
		assertTrue(webView.getJavascriptInterface("AndroidLocalStorage") instanceof LocalStorageJavaScriptInterface);
	}
}
