/*
 * A block position as the page models hold it, free of the game's classes, so a model can be built
 * and tested without a world. PageGame converts to and from the game's positions.
 */
package com.callaza.soundstage.client.armaweave;

/** A block's x, y and z. */
public record PagePos(int x, int y, int z) {

    /** The id pages and selections name this block by. */
    public String id() {
        return x + "_" + y + "_" + z;
    }

    /** The straight-line distance in blocks to {@code other}. */
    public double distance(PagePos other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
