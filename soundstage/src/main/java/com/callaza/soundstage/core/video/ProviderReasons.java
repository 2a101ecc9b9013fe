/*
 * Static helpers over lists of ProviderAttempt. latest collapses a record to one shortened attempt
 * per provider, ordered by each provider's last appearance. of looks up the first attempt with a
 * given provider.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.ProviderAttempt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The recorded attempts reduced to the last outcome each provider reached.
 *
 * <p>A record may carry several outcomes for one provider; the retained form keeps one
 * outcome per provider - the last one reached - with its message shortened to what fits
 * a label.
 */
public final class ProviderReasons {

    /** The widest a message may run before it is shortened with an ellipsis. */
    private static final int MESSAGE_CHARS = 60;

    private ProviderReasons() {
        // not constructed
    }

    /** The given record reduced to the last outcome each provider reached. */
    public static List<ProviderAttempt> latest(List<ProviderAttempt> attempts) {
        // Insertion order is kept; with attempts A, B, A the result is B then A, holding A's later
        // outcome.
        Map<String, ProviderAttempt> byId = new LinkedHashMap<>();
        for (ProviderAttempt a : attempts) {
            // an attempt without a provider is filed under "decoder"
            String id = a.provider() == null ? "decoder" : a.provider();
            // removed first so the entry moves to the end of the order
            byId.remove(id);
            byId.put(id, new ProviderAttempt(id, a.outcome(), shortened(a.message())));
        }
        return List.copyOf(byId.values());
    }

    /** The first outcome recorded for the given provider, or null when there is none. */
    public static ProviderAttempt of(List<ProviderAttempt> skipped, String id) {
        // Null lists and ids give null; attempts without a provider never match, since equals is
        // asked of the id.
        if (skipped == null || id == null) {
            return null;
        }
        for (ProviderAttempt a : skipped) {
            if (id.equals(a.provider())) {
                return a;
            }
        }
        return null;
    }

    /** The message trimmed and shortened to what fits a label. */
    private static String shortened(String message) {
        // The message must be non-null; a 75-character message becomes its first 60 characters and
        // an ellipsis.
        String m = message.trim();
        return m.length() > MESSAGE_CHARS ? m.substring(0, MESSAGE_CHARS) + "…" : m;
    }
}
