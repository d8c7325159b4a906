package com.esri.arcgis.discovery.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtil {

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
