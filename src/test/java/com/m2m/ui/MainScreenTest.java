/*
 * Runs IslandActivity under Robolectric and checks, through the shadow WebView, what the page is
 * told. The cases are deep links, login state, the back key, network loss, load errors, downloads
 * and console messages. start builds a fresh activity, optionally with a launch intent and saved
 * state, and keeps the controller so tests can drive lifecycle steps. idle advances the main
 * looper's clock so delayed posts run. Most checks read the last URL the WebView loaded, where a
 * javascript: URL is a call into the page.
 */
package com.m2m.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static final String INDEX = "file:///android_asset/www/index.html";

	private ActivityController<IslandActivity> controller;
	private IslandActivity activity;

	private ShadowWebView start(Intent intent, Bundle state) {
		controller = Robolectric.buildActivity(IslandActivity.class, intent);
		// setup(state) restores from the bundle, which is how the state test rebuilds the
		// activity.
		controller = state == null ? controller.setup() : controller.setup(state);
		activity = controller.get();
		return shadowOf(activity.getWebView());
	}

	private ShadowWebView start() {
		return start(null, null);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String deepLink(String uri) {
		ShadowWebView webView = start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), null);
		assertEquals(INDEX, webView.getLastLoadedUrl());
		// The first load is still the index. The view is only handed on after the page finishes,
		// so the test fires onPageFinished and runs what it posts.
		webView.getWebViewClient().onPageFinished(null, INDEX);
		idle(0);
		return webView.getLastLoadedUrl();
	}

	@Test
	public void deepLinkHandsTheViewAndRecordingToThePage() {
		// When a rec token is present, the page is asked to check the token rather than to set the
		// default view.
		assertEquals("javascript:authenticationEmbeddedCheckRecVideoToken(\"T1\");", deepLink("island://open?v=live&rec=T1"));
		assertEquals("javascript:defineDefaultView(\"live\");", deepLink("island://open?v=live"));
		// An unknown view value such as l sends nothing, so the index stays the last load.
		assertEquals(INDEX, deepLink("island://open?v=l"));
	}

	@Test
	public void toastVibrateAndLoader() {
		start();
		activity.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		activity.vibrate(70);
		assertEquals(70, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		activity.loaderShow();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		activity.loaderHide();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginStateDecidesTheReloadAndCloseAppLogsOut() {
		ShadowWebView webView = start();
		activity.appLogged();
		activity.loadUrl("file:///home.html");
		// While logged in, the last load after pause and resume is still the page that was shown,
		// not the index.
		controller.pause().resume();
		assertEquals("file:///home.html", webView.getLastLoadedUrl());

		activity.appLogout();
		idle(0);
		// appLogout sends the page back to index.html through a posted script.
		assertEquals("javascript:window.location.href='index.html';", webView.getLastLoadedUrl());

		activity.appLogged();
		activity.closeApp();
		// closeApp clears the login flag as well as finishing the activity.
		assertFalse(activity.getIsLogged());
		assertTrue(activity.isFinishing());
	}

	/** The host's DownloadManager lacks these answers. */
	@Implements(DownloadManager.class)
	public static class CompletedDownloads extends ShadowDownloadManager {
		/**
		 * This is static because Robolectric creates the shadow instance itself, so complete sets
		 * the answer here before each broadcast.
		 */
		static String mimeType;

		@Implementation
		protected String getMimeTypeForDownloadedFile(long id) {
			return mimeType;
		}

		@Implementation
		protected Uri getUriForDownloadedFile(long id) {
			return Uri.parse("file:///downloads/" + id);
		}
	}

	private Intent complete(long id, String mimeType) {
		CompletedDownloads.mimeType = mimeType;
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle(0);
		// This is null when the download completion opened nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	@Config(shadows = CompletedDownloads.class)
	public void openUrlBrowsesOrDownloadsAndOpensVideosAndPdfs() {
		start();
		activity.openUrl("openInBrowser", "https://example.test/help", null, null);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.test/help", browser.getDataString());

		activity.openUrl("openUrl", "https://example.test/clip.mp4", "clip.mp4", "video/mp4");
		// Reads the private id the activity enqueued the download under, so the shadow request can
		// be looked up.
		long id = ReflectionHelpers.<Long>getField(activity, "downloadReference");
		ShadowDownloadManager.ShadowRequest request = shadowOf(
				shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
		assertEquals("clip.mp4", request.getTitle());
		assertEquals("video/mp4", request.getMimeType());
		// The file goes to the public Downloads directory under the name given to openUrl.
		assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/clip.mp4"));

		Intent open = complete(id, "video/mp4");
		assertEquals("file:///downloads/" + id, open.getDataString());
		assertEquals("video/mp4", open.getType());
		assertEquals("application/pdf", complete(id, "application/pdf").getType());
		// Only video and PDF downloads are opened. Another MIME type, a null type, or an id that
		// was never enqueued (id + 1) opens nothing.
		assertNull(complete(id, "image/png"));
		assertNull(complete(id, null));
		assertNull(complete(id + 1, "video/mp4"));
	}

	@Test
	public void backKeyGoesBackWhenLoggedElseTellsThePage() {
		ShadowWebView webView = start();
		webView.setCanGoBack(true);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.appLogged();
		// When logged in and with history to go back to, the back key is consumed by one goBack.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, webView.getGoBackInvocations());

		activity.setIsLogged(false);
		// Another key, and then a back press while the soft keyboard is open, leave the page
		// untouched, so the index is still the last load.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, back);
		ReflectionHelpers.setField(activity, "bSofKeyboardOpen", true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		idle(0);
		assertEquals(INDEX, webView.getLastLoadedUrl());

		ReflectionHelpers.setField(activity, "bSofKeyboardOpen", false);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		idle(0);
		// When logged out, back is passed to the page's onBackKeyDown, and goBack is not called
		// again, so the count stays 1.
		assertEquals("javascript:onBackKeyDown();", webView.getLastLoadedUrl());
		assertEquals(1, webView.getGoBackInvocations());
	}

	@Test
	public void lostNetworkTellsThePageOnce() {
		ShadowWebView webView = start();
		// With a network, five seconds of clock change nothing. Once the active network is
		// removed, the same wait loads badNetwork.
		idle(5000);
		assertEquals(INDEX, webView.getLastLoadedUrl());

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		idle(5000);
		assertEquals("javascript:badNetwork();", webView.getLastLoadedUrl());
		activity.loadUrl(INDEX);
		// The page is told only once: twenty more seconds without a network do not load badNetwork
		// again.
		idle(20000);
		assertEquals(INDEX, webView.getLastLoadedUrl());
	}

	@Test
	public void failedPageIsBlankedAndReloaded() {
		ShadowWebView webView = start();
		activity.loadUrl("file:///missing.html");
		webView.getWebViewClient().onReceivedError(activity.getWebView(), -2, "not found", "file:///missing.html");
		// The error blanks the WebView at once with a non-breaking space.
		assertEquals("&nbsp;", webView.getLastLoadData().data);
		// The index reload comes exactly 300 ms after the error: at 299 ms the failed URL is still
		// the last load, and one more millisecond loads the index.
		idle(299);
		assertEquals("file:///missing.html", webView.getLastLoadedUrl());
		idle(1);
		assertEquals(INDEX, webView.getLastLoadedUrl());
	}

	private LocalStorageJavaScriptInterface storage(ShadowWebView webView) {
		return (LocalStorageJavaScriptInterface) webView.getJavascriptInterface("AndroidLocalStorage");
	}

	@Test
	public void webViewStateAndLocalStorageOutliveTheActivity() {
		ShadowWebView webView = start();
		webView.pushEntryToHistory("file:///camera.html");
		storage(webView).setItem("user", "anna");
		storage(webView).setItem("camera", "3");
		storage(webView).removeItem("camera");
		Bundle state = new Bundle();
		// Saves the state before tearing the activity down, so the next start can restore both the
		// history and the bridge.
		controller.saveInstanceState(state).pause().stop().destroy();

		webView = start(null, state);
		assertEquals("file:///camera.html", activity.getWebView().copyBackForwardList().getItemAtIndex(0).getUrl());
		assertEquals("anna", storage(webView).getItem("user"));
		// removeItem took camera out, while user came through the restart.
		assertNull(storage(webView).getItem("camera"));
		storage(webView).clear();
		controller.pause().stop().destroy();
		// clear emptied the shared preferences file, so even a fresh activity with no saved state
		// finds nothing.
		assertNull(storage(start()).getItem("user"));
	}

	@Test
	public void consoleMessagesAreLoggedByTheirPrefix() {
		ShadowWebView webView = start();
		String[] messages = { "[INFO] ready", "[ERROR] failed", "plain" };
		int[] levels = { Log.INFO, Log.ERROR, Log.DEBUG };
		for (int i = 0; i < 3; i++) {
			// Every message has level LOG, so the log level must come from the text prefix: [INFO]
			// gives INFO, [ERROR] gives ERROR, and no prefix gives DEBUG.
			webView.getWebChromeClient().onConsoleMessage(new ConsoleMessage(messages[i], "index.html", 1, ConsoleMessage.MessageLevel.LOG));
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(IslandActivity.LOG_TAG);
			// The newest entry under LOG_TAG belongs to the message just sent.
			ShadowLog.LogItem last = logs.get(logs.size() - 1);
			assertEquals(levels[i], last.type);
			assertTrue(last.msg.contains(messages[i]));
		}
	}
}
