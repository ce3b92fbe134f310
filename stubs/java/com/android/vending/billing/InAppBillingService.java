// Stand-in for the Google Play store's billing service: catalogue seeded by the host; nothing is paid unless a test pays.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	private static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, String> pending = new LinkedHashMap<String, String>();
	private static final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private static final List<List<String>> queries = new ArrayList<List<String>>();
	private static int orders;
	private final Context context;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	public static synchronized void reset() {
		catalogue.clear();
		pending.clear();
		owned.clear();
		queries.clear();
	}

	public static synchronized void addProduct(String productId, String type, String title, String description, String price, String currencyCode) throws JSONException {
		catalogue.put(productId, new JSONObject().put("productId", productId).put("type", type).put("title", title)
				.put("description", description).put("price", price).put("price_currency_code", currencyCode));
	}

	/** The id lists of the getSkuDetails requests received, in order. */
	public static synchronized List<List<String>> queries() {
		return new ArrayList<List<String>>(queries);
	}

	/** The user pays in the purchase screen a buy intent opened: the item becomes owned; returns that screen's result data. */
	public static synchronized Intent pay(String productId) throws JSONException {
		String packageName = pending.remove(productId);
		if (packageName == null)
			throw new IllegalStateException("no buy intent was sent for " + productId);
		orders++;
		JSONObject purchase = new JSONObject().put("orderId", "order." + orders).put("packageName", packageName).put("productId", productId)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", "token." + orders + "." + productId);
		owned.put(productId, purchase);
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		queries.add(new ArrayList<String>(ids));
		ArrayList<String> details = new ArrayList<String>();
		for (String id : ids)
			if (catalogue.containsKey(id) && catalogue.get(id).optString("type").equals(type))
				details.add(catalogue.get(id).toString());
		Bundle result = response(0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	/**
	 * developerPayload is ignored, so the purchase data made by pay carries none; Google Play
	 * returns it in the purchase data.
	 */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku) || !catalogue.get(sku).optString("type").equals(type))
			return response(4);
		if (owned.containsKey(sku))
			return response(7);
		pending.put(sku, packageName);
		Intent purchase = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("ITEM_ID", sku);
		Bundle result = response(0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	/**
	 * continuationToken is ignored, and no INAPP_DATA_SIGNATURE_LIST or INAPP_CONTINUATION_TOKEN
	 * is returned, unlike Google Play, which signs each purchase and pages long lists.
	 */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			if (purchase.optString("packageName").equals(packageName) && catalogue.get(purchase.optString("productId")).optString("type").equals(type)) {
				items.add(purchase.optString("productId"));
				data.add(purchase.toString());
			}
		}
		Bundle result = response(0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (JSONObject purchase : owned.values()) {
			if (purchase.optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(purchase.optString("productId"));
				return 0;
			}
		}
		return 8;
	}

	private static Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}
}
