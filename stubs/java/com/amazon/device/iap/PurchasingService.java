// Stand-in for the Amazon Appstore IAP v2 purchasing service (store): user and catalogue seeded by the host; nothing is paid unless a test pays.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

	private static PurchasingListener listener;
	private static String userId;
	private static final Map<String, Product> catalogue = new HashMap<String, Product>();
	private static final Set<String> paid = new HashSet<String>();
	private static final Map<String, Receipt> receipts = new LinkedHashMap<String, Receipt>();
	private static int purchases;

	public static synchronized void reset() {
		listener = null;
		userId = null;
		catalogue.clear();
		paid.clear();
		receipts.clear();
	}

	/** The Amazon user signed in on the device; none: the store answers NOT_SUPPORTED. */
	public static synchronized void setUserId(String id) {
		userId = id;
	}

	public static synchronized void addProduct(String sku, ProductType type, String title, String description, String price) {
		catalogue.put(sku, new Product(type, title, description, price));
	}

	/** The user pays for the next purchase of this sku. */
	public static synchronized void payNext(String sku) {
		paid.add(sku);
	}

	/**
	 * The context is ignored here, while the Amazon service needs it to reach the Appstore.
	 */
	public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static synchronized RequestId getUserData() {
		RequestId id = new RequestId();
		final UserDataResponse response = new UserDataResponse(userId == null ? UserDataResponse.RequestStatus.NOT_SUPPORTED
				: UserDataResponse.RequestStatus.SUCCESSFUL, userId);
		final PurchasingListener to = listener;
		deliver(() -> to.onUserDataResponse(response));
		return id;
	}

	public static synchronized RequestId getProductData(Set<String> skus) {
		RequestId id = new RequestId();
		Map<String, Product> found = new HashMap<String, Product>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku))
				found.put(sku, catalogue.get(sku));
			else
				unavailable.add(sku);
		}
		final ProductDataResponse response = new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable);
		final PurchasingListener to = listener;
		deliver(() -> to.onProductDataResponse(response));
		return id;
	}

	/**
	 * No purchase screen is shown: the outcome is decided at once from the catalogue and payNext,
	 * while the Amazon service waits for the user.
	 */
	public static synchronized RequestId purchase(String sku) {
		RequestId id = new RequestId();
		Product product = catalogue.get(sku);
		PurchaseResponse.RequestStatus status = PurchaseResponse.RequestStatus.FAILED;
		Receipt receipt = null;
		if (product == null)
			status = PurchaseResponse.RequestStatus.INVALID_SKU;
		else if (product.getProductType() == ProductType.ENTITLED && owns(sku))
			status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
		else if (paid.remove(sku)) {
			receipt = new Receipt("receipt." + (++purchases) + "." + sku, sku, product.getProductType());
			receipts.put(receipt.getReceiptId(), receipt);
			status = PurchaseResponse.RequestStatus.SUCCESSFUL;
		}
		final PurchaseResponse response = new PurchaseResponse(id, status, receipt);
		final PurchasingListener to = listener;
		deliver(() -> to.onPurchaseResponse(response));
		return id;
	}

	/**
	 * reset is ignored, so every call lists all receipts held; the Amazon service with reset false
	 * returns only the changes since the last call.
	 */
	public static synchronized RequestId getPurchaseUpdates(boolean reset) {
		RequestId id = new RequestId();
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
				new ArrayList<Receipt>(receipts.values()));
		final PurchasingListener to = listener;
		deliver(() -> to.onPurchaseUpdatesResponse(response));
		return id;
	}

	/** A fulfilled consumable is used up: it leaves the user's receipts. */
	public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
		Receipt receipt = receipts.get(receiptId);
		if (result == FulfillmentResult.FULFILLED && receipt != null && receipt.getProductType() == ProductType.CONSUMABLE)
			receipts.remove(receiptId);
	}

	private static boolean owns(String sku) {
		for (Receipt receipt : receipts.values())
			if (receipt.getSku().equals(sku))
				return true;
		return false;
	}

	private static void deliver(Runnable call) {
		new Handler(Looper.getMainLooper()).post(call);
	}
}
