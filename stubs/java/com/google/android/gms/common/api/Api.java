// Stand-in for Google Play services' Api: an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {

	/** The signed-in account of a client that holds this API; throws as the service does otherwise. */
	public String check(GoogleApiClient client) {
		if (!client.apis.contains(this))
			throw new IllegalStateException("GoogleApiClient is not configured to use this API");
		if (!client.isConnected())
			throw new SecurityException("Not signed in when calling API");
		return client.account;
	}
}
