// Stand-in for Google Play services' ConnectionResult: why a connection failed and the sign-in screen that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SIGN_IN_REQUIRED = 4;
	public static final int NETWORK_ERROR = 7;

	private final int errorCode;
	private final Intent resolution;

	public ConnectionResult(int errorCode, Intent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startActivityForResult(resolution, requestCode);
	}
}
