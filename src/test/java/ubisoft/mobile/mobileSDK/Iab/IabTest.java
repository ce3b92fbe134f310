/*
 * Robolectric tests for price parsing in IabUtils and for the three store bridges: Google Play,
 * Amazon and Samsung. Each test calls a bridge's static entry points and polls its results through
 * HostExample.awaitCall, which returns the arguments of the n-th native callback. The store
 * services are in-process objects that prepareDevice binds to the store intents. Each test adds
 * the products it needs and feeds purchase results straight into the bridge's onActivityResult.
 * Google Play uses request code 8004. Samsung uses 1000 for the payment activity and 1001 for its
 * account check.
 */
package ubisoft.mobile.mobileSDK.Iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.android.vending.billing.InAppBillingService;
import com.calranor.msdk.AmazonCustomActivity;
import com.calranor.msdk.GoogleCustomActivity;
import com.sec.android.iap.IAPConnector;
import com.sec.android.iap.IAPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import msdk.host.HostExample;
import msdk.host.NativeHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ubisoft.mobile.mobileSDK.Iab.Amazon.IabAmazonUtils;
import ubisoft.mobile.mobileSDK.Iab.GooglePlay.IabGooglePlayUtils;
import ubisoft.mobile.mobileSDK.Iab.Samsung.IabSamsungUtils;

@RunWith(RobolectricTestRunner.class)
public class IabTest {

	/**
	 * Broadcast action whose registered receiver shows that the Google Play bridge is listening
	 * for purchase updates.
	 */
	private static final Intent PURCHASES_UPDATED = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
	/**
	 * Current game activity; launch replaces it, as the Amazon tests do.
	 */
	private Activity game;

	@Before
	public void setUp() {
		HostExample.prepareDevice();
		// The Google flavoured activity is the default; the Amazon tests relaunch with
		// AmazonCustomActivity.
		launch(GoogleCustomActivity.class);
	}

	@After
	public void tearDown() {
		// Runs after every test, so a Google Play connection opened in one test is ended before
		// the next one prepares the device.
		IabGooglePlayUtils.IabOnQuit();
	}

	private void launch(Class<? extends Activity> activity) {
		game = HostExample.launchGame(activity);
	}

	/**
	 * Renders each Sku as "id/purchaseToken", so an owned-item list compares as plain strings. A
	 * listed but unbought item shows "/null".
	 */
	private static List<String> ids(Object skus) {
		List<String> ids = new ArrayList<String>();
		for (Sku sku : (List<Sku>) skus)
			ids.add(sku.id + "/" + sku.purchaseToken);
		return ids;
	}

	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	@Test
	public void pricesAndCurrenciesAreParsed() {
		// Trace: "$1,234.56" takes the comma as thousands and the dot as decimal, giving 1234.56;
		// "1 234,56 €" takes the space as thousands and the comma as decimal, giving the same
		// number. The non-digit symbol is returned as the currency.
		assertEquals(1234.56, IabUtils.findPrice("$1,234.56"), 1e-9);
		assertEquals("$", IabUtils.findCurrency("$1,234.56"));
		assertEquals(1234.56, IabUtils.findPrice("1 234,56 €"), 1e-9);
		assertEquals("€", IabUtils.findCurrency("1 234,56 €"));
		// A dotted prefix such as "Rs." is not read as a decimal point. "1.200 ₫" gives 1200
		// because the dot is followed by three digits, and a string with no digits gives NaN.
		assertEquals(99, IabUtils.findPrice("Rs.99"), 1e-9);
		assertEquals(1234, IabUtils.findPrice("¥1,234"), 1e-9);
		assertEquals(1200, IabUtils.findPrice("1.200 ₫"), 1e-9);
		assertTrue(Double.isNaN(IabUtils.findPrice("Free")));
	}

