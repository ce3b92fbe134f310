/*
 * Registers the device for push messages and reports it to a game server. Register reads a
 * registration ID cached in shared preferences through getRegistrationId, which returns an empty
 * string when none is stored or the app version has changed. On an empty result it asks
 * GoogleCloudMessaging for a new ID and caches it with setRegistrationId only if
 * MakeServerRegistration gets a 200 answer. With a cached ID it still repeats the server call, so
 * the server is contacted on every Register call.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import ubisoft.mobile.mobileSDK.Utils;

public class ServerPnManager {
	
    /**
     * Preference keys: the ID and the app versionCode are always written together, so a stored ID
     * can be checked against the version it was obtained under.
     */
    private static final String PROPERTY_REG_ID = "GCM_Registration_Id";
    private static final String PROPERTY_APP_VERSION = "GCM_App_Version";
    private static final String TAG = "MSDK Comm";
    /**
     * Created lazily on the first registration that needs a new ID, then reused by later calls.
     */
    private static GoogleCloudMessaging gcm;
    
	/**
	 * Returns the cached or newly obtained registration ID, or null only when gcm.register throws
	 * IOException. A fresh ID is returned even when the server rejects it, but it is not cached,
	 * so the next call requests a new ID and contacts the server again.
	 */
	public static String Register(String senderID, String serverURL, String productID, String deviceUID, String store) {
    	Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "->Register(" + senderID + ", " +  serverURL + ", " + productID + ", " + deviceUID + ", " + store); 
    	
    	// check if a regid is already registered.
    	String regid = getRegistrationId(Utils.GetGameActivity());
        // An empty ID means either nothing is cached or the cached ID belongs to another app
        // version.
        if (regid.isEmpty()) {
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(Utils.GetGameActivity());
                }
                regid = gcm.register(senderID);
                boolean registered = MakeServerRegistration(regid, senderID, serverURL, productID, deviceUID, store);
                // Persist on application version
                if(registered) {
                	setRegistrationId(regid);
                }
           }
           catch (IOException ex)  {
        	   Utils.LogT(TAG, Utils.MSDK_LOG_ERR, ex.getMessage());
        	   Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<-Register: null"); 
        	   return null;
            }
        }
        else {
        	// The result is ignored here, and the cached ID is returned whether or not the server
        	// accepted it.
        	MakeServerRegistration(regid, senderID, serverURL, productID, deviceUID, store);
        }
    	Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<-Register: " + regid);
        return regid;
    }
    
    /**
     * @return the stored registration ID, or an empty string if none is usable.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Registration not found.");
            return "";
        }
        // If the app version differs from the one the ID was saved with,
        // the stored registration ID is not reused.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // Stays 0 when the package lookup fails, and setRegistrationId stores 0 in the same case,
        // so the two values still compare consistently.
        int currentVersion = 0;
		try {
			PackageInfo info = Utils.GetGameActivity().getPackageManager().getPackageInfo(Utils.GetGameActivity().getPackageName(), 0); 
			com.buongiorno.wrapper.util.Utils.filterPackageInfo(info); 
			currentVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Exception while getting version code !");
		}
        
        // Example: an ID saved under versionCode 12 and read under 13 gives "", which makes
        // Register request a new ID.
        if (registeredVersion != currentVersion) {
        	Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        // The preferences file is named after the game activity's simple class name and is private
        // to the app. The context argument is not used.
        return Utils.GetGameActivity().getSharedPreferences(Utils.GetGameActivity().getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Sends one GET to serverURL with the device details as a query string and returns true only
     * on HTTP status 200. Every failure, including encoding and transport errors, is logged and
     * turned into false, so callers never see an exception from this method.
     */
    private static boolean MakeServerRegistration(String regid, String senderID, String serverURL, String productID, String deviceUID, String store) {
    	Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MakeServerRegistration(" + regid + ", " +  senderID + ", " + serverURL + ", ...)");
    	HttpClient httpclient = new DefaultHttpClient();
    	String request = serverURL + "?action=register_device";
    	try {
			// Every variable value is URL-encoded as UTF-8. Only the fixed devicetype value is
			// added as is.
			request += "&productid=" + URLEncoder.encode(productID, "UTF-8");
			request += "&devicetype=google";
			request += "&deviceuid=" + URLEncoder.encode(deviceUID, "UTF-8");
			request += "&gcm_regid=" + URLEncoder.encode(regid, "UTF-8");
			request += "&timezone=" + URLEncoder.encode(Utils.getTimezone(), "UTF-8");
			request += "&os_model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
			request += "&os_device=" + URLEncoder.encode(Build.DEVICE, "UTF-8");
			request += "&lang=" + URLEncoder.encode(Utils.getLanguage(), "UTF-8");
			request += "&appversion=" + URLEncoder.encode(Utils.getDeviceGameVersion(), "UTF-8");
			request += "&store=" + URLEncoder.encode(store, "UTF-8");
			request += "&msdk_version=" + URLEncoder.encode(Utils.MSDK_VERSION, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "UnsupportedEncodingException: " + e1.getMessage());
			Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration false");
			return false;
		}
    	
    	Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "requete: " + request); 
    	HttpGet getRequest = new HttpGet(request);
    	
    	// See if proxy have to be used
    	int proxyPort = Utils.getProxyPort();
		// A negative port means no proxy. Otherwise the request is routed through the proxy host
		// and port from Utils.
		if(proxyPort >= 0 )
		{
			HttpHost proxy = new HttpHost(Utils.getProxyName(), proxyPort);
			httpclient.getParams().setParameter("http.route.default-proxy", proxy);
		}
		
    	try {
	    	HttpResponse getResponse = httpclient.execute(getRequest);
	    	if (getResponse.getStatusLine().getStatusCode() == 200) {
	    		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
	    	    // The whole body is buffered into memory only so it can be logged. Its content
	    	    // does not affect the result.
	    	    getResponse.getEntity().writeTo(ostream);
	    	    ostream.close();
	    	    Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Server answer: " + ostream.toString());
	    	    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration true");
	    	    return true;
	        } else {
	        	// The body of a non-200 answer is closed without being read.
	        	getResponse.getEntity().getContent().close();
	        	Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration false"); 
	        	return false;
	        }
    	}
    	 catch (ClientProtocolException e) {
    		 Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "ClientProtocolException: " + e.getMessage());
    	     Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration false"); 
    	     return false;
		} catch (IOException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "IOException: " + e.getMessage());
    	    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration false"); 
    	    return false;
		} catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Exception: " + e.getMessage());
    	    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MakeServerRegistration false"); 
    	    return false;
		} finally {
			// Runs on every return path and releases the client's connections. Each call creates
			// its own client, so nothing is shared between calls.
			httpclient.getConnectionManager().shutdown();
		}
    	 
    }

    /**
     * Caches the ID together with the current versionCode, which is 0 if the lookup fails. commit
     * writes synchronously, so a following getRegistrationId sees the new values.
     */
    private static void setRegistrationId(String regid) {
        final SharedPreferences prefs = getGCMPreferences(Utils.GetGameActivity());
        int appVersion = 0;
		try {
			PackageInfo info = Utils.GetGameActivity().getPackageManager().getPackageInfo(Utils.GetGameActivity().getPackageName(), 0); 
			com.buongiorno.wrapper.util.Utils.filterPackageInfo(info); 
			appVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Exception while getting version code !");
		}
        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
}
