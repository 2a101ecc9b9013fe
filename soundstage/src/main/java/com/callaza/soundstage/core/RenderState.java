/*
 * Keeps one voice's AudioDSP and a reusable sample buffer for rendering that voice.
 */
package com.callaza.soundstage.core;

/// The per-voice state one rendering needs.
public final class RenderState {

    private final AudioDSP dsp = new AudioDSP();
    private double[] scratch = new double[0];

    AudioDSP dsp() {
        return dsp;
    }

    /// A scratch buffer at least `samples` long, grown rather than reallocated each frame.
    double[] scratch(int samples) {
        if (scratch.length < samples) {
            // The buffer only grows and is never cleared, so it may still hold earlier samples
            // beyond what a caller writes.
            scratch = new double[samples];
        }
        return scratch;
    }
}
