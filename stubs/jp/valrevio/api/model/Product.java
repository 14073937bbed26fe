/*
 * Stand-in for the model of the same name in the maker's API library (jp.valrevio.api), which is
 * not available: the product an unlock call unlocked, as the stand-in backend
 * (stubs/server/Backend) answers it, {"id": "workout_upgrade"}. The app reads none of it.
 */
package jp.valrevio.api.model;

import org.json.JSONObject;

public class Product {
    public Product(JSONObject json) {
    }
}
