// Stand-in for the Amazon Appstore IAP v2 product type.
package com.amazon.device.iap.model;

public enum ProductType {
	CONSUMABLE,
	ENTITLED,
	SUBSCRIPTION
}
