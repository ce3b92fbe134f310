/*
 * Bridges native game code to the device's in-app billing package com.sec.android.iap, with each
 * result handed back through a static native callback. Iab_Initialization checks that the package
 * is installed and signed as expected, then launches its account activity. The activity result
 * arrives in onActivityResult, which binds the billing service, stores the connector and runs
 * init. Only after that can Iab_AsynchGetSkus, Iab_purchasedSkus and Iab_PurchaseSku reach the
 * store. The item list fills m_identifiers, which purchases need, and a purchase's outcome comes
 * back later through onActivityResult.
 */
package ubisoft.mobile.mobileSDK.Iab.Samsung;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.buongiorno.wrapper.StartActivity;
import com.sec.android.iap.IAPConnector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Iab.Sku;
import ubisoft.mobile.mobileSDK.Utils;

public class IabSamsungUtils {

	/**
	 * Set once by Iab_Initialization and reused by every later store call; MODE is also the
	 * argument to the service's init.
	 */
	private static String ITEM_GROUP_ID;
	private static int MODE;
	// id and item id
	private static Hashtable<String, String> m_identifiers = new Hashtable<String, String>();
	
	// Code c++
	static native void SamsungInitCallback(String _message);
	/**
	 * Implemented natively and called with the outcome of each operation; a null list or Sku goes
	 * with any non-zero status.
	 */
	static native void SamsungGetSkusCallback(int _status, ArrayList<Sku> _arraySku);
	static native void SamsungPurchasedSkusCallback(int _status, ArrayList<Sku> _arraySku);
	static native void SamsungBuyCallback(int _request, int _status, Sku _sku);
	static Hashtable<String, Integer>	BuyRequestTable = new Hashtable<String, Integer>();
	/**
	 * Holds only the id of the latest purchase request, echoed back to SamsungBuyCallback when the
	 * payment activity returns, so a second purchase started before the first returns overwrites
	 * it.
	 */
	private static byte	BuyRequest = -1;
	
	/**
	 * Null until onServiceConnected runs and reset to null on disconnect; the item-list and inbox
	 * calls dereference it and so must wait for the "success" init callback.
	 */
	private static IAPConnector mIAPConnector;

	
	/**
	 * Returns false when the package lookup or anything else in the block throws, so a missing
	 * package counts as invalid rather than raising an error.
	 */
	public static boolean isValidIAPPackage(Context context) {
		boolean passedCheckCertificate = false;
		
		try {
			PackageInfo info = Utils.GetGameActivity().getPackageManager().getPackageInfo("com.sec.android.iap", PackageManager.GET_SIGNATURES);
			com.buongiorno.wrapper.util.Utils.filterPackageInfo(info);
			
			final int IAP_SIGNATURE_HASHCODE = 2055122763;

			// Only the first signature's hash is compared against the fixed constant.
			if( info.signatures[0].hashCode() == IAP_SIGNATURE_HASHCODE ) {
			    passedCheckCertificate = true;
			}
		} catch(Exception e) {
		}
		
		return passedCheckCertificate;
	}
	
