// Stand-in for the Facebook SDK 3 UI lifecycle helper: completes the tracked share dialog call from the activity result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	/** Nothing of the session or dialogs depends on the activity being in front here. */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
		this.pendingCall = pendingCall;
	}

	/** The Facebook app's answer: an error description extra gives onError, any other result onComplete with the result's extras. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		FacebookDialog.PendingCall call = pendingCall;
		if (call == null || call.getRequestCode() != requestCode)
			return;
		pendingCall = null;
		Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
		String error = extras.getString("com.facebook.platform.status.ERROR_DESCRIPTION");
		if (error != null)
			callback.onError(call, new FacebookException(error), extras);
		else
			callback.onComplete(call, extras);
	}
}
