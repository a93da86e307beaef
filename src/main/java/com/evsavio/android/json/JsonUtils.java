package com.evsavio.android.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class. This is used to provide safe, consistent copies of JSON data
 * to and from java collection types.
 *
 */
public class JsonUtils {
    /**
     * Generates a general Java-friendly object from a JSON object. All JSON
     * objects are recursed until all leaves inside the input object are simple
     * json-friendly values.
     * <p>
     * If the input object value is a Jsonobject.NULL, returns null
     *
     * @throws IllegalArgumentException
     *  If the provided object is invalid in any way.
     */
    public static Object fromJson(Object o) {
        // Unlike toJson, a Java null is rejected. JSONObject.NULL is the only null form accepted.
        if (o == null) {
            throw new NullPointerException("Argument cannot be null");
        } else if (o == JSONObject.NULL) {
            return null;
        } else if (
            o instanceof Boolean
            || o instanceof Integer
            || o instanceof Long
            || o instanceof String
        ) {
            return o;
        } else if (o instanceof Double) {
            Double doubleObj = (Double)o;
            // JSON has no literal for NaN or infinities, so these are refused rather than carried
            // along. Float, Short and other numbers fall to the final branch and throw.
            if (Double.isNaN(doubleObj.doubleValue())) {
                throw new IllegalArgumentException(
                    "Invalid double value: NaN"
                );
            } else if (Double.isInfinite(doubleObj.doubleValue())) {
                throw new IllegalArgumentException(
                    "Invalid double value: INF"
                );
            }

            return o;
        } else if (o instanceof JSONObject) {
            return fromJsonObject((JSONObject)o);
        } else if (o instanceof JSONArray) {
            return fromJsonArray((JSONArray)o);
        } else {
            throw new IllegalArgumentException(
                "Invalid class for JSONObject: " + o.getClass().getName()
            );
        }
    }

    private static Map<String, Object> fromJsonObject(JSONObject input) {
        Map<String, Object> result = new HashMap<String, Object>();

        Iterator<String> keys = input.keys();
        String key = null;
        try {
            while (keys.hasNext()) {
                // The key is recorded before get so the error message names the entry that failed.
                key = keys.next();
                result.put(key, fromJson(input.get(key)));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                "Invalid entry for key [" + key + "]", e
            );
        }

        return result;
    }

    private static Object[] fromJsonArray(JSONArray input) {
        int len = input.length();
        Object[] result = new Object[len];
        int i = 0;
        try {
            while (i < len) {
                // i is only incremented after success, so the message names the failing index.
                result[i] = fromJson(input.get(i));
                i++;
            }
        } catch (JSONException e) {
            throw new RuntimeException(
                "Invalid value at index [" + i + "]", e
            );
        }
        return result;
    }

    /**
     * Converts a general Java object into a JSON-friendly object.
     * <p>
     * If the provided argument is a valid JSON representation, that
     * representation is used and returned for the result. If the provided
     * argument is a Map, it will be copied.
     * <p>
     * At this time, this method only acknowledges JSONObject's, JSONArray's,
     * arrays, other Maps, Booleans, Integers, Longs, Doubles, and Strings.
     * All other types will result in an exception.
     */
    public static Object toJson(Object o) {
        if (o == null || o == JSONObject.NULL) {
            // Both null and JSONObject.NULL map to JSONObject.NULL.
            return JSONObject.NULL;
        } else if (
            o instanceof Boolean
            || o instanceof Integer
            || o instanceof Long
            || o instanceof String
            || o instanceof JSONObject
            || o instanceof JSONArray
        ) {
            // Existing JSONObject and JSONArray values are returned as the same instances, not
            // copied.
            return o;
        } else if (o instanceof Double) {
            Double doubleObj = (Double)o;
            if (Double.isNaN(doubleObj.doubleValue())) {
                throw new IllegalArgumentException(
                    "Invalid double value: NaN"
                );
            } else if (Double.isInfinite(doubleObj.doubleValue())) {
                throw new IllegalArgumentException(
                    "Invalid double value: INF"
                );
            }

            return o;
        } else if (o instanceof Map) {
            return toJsonObject((Map<?, ?>)o);
        } else if (o.getClass().isArray()) {
            // Only object arrays are handled. An int[] passes isArray but fails this cast with
            // ClassCastException.
            return toJsonArray((Object[])o);
        } else {
            throw new IllegalArgumentException(
                "Invalid class for JSON value: " + o.getClass().getName()
            );
        }
    }