	/**
	 * Reports failure directly through SamsungInitCallback, but on success only starts the account
	 * activity; the final init result comes later from onActivityResult.
	 */
	public static void Iab_Initialization( String item_group_id, int mode )
	{
		Log.v("MSDK", "-> Iab_Initialization("+item_group_id+", "+mode+")");
		// save parameters
		ITEM_GROUP_ID = item_group_id;
		MODE = mode;

		PackageManager pm = Utils.GetGameActivity().getPackageManager(); 
		boolean app_not_installed = false;
		// getApplicationInfo throws NameNotFoundException when the package is absent, which is the
		// only way this flag becomes true.
		try { 
			pm.getApplicationInfo("com.sec.android.iap", PackageManager.GET_META_DATA); 
			app_not_installed = false; 
		} catch (PackageManager.NameNotFoundException e) { 
			app_not_installed = true; 
		}

		if (app_not_installed) {
			SamsungInitCallback( "iab_not_installed" );
		} else {
			// check signature
			if (isValidIAPPackage(Utils.GetGameActivity())) {
				Log.v("MSDK", "Java Launch activity com.sec.android.iap.activity.AccountActivity");
				
				ComponentName compName = new ComponentName("com.sec.android.iap", "com.sec.android.iap.activity.AccountActivity");		          
				Intent intent = new Intent();
			    intent.setComponent(compName);
			    // Request code 1001 is the value onActivityResult tests to continue initialization
			    // with a service bind.
			    StartActivity.startActivityForResult(Utils.GetGameActivity(), intent, 1001);

			} else {
				Log.e("MSDK", "Java Signature test fail for Samsung IAP");
				SamsungInitCallback( "iab_package_invalid" );
			}
		}
		
		
		Log.v("MSDK", "<- Iab_Initialization");
	}
		
		
    /**
     * Queries the store for the configured item group and reports to SamsungGetSkusCallback with 0
     * and the parsed list, -2 for status -1007, or -1 for any other failure. It also refills
     * m_identifiers as a side effect.
     */
    public static void Iab_AsynchGetSkus() {
        Log.d("MSDK","-> IabSamsungUtils.GetItemList(" + ITEM_GROUP_ID + ")");
		try {
            final Bundle result = mIAPConnector.getItemList(MODE,
            		Utils.GetGameActivity().getPackageName(), ITEM_GROUP_ID,
                    1, 50, "10");

          int status_code = result.getInt("STATUS_CODE");
          Log.d("MSDK", "IabSamsungUtils.GetItemList status code = " + status_code);
          // Status -1007 is the only code reported as -2; every other non-zero code falls through
          // to -1 below.
          if (-1007 == status_code) {
        	  Log.d("MSDK", "IabSamsungUtils.GetItemList error message : "
						+ result.getString("ERROR_STRING"));  	  
        	  SamsungGetSkusCallback(-2, null);
          }
          else
          {
        	  if (0 == status_code) {
        		  final ArrayList<String> jsonOutList = result
        				  .getStringArrayList("RESULT_LIST");
        		  ArrayList<Sku>	arraySku = new ArrayList<Sku>();
        		  // One malformed JSON entry aborts the whole call with -1, so native code never
        		  // receives a partial list.
        		  for (Iterator i = jsonOutList.iterator(); i.hasNext();)
        		  {
        			  String item = (String)i.next();
        			  Sku sku = new Sku();
        			  try
        			  {
        				  JSONObject jsonObject = new JSONObject(item);
        				  Log.i("MSDK", "item retrieved:");
        				  Log.i("MSDK", "\tid: " + jsonObject.getString("mItemId"));
        				  Log.i("MSDK", "\tname: " + jsonObject.getString("mItemName"));
        				  Log.i("MSDK", "\tprice: " + jsonObject.getString("mItemPrice"));
        				  Log.i("MSDK", "\tcurrency: " + jsonObject.getString("mCurrencyUnit"));
        				  Log.i("MSDK", "\tmReserved1: " + jsonObject.getString("mReserved1"));
        				  Log.i("MSDK", "\tmType: " + jsonObject.getString("mType"));
        				  
        				  // The game-facing id comes from mReserved1, while the store's own
        				  // mItemId is kept in m_identifiers under that id for purchases. A
        				  // duplicate mReserved1 replaces the earlier mapping.
        				  sku.id = jsonObject.getString("mReserved1");
        				  sku.title = jsonObject.getString("mItemName");
              			  sku.price = Double.parseDouble(jsonObject.getString("mItemPrice"));
              			  sku.currency = jsonObject.getString("mCurrencyUnit");
              			  // The price text and currency are joined with no separator, so "0.99"
              			  // and "$" give "0.99$".
              			  sku.formattedPrice= jsonObject.getString("mItemPrice") + sku.currency;
              			  sku.description = jsonObject.getString("mItemDesc");
        				  
              			  String phone_sku_id = jsonObject.getString("mItemId");
              			  m_identifiers.put( sku.id, phone_sku_id );
              			  
              			  
              			  // "00" maps to Consumable, "01" to Managed, "02" to Subscription, and
              			  // any other code also falls back to Consumable.
              			  String type = jsonObject.getString("mType");
              			  if( type.equals("00") )
              			  {
              				  sku.type = Sku.SkuType.Consumable;
              			  }
              			  else if( type.equals("01") )
              			  {
              				  sku.type = Sku.SkuType.Managed;
              			  }
              			  else if( type.equals("02") )
              			  {
              				  sku.type = Sku.SkuType.Subscription;
              			  }
              			  else
              			  {
              				  sku.type = Sku.SkuType.Consumable;
              			  }
        				  
        			  } catch (JSONException e) {
        				  Log.e("MSDK","JSONException: " + e.getMessage());
        				  SamsungGetSkusCallback(-1, null);
        				  return;
        			  }
        			  arraySku.add(sku);
        		  }
        		  SamsungGetSkusCallback(0, arraySku);
        	  } else {
        		  Log.d("MSDK", "IabSamsungUtils.GetItemList error message : "
        				  + result.getString("ERROR_STRING"));
        		  SamsungGetSkusCallback(-1, null);
        	  }
          }
            
        } catch (RemoteException e) {
        	Log.e("MSDK","RemoteException: " + e.getMessage());
        	SamsungGetSkusCallback(-1, null);
		}

		Log.d("MSDK","<- IabSamsungUtils.GetItemList");
    }
	
