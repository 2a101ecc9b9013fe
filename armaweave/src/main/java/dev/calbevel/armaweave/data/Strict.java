/*
 * Decides, from a system property read on every call, whether an ownership violation throws or is
 * logged at most once per site.
 */
package dev.calbevel.armaweave.data;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The development switch behind {@link Crossing}: when enabled, a violation throws an {@link OwnershipException};
 * otherwise it is logged as a warning once per site. Default off.
 *
 * <p>Activation: the system property {@value #PROPERTY} ({@link Boolean#getBoolean(String)}).</p>
 */
public final class Strict {
    /**
     * Boolean.getBoolean is true only when the property's value is "true", ignoring case. Any
     * other value, or no property at all, leaves strict mode off.
     */
    public static final String PROPERTY = "armaweave.strict";

    /** One line per distinct site, not per case, so a hot path doesn't bury the log in the same message. */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    private Strict() { }

    /** Evaluated at call time, so tests can flip the property without re-initialising the class. */
    public static boolean enabled() { return Boolean.getBoolean(PROPERTY); }

    /**
     * Strict throws; lenient logs once per {@code site}.
     */
    public static void violation(final String site, final String problem) {
        if (enabled()) throw new OwnershipException(site + ": " + problem);

        // add() returns false once the site is recorded, so concurrent callers still log a site
        // only once. The set only grows.
        if (LOGGED.add(site)) {
            System.getLogger("ArmaWeave").log(System.Logger.Level.WARNING, site + ": " + problem + " (further cases at this place are not logged)");
        }
    }
}
