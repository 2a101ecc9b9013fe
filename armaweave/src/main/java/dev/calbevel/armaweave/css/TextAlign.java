/*
 * Maps text-align keywords to constants and back, falling back to START for any unknown keyword.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/**
 * The keyword values of {@code text-align}.
 */
public enum TextAlign {
    START("start"), END("end"), LEFT("left"), RIGHT("right"), CENTER("center"),
    JUSTIFY("justify"), JUSTIFY_ALL("justify-all"), MATCH_PARENT("match-parent"), AUTO("auto");

    /**
     * Filled once from each constant's CSS spelling; lookups are exact and case-sensitive, so
     * "Left" is unknown.
     */
    private static final Map<String, TextAlign> BY_NAME = new HashMap<>();

    static {
        for (TextAlign t : values()) BY_NAME.put(t.css, t);
    }

    private final String css;

    TextAlign(String css) {
        this.css = css;
    }

    /** The value of a keyword; the initial value, start, for anything unknown. */
    public static TextAlign of(String name) {
        // A null or unrecognised name finds no entry and falls back to START.
        TextAlign t = BY_NAME.get(name);
        return t != null ? t : START;
    }

    /** Whether the value spreads the lines out to the full width. */
    public boolean justifies() {
        // Both justify and justify-all stretch the lines.
        return this == JUSTIFY || this == JUSTIFY_ALL;
    }

    /** The keyword as CSS spells it. */
    public String css() {
        return css;
    }

    @Override
    public String toString() {
        return css;
    }
}