	/**
	 * Lists items already bought in the configured group and reports them to
	 * SamsungPurchasedSkusCallback, each Sku carrying only its mReserved1 id and its payment id as
	 * purchaseToken.
	 */
	public static void Iab_purchasedSkus()
	{
        Log.d("MSDK","-> IabSamsungUtils.Iab_purchasedSkus()");
        //get the date of the day
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd"); // format the date
        // Eight-digit year-month-day text used as the end of the inbox date range, so the query
        // runs from a fixed start day up to the current day.
        String todayStr = df.format(today);
        
		try {
            final Bundle result = mIAPConnector.getItemsInbox(Utils.GetGameActivity().getPackageName(), ITEM_GROUP_ID,
                    1, 50, "20130901", todayStr);

          int status_code = result.getInt("STATUS_CODE");
          Log.d("MSDK", "Iab_purchasedSkus.getItemsInbox status code = " + status_code);
          
          // Any non-zero status, including -1007, is reported as -1 here, unlike the item-list
          // call.
          if (0 != status_code) {
        	  Log.d("MSDK", "Iab_purchasedSkus.getItemsInbox error message : "
						+ result.getString("ERROR_STRING"));  	          	  
        	  SamsungPurchasedSkusCallback(-1, null);
          } else {
          final ArrayList<String> jsonOutList = result.getStringArrayList("RESULT_LIST");
          ArrayList<Sku>	arraySku = new ArrayList<Sku>();
          for (Iterator i = jsonOutList.iterator(); i.hasNext();)
          {
			  String item = (String)i.next();
			  try
			  {
				  JSONObject jsonObject = new JSONObject(item);
				  Log.i("MSDK", "item purchased:");
				  Log.i("MSDK", "\tid: " + jsonObject.getString("mItemId"));
				  Log.i("MSDK", "\tname: " + jsonObject.getString("mItemName"));
				  Log.i("MSDK", "\tprice: " + jsonObject.getString("mItemPrice"));
				  Log.i("MSDK", "\tcurrency: " + jsonObject.getString("mCurrencyUnit"));
				  Log.i("MSDK", "\tmReserved1: " + jsonObject.getString("mReserved1"));
				  Log.i("MSDK", "\tmType: " + jsonObject.getString("mType"));
				  Log.i("MSDK", "\tmPurchaseDate: " + jsonObject.getString("mPurchaseDate"));
				  Sku sku = new Sku();
				  sku.id = jsonObject.getString("mReserved1");
				  sku.purchaseToken = jsonObject.getString("mPaymentId");
				  arraySku.add(sku);
			  } catch (JSONException e) {
				  Log.e("MSDK","JSONException: " + e.getMessage());
				  SamsungPurchasedSkusCallback(-1, null);
				  return;
			  }
          }
          SamsungPurchasedSkusCallback(0, arraySku);
          }
        } catch (RemoteException e) {
        	Log.e("MSDK","RemoteException: " + e.getMessage());
        	SamsungPurchasedSkusCallback(-1, null);
		}

		Log.d("MSDK","<- IabSamsungUtils.Iab_purchasedSkus");
    }
	
	
		
