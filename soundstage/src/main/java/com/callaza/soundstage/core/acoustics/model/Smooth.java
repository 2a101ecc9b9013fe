/*
 * Eases a value from 0 to 1 along a cubic.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The smoothstep: a cubic through the clamp to [0, 1] with zero endpoint slopes.
 */
public final class Smooth {
    private Smooth() {}

    public static double step(double u) {
        double c = u < 0 ? 0 : u > 1 ? 1 : u;
        // u = 0.25 gives 0.15625 and u = 0.5 gives 0.5.
        return c * c * (3 - 2 * c);
    }
}
