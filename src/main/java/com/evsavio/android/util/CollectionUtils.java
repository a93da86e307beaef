package com.evsavio.android.util;

import java.util.HashMap;
import java.util.Map;

public class CollectionUtils {

    /**
     * Returns a new map from each value of the argument to its key. Two keys with the same value
     * throw IllegalArgumentException, since the inverse would be ambiguous.
     */
    public static <K, V> Map<V, K> invertMap(Map<K, V> map) {
        Map<V, K> inverse = new HashMap<V, K>(map.size());
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (inverse.containsKey(entry.getValue())) {
                throw new IllegalArgumentException("Duplicate value [" + entry.getValue() + "]");
            }
            inverse.put(entry.getValue(), entry.getKey());
        }
        return inverse;
    }

    /**
     * Joins the string forms of the items, separated by separator. No items give "".
     */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                joined.append(separator);
            }
            first = false;
            joined.append(String.valueOf(item));
        }
        return joined.toString();
    }
}
