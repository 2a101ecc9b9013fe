/*
 * Sizes of a speaker's radiating area. A kind's drivers are given by the effective piston radius of
 * one driver and how many it has; together they radiate as one piston of the same total area.
 */
package com.callaza.soundstage.core;

/** Driver geometry for the acoustics table. */
public final class SpeakerGeometry {

    private SpeakerGeometry() {
    }

    /** The radius in metres of one piston with the area of {@code count} drivers of radius {@code driverRadiusCm}. */
    public static double apertureRadiusMetres(float driverRadiusCm, int count) {
        return driverRadiusCm / 100.0 * Math.sqrt(Math.max(1, count));
    }
}
