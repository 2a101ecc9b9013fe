/*
 * A speaker's aim in wire steps: 256 yaw steps to the turn, starting at north (-Z) and turning
 * clockwise seen from above (yaw 90 faces east, +X), and pitch steps of the same size from level,
 * upward positive, bounded to straight up and straight down.
 */
package com.callaza.soundstage.core.acoustics;

/** Aim angles to and from steps, and the firing direction of a step pair. */
public final class Aim {

    /** Steps in a full turn. */
    private static final int STEPS = 256;
    /** Straight down and straight up. */
    public static final int MIN_PITCH_STEP = -STEPS / 4;
    public static final int MAX_PITCH_STEP = STEPS / 4;

    private Aim() {
    }

    /** The yaw step (0 to 255) nearest {@code yawDegrees}. */
    public static int yawStep(float yawDegrees) {
        return Math.floorMod(Math.round(yawDegrees * STEPS / 360f), STEPS);
    }

    /** The pitch step nearest {@code pitchDegrees}, bounded to straight up and down. */
    public static int pitchStep(float pitchDegrees) {
        int step = Math.round(pitchDegrees * STEPS / 360f);
        return Math.max(MIN_PITCH_STEP, Math.min(MAX_PITCH_STEP, step));
    }

    /** The yaw in degrees (0 to 360) of a horizontal facing given by its x and z steps. */
    public static float yawOf(int stepX, int stepZ) {
        float yaw = (float) Math.toDegrees(Math.atan2(stepX, -stepZ));
        return yaw < 0 ? yaw + 360f : yaw;
    }

    public static float dirX(int yawStep, int pitchStep) {
        return (float) (Math.sin(radians(yawStep)) * Math.cos(radians(pitchStep)));
    }

    public static float dirY(int pitchStep) {
        return (float) Math.sin(radians(pitchStep));
    }

    public static float dirZ(int yawStep, int pitchStep) {
        return (float) (-Math.cos(radians(yawStep)) * Math.cos(radians(pitchStep)));
    }

    private static double radians(int step) {
        return step * 2 * Math.PI / STEPS;
    }
}
