/*
 * Drives the info badge, urgent news and web news components and the slide-in animator under
 * Robolectric, against a local HTTP server that answers from an in-memory map of JSON and
 * generated PNG images. Each test points a component's singleton at the server, starts its
 * background download and waits for the DownloadManager threads to end. It then checks the shown
 * views, started intents, tracked events, shared preferences and files saved under external
 * storage. The requests list records every path the server receives, so tests can count fetches,
 * and the events list collects what the tracking listener reports.
 */
package com.calranor.crosspromotion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.ImageView;

import com.calranor.msdk.GoogleCustomActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import msdk.host.HostExample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest {

	private static final String PACKAGE = "com.calranor.game";
	/** Update interval in seconds: each started component fetches once during a test. */
	private static final long INTERVAL = 60;
	/**
	 * Ad 7 has weight 0 and ad 9 weight 2, so ad 9 holds the whole weight and is the ad the badge
	 * is expected to show. Its first button carries url1, and its second, with no URL, is expected
	 * to close the badge.
	 */
	private static final String BADGE_JSON = "[{'id':7,'probability':0,'adImage':'BASE/img/zero.png','buttons':0},"
			+ "{'id':9,'probability':2,'adImage':'BASE/img/ad9.png','buttons':2,'x1':0,'y1':0,'width1':40,'height1':20,"
			+ "'url1':'http://game.example/ad9','x2':40,'y2':0,'width2':24,'height2':20}]";

	/**
	 * Maps a request path to its response body; the server's handler threads read it while tests
	 * add entries, hence a concurrent map.
	 */
	private final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Every request path in arrival order, appended from server threads and read by the test
	 * thread.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * One string per event; the attribute form appends the map's toString, which is how the
	 * expected lists below spell them.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final DataTrackeringListener listener = new DataTrackeringListener() {
		public void onLogEvent(String event) {
			events.add(event);
		}

		public void onLogEvent(String event, HashMap<String, String> attributes) {
			events.add(event + " " + attributes);
		}
	};
	private HttpServer server;
	/**
	 * Scheme, loopback host and the port the server actually bound, with no trailing slash, so
	 * paths such as /badge.json append directly.
	 */
	private String base;
	private Activity game;

	@Before
	public void setUp() throws IOException {
		HostExample.prepareDevice();
		// Registers 10000 total, free and available blocks for the data directory, so storage
		// queries made during the tests get non-zero figures.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
		// A fully set-up game activity is the context every component and started intent uses.
		game = Robolectric.buildActivity(GoogleCustomActivity.class).setup().get();
		// Port 0 lets the system pick a free port, and backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests.add(exchange.getRequestURI().getPath());
				byte[] body = served.get(exchange.getRequestURI().getPath());
				// An unknown path answers 404 with length -1, which sends no body; a known path
				// sends its exact length.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null)
					exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Lets JSON be written in Java strings with single quotes and a BASE placeholder, for example
	 * 'BASE/img/zero.png' becomes a double-quoted URL on this run's port. Every single quote is
	 * replaced, so the JSON cannot contain an apostrophe.
	 */
	private void serveJson(String path, String json) {
		served.put(path, json.replace('\'', '"').replace("BASE", base).getBytes());
	}

	/**
	 * Encodes a fully transparent ARGB image of the given size; only its dimensions matter to the
	 * tests.
	 */
	private static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	/** Waits until a download has begun, then until every download thread has ended. */
	private static void awaitDownload(BooleanSupplier started) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about ten seconds, before asserting that the download
		// started.
		for (int i = 0; i < 1000 && !started.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(started.getAsBoolean());
		// getAllStackTraces lists only live threads, so threads that already ended are skipped,
		// and each live DownloadManager thread gets up to ten seconds to finish.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof DownloadManager)
				thread.join(10000);
	}

	private static void fetch(final InfoBadge badge) throws InterruptedException {
		// The thread of an earlier fetch is remembered so the wait ends only on a new thread that
		// has left the NEW state, not on the old finished one.
		final Thread previous = badge.mDmThread;
		badge.startComponent();
		awaitDownload(() -> badge.mDmThread != null && badge.mDmThread != previous && badge.mDmThread.getState() != Thread.State.NEW);
	}

	/**
	 * Serves both ad images and the badge JSON before creating the singleton, so the first fetch
	 * finds every file.
	 */
	private InfoBadge startBadge() throws Exception {
		served.put("/img/zero.png", png(32, 32));
		served.put("/img/ad9.png", png(64, 32));
		serveJson("/badge.json", BADGE_JSON);
		InfoBadge.createInstance(game, PACKAGE);
		InfoBadge badge = InfoBadge.getInstance();
		badge.setURL(base + "/badge.json");
		badge.setMinimumUpdateIntervalSeconds(INTERVAL);
		badge.setDataTrackingListener(listener);
		fetch(badge);
		return badge;
	}

	/**
	 * Mode 0 is MODE_PRIVATE; the name must match the preferences file the badge writes.
	 */
	private SharedPreferences badgePrefs() {
		return game.getSharedPreferences("InfoBadgePrefFile", 0);
	}

	@Test
	public void infoBadgeShowsWeightedAdOpensItsUrlAndHides() throws Exception {
		InfoBadge badge = startBadge();
		// Alignment 3 is bottom, which the test expects to become BOTTOM with CENTER_HORIZONTAL
		// gravity on the popup window.
		badge.setAlignment(3);
		// Margin (4, 6) is expected as left margin 4 and bottom margin 6 on the ad image, the y
		// value going to the aligned edge.
		badge.setMargin(new Point(4, 6));
		badge.setPosition(new Point(0, 0));
		// A 300 ms slide sets the hide timing checked below.
		SlideInAnimator animator = new SlideInAnimator();
		animator.setDuration(300);
		badge.setAnimator(animator);
		badge.showInfoBadge(game);

		assertTrue(badge.mPopUp.isShowing());
		// The 64 by 32 ad image is expected to give a 256 by 128 popup, four times each side.
		assertEquals(256, badge.mPopUp.getWidth());
		assertEquals(128, badge.mPopUp.getHeight());
		int bottom = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		assertEquals(bottom, ((WindowManager.LayoutParams) badge.frameLayout.getRootView().getLayoutParams()).gravity);
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) badge.frameLayout.getChildAt(0).getLayoutParams();
		assertEquals(6, margins.bottomMargin);
		assertEquals(4, margins.leftMargin);

		// Child 1 is the first button: it opens url1 with ACTION_VIEW. Child 2 has no URL, so it
		// starts nothing and only logs the close.
		badge.frameLayout.getChildAt(1).performClick();
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://game.example/ad9", opened.getDataString());
		badge.frameLayout.getChildAt(2).performClick();
		assertNull(shadowOf(game).getNextStartedActivity());
		// The listener sees shown, then the URL choice with its attribute map, then closed, in
		// that order.
		assertEquals(Arrays.asList("CrossPromotion : InfoBadge shown",
				"CrossPromotion : InfoBadge continued to URL {URL=http://game.example/ad9}",
				"CrossPromotion : InfoBadge Closed"), events);

		// With the choreographer paused, animation frames advance only as the looper clock is
		// idled, so the hide can be checked one millisecond before and at the 300 ms end.
		ShadowChoreographer.setPaused(true);
		badge.hideInfoBadge();
		// At 299 ms the reverse slide is still running and the popup stays, and the last
		// millisecond ends it and dismisses the popup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
		assertTrue(badge.mPopUp.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertFalse(badge.mPopUp.isShowing());
		// Both downloaded ad ids are stored comma-joined in JSON order, including the zero-weight
		// ad.
		assertEquals("7,9", badgePrefs().getString("InfoBadge_adsID", null));
		assertTrue(badgePrefs().getBoolean("InfoBadge_isSuccess", false));
	}

	@Test
	public void unchangedAdsFetchOnlyMissingImages() throws Exception {
		InfoBadge badge = startBadge();
		// The pause leaves time for any extra request to arrive, so the single JSON fetch count
		// below means something.
		Thread.sleep(200);
		assertEquals(1, Collections.frequency(requests, "/badge.json"));
		// The zero-weight ad's image is downloaded too.
		assertTrue(requests.containsAll(Arrays.asList("/badge.json", "/img/zero.png", "/img/ad9.png")));
		requests.clear();
		// Deleting one cached image makes the next fetch request the JSON and only that image;
		// ad9.png, still on disk, is not requested again.
		new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/zero.png").delete();
		fetch(badge);
		assertEquals(Arrays.asList("/badge.json", "/img/zero.png"), requests);
	}

	@Test
	public void missingAdImageShowsNoBadge() throws Exception {
		InfoBadge badge = startBadge();
		badge.setMargin(new Point(0, 0));
		badge.setPosition(new Point(0, 0));
		new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/ad9.png").delete();
		// Rejecting invalid image data makes decoding the deleted file fail.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		badge.showInfoBadge(game);
		// No popup is created when the chosen ad image cannot be loaded.
		assertNull(badge.mPopUp);
	}

	@Test
	public void failedDownloadKeepsOldNews() throws Exception {
		InfoBadge badge = startBadge();
		// The JSON saved by the successful first fetch; both failed fetches below must leave it
		// unchanged byte for byte.
		File json = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/infoBadge.json");
		String old = new String(Files.readAllBytes(json.toPath()));

		// The new ad points at an image the server answers with 404.
		serveJson("/badge.json", "[{'id':11,'probability':1,'adImage':'BASE/img/missing.png','buttons':0}]");
		fetch(badge);
		// The success flag turns false and the id list becomes 11, while the saved JSON stays the
		// old one.
		assertFalse(badgePrefs().getBoolean("InfoBadge_isSuccess", true));
		assertEquals("11", badgePrefs().getString("InfoBadge_adsID", null));
		assertEquals(old, new String(Files.readAllBytes(json.toPath())));

		// With the server down the JSON itself cannot be fetched, and the stored id list becomes
		// empty.
		server.stop(0);
		fetch(badge);
		assertFalse(badgePrefs().getBoolean("InfoBadge_isSuccess", true));
		assertEquals("", badgePrefs().getString("InfoBadge_adsID", null));
		assertEquals(old, new String(Files.readAllBytes(json.toPath())));
	}

	@Test
	public void urgentNewsOpensOnceAfterLaunchesUntilView() throws Exception {
		served.put("/img/small.png", png(16, 16));
		served.put("/img/dlg.png", png(64, 32));
		// launchesUntilView 2 means the dialog is expected on the second call to
		// showUrgentNewsDialog. imageUrl and imageUrlDlg are both downloaded.
		serveJson("/urgent.json", "[{'id':3,'launchesUntilView':2,'imageUrl':'BASE/img/small.png','imageUrlDlg':'BASE/img/dlg.png',"
				+ "'buttons':2,'x1':0,'y1':0,'width1':32,'height1':32,'targetUrl1':'http://game.example/news',"
				+ "'x2':32,'y2':0,'width2':32,'height2':32}]");
		UrgentNews.createInstance(game, PACKAGE);
		UrgentNews news = UrgentNews.getInstance();
		news.setURL(base + "/urgent.json");
		news.setMinimumUpdateIntervalSeconds(INTERVAL);
		news.setDataTrackingListener(listener);
		news.startComponent();
		// Waits for the JSON request, then for the download threads, and the sleep lets stray
		// requests show up before the count.
		awaitDownload(() -> requests.contains("/urgent.json"));
		Thread.sleep(200);
		assertEquals(1, Collections.frequency(requests, "/urgent.json"));
		assertTrue(requests.containsAll(Arrays.asList("/img/small.png", "/img/dlg.png")));

		// The first call starts nothing, the second starts UrgentNewsActivity and the third starts
		// nothing again, so the news opens only once.
		news.showUrgentNewsDialog();
		assertNull(shadowOf(game).getNextStartedActivity());
		news.showUrgentNewsDialog();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(UrgentNewsActivity.class.getName(), intent.getComponent().getClassName());
		news.showUrgentNewsDialog();
		assertNull(shadowOf(game).getNextStartedActivity());

		// The dialog is built from the very intent the component started. Child 0 holds the dialog
		// image, and children 1 and 2 are the two buttons.
		UrgentNewsActivity dialog = Robolectric.buildActivity(UrgentNewsActivity.class, intent).setup().get();
		assertTrue(((ImageView) dialog.mFrameLayout.getChildAt(0)).getDrawable() != null);
		// Button 1 opens targetUrl1 and finishes the dialog, so a fresh dialog is built for the
		// second button.
		dialog.mFrameLayout.getChildAt(1).performClick();
		assertEquals("http://game.example/news", shadowOf(dialog).getNextStartedActivity().getDataString());
		assertTrue(dialog.isFinishing());
		dialog = Robolectric.buildActivity(UrgentNewsActivity.class, intent).setup().get();
		// Button 2 has no target URL, so it only finishes.
		dialog.mFrameLayout.getChildAt(2).performClick();
		assertNull(shadowOf(dialog).getNextStartedActivity());
		assertTrue(dialog.isFinishing());
		assertEquals(Arrays.asList("CrossPromotion : UrgentNews shown",
				"CrossPromotion : UrgentNews continued to URL {URL=http://game.example/news}",
				"CrossPromotion : UrgentNews Closed"), events);

		// An intent naming a package with no downloaded news makes the activity finish already
		// during create.
		Intent other = new Intent(game, UrgentNewsActivity.class).putExtra("packageName", "com.calranor.none");
		assertTrue(Robolectric.buildActivity(UrgentNewsActivity.class, other).create().get().isFinishing());
	}

	@Test
	public void webNewsDetectsNewVersionAndShowsPage() throws Exception {
		String url = base + "/news.html";
		WebNews.createInstance(game, PACKAGE);
		WebNews news = WebNews.getInstance();
		news.setURL(url);
		news.setMinimumUpdateIntervalSeconds(INTERVAL);
		// Drains pending main-looper work before the component starts its web view.
		shadowOf(Looper.getMainLooper()).idle();
		news.startComponent();
		// mWebView is private, so reflection reads the web view the component loads the news page
		// into.
		Field field = WebNews.class.getDeclaredField("mWebView");
		field.setAccessible(true);
		WebView page = (WebView) field.get(news);
		// No version has been received yet, so nothing starts.
		news.showWebNewsDialog();
		assertNull(shadowOf(game).getNextStartedActivity());

		// Reports the page as loaded, then runs queued main-looper tasks one at a time, sleeping
		// while the queue is empty, until the web view has loaded the news URL, for at most 1000
		// rounds.
		shadowOf(page).performSuccessfulPageLoadClientCallbacks();
		for (int i = 0; i < 1000 && !url.equals(shadowOf(page).getLastLoadedUrl()); i++)
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(10);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// After the next client callbacks the web view is expected to run JavaScript that reports
		// the page's version back through MY_JS.receiveVersionFromJs.
		shadowOf(page).performNoPageLoadClientCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:window.MY_JS.receiveVersionFromJs("));
		// After a pause and another idle, the last load is still a javascript: call, not a reload
		// of the page.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
		// The object bound as MY_JS is the WebNews instance itself, so the test can answer in the
		// page's place.
		WebNews js = (WebNews) shadowOf(page).getJavascriptInterface("MY_JS");
		// With version 5 received, the dialog starts WebNewsActivity with the page in the URL
		// extra. Showing it marks 5 as seen, so 5 again is not new while 6 is.
		js.receiveVersionFromJs("5");
		news.showWebNewsDialog();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(WebNewsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("URL"));
		assertFalse(news.hasNewWebNews());
		js.receiveVersionFromJs("5");
		assertFalse(news.hasNewWebNews());
		js.receiveVersionFromJs("6");
		assertTrue(news.hasNewWebNews());

		// Child 1 of the activity's root layout is the web view, and child 0 holds the close
		// control.
		WebNewsActivity activity = Robolectric.buildActivity(WebNewsActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) layout.getChildAt(1);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// A store link is expected to go to the system as ACTION_VIEW, with the override returning
		// true.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.calranor.other"));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.calranor.other", store.getDataString());
		// An ordinary page stays inside the web view and starts no activity.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "/more.html");
		assertEquals(base + "/more.html", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
		((ViewGroup) layout.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Returns the x and y translation of the animation at the given time, with its start time
	 * fixed at 0 so time 0 is the first frame.
	 */
	private static float[] translation(Animation animation, long time) {
		animation.initialize(0, 0, 0, 0);
		animation.setStartTime(0);
		Transformation transformation = new Transformation();
		animation.getTransformation(time, transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		return new float[] { values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y] };
	}

	@Test
	public void slideInAnimatorTranslatesByAlignment() {
		InfoBadge.createInstance(game, PACKAGE);
		InfoBadge badge = InfoBadge.getInstance();
		SlideInAnimator animator = new SlideInAnimator();
		animator.setDuration(200);
		ImageView image = new ImageView(game);
		// Expected start offsets for alignments 1 to 4 with a 30 by 20 image: top -20 in y, left
		// -30 in x, bottom +20 in y and right +30 in x, the full height or width past that edge.
		float[][] offsets = { { 0, -20 }, { -30, 0 }, { 0, 20 }, { 30, 0 } };
		float[] none = { 0, 0 };
		// Alignment 0, center, is not covered here.
		for (int alignment = 1; alignment <= 4; alignment++) {
			badge.setAlignment(alignment);
			// The forward slide goes from the offset to no translation over 200 ms, and the
			// reverse slide runs the same path backwards.
			animator.startAnimationForSource(badge, image, new Point(), 30, 20);
			assertArrayEquals(offsets[alignment - 1], translation(image.getAnimation(), 0), 0);
			assertArrayEquals(none, translation(image.getAnimation(), 200), 0);
			animator.startReverseAnimationForSource(badge, image, new Point(), 30, 20);
			assertArrayEquals(none, translation(image.getAnimation(), 0), 0);
			assertArrayEquals(offsets[alignment - 1], translation(image.getAnimation(), 200), 0);
		}
	}
}