	@Test
	public void googlePlayConnectsAndListsSkusInBatchesOf19() throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		// Twenty-five products priced "i,99 €", so gem24 is expected to parse to 24.99.
		for (int i = 0; i < 25; i++) {
			ids.add("gem" + i);
			InAppBillingService.addProduct("gem" + i, "inapp", "Gems " + i, "A bag of gems", i + ",99 €", "EUR");
		}
		IabGooglePlayUtils.Iab_Initialization();
		// An init callback whose first argument is 0 means the billing service connected.
		assertEquals(0, HostExample.awaitCall("GooglePlayInitCallback", 1)[0]);
		IabGooglePlayUtils.Iab_AsynchGetSkus(ids);
		Object[] answer = HostExample.awaitCall("GooglePlayGetSkusCallback", 1);
		assertEquals(0, answer[0]);
		List<Sku> skus = (List<Sku>) answer[1];
		assertEquals(25, skus.size());
		Sku last = skus.get(24);
		assertEquals(Arrays.asList("gem24", "Gems 24", 24.99, "EUR", Sku.SkuType.Managed), Arrays.asList(last.id, last.title, last.price, last.currency, last.type));
		// The service records each detail query. The 25 ids arrive as one query of 19 and one of
		// 6.
		assertEquals(Arrays.asList(19, 6), Arrays.asList(InAppBillingService.queries().get(0).size(), InAppBillingService.queries().get(1).size()));

