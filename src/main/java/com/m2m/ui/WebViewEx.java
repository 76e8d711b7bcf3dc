package com.m2m.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of layout main, which shows the pages in assets/www.
 */
public class WebViewEx extends WebView {

	public WebViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
