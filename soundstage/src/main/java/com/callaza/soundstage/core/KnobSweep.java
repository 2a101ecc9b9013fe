/*
 * The direction a knob's pointer shows for a value: the pointer sweeps 270 degrees, from 135 degrees
 * left of straight up at 0 to 135 degrees right of it at 1.
 */
package com.callaza.soundstage.core;

/** Knob pointer directions. */
public final class KnobSweep {

    /** Half the sweep, in radians. */
    private static final double HALF_SWEEP = Math.toRadians(135);

    private KnobSweep() {
    }

    /** The unit pointer direction {x, y} for {@code value} (clamped to 0..1); y points up. */
    public static float[] direction(float value) {
        double v = Float.isNaN(value) ? 0 : Math.max(0, Math.min(1, value));
        double angle = -HALF_SWEEP + 2 * HALF_SWEEP * v;
        return new float[] {(float) Math.sin(angle), (float) Math.cos(angle)};
    }
}
