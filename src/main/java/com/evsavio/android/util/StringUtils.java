/*
 * Case helpers that lower-case or upper-case only the first code point of a string, and join parts
 * into camelCase with the first part lower-cased and each later part capitalized.
 */
package com.evsavio.android.util;

import java.util.Collection;

public class StringUtils {

    /**
     * Example: ["Foo","bar","baz"] gives "fooBarBaz"; an empty collection gives "", and a null
     * element throws NullPointerException.
     */
    public static String stringByCamelCasingStrings(Collection<? extends String> strings) {
        if (strings == null) {
            throw new NullPointerException("strings cannot be null");
        }

        StringBuilder str = new StringBuilder();
        boolean first = true;
        for (String curStr : strings) {
            if (first) {
                str.append(stringWithFirstLetterLowerCase(curStr));
                first = false;
            } else {
                str.append(stringWithFirstLetterUpperCase(curStr));
            }
        }
        return str.toString();
    }

    public static String stringWithFirstLetterLowerCase(String str) {
        int strLength = str.length();
        if (strLength == 0) {
            return str;
        }
        // Reads a whole code point, so a letter stored as a surrogate pair is converted as one
        // character.
        int firstCodePoint = str.codePointAt(0);
        if (Character.isUpperCase(firstCodePoint)) {
            if (strLength == 1) {
                // toLowerCase here uses the default locale, unlike the code-point path below.
                return str.toLowerCase();
            }
            char[] chars = Character.toChars(Character.toLowerCase(firstCodePoint));
            int firstCodePointLength = chars.length;

            // Example: "Hello" gives chars {'h'} of length 1, so the result is "h" plus "ello".
            if (firstCodePointLength < strLength) {
                /* Replace the first letter and keep the rest of the string. */
                return new StringBuilder(strLength).append(chars).append(str.substring(firstCodePointLength)).toString();
            }

            /* The converted first letter spans the whole string. */
            return new String(chars);
        } else {
            // A string starting with a character that is not uppercase, such as a digit, comes
            // back unchanged.
            return str;
        }
    }

    public static String stringWithFirstLetterUpperCase(String str) {
        int strLength = str.length();
        if (strLength == 0) {
            return str;
        }
        int firstCodePoint = str.codePointAt(0);
        if (Character.isLowerCase(firstCodePoint)) {
            if (strLength == 1) {
                return str.toUpperCase();
            }
            // Same steps as the lower-case version: "foo" becomes "F" plus "oo".
            char[] chars = Character.toChars(Character.toUpperCase(firstCodePoint));
            int firstCodePointLength = chars.length;

            if (firstCodePointLength < strLength) {
                /* Replace the first letter and keep the rest of the string. */
                return new StringBuilder(strLength).append(chars).append(str.substring(firstCodePointLength)).toString();
            }

            /* The converted first letter spans the whole string. */
            return new String(chars);
        } else {
            return str;
        }
    }

}
