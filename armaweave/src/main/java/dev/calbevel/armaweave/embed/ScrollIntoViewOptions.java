/*
 * Immutable options for scrollIntoView: a block-axis and an inline-axis Position plus a scroll
 * Behavior, all required. Callers start from DEFAULT and derive variants with the with methods,
 * each returning a new instance with one field changed. Equality and hashing go by the three
 * values, so a derived set that matches another compares equal to it.
 */
package dev.calbevel.armaweave.embed;

import java.util.Objects;

/**
 * Options for {@code Element.scrollIntoView}: where the element lands on each axis, and whether it jumps or animates.
 */
public final class ScrollIntoViewOptions {

    /**
     * Where a scrolled element is placed along one axis.
     */
    public enum Position {
        /**
         * The near edge.
         */
        START,

        /**
         * The center of the scroll port.
         */
        CENTER,

        /**
         * The far edge.
         */
        END,

        /**
         * Minimal movement.
         */
        NEAREST
    }

    /**
     * How the scroll is performed.
     */
    public enum Behavior {
        /**
         * Follows the computed scroll-behavior of the container.
         */
        AUTO,

        /**
         * Jumps to the destination immediately.
         */
        INSTANT,

        /**
         * Animates the scroll over time.
         */
        SMOOTH
    }

    /**
     * The defaults: block start, inline nearest, auto behavior.
     */
    public static final ScrollIntoViewOptions DEFAULT = new ScrollIntoViewOptions(Position.START, Position.NEAREST, Behavior.AUTO);

    private final Position block;
    private final Position inline;
    private final Behavior behavior;

    /**
     * None of the three may be null, so every with method rejects null too.
     */
    private ScrollIntoViewOptions(Position block, Position inline, Behavior behavior) {
        this.block = Objects.requireNonNull(block, "block");
        this.inline = Objects.requireNonNull(inline, "inline");
        this.behavior = Objects.requireNonNull(behavior, "behavior");
    }

    /**
     * The block-axis placement.
     *
     * @return the block position
     */
    public Position block() {
        return block;
    }

    /**
     * The inline-axis placement.
     *
     * @return the inline position
     */
    public Position inline() {
        return inline;
    }

    /**
     * The scroll behavior.
     *
     * @return the behavior
     */
    public Behavior behavior() {
        return behavior;
    }

    /**
     * A copy with the block placement replaced.
     *
     * @param block the replacement
     * @return a copy with the block placement replaced
     */
    public ScrollIntoViewOptions withBlock(Position block) {
        // Example: DEFAULT.withBlock(CENTER) gives block CENTER, inline NEAREST, behavior AUTO,
        // and DEFAULT itself is untouched.
        return new ScrollIntoViewOptions(block, inline, behavior);
    }

    /**
     * A copy with the inline placement replaced.
     *
     * @param inline the replacement
     * @return a copy with the inline placement replaced
     */
    public ScrollIntoViewOptions withInline(Position inline) {
        return new ScrollIntoViewOptions(block, inline, behavior);
    }

    /**
     * A copy with the scroll behavior replaced.
     *
     * @param behavior the replacement
     * @return a copy with the scroll behavior replaced
     */
    public ScrollIntoViewOptions withBehavior(Behavior behavior) {
        return new ScrollIntoViewOptions(block, inline, behavior);
    }

    @Override
    public boolean equals(Object o) {
        // Enum constants are singletons, so == compares the fields exactly; a null argument fails
        // the instanceof test and returns false.
        return o == this || o instanceof ScrollIntoViewOptions that
                && block == that.block && inline == that.inline && behavior == that.behavior;
    }

    @Override
    public int hashCode() {
        // Hashes the same three values equals compares, so equal options always produce equal
        // hashes.
        return Objects.hash(block, inline, behavior);
    }

    @Override
    public String toString() {
        return "ScrollIntoViewOptions[block=" + block + ", inline=" + inline + ", behavior=" + behavior + "]";
    }
}
