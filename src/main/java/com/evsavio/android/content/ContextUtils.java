/*
 * Reads the application's version and several device identifiers, each inside a catch of Throwable
 * that logs a warning under one tag and returns null, so callers only ever have to handle a null.
 * getTelephonyDeviceId builds on getTelephonyManager. The only state kept between calls is the
 * legacy id, which lives in a preferences file of its own.
 */
package com.evsavio.android.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

/**
 * Facts about the application and the device. Each one is null when it can't be read (missing
 * permission, no such service), never an exception.
 */
public class ContextUtils {

    private static final String TAG = "ContextUtils";
    private static final String PREFERENCES_NAME = "com.evsavio.android.device";
    /**
     * Key of the legacy id inside the preferences file named above.
     */
    private static final String PREFERENCES_KEY_LEGACY_ID = "legacyDeviceId";

    public static String getApplicationVersionName(Context context) {
        try {
            // versionName itself may be null when the manifest sets none; that null is returned as
            // it is.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            Log.w(TAG, "Error reading application version name", t);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static Integer getApplicationVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            Log.w(TAG, "Error reading application version code", t);
            return null;
        }
    }

    public static String getMacAddress(Context context) {
        try {
            // getSystemService can return null; the next line then throws NullPointerException,
            // which the catch turns into null.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo().getMacAddress();
        } catch (Throwable t) {
            Log.w(TAG, "Error reading MAC address", t);
            return null;
        }
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        try {
            return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Throwable t) {
            Log.w(TAG, "Error getting telephony manager", t);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static String getTelephonyDeviceId(Context context) {
        try {
            // A null manager from getTelephonyManager or a SecurityException for a missing phone
            // permission both end in the catch, so every failure gives the same null.
            return getTelephonyManager(context).getDeviceId();
        } catch (Throwable t) {
            Log.w(TAG, "Error reading telephony device id", t);
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            Log.w(TAG, "Error reading Android id", t);
            return null;
        }
    }

    /**
     * The id this SDK gives the installation itself: a random UUID made on first use and kept in
     * the SDK's preferences.
     */
    public static synchronized String getLegacyDeviceId(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String id = preferences.getString(PREFERENCES_KEY_LEGACY_ID, null);
            // Only the first call ever generates an id; every later call returns the stored one.
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit writes to disk before returning, and the class-wide lock on this method
                // keeps two first calls on different threads from each storing a different UUID.
                preferences.edit().putString(PREFERENCES_KEY_LEGACY_ID, id).commit();
            }
            return id;
        } catch (Throwable t) {
            Log.w(TAG, "Error reading legacy device id", t);
            // When the preferences can't be read or written, nothing is stored, so the next call
            // tries again and may create the id then.
            return null;
        }
    }
}
