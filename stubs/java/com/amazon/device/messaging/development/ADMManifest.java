// Stand-in for the ADM manifest check: the app must declare a receiver extending ADMMessageReceiver.
package com.amazon.device.messaging.development;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.amazon.device.messaging.ADMMessageReceiver;

public class ADMManifest {

	/**
	 * Checks only for an ADMMessageReceiver subclass; Amazon's check also covers ADM permissions.
	 */
	public static void checkManifestAuthoredProperly(Context context) {
		ActivityInfo[] receivers = null;
		try {
			receivers = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
		} catch (PackageManager.NameNotFoundException e) {
		}
		for (int i = 0; receivers != null && i < receivers.length; i++) {
			try {
				if (ADMMessageReceiver.class.isAssignableFrom(Class.forName(receivers[i].name, false, context.getClassLoader())))
					return;
			} catch (ClassNotFoundException e) {
			}
		}
		throw new IllegalStateException("No receiver extending ADMMessageReceiver is declared in the manifest");
	}
}
