/*
 * Holds the referrer policy tokens, reads the policy from a response header map, and computes the
 * referrer URL to send. determine removes credentials and the fragment from the source, reduces it
 * to its origin when it is longer than 4096 characters or when the policy requires it, and drops
 * it on a downgrade from a trustworthy URL to an untrustworthy one.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.load.Url;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public enum ReferrerPolicy {
    /**
     * EMPTY stands for no policy. of never returns it, and determine treats it as
     * strict-origin-when-cross-origin.
     */
    EMPTY(""),
    NO_REFERRER("no-referrer"),
    NO_REFERRER_WHEN_DOWNGRADE("no-referrer-when-downgrade"),
    SAME_ORIGIN("same-origin"),
    ORIGIN("origin"),
    STRICT_ORIGIN("strict-origin"),
    ORIGIN_WHEN_CROSS_ORIGIN("origin-when-cross-origin"),
    STRICT_ORIGIN_WHEN_CROSS_ORIGIN("strict-origin-when-cross-origin"),
    UNSAFE_URL("unsafe-url");

    public final String token;

    ReferrerPolicy(String token) {
        this.token = token;
    }

    static ReferrerPolicy of(String token) {
        for (ReferrerPolicy p : values()) {
            if (p != EMPTY && p.token.equals(token)) {
                return p;
            }
        }
        return null;
    }

    // The last recognised token wins.
    public static ReferrerPolicy parseHeader(Map<String, List<String>> headers) {
        ReferrerPolicy policy = EMPTY;
        // The map is looked up with the lowercase header name, so it is expected to be keyed that
        // way.
        List<String> values = headers.get("referrer-policy");
        if (values == null) {
            return policy;
        }
        for (String v : values) {
            for (String t : v.split(",")) {
                ReferrerPolicy p = of(t.trim().toLowerCase(Locale.ROOT));
                if (p != null) {
                    policy = p;
                }
            }
        }
        return policy;
    }

    public static Url determine(ReferrerPolicy policy, Url source, Url current) {
        if (policy == EMPTY) {
            policy = STRICT_ORIGIN_WHEN_CROSS_ORIGIN;
        }
        Url referrerUrl = strip(source, false);
        Url referrerOrigin = strip(source, true);
        // about, blob and data sources never send a referrer.
        if (referrerUrl == null) {
            return null;
        }
        if (referrerUrl.href().length() > 4096) {
            // A full URL longer than 4096 characters is replaced by the origin-only form.
            referrerUrl = referrerOrigin;
        }
        // True for a trustworthy referrer going to an untrustworthy URL, such as an https page
        // requesting an http URL.
        boolean downgrade =
                MixedContent.potentiallyTrustworthy(referrerUrl)
                        && !MixedContent.potentiallyTrustworthy(current);
        switch (policy) {
            case EMPTY:
            case NO_REFERRER:
                return null;
            case NO_REFERRER_WHEN_DOWNGRADE:
                return downgrade ? null : referrerUrl;
            case SAME_ORIGIN:
                return sameOrigin(referrerUrl, current) ? referrerUrl : null;
            case ORIGIN:
                return referrerOrigin;
            case STRICT_ORIGIN:
                return downgrade ? null : referrerOrigin;
            case ORIGIN_WHEN_CROSS_ORIGIN:
                return sameOrigin(referrerUrl, current) ? referrerUrl : referrerOrigin;
            case STRICT_ORIGIN_WHEN_CROSS_ORIGIN:
                if (sameOrigin(referrerUrl, current)) {
                    return referrerUrl;
                }
                return downgrade ? null : referrerOrigin;
            case UNSAFE_URL:
                return referrerUrl;
        }
        return null;
    }

    /**
     * Username, password and fragment are always cleared. The origin-only form keeps scheme, host
     * and port, with a single empty path segment and no query.
     */
    static Url strip(Url url, boolean originOnly) {
        if (url.scheme().equals("about") || url.scheme().equals("blob") || url.scheme().equals("data")) {
            return null;
        }
        return new Url(
                url.scheme(),
                "",
                "",
                url.host(),
                url.port(),
                originOnly ? List.of("") : url.path(),
                originOnly ? null : url.opaquePath(),
                originOnly ? null : url.query(),
                null);
    }

    static boolean sameOrigin(Url a, Url b) {
        String x = a.origin();
        // Opaque "null" origins are never same-origin, not even with each other.
        return !x.equals("null") && x.equals(b.origin());
    }
}
