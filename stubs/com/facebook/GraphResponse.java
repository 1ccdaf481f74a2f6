// Stand-in for the Facebook SDK's GraphResponse: Facebook sign-in is an outside service not rebuilt here.
package com.facebook;

import org.json.JSONObject;

/**
 * The answer to a Graph request: its JSON object, or an error.
 */
public class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    public GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /**
     * null when the request succeeded.
     */
    public FacebookRequestError getError() {
        return error;
    }

    /**
     * null when the request failed.
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
