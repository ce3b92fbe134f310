/*
 * Connects native game code to the Google Play in-app billing service (API version 3) and reports
 * every outcome back through the static native callbacks declared here. Iab_Initialization must
 * run first: it binds the service, and only once the connection callback has stored mService can
 * the SKU query, purchase, consume and owned-items calls reach it. The SKU query, consume and
 * owned-items calls run on new worker threads and return at once, so their results arrive only
 * through the callbacks. A purchase opens the store screen from the game activity and completes
 * when that activity forwards its result to Iab_onActivityResult. IabOnQuit and OnDestroy release
 * the binding and the receiver and reset the shared static fields.
 */
package ubisoft.mobile.mobileSDK.Iab.GooglePlay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Iab.IabUtils;
import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

/**
 * Stateless helper: all state is held in static fields shared by the binding callbacks, the worker
 * threads and the activity-result path, so there is one billing session per process.
 */
public class IabGooglePlayUtils
{	
	private static final String TAG = "[MSDK IAB]";
	/**
	 * Log names indexed by billing response code, from 0 at index 0 to 8 at index 8; for example,
	 * code 7 logs as the already-owned name, and codes of 9 or more are logged as plain numbers
	 * instead.
	 */
	private static String[] error_code_string = new String[] {
		"BILLING_RESPONSE_RESULT_OK"
		,"BILLING_RESPONSE_RESULT_USER_CANCELED"
		,"EROR_NOT_DOCUMENTED = 2"
		,"BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE"
		,"BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE"
		,"BILLING_RESPONSE_RESULT_DEVELOPER_ERROR"
		,"BILLING_RESPONSE_RESULT_ERROR"
		,"BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
		,"BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED"
	};
	
	/**
	 * Remote billing interface; null until onServiceConnected runs, and set back to null on
	 * disconnect or release, so calls made in those windows fail with a NullPointerException.
	 */
	static IInAppBillingService mService;
	/**
	 * Also serves as the flag that binding was already requested: non-null after the first
	 * Iab_Initialization, and null again after IabOnQuit or OnDestroy.
	 */
	static ServiceConnection mServiceConn;
	/**
	 * Non-null exactly while the purchases-updated receiver is registered; Iab_purchasedSkus
	 * registers it at most once until it is released.
	 */
	static IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Created on first registration and reused if the receiver is registered again after a
	 * release.
	 */
	static PromoCodeListener mPromoListener;
	// request id of the purchase flow in progress, given back with its result
	static int mBuyRequestId = 0;
	
	/**
	 * Listener passed to the purchases-updated receiver; on each broadcast it only writes an
	 * information log line and does not refresh any purchase data.
	 */
	public static class PromoCodeListener implements IabBroadcastReceiver.IabBroadcastListener {
		 @Override         
		 public void receivedBroadcast() {
			 Utils.LogT(TAG,Utils.MSDK_LOG_INFORMATION,"TODO: Received a promo code !!!");
		 } 
	 }

