package com.evsavio.android.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of strings, on one line with no line breaks, as an HTTP header value needs.
 */
public class Base64Coder {

    public static String encodeString(String s, String charsetName) throws UnsupportedEncodingException {
        return Base64.encodeToString(s.getBytes(charsetName), Base64.NO_WRAP);
    }

    /**
     * Decodes base64 text into a UTF-8 string.
     */
    public static String decodeString(String s) {
        try {
            return new String(Base64.decode(s, Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e); // all devices must support utf-8
        }
    }
}
