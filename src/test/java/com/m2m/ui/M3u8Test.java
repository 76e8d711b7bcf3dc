/*
 * Drives IslandActivity.isM3u8Ready against a local HTTP server whose status the test flips from
 * 404 to 200. It then reads the URL the WebView last loaded. pageAfter pumps the main looper in
 * real time, so messages posted by the polling thread get delivered. The counters show how many
 * requests each URL received. The After method stops the polling and the server so no thread
 * outlives a test.
 */
package com.m2m.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M3u8Test {

	private final IslandActivity activity = Robolectric.buildActivity(IslandActivity.class).setup().get();
	private final AtomicInteger requests = new AtomicInteger();
	private final AtomicInteger firstRequests = new AtomicInteger();
	private volatile int answer = 404;
	private HttpServer server;

	/** A playlist server on the loopback address: 404, or 200 with a playlist. */
	private String serve() throws Exception {
		// Port 0 lets the system pick a free port; the URL below reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			if ("first".equals(exchange.getRequestURI().getQuery())) {
				firstRequests.incrementAndGet();
			}
			byte[] body = "#EXTM3U\n#EXT-X-VERSION:3\n".getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends the headers with no body, which is how the 404 answers go out.
			exchange.sendResponseHeaders(answer, answer == 200 ? body.length : -1);
			if (answer == 200) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live.m3u8";
	}

	@After
	public void stopServer() {
		activity.stopM3u8();
		if (server != null) {
			server.stop(0);
		}
	}

	private String pageAfter(long millis) throws InterruptedException {
		// Real sleeps are needed because the poller runs on its own thread with real one-second
		// waits; idling the looper alone would not let it advance.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(activity.getWebView()).getLastLoadedUrl();
	}

	private static String ready(String json) throws Exception {
		return "javascript:uic.videoManager.m3u8Ready(" + new JSONObject(json) + ");";
	}

	@Test
	public void playlistAppearingAfter404sReachesThePage() throws Exception {
		String json = "{\"url\": \"" + serve() + "\", \"camera\": 3}";
		activity.isM3u8Ready(json);
		pageAfter(2500);
		// At about one attempt a second, 2.5 s of 404s gives at least two requests.
		assertTrue(requests.get() >= 2);
		answer = 200;
		assertEquals(ready(json), pageAfter(2500));
		int served = requests.get();
		pageAfter(1500);
		// Once the page has been told, polling ends, so 1.5 s more brings no further request.
		assertEquals(served, requests.get());
	}

	@Test
	public void aSecondCallReplacesTheFirstAndStopEndsPolling() throws Exception {
		String url = serve();
		activity.isM3u8Ready("{\"url\": \"" + url + "?first\"}");
		pageAfter(1500);
		activity.isM3u8Ready("{\"url\": \"" + url + "?second\"}");
		int first = firstRequests.get();
		pageAfter(2500);
		// Replacing the first URL may still let one in-flight request for it land, but no more.
		assertTrue(firstRequests.get() <= first + 1);
		assertTrue(requests.get() >= first + 2);

		activity.stopM3u8();
		int polled = requests.get();
		answer = 200;
		// After stopM3u8 the page stays on the index even though the server now answers 200.
		assertEquals("file:///android_asset/www/index.html", pageAfter(2500));
		// The limit of one allows for a request that was already under way when polling stopped.
		assertTrue(requests.get() <= polled + 1);
	}

	@Test
	public void textThatIsNotJsonThrows() {
		try {
			// Text that is not JSON surfaces as IslandException, not as JSONException.
			activity.isM3u8Ready("not json");
			fail();
		} catch (IslandException expected) {
		}
	}
}
