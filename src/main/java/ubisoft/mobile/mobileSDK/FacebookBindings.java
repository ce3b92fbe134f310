/*
 * Bridges native game code and the Facebook Android SDK: it opens login sessions (interactive or
 * from a cached token), runs Graph API requests, turns dialog and activity results into status
 * codes, and logs app events. Results go back to native code only through the static native
 * callbacks, with Graph results tagged by the caller's request id. s_session, uiHelper and
 * s_sessionCallBack are shared static state set by FacebookAuthorize or FacebookAutoConnect, so
 * one of those must run before the lifecycle forwards, logout or Graph requests. Each Graph
 * request runs on its own thread; a permission error asks for a publish permission, and
 * SessionCallBack holds the request so it can be run again once the permission is granted.
 */
package ubisoft.mobile.mobileSDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Facebook JNI binding.
 */
public class FacebookBindings
{
  private static final String TAG = "MSDK Social";
  /**
   * Makes FacebookInit a one-time step for the life of the class, so a single UiLifecycleHelper
   * serves all sessions.
   */
  private static boolean alreadyInit = false;

  /**
   * Replaced by a newly built session on each authorize or autoconnect call; logout, permission
   * queries, Graph requests and the permission retry all act on whichever session is current.
   */
  public static Session s_session;
  /**
   * Created by FacebookInit; onActivityResult, onResume, onPause and onSaveInstanceState all call
   * it, so one of the connect methods must have run first.
   */
  public static UiLifecycleHelper uiHelper;
  
  private static FacebookDialog.Callback s_facebookDialogCallback;
  
  /**
   * The callback registered on the current session; onActivityResult also passes it results so a
   * Graph request waiting for a new permission can be resumed.
   */
  private static SessionCallBack s_sessionCallBack;