    private static <T> JSONArray toJsonArray(T[] input) {
        JSONArray result = new JSONArray();

        for (T obj : input) {
            result.put(toJson(obj));
        }

        return result;
    }

    private static JSONObject toJsonObject(Map<?, ?> input) {
        JSONObject result = new JSONObject();

        String key = null;
        try {
            for (Map.Entry<?, ?> entry : input.entrySet()) {
                // Keys are converted with toString, so Integer 1 and "1" collide and the later
                // entry in iteration order wins. A null key throws NullPointerException.
                key = entry.getKey().toString();
                result.put(key, toJson(entry.getValue()));
            }
        } catch (JSONException e) {
            throw new RuntimeException(
                "Invalid entry for key [" + key + "]", e
            );
        }

        return result;
    }

    /**
     * null and JSONObject.NULL compare equal. Leaves use equals, so Integer 1, Long 1 and Double
     * 1.0 are all unequal.
     */
    public static boolean equals(Object o1, Object o2) {
        // Convert nulls to JSONObject.NULL
        if (o1 == null) {
            o1 = JSONObject.NULL;
        }

        if (o2 == null) {
            o2 = JSONObject.NULL;
        }

        if (o1 instanceof JSONArray && o2 instanceof JSONArray) {
            return jsonArraysEqual((JSONArray)o1, (JSONArray)o2);
        } else if (o1 instanceof JSONObject && o2 instanceof JSONObject) {
            return jsonObjectsEqual((JSONObject)o1, (JSONObject)o2);
        }
        return o1.equals(o2);
    }

    private static boolean jsonObjectsEqual(
        JSONObject obj1,
        JSONObject obj2
    ) {
        // Equal sizes plus every obj1 key being present in obj2 proves both objects have the same
        // key set.
        if (obj1.length() != obj2.length()) {
            return false;
        }

        Iterator<String> keys = obj1.keys();
        String key;
        while (keys.hasNext()) {
            key = keys.next();

            // has is needed because a missing key and an explicit null both compare as
            // JSONObject.NULL below.
            if (!obj2.has(key)) {
                return false;
            }

            if (!equals(obj1.opt(key), obj2.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean jsonArraysEqual(JSONArray a1, JSONArray a2) {
        int len = a1.length();

        if (len != a2.length()) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            if (!equals(a1.opt(i), a2.opt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a copy of an input JSONObject.
     */
    public static JSONObject copy(JSONObject input) {
        // The copy is shallow. Nested JSONObject and JSONArray values are shared with the input.
        JSONObject result = new JSONObject();

        Iterator<String> keys = input.keys();
        String key = null;
        try {
            while (keys.hasNext()) {
                result.put(key = keys.next(), input.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                "Invalid value for key [" + key + "]", e
            );
        }

        return result;
    }

    /**
     * Produces a Java-integer array from a JSONArray. If any entry cannot be
     * read as an integer, an IllegalArgumentException is thrown.
     */
    public static int[] intArrayFromJson(JSONArray input) {
        int len = input.length();
        int[] result = new int[len];

        int i = 0;
        try {
            while (i < len) {
                // getInt converts rather than type-checks, so a Double 2.7 becomes 2.
                result[i] = input.getInt(i);
                i++;
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(
                "Invalid value at index [" + i + "]", e
            );
        }
        return result;
    }
}
