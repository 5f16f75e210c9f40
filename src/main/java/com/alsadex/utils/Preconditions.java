/*
 * Throws NullPointerException or IllegalArgumentException, with no message, when an argument check
 * fails.
 */
package com.alsadex.utils;

public class Preconditions {

    public static void checkNotNull(final Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    public static void checkArgument(final boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
