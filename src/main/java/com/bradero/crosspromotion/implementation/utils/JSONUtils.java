/*
 * Serializes a string-keyed map to JSON text through org.json, rejecting a null map outright.
 */
package com.bradero.crosspromotion.implementation.utils;

import java.util.Map;

import org.json.JSONObject;

public class JSONUtils {
  public static String toString(Map<String, Object> params) {
    if (params == null) {
      throw new NullPointerException("params is null");
    }

    try {
      final JSONObject json = new JSONObject(params);
      return json.toString();
    } catch (final Exception e) {
      Log.logException(e, "Unable to create json from map: %s", params);
      // Conversion failures are logged and swallowed, so callers must handle a null result.
      return null;
    }
  }
}
