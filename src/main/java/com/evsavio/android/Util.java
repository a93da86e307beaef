package com.evsavio.android;

import android.util.Log;

public class Util {

    /**
     * Reads an Android system property (android.os.SystemProperties, a hidden class reached by
     * reflection), or null if it can't be read.
     */
    public static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            return (String) systemProperties.getMethod("get", String.class).invoke(null, key);
        } catch (Throwable t) {
            Log.w("Util", "Error reading system property [" + key + "]", t);
            return null;
        }
    }
}
