/*
 * Stand-in for the in-app billing helper (Google Play In-app Billing v3) that IABManager drives.
 * Nothing is bought on this machine: setup succeeds, the inventory holds no purchase, and a
 * purchase flow ends unpaid at once with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, which
 * IABManager reports as a failed purchase.
 *
 * SKU details come only from this stand-in's own catalogue, filled by a test or run through
 * addSkuDetails(); a sku that was not registered has no details (getSkuDetails returns null).
 *
 * Only a test's own call to setTestPurchase(sku) lets the next purchase flow for that sku go on:
 * launchPurchaseFlow then remembers the request code and listener, and the flow ends when the
 * activity result with that request code reaches handleActivityResult (through the activity's
 * onActivityResult and IABManager.onBillingResult): RESULT_OK buys the sku, any other result is
 * a user cancel. reset() forgets the catalogue and the test purchase.
 */
package jp.valrevio.workout.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final Map<String, SkuDetails> catalogue = new HashMap<String, SkuDetails>();
	private static final Set<String> testPurchases = new HashSet<String>();

	private boolean debugLog = false;
	private String debugTag = "IabHelper";

	private int purchaseRequestCode;
	private String purchaseSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Registers the details of a sku in the stand-in's catalogue (for tests and runs).
	 */
	public static synchronized void addSkuDetails(String sku, String price, String priceAmountMicros, String priceCurrencyCode) {
		catalogue.put(sku, new SkuDetails(sku, price, priceAmountMicros, priceCurrencyCode));
	}

	/**
	 * For tests only: lets the next purchase flow for the sku wait for its activity result, where
	 * RESULT_OK buys it.
	 */
	public static synchronized void setTestPurchase(String sku) {
		testPurchases.add(sku);
	}

	/**
	 * Forgets the catalogue and any test purchase.
	 */
	public static synchronized void reset() {
		catalogue.clear();
		testPurchases.clear();
	}

	/**
	 * Ignores the context; Google's helper keeps it to bind the billing service.
	 */
	public IabHelper(Context ctx) {
	}

	public void enableDebugLogging(boolean enable, String tag) {
		debugLog = enable;
		debugTag = tag;
	}

	/**
	 * Answers at once; Google's helper answers only after the billing service binds.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("setup finished");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
	}

	/**
	 * Answers on the caller's thread; Google's helper queries on a background thread.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			synchronized (IabHelper.class) {
				for (String sku : moreSkus) {
					SkuDetails details = catalogue.get(sku);
					if (details != null) {
						inventory.addSkuDetails(details);
					}
				}
			}
		}
		logDebug("inventory queried");
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
	}

	/**
	 * Checks neither setup nor a running operation, unlike Google's helper, which throws
	 * IllegalStateException.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		boolean testPurchase;
		synchronized (IabHelper.class) {
			testPurchase = testPurchases.remove(sku);
		}
		if (!testPurchase) {
			logDebug("purchase of " + sku + " unavailable");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
			return;
		}
		logDebug("purchase of " + sku + " waits for request code " + requestCode);
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseListener = listener;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		String sku = purchaseSku;
		purchaseListener = null;
		purchaseSku = null;

		// Every non-OK result is a cancel here; Google's helper treats codes other than
		// RESULT_CANCELED as an unknown response.
		if (resultCode == Activity.RESULT_OK) {
			logDebug("purchase of " + sku + " bought");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(sku));
		} else {
			logDebug("purchase of " + sku + " cancelled");
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED), null);
		}
		return true;
	}

	/**
	 * Google's helper also unbinds the service here.
	 */
	public void dispose() {
		purchaseListener = null;
		purchaseSku = null;
	}

	private void logDebug(String msg) {
		if (debugLog) {
			Log.d(debugTag, msg);
		}
	}
}
