/*
 * Opens Facebook dialogs (feed, share, requests, Open Graph action) and a profile page for the
 * game. Each dialog entry point wraps its arguments in a Handler or Runnable bound to the game
 * activity's main looper and posts it, so the dialog is always built and shown on the UI thread.
 * The entry points return before the dialog appears. Web dialogs use the shared
 * FacebookBindings.s_session and report outcomes through FacebookBindings callbacks, with 0 for
 * success, 1 for cancel or no result, and 2 for errors. Native share dialogs are registered with
 * FacebookBindings.uiHelper, which tracks their pending result.
 */
package ubisoft.mobile.mobileSDK.social.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.buongiorno.wrapper.StartActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.FacebookBindings;
import ubisoft.mobile.mobileSDK.Utils;
import ubisoft.mobile.mobileSDK.social.communication.Invitation;

public class FacebookBindingsCommunication {
	private static final String TAG = "[MSDK Social]";
	
	/**
	 * Only queues the dialog. The outcome is reported later through FacebookRequestDialogCallback
	 * from the dialog's listener.
	 */
	public static void OpenFeedDialog(Bundle p_params) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "->FacebookBindings.OpenFeedDialog(" + p_params + ")");
		OpenFacebookFeedDialogHandler handler = new OpenFacebookFeedDialogHandler(Utils.GetGameActivity().getMainLooper(), p_params);
		Message message = handler.obtainMessage();
		handler.sendMessage(message);
    	Utils.Log(Utils.MSDK_LOG_VERBOSE, "<-FacebookBindings.OpenFeedDialog");
    	
	}
	
	/**
	 * Returns true when the photo-capable share dialog can be presented and its display has been
	 * queued. The return value says nothing about whether the user actually shared.
	 */
	public static boolean OpenShareDialog(Bundle p_params, String p_placeID) {
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->FacebookBindings.OpenShareDialog(p_params)");
		boolean result = false;
		// Open Share Dialog
        if (FacebookDialog.canPresentShareDialog(Utils.GetGameActivity(), 
        FacebookDialog.ShareDialogFeature.PHOTOS)) {
        	
        	OpenFacebookShareDialogHandler handler = new OpenFacebookShareDialogHandler(Utils.GetGameActivity().getMainLooper(), p_params, p_placeID);
    		Message message = handler.obtainMessage();
    		handler.sendMessage(message);
    		
    		result = true;
        } else {
        	Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "OpenShareDialog: Facebook return false for: FacebookDialog.canPresentShareDialog(Activity, ShareDialogFeature.PHOTOS)");
        }
        Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-FacebookBindings.OpenShareDialog");
        return result;
	}
	
	/**
	 * Holds the share parameters until the main-thread message is handled. Recognised bundle keys
	 * are link, picture, name, caption and description, each applied only when present.
	 */
	private static class OpenFacebookShareDialogHandler extends Handler {
    	Bundle m_params = null;
    	String m_placeID = null;
    	
    	OpenFacebookShareDialogHandler(Looper looper, Bundle p_params, String p_placeID) {
    		super(looper);
    		m_params = p_params;
    		m_placeID = p_placeID;
    	}
		
		@Override
        public void handleMessage(Message msg) {
			Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->OpenFacebookShareDialogHandler.handleMessage(msg)");
			FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(Utils.GetGameActivity());
    		// The request code lets the activity-result path attribute the answer to this share
    		// dialog.
    		builder.setRequestCode(Utils.REQUEST_FACEBOOK_SHARE_DIALOG);
    		
            String link = m_params.getString("link");
            if (link != null) {
            	builder.setLink(link);
            }
            String picture = m_params.getString("picture");
            if (picture != null) {
            	builder.setPicture(picture);
            }
            String name = m_params.getString("name");
            if (name != null) {
            	builder.setName(name);
            }
            String caption = m_params.getString("caption");
            if (caption != null) {
            	builder.setCaption(caption);
            }
            String description = m_params.getString("description");
            if (description != null) {
            	builder.setDescription(description);
            }
            if (m_placeID != null) {
            	builder.setPlace(m_placeID);
            }
    		
            FacebookDialog dialog = builder.build();
            // present() starts the native dialog, and its pending call is handed to uiHelper,
            // which tracks it to deliver the result.
            FacebookBindings.uiHelper.trackPendingDialogCall(dialog.present());
            Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-OpenFacebookShareDialogHandler.handleMessage");
        }
	}
	
    private static class OpenFacebookFeedDialogHandler extends Handler {
    	Bundle m_params = null;
    	
    	OpenFacebookFeedDialogHandler(Looper looper, Bundle p_params) {
    		super(looper);
    		m_params = p_params;
    	}
    	
    	@Override
        public void handleMessage(Message msg) {
    		WebDialog feedWebDialog = (new WebDialog.FeedDialogBuilder(Utils.GetGameActivity(), FacebookBindings.s_session, m_params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							// No error with no post_id returns 1, the same code as an explicit
							// cancel. Only a returned post_id counts as success.
							if (error == null) {
								// The story was posted only if a post Id is returned.
								final String postId = values.getString("post_id");
								if (postId != null) {
									FacebookBindings.FacebookRequestDialogCallback(0);	
								} else {
									FacebookBindings.FacebookRequestDialogCallback(1);
								}
							} else if (error instanceof FacebookOperationCanceledException) {
								// User clicked the "x" button
								FacebookBindings.FacebookRequestDialogCallback(1);
							} else {
								// Generic, ex: network error
								FacebookBindings.FacebookRequestDialogCallback(2);
							}
						}
					})
                    .build();
            feedWebDialog.show();
        }
    }
    
    /**
     * Manage invitation requests
     * @param inviteMessage the message in the invite dialog
     */
    public static void OpenFacebookRequestDialog(String inviteMessage, String inviteTitle, String[] inviteExtraDatas) {
        // Queues a requests dialog built from the message, title and optional key/value extra
        // data.
        OpenFacebookRequestDialogHandler openHandler = new OpenFacebookRequestDialogHandler(Utils.GetGameActivity().getMainLooper(), inviteMessage, inviteTitle, inviteExtraDatas);
		Message message = openHandler.obtainMessage();
		openHandler.sendMessage(message);
    }	
    
    /**
     * Builds the requests dialog parameters on the main thread. The extra data array is read as
     * alternating keys and values.
     */
    private static class OpenFacebookRequestDialogHandler extends Handler {
    	String m_message = null;
    	String m_title = null;
    	String[] m_extraDatas = null;
    	
    	OpenFacebookRequestDialogHandler(Looper looper, String inviteMessage, String inviteTitle, String[] inviteExtraDatas) {
    		super(looper);
    		m_message = inviteMessage;
    		m_title = inviteTitle;
    		m_extraDatas = inviteExtraDatas;
    	}
    	
    	@Override
        public void handleMessage(Message msg) {
    		Bundle params = new Bundle();
            params.putString("message", m_message);
            params.putString("title", m_title);
            // Extra datas are key/value pairs sent as a JSON object
            String extraData = null;
            if (m_extraDatas != null && m_extraDatas.length > 0) {
            	extraData = "{";
	            // Steps two entries per pass, key then value. Example: {"level","3","mode","hard"}
	            // becomes {"level":"3", "mode":"hard"}, with each part escaped and quoted by
	            // JSONObject.quote.
	            for (int i=0; i<m_extraDatas.length; i+=2) {
	            	if (i > 0) {
	            		extraData += ", ";
	            	}
	            	extraData += JSONObject.quote(m_extraDatas[i]) + ":" + JSONObject.quote(m_extraDatas[i+1]);
	            }
	            extraData += "}";
	            
	            Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Extra data: " + extraData);
            }
            
            // The "data" parameter is sent only when extra data was given. With a null or empty
            // array it is omitted.
            if (extraData != null) {
            	params.putString("data", extraData);
            }

            WebDialog requestsDialog = (
                new WebDialog.RequestsDialogBuilder(Utils.GetGameActivity(),
                    FacebookBindings.s_session,
                    params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
    					@Override
    					public void onComplete(Bundle values, FacebookException error) {
    						if (error != null) {
    							Utils.Log(Utils.MSDK_LOG_DBG, "FB invite onComplete error: " + error.getMessage());
    							if (error instanceof FacebookOperationCanceledException) {
    				    			// User clicked the "x" button
    							FacebookBindings.FacebookInviteCallback(1);
    						    } 
    						    else if(error instanceof FacebookServiceException) {
    						    	FacebookServiceException e = (FacebookServiceException)error;
    						    	Utils.Log(Utils.MSDK_LOG_DBG,"FacebookServiceException: " + e.toString());
    						    	// Service error code 4201 is reported as 1, the same code as a
    						    	// cancel. Any other service error is reported as 2.
    						    	if(e.getRequestError().getErrorCode() == 4201)
    						        	FacebookBindings.FacebookInviteCallback(1);
    						        else
    						        	FacebookBindings.FacebookInviteCallback(2);
                                 }
    						     else{
    						    	Utils.Log(Utils.MSDK_LOG_DBG, "error type: " + error.getClass().getName());
    				    	        // Generic, ex: network error
    						    	FacebookBindings.FacebookInviteCallback(2);
    					        }
    						} else {
                                // Without an error, a missing "request" value means no request was
                                // sent and is reported as a cancel.
                                final String requestId = values.getString("request");
                                if (requestId != null) {
                					FacebookBindings.FacebookInviteCallback(0);
                                } else {
                                    // User clicked the Cancel button
                                	FacebookBindings.FacebookInviteCallback(1);
                                }
                            }
    					}
                    	
                    })
                    .build();
            requestsDialog.show();
            
        }
    }
    
    /**
     * Posts the same requests-dialog handler as OpenFacebookRequestDialog, so it shows a requests
     * dialog with the same parameters and callbacks.
     */
    public static void OpenFacebookShareDialog(String inviteMessage, String inviteTitle, String[] inviteExtraDatas) {
        OpenFacebookRequestDialogHandler openHandler = new OpenFacebookRequestDialogHandler(Utils.GetGameActivity().getMainLooper(), inviteMessage, inviteTitle, inviteExtraDatas);
        Message message = openHandler.obtainMessage();
        openHandler.sendMessage(message);
    }	
    
    /**
     * Queues an Open Graph action share. Both property arrays are alternating key/value strings.
     */
    public static void OpenGraphActionShareDialog(String p_fbNamespace, String p_actionType, String p_objectType, String[] p_actionProperties, String[] p_objectProperties) {
        OpenGraphActionShareDialogHandler openHandler = new OpenGraphActionShareDialogHandler(Utils.GetGameActivity().getMainLooper(), p_fbNamespace, p_actionType, p_objectType, p_actionProperties, p_objectProperties);
        Message message = openHandler.obtainMessage();
        openHandler.sendMessage(message);
    }	
    
    /**
     * Builds the action and, where needed, its object on the main thread. Nothing is shown when
     * the device cannot present the share dialog, apart from a warning in the log.
     */
    private static class OpenGraphActionShareDialogHandler extends Handler {
    	String[] m_actionProperties = null;
    	String[] m_objectProperties = null;
    	private final String m_actionType;
    	private final String m_objectType;
    	private final String m_fbNamespace;
	     
    	OpenGraphActionShareDialogHandler(Looper looper, String p_fbNamespace, String p_actionType, String p_objectType, String[] p_actionProperties, String[] p_objectProperties) {
    		super(looper);
    		m_actionProperties = p_actionProperties;
    		m_objectProperties = p_objectProperties;
    		m_actionType = p_actionType;
    		m_objectType = p_objectType;
    		m_fbNamespace = p_fbNamespace;
    	}
	     
	    @Override
	    public void handleMessage(Message msg) {
	    	if (FacebookDialog.canPresentShareDialog(Utils.GetGameActivity(),FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
	    		// Create an object
	    		OpenGraphObject object = null;
	    		boolean isTickerAction = false;
	    		// Create an action
		        OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
		        // Types are namespaced. Example: namespace "game", action "beat" and object
		        // "level" give the action type "game:beat" and the object type "game:level".
		        action.setType(m_fbNamespace + ":" + m_actionType);
		        if (m_actionProperties != null && m_actionProperties.length > 0) {
	                for (int i=0; i<m_actionProperties.length; i+=2) {
	                	action.setProperty(m_actionProperties[i], m_actionProperties[i+1]);
	                	// When the action properties already include a key equal to the object
	                	// type, that value is kept as given and no object is built.
	                	if (m_actionProperties[i].equals(m_objectType)) {
	                		isTickerAction = true;
	                	}
	                }
	            }
		        
		        if (!isTickerAction) {
			        // Create an object
			        object = OpenGraphObject.Factory.createForPost(m_fbNamespace + ":" + m_objectType);
			        if (m_objectProperties != null && m_objectProperties.length > 0) {
		                for (int i=0; i<m_objectProperties.length; i+=2) {
		                	object.setProperty(m_objectProperties[i], m_objectProperties[i+1]);
		                }
		            }
			        // The new object is attached under the object type's name. That same name is
			        // passed to the dialog builder as the action's preview property.
			        action.setProperty(m_objectType, object);
		        }
		        
		        FacebookDialog d = new FacebookDialog.OpenGraphActionDialogBuilder(Utils.GetGameActivity(), action, m_objectType).build();
		        FacebookBindings.uiHelper.trackPendingDialogCall(d.present());
		      
	        } else {
		           Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Share dialog not supported");
	        }
	    }
    }
    
    public static void OpenWall(String p_facebookID) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> OpenWall(" + p_facebookID + ")");
		try { 
			//Trying to open the facebook application 
			Utils.GetGameActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			StartActivity.startActivity(Utils.GetGameActivity(), new Intent(Intent.ACTION_VIEW,Uri.parse("fb://profile/" + p_facebookID)));
			}
	    catch (Exception e) { 
	    	//In case the facebook application is not installed, open it in the web browser
	    	StartActivity.startActivity(Utils.GetGameActivity(), new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/" + p_facebookID)));
	    	} 	
	}
    
    /**
     * Posts a Runnable instead of a Handler subclass. Recipients, if any, are addressed directly
     * through the "to" parameter.
     */
    public static void CallSendRequest(final Invitation.msdk_InvitationRequest request) {
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "-> CallSendRequest(request)");
		Handler handler = new Handler(Utils.GetGameActivity().getMainLooper());
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Bundle bundle = new Bundle();
				bundle.putString("message", request.message);
				if (request.recipients != null) {
                    // Joins the userId of each non-null recipient with commas. Example: recipients
                    // with IDs "1", null and "2" give "1,2".
                    String userList = "";
                    for(int i = 0; i < request.recipients.length; i++) {
                    	if (request.recipients[i] != null) {
                            if(!userList.equals("")) {
                            	userList += ",";
                            }
                            userList += request.recipients[i].userId;
                    	}
                    }
                    Utils.Log(Utils.MSDK_LOG_VERBOSE, "CallSendRequest to: " + userList);
                    // "to" is omitted when no usable recipient remains, which leaves recipient
                    // choice to the dialog.
                    if(!userList.equals("")) {
                    	bundle.putString("to", userList);
                    }
				}
                WebDialog dialog = (new WebDialog.RequestsDialogBuilder(Utils.GetGameActivity(), 
						FacebookBindings.s_session, bundle))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values, FacebookException error) {
								 if (error != null) {
								    // Any error that is not a cancel is reported as 2, whatever
								    // its type.
								    if (error instanceof FacebookOperationCanceledException) {
								    	Utils.Log(Utils.MSDK_LOG_VERBOSE, "Request cancelled");
								    	FacebookBindings.FacebookInviteCallback(1);
								    } else {
								    	Utils.Log(Utils.MSDK_LOG_VERBOSE, "Network Error");
								    	FacebookBindings.FacebookInviteCallback(2);
								    }
								} else {
								    final String requestId = values.getString("request");
								    if (requestId != null) {
								    	Utils.Log(Utils.MSDK_LOG_VERBOSE, "Request sent");
								    	FacebookBindings.FacebookInviteCallback(0);
								    } else {
								    	Utils.Log(Utils.MSDK_LOG_VERBOSE, "Request cancelled 1");
								        FacebookBindings.FacebookInviteCallback(1);
								    }
								}
							}
						})
						.build();
				dialog.show();
			}
		});
		
		
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "<- CallSendRequest");
		
		
	}

}
