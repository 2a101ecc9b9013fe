/*
 * Maps white-space-collapse keywords to enum constants and back. A static table keyed by each
 * constant's keyword is filled once when the class initializes, so a lookup by keyword is a single
 * map read. Both css() and toString() return the keyword text.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/**
 * A value of the {@code white-space-collapse} property: how sequences of white space in the
 * source are rendered within an element.
 */
public enum Collapse {
    COLLAPSE("collapse"),
    PRESERVE("preserve"),
    PRESERVE_BREAKS("preserve-breaks"),
    PRESERVE_SPACES("preserve-spaces"),
    BREAK_SPACES("break-spaces"),
    DISCARD("discard");

    private static final Map<String, Collapse> BY_NAME = new HashMap<>();

    static {
        // The keys are keyword strings, not constant names, and matching is case sensitive. So
        // of("preserve-breaks") finds PRESERVE_BREAKS, while of("PRESERVE_BREAKS") or of(null)
        // falls back to COLLAPSE.
        for (final Collapse e : values()) BY_NAME.put(e.css, e);
    }

    private final String css;

    Collapse(final String css) {
        this.css = css;
    }

    /** The mode for a CSS keyword, defaulting to {@link #COLLAPSE} for absence or unrecognized. */
    public static Collapse of(final String name) {
        final Collapse e = BY_NAME.get(name);
        return e != null ? e : COLLAPSE;
    }

    /** The CSS keyword for this mode. */
    public String css() { return css; }

    /** Whether this is one of the three {@code pre}-emulating modes. */
    public boolean preKeyword() {
        return this == PRESERVE || this == PRESERVE_BREAKS || this == PRESERVE_SPACES;
    }

    @Override public String toString() { return css; }
}
