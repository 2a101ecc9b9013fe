package com.callaza.soundstage.api;

/**
 * A snapshot of the audio analysis for one visualizer frame.
 * <p>
 * The spectrum is {@link #BANDS} frequency bands, and the waveform is {@link #WAVE} samples per channel.
 */
public record VisualizerInput(
        double[] bands,
        double level,
        double onset,
        double treble,
        double beat,
        double beatAt,
        double seconds,
        boolean playing,
        double bass,
        float[] left,
        float[] right,
        double hue,
        double volumeGain,
        int cardWidth,
        int cardHeight,
        boolean artwork
) {

    /**
     * How many spectrum bands {@link #bands()} carries.
     */
    public static final int BANDS = 48;

    /**
     * How many waveform samples {@link #left()} carries.
     */
    public static final int WAVE = 6144;

    /**
     * The sample rate, in samples per second.
     */
    public static final int SAMPLE_RATE = 48000;
}
