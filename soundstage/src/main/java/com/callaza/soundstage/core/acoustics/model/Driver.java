/*
 * Holds the driver set behind a cone as an immutable record. Any set whose count, area, travel,
 * box or loading falls outside its allowed range is rejected at construction.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The drivers behind a cone: how many, their cone area and travel, the box that loads them, and a loading factor of 1
 * or more.
 */
public record Driver(int count, double coneAreaCm2, double xmaxMm, Driver.Box box, double loading) {

    /** How the drivers are loaded by their cabinet. */
    public enum Box {
        /** A sealed box. */
        SEALED,
        /** A ported box. */
        VENTED,
        /** A box tuned by passive radiators. */
        PASSIVE_RADIATOR,
        /** Horn loaded. */
        HORN;

        /** Whether a tuned resonance shapes this box, against the sealed and horn shapes. */
        public boolean tuned() {
            return this == VENTED || this == PASSIVE_RADIATOR;
        }
    }

    public Driver {
        // Written as a negated conjunction so that a NaN in any double field fails its comparison
        // and throws as well.
        if (!(count >= 1 && coneAreaCm2 > 0 && xmaxMm > 0 && box != null && loading >= 1)) {
            throw new IllegalArgumentException("a driver needs a count, an area, a travel, a box and a loading of 1 or more");
        }
    }

}
