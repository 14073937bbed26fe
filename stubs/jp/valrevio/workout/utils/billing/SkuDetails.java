/*
 * Stand-in for the in-app billing helper's SKU details (Google Play In-app Billing v3): price,
 * price in micros and currency code of a sku, as registered through IabHelper.addSkuDetails.
 * Part of the billing stand-in (see IabHelper).
 */
package jp.valrevio.workout.utils.billing;

public class SkuDetails {

	private String sku;
	private String price;
	private String priceAmountMicros;
	private String priceCurrencyCode;

	SkuDetails(String sku, String price, String priceAmountMicros, String priceCurrencyCode) {
		this.sku = sku;
		this.price = price;
		this.priceAmountMicros = priceAmountMicros;
		this.priceCurrencyCode = priceCurrencyCode;
	}

	/**
	 * Package-private here; Google's SkuDetails has a public getSku.
	 */
	String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}
}
