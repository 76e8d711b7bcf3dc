/*
 * Routes a "playVideo" or "stopVideo" action string to the video player screen. For play, it
 * parses the URL and copies it with the raw flag strings into Intent extras, then starts
 * VideoPlayerView from IslandActivity.mActivity. For stop, it finishes the running player through
 * VideoPlayerView's static instance reference. An IOException on either path is logged and
 * rethrown wrapped in IslandException.
 */
package com.m2m.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class VideoPlayerPlugin {

	private static final String LOG_TAG = "M2MUI";
	final Context context;
	
	public VideoPlayerPlugin(Context context) 
	{
		Log.i("INFO","Init VideoPlayerPlugin");
		this.context = context;
	}
	
	/**
	 * Actions are compared case-sensitively, and any other action does nothing; a null action
	 * throws NullPointerException at equals. recordEnabled is handed on as "opt" and
	 * recordInProgress as "rip".
	 */
	public void execute(String action, String url, String serial, String type, String recordEnabled, String recordInProgress,
			String possibilityPreset, String rotate) 
	{

		Log.d(LOG_TAG,"VideoPlayer plugin start");
		Log.d(LOG_TAG,"VideoPlayerPlugin execute possibilityPreset:" + possibilityPreset);

		final String PLAY_VIDEO = "playVideo";
		final String STOP_VIDEO = "stopVideo";
		
		if (action.equals(PLAY_VIDEO)) {
			Log.d(LOG_TAG,"VideoPlayeR URL " + url);
			try {
				playVideo(url, serial, type, recordEnabled, recordInProgress, possibilityPreset, rotate);
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage());
				throw new IslandException(e);
			}
		}
		if (action.equals(STOP_VIDEO)) {
			try {
				stopVideo();
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage());
				throw new IslandException(e);
			}
		}
	}

	/**
	 * The extra keys must match the ones VideoPlayerView.onCreate reads, so renaming one here
	 * needs the same change there; the flags stay strings and the player compares them to "true"
	 * or "false" ignoring case.
	 */
	private void playVideo(String url, String serial, String type, String opt, String rip, String possibilityPreset, String rotate) throws IOException 
	{
		Log.d(LOG_TAG,"VideoPlayerPlugin playVideo possibilityPreset:" + possibilityPreset);
		Uri uri = Uri.parse(url);
		// The Intent is built on IslandActivity.mActivity, so that activity must be set before
		// playback is requested.
		Intent intent = new Intent(IslandActivity.mActivity, VideoPlayerView.class);
		intent.putExtra("uri", uri);
		intent.putExtra("serial", serial);
		intent.putExtra("type", type);
		intent.putExtra("opt", opt);
		intent.putExtra("rip", rip);
		intent.putExtra("possibilityPreset", possibilityPreset);
		intent.putExtra("rotate", rotate);
		 
		IslandActivity.mActivity.startActivity(intent);   
	}
	
	private void stopVideo() throws IOException 
	{
		// The static reference is set in VideoPlayerView.onCreate; before any player has been
		// opened there is nothing to close.
		if (VideoPlayerView.videoPlayerActivity != null) {
			VideoPlayerView.videoPlayerActivity.finish();
		}
	}
}
