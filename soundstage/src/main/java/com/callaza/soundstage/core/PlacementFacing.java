/*
 * How a block turns to face whoever places it. Rotation counts 16 steps of 22.5 degrees, step 0
 * facing north and each step turning a sixteenth anticlockwise (4 west, 8 south, 12 east), so a
 * placer looking along yaw faces a block turned to -yaw. A kind with fewer facings snaps to the
 * nearest of them. A floor speaker's first aim tilts toward the placer's eyes by their look angle,
 * in the pitch steps the settings use.
 */
package com.callaza.soundstage.core;

/** The facing and aim a placed block starts with. */
public final class PlacementFacing {

    private static final int ROTATIONS = 16;
    private static final float PITCH_STEP = 22.5f;

    private PlacementFacing() {
    }

    /** The pitch and yaw offset a speaker starts with. */
    public record Aim(float pitch, float yawOffset) {}

    /** The rotation (0 to 15) facing a placer who looks along {@code yaw}, snapped to {@code facings} facings. */
    public static int rotationToward(float yaw, int facings) {
        int stride = ROTATIONS / Math.max(1, Math.min(ROTATIONS, facings));
        int step = Math.round(-yaw / (360.0f / ROTATIONS) / stride) * stride;
        return Math.floorMod(step, ROTATIONS);
    }

    /** The aim toward a placer whose look is {@code xRot} degrees below level. */
    public static Aim aimAfterPlacement(float xRot) {
        float pitch = Math.round(Math.max(-90.0f, Math.min(90.0f, xRot)) / PITCH_STEP) * PITCH_STEP;
        return new Aim(pitch == 0.0f ? 0.0f : pitch, 0.0f);
    }
}
