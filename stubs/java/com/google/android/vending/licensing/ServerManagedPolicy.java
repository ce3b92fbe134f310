// Stand-in for the Google Play licensing library's ServerManagedPolicy.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
