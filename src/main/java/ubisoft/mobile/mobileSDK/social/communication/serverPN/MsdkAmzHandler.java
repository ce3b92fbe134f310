/*
 * Turns incoming ADM messages into system notifications and forwards their contents to native
 * code. onMessage reads optional extras (title, body, icon, sound, ticker, vibrate, action, url,
 * id) to configure the notification, falling back to the app label, icon and default sound. It
 * posts the notification under an id taken from a counter kept in private shared preferences, then
 * converts all extras to JSON. That JSON goes straight to PushNotificationCallback while the MSDK
 * runs; otherwise it is parked in one of ten preference slots. Registration ids from ADM go to the
 * native CallbackRegistration, which MsdkAdm also calls directly.
 */
package ubisoft.mobile.mobileSDK.social.communication.serverPN;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.amazon.device.messaging.ADMMessageHandlerBase;

import java.io.File;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ubisoft.mobile.mobileSDK.Utils;

public class MsdkAmzHandler extends ADMMessageHandlerBase {
	private static final String TAG				= "MSDK Comm";

	// received push notification
	private static final String PREFERENCE_NAME	= "msdk_adm_push_notification";
	/**
	 * Prefix for the ten stored-push slots ADM_PN_0 to ADM_PN_9; ADM_PN_ID, built from it, holds
	 * the notification counter.
	 */
	private static final String PROPERTY_PN		= "ADM_PN_";
	private static final String PROPERTY_PN_ID	= PROPERTY_PN + "ID";
	private static final String MSDK_PN_ICON	= "icon";
	private static final String MSDK_PN_ID		= "id";
	private static final String MSDK_PN_TITLE	= "title";
	private static final String MSDK_PN_BODY	= "body";
	private static final String MSDK_PN_ACTION	= "action";
	private static final String MSDK_PN_TIME	= "time";
	private static final String MSDK_PN_URL		= "url";
	private static final String MSDK_PN_SOUND	= "sound";
	private static final String MSDK_PN_TICKER	= "ticker";
	private static final String MSDK_PN_VIBRATE	= "vibrate";

	/**
	 * Extra whose presence alone marks a push as local; see the IsLocalPn step in onMessage.
	 */
	private static final String MSDK_IS_LOCAL	= "isLocal";

	public MsdkAmzHandler() {
		super(MsdkAmzHandler.class.getName());
	}

	public MsdkAmzHandler(String className) {
		super(className);
	}

	//Override methods from ADMMessageHandlerBase
	protected void onRegistered(final String registrationId) {
		// Forwards a newly issued registration id to native code; unregistration and registration
		// errors below are only logged.
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAmzHandler.onRegistered(" + registrationId + ")");
		CallbackRegistration(registrationId);
	}

	protected void onUnregistered(final String registrationId) {
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAmzHandler.onUnregistered(" + registrationId + ")");
	}

	protected void onRegistrationError(final String error) {
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAmzHandler.onRegistrationError(" + error + ")");
	}

