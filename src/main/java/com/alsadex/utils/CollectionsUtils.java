/*
 * Treats null and empty arrays or collections alike, so callers need one check instead of two.
 */
package com.alsadex.utils;

import java.util.Collection;

public class CollectionsUtils {

    public static <T> boolean isEmpty(final T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(final Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
