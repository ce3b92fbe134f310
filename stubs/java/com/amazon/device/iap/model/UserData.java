// Stand-in for the Amazon Appstore IAP v2 user data.
package com.amazon.device.iap.model;

public final class UserData {
	private final String userId;

	UserData(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
