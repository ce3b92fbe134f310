// Stand-in for the Samsung IAP service (store): item groups seeded by the host; the inbox is empty unless a test pays.
package com.sec.android.iap;

import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPService extends IAPConnector.Stub {

	private static final Map<String, List<JSONObject>> groups = new HashMap<String, List<JSONObject>>();
	private static final Map<String, List<JSONObject>> inbox = new HashMap<String, List<JSONObject>>();
	private static int payments;

	public static synchronized void reset() {
		groups.clear();
		inbox.clear();
	}

	/** type: "00" consumable, "01" non-consumable, "02" subscription. */
	public static synchronized void addItem(String groupId, String itemId, String name, String price, String currencyUnit, String description,
			String reserved1, String type) throws JSONException {
		groups.computeIfAbsent(groupId, g -> new ArrayList<JSONObject>()).add(new JSONObject().put("mItemId", itemId).put("mItemName", name).put("mItemPrice", price)
				.put("mCurrencyUnit", currencyUnit).put("mItemDesc", description).put("mReserved1", reserved1).put("mType", type));
	}

	/** The user pays in the payment screen opened with this intent: the item goes to the inbox; returns that screen's result data. */
	public static synchronized Intent pay(Intent payment) throws JSONException {
		String groupId = payment.getStringExtra("ITEM_GROUP_ID");
		for (JSONObject item : groups.getOrDefault(groupId, new ArrayList<JSONObject>())) {
			if (item.getString("mItemId").equals(payment.getStringExtra("ITEM_ID"))) {
				JSONObject purchase = new JSONObject(item.toString()).put("mPaymentId", "payment." + (++payments))
						.put("mPurchaseDate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
				inbox.computeIfAbsent(groupId, g -> new ArrayList<JSONObject>()).add(purchase);
				return new Intent().putExtra("STATUS_CODE", 0).putExtra("RESULT_OBJECT", purchase.toString());
			}
		}
		throw new IllegalStateException("no item " + payment.getStringExtra("ITEM_ID") + " in group " + groupId);
	}

	@Override
	public Bundle init(int mode) {
		return status(0);
	}

	@Override
	public synchronized Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType) {
		if (!groups.containsKey(itemGroupId)) {
			Bundle result = status(-1007);
			result.putString("ERROR_STRING", "item group id does not exist");
			return result;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (JSONObject item : page(groups.get(itemGroupId), startNum, endNum))
			if (itemType.equals("10") || item.optString("mType").equals(itemType))
				list.add(item.toString());
		Bundle result = status(0);
		result.putStringArrayList("RESULT_LIST", list);
		return result;
	}

	@Override
	public synchronized Bundle getItemsInbox(String packageName, String itemGroupId, int startNum, int endNum, String startDate, String endDate) {
		ArrayList<String> list = new ArrayList<String>();
		for (JSONObject item : page(inbox.getOrDefault(itemGroupId, new ArrayList<JSONObject>()), startNum, endNum)) {
			String day = item.optString("mPurchaseDate").substring(0, 8);
			if (day.compareTo(startDate) >= 0 && day.compareTo(endDate) <= 0)
				list.add(item.toString());
		}
		Bundle result = status(0);
		result.putStringArrayList("RESULT_LIST", list);
		return result;
	}

	/** Items numbered from 1, startNum to endNum. */
	private static List<JSONObject> page(List<JSONObject> items, int startNum, int endNum) {
		return items.subList(Math.min(startNum - 1, items.size()), Math.min(endNum, items.size()));
	}

	private static Bundle status(int code) {
		Bundle result = new Bundle();
		result.putInt("STATUS_CODE", code);
		return result;
	}
}
