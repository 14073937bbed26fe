/*
 * Stand-in for the Facebook Android SDK 4's GraphResponse: the JSON object the stand-in server's
 * Graph part answered with, or the error (HTTP error status, unreadable answer, no connection).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;
    private final FacebookException error;

    GraphResponse(JSONObject json, FacebookException error) {
        this.json = json;
        this.error = error;
    }

    /** The whole answer (e.g. "data" and "paging" of a list); null on error. */
    public JSONObject getJSONObject() {
        return json;
    }

    /** Null on success. */
    public FacebookException getError() {
        // The SDK's getError returns a FacebookRequestError, not a FacebookException.
        return error;
    }
}
