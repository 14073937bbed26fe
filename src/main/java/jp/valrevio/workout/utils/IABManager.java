/*
 * Manages in-app billing through IabHelper with one instance, which the constructor registers.
 * Setup runs asynchronously; when it succeeds, canUseIab becomes true and the price details of
 * workout_upgrade are queried and cached. A purchase stores the requested sku and the caller's
 * callback, then launches the billing flow. On the result it either unlocks the product through
 * the app's API or reports cancel or failure, and it clears the callback once the outcome is
 * delivered. Activity results must be forwarded through onBillingResult for the purchase listener
 * to fire.
 */
package jp.valrevio.workout.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.valrevio.api.listener.OnUnlockProductListener;
import jp.valrevio.api.model.Product;
import jp.valrevio.api.model.User;
import jp.valrevio.workout.MainFragmentActivity;
import jp.valrevio.workout.R;
import jp.valrevio.workout.utils.billing.IabHelper;
import jp.valrevio.workout.utils.billing.IabResult;
import jp.valrevio.workout.utils.billing.Inventory;
import jp.valrevio.workout.utils.billing.Purchase;
import jp.valrevio.workout.utils.callback.IABManagerCallback;

public class IABManager {

	/**
	 * Set by the constructor. sharedManager returns null until initialize has run, and a later
	 * initialize replaces the instance.
	 */
	private static IABManager sharedInstance;
	private IabHelper iabHelper;
	private MainFragmentActivity activity;
	/**
	 * False until setup reports success; purchases and result handling depend on it.
	 */
	private boolean canUseIab;
	private String skuPriceUpgrade;
	/**
	 * Price in micro-units as text, used to compute the logged purchase value; null until the
	 * inventory query returns.
	 */
	private String skuPriceAmountMicrosUpgrade;
	private String skuPriceCurrencyCodeUpgrade;
	/**
	 * Written just before unlockProduct and read in its success callback, telling the caller
	 * whether the unlock restored an item already owned.
	 */
	private boolean isRestore;
	/**
	 * Held between launching the purchase flow and the listener's result; cleared after every
	 * result.
	 */
	private String buySku;
	private IABManagerCallback callback;

	public static IABManager sharedManager() {
		return sharedInstance;
	}

	public static IABManager initialize(MainFragmentActivity activity) {
		new IABManager(activity);
		return sharedInstance;
	}

	public IABManager(MainFragmentActivity activity) {
		this.activity = activity;

		canUseIab = false;

		iabHelper = new IabHelper(activity);
		iabHelper.enableDebugLogging(false, "ZeroWorkoutIAB");
		iabHelper.startSetup(setupIabListener);

		sharedInstance = this;
	}

	/**
	 * 成功時・失敗時の処理
	 */
	private IabHelper.OnIabSetupFinishedListener setupIabListener = new IabHelper.OnIabSetupFinishedListener() {
		// 購入の準備完了
		@Override
		public void onIabSetupFinished(IabResult result) {
			// On failure the helper is dropped, so sendPurchaseReuquest falls back to
			// onFailedPurchase.
			canUseIab = result.isSuccess();

			if(result.isFailure()) {
				// 準備失敗時
				iabHelper = null;
			}
			if(canUseIab){
				setSkuPrice();
			}
		}
	};

