// Stand-in for the Amazon Appstore IAP v2 user data response.
package com.amazon.device.iap.model;

/**
 * This stub lacks the request id that Amazon's response carries.
 */
public final class UserDataResponse {
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;
	private final UserData userData;

	public UserDataResponse(RequestStatus requestStatus, String userId) {
		this.requestStatus = requestStatus;
		this.userData = userId == null ? null : new UserData(userId);
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public UserData getUserData() {
		return userData;
	}
}
