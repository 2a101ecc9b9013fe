/*
 * The link filter of the server settings: regular expressions matched against the whole URL,
 * case-insensitively. A non-empty allow list admits only what matches one of its entries and the
 * deny list is then not consulted; with an empty allow list everything passes unless a deny entry
 * matches. An identifier an add-on resolver claims is not filtered.
 */
package com.callaza.soundstage.core;

import dev.calbevel.armalib.core.ui.PublicAddress;

import java.net.InetAddress;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** A compiled pair of allow and deny lists. */
public final class UrlPolicy {

    private final List<Pattern> allow;
    private final List<Pattern> deny;

    private UrlPolicy(List<Pattern> allow, List<Pattern> deny) {
        this.allow = allow;
        this.deny = deny;
    }

    /** The policy of the two pattern lists; the settings check has already tested their syntax. */
    public static UrlPolicy of(List<? extends String> allowPatterns, List<? extends String> denyPatterns) {
        return new UrlPolicy(compile(allowPatterns), compile(denyPatterns));
    }

    private static List<Pattern> compile(List<? extends String> patterns) {
        return patterns == null ? List.of()
                : patterns.stream().map(p -> Pattern.compile(p, Pattern.CASE_INSENSITIVE)).toList();
    }

    /** Whether {@code url} passes, with {@code resolverClaims} saying whether an add-on resolves it. */
    public boolean allows(String url, Predicate<String> resolverClaims) {
        if (url == null) return false;
        if (resolverClaims != null && resolverClaims.test(url)) return true;
        if (!allow.isEmpty()) return allow.stream().anyMatch(p -> p.matcher(url).matches());
        return deny.stream().noneMatch(p -> p.matcher(url).matches());
    }

    /** Whether a pattern is plain ASCII, as the addresses it is matched against are. */
    public static boolean ascii(String pattern) {
        return pattern.chars().allMatch(c -> c < 0x80);
    }

    /** Whether {@code address} is on the public internet rather than a private or special range. */
    public static boolean isPubliclyRoutable(InetAddress address) {
        return PublicAddress.isPubliclyRoutable(address);
    }
}
