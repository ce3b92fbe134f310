// Stand-in for the Amazon Appstore IAP v2 purchase response.
package com.amazon.device.iap.model;

/**
 * This stub lacks the user data that Amazon's response carries.
 */
public final class PurchaseResponse {
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		INVALID_SKU,
		ALREADY_PURCHASED,
		NOT_SUPPORTED
	}

	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final Receipt receipt;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, Receipt receipt) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.receipt = receipt;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