    /**
     * Result arrives asynchronously: GooglePlayInitCallback(0) when the service connects, and -1
     * if it later disconnects. A second call while a connection object exists does nothing, so the
     * native side must not wait for a second init callback.
     */
    public static void Iab_Initialization() throws Exception
    {
    	Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"->Iab_Initialization()" );
    	if (mServiceConn == null) {
	        mServiceConn = new ServiceConnection() {
	           @Override
	           public void onServiceDisconnected(ComponentName name) {
	               // Clearing the handle here makes later billing calls fail through their
	               // exception paths instead of reaching a dead binder.
	               mService = null;
	               Utils.LogT(TAG,Utils.MSDK_LOG_VERBOSE,"onServiceConnected fail" );
	               GooglePlayInitCallback(-1);
	           }
	
	           @Override
	           public void onServiceConnected(ComponentName name, 
	              IBinder service) {
	               // Wraps the raw binder in the generated AIDL proxy; every billing call in this
	               // class goes through this object.
	               mService = IInAppBillingService.Stub.asInterface(service);
	            Utils.LogT(TAG,Utils.MSDK_LOG_VERBOSE,"onServiceConnected success" );
	            GooglePlayInitCallback(0);
	           }
	        };
	        
	        // Setting the package makes the intent explicit, so the bind can only go to the Play
	        // Store app.
	        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	        serviceIntent.setPackage("com.android.vending");
	        Utils.GetAppContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    	}
    	else
    		Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"IabInitialization already called, no need to call it again");

    	Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"<-Iab_Initialization()" );

    }

    /**
     * Implemented in native code; receives 0 on connect and -1 on disconnect.
     */
    final static native void GooglePlayInitCallback(int responseCode);

    /**
     * Always returns 0; the real result comes from GooglePlayGetSkusCallback, exactly once per
     * call. A null list reports -2 at once on the caller's thread; otherwise a worker thread
     * queries the ids and empties the caller's list as it goes.
     */
    public static int Iab_AsynchGetSkus(final ArrayList<String> p_skuList)
    {
    	Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"->Iab_AsynchGetSkus(p_skus)" );
    	final ArrayList<Sku> ret = new ArrayList<Sku>();

    	if (p_skuList != null) {
        	new Thread(new Runnable() {
    			
    			@Override
    			public void run() {
    				try 
    				{
    			    	// SKUs are queried in batches of at most this many ids
    			    	final int querymax = 19;
    			    	// Batches are taken from the head until the list is empty; for 45 ids the
    			    	// requests carry 19, 19 and then 7 ids. removeAll also drops any later
    			    	// duplicate of a batched id, so each id is queried once.
    			    	while (p_skuList.size() > 0) {
    			    		ArrayList<String> tmpSkuList = new ArrayList<String>(p_skuList.subList(0, Math.min(querymax, p_skuList.size())));
    			    		p_skuList.removeAll(tmpSkuList);
    			    		
						Bundle querySkus = new Bundle();
						querySkus.putStringArrayList("ITEM_ID_LIST", tmpSkuList);
						// Any failure inside a batch returns from run() after one error callback,
						// so SKUs already collected from earlier batches are never delivered.
						Bundle skuDetails = mService.getSkuDetails(3, Utils.GetAppContext().getPackageName(), "inapp", querySkus);
						int response = skuDetails.getInt("RESPONSE_CODE");
	    	    			// Response 0 means success; if DETAILS_LIST is missing the batch
	    	    			// simply adds nothing.
	    	    			if (response == 0) {
	    	    				Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Iab_AsynchGetSkus success");
	    	        			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
	    	        		    
	    	        		    if (responseList != null) {
	    	        		    	Iterator<String> it = responseList.iterator();
	    	        		    	while (it.hasNext()) {
	    	        		    		try {
	    	        		    			JSONObject object = new JSONObject(it.next());
		    	        		    		Sku skudesc = new Sku();
			    	        				skudesc.description = object.getString("description");
			    	        				skudesc.formattedPrice = object.getString("price");
			    	        				skudesc.title = object.getString("title");
			    	        				skudesc.id = object.getString("productId");
			    	        				
			    	        				// Only "inapp" and "subs" are mapped; any other type
			    	        				// stops the whole query with -2.
			    	        				if (object.getString("type").equals("inapp"))
			    	        					skudesc.type = Sku.SkuType.Managed;
			    	        				else if (object.getString("type").equals("subs"))
			    	        					skudesc.type = Sku.SkuType.Subscription;
			    	        				else {
			    	        					Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Iab_AsynchGetSkus: Unkown type of IAP item: " + object.getString("type") );
			    	        					GooglePlayGetSkusCallback(-2, null);
			    	        					return;
			    	        				}

			    	        				// The numeric price is derived from the formatted
			    	        				// price string, while the currency comes from its own
			    	        				// JSON field.
			    	        				skudesc.price = IabUtils.findPrice(skudesc.formattedPrice);

			    	        				skudesc.currency = object.getString("price_currency_code");
			    	        				ret.add(skudesc);

			    	        				Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Sku received: " + skudesc);
	    	        		    		} catch ( JSONException e ) {
	    	        		    			Utils.LogT(TAG,Utils.MSDK_LOG_ERR, "Can't parse json response in Iab_AsynchGetSkus" );
	    	        		    			GooglePlayGetSkusCallback(-1, null );
	    	        		    			return;
	    	        		    		}
	    	        		    	}
	    	        		    }

	    	    			} else {
	    	    				// Guards the name lookup so a code beyond the table is logged by
	    	    				// its value; the raw service code is then passed to the callback
	    	    				// unchanged.
	    	    				if (response < error_code_string.length) {
	    	    					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_AsynchGetSkus error during request, response: " + error_code_string[response]);
	    	    				}
	    	    				else {
	    	    					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_AsynchGetSkus error during request, response value: " + response);
	    	    				}
	    	    				GooglePlayGetSkusCallback(response, null );
	    	    				return;
	    	    			}
	    			    }
    			    	Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Number of product received = " + ret.size());
    	    			// Reached only when every batch succeeded; an empty input list gives
    	    			// callback 0 with an empty list.
    	    			GooglePlayGetSkusCallback(0, ret);
    				} catch (RemoteException e) {
    					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Remote Exception in IabGetSkus: " + e.getMessage());
    					GooglePlayGetSkusCallback(-2, null);
    				} catch ( final NullPointerException e ) {
    					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"NullPointerException in IabGetSkus: " + e.getMessage());
    					GooglePlayGetSkusCallback(-2, null);
    				} catch ( final Exception e ) {
    					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Exception [" + e.getClass().getName() + "] in IabGetSkus: " + e.getMessage());
    					GooglePlayGetSkusCallback(-2, null);
    				} catch ( final Error e ) {
    					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Error [" + e.getClass().getName() + "] in IabGetSkus: " + e.getMessage());
    					GooglePlayGetSkusCallback(-2, null);
    				} 		
    			}
    		}).start();
    	} else {
    		Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"list of sku is null !" );
    		GooglePlayGetSkusCallback(-2, null);
    	}
    	return 0;
    }
    /**
     * Implemented in native code; responselist is non-null only when responseCode is 0.
     */
    final static native void GooglePlayGetSkusCallback(final int responseCode, final ArrayList<Sku> responselist);

    /**
     * Returns the service bundle when the service answers, or null on a binder failure or if the
     * purchase screen cannot be launched. Only on response 0 is the purchase screen started, and
     * its result then comes back through Iab_onActivityResult.
     */
    public static Bundle Iab_PurchaseSku(final int RequestId, final String SkuId, final String SkuType)
    {
    	Utils.LogT(TAG,Utils.MSDK_LOG_VERBOSE,"->Iab_PurchaseSku(" + RequestId + ", " + SkuId + ", " + SkuType + ")" );
    	Bundle buyIntentBundle;
    	// Must be stored before the screen is launched, because Iab_onActivityResult reports with
    	// this value; only the latest request id is kept.
    	mBuyRequestId = RequestId;
		try {
			// The request id, as a decimal string, is sent as the developer payload argument of
			// getBuyIntent.
			buyIntentBundle = mService.getBuyIntent(3, Utils.GetAppContext().getPackageName(), SkuId, 
					SkuType, Integer.toString(RequestId));
	    	int response = buyIntentBundle.getInt("RESPONSE_CODE");
	    	if (response == 0) {
	    		PendingIntent  pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				try {
					// The request code ties the screen's result to Iab_onActivityResult; the empty
					// Intent and zero flags add nothing to the fill-in.
					Utils.GetGameActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), Utils.REQUEST_GOOGLE_PLAY_PURCHASE, new Intent(), 0, 0, 0);
				} catch (IntentSender.SendIntentException e) {
					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_PurchaseSku: SendIntentException: " + e.getMessage());
					return null;
				}
	    	}
	    	else if (response == 7) { // item already owned
				// No purchase screen is opened in this case; the caller gets the bundle with the
				// owned item's data and must handle it itself.
				Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "item already purchased: " + buyIntentBundle.getString("INAPP_PURCHASE_DATA"));
	    	}
	    	else {
	    		Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_PurchaseSku response is not 0: " + response);
	    		return buyIntentBundle;
	    	}
	    	return buyIntentBundle;
		} catch (RemoteException e) {
			Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_PurchaseSku: RemoteException: " + e.getMessage());
			return null;
		} 
    	
    }

    /**
     * Ignores every other request code. Each path reports to GooglePlayBuyCallback with
     * mBuyRequestId: the service code with the parsed SKU, -1 when the purchase data cannot be
     * parsed, or -2 when the screen was cancelled or returned no data.
     */
    public static void Iab_onActivityResult(int requestCode, int resultCode, Intent data) {
    	Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Iab_onActivityResult(" + requestCode + "," + resultCode + "," + data );
    	if (requestCode == Utils.REQUEST_GOOGLE_PLAY_PURCHASE) {
    			
    			if (data != null) {
    				// An absent RESPONSE_CODE extra is read as 0, so it is treated as success if
    				// the activity result is OK.
    				int response = data.getIntExtra("RESPONSE_CODE", 0);
	            	final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	            	final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	            	
	            	if (resultCode == Activity.RESULT_OK) {
	            		JSONObject json;
	            		if (response == 0) {
	            			//Call was successfull.
	            	        try {
	            	            json = new JSONObject(purchaseData);
	            	            String purchaseState = json.getString("purchaseState");
	            	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG, "Purchase state: " + purchaseState);
	            	           final Sku skudescription = new Sku();
	            	            skudescription.id = json.getString("productId");
	            	            // optString with a null default leaves the token and order id null
	            	            // when the JSON lacks them, instead of failing the success report.
	            	            skudescription.purchaseToken = json.optString("purchaseToken", null);
	            	            skudescription.orderId = json.optString("orderId", null);
	            	            skudescription.signature = dataSignature;
	            	            skudescription.completeReceipt = purchaseData;
	            	            

	            	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG, "Purchased: " + skudescription.id);
	            	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG, "    Token: " + skudescription.purchaseToken);
	            	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG, "    OrderId: " + skudescription.orderId);
	            	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG, "    Signature: " + skudescription.signature);
	            	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG, "    Complete receipt: " + skudescription.completeReceipt);
            	            	GooglePlayBuyCallback(mBuyRequestId, response, skudescription);
			            	} catch (JSONException e)
			            	{
			            		Utils.LogT(TAG,Utils.MSDK_LOG_DBG, "Failed to parse purchase data." + e.getMessage() );
			            		GooglePlayBuyCallback(mBuyRequestId, -1, null);
			            	}
	            		}
	            		else {
	            			// parse the skudescription even if the item was not bought 
	            			// to get the orderId
	            	        try {
	            	            // This path uses getString, so purchase data lacking purchaseToken
	            	            // or orderId is reported as -1 without a SKU; absent purchase data
	            	            // raises the NullPointerException caught below and also gives -1.
	            	            json = new JSONObject(purchaseData);
		            			final Sku skudescription = new Sku();
		            	        skudescription.id = json.getString("productId");
	            	            skudescription.purchaseToken = json.getString("purchaseToken");
	            	            skudescription.orderId = json.getString("orderId");
		            	        
	            	            skudescription.signature = dataSignature;
		            	        skudescription.completeReceipt = purchaseData;
		            	        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Purchased: " + skudescription.id);
		            	        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    Token: " + skudescription.purchaseToken);
		            	        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    OrderId: " + skudescription.orderId);
		            	        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    Signature: " + skudescription.signature);
		            	        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "    Complete receipt: " + skudescription.completeReceipt);
		            	        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Purchase fail: response code: " + response);
		            	        GooglePlayBuyCallback(mBuyRequestId, response, skudescription);
	            	        } catch (JSONException | NullPointerException e)
	            	        {
	            	        	Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "ResponseCode[" + response + "] Failed to parse purchase data." + e.getMessage() );
	            	        	GooglePlayBuyCallback(mBuyRequestId, -1, null);
	            	        }
	            		}
	            	}//if (resultCode == Activity.RESULT_OK)
	            	else {
	            		// Any result other than RESULT_OK, a user cancel for example, is reported
	            		// as -2 whatever the RESPONSE_CODE extra holds.
	            		Utils.LogT(TAG,Utils.MSDK_LOG_DBG, "Purchase fail: resultCode: " + resultCode);
						GooglePlayBuyCallback(mBuyRequestId, -2, null);
	            	}
    			}// if (data != null)
    			else {
            		Utils.LogT(TAG,Utils.MSDK_LOG_DBG, "Purchase fail: data == null" );
					GooglePlayBuyCallback(mBuyRequestId, -2, null);
    			}
    	}
    }
    
    final static native void GooglePlayBuyCallback(int requestId, int responseCode, final Sku skudescription);
    
    /**
     * Returns at once; a worker thread asks the service to consume the purchase identified by the
     * token. GooglePlayConsumeCallback always receives the caller's request id and the same token,
     * with the service code or -1 if the call threw.
     */
    public static void Iab_consumeSku(final int p_requestId, final String p_skuToken) {
    	Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Enter Iab_consumeSku(" + p_requestId + ", " + p_skuToken + ")" );

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					final int response = mService.consumePurchase(3, Utils.GetAppContext().getPackageName(), p_skuToken);	
	    			GooglePlayConsumeCallback( p_requestId, response, p_skuToken);
				} catch (RemoteException e) {
					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_consumeSku: RemoteException: " + e.getMessage());
					GooglePlayConsumeCallback(p_requestId, -1, p_skuToken);
				} catch ( Exception e) {
    				Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_consumeSku: Exception[" + e.getClass().getName() + "]: " + e.getMessage());
    				GooglePlayConsumeCallback(p_requestId, -1, p_skuToken);
				}
			}
		}).start();
    }
    
    /**
     * Implemented in native code; the third argument is the purchase token given to
     * Iab_consumeSku.
     */
    final static native void GooglePlayConsumeCallback(final int RequestId, final int responseCode, final String skuJsonData);

    /**
     * Always returns 0; a worker thread registers the purchases-updated receiver on first use,
     * then fetches owned in-app items and reports them through GooglePlayPurchasedSkusCallback.
     */
    public static int Iab_purchasedSkus()
    {
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
		    	Bundle ownedItems;
		    	
		    	try {

		    		// register for Promo code.
		    		if (mBroadcastReceiver == null) {
					 	Utils.LogT(TAG,Utils.MSDK_LOG_INFORMATION, "Register intent for promocode ...");

		    			if (mPromoListener == null ) {
		    				mPromoListener = new PromoCodeListener();
		    			}
		    			mBroadcastReceiver = new IabBroadcastReceiver( mPromoListener );
					 	IntentFilter filter = new IntentFilter( "com.android.vending.billing.PURCHASES_UPDATED" );
					 	Utils.GetAppContext().registerReceiver( mBroadcastReceiver, filter );
					 	Utils.LogT(TAG,Utils.MSDK_LOG_INFORMATION, "Done");
		    		}

			    	// The null continuation token asks for the list from its start; only that one
			    	// response is read.
			    	ownedItems = mService.getPurchases(3, Utils.GetAppContext().getPackageName(), "inapp", null);
			    	int response = ownedItems.getInt("RESPONSE_CODE");
			    	if (response == 0) {
				    	ArrayList<Sku> productlist = new ArrayList<Sku>();
				    	   // The item, data and signature lists are parallel by index, so entry i
				    	   // of each describes the same purchase; a missing data or item list
				    	   // leads to the NullPointerException path with -3.
				    	   ArrayList<String>  owngooglePlayList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				    	   ArrayList<String>  ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				    	   ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				    	   Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Already owned product number = " + ownedSkus.size());
	
				    	        for (int i = 0; i < ownedSkus.size(); ++i) {
					    	            String purchaseData = ownedSkus.get(i);
					    	            String signature = null;
					    	            // Signatures are optional: without the list every SKU
					    	            // keeps a null signature.
					    	            if (signatureList != null) {
					    	                signature = signatureList.get(i);
					    	            }
					    	            String sku = owngooglePlayList.get(i);
					    	            // Parsing happens outside the inner try, so one malformed
					    	            // purchase string ends the whole call with -2 and no list,
					    	            // while an entry lacking productId or packageName is only
					    	            // skipped below.
					    	            JSONObject o = new JSONObject(purchaseData);
						    	        try {
						    	        	Sku skudesc = new Sku();
	
						    	        	skudesc.id = o.getString("productId");
						    	        	String skuPackageName = o.getString("packageName");
						    	        	skudesc.orderId = o.optString("orderId", null);
						    	        	skudesc.purchaseToken = o.optString("purchaseToken", null);
						    	        	skudesc.completeReceipt = purchaseData;
						    	        	skudesc.signature = signature;
						    	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"Owned product: " + sku);
						    	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    json sku:" + skudesc.id);
						    	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    signature: " + skudesc.signature);
						    	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    skuPackageName: " + skuPackageName);
						    	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    skuOrderId: " + skudesc.orderId);
						    	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"    skuPurchaseToken: " + skudesc.purchaseToken);
						    	            Utils.LogT(TAG,Utils.MSDK_LOG_DBG,"data: "+purchaseData);
						    	        	productlist.add(skudesc);
						    	        } catch (JSONException e)
						    	        {
						    	        	Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Java Iab_purchasedSkus JSONException : " + e.getMessage());
						    	        }
				    	        }

				    	        // Errors thrown from the native callback are logged here so the
				    	        // thread ends normally; the exception handlers at the end do not
				    	        // repeat this guard.
				    	        try {
			    	        		GooglePlayPurchasedSkusCallback(0, productlist);
				    	        } catch (Error e) {
				    	        	Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Error while calling GooglePlayPurchasedSkusCallback: " + e.getMessage());
				    	        }
			    	}
			    	else {
			    		try {
			    			GooglePlayPurchasedSkusCallback(response, null);
		    	        } catch (Error e) {
		    	        	Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Error while calling GooglePlayPurchasedSkusCallback: " + e.getMessage());
		    	        }
			    	}
				} catch (RemoteException e) {
					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_purchasedSkus: RemoteException: " + e.getMessage());
					// Codes used on failure: -1 for a binder failure, -2 for unparsable purchase
					// data, -3 for a missing list or an unconnected service.
					GooglePlayPurchasedSkusCallback(-1, null);
				} catch ( JSONException e ) {
					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_purchasedSkus: JSONException: " + e.getMessage());
					GooglePlayPurchasedSkusCallback(-2, null);
				} catch (  NullPointerException e) {
					Utils.LogT(TAG,Utils.MSDK_LOG_ERR,"Iab_purchasedSkus: NullPointerException: " + e.getMessage());
					GooglePlayPurchasedSkusCallback(-3, null);
				}
			}
		}).start();

    	return 0;
    }

    /**
     * Implemented in native code; responselist is non-null only when responseCode is 0.
     */
    final static native void GooglePlayPurchasedSkusCallback(final int responseCode, final ArrayList<Sku> responselist);
    
    /**
     * Unbinds and unregisters only what is currently held and clears the fields, so it is harmless
     * to call twice and lets Iab_Initialization and Iab_purchasedSkus set everything up again.
     */
    public static void IabOnQuit() {
    	if (mServiceConn != null) {
	    	Utils.GetAppContext().unbindService(mServiceConn);
	    	mService = null;
	    	mServiceConn = null;
    	}
		if (mBroadcastReceiver != null) {
			Utils.GetAppContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
    }

    /**
     * Performs the same release as IabOnQuit with the same null checks, so running both in either
     * order unbinds and unregisters only once.
     */
    public static void OnDestroy() {
    	if (mServiceConn != null) {
	    	Utils.GetAppContext().unbindService(mServiceConn);
	    	mService = null;
	    	mServiceConn = null;
    	}
		if (mBroadcastReceiver != null) {
			Utils.GetAppContext().unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
    }
}
