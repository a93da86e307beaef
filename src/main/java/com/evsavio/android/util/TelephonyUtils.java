package com.evsavio.android.util;

import android.telephony.TelephonyManager;

public class TelephonyUtils {

    /**
     * The name of a TelephonyManager.PHONE_TYPE_* value.
     */
    public static String phoneTypeToString(int phoneType) {
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                return "none";
            case TelephonyManager.PHONE_TYPE_GSM:
                return "gsm";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "cdma";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "sip";
            default:
                return "unknown";
        }
    }

    /**
     * The numeric code of an operator string (MCC followed by MNC, e.g. "310260"), or null when
     * the string is empty or not a number.
     */
    public static Integer operatorStringToCode(String operator) {
        if (operator == null || operator.length() == 0) {
            return null;
        }
        try {
            return Integer.valueOf(operator);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
