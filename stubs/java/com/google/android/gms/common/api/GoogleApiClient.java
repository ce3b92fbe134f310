// Stand-in for Google Play services' GoogleApiClient: signs in with the Google account of the device.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient client;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
			client = new GoogleApiClient(context, callbacks, listener);
		}

		public Builder addApi(Api api) {
			client.apis.add(api);
			return this;
		}

		/**
		 * Unlike Play services, where Builder.build() throws when no API was added, this stub
		 * accepts an empty API set and returns the same client on every call.
		 */
		public GoogleApiClient build() {
			return client;
		}
	}

	final Set<Api> apis = new HashSet<Api>();
	String account;
	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener listener;

	GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
		this.context = context;
		this.callbacks = callbacks;
		this.listener = listener;
	}

	/** Connects on the main looper: with the first Google account of the device, else fails with a sign-in screen. */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(() -> {
			NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (network == null || !network.isConnected())
				listener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
			else if (accounts.length == 0)
				listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
						AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null)));
			else {
				account = accounts[0].name;
				callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		account = null;
	}

	public boolean isConnected() {
		return account != null;
	}
}
