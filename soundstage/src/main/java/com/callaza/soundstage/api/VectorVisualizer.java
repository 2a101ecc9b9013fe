/*
 * A Visualizer variant that writes each frame into a VectorTarget, as up to PARAMS numbered values
 * plus an optional data block. It declares the block's size through dataWidth and dataHeight. The
 * inherited pixel step is overridden to do nothing, so only the VectorTarget step draws.
 */
package com.callaza.soundstage.api;

/**
 * A visualizer that draws through a {@link VectorTarget} rather than into a pixel array.
 */
public interface VectorVisualizer extends Visualizer {

    /**
     * How many numeric parameters every frame carries.
     */
    public static final int PARAMS = 256;

    /**
     * The most data values one frame's block may hold on a side.
     */
    public static final int MAX_DATA_SIDE = 1024;

    /**
     * The width of the block this writes data values into, or zero if it writes none.
     *
     * @return the width of the block
     */
    default int dataWidth() {
        // Zero here, together with a zero dataHeight, means the visualizer writes no data block;
        // otherwise each side may be at most MAX_DATA_SIDE.
        return 0;
    }

    /**
     * The height of the block this writes data values into, or zero if it writes none.
     *
     * @return the height of the block
     */
    default int dataHeight() {
        return 0;
    }

    /**
     * Draw the frame.
     *
     * @param in  the audio snapshot for this frame
     * @param out the target to write into
     */
    public void step(VisualizerInput in, VectorTarget out);

    /**
     * Does nothing; a vector visualizer draws through {@link #step(VisualizerInput, VectorTarget)}.
     */
    @Override
    default void step(VisualizerInput in, int[] out) {

    }
}