	/**
	 * Returns 0 once the payment activity is launched and -1 when the identifier is unknown. The
	 * purchase result itself arrives later in onActivityResult under request code 1000.
	 */
	public static int Iab_PurchaseSku( byte p_request, String p_identifier )
	{
		      
		Log.d("MSDK","-> IabSamsungUtils.Iab_PurchaseSku("+p_request+", "+p_identifier+")");
		
		BuyRequest = p_request;
		
		int result = -1;
		// The identifier must have appeared in a successful Iab_AsynchGetSkus call, since only
		// that call fills the map. A key that is absent or misspelled yields -1 without launching
		// anything.
		if( m_identifiers.containsKey(p_identifier))
		{
			String item_id = m_identifiers.get(p_identifier);

			Bundle bundle = new Bundle();
			bundle.putString("THIRD_PARTY_NAME"
					, Utils.GetGameActivity().getPackageName() );
			bundle.putString("ITEM_GROUP_ID", ITEM_GROUP_ID );
			bundle.putString("ITEM_ID", item_id );

			final ComponentName componentName = new ComponentName(
					"com.sec.android.iap", "com.sec.android.iap.activity.PaymentMethodListActivity");

			Intent intent = new Intent(Intent.ACTION_MAIN); // "android.intent.action.MAIN"
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(componentName);
			intent.putExtras(bundle);

			// Request code 1000 routes the payment result to the purchase branch of
			// onActivityResult.
			StartActivity.startActivityForResult(Utils.GetGameActivity(),
					intent, 1000);
			
			result = 0;
			
		}
		else
		{
			// Dumps every known id mapping to help trace why the lookup failed.
			Log.w("MSDK","identifier not present into m_identifiers");
			Set<String> keys = m_identifiers.keySet();
			for(String key: keys){
			    String value = m_identifiers.get(key);
			    Log.i("MSDK","key["+key+"] value["+value+"]");
			}
		}
		
		Log.d("MSDK","<- IabSamsungUtils.Iab_PurchaseSku: " + result);
		return result;
	}
	
	public static void UpdateVersionIAP()
	{
	    Intent intent = new Intent();
	    intent.setData(Uri.parse("samsungapps://ProductDetail/com.sec.android.iap"));
        // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API level 12, so older devices get the
        // same flags without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        StartActivity.startActivity(Utils.GetGameActivity(), intent);
	}
	
