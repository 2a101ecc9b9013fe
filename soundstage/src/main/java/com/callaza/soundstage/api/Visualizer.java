/*
 * Contract for a pixel visualizer: each frame, step reads a VisualizerInput and fills an ARGB
 * buffer of WIDTH by HEIGHT pixels. bloom and decor give per-scene extras, with defaults of 0.35
 * and no decoration.
 */
package com.callaza.soundstage.api;

import java.util.List;

/**
 * A pixel visualizer. It draws a {@link #WIDTH} by {@link #HEIGHT} image each step, reading audio through
 * {@link VisualizerInput}.
 */
public interface Visualizer {

    /**
     * The fixed size of the rendering view.
     */
    public static final int WIDTH = 192;
    /**
     * Together with WIDTH, this fixes a frame at 192 × 108 = 20736 pixels, the size of the image
     * step fills.
     */
    public static final int HEIGHT = 108;

    /**
     * Draw the scene into the out array.
     *
     * @param in the audio snapshot for this frame
     * @param out the ARGB image to fill
     */
    public void step(VisualizerInput in, int[] out);

    /**
     * The bloom amount for this scene.
     *
     * @return the bloom amount, 0.35 by default
     */
    public default float bloom() {
        return 0.35f;
    }

    /**
     * Decoration drawn over the card.
     *
     * @param cardW the card width in pixels
     * @param cardH the card height in pixels
     * @return the decoration to draw, in order, or an empty list for none
     */
    public default List<CardDecor> decor(int cardW, int cardH) {
        // List.of() is immutable, so a caller cannot add decoration to the default result.
        return List.of();
    }
}
