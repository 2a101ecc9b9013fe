/*
 * A block position as the page models hold it, free of the game's classes, so a model can be built
 * and tested without a world. PageGame converts to and from the game's positions.
 */
package com.callaza.soundstage.client.armaweave;

/** A block's x, y and z. */
public record PagePos(int x, int y, int z) {
}
