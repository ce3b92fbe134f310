/*
 * Exercises the ad helpers the native MSDK drives: Flurry fetch and display, Tapjoy banner
 * placement and notifiers, and the offerwall activity. Each is checked through the NativeHost call
 * log written as strings. Work the helpers post to the UI thread runs only when the main looper is
 * idled, so several tests first assert an empty log. The offerwall's static state (campaign id,
 * preloaded web view) carries from one test to the next.
 */
package ubisoft.mobile.mobileSDK.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calranor.msdk.GoogleCustomActivity;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import msdk.host.HostExample;
import msdk.host.NativeHost;
import ubisoft.mobile.mobileSDK.MsdkFlurryAdListener;
import ubisoft.mobile.mobileSDK.ads.trialpay.OfferwallActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flurry, Tapjoy and TrialPay as the native MSDK drives them. Names keep the TrialPay tests in order: the device id stays once preloaded. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {

	private GoogleCustomActivity game;

	@Before
	public void setUp() {
		HostExample.prepareDevice();
		game = HostExample.launchGame(GoogleCustomActivity.class);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void flurryAdIsFetchedOnTheUiThreadShownAndReportsItsEvents() {
		// The listener is registered globally with FlurryAds, so display and click events reach
		// MsdkFlurryAdListener.
		FlurryAds.setAdListener(new MsdkFlurryAdListener());
		FrameLayout banner = new FrameLayout(game);
		MsdkFlurryUtils.FlurryFetchAd(game, "menu", banner, FlurryAdSize.BANNER_BOTTOM);
		MsdkFlurryUtils.FlurryFetchAd(game, "pause", null, FlurryAdSize.BANNER_BOTTOM);
		assertTrue(NativeHost.calls().isEmpty());
		idle();
		// The log prints each call as name[args]; the fetch given a container reports 1, the one
		// given null reports 0.
		assertEquals("[AndroidFlurryCallback[menu, 1], AndroidFlurryCallback[pause, 0]]", NativeHost.calls().toString());

		// Clearing the log keeps the fetch callbacks out of the display assertions.
		NativeHost.clear();
		MsdkFlurryAdListener.displayFlurryAd("menu", banner);
		idle();
		ViewGroup ad = (ViewGroup) banner.getChildAt(0);
		// Clicking the ad's first child and then its second removes the ad from the banner; with
		// the display, this records events 2, 0 and 1 in that order.
		ad.getChildAt(0).performClick();
		ad.getChildAt(1).performClick();
		assertEquals(0, banner.getChildCount());
		assertEquals("[AndroidFlurryEventCallback[2, menu], AndroidFlurryEventCallback[0, menu], AndroidFlurryEventCallback[1, menu]]",
				NativeHost.calls().toString());
	}

	@Test
	public void tapjoyAdIsAddedWithItsGravityAndRemoved() {
		RelativeLayout parent = new RelativeLayout(game);
		View bottom = new View(game);
		View top = new View(game);
		// Gravity 0 aligns the view to the parent's bottom and 1 to its top; a null view adds
		// nothing and reports nothing, so two children and two kind-5 callbacks result.
		MsdkTapjoyUtils.TapjoyDisplayAd(parent, bottom, 0, 11L);
		MsdkTapjoyUtils.TapjoyDisplayAd(parent, top, 1, 12L);
		MsdkTapjoyUtils.TapjoyDisplayAd(parent, null, 0, 13L);
		idle();
		assertEquals(2, parent.getChildCount());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) bottom.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) top.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));

		MsdkTapjoyUtils.TapjoyRemoveAd(bottom, 11L);
		// Removing the same view twice detaches it once and reports kind 6 only once.
		MsdkTapjoyUtils.TapjoyRemoveAd(bottom, 11L);
		idle();
		assertEquals(1, parent.getChildCount());
		assertSame(top, parent.getChildAt(0));
		assertEquals("[AndroidTapjoyCallback[5, -1, 11, null, null], AndroidTapjoyCallback[5, -1, 12, null, null], AndroidTapjoyCallback[6, -1, 11, null, null]]",
				NativeHost.calls().toString());
	}

	@Test
	public void tapjoyNotifiersForwardEachEventWithTheirAdAndPointer() {
		// The notifier passes its byte 3 and pointer 21 into every callback; the display response
		// also passes the view as the fifth argument, and the failure code -2 goes in as the
		// fourth.
		MsdkTapjoyNotifier notifier = new MsdkTapjoyNotifier((byte) 3, 21L);
		View view = new View(game);
		notifier.getDisplayAdResponse(view);
		notifier.getDisplayAdResponseFailed("no fill");
		notifier.getFullScreenAdResponse();
		notifier.getFullScreenAdResponseFailed(-2);
		assertSame(view, NativeHost.calls().get(0).args[4]);

		MsdkTapjoyViewNotifier viewNotifier = new MsdkTapjoyViewNotifier();
		// The static pointers choose the target: view type 0 reports to
		// OfferwallAdInterfacePointer and type 1 to FullScreenAdInterfacePointer. Opening type 1
		// while that pointer is 0 reports nothing.
		MsdkTapjoyViewNotifier.OfferwallAdInterfacePointer = 31L;
		MsdkTapjoyViewNotifier.FullScreenAdInterfacePointer = 0L;
		viewNotifier.viewDidOpen(0);
		viewNotifier.viewDidOpen(1);
		MsdkTapjoyViewNotifier.FullScreenAdInterfacePointer = 32L;
		viewNotifier.viewDidClose(1);
		viewNotifier.viewDidClose(0);
		assertEquals("[AndroidTapjoyCallback[2, 3, 21, null, " + view + "], AndroidTapjoyCallback[3, 3, 21, null, null], "
				+ "AndroidTapjoyCallback[0, 3, 21, null, null], AndroidTapjoyCallback[1, 3, 21, -2, null], "
				+ "AndroidTapjoyCallback[5, -1, 31, null, null], AndroidTapjoyCallback[7, -1, 32, null, null], "
				+ "AndroidTapjoyCallback[7, -1, 31, null, null]]", NativeHost.calls().toString());
	}

	/** Preloads, opens the offerwall as the native MSDK does and returns its web view. */
	private OfferwallActivity open(String deviceId) {
		// Preloading must come first; StartActivity without a preload starts nothing, as the first
		// offerwall test shows.
		OfferwallActivity.Preload(deviceId);
		OfferwallActivity.StartActivity();
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(OfferwallActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started activities, so the recorded intent is built into a real
		// activity here.
		return Robolectric.buildActivity(OfferwallActivity.class, started).setup().get();
	}

	private static ViewGroup root(OfferwallActivity offerwall) {
		// The content root holds one group: the title bar at index 0 (icon, app label, close
		// button) and the web view at index 1.
		return (ViewGroup) ((ViewGroup) offerwall.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void trialpay1OfferwallPreloadsFromTheDeviceIdsOpensClosesAndReopens() {
		OfferwallActivity.StartActivity();
		assertNull(shadowOf(game).getNextStartedActivity());

		// The Android id and device id are set before the preload, which builds the dispatch URL
		// from them; the pattern accepts the URL with or without a mac parameter.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		OfferwallActivity.m_campaignID = "camp42";
		OfferwallActivity offerwall = open("dev-7");
		ViewGroup title = (ViewGroup) root(offerwall).getChildAt(0);
		WebView web = (WebView) root(offerwall).getChildAt(1);
		assertTrue(shadowOf(web).getLastLoadedUrl().matches("https://www\\.trialpay\\.com/dispatch/camp42\\?sid=dev-7"
				+ "&appver=1\\.0&androidid=a1b2c3&imei=356938035643809(&mac=[0-9a-f]+)?"));
		assertEquals("Calranor", ((TextView) title.getChildAt(1)).getText().toString());
		assertEquals(game.getApplicationInfo().icon, shadowOf(((ImageView) title.getChildAt(0)).getBackground()).getCreatedFromResId());

		WebViewClient client = shadowOf(web).getWebViewClient();
		String basePage = "https://www.trialpay.com/offers?tp_base_page=1";
		// Together with the close click below, these client calls record events 2, 3, 4 and 1.
		assertTrue(client.shouldOverrideUrlLoading(web, basePage));
		client.onPageFinished(web, "https://www.trialpay.com/loading");
		client.onPageFinished(web, basePage);
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", basePage);
		assertEquals(basePage, shadowOf(web).getLastLoadedUrl());
		// A tpbowmarket URL is rewritten to the market scheme and opened outside the offerwall
		// with ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(web, "tpbowmarket://details?id=com.offer"));
		Intent outside = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("market://details?id=com.offer", outside.getDataString());

		// Closing from the base page finishes the activity.
		title.getChildAt(2).performClick();
		assertTrue(offerwall.isFinishing());
		assertEquals("[AndroidTrialpayEventCallback[2], AndroidTrialpayEventCallback[3], AndroidTrialpayEventCallback[4], "
				+ "AndroidTrialpayEventCallback[1]]", NativeHost.calls().toString());
		OfferwallActivity.StartActivity();
		// Reopening without a new preload reuses the same web view instance.
		assertSame(web, root(Robolectric.buildActivity(OfferwallActivity.class, shadowOf(game).getNextStartedActivity()).setup().get()).getChildAt(1));
	}

	@Test
	public void trialpay2CloseLeavesAnOfferFirstBackClosesWithoutHistoryAndDeleteAdDestroys() {
		OfferwallActivity offerwall = open("dev-8");
		WebView web = (WebView) root(offerwall).getChildAt(1);
		String home = shadowOf(web).getLastLoadedUrl();
		// After navigating to an offer, close reloads the home URL and clears the history instead
		// of finishing.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.trialpay.com/offer/9");
		shadowOf(web).pushEntryToHistory("https://www.trialpay.com/offer/9");
		((ViewGroup) root(offerwall).getChildAt(0)).getChildAt(2).performClick();
		assertFalse(offerwall.isFinishing());
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).wasClearHistoryCalled());

		shadowOf(web).pushEntryToHistory(home);
		shadowOf(web).pushEntryToHistory("https://www.trialpay.com/offer/9");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Keys other than back are ignored. The first back, with history, goes back and records
		// event 2. The second back records event 1, the same event the close button recorded.
		offerwall.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(offerwall.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("[AndroidTrialpayEventCallback[2]]", NativeHost.calls().toString());
		assertTrue(offerwall.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("[AndroidTrialpayEventCallback[2], AndroidTrialpayEventCallback[1]]", NativeHost.calls().toString());

		// DeleteAd detaches the web view from its parent and destroys it.
		OfferwallActivity.DeleteAd();
		assertNull(web.getParent());
		assertTrue(shadowOf(web).wasDestroyCalled());
	}
}
