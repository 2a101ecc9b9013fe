/*
 * The ledger of how much louder a receiver plays than its source: the energy given to the limiter
 * against the energy it lets out, followed over about a second. The difference is told in whole
 * steps of a quarter decibel, 0 to 25 (the boost of volume 200 is about 6 dB), so reach planning on
 * both sides only moves when the level really does.
 */
package com.callaza.soundstage.core;

/** The played lift of one stream, in steps. */
public final class PlayedLevel {

    /** Decibels per step. */
    public static final double STEP_DB = 0.25;
    /** The largest lift in steps. */
    public static final int MAX_STEPS = 25;
    /** The follower's time constant, in sample frames (1 s at 48 kHz). */
    private static final double WINDOW_FRAMES = 48_000;

    private double given;
    private double out;
    private int steps;

    /** Books one block: the energy given, the energy played, and its length in sample frames. */
    public void frame(double givenEnergy, double playedEnergy, int samples) {
        if (samples <= 0) return;
        double weight = 1 - Math.exp(-samples / WINDOW_FRAMES);
        given += weight * (givenEnergy - given);
        out += weight * (playedEnergy - out);
        // Silence tells nothing about the level, so the last lift stands.
        if (given > 0 && out > 0) {
            long s = Math.round(10 * Math.log10(out / given) / STEP_DB);
            steps = (int) Math.max(0, Math.min(MAX_STEPS, s));
        }
    }

    public int steps() {
        return steps;
    }

    public void reset() {
        given = 0;
        out = 0;
        steps = 0;
    }

    /** The lift of {@code steps} in decibels. */
    public static double db(int steps) {
        return Math.max(0, Math.min(MAX_STEPS, steps)) * STEP_DB;
    }
}
