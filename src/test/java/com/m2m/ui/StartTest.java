package com.m2m.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsIslandActivityOnTheIndexPageWithBothBridges() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(IslandActivity.class.getName(), launcher.getComponent().getClassName());

		IslandActivity activity = Robolectric.buildActivity(IslandActivity.class, launcher).setup().get();

		ShadowWebView webView = shadowOf(activity.getWebView());
		assertEquals("file:///android_asset/www/index.html", webView.getLastLoadedUrl());
		assertTrue(webView.getJavascriptInterface("Android") == activity);
		assertTrue(webView.getJavascriptInterface("AndroidLocalStorage") instanceof LocalStorageJavaScriptInterface);
	}
}
