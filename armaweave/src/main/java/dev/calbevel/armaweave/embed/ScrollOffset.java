package dev.calbevel.armaweave.embed;

/**
 * A scroll offset together with its bounds.
 *
 * @param x the current horizontal offset
 * @param y the current vertical offset
 * @param minX the lower bound of the horizontal offset
 * @param maxX the upper bound of the horizontal offset
 * @param maxY the upper bound of the vertical offset
 */
public record ScrollOffset(float x, float y, float minX, float maxX, float maxY) {

    /**
     * At the origin with no scrollable extent.
     */
    public static final ScrollOffset NONE = new ScrollOffset(0f, 0f, 0f, 0f, 0f);
}
