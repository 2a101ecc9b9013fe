/*
 * Log lines name tracks and failures; the links in them may carry tokens or signed parameters, so
 * they are replaced before a line is written.
 */
package com.callaza.soundstage.core;

import java.util.regex.Pattern;

/** Log text with its links taken out. */
public final class LogText {

    private static final Pattern URL = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.-]*://\\S+");

    private LogText() {
    }

    /** {@code text} with every link replaced by {@code <url>}; null reads as empty. */
    public static String withoutUrls(String text) {
        return text == null ? "" : URL.matcher(text).replaceAll("<url>");
    }
}
