package com.m2m.ui;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * The WebViewClient of IslandActivity's WebView; pages load inside the WebView.
 */
public class WebViewClientEx extends WebViewClient {

	public WebViewClientEx(Activity activity) {
		super();
	}
}
