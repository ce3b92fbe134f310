// Stand-in for Amazon Device Messaging (push service): keeps the app's registration id and delivers it to the app's receiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ADM {

	static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";

	/** Registration ids per package, kept by the service across the app's runs. */
	private static final Map<String, String> registrations = new HashMap<String, String>();

	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	public String getRegistrationId() {
		synchronized (registrations) {
			return registrations.get(context.getPackageName());
		}
	}

	/** Makes a new id for the app and broadcasts it to the app's receiver. */
	public void startRegister() {
		String id = "amzn1.adm-registration." + UUID.randomUUID();
		synchronized (registrations) {
			registrations.put(context.getPackageName(), id);
		}
		context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName()).putExtra(EXTRA_REGISTRATION_ID, id));
	}
}
