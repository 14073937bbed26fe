/*
 * Holds a Facebook user's id, name, picture URL and installed flag, read from a JSON object. If
 * id, name or picture.data.url is missing, every field is cleared, so callers should check
 * isValid, which needs a non-empty id and name.
 */
package jp.valrevio.workout.utils.facebook;

import android.text.TextUtils;

import jp.valrevio.workout.config.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphUser {
    private String id;
    private String name;
    private String picture;
    private boolean installed;

    public GraphUser(JSONObject jsonInfo) {
        try {
            id = jsonInfo.getString("id");
            name = jsonInfo.getString("name");
            picture = jsonInfo.getJSONObject("picture").getJSONObject("data").getString("url");
            // The installed key is optional; when it is absent this yields false without failing
            // the parse.
            installed = jsonInfo.optBoolean("installed", false);
        } catch (JSONException e) {
            Config.logDebug(e.toString());
            id = null;
            name = null;
            picture = null;
            installed = false;
        }
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(id) && !TextUtils.isEmpty(name);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isInstalled() {
        return installed;
    }

    public String getPicture() {
        return picture;
    }
}
