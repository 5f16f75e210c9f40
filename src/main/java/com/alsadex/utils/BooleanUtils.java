/*
 * Reads a nullable Boolean as a plain boolean.
 */
package com.alsadex.utils;

public class BooleanUtils {

    /**
     * Null is false.
     */
    public static boolean isTrue(final Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
