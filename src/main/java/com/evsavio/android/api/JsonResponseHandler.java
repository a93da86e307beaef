package com.evsavio.android.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the JSON object of a successful API response; null when the body was empty or not
 * valid JSON.
 */
public interface JsonResponseHandler {
    void handleResponse(JSONObject json) throws JSONException;
}
