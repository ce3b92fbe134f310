/*
 * Handles Google Cloud Messaging pushes and lets native code collect the ones that arrived while
 * the game was not running. onReceive builds a notification from optional extras, advances a
 * notification counter in private shared preferences and converts the extras to JSON. The JSON
 * goes to PushNotificationCallback when the MSDK is running; otherwise it is saved in the first
 * free of ten slots GCM_PN_0 to GCM_PN_9, and the notification is posted only while the MSDK is
 * paused. GetPushes later reads the contiguous slots from slot 0 and joins them. It reports which
 * slot matches the push id that launched the activity, then clears the slots and cancels their
 * notifications.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Utils;

public class MsdkGcmReceiver extends BroadcastReceiver {
	private static final String TAG				= "MSDK Comm";

	// received push notification
	private static final String PREFERENCE_NAME	= "msdk_gcm_push_notification";
	/**
	 * Slot keys are GCM_PN_0 to GCM_PN_9; GCM_PN_ID holds the notification counter, shared by
	 * onReceive and GetPushes.
	 */
	private static final String PROPERTY_PN		= "GCM_PN_";
	private static final String PROPERTY_PN_ID	= PROPERTY_PN + "ID";

	public static final String MSDK_PN_ICON		= "icon";
	public static final String MSDK_PN_ID		= "id";
	public static final String MSDK_PN_TITLE	= "title";
	public static final String MSDK_PN_BODY		= "body";
	public static final String MSDK_PN_ACTION	= "action";
	public static final String MSDK_PN_TIME		= "time";
	public static final String MSDK_PN_URL		= "url";
	public static final String MSDK_PN_SOUND	= "sound";
	public static final String MSDK_PN_TICKER	= "ticker";
	public static final String MSDK_PN_VIBRATE	= "vibrate";
	
	/**
	 * Presence of this extra, whatever its value, stops IsLocalPn "0" from being added.
	 */
	public static final String MSDK_IS_LOCAL	= "isLocal";

	/**
	 * Native callback taking the push extras as one JSON object string; onReceive calls it only
	 * while the MSDK is running.
	 */
	public static native void PushNotificationCallback(String result);
	
	/**
	 * Collects the stored push notifications and clears them.
	 *
	 * @return the index of the push that launched the game ("-1" if none) and the stored pushes joined by commas, or null if there is none
	 */
	public static String[] GetPushes() {
		Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "-> GetPushes()");

		// Without a game activity nothing is read or cleared and the result is null.
		if (Utils.GetGameActivity() != null) {
			String[] ret						= null;
			SharedPreferences prefs				= Utils.GetAppContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			// The counter holds the next id to use, so minus one gives the id of the newest
			// notification; e.g. a counter of 3 gives 2.
			int currentNotification				= prefs.getInt(PROPERTY_PN_ID, 0) - 1;  // fix off by 1

			int nb_notifications				= 0;
			// Counts slots from 0 up to the first empty one, so pushes stored after a gap are
			// neither counted here nor read below.
			for (int i = 0; i < 10; ++i) {
				if (prefs.contains(PROPERTY_PN + i)) {
					nb_notifications			+= 1;
				} else {
					break;
				}
			}

			if (nb_notifications == 0) {
				Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- GetPushes: null");
				return null;
			} else {
				Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "nb pushes: " + nb_notifications);
			}

			Intent intent						= null;

			if (Utils.GetGameActivity() != null) {
				intent							= Utils.GetGameActivity().getIntent();
			}

			String id							= null;

			// onReceive puts the push id under <package>.msdk_PN_id in the intent of a tapped
			// notification, so a game opened that way can find its push here.
			if (intent != null
			        && intent.getExtras() != null
			        && intent.getExtras().containsKey(Utils.GetAppContext().getPackageName() + ".msdk_PN_id")) {
				id								= intent.getStringExtra(Utils.GetAppContext().getPackageName() + ".msdk_PN_id");
			}

			SharedPreferences.Editor editor		= prefs.edit();

			// Defaults: "-1" when no stored push matches the launching id, and an empty list.
			ret									= new String [2];
			ret[0]								= "-1";
			ret[1]								= "";

			int i								= 0;

			NotificationManager notificationManager = (NotificationManager) Utils.GetAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

			// Walks the same contiguous slots: each is appended, checked for the launching id,
			// removed and its notification cancelled.
			while (i < 10) {
				if (prefs.contains(PROPERTY_PN + i)) {
					// A comma goes before every push but the first, e.g. two slots give
					// {...},{...}.
					if (i > 0) {
						ret[1]					+= ",";
					}

					ret[1]					+= prefs.getString(PROPERTY_PN + i, "");
					Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "push " + i + ": " + ret[1]);

					// Matches the id as text in the stored JSON: for id abc it looks for
					// "id":"abc", with quote escaping the id as JSONObject does; if several match,
					// the last index wins.
					if (id != null && prefs.getString(PROPERTY_PN + i, "").contains("\"" + MSDK_PN_ID + "\":" + JSONObject.quote(id))) {
						ret[0]				= "" + i;
					}

					editor.remove(PROPERTY_PN + i);
					// Pairs slot i with notification id currentNotification - i; with counter 3
					// and two slots it cancels ids 2 and 1.
					notificationManager.cancel(currentNotification - i);
				} else {
					break;
				}

				i							+= 1;
			}

			// One apply commits all slot removals together.
			editor.apply();

			Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- GetPushes");
			return ret;
		} else {
			Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "<- GetPushes: null");
			return null;
		}
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "PUSH RECEIVED");
        if (context != null) {
            // getMessageType reports send errors and deleted-message notices, which are only
            // logged; anything else is handled as a push.
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String messageType = gcm.getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "GoogleCloudMessaging.MESSAGE_TYPE_DELETED");
            } else {
                Utils.LogT(TAG, Utils.MSDK_LOG_DBG, "Received: " + intent.getExtras().toString());
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                
                Bundle metadata = intent.getExtras();
                if (metadata != null) {
                    // title
                    String title = metadata.getString(MSDK_PN_TITLE);
                    if (title != null) {
                        mBuilder.setContentTitle(title);
                    } else {
                        mBuilder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
                    }
                    
                    // body
                    String body = metadata.getString(MSDK_PN_BODY);
                    if (body != null) {
                        mBuilder.setContentText(body);
                    } else {
                        mBuilder.setContentText("");
                    }
                    
                    // icon
                    String icon = metadata.getString(MSDK_PN_ICON);
                    if (icon != null) {
                        int iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                        if (iconId != 0) {
                            mBuilder.setSmallIcon(iconId);
                        } else {
                            mBuilder.setSmallIcon(context.getApplicationInfo().icon);
                        }
                    } else {
                        mBuilder.setSmallIcon(context.getApplicationInfo().icon);
                    }
                    
                    // sound
                    String sound = metadata.getString(MSDK_PN_SOUND);
                    if (sound != null) {
                        mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
                    } else {
                        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                    
                    // ticker
                    String ticker = metadata.getString(MSDK_PN_TICKER);
                    if (ticker != null) {
                        mBuilder.setTicker(ticker);
                    }
                    else {
                        mBuilder.setTicker(context.getString(context.getApplicationInfo().labelRes));
                    }
                    
                    // vibrate
                    String vibrate = metadata.getString(MSDK_PN_VIBRATE);
                    if (vibrate != null) {
                        if (context.getPackageManager().checkPermission("android.permission.VIBRATE", context.getPackageName()) ==
                                PackageManager.PERMISSION_GRANTED) {
                            long duration;
                            try {
                                duration = Long.parseLong(vibrate);
                            } catch(NumberFormatException e) {
                                // Default value
                                Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "The received push contain a key [" + MSDK_PN_VIBRATE + "]with value: " + vibrate);
                                Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "It can't be parsed as a long !!!!");
                                duration = 500;
                            }
                            
                            // 0 ms delay then vibration for duration ms; unparsable values such as
                            // "fast" use 500 ms.
                            mBuilder.setVibrate(new long[]{0, duration});
                        } else {
                            Utils.LogT(TAG, Utils.MSDK_LOG_WARNING, "Can't add vibration to the push, you miss the permission android.permission.VIBRATE if you want to enable that optional functionality.");
                        }
                    }
                    
                    String action = metadata.getString(MSDK_PN_ACTION);
                    if (action != null) {
                        // LAUNCH and a missing action both bring the game activity to the top,
                        // carrying all extras under <package>.msdk_PN and the id under
                        // <package>.msdk_PN_id for GetPushes; any other action leaves no content
                        // intent.
                        if (action.equals("LAUNCH")) {
                            Class<?> classGameActivity = Utils.GetGameActivityClass(context);
                            if (classGameActivity != null) {
                                Intent resultIntent = new Intent(context, classGameActivity);
                                resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                resultIntent.putExtra(context.getPackageName() + ".msdk_PN", metadata);
                                String id =	metadata.getString(MSDK_PN_ID);
                                if (id != null) {
                                    resultIntent.putExtra(context.getPackageName() + ".msdk_PN_id", id);
                                }
                                
                                // The request code is the counter value that also becomes this
                                // notification's id, so pending intents of different notifications
                                // do not replace each other under FLAG_UPDATE_CURRENT.
                                mBuilder.setContentIntent(PendingIntent.getActivity(context, context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PROPERTY_PN_ID, 0), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                            }
                        }
                        else if (action.equals("URL")) {
                            String url = metadata.getString(MSDK_PN_URL);
                            if (url != null) {
                                // URL opens the link; without a url the game activity opens
                                // instead.
                                mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0));
                            }
                            else {
                                mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Utils.GetGameActivityClass(context)), 0));
                            }
                        }
                    }
                    else { // default case
                        Class<?> classGameActivity = Utils.GetGameActivityClass(context);
                        if (classGameActivity != null) {
                            Intent resultIntent = new Intent(context, classGameActivity);
                            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            resultIntent.putExtra(context.getPackageName() + ".msdk_PN", metadata);
                            String id =	metadata.getString(MSDK_PN_ID);
                            if (id != null) {
                                resultIntent.putExtra(context.getPackageName() + ".msdk_PN_id", id);
                            }
                            mBuilder.setContentIntent(PendingIntent.getActivity(context, context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PROPERTY_PN_ID, 0), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }
                    }
                }
                else {
                    // Without extras only the title, empty text and default sound are set.
                    mBuilder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
                    mBuilder.setContentText("");
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
                
                mBuilder.setAutoCancel (true);
                
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                
                // The counter advances for every push, whether or not a notification is posted;
                // with 7 stored this push uses id 7 and 8 is saved.
                SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                // Get the notification ID for the property
                int id = prefs.getInt(PROPERTY_PN_ID, 0);
                // add 1 to keep track of the number of the notif
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(PROPERTY_PN_ID, id + 1);
                editor.apply();
                
                //get the informations regarding the received push notifications
                JSONObject result = new JSONObject();
                Set<String> keys = metadata.keySet();
                // Every extra is copied into the JSON; keys JSONObject rejects are logged and
                // skipped.
                for (String key : keys) {
                    try {
                        result.put(key, metadata.get(key));
                    } catch (JSONException e) {
                        Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't insert key-value: " + key);
                    }
                }
                // Check if we add the local tag to notify the MSDK
                Object isLocal = metadata.get(MSDK_IS_LOCAL);
                // Marks pushes that lack an isLocal extra with IsLocalPn "0".
                if (isLocal == null) {
                    try {
                        result.put("IsLocalPn", "0");
                    } catch (JSONException e) {
                        Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Can't insert key-value: " + "IsLocalPn");
                    }
                }
                
                // We broadcast the notifications only if the activity is paused
                if (Utils.msdkState == Utils.MsdkState.MSDK_PAUSED) {
                    // Only the paused state posts a notification; while running the game gets the
                    // callback instead, and in any other state the push is stored without being
                    // shown.
                    notificationManager.notify(id, mBuilder.build());
                }

                // We call the callback only if the activity is running
                if (Utils.msdkState == Utils.MsdkState.MSDK_RUNNING) {
                    try {
                        // UnsatisfiedLinkError, raised when the native method is not bound, is
                        // logged; the push is then not stored.
                        PushNotificationCallback(result.toString());
                    } catch (UnsatisfiedLinkError e) {
                        Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "onReceive UnsatisfiedLinkError " + e.getMessage());
                    }
                } else {   // at else we store it.
                    // Saves the JSON in the first free of the ten slots for GetPushes; with all
                    // ten full it is not saved.
                    for (int i = 0; i < 10; ++i) {
                        if (!prefs.contains(PROPERTY_PN + i)) {
                            editor = prefs.edit();
                            editor.putString(PROPERTY_PN + i, result.toString());
                            editor.apply();
                            break;
                        }
                    }
                }
            }
        }
        else
        {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "GCM, received context is null");
        }
	}
}
