// Stand-in for Google Play services' GoogleAuthUtil: OAuth2 tokens for the Google accounts of the device.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {

	/** The account's token for the scope, kept by the account manager; a new one is issued the first time. */
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		AccountManager manager = AccountManager.get(context);
		for (Account account : manager.getAccountsByType("com.google"))
			if (account.name.equals(accountName)) {
				String token = manager.peekAuthToken(account, scope);
				if (token == null) {
					token = "ya29." + UUID.randomUUID();
					manager.setAuthToken(account, scope, token);
				}
				return token;
			}
		throw new GoogleAuthException("BadUsername");
	}
}
