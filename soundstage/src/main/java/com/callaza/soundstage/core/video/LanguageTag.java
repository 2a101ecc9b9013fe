/*
 * Splits language tags into subtags without validating them, treating '-' and '_' alike, and
 * extracts the base subtag.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LanguageTag {

    private static final String[] NONE = new String[0];

    private LanguageTag() {
    }

    /**
     * Splits a tag on both '-' and '_', dropping trailing empty parts.
     */
    public static String[] parts(String tag) {
        if (tag == null)
            return NONE;
        // Interior empty parts are kept, so "en--us" gives ["en", "", "us"], while "en-" gives
        // ["en"] and a blank tag gives no parts.
        String s = tag.strip();
        List<String> parts = new ArrayList<>(3);
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '-' || s.charAt(i) == '_') {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        for (int n = parts.size(); n > 0; n--)
            if (!parts.get(n - 1).isEmpty())
                return n == parts.size() ? parts.toArray(NONE) : parts.subList(0, n).toArray(NONE);
        return NONE;
    }

    /** The language subtag, lowercased. */
    public static String base(String tag) {
        String[] parts = parts(tag);
        // A tag that starts with a separator has an empty first part, and so no base.
        return parts.length == 0 || parts[0].isEmpty() ? null : parts[0].toLowerCase(Locale.ROOT);
    }
}
