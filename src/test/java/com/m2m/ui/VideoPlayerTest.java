/*
 * Opens VideoPlayerView by calling IslandActivity.videoplayer and building the activity it starts.
 * It then checks the player's controls, the page scripts they send through the island's WebView,
 * and when the player closes. open takes its flags as strings in this order: url, type, record
 * enabled, record in progress, preset, rotate. openLive plays a live stream with recording
 * offered. ShadowVideoView plays nothing, so tests fire its prepared and error listeners by hand
 * and advance the main looper's clock.
 */
package com.m2m.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	private static final String LIVE = "http://camera.test/live/stream.m3u8";
	private static final String PAN = "javascript:uic.videoManager.panCamera('";

	private IslandActivity island;
	private ActivityController<VideoPlayerView> controller;
	private VideoPlayerView player;

	/** The record button blinks for ever: tests that start it pause the frames, then end it. */
	@After
	public void stopBlinking() {
		ImageView record = (ImageView) player.findViewById(R.id.imageRecord);
		if (record.getAnimation() != null) {
			record.getAnimation().setAnimationListener(null);
			record.clearAnimation();
		}
		ShadowChoreographer.setPaused(false);
	}

	private void open(String url, String type, String recordEnabled, String recordInProgress, String preset, String rotate) {
		island = Robolectric.buildActivity(IslandActivity.class).setup().get();
		// SER1 is the serial that the record script later carries.
		island.videoplayer("playVideo", url, "SER1", type, recordEnabled, recordInProgress, preset, rotate);
		controller = Robolectric.buildActivity(VideoPlayerView.class, shadowOf(island).getNextStartedActivity()).setup();
		player = controller.get();
	}

	private void openLive() {
		open(LIVE, "LIVE", "true", "false", "false", "true");
	}

	private ShadowVideoView video() {
		return shadowOf((VideoView) player.findViewById(R.id.videoView1));
	}

	private String page() {
		return shadowOf(island.getWebView()).getLastLoadedUrl();
	}

	private String click(int id) {
		player.findViewById(id).performClick();
		return page();
	}

	private int visibility(int id) {
		return player.findViewById(id).getVisibility();
	}

	@Test
	public void playsWithControlsAndClosesAtTheEnd() {
		openLive();
		assertEquals(LIVE, video().getVideoURIString());
		// The toolbar stays hidden until the video is prepared.
		assertEquals(View.GONE, visibility(R.id.relativeLayout1));

		video().getOnPreparedListener().onPrepared(null);
		assertEquals(View.VISIBLE, visibility(R.id.relativeLayout1));
		assertEquals(View.VISIBLE, visibility(R.id.progressBar1));
		// Preparing shows the toolbar and progress bar and starts playback.
		assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
		// Without a preset, the five pan buttons send MVL, MVU, MVR, MVD and MVH.
		assertEquals(PAN + "MVL');", click(R.id.imagePanLeft));
		assertEquals(PAN + "MVU');", click(R.id.imagePanTop));
		assertEquals(PAN + "MVR');", click(R.id.imagePanRight));
		assertEquals(PAN + "MVD');", click(R.id.imagePanBottom));
		assertEquals(PAN + "MVH');", click(R.id.imagePanCenter));

		// A live view runs for a bounded time: after 60 s the bar shows 40 to 50 and the player is
		// still open, and 90 s more finish it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		int progress = ((ProgressBar) player.findViewById(R.id.progressBar1)).getProgress();
		assertTrue(progress >= 40 && progress <= 50); // frames move the clock too
		assertFalse(player.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
		assertTrue(player.isFinishing());
	}

	@Test
	public void stopVideoClosesThePlayerAndOtherActionsDoNothing() {
		VideoPlayerView.videoPlayerActivity = null;
		// With no player open, stopVideo passed to VideoPlayerPlugin with nulls does nothing and
		// does not throw.
		new VideoPlayerPlugin(null).execute("stopVideo", null, null, null, null, null, null, null);
		openLive();
		island.videoplayer("pauseVideo", LIVE, "SER1", "LIVE", "true", "false", "false", "true");
		// pauseVideo starts no activity and does not close the open player.
		assertNull(shadowOf(island).getNextStartedActivity());
		assertFalse(player.isFinishing());

		island.videoplayer("stopVideo", null, null, null, null, null, null, null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void standaloneUrlPlaysTheRawResource() {
		open("http://host/standalone/clips/Demo.mp4", "LIVE", "true", "false", "false", "true");
		// A URL with standalone in it plays the bundled raw resource instead: Demo.mp4 becomes
		// raw/demo_mp4.
		assertEquals("android.resource://com.m2m.ui/raw/demo_mp4", video().getVideoURIString());
	}

	@Test
	public void flagsDecideWhichControlsShow() {
		// Pausing the frames keeps the blinking record animation from running without end.
		ShadowChoreographer.setPaused(true);
		// With rotate false the five pan buttons are gone, and with preset true the save-position
		// button shows. With recording in progress the record button shows the hover image and
		// blinks.
		open(LIVE, "LIVE", "true", "true", "true", "false");
		for (int id : new int[] { R.id.imagePanLeft, R.id.imagePanTop, R.id.imagePanRight, R.id.imagePanBottom, R.id.imagePanCenter }) {
			assertEquals(View.GONE, visibility(id));
		}
		assertEquals(View.VISIBLE, visibility(R.id.imagePanSavePos));
		ImageView record = (ImageView) player.findViewById(R.id.imageRecord);
		assertEquals(R.drawable.camera_rec_hover, shadowOf(record.getDrawable()).getCreatedFromResId());
		assertNotNull(record.getAnimation());
		assertEquals(View.GONE, visibility(R.id.videoDurationText));
		stopBlinking();

		open(LIVE, "RECORD", "true", "false", "false", "true");
		// A RECORD type hides the record button and shows the duration text. A live stream with
		// recording disabled also hides the record button.
		assertEquals(View.GONE, visibility(R.id.imageRecord));
		assertEquals(View.VISIBLE, visibility(R.id.videoDurationText));
		open(LIVE, "LIVE", "false", "false", "false", "true");
		assertEquals(View.GONE, visibility(R.id.imageRecord));
	}

	@Test
	public void centerUsesThePresetWhenOfferedAndRecordStartsOnce() {
		ShadowChoreographer.setPaused(true);
		open(LIVE, "LIVE", "true", "false", "true", "true");
		// With a preset, center sends PRESET_GOTO and the save-position button sends PRESET_SAVE.
		assertEquals(PAN + "PRESET_GOTO');", click(R.id.imagePanCenter));
		assertEquals(PAN + "PRESET_SAVE');", click(R.id.imagePanSavePos));

		assertEquals("javascript:uic.videoManager.recordVideo('SER1');", click(R.id.imageRecord));
		click(R.id.imagePanLeft);
		// Recording starts only once: the second click loads nothing, so the pan sent before it is
		// still the last load.
		assertEquals(PAN + "MVL');", click(R.id.imageRecord));
	}

	@Test
	public void leavingALiveVideoTellsThePageButPlaybackDoesNot() {
		openLive();
		controller.pause();
		// Pausing a live view tells the page liveIsFinish. Pausing a RECORD view leaves the index
		// as the last load.
		assertEquals("javascript:uic.videoManager.liveIsFinish();", page());

		open(LIVE, "RECORD", "true", "false", "false", "true");
		controller.pause();
		assertEquals("file:///android_asset/www/index.html", page());
	}

	private void touch(int action, float x) {
		player.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
	}

	@Test
	public void tapTogglesTheToolbarOnceReadyAndDragScrubsPlayback() {
		open(LIVE, "RECORD", "true", "false", "false", "true");
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_UP, 10);
		// Before the video is prepared, a tap does not show the toolbar.
		assertEquals(View.GONE, visibility(R.id.relativeLayout1));

		video().getOnPreparedListener().onPrepared(null);
		shadowOf(Looper.getMainLooper()).idle();
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_UP, 10);
		// Once prepared, with the toolbar showing, a tap hides it again.
		assertEquals(View.GONE, visibility(R.id.progressBar1));

		VideoView videoView = (VideoView) player.findViewById(R.id.videoView1);
		int width = player.findViewById(R.id.progressBar1).getWidth();
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 25);
		// Before a duration is set, dragging does not move the playback position.
		assertEquals(0, videoView.getCurrentPosition());
		// 10800000 ms is three hours.
		player.setDefaultVideoDuration(10800000);
		touch(MotionEvent.ACTION_MOVE, width * 3 / 4f);
		// Dragging to three quarters of the bar's width sets progress to 75.
		assertEquals(75, ((ProgressBar) player.findViewById(R.id.progressBar1)).getProgress());
		touch(MotionEvent.ACTION_UP, width * 3 / 4f);
		// On release the player seeks to duration × x / width in integer steps. With a width of
		// 400 that is 10800000 × 300 / 400 = 8100000 ms, and the toolbar comes back.
		assertEquals(10800000L * (width * 3 / 4) / width, videoView.getCurrentPosition());
		assertEquals(View.VISIBLE, visibility(R.id.relativeLayout1));
	}

	@Test
	public void playerErrorShowsTheToolbarStopsAndCloses() {
		openLive();
		// The error listener reports the error as handled, shows the toolbar, stops the video and
		// closes the player.
		assertTrue(video().getOnErrorListener().onError(null, -1004, 0));
		assertEquals(View.VISIBLE, visibility(R.id.relativeLayout1));
		assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
		assertTrue(player.isFinishing());
	}

	@Test
	public void milliSecondsToTimer() {
		openLive();
		// 3725000 ms is 1 h 2 min 5 s, which gives 1:2:05, with the minutes unpadded and the
		// seconds in two digits. 90000 ms has no hour part, so it gives 1:30.
		assertEquals("1:2:05", player.milliSecondsToTimer(3725000));
		assertEquals("1:30", player.milliSecondsToTimer(90000));
	}
}
