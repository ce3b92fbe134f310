// Stand-in for the Amazon Appstore IAP v2 product data.
package com.amazon.device.iap.model;

/**
 * This stub lacks Amazon's getSku and icon URL.
 */
public final class Product {
	private final ProductType productType;
	private final String title;
	private final String description;
	private final String price;

	public Product(ProductType productType, String title, String description, String price) {
		this.productType = productType;
		this.title = title;
		this.description = description;
		this.price = price;
	}

	public ProductType getProductType() {
		return productType;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}
}