  /**
   * Order matters: the session handles the result first so a login or permission flow is complete
   * before CheckNewPermission looks at it. The result then goes to uiHelper for share dialogs,
   * which report 0 for posted or completed, 1 for a cancel gesture and 2 for an error or an
   * unfinished dialog.
   */
  public static void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "-> FacebookBindings.onActivityResult");
    
    if (s_session != null)
    {
        s_session.onActivityResult(Utils.GetGameActivity(), requestCode, resultCode, data);
        
        if (s_sessionCallBack != null)
        {
          s_sessionCallBack.CheckNewPermission(requestCode, resultCode, data);  
        }
    } else
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Facebook onActivityResult : Activity result is not intented for facebook connection");
    }
    
    // Runs even when s_session is null, so dialog results are reported without a login session.
    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback()
    {
      @Override
      public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data)
      {
        Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Facebook dialog error: " + error.getMessage());
        FacebookRequestDialogCallback(2);
      }
        
      @Override
      public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data)
      {
        Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Success!");
        if (FacebookDialog.getNativeDialogDidComplete(data))
        {
            Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Facebook success");
            if ("post".equals(FacebookDialog.getNativeDialogCompletionGesture(data))) {
              FacebookRequestDialogCallback(0);
            }
            else if ("cancel".equals(FacebookDialog.getNativeDialogCompletionGesture(data))) {
              FacebookRequestDialogCallback(1);
            }
            else {
              // Any other gesture, including none, counts as success, e.g. a completed dialog with
              // a null gesture reports 0.
              FacebookRequestDialogCallback(0);
            }
        }
        else
        {
            Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Facebook not very much a success");
            FacebookRequestDialogCallback(2);
        }
      }
    });
    
    Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- FacebookBindings.onActivityResult");
  }
  
  public static void onResume()
  {
    uiHelper.onResume();
  }
  
  public static void onSaveInstanceState(Bundle savedInstanceState)
  {
    uiHelper.onSaveInstanceState(savedInstanceState);
  }
  
  public static void onPause()
  {
    uiHelper.onPause();
  }
  
  
  public static native void    InitEnv();
  public static native void    FacebookCallback(String action, String session_id, boolean autoconnect);
  public static native void    FacebookInviteCallback(int cancelStatus);
  public static native void    FacebookRequestDialogCallback(int cancelStatus);
  /**
   * requestId is the byte the caller passed to GraphAPIRequest, echoed back so native code can
   * match an answer to its request.
   */
  public static native void    GraphAPICallback(boolean success, String final_url, byte requestId);
  
  private static void FacebookInit()
  {
    if (alreadyInit) {
      return;
    }
    
    alreadyInit = true;
    
    uiHelper = new UiLifecycleHelper(Utils.GetGameActivity(), null);
  }
  
  /**
   * Builds a fresh session on every call and opens it only in state CREATED or
   * CREATED_TOKEN_LOADED. The login result reaches native code later through SessionCallBack, with
   * autoconnect false.
   */
  public static void FacebookAuthorize(String facebook_app_id, String permissions)
  {
    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Enter FacebookBindings.FacebookAuthorize(" + facebook_app_id + ", " + permissions + ")");
    
    FacebookInit();
    
    Activity curActivity = Utils.GetGameActivity();
    if (curActivity != null)
    {
      Session.Builder builder = new Session.Builder(curActivity); 
      builder.setApplicationId(facebook_app_id);
      
      s_session = builder.build();
      if (s_session.getState() == SessionState.CREATED || s_session.getState() == SessionState.CREATED_TOKEN_LOADED)
      {
        Session.OpenRequest openRequest = new Session.OpenRequest(curActivity);
        openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
        s_sessionCallBack = new SessionCallBack(facebook_app_id, false);
        s_session.addCallback(s_sessionCallBack);
        // A null or empty string leaves the SDK's default permissions in place.
        if (permissions != null && !permissions.equals(""))
        {
          openRequest.setPermissions(permissions);
        }
        
        // A plain substring test on the whole string: "email,publish_actions" opens for publish,
        // "email" opens for read.
        if ( permissions != null && permissions.contains("publish_") ) {
          s_session.openForPublish(openRequest);
        }
        else {
          s_session.openForRead(openRequest);
        }
      } else
      {
        Utils.Log(Utils.MSDK_LOG_WARNING, "Invalid state while creating facebook Session instance : " + s_session.getState().name());
      }
    } else
    {
      Utils.Log(Utils.MSDK_LOG_ERR, "Null Activity : You need to initialise the mobile SDK before calling: FacebookBindings.FacebookAuthorize");
    }
    Utils.Log(Utils.MSDK_LOG_VERBOSE, "Leave FacebookBindings.FacebookAuthorize");
  }

  /**
   * Reopens a session only if an earlier login set do_autoconnect and the SDK finds a cached
   * token. Every other path calls FacebookCallback("fail", ..., true) at once, so native code
   * always gets exactly one answer.
   */
  public static void FacebookAutoConnect(String facebook_app_id)
  {
    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Enter FacebookBindings.FacebookAutoConnect(" + facebook_app_id + ")");
    
    FacebookInit();
    
    Activity curActivity = Utils.GetGameActivity();
    if (curActivity != null)
    {
      if (facebook_app_id != null)
      {
        // The flag is written by SessionCallBack.call after a successful open, in the
        // "msdk_facebook" preference file.
        boolean do_autoconnect = Utils.GetGameActivity().getSharedPreferences("msdk_facebook", Context.MODE_PRIVATE).getBoolean("do_autoconnect", false);

        if (do_autoconnect) {
          Session.Builder builder = new Session.Builder(curActivity); 
          builder.setApplicationId(facebook_app_id);

          s_session = builder.build();
          // Only a session that already holds a loaded token is opened here; a bare CREATED state
          // goes to the fail branch.
          if (s_session.getState() == SessionState.CREATED_TOKEN_LOADED)
          {
            Session.OpenRequest openRequest = new Session.OpenRequest(curActivity);
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            s_sessionCallBack = new SessionCallBack(facebook_app_id, true);
            s_session.addCallback(s_sessionCallBack);
            s_session.openForRead(openRequest);
          } else {
            Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Impossible to autoconnect !!");
            FacebookCallback("fail", s_session.getAccessToken(), true);
          }
        } else {
          FacebookCallback("fail", null, true);
        }
      } else {
        Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Facebook app id == NULL");
        FacebookCallback("fail", null, true);
      }
    } else
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Null Activity : You need to initialise the mobile SDK before calling: FacebookBindings.FacebookAuthorize");
      FacebookCallback("fail", null, true);
    }
    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Leave FacebookBindings.FacebookAuthorize");
  }
  
  public static void FacebookLogout()
  {
    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Enter FacebookBindings.FacebookLogout");
    // Needs a session from a connect call. The do_autoconnect flag stays set, so a later
    // FacebookAutoConnect finds no loaded token and reports fail.
    s_session.closeAndClearTokenInformation();
    Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Leave FacebookBindings.FacebookLogout");
  }

  public static List<String> GetUserPermissions() {
    return s_session.getPermissions();
  }
  
  /**
   * Has two roles: it reports a login's outcome, and it holds one Graph request that is waiting
   * for a newly requested permission.
   */
  private static class SessionCallBack implements Session.StatusCallback
  {
    private boolean m_autoconnect;
    /**
     * Id of the pending request, passed back in GraphAPICallback when the request is run again or
     * fails.
     */
    private byte    m_reqId;
    /**
     * Non-null only between AfterNewPermissionLaunchRequest and the retry or failure of that
     * request; while it is set, call() skips login reporting.
     */
    private Request m_req;
    
    // constructor
    public SessionCallBack(String facebook_app_id, boolean autoconnect)
    {
      m_autoconnect = autoconnect;
      m_req = null;
    }
    
    /**
     * Called by GraphApiRequestRunnable just before it asks for a publish permission, so the retry
     * paths below can find the request.
     */
    public void AfterNewPermissionLaunchRequest(Request req, byte reqId) {
      Utils.Log(Utils.MSDK_LOG_DBG, "Facebook : AfterNewPermissionLaunchRequest: " + reqId);
      m_req = req;
      m_reqId = reqId;
    }
    
    /**
     * Acts only when a request is pending and the result carries the SDK's authorize code. Cancel
     * reports "user_cancel" and drops the request; OK runs it again on a new thread. Any other
     * result code keeps it pending.
     */
    public void CheckNewPermission(int requestCode, int resultCode, Intent data) {
      if (m_req != null) {
        if ( requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE ) {
          // new Permission
          Utils.Log(Utils.MSDK_LOG_DBG, "Facebook : CheckNewPermission: " + requestCode + " ; " + resultCode + " ; " + (data == null || data.getExtras() == null ? 0 : data.getExtras().size()) );
          
          if (resultCode == Activity.RESULT_CANCELED) {
            // User cancel permission request
            Utils.Log(Utils.MSDK_LOG_ERR, "Fail of the facebook request ID: User refuse permission request");
            GraphAPICallback(false, "user_cancel", m_reqId);
            m_req = null;
          }
          else if (resultCode == Activity.RESULT_OK) {
            (new Thread(new FacebookBindings.GraphApiRequestRunnable(m_req, m_reqId))).start();          
            m_reqId = 0;
            m_req = null;
            //Success
          }
        }
      }    
    }
    
    /**
     * With a request pending, OPENED_TOKEN_UPDATED runs it again and any other state reports
     * failure for its id. With none pending, an opened state stores the autoconnect flag and
     * reports success, and a closed state reports fail. Both remove this callback so one login is
     * reported once; other states such as OPENING are ignored.
     */
    public void call(Session s, SessionState state, Exception err)
    {
      Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Facebook : Status of the session changed: " + state.name());
  
      if (m_req != null) {
        if (state == SessionState.OPENED_TOKEN_UPDATED) {
          (new Thread(new FacebookBindings.GraphApiRequestRunnable(m_req, m_reqId))).start();
        }
        else {
          GraphAPICallback(false, "", m_reqId);
        }
      }
      else {  
          if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
            Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Facebook login success");
    
            SharedPreferences saved_payload = Utils.GetGameActivity().getSharedPreferences("msdk_facebook", Context.MODE_PRIVATE);
            // commit() writes synchronously, so the flag is on disk before native code hears of
            // the success.
            saved_payload.edit().putBoolean("do_autoconnect", true).commit();
    
            FacebookCallback("success", s.getAccessToken(), m_autoconnect);
            s.removeCallback(this);
          }
          else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
            Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Facebook login fail");
            FacebookCallback("fail", s.getAccessToken(), m_autoconnect);
            s.removeCallback(this);
          }
      }
    }
  }
  
  /**
   * Runs one Graph request on a worker thread, because executeAndWait blocks until the response
   * arrives.
   */
  private static class GraphApiRequestRunnable implements Runnable
  {
    Request m_req;
    byte m_reqId;
    
    GraphApiRequestRunnable(Request req, byte reqId)
    {
      m_req = req;
      m_reqId = reqId;
    }
  
    public void run() 
    {
      Utils.Log(Utils.MSDK_LOG_VERBOSE, "Running facebook request ID : " + m_reqId);
      com.facebook.Response resp = m_req.executeAndWait();
      
      FacebookRequestError err = resp.getError();
      if (err == null)
      {
        Utils.Log(Utils.MSDK_LOG_INFORMATION, "Success of the facebook request ID : " + m_reqId);
  
        // On success the response body's JSON text is passed in the final_url argument.
        GraphAPICallback(true, resp.getGraphObject().getInnerJSONObject().toString(), m_reqId);
      }
      else
      {
        Utils.Log(Utils.MSDK_LOG_ERR, "Error description : " + err.getErrorMessage());
        
        // A permission error is answered by asking for a publish permission instead of failing at
        // once.
        if ( err.getCategory() == FacebookRequestError.Category.PERMISSION )
        {
          String errorMessage = err.getErrorMessage();
          String token = "permission:";
          int indexOfToken = errorMessage.indexOf(token);
          if ( indexOfToken > -1 )
          {
            // the missing permission name follows the token and one separator character
            String permission = errorMessage.substring(indexOfToken + token.length() + 1);
            Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission : " + permission + " to the facebook session");
            // Only publish permissions are requested; any other named permission fails at once.
            // Example: the message "Requires extended permission: publish_actions" has
            // "permission:" (11 chars) plus one separator, leaving "publish_actions".
            if ( permission.startsWith("publish_") )
            {
              // Registered before the request so the pending request is in place when the
              // permission result comes back.
              s_sessionCallBack.AfterNewPermissionLaunchRequest(m_req, m_reqId);
              List<String> perms = new LinkedList<String>();
              perms.add(permission);
              try {
                Session.NewPermissionsRequest publishPermissions = new Session.NewPermissionsRequest(Utils.GetGameActivity(), perms);
                s_session.requestNewPublishPermissions(publishPermissions);
              }
              catch ( UnsupportedOperationException e) {
                Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission UnsupportedOperationException: " + e.getMessage() );
                // Reported as a failure for this id. m_req stays set in the callback, so the next
                // state change can still report for it.
                GraphAPICallback(false, "", m_reqId);
              }
            }
            else {
              GraphAPICallback(false, "", m_reqId);
            }
          }
          else  
          {
            // With no permission named in the message, publish_actions is requested by default.
            Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission : \"publish_actions\" to the facebook session");
            s_sessionCallBack.AfterNewPermissionLaunchRequest(m_req, m_reqId);
            List<String> perms = new LinkedList<String>();
            perms.add("publish_actions");
            try {
              Session.NewPermissionsRequest publishPermissions = new Session.NewPermissionsRequest(Utils.GetGameActivity(), perms);
              s_session.requestNewPublishPermissions(publishPermissions);
            }
            catch ( UnsupportedOperationException e) {
              Utils.Log(Utils.MSDK_LOG_DBG, "Try to add the permission UnsupportedOperationException: " + e.getMessage() );
              GraphAPICallback(false, "", m_reqId);
            }
          }
        }
        else {
          // Errors of any other category end the request with failure and an empty payload.
          Utils.Log(Utils.MSDK_LOG_ERR, "Fail of the facebook request ID : " + m_reqId + " error code(" + err.getErrorCode() + ", " + err.getSubErrorCode() + ")");
          GraphAPICallback(false, "", m_reqId);
        }
      }
    }
  }
  
  /**
   * Any method other than exactly "GET" or "DELETE" becomes POST, e.g. "get" in lower case is sent
   * as POST. binary_params maps a key to an image file path. Each file that decodes is re-encoded
   * as JPEG at quality 100 and put into params under the same key, so params must be non-null
   * then. Files that fail to decode are skipped without a log.
   */
  public static void GraphAPIRequest(String get_request, Bundle params, Bundle binary_params, String method, byte reqId)
  {
    Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> GraphAPIRequest(...)");
    
    HttpMethod httpMethod;
    if (method.equals("GET")) {
      httpMethod = HttpMethod.GET;
    } else if (method.equals("DELETE")) {
      httpMethod = HttpMethod.DELETE;
    } else {
      httpMethod = HttpMethod.POST;
    }
    
    if (binary_params != null)
    {
      for (String key : binary_params.keySet()) {
        String file_path = binary_params.getString(key);
        if (file_path != null)
        {
          Bitmap image = BitmapFactory.decodeFile(file_path);
          if (image != null)
          {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream); 
            params.putByteArray(key, stream.toByteArray());
          }
        }
        else
        {
          Utils.Log(Utils.MSDK_LOG_WARNING, "GraphAPIRequest: No value found for binary parameter: " + key);
        }
      }
    }
    // Built against the current s_session and run off the calling thread; the result arrives
    // through GraphAPICallback.
    Request req = new Request(s_session, get_request, params, httpMethod);

   
    (new Thread(new FacebookBindings.GraphApiRequestRunnable(req, reqId))).start();
    
    Utils.Log(Utils.MSDK_LOG_VERBOSE, "<- GraphAPIRequest");
  }
  
  /**
   * Created on the main thread by the first event handled, with that event's key; later keys are
   * not used because the logger is kept.
   */
  static AppEventsLogger logger = null;
  
  /**
   * Indexed by the parameter argument of addEventStringParam and addEventIntParam; indices at or
   * past the length are ignored.
   */
  static String[] facebookParemeters =
  {
	  "fb_content_id" ,
	  "fb_content_type" ,
	  "fb_currency" ,
	  "fb_description" ,
	  "fb_level" ,
	  "fb_max_rating_value" ,
	  "fb_num_items" ,
	  "fb_payment_info_available" ,
	  "fb_registration_method" ,
	  "fb_search_string" ,
	  "fb_success",
  };
  
  /**
   * Indexed by eventEnum in handleMessage; index 1 is handled apart as activateApp, so its name is
   * never logged.
   */
  static String[] facebookEvents =
  {
  	"fb_mobile_level_achieved" ,
  	  	"fb_mobile_activate_app" ,
  	  	"fb_mobile_add_payment_info" ,
  	  	"fb_mobile_add_to_cart" ,
  	  	"fb_mobile_add_to_wishlist" ,
  	  	"fb_mobile_complete_registration" ,
  	  	"fb_mobile_tutorial_completion" ,
  	  	"fb_mobile_initiated_checkout" ,
  	  	"fb_mobile_purchase" ,
  	  	"fb_mobile_rate" ,
  	  	"fb_mobile_search" ,
  	  	"fb_mobile_spent_credits" ,
  	  	"fb_mobile_achievement_unlocked" ,
  	  	"fb_mobile_content_view" ,
  };
  
  /**
   * Parameter bundles waiting for their event, keyed by event index. They are filled on the
   * caller's thread and consumed and removed on the main thread when that event is logged.
   */
  static HashMap<Integer, Bundle> eventParemeters = new HashMap<Integer, Bundle>();
  
  /**
   * The first call for an event creates its bundle even when the parameter index is out of range.
   * A repeated key overwrites the earlier value.
   */
  public static void addEventStringParam(int eventID, int parameter, String value)
  {
	  Bundle params = eventParemeters.get(new Integer(eventID));
	  if ( params == null )
	  {
		  Utils.Log(Utils.MSDK_LOG_INFORMATION, "Creating a bundle parameter for event: " + eventID);
		  params = new Bundle(); 
		  if ( parameter < facebookParemeters.length )
			  params.putString(facebookParemeters[parameter], value);
		  eventParemeters.put(new Integer(eventID), params);
	  }
	  else
		  if ( parameter < facebookParemeters.length )
			  params.putString(facebookParemeters[parameter], value);
  }
  /**
   * Same as addEventStringParam, storing an int; a key set earlier as a string is overwritten.
   */
  public static void addEventIntParam(int eventID, int parameter, int value)
  {
	  Bundle params = eventParemeters.get(new Integer(eventID));
	  if ( params == null )
	  {
		  Utils.Log(Utils.MSDK_LOG_INFORMATION, "Creating a bundle parameter for event: " + eventID);
		  params = new Bundle(); 
		  if ( parameter < facebookParemeters.length )
			  params.putInt(facebookParemeters[parameter], value);
		  eventParemeters.put(new Integer(eventID), params);
	  }
	  else
		  if ( parameter < facebookParemeters.length )
			  params.putInt(facebookParemeters[parameter], value);
  }
  
  /**
   * Posts the event to the main looper through a new handler, so logging happens on the main
   * thread whatever thread calls this.
   */
  public static void trackEvent(int eventEnum, String key)
  {
	  Handler	evtHandler = new trackEventHandler(Utils.GetGameActivity().getMainLooper(), eventEnum, key);
	  evtHandler.sendMessage(evtHandler.obtainMessage());
  }
  /**
   * Same as trackEvent, but the handler logs value as the event's value to sum.
   */
  public static void trackEventWithValue(int eventEnum, float value, String key)
  {
	  Handler	evtHandler = new trackEventHandler(Utils.GetGameActivity().getMainLooper(), eventEnum, key, value);
	  evtHandler.sendMessage(evtHandler.obtainMessage());
  }
  
  private static class trackEventHandler extends Handler{

	  private String appId;
	  private int eventEnum;
	  /**
	   * Chooses between the logEvent overloads with and without a value.
	   */
	  private boolean hasValue = false;
	  private float value;
	  
	  public trackEventHandler(Looper looper, int eventEnum, String key){
			
			super(looper);
			this.eventEnum = eventEnum;
			this.appId = key;
	  }
	  public trackEventHandler(Looper looper, int eventEnum, String key, float value){
			
			super(looper);
			hasValue = true;
			this.eventEnum = eventEnum;
			this.appId = key;
			this.value = value;
	  }
	  /**
	   * Index 1 activates the app. Other indices below the array length log the event name with
	   * the optional value and any pending bundle, which is then removed so it is sent once.
	   * Out-of-range indices are dropped. Example: eventEnum 8 logs "fb_mobile_purchase".
	   */
	  public void handleMessage(final Message msg) {
		  	if (logger == null){
				if (Utils.GetGameActivity() != null)
				{
					// appId here is the key of the first event handled.
					logger = AppEventsLogger.newLogger(Utils.GetGameActivity(), appId);
				}
			}
		  
		  	if (logger != null){
				if ( eventEnum == 1 )
				{
					Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "calling AppEventsLogger.activateApp(activity);");
					AppEventsLogger.activateApp(Utils.GetGameActivity());
				}
				else if ( eventEnum < facebookEvents.length ){
					Bundle params = eventParemeters.get(new Integer(eventEnum));
					if ( hasValue )
					{
						if ( params == null )
							logger.logEvent(facebookEvents[eventEnum], value);
						else
						{
							logger.logEvent(facebookEvents[eventEnum], value, params);
							eventParemeters.remove(new Integer(eventEnum));
						}
					}
					else
					{
						if ( params == null )
							logger.logEvent(facebookEvents[eventEnum]);
						else
						{
							logger.logEvent(facebookEvents[eventEnum], params);
							eventParemeters.remove(new Integer(eventEnum));
						}
					}
				}
			}
		  	else
		  	{
				Utils.Log(Utils.MSDK_LOG_ERR, "Can't create facebook logger !! Did you pass the game activity durring the init ?");
		  	}
	  }
  }
}
