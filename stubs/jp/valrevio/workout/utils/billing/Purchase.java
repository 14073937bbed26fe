/*
 * Stand-in for the in-app billing helper's purchase (Google Play In-app Billing v3): the sku a
 * purchase flow bought. Only a test purchase (IabHelper.setTestPurchase) makes one. Part of the
 * billing stand-in (see IabHelper).
 */
package jp.valrevio.workout.utils.billing;

public class Purchase {

	private String sku;

	/**
	 * Google's Purchase parses purchase JSON and a signature.
	 */
	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
