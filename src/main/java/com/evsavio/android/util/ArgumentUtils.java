/*
 * Argument checks that throw NullPointerException for null and, for strings,
 * IllegalArgumentException for an empty value.
 */
package com.evsavio.android.util;

public class ArgumentUtils {

  public static void assertNotEmpty(String argumentName, String value) {
     if (value == null) {
       throw new NullPointerException(argumentName + " cannot be null");
     }
     // Only the exact empty string fails; whitespace such as " " passes.
     if (value.equals("")) {
       throw new IllegalArgumentException(argumentName + " cannot be empty");
     }
  }

  public static void assertNotNull(String argumentName, Object value) {
     if (value == null) {
        throw new NullPointerException(argumentName + " cannot be null");
     }
  }

}
