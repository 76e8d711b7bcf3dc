package com.m2m.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	private static final String LIVE = "http://camera.test/live/stream.m3u8";

	private IslandActivity island;
	private ActivityController<VideoPlayerView> controller;

	private VideoPlayerView open(String url, String type, String recordEnabled, String recordInProgress, String preset, String rotate) {
		island = Robolectric.buildActivity(IslandActivity.class).setup().get();
		island.videoplayer("playVideo", url, "SER1", type, recordEnabled, recordInProgress, preset, rotate);
		Intent intent = shadowOf(island).getNextStartedActivity();
		assertEquals("SER1", intent.getStringExtra("serial"));
		controller = Robolectric.buildActivity(VideoPlayerView.class, intent).setup();
		return controller.get();
	}

	private VideoPlayerView openLive() {
		return open(LIVE, "LIVE", "true", "false", "false", "true");
	}

	private static ShadowVideoView video(VideoPlayerView player) {
		return shadowOf((VideoView) player.findViewById(R.id.videoView1));
	}

	private static void prepare(VideoPlayerView player) {
		video(player).getOnPreparedListener().onPrepared(null);
	}

	private String page() {
		return shadowOf(island.getWebView()).getLastLoadedUrl();
	}

	private String click(VideoPlayerView player, int id) {
		player.findViewById(id).performClick();
		return page();
	}

	private static int visibility(VideoPlayerView player, int id) {
		return player.findViewById(id).getVisibility();
	}

	@Test
	public void playsWithControlsAndClosesAtTheEnd() {
		VideoPlayerView player = openLive();
		assertEquals(LIVE, video(player).getVideoURIString());
		assertEquals(View.GONE, visibility(player, R.id.relativeLayout1));

		prepare(player);
		assertEquals(View.VISIBLE, visibility(player, R.id.relativeLayout1));
		assertEquals(View.VISIBLE, visibility(player, R.id.progressBar1));
		assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());

		assertEquals("javascript:uic.videoManager.panCamera('MVL');", click(player, R.id.imagePanLeft));
		assertEquals("javascript:uic.videoManager.panCamera('MVU');", click(player, R.id.imagePanTop));
		assertEquals("javascript:uic.videoManager.panCamera('MVR');", click(player, R.id.imagePanRight));
		assertEquals("javascript:uic.videoManager.panCamera('MVD');", click(player, R.id.imagePanBottom));
		assertEquals("javascript:uic.videoManager.panCamera('MVH');", click(player, R.id.imagePanCenter));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(50, ((ProgressBar) player.findViewById(R.id.progressBar1)).getProgress());
		assertFalse(player.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(player.isFinishing());
	}

	@Test
	public void stopVideoClosesThePlayerAndOtherActionsDoNothing() {
		VideoPlayerView player = openLive();
		island.videoplayer("pauseVideo", LIVE, "SER1", "LIVE", "true", "false", "false", "true");
		assertNull(shadowOf(island).getNextStartedActivity());
		assertFalse(player.isFinishing());

		island.videoplayer("stopVideo", null, null, null, null, null, null, null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void standaloneUrlPlaysTheRawResource() {
		VideoPlayerView player = open("http://host/standalone/clips/Demo.mp4", "LIVE", "true", "false", "false", "true");
		assertEquals("android.resource://com.m2m.ui/raw/demo_mp4", video(player).getVideoURIString());
	}

	@Test
	public void flagsDecideWhichControlsShow() {
		VideoPlayerView fixed = open(LIVE, "LIVE", "true", "true", "true", "false");
		for (int id : new int[] { R.id.imagePanLeft, R.id.imagePanTop, R.id.imagePanRight, R.id.imagePanBottom, R.id.imagePanCenter }) {
			assertEquals(View.GONE, visibility(fixed, id));
		}
		assertEquals(View.VISIBLE, visibility(fixed, R.id.imagePanSavePos));
		ImageView record = (ImageView) fixed.findViewById(R.id.imageRecord);
		assertEquals(R.drawable.camera_rec_hover, shadowOf(record.getDrawable()).getCreatedFromResId());
		assertNotNull(record.getAnimation());
		assertEquals(View.GONE, visibility(fixed, R.id.videoDurationText));

		VideoPlayerView playback = open(LIVE, "RECORD", "true", "false", "false", "true");
		assertEquals(View.GONE, visibility(playback, R.id.imageRecord));
		assertEquals(View.VISIBLE, visibility(playback, R.id.videoDurationText));
		assertEquals(View.GONE, visibility(open(LIVE, "LIVE", "false", "false", "false", "true"), R.id.imageRecord));
	}

	@Test
	public void centerUsesThePresetWhenOfferedAndRecordStartsOnce() {
		VideoPlayerView player = open(LIVE, "LIVE", "true", "false", "true", "true");
		assertEquals("javascript:uic.videoManager.panCamera('PRESET_GOTO');", click(player, R.id.imagePanCenter));
		assertEquals("javascript:uic.videoManager.panCamera('PRESET_SAVE');", click(player, R.id.imagePanSavePos));

		assertEquals("javascript:uic.videoManager.recordVideo('SER1');", click(player, R.id.imageRecord));
		click(player, R.id.imagePanLeft);
		assertEquals("javascript:uic.videoManager.panCamera('MVL');", click(player, R.id.imageRecord));
	}

	@Test
	public void leavingALiveVideoTellsThePageButPlaybackDoesNot() {
		openLive();
		controller.pause();
		assertEquals("javascript:uic.videoManager.liveIsFinish();", page());

		open(LIVE, "RECORD", "true", "false", "false", "true");
		controller.pause();
		assertEquals("file:///android_asset/www/index.html", page());
	}

	private static MotionEvent touch(int action, float x) {
		return MotionEvent.obtain(0, 0, action, x, 10, 0);
	}

	@Test
	public void tapTogglesTheToolbarOnceReadyAndDragScrubsPlayback() {
		VideoPlayerView player = open(LIVE, "RECORD", "true", "false", "false", "true");
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		player.onTouchEvent(touch(MotionEvent.ACTION_UP, 10));
		assertEquals(View.GONE, visibility(player, R.id.relativeLayout1));

		prepare(player);
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		player.onTouchEvent(touch(MotionEvent.ACTION_UP, 10));
		assertEquals(View.GONE, visibility(player, R.id.relativeLayout1));
		assertEquals(View.GONE, visibility(player, R.id.progressBar1));

		int width = player.findViewById(R.id.progressBar1).getWidth();
		player.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
		player.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 25));
		assertEquals(0, ((VideoView) player.findViewById(R.id.videoView1)).getCurrentPosition());
		player.onTouchEvent(touch(MotionEvent.ACTION_MOVE, width / 4f));
		player.onTouchEvent(touch(MotionEvent.ACTION_UP, width / 4f));
		assertEquals(120000 * (width / 4) / width, ((VideoView) player.findViewById(R.id.videoView1)).getCurrentPosition());
		assertEquals(View.VISIBLE, visibility(player, R.id.relativeLayout1));
	}

	@Test
	public void playerErrorShowsTheToolbarStopsAndCloses() {
		VideoPlayerView player = openLive();
		assertTrue(video(player).getOnErrorListener().onError(null, -1004, 0));
		assertEquals(View.VISIBLE, visibility(player, R.id.relativeLayout1));
		assertEquals(ShadowVideoView.STOP, video(player).getCurrentVideoState());
		assertTrue(player.isFinishing());
	}

	@Test
	public void milliSecondsToTimer() {
		VideoPlayerView player = openLive();
		assertEquals("1:2:05", player.milliSecondsToTimer(3725000));
		assertEquals("1:30", player.milliSecondsToTimer(90000));
	}
}
