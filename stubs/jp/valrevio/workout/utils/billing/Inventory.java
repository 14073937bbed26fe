/*
 * Stand-in for the in-app billing helper's inventory (Google Play In-app Billing v3): the SKU
 * details found for a query. It never holds a purchase. Part of the billing stand-in (see
 * IabHelper).
 */
package jp.valrevio.workout.utils.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

	Inventory() {
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}
}
