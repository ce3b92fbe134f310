// Stand-in for the Google Play licensing server: it always refuses the licence.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	private static final int NOT_LICENSED = 0x0231;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}

	public synchronized void onDestroy() {
	}
}
