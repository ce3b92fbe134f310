// Stand-in for the Amazon Appstore IAP v2 product data response.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

/**
 * This stub lacks the request id that Amazon's response carries.
 */
public final class ProductDataResponse {
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		NOT_SUPPORTED
	}

	private final RequestStatus requestStatus;
	private final Map<String, Product> productData;
	private final Set<String> unavailableSkus;

	public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
		this.requestStatus = requestStatus;
		this.productData = productData;
		this.unavailableSkus = unavailableSkus;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Map<String, Product> getProductData() {
		return productData;
	}

	public Set<String> getUnavailableSkus() {
		return unavailableSkus;
	}
}