	protected void onMessage(final Intent intent) {
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->MsdkAmzHandler.onMessage(intent)");

		// All work needs the game activity as context; without it nothing is shown or stored.
		Context context				= Utils.GetGameActivity();
		if (context != null) {
			Utils.Log(Utils.MSDK_LOG_DBG, "Received: " + intent.getExtras().toString());

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			Bundle metadata = intent.getExtras();
			if (metadata != null) {
				// title
				String title 		= metadata.getString(MSDK_PN_TITLE);
				if (title != null) {
					mBuilder.setContentTitle(title);
				} else {
					// labelRes is the application's label string resource, used when the push
					// carries no title.
					mBuilder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
				}

				// body
				String body 		= metadata.getString(MSDK_PN_BODY);
				if (body != null) {
					mBuilder.setContentText(body);
				} else {
					mBuilder.setContentText("");
				}

				// icon
				String icon			= metadata.getString(MSDK_PN_ICON);
				if (icon != null) {
					// getIdentifier returns 0 when no drawable of that name exists in the package,
					// so an unknown icon name falls back to the app icon.
					int iconId		= context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
					if (iconId != 0) {
						mBuilder.setSmallIcon(iconId);
					} else {
						mBuilder.setSmallIcon(context.getApplicationInfo().icon);
					}
				} else {
					mBuilder.setSmallIcon(context.getApplicationInfo().icon);
				}

				// sound
				String sound		= metadata.getString(MSDK_PN_SOUND);
				if (sound != null) {
					// The sound name is resolved as a file in the app's private files directory; a
					// missing file logs an error and uses the default notification sound.
					File soundFile	= context.getFileStreamPath(sound);

					if (soundFile.exists() && soundFile.isFile()) {
						mBuilder.setSound(Uri.fromFile(soundFile));
					} else {
						Utils.Log(Utils.MSDK_LOG_ERR, "Invalide sound, not available in that game");
						mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					}
				} else {
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}

				// ticker
				String ticker 		= metadata.getString(MSDK_PN_TICKER);
				if (ticker != null) {
					mBuilder.setTicker(ticker);
				} else {
					mBuilder.setTicker(context.getString(context.getApplicationInfo().labelRes));
				}

				// vibrate
				String vibrate 		= metadata.getString(MSDK_PN_VIBRATE);
				if (vibrate != null) {
					if (context.getPackageManager().checkPermission("android.permission.VIBRATE", context.getPackageName()) ==
					        PackageManager.PERMISSION_GRANTED) {
						long duration;
						
						try {
							// A non-numeric value such as "long" falls back to 500 ms.
							duration = Long.parseLong(vibrate);
						}
						catch(NumberFormatException e){
						    // Default value
							Utils.Log(Utils.MSDK_LOG_ERR, "The received push contain a key [" + MSDK_PN_VIBRATE + "]with value: " + vibrate);
							Utils.Log(Utils.MSDK_LOG_ERR, "It can't be parsed as a long !!!!");
							duration = 500;
						}

						// The pattern is a 0 ms delay then vibration for duration ms, e.g. "300"
						// vibrates once for 300 ms.
						mBuilder.setVibrate(new long[]{0, duration});
					} else {
						Utils.Log(Utils.MSDK_LOG_WARNING, "Can't add vibration to the push, you miss the permission android.permission.VIBRATE if you want to enable that optional functionality.");
					}
				}

				String action 		= metadata.getString(MSDK_PN_ACTION);
				if (action != null) {
					// LAUNCH brings an existing game activity to the top instead of stacking a new
					// copy, passing all extras under <package>.msdk_PN and the id under
					// <package>.msdk_PN_id; an action other than LAUNCH or URL leaves the
					// notification with no content intent.
					if (action.equals("LAUNCH")) {
						Class<?> classGameActivity = Utils.GetGameActivityClass(context);
						if (classGameActivity != null) {
							Intent resultIntent = new Intent(context, classGameActivity);
							resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							resultIntent.putExtra(context.getPackageName() + ".msdk_PN", metadata);
							
                            String id = metadata.getString(MSDK_PN_ID);
							if (id != null) {
		                        resultIntent.putExtra(context.getPackageName() + ".msdk_PN_id", id);
		                    }

							// The request code is the current counter, the same value used as the
							// notification id below, so each notification keeps its own
							// PendingIntent and FLAG_UPDATE_CURRENT only refreshes an intent with
							// that same code.
							mBuilder.setContentIntent(PendingIntent.getActivity(context, context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PROPERTY_PN_ID, 0), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
						}
					} else if (action.equals("URL")) {
						String url = metadata.getString(MSDK_PN_URL);
						if (url != null) {
							// URL opens the link in a viewer; without a url it opens the game
							// activity instead, both with request code 0.
							mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0));
						} else {
							mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Utils.GetGameActivityClass(context)), 0));
						}
					}
				} else { // default case
					Class<?> classGameActivity = Utils.GetGameActivityClass(context);
					if (classGameActivity != null) {
						Intent resultIntent = new Intent(context, classGameActivity);
						resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						resultIntent.putExtra(context.getPackageName() + ".msdk_PN", metadata);
                        String id = metadata.getString(MSDK_PN_ID);
						if (id != null) {
	                        resultIntent.putExtra(context.getPackageName() + ".msdk_PN_id", id);
	                    }
						mBuilder.setContentIntent(PendingIntent.getActivity(context, context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PROPERTY_PN_ID, 0), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
					}
				}
			} else {
				// Without extras only the title, empty text and default sound are set.
				mBuilder.setContentTitle(context.getString(context.getApplicationInfo().labelRes));
				mBuilder.setContentText("");
				mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}

			// Auto-cancel removes the notification once the user taps it.
			mBuilder.setAutoCancel (true);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			int id	= 0;
			// Read-and-increment of the stored counter: with 4 stored, this notification gets id 4
			// and 5 is saved for the next one.
			if (Utils.GetGameActivity() != null) {
				SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
				// Get the notification ID for the property
				id = prefs.getInt(PROPERTY_PN_ID, 0);
				// add 1 to keep track of the number of the notif
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(PROPERTY_PN_ID, id + 1);
				editor.apply();
			}

			// The notification is always shown, whatever the MSDK state
			notificationManager.notify(id, mBuilder.build());

			//get the informations regarding the received push notifications
			JSONObject result = new JSONObject();
			Set<String> keys = metadata.keySet();
			
			// Every extra is copied as-is into the JSON; a key that JSONObject rejects is logged
			// and skipped.
			for (String key : keys) {
				try {
					result.put(key, metadata.get(key));
				} catch (JSONException e) {
					Utils.Log(Utils.MSDK_LOG_ERR, "Can't insert key-value: " + key);
				}
			}

			// Check if we add the local tag to notify the MSDK
			Object isLocal		= metadata.get(MSDK_IS_LOCAL);
			// Pushes without an isLocal extra get IsLocalPn "0"; when isLocal is present it was
			// already copied above and IsLocalPn is left out.
			if (isLocal == null) {
				try {
					result.put("IsLocalPn", "0");
				} catch (JSONException e) {
					Utils.Log(Utils.MSDK_LOG_ERR, "Can't insert key-value: " + "IsLocalPn");
				}
			}

			// When the activity is gone or the MSDK is not running, the JSON goes to the first
			// free slot of ADM_PN_0 to ADM_PN_9; with all ten full it is not stored, though the
			// notification was already posted.
			if (Utils.GetGameActivity() == null || Utils.msdkState != Utils.MsdkState.MSDK_RUNNING) {
				Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "Push stored");
				for (int i = 0; i < 10; ++i) {
					SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
					if (!prefs.contains(PROPERTY_PN + i)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(PROPERTY_PN + i, result.toString());
						editor.apply();
						break;
					}
				}
			} else {
				PushNotificationCallback(result.toString());
			}

		} else {
			Utils.Log(Utils.MSDK_LOG_ERR, "ADM, received context is null");
		}

		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-MsdkAmzHandler.onMessage");
	}

	/**
	 * Transmits the ADM registration ID to the MSDK, or null if ADM is not available.
	 *
	 * @param registrationId ADM ID
	 *
	 */
	public static native void CallbackRegistration(String registrationId);

	/**
	 * Receives the push's extras as a JSON object string while the MSDK is running.
	 */
	public static native void PushNotificationCallback(String result);
}
