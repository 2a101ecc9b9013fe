/*
 * The Fetch Metadata request headers (Sec-Fetch-Dest, -Mode, -Site and -User), sent only to
 * potentially trustworthy URLs. Sec-Fetch-Site compares the request's origin with every URL the
 * request has been at, so a redirect through another site makes it cross-site.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.load.Url;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Sec-Fetch-* headers. */
final class FetchMetadata {

    private FetchMetadata() {
    }

    static void append(FetchRequest r, Map<String, List<String>> h) {
        if (!MixedContent.potentiallyTrustworthy(r.currentUrl())) return;
        h.put("Sec-Fetch-Dest", List.of(r.destination.name().toLowerCase(Locale.ROOT)));
        h.put("Sec-Fetch-Mode", List.of(r.mode.name().toLowerCase(Locale.ROOT).replace('_', '-')));
        h.put("Sec-Fetch-Site", List.of(site(r)));
        if (r.isNavigation() && r.userActivation) h.put("Sec-Fetch-User", List.of("?1"));
    }

    private static String site(FetchRequest r) {
        if (r.origin == null) return r.userInitiated || r.clientUrl == null ? "none" : "cross-site";
        String v = "same-origin";
        for (Url u : r.urlList) {
            if (Sites.sameOrigin(r.origin, u.origin())) continue;
            if (!Sites.sameSite(r.origin, u.origin())) return "cross-site";
            v = "same-site";
        }
        return v;
    }
}
