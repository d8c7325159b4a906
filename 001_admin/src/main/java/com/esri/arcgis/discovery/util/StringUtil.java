package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtil {

    /** The case that {@link #normalize(String, NormalizationType)} gives. */
    public enum NormalizationType {
        LOWER,
        UPPER
    }

    public static final NormalizationType LOWER = NormalizationType.LOWER;
    public static final NormalizationType UPPER = NormalizationType.UPPER;

    /**
     * Returns the text trimmed, in lower or upper case regardless of the locale.
     */
    public static String normalize(String text, NormalizationType type) {
        String trimmed = text.trim();
        return type == NormalizationType.LOWER ? trimmed.toLowerCase(Locale.ROOT) : trimmed.toUpperCase(Locale.ROOT);
    }

    /**
     * Splits a string at any of the delimiter characters. The tokens are trimmed; empty ones are dropped. With
     * no delimiters, the whole string is one token.
     *
     * @param src the string to split
     * @param delims the delimiter characters
     * @return the tokens in order
     */
    public static List<String> tokenize(String src, String delims) {
        List<String> tokens = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(src, delims);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (!token.isEmpty())
                tokens.add(token);
        }
        return tokens;
    }
}
