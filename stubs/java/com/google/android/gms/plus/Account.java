// Stand-in for Google+'s Account API: the name of the signed-in Google account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Account {

	public String getAccountName(GoogleApiClient client) {
		return Plus.API.check(client);
	}
}
