/*
 * Connects Amazon in-app purchasing to native code: the static entry points start asynchronous
 * PurchasingService requests, and the nested listener receives each response, converts it to Sku
 * objects and hands the result to one of the native callbacks. Iab_Initialization has to run
 * first, because it registers the listener that every later response is delivered to and then asks
 * for user data, whose user id, or null on failure, goes to AmazonInitCallback. Purchases are
 * matched to the caller's buy id through BuyRequestTable, which is filled when a purchase starts
 * and emptied when its response arrives.
 */
package ubisoft.mobile.mobileSDK.Iab.Amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import ubisoft.mobile.mobileSDK.Iab.IabUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

public class IabAmazonUtils {
	/**
	 * Amazon calls one handler per finished request; each handler ends by calling exactly one
	 * native callback.
	 */
	private static class MsdkAmazonListener implements PurchasingListener {
		static boolean UserIdFound;
		@Override
		public void onProductDataResponse(ProductDataResponse productDataResponse) {
		    Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "onProductDataResponse: "+ productDataResponse.getRequestStatus().toString());
			switch (productDataResponse.getRequestStatus()) {
				case SUCCESSFUL:
					//Retrieve product data successfully, process response
					// Log unavailable SKUs
					for (String s : productDataResponse.getUnavailableSkus()) {
						Utils.LogT("MSDK", Utils.MSDK_LOG_WARNING, "Unavailable SKU:" + s);
					}
					// Builds one Sku per returned product; SKUs reported as unavailable are only
					// logged and never appear in the list.
					ArrayList<Sku>   skusTab = new ArrayList<Sku>();
					for( Map.Entry<String, Product> de : productDataResponse.getProductData().entrySet() ) {
						Sku   tmpItem = new Sku();
						tmpItem.id = de.getKey();
						tmpItem.description = de.getValue().getDescription();
						tmpItem.title = de.getValue().getTitle();
						ProductType productType = de.getValue().getProductType();
						// Maps CONSUMABLE to Consumable, ENTITLED to Managed and SUBSCRIPTION to
						// Subscription.
						switch (productType) {
							case CONSUMABLE:
								tmpItem.type = Sku.SkuType.Consumable;
								break;
							case ENTITLED:
								tmpItem.type = Sku.SkuType.Managed;
								break;
							case SUBSCRIPTION:
								tmpItem.type = Sku.SkuType.Subscription;
								break;
							default :
								Utils.LogT("MSDK", Utils.MSDK_LOG_ERR, "onItemDataResponse: "+ "case not handled for item type");
								IabAmazonUtils.AmazonGetSkusCallback(-1, null);
								break;
						}
						// The display string is kept as is and also split, so a price of
						// "$1,299.99" gives price 1299.99 and currency "$".
						tmpItem.formattedPrice = de.getValue().getPrice();
						tmpItem.price = IabUtils.findPrice(de.getValue().getPrice());
						tmpItem.currency = IabUtils.findCurrency(de.getValue().getPrice());
						// The Google-only fields stay null for Amazon products.
						tmpItem.completeReceipt = null;
						tmpItem.orderId = null;
						tmpItem.purchaseToken = null;
                        skusTab.add(tmpItem);
					}
					
					
					Utils.LogT("MSDK", Utils.MSDK_LOG_INFORMATION, "Amazon number of sku retrieved:"+ skusTab.size());
					IabAmazonUtils.AmazonGetSkusCallback(0, skusTab);
					break;
				
				// Every status other than SUCCESSFUL reports -1 with no list.
				case FAILED:
				case NOT_SUPPORTED:
				default:
                    IabAmazonUtils.AmazonGetSkusCallback(-1, null);
					break;
			}
		}
		
		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		    Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "onPurchaseResponse: status("+purchaseResponse.getRequestStatus().ordinal()+")");
            Sku item = new Sku();
			// Without a receipt the item is still passed on, with a null id and token.
			if (purchaseResponse.getReceipt() != null) {
				Utils.LogT("MSDK", Utils.MSDK_LOG_DBG, "onPurchaseResponse: received purchaseToken");
				item.id = purchaseResponse.getReceipt().getSku();
				item.purchaseToken = purchaseResponse.getReceipt().getReceiptId();
			}
			// Looks up the buy id stored by Iab_PurchaseSku under this request id; an unknown
			// request id falls back to buy id 0 so the callback still fires.
			Integer msdkBuyId = BuyRequestTable.get(purchaseResponse.getRequestId().toString());
			if (msdkBuyId == null) {
				Utils.LogT("MSDK", Utils.MSDK_LOG_ERR, "amazon onPurchaseResponse BuyRequestTable doesn't contain the request id: " + purchaseResponse.getRequestId());
				msdkBuyId = 0;
			}
			// Status codes sent to native code are 0 for SUCCESSFUL, 1 for FAILED, 2 for
			// INVALID_SKU, 3 for ALREADY_PURCHASED, and -1 with a null item for anything else.
			switch (purchaseResponse.getRequestStatus()) {
				case SUCCESSFUL:
					IabAmazonUtils.AmazonBuyCallback(msdkBuyId, 0, item);
					break;
				case FAILED:
					IabAmazonUtils.AmazonBuyCallback(msdkBuyId, 1, item);
					break;
				case INVALID_SKU:
					IabAmazonUtils.AmazonBuyCallback(msdkBuyId, 2, item);
					break;
				case ALREADY_PURCHASED:
					IabAmazonUtils.AmazonBuyCallback(msdkBuyId, 3, item);
					break;
				default:
					Utils.LogT("MSDK", Utils.MSDK_LOG_ERR, "default case reached in Amazon IAP onPurchaseResponse");
					IabAmazonUtils.AmazonBuyCallback(msdkBuyId, -1, null);
					break;
			}
			// Dropping the entry after the callback keeps the table to purchases still waiting for
			// a response.
			IabAmazonUtils.BuyRequestTable.remove(purchaseResponse.getRequestId().toString());
		}
		
		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		    Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "onPurchaseUpdatesResponse: receipts("+purchaseUpdatesResponse.getReceipts().size()+")");
		    
			// Each receipt becomes a Sku holding the SKU id and the receipt id as purchase token;
			// any other status reports -1 and null.
			if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                ArrayList<Sku> skus = new ArrayList<Sku>() ;
				for (Receipt r : purchaseUpdatesResponse.getReceipts()) {
                    Sku item = new Sku();
                    item.id = r.getSku();
                    item.purchaseToken = r.getReceiptId();
                    skus.add(item) ;
				}
				IabAmazonUtils.AmazonPurchasedSkusCallback(0, skus);
			} else {
				IabAmazonUtils.AmazonPurchasedSkusCallback(-1, null);
			}
		}
		
		@Override
		public void onUserDataResponse(UserDataResponse userDataResponse) {
			final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
			switch (status) {
				case SUCCESSFUL:
					// The user id from a successful response is what the init callback receives;
					// FAILED or NOT_SUPPORTED send null instead.
					IabAmazonUtils.AmazonInitCallback(userDataResponse.getUserData().getUserId());
					UserIdFound = true;
					break;
				case FAILED:
				case NOT_SUPPORTED:
					IabAmazonUtils.AmazonInitCallback(null);
					break;
			}
		}
	}
	/**
	 * Maps the RequestId string returned by PurchasingService.purchase to the caller's buy id;
	 * Hashtable synchronizes each access.
	 */
	static Hashtable<String, Integer> BuyRequestTable = new Hashtable<>();
	
	/**
	 * Registers the listener with the game activity before the user data request so its response
	 * has somewhere to go; any Exception or Error still produces an init callback, with a null
	 * user id.
	 */
	public static void Iab_Initialization () {
		try {
			PurchasingService.registerListener(Utils.GetGameActivity(), new MsdkAmazonListener());

			PurchasingService.getUserData();
		} catch (Exception e) {
			Utils.LogT("MSDK", Utils.MSDK_LOG_ERR, "Amz Iab_Initialization "+ e.getClass().getName()+" : "+e.getMessage());
            AmazonInitCallback(null);
		} catch (Error e) {
			Utils.LogT("MSDK", Utils.MSDK_LOG_ERR, "Amz Iab_Initialization error "+ e.getClass().getName()+" : "+e.getMessage());
            AmazonInitCallback(null);
		}
	}
	
	/**
	 * Copies the ids into a set, which drops duplicates, and starts the product request; it always
	 * returns 0, and the products arrive later in onProductDataResponse.
	 */
	public static int Iab_AsynchGetSkus (ArrayList<String> skusList) {
			int   res = 0;
			HashSet<String> productSkus = new HashSet<String>();
			
			for (String s : skusList) {
				productSkus.add(s);
			}
			Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "Iab_AsynchGetSkus: initiateItemDataRequest");
			PurchasingService.getProductData(productSkus);
		
		return res;
		
	}
	
	/**
	 * Always returns 0; the receipts arrive later through onPurchaseUpdatesResponse.
	 */
	public static int Iab_purchasedSkus () {
		int res = 0;
		PurchasingService.getPurchaseUpdates(false);
		return res;
	}
	
	/**
	 * Stores the request id against msdkBuyId so onPurchaseResponse can report the result under
	 * the caller's id; always returns 0.
	 */
	public static int Iab_PurchaseSku (int msdkBuyId, String itemId) {
		int    res = 0;
		RequestId  requestId;

		requestId = PurchasingService.purchase(itemId);
		Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "Iab_PurchaseSku: "+ requestId);
		
		BuyRequestTable.put(requestId.toString(), msdkBuyId);
		return(res);
	}
	
	/**
	 * Reports the given id to Amazon with FULFILLED.
	 */
	public static void Iab_ConsumeSku (String skuId) {
		Utils.LogT("MSDK", Utils.MSDK_LOG_VERBOSE, "Iab_ConsumeSku: "+ skuId +")");
		PurchasingService.notifyFulfillment(skuId, FulfillmentResult.FULFILLED);
	}
	
	/**
	 * Native callbacks that receive the results; the status arguments use 0 for success and -1 for
	 * failure.
	 */
	static native void AmazonInitCallback (String userId);
	static native void AmazonGetSkusCallback (int iabStatus, ArrayList<Sku> skusList) ;
	static native void AmazonBuyCallback  (int msdkBuyId, int status, Sku skuInfo);
	static native void AmazonPurchasedSkusCallback (int iabStatus, ArrayList<Sku> skusList);
}
