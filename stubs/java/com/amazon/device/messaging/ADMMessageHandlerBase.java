// Stand-in for the ADM handler service base: dispatches registration results and messages to the app's handler.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

	protected ADMMessageHandlerBase(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (ADM.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(intent);
		} else if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.hasExtra("error"))
				onRegistrationError(intent.getStringExtra("error"));
			else if (intent.hasExtra("unregistered"))
				onUnregistered(intent.getStringExtra("unregistered"));
			else
				onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
		}
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String error);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);
}
