/*
 * Builds the Accept-Language value from the preferred locales: each language tag in order, with
 * q-values falling by 0.1 after the first, never below 0.1. No locales gives the JVM's default.
 */
package dev.calbevel.armaweave.net;

import java.util.List;
import java.util.Locale;

/** The {@code Accept-Language} header. */
public final class AcceptLanguage {

    private AcceptLanguage() {
    }

    /** The header value for {@code languages}, most preferred first. */
    public static String header(List<Locale> languages) {
        List<Locale> in = languages == null || languages.isEmpty() ? List.of(Locale.getDefault()) : languages;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Locale l : in) {
            String tag = l.toLanguageTag();
            if (tag.equals("und") || tag.contentEquals(sb) || sb.indexOf(tag + ",") >= 0 || sb.indexOf(tag + ";") >= 0) continue;
            if (!sb.isEmpty()) sb.append(',');
            sb.append(tag);
            if (i > 0) sb.append(";q=0.").append(Math.max(1, 10 - i));
            i++;
        }
        return sb.isEmpty() ? "en" : sb.toString();
    }
}
