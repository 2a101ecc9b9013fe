/*
 * The air filter's fit: the low-pass sections that stand for air absorption are fitted to the
 * air model up to FITTED_METRES, so the acoustics table may not ask for air beyond that distance.
 */
package com.callaza.soundstage.core.acoustics;

/** The filter that plays a speaker's air absorption. */
public final class AirFilter {

    /** The longest air path the filter's fit covers. */
    private static final double FITTED_METRES = 1000.0;

    /** The longest air path the filter's fit covers, in metres. */
    public static double fittedMetres() {
        return FITTED_METRES;
    }
}
