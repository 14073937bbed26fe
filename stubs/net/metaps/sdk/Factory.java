/*
 * Stand-in for the metaps offer wall SDK (net.metaps.sdk.Factory): launchOfferWall opens nothing
 * and never grants a reward. It only records the last call (user id and product id) in static
 * fields that a test can read.
 */
package net.metaps.sdk;

import android.app.Activity;

public class Factory {

    /** User id of the last launchOfferWall call, or null before any call. */
    public static volatile String lastUserId;

    /** Product id of the last launchOfferWall call, or null before any call. */
    public static volatile String lastProductId;

    public static void launchOfferWall(Activity activity, String userId, String productId) {
        lastUserId = userId;
        lastProductId = productId;
    }
}
