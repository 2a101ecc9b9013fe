/*
 * Holds the band count and names; every band-major array in the model uses indices 0 to COUNT - 1
 * in this order.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The four masking bands both assessment and remix work in.
 */
public final class Bands {
    public static final int COUNT = 4;
    /** Display names, lowest band first. */
    public static final String[] NAME = {"Deep bass", "Bass", "Voices", "Cymbals"};

    private Bands() {}
}
