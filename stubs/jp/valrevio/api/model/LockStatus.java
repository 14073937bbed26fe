/*
 * Stand-in for the model of the same name in the maker's API library (jp.valrevio.api), which is
 * not available: whether a user has unlocked a product, as the stand-in backend
 * (stubs/server/Backend) answers it, {"user_id": "1", "product_id": "...", "unlocked": true}.
 */
package jp.valrevio.api.model;

import org.json.JSONObject;

public class LockStatus {
    private final boolean unlocked;

    public LockStatus(JSONObject json) {
        unlocked = json.optBoolean("unlocked");
    }

    public boolean isUnlocked() {
        return unlocked;
    }
}
