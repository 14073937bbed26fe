/*
 * Reports how a purchase ended: cancelled, failed, or succeeded with its sku and a signature-check
 * flag.
 */
package jp.valrevio.workout.utils.callback;

public interface IABManagerCallback {
    public void onCancelledPurchase();

    public void onFailedPurchase();

    public void onSuccessPurchase(String sku, boolean isSignatureValid);
}
