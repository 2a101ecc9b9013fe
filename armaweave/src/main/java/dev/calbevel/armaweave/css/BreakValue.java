/*
 * Maps the break-before and break-after keywords onto constants and reports which page or column
 * break each one forces or forbids. A name table, filled once in the static block, backs the
 * lookup in of, which falls back to AUTO. forcesPage is derived from pageSide, so any keyword
 * given a side there also counts as forcing a page.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Map;

/**
 * The {@code break-before} / {@code break-after} keyword set.
 */
public enum BreakValue {
    AUTO("auto"),
    AVOID("avoid"),
    AVOID_PAGE("avoid-page"),
    AVOID_COLUMN("avoid-column"),
    AVOID_REGION("avoid-region"),
    PAGE("page"),
    COLUMN("column"),
    REGION("region"),
    LEFT("left"),
    RIGHT("right"),
    RECTO("recto"),
    VERSO("verso"),
    ALWAYS("always");

    /**
     * Filled by the static block from values(); the css strings are all distinct, so no entry
     * overwrites another.
     */
    private static final Map<String, BreakValue> BY_NAME = new HashMap<>();

    static {
        for (var e : values()) {
            BY_NAME.put(e.css, e);
        }
    }

    private final String css;

    BreakValue(String css) {
        this.css = css;
    }

    /** The keyword named {@code name}, matched case sensitively, or AUTO when unknown or null. */
    public static BreakValue of(String name) {
        var e = name == null ? null : BY_NAME.get(name);
        return e != null ? e : AUTO;
    }

    /**
     * The page side a keyword forces: 0 = any, 1 = left/verso, 2 = right/recto,
     * or -1 when the keyword forces no page at all.
     */
    public int pageSide() {
        return switch (this) {
            case PAGE, ALWAYS -> 0;
            case LEFT, VERSO -> 1;
            case RIGHT, RECTO -> 2;
            default -> -1;
        };
    }

    /** Whether the keyword forces a page break. */
    public boolean forcesPage() {
        // LEFT gives side 1 and so forces a page; AVOID and COLUMN give -1 and do not.
        return pageSide() >= 0;
    }

    /** Whether the keyword forces a column break. */
    public boolean forcesColumn() {
        return this == COLUMN || this == ALWAYS;
    }

    /** Whether the keyword forbids a page break. */
    public boolean avoidsPage() {
        return this == AVOID || this == AVOID_PAGE;
    }

    /** Whether the keyword forbids a column break. */
    public boolean avoidsColumn() {
        return this == AVOID || this == AVOID_COLUMN;
    }

    /** The keyword as written in the CSS source. */
    public String css() {
        return css;
    }

    @Override
    public String toString() {
        return css;
    }
}
