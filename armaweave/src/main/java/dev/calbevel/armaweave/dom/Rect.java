/*
 * Holds an origin and a signed size; the edge accessors normalise negative sizes.
 */
package dev.calbevel.armaweave.dom;

/**
 * A box given by origin and size; the edge accessors account for negative sizes.
 */
public record Rect(double x, double y, double width, double height) {

    /** The empty rect at the origin. */
    public static final Rect EMPTY = new Rect(0, 0, 0, 0);

    public double left() {
        // With x 10 and width -4, left is 6 and right is 10.
        return width < 0 ? x + width : x;
    }

    public double top() {
        return height < 0 ? y + height : y;
    }

    public double right() {
        return width < 0 ? x : x + width;
    }

    public double bottom() {
        return height < 0 ? y : y + height;
    }
}
