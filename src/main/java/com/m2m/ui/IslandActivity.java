/*
 * Hosts a web UI, loaded from the app's bundled assets into a WebView, and links it to native
 * features. Page scripts call this activity through the bridge object named "Android" for toasts,
 * vibration, the m3u8 stream, the video player, downloads, login state, a loading dialog and the
 * push token. Native code talks back to the page by sending "javascript:" URLs as LOAD_URL
 * messages to a handler, which loads them on the main thread. onResume reloads index.html unless
 * the page has reported a login. It holds scripts from deep links and notification extras until
 * that load finishes. Startup also begins a network poll, registers a download-complete receiver
 * and fetches or restores a GCM registration token.
 */
package com.m2m.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IslandActivity extends Activity {

	/**
	 * Set to the most recently created instance in onCreate; the connectivity poll and viewPhoto
	 * reach the activity through it.
	 */
	public static IslandActivity mActivity;
	/**
	 * Static so the static performLoad, called from the handler, can reach it; each onCreate
	 * reassigns it.
	 */
	private static WebViewEx mWebView;
	/**
	 * Login state reported by the page through appLogged and appLogout. It decides whether
	 * onResume reloads the start page and whether Back walks the WebView history. onCreate sets it
	 * to false before any reader runs.
	 */
	public Boolean isLogged;
	private static Context context;
	private static final String WWW_INDEX_HTML = "file:///android_asset/www/index.html";
	public static final String LOG_TAG = "M2MUI";
	/**
	 * Delay in milliseconds between a load error and reloading the start page.
	 */
	private static final int RELOAD_PAGE_NOT_FOUND = 300;
	/**
	 * Created in a field initializer, so it is bound to the main thread's looper; every page load
	 * requested from native code goes through it.
	 */
	private final MyHandler handler = new MyHandler(this);
	/**
	 * The only message code MyHandler acts on; a message with any other code is ignored.
	 */
	public static int LOAD_URL = 0;
	private WebSettings settings;
	private M3u8 m3u8;
	private VideoPlayerPlugin videoPlayerPlugin;
	private DownloadManager downloadmanager;
	private Long downloadReference;
	DownloadManager.Request request;
	Uri downloadURL;
	IntentFilter filterDownload;
	private static ProgressDialog progressDialog;
	/**
	 * Period in milliseconds of the connectivity poll.
	 */
	private static final int INTERVAL = 5000;
	/**
	 * Kept current by the layout listener; while it is true, onKeyDown leaves Back to the default
	 * handling.
	 */
	private Boolean bSofKeyboardOpen = false;
	// The scripts of onResume, sent once the page that onResume loads has finished loading.
	private final ArrayList<Message> scriptsAfterLoad = new ArrayList<Message>();

	/** ALL ABOUT GCM */
	/**
	 * GCM sender ID, read from the raw resource at startup.
	 */
	String PROJECT_ID = "";

	public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Key holding the versionCode under which the stored token was obtained.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code passed to the Play Services error dialog.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private GoogleCloudMessaging gcm;

	String databasePath;
	/**
	 * GCM token, restored from preferences in initGCM or written by the background task. It is
	 * null until initGCM sets it, and empty when no token exists.
	 */
	public String registrationId;

	/**
	 * Returns the application context stored in onCreate, or null before the first onCreate.
	 */
	public static Context getContext() {
		return context;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must come before content is set, which is why it runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.cobrander));
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mActivity = this;
		context = getApplicationContext();
		// Portrait is kept while the splash logo shows; onPageFinished switches to full sensor
		// rotation once a page has loaded.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setIsLogged(false);

		mWebView = (WebViewEx) findViewById(R.id.webview);
		mWebView.setWebViewClient(new WebViewClientEx(this) {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Each finished load hides the logo, shows the WebView and unlocks rotation. It
				// then sends the queued scripts, so they run against the page that has just loaded
				// rather than being lost in the reload.
				findViewById(R.id.imgLogo).setVisibility(View.GONE);
				findViewById(R.id.webview).setVisibility(View.VISIBLE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				super.onPageFinished(view, url);
				sendScriptsAfterLoad();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Replaces the failed page with a blank one, then after RELOAD_PAGE_NOT_FOUND (300
				// ms) reloads the bundled start page through the handler; each further error
				// schedules another reload.
				view.loadData("&nbsp;", "text/html", "UTF-8");
				handler.postDelayed(new Runnable() {
					public void run() {
						Message msg = handler.obtainMessage(LOAD_URL,
								WWW_INDEX_HTML);
						handler.sendMessage(msg);
					}
				}, RELOAD_PAGE_NOT_FOUND);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {

				// Picks the log level from the message prefix: "[INFO]" goes to info, "[ERROR]" to
				// error and anything else to debug. Returning true tells the WebView the message
				// was handled.
				if (cm.message().startsWith("[INFO]")) {
					Log.i(LOG_TAG, cm.messageLevel() + ":" + cm.message()
							+ "@" + cm.lineNumber() + ">" + cm.sourceId());
				} else if (cm.message().startsWith("[ERROR]")) {
					Log.e(LOG_TAG, cm.messageLevel() + ":" + cm.message() + "@"
							+ cm.lineNumber() + ">" + cm.sourceId());
				} else {
					Log.d(LOG_TAG, cm.messageLevel() + ":" + cm.message() + "@"
							+ cm.lineNumber() + ">" + cm.sourceId());
				}
				return true;
			}
		});

		mWebView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// Set an OnGlobalLayoutListener which takes care of
					// checking visible display area and the size of keyboard.
					@Override
					public void onGlobalLayout() {
						// get visible display area
						Rect r = new Rect();
						mWebView.getWindowVisibleDisplayFrame(r);
						// get screen height
						int screenHeight = mWebView.getRootView().getHeight();
						// calculate the size of virtual keyboard by
						// subtracting the known screen size from visible
						// display area size
						int keyboardHeight = screenHeight - (r.bottom - r.top);
						// check whether virtual keyboard is shown or not by
						// looking at its size
						int h_pixels = 100;
						// Example: a root height of 1920 and a visible frame from 0 to 1100 give
						// 820, which is above 100, so the keyboard counts as open.
						if (keyboardHeight > h_pixels) {
							setbSofKeyboardOpen(true);
						} else {
							setbSofKeyboardOpen(false);
						}
					}
				});

		settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setDatabaseEnabled(true);

		// Private app directory handed to the WebView as its database path.
		databasePath = context.getDir("databases", Context.MODE_PRIVATE)
				.getPath();

		settings.setDatabasePath(databasePath);

		// Exposes this activity to page scripts as window.Android; on API 17 and later only
		// methods marked @JavascriptInterface can be called.
		mWebView.addJavascriptInterface(this, "Android");
		mWebView.addJavascriptInterface(new LocalStorageJavaScriptInterface(
				context), "AndroidLocalStorage");

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);

		Log.i(LOG_TAG,"=== [DEVICE] ===" + getDeviceName());
		Log.i(LOG_TAG,"=== [isHardwareAccelerated] ===" + mWebView.isHardwareAccelerated());
		Log.i(LOG_TAG,"=== [getLayerType] ===" + mWebView.getLayerType());

		// Walk around error, for this specific device
		String deviceGT = "GT-I9300";
		// Build.MODEL is compared exactly, and only that model is forced to a software layer here.
		if (getDeviceName().equals(deviceGT)) {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Walk around disabled hardware acceleration
		if (mWebView.getLayerType() == View.LAYER_TYPE_NONE && !mWebView.isHardwareAccelerated() ) {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else if(mWebView.getLayerType() == View.LAYER_TYPE_NONE && mWebView.isHardwareAccelerated() ) {
			mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote WebView debugging is turned on only for debuggable builds on API 19 and
			// later.
			if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				WebViewEx.setWebContentsDebuggingEnabled(true);
			}
		}

		// M3u8 is given the shared handler.
		m3u8 = new M3u8(context, handler);
		videoPlayerPlugin = new VideoPlayerPlugin(context);

		downloadmanager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		filterDownload = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);

		initConnectivityManager();

		// Unregistered in endApplication, the counterpart of this single registration.
		registerReceiver(downloadReceiver, filterDownload);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		// The sender ID must be read before initGCM, whose background task requests a token with
		// it.
		PROJECT_ID = getProjectID(context);
		initGCM();

	}

	/** called from handler */
	private static void performLoad(String url) {
		// Runs on the handler's main thread, where WebView calls must be made.
		mWebView.loadUrl(url);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(LOG_TAG, "onSaveInstanceState");
		// The WebView's history and state travel in the same bundle as the activity state.
		mWebView.saveState(outState);
	}
 
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i(LOG_TAG, "onRestoreInstanceState");
		mWebView.restoreState(savedInstanceState);
	}
	

	@Override
	public void onRestart() {
		super.onRestart();
		Log.i(LOG_TAG, "onRestart");
	}	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the newest intent, so that onResume, which reads getIntent, sees the deep link or
		// command of a relaunch that reused this instance.
		setIntent(intent);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onStart() {
		super.onStart();
		Log.i(LOG_TAG, "onStart");
		settings.setJavaScriptEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "onResume");

		if (!getIsLogged()) {
			// When not logged in, the start page reloads and its onPageFinished sends the queued
			// scripts; when logged in, the page stays as it is and the scripts are sent at the
			// end.
			mWebView.loadUrl(WWW_INDEX_HTML);
		}

		/*
		 * Deep links may carry a "v" query parameter (default view) and a
		 * "rec" query parameter (recorded video token).
		 */
		Intent intent = getIntent();
		String valuePage = null;
		String valueRec = null;

		if (intent.getData() != null) {

			int myFlags = intent.getFlags();

			Log.i(LOG_TAG, "intent.getAction: " + intent.getAction());
			Log.i(LOG_TAG, "intent.getData: " + intent.getData());
			Log.i(LOG_TAG, "intent.getDataString: " + intent.getDataString());
			Log.i(LOG_TAG, "flags: " + myFlags);

			if (Intent.ACTION_VIEW.equals(intent.getAction())) {

				Uri uri = intent.getData();

				valuePage = uri.getQueryParameter("v");
				valueRec = uri.getQueryParameter("rec");

				Log.i(LOG_TAG, "intent.getData : " + intent.getData());

				// v must have at least two characters and rec at least one. JSONObject.quote turns
				// each value into a JavaScript string literal: for example, v=home gives
				// javascript:defineDefaultView("home");
				if ((valuePage != null) && (valuePage.length() > 1)) {
					Log.i(LOG_TAG, "valuePage scheme: " + valuePage);
					Log.i(LOG_TAG, "valuePage valuePage.length: " + valuePage.length());
					Message msg = handler.obtainMessage(LOAD_URL, "javascript:defineDefaultView(" + JSONObject.quote(valuePage) + ");");
					scriptsAfterLoad.add(msg);
				}

				if ((valueRec != null) && (valueRec.length() > 0)) {
					Log.i(LOG_TAG, "valueRec scheme: " + valueRec);
					Log.i(LOG_TAG, "valueRec valuePage.length: " + valueRec.length());
					Message msg = handler.obtainMessage(LOAD_URL,"javascript:authenticationEmbeddedCheckRecVideoToken(" + JSONObject.quote(valueRec) + ");");
					scriptsAfterLoad.add(msg);
				}
			}
			
		}

		// The Wi-Fi notification's OFF / PARTIAL / ON actions carry the supervision mode.
		String command = intent.getStringExtra("command");
		// A null extra means the intent did not come from one of those actions, and nothing is
		// queued.
		if (command != null) {
			Message msg = handler.obtainMessage(LOAD_URL, "javascript:changeSupervisionMode(" + JSONObject.quote(command) + ");");
			scriptsAfterLoad.add(msg);
		}

		// When index.html is reloading, its onPageFinished sends them.
		if (getIsLogged()) {
			// No reload is pending when logged in, so nothing else would send the queue.
			sendScriptsAfterLoad();
		}
	}

	/**
	 * Sends the queued messages in insertion order and then empties the list, so each Message is
	 * sent only once.
	 */
	private void sendScriptsAfterLoad() {
		for (Message msg : scriptsAfterLoad) {
			handler.sendMessage(msg);
		}
		scriptsAfterLoad.clear();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(LOG_TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(LOG_TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(LOG_TAG, "onDestroy");
		endApplication();
	}

	private void endApplication() {
		// Drops every pending load and the poll runnable so that nothing touches the WebView after
		// destruction. It then releases the receiver and the dialog.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(downloadReceiver);
		progressDialog.dismiss();
		finish();
	}

	public boolean isOnline() {
		// Returns true only when an active network exists and is connected; with no active network
		// getActiveNetworkInfo returns null, and the result is false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public void onNoNetworkConnection() {
		// Clearing every callback and message also stops the connectivity poll and discards
		// scripts not yet loaded, so badNetwork is the only load left.
		handler.removeCallbacksAndMessages(null);
		Message msg = handler.obtainMessage(LOAD_URL,
				"javascript:badNetwork();");
		handler.sendMessage(msg);
	}

	/**
	 * Polls the network state every INTERVAL ms and notifies the page once
	 * the connection is lost.
	 */
	private void initConnectivityManager() {

		// The first check runs after 5000 ms, and while online the check reposts itself every 5000
		// ms. The first offline check tells the page and stops; nothing in this class restarts the
		// poll.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (!mActivity.isOnline()) {

					mActivity.onNoNetworkConnection();

					handler.removeCallbacks(this);

				} else {
					handler.postDelayed(this, INTERVAL);
				}

			}
		}, INTERVAL);

	}

	@JavascriptInterface
	public void showToast(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void vibrate(final long milliseconds) {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Duration in milliseconds, as passed by the page.
		v.vibrate(milliseconds);
	}

	/**
	 * @param data
	 *            JSON string passed on to the m3u8 connection
	 */
	@JavascriptInterface
	public void isM3u8Ready(String data) {
		try {
			// A parse failure is rethrown wrapped in IslandException, out of the bridge call.
			JSONObject json = new JSONObject(data);
			m3u8.startHttpConnection(json);
		} catch (JSONException e) {
			throw new IslandException(e);
		}
	}

	@JavascriptInterface
	public void stopM3u8() {
		Log.i(LOG_TAG, "stopM3u8");
		m3u8.stopHttpConnection();
	}

	/**
	 * Forwards the player command and its parameters to the video player
	 * plugin.
	 */
	@JavascriptInterface
	public void videoplayer(String action, String url, String serial,
			String type, String recordEnabled, String recordInProgress,
			String possibilityPreset, String rotate) {
		// All arguments pass through unchanged as strings.
		videoPlayerPlugin.execute(action, url, serial, type, recordEnabled,
				recordInProgress, possibilityPreset, rotate);
	}

	/**
	 * @param action
	 *            'openInBrowser' opens the URL in the browser, 'openUrl'
	 *            downloads it
	 * @param url
	 *            The URL to be opened or downloaded
	 */
	@JavascriptInterface
	public void openUrl(String action, String url, String fileName,
			String mimeType) {

		String OPEN_IN_BROWSER = "openInBrowser";
		String OPEN_URL = "openUrl";

		// The action is compared exactly and case-sensitively; any other value does nothing.
		if (action.equals(OPEN_IN_BROWSER)) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}

		if (action.equals(OPEN_URL)) {
			// setup
			downloadURL = Uri.parse(url);
			// Downloads over Wi-Fi or mobile but not while roaming, into the app's external
			// Downloads directory under fileName.
			request = new DownloadManager.Request(downloadURL);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setAllowedOverRoaming(false);
			request.setTitle(fileName);
			request.setDestinationInExternalFilesDir(this,Environment.DIRECTORY_DOWNLOADS,fileName);
			request.setMimeType(mimeType);

			// Only the latest id is kept, so the receiver reacts only to the download enqueued
			// most recently.
			downloadReference = downloadmanager.enqueue(request);
		}

	}

	/**
	 * Logs out and terminates the app.
	 */
	@JavascriptInterface
	public void closeApp() {
		// Clears the login state and queues a return to index.html before finishing.
		appLogout();
		finish();
	}

	@JavascriptInterface
	public void appLogged() {
		setIsLogged(true);
	}

	@JavascriptInterface
	public void appLogout() {
		Log.i(LOG_TAG, "appLogout");
		setIsLogged(false);
		// Goes through the handler so the navigation runs on the main thread rather than the
		// bridge thread.
		Message msg = handler.obtainMessage(LOAD_URL,
				"javascript:window.location.href='index.html';");
		handler.sendMessage(msg);
	}

	@JavascriptInterface
	public void loaderShow() {
		// Bridge calls arrive off the UI thread, so the dialog is set up and shown through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.setTitle("Loading");
				progressDialog.setMessage("...");
				progressDialog.setIndeterminateDrawable(getResources().getDrawable(
						R.drawable.ic_launcher));
				progressDialog.show();
			}
		});
	}

	@JavascriptInterface
	public void loaderHide() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Hides rather than dismisses, so the same dialog is reused on the next
				// loaderShow; endApplication dismisses it.
				progressDialog.hide();
			}
		});
	}

	@JavascriptInterface
	 public String getPushToken() {
		// Returns {"token": "<id>"} built by string concatenation, or an empty string while no
		// token exists yet.
		String token = "";
		if(registrationId !=null && !registrationId.isEmpty()) {
			token = "{\"token\": \"" + registrationId + "\"}";
		}
		return token;
	}
	
	@JavascriptInterface
	public void viewPhoto(String data) {
		Log.i(LOG_TAG, data);
        // Keeps the text after the first comma: "data:image/png;base64,AAAA" gives "AAAA". With no
        // comma, indexOf returns -1 and the whole string is kept.
        String imageDataBytes = data.substring(data.indexOf(',')+1);
		Intent intent = new Intent(mActivity, ImageActivity.class);
		intent.putExtra("uri", imageDataBytes);
		startActivityForResult(intent, 0);
	}

	public static String getDeviceName() {
		return Build.MODEL; // the device info
	}

	/**
	 * Holds the activity weakly so that queued messages don't keep a destroyed activity alive.
	 * Once the activity has been collected, its messages are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<IslandActivity> mActivity;

		public MyHandler(IslandActivity activity) {
			mActivity = new WeakReference<IslandActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			IslandActivity activity = mActivity.get();
			if (activity != null) {
				if (msg.what == LOAD_URL) {
					// performLoad is static and uses the shared mWebView, not the referenced
					// activity.
					performLoad((String) msg.obj);
				}
			}
		}
	}

	// This catches the back button and Android softkeyboard, and route them
	// through the javascript
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		boolean handled = false;
		// A logged-in user with WebView history goes back a page. An open keyboard or any other
		// key gets the default handling. Otherwise Back is consumed and passed to the page's
		// onBackKeyDown; for example, Back on the start page before login reaches the page script.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() && getIsLogged()) {
			mWebView.goBack();
			return true;
		} else if(getbSofKeyboardOpen() || keyCode != KeyEvent.KEYCODE_BACK) {
			handled = super.onKeyDown(keyCode, event);
		} else {
			// let the page handle the back key
			Message msg = handler.obtainMessage(LOAD_URL, "javascript:onBackKeyDown();");
			handler.sendMessage(msg);
			handled = true;
		}
		
		return handled;
		
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	public WebViewEx getWebView() {
		return mWebView;
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// check if the broadcast message is for our Enqueued download
			long referenceId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			// A broadcast without the id extra reads -1, and downloadReference is null before the
			// first download, so neither case matches.
			if (downloadReference != null && downloadReference.longValue() == referenceId) {
				Log.i(LOG_TAG, "Download Complete: "
						+ downloadmanager.getMimeTypeForDownloadedFile(referenceId));
				Log.i(LOG_TAG, "Download Complete: "+ downloadmanager.getUriForDownloadedFile(referenceId));

				String fileType = downloadmanager.getMimeTypeForDownloadedFile(referenceId);
				String FILE_TYPE_MP4 = "video/mp4";
				String FILE_TYPE_PDF = "application/pdf";

				// Only MP4 and PDF files are opened in a viewer; other types stay in the Downloads
				// directory.
				if (FILE_TYPE_MP4.equals(fileType) || FILE_TYPE_PDF.equals(fileType)) {

					Intent intentDownloadedFile = new Intent();
					intentDownloadedFile.setAction(Intent.ACTION_VIEW);
					intentDownloadedFile.setDataAndType(downloadmanager.getUriForDownloadedFile(referenceId),fileType);
					startActivity(intentDownloadedFile);
				}
			}

		}
	};

	public Boolean getIsLogged() {
		return isLogged;
	}

	public void setIsLogged(Boolean isLogged) {
		this.isLogged = isLogged;
	}

	private Boolean 
	getbSofKeyboardOpen() {
		return bSofKeyboardOpen;
	}

	private void 
	setbSofKeyboardOpen(Boolean bSofKeyboardOpen) {
		this.bSofKeyboardOpen = bSofKeyboardOpen;
	}

	/**
	 * Restores the stored token when Play Services are available and starts a background
	 * registration when none is stored or the app version changed.
	 */
	private void initGCM() {
		// Check device for Play Services APK.
		if (checkPlayServices()) {
			Log.i(LOG_TAG, "checkPlayServices OK");
			context = getApplicationContext();
			gcm = GoogleCloudMessaging.getInstance(context);
			registrationId = getRegistrationId(context);
			Log.i(LOG_TAG, "checkPlayServices registrationId: "+ registrationId);
			if (registrationId.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.i(LOG_TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		Log.i(LOG_TAG, "registerInBackground");

		BackgroundRegisterTask register = new BackgroundRegisterTask();
		register.execute();
	}

	/**
	 * On a worker thread, requests a token for PROJECT_ID and stores it with the current
	 * versionCode. On IOException the registrationId field keeps its previous value and nothing is
	 * stored. The result text is only logged.
	 */
	private class BackgroundRegisterTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			Log.i(LOG_TAG, "BackgroundRegisterTask doInBackground");
			String msg = "";
			try {
				InstanceID instanceID = InstanceID.getInstance(context);
				// The field is written from the worker thread, and getPushToken may read it from
				// the bridge thread.
				registrationId = instanceID.getToken(PROJECT_ID, "GCM", null);
				msg = "Device registered, registration ID=" + registrationId;
				sendRegistrationIdToBackend(registrationId);
				storeRegistrationId(context, registrationId);
			} catch (IOException ex) {
				// Not registered: the next start tries again.
				msg = "Error :" + ex.getMessage();
			}
			Log.i(LOG_TAG, "BackgroundRegisterTask msg: " + msg);
			return msg;
		}

		@Override
		protected void onPostExecute(String msg) {
			Log.i(LOG_TAG, msg);
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability
				.getInstance();
		// On failure it either shows a resolution dialog or, when the error can't be resolved,
		// finishes the activity; either way it returns false and no registration happens.
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(LOG_TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		// A token only counts for the versionCode it was stored under: for example, stored 12 and
		// current 13 gives "", which triggers a new registration that overwrites both values. The
		// MIN_VALUE default means a missing version never matches.
		if (registrationId.isEmpty()) {
			Log.i(LOG_TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(LOG_TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		// The preference file is named after the class's simple name; the context parameter is not
		// used.
		return this.getSharedPreferences(IslandActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is rethrown as an unchecked IslandException.
			throw new IslandException ("Could not get package name: " + e);
		}
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(LOG_TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// apply writes asynchronously, so the token is in memory at once but on disk only later.
		editor.apply();
	}

	/**
	 * Hook for sending the registration ID to a backend; currently does
	 * nothing.
	 */
	private void sendRegistrationIdToBackend(String registrationId) {
	}

	private String getProjectID(Context context) {

		String projectID = "";

		try {
			InputStream inputStream = context.getResources().openRawResource(R.raw.gcmid);

			// The buffer is sized from available(), and the loop keeps reading until the stream
			// reports end. The bytes become a String in the platform default charset, with any
			// trailing whitespace kept.
			byte[] buffer = new byte[inputStream.available()];
			while (inputStream.read(buffer) != -1) {
			}
			inputStream.close();
			projectID = new String(buffer);

			Log.i(LOG_TAG, "Read registrationId from Raw folder:" + projectID);

		} catch (Exception e) {
			// Any failure, including a missing resource, is rethrown as IslandException and
			// propagates out of onCreate.
			throw new IslandException(e);
		}

		return projectID;
	}
}
