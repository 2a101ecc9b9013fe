/*
 * The client's audio state for one receiver. So far this holds the render-frame clock that the
 * renderers and caches share: renderFrame() numbers the frame being drawn, and endRenderFrame(),
 * run once a frame after the block entities are drawn, moves it on, so per-frame answers (shader
 * pack state, screen sight picks, card and picture choices) are computed once a frame.
 */
package com.callaza.soundstage.client.audio;

/** One receiver's client-side audio; the shared render-frame clock. */
public final class ClientAudioReceiver {

    /** The frame being drawn; read by the render thread and the workers it hands frames to. */
    private static volatile long renderFrame;

    /** The number of the frame being drawn, from 0. */
    public static long renderFrame() {
        return renderFrame;
    }

    /** Ends the frame being drawn: later calls belong to the next one. */
    public static void endRenderFrame() {
        renderFrame++;
    }
}
