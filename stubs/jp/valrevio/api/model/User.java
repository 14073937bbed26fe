/*
 * Stand-in for the model of the same name in the maker's API library (jp.valrevio.api), which is
 * not available: a backend user as the stand-in backend (stubs/server/Backend) answers it,
 * {"id": "1", "product_keys": ["workout_upgrade"]}.
 */
package jp.valrevio.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class User {
    private final String id;
    private final List<String> productKeys = new ArrayList<String>();

    public User(JSONObject json) {
        id = json.optString("id");
        JSONArray keys = json.optJSONArray("product_keys");
        if (keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                productKeys.add(keys.optString(i));
            }
        }
    }

    public String getId() {
        return id;
    }

    public List<String> getProductKeys() {
        return productKeys;
    }
}
