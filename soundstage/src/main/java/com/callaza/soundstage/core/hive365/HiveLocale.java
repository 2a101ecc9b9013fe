/*
 * The locale the station pages format dates in, taken from the game's language code (such as
 * "en_us" or "pt_br"), and the date shown on a news post.
 */
package com.callaza.soundstage.core.hive365;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

/** Locales and dates for the station pages. */
public final class HiveLocale {

    private HiveLocale() {
    }

    /** The locale of a game language code; English when the code is blank. */
    public static Locale forGameLanguage(String code) {
        if (code == null || code.isBlank()) return Locale.ENGLISH;
        String[] parts = code.trim().split("[_-]", 2);
        return parts.length == 2 ? Locale.of(parts[0], parts[1].toUpperCase(Locale.ROOT)) : Locale.of(parts[0]);
    }

    /** A news post's date in the zone and locale, in the locale's medium form. */
    public static String newsDate(long millis, ZoneId zone, Locale locale) {
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
                .format(Instant.ofEpochMilli(millis).atZone(zone));
    }
}
