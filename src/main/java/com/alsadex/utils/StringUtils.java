package com.alsadex.utils;

import java.util.StringTokenizer;

public class StringUtils {

    /**
     * Returns the pieces between any of the separator chars, none of them empty, or null for null.
     */
    public static String[] split(final String value, final String separatorChars) {
        if (value == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(value, separatorChars);
        String[] pieces = new String[tokenizer.countTokens()];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = tokenizer.nextToken();
        }
        return pieces;
    }
}
