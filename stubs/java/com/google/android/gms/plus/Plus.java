// Stand-in for the Google+ API entry point of Google Play services.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
	public static final Api API = new Api();
	public static final People PeopleApi = new People();
	public static final Account AccountApi = new Account();
}