		IabGooglePlayUtils.IabOnQuit();
		// Quitting unbinds exactly one service connection.
		assertEquals(1, app().getUnboundServiceConnections().size());
	}

	@Test
	public void googlePlayListFailsOnceOnAnUnreadableSku() throws Exception {
		InAppBillingService.addProduct("gem", "inapp", "Gems", "A bag of gems", "0,99 €", "EUR");
		// "rune" has a null description, which makes its details unreadable. Listing it reports
		// -1, and a later listing of "gem" still succeeds.
		InAppBillingService.addProduct("rune", "inapp", "Rune", null, "0,99 €", "EUR");
		IabGooglePlayUtils.Iab_Initialization();
		HostExample.awaitCall("GooglePlayInitCallback", 1);
		IabGooglePlayUtils.Iab_AsynchGetSkus(new ArrayList<String>(Arrays.asList("rune")));
		assertEquals(-1, HostExample.awaitCall("GooglePlayGetSkusCallback", 1)[0]);
		IabGooglePlayUtils.Iab_AsynchGetSkus(new ArrayList<String>(Arrays.asList("gem")));
		assertEquals(Arrays.asList("gem/null"), ids(HostExample.awaitCall("GooglePlayGetSkusCallback", 2)[1]));
	}

	@Test
	public void googlePlayBuysOnlyWhatIsPaidThenConsumesIt() throws Exception {
		InAppBillingService.addProduct("sword", "inapp", "Sword", "A sword", "$1,234.56", "USD");
		IabGooglePlayUtils.Iab_Initialization();
		HostExample.awaitCall("GooglePlayInitCallback", 1);
		// In Play Billing, 4 means the item is unavailable; no purchase screen is launched for the
		// unknown "shield".
		assertEquals(4, IabGooglePlayUtils.Iab_PurchaseSku(1, "shield", "inapp").getInt("RESPONSE_CODE"));
		assertNull(shadowOf(game).getLastIntentSenderRequest());
		// A known item returns 0 and launches the purchase intent sender with request code 8004.
		assertEquals(0, IabGooglePlayUtils.Iab_PurchaseSku(2, "sword", "inapp").getInt("RESPONSE_CODE"));
		assertEquals(8004, shadowOf(game).getLastIntentSenderRequest().requestCode);
		IabGooglePlayUtils.Iab_purchasedSkus();
		// Before the purchase result is delivered, the owned list is empty, while the
		// purchase-update receiver is already registered.
		assertEquals(Arrays.asList(0, new ArrayList<Sku>()), Arrays.asList(HostExample.awaitCall("GooglePlayPurchasedSkusCallback", 1)));
		assertTrue(app().hasReceiverForIntent(PURCHASES_UPDATED));

		// pay builds the result intent that the store would return for "sword".
		IabGooglePlayUtils.Iab_onActivityResult(8004, Activity.RESULT_OK, InAppBillingService.pay("sword"));
		Object[] bought = HostExample.awaitCall("GooglePlayBuyCallback", 1);
		assertEquals(0, bought[1]);
		Sku sword = (Sku) bought[2];
		assertEquals("sword", sword.id);
		// 7 is Play Billing's "already owned": a bought item cannot be bought again until
		// consumed.
		assertEquals(7, IabGooglePlayUtils.Iab_PurchaseSku(3, "sword", "inapp").getInt("RESPONSE_CODE"));
		IabGooglePlayUtils.Iab_purchasedSkus();
		assertEquals(Arrays.asList("sword/" + sword.purchaseToken), ids(HostExample.awaitCall("GooglePlayPurchasedSkusCallback", 2)[1]));

		IabGooglePlayUtils.Iab_consumeSku(4, sword.purchaseToken);
		// The consume callback echoes request id 4, then the result 0, then the token. A second
		// consume of the same token gives 8, "not owned".
		assertEquals(Arrays.asList(4, 0, sword.purchaseToken), Arrays.asList(HostExample.awaitCall("GooglePlayConsumeCallback", 1)));
		IabGooglePlayUtils.Iab_consumeSku(5, sword.purchaseToken);
		assertEquals(8, HostExample.awaitCall("GooglePlayConsumeCallback", 2)[1]);

		// OnDestroy removes the purchase receiver and unbinds the service.
		IabGooglePlayUtils.OnDestroy();
		assertFalse(app().hasReceiverForIntent(PURCHASES_UPDATED));
		assertEquals(1, app().getUnboundServiceConnections().size());
	}

	@Test
	public void googlePlayBuyResultCancelledOrUnreadable() throws Exception {
		// Cancel maps to -2. Unparsable purchase JSON, or a failure response code without data,
		// maps to -1. The calls are awaited in order 1, 2, 3.
		IabGooglePlayUtils.Iab_onActivityResult(8004, Activity.RESULT_CANCELED, new Intent());
		IabGooglePlayUtils.Iab_onActivityResult(8004, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{productId"));
		IabGooglePlayUtils.Iab_onActivityResult(8004, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertEquals(-2, HostExample.awaitCall("GooglePlayBuyCallback", 1)[1]);
		assertEquals(-1, HostExample.awaitCall("GooglePlayBuyCallback", 2)[1]);
		assertEquals(-1, HostExample.awaitCall("GooglePlayBuyCallback", 3)[1]);
	}

	@Test
	public void amazonSignsInAndListsSkus() throws Exception {
		launch(AmazonCustomActivity.class);
		IabAmazonUtils.Iab_Initialization();
		// With no signed-in user the init callback carries null; once a user id is set, it carries
		// that id.
		assertNull(HostExample.awaitCall("AmazonInitCallback", 1)[0]);
		PurchasingService.setUserId("amzn1.account.player");
		IabAmazonUtils.Iab_Initialization();
		assertEquals("amzn1.account.player", HostExample.awaitCall("AmazonInitCallback", 2)[0]);

		PurchasingService.addProduct("coins", ProductType.CONSUMABLE, "Coins", "100 coins", "$1,234.56");
		PurchasingService.addProduct("map", ProductType.ENTITLED, "Map", "World map", "1 234,56 €");
		// "ghost" is unknown and is left out, so only two skus come back.
		IabAmazonUtils.Iab_AsynchGetSkus(new ArrayList<String>(Arrays.asList("coins", "map", "ghost")));
		Object[] answer = HostExample.awaitCall("AmazonGetSkusCallback", 1);
		assertEquals(0, answer[0]);
		List<String> skus = new ArrayList<String>();
		for (Sku sku : (List<Sku>) answer[1])
			skus.add(sku.id + " " + sku.type + " " + sku.price + " " + sku.currency);
		// Sorted so the check does not depend on the order of the answer.
		skus.sort(null);
		// CONSUMABLE becomes Consumable and ENTITLED becomes Managed. Both prices parse to 1234.56
		// with their own currency symbol.
		assertEquals(Arrays.asList("coins Consumable 1234.56 $", "map Managed 1234.56 €"), skus);
	}

	@Test
	public void amazonBuysOnlyWhatIsPaid() throws Exception {
		launch(AmazonCustomActivity.class);
		PurchasingService.setUserId("amzn1.account.player");
		PurchasingService.addProduct("coins", ProductType.CONSUMABLE, "Coins", "100 coins", "$0.99");
		PurchasingService.addProduct("map", ProductType.ENTITLED, "Map", "World map", "$4.99");
		IabAmazonUtils.Iab_Initialization();
		// Status trace: a purchase not armed by payNext gives 1, an unknown sku gives 2, an armed
		// purchase gives 0 with the Sku, and buying an entitlement already owned gives 3. The
		// request id leads each callback.
		IabAmazonUtils.Iab_PurchaseSku(11, "map");
		assertEquals(Arrays.asList(11, 1), Arrays.asList(HostExample.awaitCall("AmazonBuyCallback", 1)).subList(0, 2));
		IabAmazonUtils.Iab_PurchaseSku(12, "ghost");
		assertEquals(Arrays.asList(12, 2), Arrays.asList(HostExample.awaitCall("AmazonBuyCallback", 2)).subList(0, 2));
		PurchasingService.payNext("map");
		IabAmazonUtils.Iab_PurchaseSku(13, "map");
		Object[] map = HostExample.awaitCall("AmazonBuyCallback", 3);
		assertEquals(Arrays.asList(13, 0, "map"), Arrays.asList(map[0], map[1], ((Sku) map[2]).id));
		IabAmazonUtils.Iab_PurchaseSku(14, "map");
		assertEquals(Arrays.asList(14, 3), Arrays.asList(HostExample.awaitCall("AmazonBuyCallback", 4)).subList(0, 2));
		PurchasingService.payNext("coins");
		IabAmazonUtils.Iab_PurchaseSku(15, "coins");
		Sku coins = (Sku) HostExample.awaitCall("AmazonBuyCallback", 5)[2];

		IabAmazonUtils.Iab_purchasedSkus();
		assertEquals(Arrays.asList("map/" + ((Sku) map[2]).purchaseToken, "coins/" + coins.purchaseToken), ids(HostExample.awaitCall("AmazonPurchasedSkusCallback", 1)[1]));
		// Consuming the coins removes them from the owned list; the entitlement stays.
		IabAmazonUtils.Iab_ConsumeSku(coins.purchaseToken);
		IabAmazonUtils.Iab_purchasedSkus();
		assertEquals(Arrays.asList("map/" + ((Sku) map[2]).purchaseToken), ids(HostExample.awaitCall("AmazonPurchasedSkusCallback", 2)[1]));
	}

	@Test
	public void samsungChecksThePackageAndItsSignatureThenBinds() throws Exception {
		IabSamsungUtils.Iab_Initialization("100000100", 1);
		// With no IAP package installed, init reports "iab_not_installed".
		assertEquals("iab_not_installed", HostExample.awaitCall("SamsungInitCallback", 1)[0]);
		PackageInfo iap = new PackageInfo();
		iap.packageName = "com.sec.android.iap";
		iap.applicationInfo = new ApplicationInfo();
		iap.applicationInfo.packageName = iap.packageName;
		// The installed package carries a signature that differs from the one the bridge accepts.
		// Init then reports "iab_package_invalid" and starts no account activity.
		iap.signatures = new Signature[] { new Signature("3082019f30820108a00302010202044f") };
		shadowOf(game.getPackageManager()).installPackage(iap);
		IabSamsungUtils.Iab_Initialization("100000100", 1);
		assertEquals("iab_package_invalid", HostExample.awaitCall("SamsungInitCallback", 2)[0]);
		assertNull(shadowOf(game).getNextStartedActivityForResult());

		// Results for request 1001 complete init: cancel reports "fail" and OK reports "success".
		IabSamsungUtils.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertEquals("fail", HostExample.awaitCall("SamsungInitCallback", 3)[0]);
		IabSamsungUtils.onActivityResult(1001, Activity.RESULT_OK, null);
		assertEquals("success", HostExample.awaitCall("SamsungInitCallback", 4)[0]);

		IabSamsungUtils.UpdateVersionIAP();
		assertEquals("samsungapps://ProductDetail/com.sec.android.iap", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void samsungListsBuysAndRestoresItems() throws Exception {
		// Both items belong to group 100000100. Item type "01" is expected to become Managed, and
		// price "2.50" parses to 2.5.
		IAPService.addItem("100000100", "000001", "Gold", "0.99", "$", "Bag of gold", "gold", "00");
		IAPService.addItem("100000100", "000002", "Map", "2.50", "$", "World map", "map", "01");
		IabSamsungUtils.Iab_Initialization("100000100", 1);
		IabSamsungUtils.onActivityResult(1001, Activity.RESULT_OK, null);
		HostExample.awaitCall("SamsungInitCallback", 2);
		IabSamsungUtils.Iab_AsynchGetSkus();
		Object[] answer = HostExample.awaitCall("SamsungGetSkusCallback", 1);
		assertEquals(0, answer[0]);
		Sku map = ((List<Sku>) answer[1]).get(1);
		assertEquals(Arrays.asList("map", 2.5, "$", Sku.SkuType.Managed), Arrays.asList(map.id, map.price, map.currency, map.type));

		// An unknown item returns -1 at once. A known one returns 0 and starts
		// PaymentMethodListActivity with request code 1000.
		assertEquals(-1, IabSamsungUtils.Iab_PurchaseSku((byte) 3, "ghost"));
		assertEquals(0, IabSamsungUtils.Iab_PurchaseSku((byte) 4, "map"));
		ShadowActivity.IntentForResult payment = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(1000, payment.requestCode);
		assertEquals("com.sec.android.iap.activity.PaymentMethodListActivity", payment.intent.getComponent().getClassName());
		IabSamsungUtils.Iab_purchasedSkus();
		// Nothing is owned until the payment result arrives.
		assertEquals(Arrays.asList(0, new ArrayList<Sku>()), Arrays.asList(HostExample.awaitCall("SamsungPurchasedSkusCallback", 1)));

		// IAPService.pay turns the payment intent into the result the IAP app would return. The
		// callback echoes request id 4 with status 0.
		IabSamsungUtils.onActivityResult(1000, Activity.RESULT_OK, IAPService.pay(payment.intent));
		Object[] bought = HostExample.awaitCall("SamsungBuyCallback", 1);
		assertEquals(Arrays.asList(4, 0, "map"), Arrays.asList(bought[0], bought[1], ((Sku) bought[2]).id));
		// A payment result of cancel reports 1, and RESULT_FIRST_USER reports 2.
		IabSamsungUtils.onActivityResult(1000, Activity.RESULT_CANCELED, null);
		IabSamsungUtils.onActivityResult(1000, Activity.RESULT_FIRST_USER, null);
		assertEquals(1, HostExample.awaitCall("SamsungBuyCallback", 2)[1]);
		assertEquals(2, HostExample.awaitCall("SamsungBuyCallback", 3)[1]);
		IabSamsungUtils.Iab_purchasedSkus();
		assertEquals(Arrays.asList("map/" + ((Sku) bought[2]).purchaseToken), ids(HostExample.awaitCall("SamsungPurchasedSkusCallback", 2)[1]));
	}

	@Test
	public void samsungReportsAnUnreadableItemOrPurchaseAsFailed() throws Exception {
		// A null description makes the item unreadable.
		IAPService.addItem("100000100", "000001", "Gold", "0.99", "$", null, "gold", "00");
		IabSamsungUtils.Iab_Initialization("100000100", 1);
		IabSamsungUtils.onActivityResult(1001, Activity.RESULT_OK, null);
		HostExample.awaitCall("SamsungInitCallback", 2);
		IabSamsungUtils.Iab_AsynchGetSkus();
		// Read without waiting, so the [-1, null] callback is expected before Iab_AsynchGetSkus
		// returns.
		assertEquals("[SamsungGetSkusCallback[-1, null]]", NativeHost.calls("SamsungGetSkusCallback").toString());

		// An error status, or a success whose result object cannot be parsed, both report 2.
		IabSamsungUtils.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("STATUS_CODE", -1003).putExtra("ERROR_STRING", "Already purchased"));
		IabSamsungUtils.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("STATUS_CODE", 0).putExtra("RESULT_OBJECT", "{mPaymentId"));
		assertEquals(Arrays.asList(2, 2), Arrays.asList(HostExample.awaitCall("SamsungBuyCallback", 1)[1], HostExample.awaitCall("SamsungBuyCallback", 2)[1]));
	}

	/** The IAP service dies while the inbox is read. */
	@Test
	public void samsungReportsAFailedInboxQuery() throws Exception {
		// Rebinds the IAP intent to a connector whose inbox query throws DeadObjectException.
		app().setComponentNameAndServiceForBindServiceForIntent(new Intent("com.sec.android.iap.service.iapService").setPackage("com.sec.android.iap"),
				new ComponentName("com.sec.android.iap", "IAPService"), new IAPConnector.Stub() {
					public Bundle init(int mode) {
						return new Bundle();
					}

					public Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType) {
						return null;
					}

					public Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum, String startDate, String endDate) throws RemoteException {
						throw new DeadObjectException();
					}
				});
		// An OK account result alone completes init here, without Iab_Initialization.
		IabSamsungUtils.onActivityResult(1001, Activity.RESULT_OK, null);
		HostExample.awaitCall("SamsungInitCallback", 1);
		IabSamsungUtils.Iab_purchasedSkus();
		// The failed inbox query reports -1 with a null list.
		assertEquals(Arrays.asList(-1, null), Arrays.asList(HostExample.awaitCall("SamsungPurchasedSkusCallback", 1)));
	}
}
