/*
 * Computes where an absolutely positioned box starts along one axis, with Grid.absOffset supplying
 * the alignment offset within the space between its two insets.
 */
package dev.calbevel.armaweave.page;

final class AbsAlign {
    private AbsAlign() {}

    // Start position of an absolutely positioned box along one axis: the inset and leading
    // margin plus the alignment offset within the room left between the two insets.
    static float start(Box container, Box kid, boolean column, float inset0, float inset1,
            float cbSize, float before, float after, float size) {
        // Example: cbSize 100 with insets 10 and 20 leaves room 70.
        float room = cbSize - inset0 - inset1, overflow = size + before + after;
        float base = Grid.absOffset(container, kid, column, room, overflow, -inset0, cbSize - inset0, true);
        return inset0 + before + base;
    }

}
