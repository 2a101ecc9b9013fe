/*
 * Computes and checks sandboxing flags held as a bit set in which each set bit is a restriction.
 * flags derives a navigable's set from its parent's stored sandbox() plus its iframe's sandbox
 * attribute, parsed by parse and keyword, or from its popup flags at top level; popupFlags decides
 * what a new popup inherits. allowed, with reaches, topOk and customProtocolOk, answers whether a
 * source navigable may navigate a target, reading the flags already stored on the source, so a
 * navigable's flags must be computed and stored before it navigates others.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.Navigable;
import dev.calbevel.armaweave.html.Element;

/*
 * The sandboxing flags of a document, as set by an iframe's sandbox attribute, and whether one
 * navigable may navigate another under them. A set flag is a restriction.
 */
final class Sandbox {
    /** Scripts are disabled. */
    static final int SCRIPTS = 1;
    /** The document's origin is opaque. */
    static final int ORIGIN = 1 << 1;
    /** Navigating other navigables is restricted. */
    static final int NAVIGATION = 1 << 2;
    /** Opening popups is restricted. */
    static final int AUXILIARY = 1 << 3;
    /** Top-level navigation without user activation is restricted. */
    static final int TOP_WITHOUT_ACTIVATION = 1 << 4;
    /** Top-level navigation with user activation is restricted. */
    static final int TOP_WITH_ACTIVATION = 1 << 5;
    /** Top-level navigation to custom protocols is restricted. */
    static final int CUSTOM_PROTOCOLS = 1 << 6;
    /** The flags carry over to popups. */
    static final int PROPAGATES = 1 << 7;

    private Sandbox() {}

    /*
     * A top-level navigable takes its popup flags; a child takes its parent's flags plus those
     * its iframe's sandbox attribute sets.
     */
    static int flags(FrameNavigable navigable) {
        FrameNavigable parent = (FrameNavigable) navigable.parent();
        if (parent == null) return navigable.popupFlags();
        // Flags only accumulate down the tree: a child starts from its parent's stored set and can
        // add restrictions but never lift one.
        int flags = parent.sandbox();
        Element container = navigable.container();
        // A child whose container is missing or is not an iframe inherits the parent's flags
        // unchanged.
        if (container == null || !container.tag().equals("iframe")) return flags;
        String attribute = container.attr("sandbox");
        // An absent attribute adds nothing, but an empty one, sandbox="", parses to every flag,
        // the strictest set.
        return attribute == null ? flags : flags | parse(attribute);
    }

    /** What a popup holds: its opener's flags when they propagate, otherwise none. */
    static int popupFlags(int opener) {
        // Without PROPAGATES a popup starts with no restrictions; with it the popup takes the
        // opener's whole set, PROPAGATES included, so its own popups inherit too.
        return (opener & PROPAGATES) != 0 ? opener : 0;
    }

    /** The flags a sandbox attribute sets: all of them, less those its keywords lift. */
    static int parse(String attribute) {
        // Starts from every restriction; each known keyword then clears bits.
        int flags = SCRIPTS | ORIGIN | NAVIGATION | AUXILIARY
            | TOP_WITHOUT_ACTIVATION | TOP_WITH_ACTIVATION | CUSTOM_PROTOCOLS | PROPAGATES;
        int i = 0;
        int length = attribute.length();
        while (i < length) {
            while (i < length && isWhitespace(attribute.charAt(i))) i++;
            int start = i;
            while (i < length && !isWhitespace(attribute.charAt(i))) i++;
            // Reached only once trailing whitespace has carried i to the end, so no empty token is
            // looked up.
            if (i == start) break;
            // For "allow-scripts allow-popups" this clears SCRIPTS, then AUXILIARY and
            // CUSTOM_PROTOCOLS, leaving ORIGIN, NAVIGATION, both top-level bits and PROPAGATES;
            // repeated and unknown keywords change nothing.
            flags &= ~keyword(attribute, start, i);
        }
        return flags;
    }

