/*
 * Holds one store item or purchase as plain public fields that the store code fills in and passes
 * to native callbacks; a fresh Sku has type Managed, price 0 and every text field null.
 */
package ubisoft.mobile.mobileSDK.Iab;

public class Sku {
	public enum SkuType {
		Managed,
		Subscription,
		Consumable
	}
	public String		id = null;
	public String		title = null;
	public String		description = null;
	public SkuType   	type = SkuType.Managed;
	public double       price = 0;
	public String		currency = null;
	public String       formattedPrice = null;
	public String       signature = null;
	public String       purchaseToken = null;
	//Only used with google
	public String       orderId = null;
	public String       completeReceipt = null;
	
	@Override
	public String toString() {
		return("Sku(" + this.id + "): title[" + this.title +
				"], type[" + this.type.name() +
				"] price[" + this.price +
				"] currency[" + this.currency +
				"] formattedPrice[" + this.formattedPrice +
				"] descritpion[" + this.description +"]");
	}

}
