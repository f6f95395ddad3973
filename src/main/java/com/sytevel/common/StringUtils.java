package com.sytevel.common;

public class StringUtils {

    /**
     * True when the string holds at least one character; null and "" are not set.
     */
    public static boolean isSet(String s) {
        // Only the length counts, so a string of spaces is set.
        return s != null && s.length() > 0;
    }
}
