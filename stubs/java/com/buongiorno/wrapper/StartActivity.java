// Stand-in for the buongiorno wrapper's StartActivity helper.
package com.buongiorno.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class StartActivity {

	public static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}
}