	/**
	 * Must be forwarded from the game activity's own result handler. Code 1001 finishes
	 * initialization and code 1000 finishes a purchase; any other code only logs.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data )
	{
		Log.d("MSDK","-> IabSamsungUtils.onActivityResult("+requestCode+", "+resultCode+", data)");
		
		if( requestCode == 1001 )
		{
		    if (resultCode == Activity.RESULT_OK) {
		    	//status of Samsung Account is Good
		    	
				//Init IAP
		    
		    	final ServiceConnection serviceConn = new ServiceConnection() {
		    		@Override
		    		public void onServiceDisconnected(ComponentName name) {
		    			Log.e("MSDK","Fail IabSamsungUtils.onActivityResult: onServiceDisconnected" );
		    			mIAPConnector = null;
		    			SamsungInitCallback( "fail_service_Connection" );	            
		    		}

		    		@Override
		    		public void onServiceConnected(ComponentName name, IBinder service) {
		    			// The connector is stored before init is called so later item and inbox
		    			// calls can use it once "success" is reported.
		    			mIAPConnector = IAPConnector.Stub.asInterface(service);
		    			
		    			try {
		    				Bundle result = mIAPConnector.init(MODE);

		    				if (result != null) {
		    					int statusCode = result.getInt("STATUS_CODE");
		    					// Init statuses map to callback strings: 0 gives "success", -1001
		    					// gives "fail_init_update_iap" plus an update prompt, any other
		    					// status or a null bundle gives "fail_init", and a RemoteException
		    					// gives "fail_init_remote_exception".
		    					if (statusCode == 0) { // IAP initialization success
		    						SamsungInitCallback( "success" );
		    					} else if (statusCode == -1001) {
		    						String message = result.getString("ERROR_STRING");
		    						Log.e("MSDK","statusCode (of the init) = " + statusCode );
		    						Log.e("MSDK","error message: " + message );
	    							// The failure is reported to native code before the update
	    							// page opens, so the game is not left waiting on init.
	    							SamsungInitCallback( "fail_init_update_iap" );
	    							
	    							// there is a new update available for IAP
	    							// redirect to UPDATE 
	    							UpdateVersionIAP();
		    					} else {
		    						String message = result.getString("ERROR_STRING");
		    						Log.e("MSDK","statusCode (of the init) = " + statusCode );
		    						Log.e("MSDK","error message: " + message );
		    						SamsungInitCallback( "fail_init" );
		    					}
		    				} else {
	    						Log.e("MSDK","result == null" );
		    					SamsungInitCallback( "fail_init" );
	    				}
	    			} catch (RemoteException e) {
	    				SamsungInitCallback( "fail_init_remote_exception" );
	    				}
		    			}
		    		};


		    	// The explicit package keeps the bind on the billing package's own service;
		    	// BIND_AUTO_CREATE starts the service if it is not running.
		    	final Intent intent = new Intent("com.sec.android.iap.service.iapService");
		    	intent.setPackage("com.sec.android.iap");
		    	
		    	Utils.GetGameActivity().bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
		    
		    	
		    } else {
    			Log.e("MSDK","Fail IabSamsungUtils.onActivityResult: resultCode = " + resultCode );
		    	
		    	SamsungInitCallback( "fail" );
		    }		
		}
		else if( requestCode == 1000 )
		{
	    	// Defaults mean that missing extras leave status 1 and an empty result string.
	    	int statusCode = 1;
	    	String ret = "";
	    	if (resultCode == Activity.RESULT_OK) {
	    			Bundle extras = data.getExtras();
	    			if (extras != null) {
	    				statusCode = extras.getInt("STATUS_CODE");
	    				ret = extras.getString("RESULT_OBJECT", "");
	    			}
	    	}
   		
						
			if (Activity.RESULT_OK == resultCode) {
			    String item_id = "";
			    String paymentID = "";    		    	    	    	
	    	    try{
	    	        // An empty ret, from missing extras, makes the JSONObject constructor throw,
	    	        // which lands in the catch and reports status 2.
	    	        JSONObject jsonObject = new JSONObject(ret);
	    	        paymentID = jsonObject.getString("mPaymentId");
	    	        item_id = jsonObject.getString("mReserved1");

		    	    if(statusCode == 0)
		    	    {
		    	    	Sku	sku = new Sku();
		    	    	sku.id = item_id;
		    	    	sku.purchaseToken = paymentID;
		    	    			
		    	    	Log.d("MSDK", "Java sku.id: " + sku.id );
		    	    	Log.d("MSDK", "Java sku.purchaseToken: " + sku.purchaseToken);
		    	    	
		    	    	SamsungBuyCallback(BuyRequest, 0, sku);
		    	    }
		    	    else
		    	    {
		    	    	// The activity returned OK but the store's own status was non-zero, so
		    	    	// this is reported as failure, not cancellation.
		    	    	SamsungBuyCallback(BuyRequest, 2, null);
		    	    }
	    		} catch(JSONException e) {
	    			Log.e("MSDK", "Java IabSamsungUtils.onActivityResult JSONException: " + e.getMessage());
	    			SamsungBuyCallback(BuyRequest, 2, null);
	    		}
			} else if (Activity.RESULT_CANCELED == resultCode) {
				// Purchase callback statuses are 0 for success, 1 for a user cancel, and 2 for
				// every other outcome.
				SamsungBuyCallback(BuyRequest, 1, null);
			} else {
				SamsungBuyCallback(BuyRequest, 2, null);
		}
			
		}
		
		Log.d("MSDK","<- IabSamsungUtils.onActivityResult");
	}
	
}