    /** The flags a keyword lifts, or none for one the engine does not know. */
    private static int keyword(String attribute, int start, int end) {
        int length = end - start;
        if (is(attribute, start, length, "allow-scripts")) return SCRIPTS;
        if (is(attribute, start, length, "allow-same-origin")) return ORIGIN;
        // allow-popups also lifts the custom protocols restriction, as allow-top-navigation does.
        if (is(attribute, start, length, "allow-popups")) return AUXILIARY | CUSTOM_PROTOCOLS;
        if (is(attribute, start, length, "allow-top-navigation"))
            return TOP_WITHOUT_ACTIVATION | TOP_WITH_ACTIVATION | CUSTOM_PROTOCOLS;
        if (is(attribute, start, length, "allow-top-navigation-by-user-activation")) return TOP_WITH_ACTIVATION;
        if (is(attribute, start, length, "allow-top-navigation-to-custom-protocols")) return CUSTOM_PROTOCOLS;
        if (is(attribute, start, length, "allow-popups-to-escape-sandbox")) return PROPAGATES;
        return 0;
    }

    private static boolean is(String attribute, int start, int length, String keyword) {
        // Comparing lengths first makes this a whole-token, case-insensitive match, so
        // "allow-top-navigation" does not match the longer
        // "allow-top-navigation-by-user-activation".
        return length == keyword.length() && attribute.regionMatches(true, start, keyword, 0, length);
    }

    private static boolean isWhitespace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r';
    }

    /*
     * May {@code from} navigate {@code target} to a URL of {@code scheme}? A navigation with no
     * source always may; a top-level target also needs custom protocols to be allowed.
     */
    static boolean allowed(NavigationSource from, FrameNavigable target, String scheme) {
        if (from == null) return true;
        // Navigating a child frame needs only reach; the custom-protocol test applies only when
        // the target is top-level.
        return reaches(from, target) && (target.parent() != null || customProtocolOk(from, scheme));
    }

    private static boolean reaches(NavigationSource from, FrameNavigable target) {
        FrameNavigable source = from.navigable();
        // A navigable may always navigate itself or any of its descendants, whatever its flags.
        if (source == target || isAncestor(source, target)) return true;
        int flags = source.sandbox();
        // For an ancestor, a non-top one is governed by NAVIGATION, the top-level one by the two
        // top-level bits and whether the navigation was activated.
        if (isAncestor(target, source))
            return target.parent() != null ? (flags & NAVIGATION) == 0 : topOk(flags, from.activated());
        // A top-level target whose navigator() is this source is reachable regardless of flags.
        if (target.parent() == null && target.navigator() == source) return true;
        // Any other navigable, such as a sibling or cousin, is reachable only when NAVIGATION is
        // clear.
        return (flags & NAVIGATION) == 0;
    }

    /** Top-level navigation is allowed outright, or with user activation only when that is lifted. */
    private static boolean topOk(int flags, boolean activated) {
        boolean disabled = (flags & TOP_WITHOUT_ACTIVATION) != 0;
        boolean enabled = (flags & TOP_WITH_ACTIVATION) != 0;
        // Reads as !disabled || (!enabled && activated): allow-top-navigation clears both bits and
        // always allows; allow-top-navigation-by-user-activation alone clears only
        // TOP_WITH_ACTIVATION, so only an activated navigation passes; with neither keyword both
        // bits are set and nothing passes.
        return !disabled || !enabled && activated;
    }

    /*
     * Without the custom protocols restriction, or to a fetchable scheme, anything goes;
     * otherwise only an activated navigation allowed by user activation.
     */
    private static boolean customProtocolOk(NavigationSource from, String scheme) {
        int flags = from.navigable().sandbox();
        if ((flags & CUSTOM_PROTOCOLS) == 0) return true;
        if (fetchScheme(scheme)) return true;
        // Matches topOk's activation case: an unlisted scheme such as "mailto" passes only when
        // TOP_WITHOUT_ACTIVATION is still set, TOP_WITH_ACTIVATION was lifted, and the navigation
        // was activated.
        return (flags & TOP_WITHOUT_ACTIVATION) != 0 && (flags & TOP_WITH_ACTIVATION) == 0 && from.activated();
    }

    /** Whether a scheme is fetchable, so not a custom protocol; no scheme counts as fetchable. */
    private static boolean fetchScheme(String scheme) {
        if (scheme == null) return true;
        return switch (scheme) {
            case "http", "https", "file", "data", "about", "blob", "javascript", "ftp" -> true;
            default -> false;
        };
    }

    /** Whether {@code ancestor} is a strict ancestor of {@code of}. */
    private static boolean isAncestor(FrameNavigable ancestor, FrameNavigable of) {
        // The walk starts at the parent, so a navigable is never its own ancestor, and it stops at
        // the top, where parent() is null.
        for (Navigable parent = of.parent(); parent != null; parent = parent.parent())
            if (parent == ancestor) return true;
        return false;
    }
}
