package com.evsavio.android.http;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Parses "Cookie" header values of the form name=value, separated by ';'. Values may be quoted or
 * unquoted.
 */
public class Rfc2109Utils {
    private static final Set<Character> SPACE_CHARS = new HashSet<Character>(
        Arrays.asList(' ')
    );

    private static final Set<Character> QUOTE_CHARS = new HashSet<Character>(
        Arrays.asList('"')
    );

    private static final Set<Character> SEPARATOR_CHARS = new HashSet<Character>(
        Arrays.asList(';')
    );

    /**
     * CharacterIterator.DONE is included so the end of the string ends a value the same way ';'
     * does.
     */
    private static final Set<Character> SEPARATOR_OR_END_CHARS
        = new HashSet<Character>(SEPARATOR_CHARS);
    static {
        SEPARATOR_OR_END_CHARS.add(CharacterIterator.DONE);
    }

    /**
     * Unquoted values also stop at a space. Anything between that space and the next separator is
     * discarded.
     */
    private static final Set<Character> VALUE_END_CHARS = new HashSet<Character>(
        SEPARATOR_OR_END_CHARS
    );
    static {
        VALUE_END_CHARS.add(' ');
    }

    private static final Set<Character> TOKEN_CHARS = new HashSet<Character>(
        Arrays.asList(
            '!',
            '*',
            '+',
            '-',
            '.',
            '|',
            '~'
        )
    );
    static {
        // Ranges are inclusive. '#' to '\'' brings in '$', so attribute names such as "$Path" can
        // be read as names.
        for (char[] range : new char[][] {
            new char[] { '#', '\'' },
            new char[] { '0', '9' },
            new char[] { 'A', 'Z' },
            new char[] { '^', 'z' }
        }) {
            char end = range[1];
            for (char c = range[0]; c <= end; c++) {
                TOKEN_CHARS.add(c);
            }
        }
    }

    /**
     * Helper method that reads cookie names according to RFC 2109. Returns
     * either null or a cookie name.
     */
    private static String readCookieName(
        CharacterIterator it,
        String contextString
    ) {
        skipSpaces(it);
        String result = readWhileIn(it, TOKEN_CHARS, contextString);
        // An empty name means the current character is not a token character, for example ';', '='
        // or the end.
        if (result.equals("")) {
            return null;
        } else {
            return result;
        }
    }

    /**
     * Helper method that reads text until any of the provided chars are
     * found. A new string is strictly assembled with the contents between
     * the initial iterator position and any of the chars in the provided
     * stop-set.
     */
    private static String readUntilAny(
        CharacterIterator it,
        Set<Character> stopChars,
        String contextString
    ) {
        return readSpan(it, stopChars, false, contextString);
    }

    /**
     * Advances while membership equals whilstIn and returns the text between the start and stop
     * indexes. Indexes come from the iterator, so contextString must be the string being iterated.
     * Returns null without one.
     */
    private static String readSpan(
        CharacterIterator it,
        Set<Character> set,
        boolean whilstIn,
        String contextString
    ) {
        // Record the start.
        int start = it.getIndex();

        // Iterate while the set's membership of the current char matches
        // whilstIn.
        char c = it.current();
        // If a stop set lacks DONE, reaching the end throws. An unclosed quote therefore ends in
        // IndexOutOfBoundsException.
        while (set.contains(c) == whilstIn) {
            // Reaching the end while still inside the span is an error.
            if (c == CharacterIterator.DONE) {
                throw new IndexOutOfBoundsException(
                    "Read past the end of the string"
                );
            }

            // Advance to the next character.
            c = it.next();
        }

        // If there is a context string, return a string with the context's
        // substring.
        return (contextString == null)
            ? (null)
            : (contextString.substring(start, it.getIndex()));
    }

    /**
     * Skims characters from the iterator until none is a space.
     *
     * This uses no context.
     */
    private static void skipSpaces(CharacterIterator it) {
        readWhileIn(it, SPACE_CHARS, null);
    }

    private static String readCookieValue(
        CharacterIterator it,
        String contextString
    ) {
        skipSpaces(it);

        // A separator or the end right after the name means there is no '='. For example, "a; b=1"
        // gives a="".
        char first = it.current();
        if (SEPARATOR_OR_END_CHARS.contains(first)) {
            // The cookie has an empty value, which is equivalent to the empty
            // string.
            if (first != CharacterIterator.DONE) {
                // Advance past the separator.
                it.next();
            }
            return "";
        }

        // Assert that the character is an equals-sign.
        if (first != '=') {
            throw new IllegalArgumentException(
                "Unexpected character at index [" + it.getIndex()
                + "]: Expected [=], got [" + first + "]"
            );
        }

        // Advance past the equals-sign.
        it.next();

        skipSpaces(it);
        String cookieValue;
        // The opening and closing quotes are stepped over and left out of the value. The value is
        // everything up to the next quote.
        if (it.current() == '"') {
            it.next();
            cookieValue = readUntilAny(it, QUOTE_CHARS, contextString);
            it.next();

            skipSpaces(it);
        } else {
            // Read until a space, a separator or the end is found.
            cookieValue = readUntilAny(it, VALUE_END_CHARS, contextString);

            // Read until the next separator.
            if (it.current() == ' ') {
                // Trailing text is skipped. For example, "a=1 2;b=3" gives a="1" and b="3".
                readUntilAny(it, SEPARATOR_OR_END_CHARS, contextString);
            }
        }

        // After a value, only ';' or the end is accepted. Anything else throws
        // IllegalArgumentException.
        char last = it.current();
        if (SEPARATOR_CHARS.contains(last)) {
            // Advance past the terminator.
            it.next();
        } else if (last != CharacterIterator.DONE) {
            throw new IllegalArgumentException(
                "Unexpected character at index [" + it.getIndex()
                + "]: Expected end of string or separator, got ["
                + last + "]"
            );
        }

        return cookieValue;
    }

    private static String readWhileIn(
        CharacterIterator it,
        Set<Character> chars,
        String contextString
    ) {
        return readSpan(it, chars, true, contextString);
    }

    /**
     * Parse cookies out of a value provided for the "Cookie" header. This
     * follows RFC 2109, so names and values should be specified as
     * name=value.
     */
    public static List<Cookie> parseCookieHeaderValue(String cookieHeaderValue) {
        List<Cookie> cookies = new LinkedList<Cookie>();

        // A null header throws NullPointerException here. An empty header yields an empty list.
        int len = cookieHeaderValue.length();
        CharacterIterator it = new StringCharacterIterator(cookieHeaderValue);

        while (it.getIndex() < len) {
            // Read the cookie name, made of token characters.
            String name = readCookieName(it, cookieHeaderValue);
            // Parsing stops quietly at the first position with no name. For example, "; a=1"
            // returns an empty list.
            if (name == null) {
                break;
            }

            String value = readCookieValue(it, cookieHeaderValue);
            // Names starting with '$' are attributes. Their value is still consumed so parsing
            // stays aligned, but no cookie is created.
            if (!name.startsWith("$")) {
                cookies.add(new BasicClientCookie(name, value));
            }
        }

        return cookies;
    }
}