	private void setSkuPrice() {
		String skuUpgrade = "workout_upgrade";
		List<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add(skuUpgrade);
		// Only workout_upgrade is read from the inventory; a failed query leaves all three cached
		// price fields null.
		iabHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory)
			{
				if(!result.isFailure()) {
					if(inventory.getSkuDetails("workout_upgrade") != null) {
						String price_upgrade = inventory.getSkuDetails("workout_upgrade").getPrice();
						String price_amount_micros = inventory.getSkuDetails("workout_upgrade").getPriceAmountMicros();
						String price_currency_code = inventory.getSkuDetails("workout_upgrade").getPriceCurrencyCode();
						skuPriceUpgrade = price_upgrade;
						skuPriceAmountMicrosUpgrade = price_amount_micros;
						skuPriceCurrencyCodeUpgrade = price_currency_code;
					}
				}
			}
		});
	}

	public String getSkuPriceUpgrade() {
		return skuPriceUpgrade;
	}

	public String getSkuPriceAmountMicrosUpgrade() {
		return skuPriceAmountMicrosUpgrade;
	}

	public String getSkuPriceCurrencyCodeUpgrade() {
		return skuPriceCurrencyCodeUpgrade;
	}

	public boolean canUseIab(){
		return canUseIab;
	}

	/**
	 * When billing is unavailable this returns false without handling the result, leaving the
	 * caller to handle it.
	 */
	public boolean onBillingResult(int requestCode, int resultCode, Intent data) {
		if(canUseIab){
			return iabHelper.handleActivityResult(requestCode, resultCode, data);
		}else{
			return false;
		}
	}

	public void onDestory(){
		if (iabHelper != null) {
			iabHelper.dispose();
		}
		iabHelper = null;
	}

	public void sendPurchaseReuquest(String sku, IABManagerCallback cb) {
		if(canUseIab && iabHelper != null) {
			buySku = sku;
			callback = cb;
			iabHelper.launchPurchaseFlow(activity, buySku, 9999, purchaseFinishedListener);
		} else {
			cb.onFailedPurchase();
		}
	}

	/**
	 * 購入時・復元時のレスポンス結果を受け取る
	 */
	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			switch(result.getResponse()) {
			// 購入成功
			case 0:
				isRestore = false;
				unlockProduct(info.getSku());
				try {
					// Micros are divided by one million, so "1200000000" gives "1200.0". Any
					// exception, including a null price when the inventory query has not finished,
					// is swallowed, and the unlock already started carries on.
					String purchase_value = String.valueOf(Double.parseDouble(getSkuPriceAmountMicrosUpgrade()) / 1000000);
					String purchase_currency = getSkuPriceCurrencyCodeUpgrade();
					ZwASuiroClient aSuiroClient = ZwASuiroClient.sharedClient();
					aSuiroClient.sendPurchaseLog(activity, "10", purchase_value, purchase_currency, DataManager.sharedManager().userId());
				} catch(Exception ex) {

				}
				break;
			// キャンセル
			case -1005:
			case 1:
				callback.onCancelledPurchase();
				callback = null;
				break;
			// すでに購入済みだった場合
			case 7:
				// The item is already owned, so it is unlocked anyway and reported as a restore,
				// using the sku remembered at launch.
				isRestore = true;
				unlockProduct(new String(buySku));
				break;
			default:
				callback.onFailedPurchase();
				callback = null;
				break;
			}
			// Cleared after every outcome; the restore branch has already passed its value to
			// unlockProduct.
			buySku = null;
		}
	};

	/**
	 * On success the caller receives the sku and restore flag, and the callback is released. On
	 * failure a connection error dialog appears, and its OK button repeats the same unlock, so the
	 * request is retried until it succeeds.
	 */
	private void unlockProduct(final String sku) {
		ZwApiClient apiClient = ZwApiClient.sharedClient();
		apiClient.unlockProduct(new OnUnlockProductListener(){
			@Override
			public void onSuccess(User user, Product product) {
				super.onSuccess(user, product);
				callback.onSuccessPurchase(sku, isRestore);
				callback = null;
			}
			@Override
			public void onFailure(int statusCode,
					String body) {
				super.onFailure(statusCode, body);
				new AlertDialog.Builder(activity)
				.setTitle(R.string.connection_error_title)
				.setMessage(activity.getString(R.string.connection_error_message, statusCode, body))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unlockProduct(sku);
					}})
				.show();
			}
		}, DataManager.sharedManager().userId(), sku);
	}
}
