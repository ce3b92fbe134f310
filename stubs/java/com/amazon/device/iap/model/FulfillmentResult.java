// Stand-in for the Amazon Appstore IAP v2 fulfilment result.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED,
	UNAVAILABLE
}
