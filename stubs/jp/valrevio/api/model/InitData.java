/*
 * Stand-in for the model of the same name in the maker's API library (jp.valrevio.api), which is
 * not available: the data the app gets at start, as the stand-in backend (stubs/server/Backend)
 * answers it, {"user": {...}, "message_url": "...", "menu_ad_url": "..."} ("" when none).
 */
package jp.valrevio.api.model;

import org.json.JSONObject;

public class InitData {
    private final User user;
    private final String messageUrl;
    private final String menuAdUrl;

    public InitData(JSONObject json) {
        user = new User(json.optJSONObject("user"));
        messageUrl = json.optString("message_url");
        menuAdUrl = json.optString("menu_ad_url");
    }

    public User getUser() {
        return user;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public String getMenuAdUrl() {
        return menuAdUrl;
    }
}
