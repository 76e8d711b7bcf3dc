package com.m2m.ui;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls a live stream's playlist URL about once a second, off the main thread, until it answers
 * 200 with a playlist; then tells the page uic.videoManager.m3u8Ready through the handler.
 */
public class M3u8 {

	private static final String LOG_TAG = "M2MUI";
	private static final int INTERVAL = 1000;
	private static final String PLAYLIST_HEADER = "#EXTM3U";

	private final Handler handler;
	private Thread poller;

	public M3u8(Context context, Handler handler) {
		this.handler = handler;
	}

	/** Starts polling the JSON's "url", replacing any polling under way. */
	public synchronized void startHttpConnection(final JSONObject json) throws JSONException {
		final String url = json.getString("url");
		stopHttpConnection();
		poller = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (!isPlaylist(url)) {
						Thread.sleep(INTERVAL);
					}
				} catch (InterruptedException e) {
					return;
				}
				ready(Thread.currentThread(), "javascript:uic.videoManager.m3u8Ready(" + json + ");");
			}
		}, "M3u8");
		poller.start();
	}

	public synchronized void stopHttpConnection() {
		if (poller != null) {
			poller.interrupt();
			poller = null;
		}
	}

	private synchronized void ready(Thread thread, String script) {
		// A poller that was stopped or replaced meanwhile tells the page nothing.
		if (poller == thread) {
			poller = null;
			handler.sendMessage(handler.obtainMessage(IslandActivity.LOAD_URL, script));
		}
	}

	private static boolean isPlaylist(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(INTERVAL);
			connection.setReadTimeout(INTERVAL);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				String firstLine = reader.readLine();
				return firstLine != null && firstLine.startsWith(PLAYLIST_HEADER);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.d(LOG_TAG, "M3u8 not ready: " + e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
