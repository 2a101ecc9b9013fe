/*
 * A fixed table of acoustic properties for each speaker kind: a short kind id, a dispersion
 * pattern, a directivity factor, a beam angle, an aperture radius, three role flags and a natural
 * cutoff frequency. The aperture radius is computed once per row by
 * SpeakerGeometry.apertureRadiusMetres from that row's two arguments. Callers read the values
 * through getters. named looks a kind up by its enum constant name, not by its kind id.
 */
package com.callaza.soundstage.core;

import java.util.HashMap;
import java.util.Map;

public enum SpeakerAcoustics {

    /**
     * Constructor arguments run kindId, dispersion, directivity, beamAngle, aperture, subwoofer,
     * fullRange, bassManaged, cutoff; the four subwoofer rows share omnidirectional dispersion,
     * directivity 1.0 and beam angle 45.
     */
    SUBWOOFER("home12", Dispersion.OMNIDIRECTIONAL, 1.0f, 45f,
            SpeakerGeometry.apertureRadiusMetres(13.5f, 1), true, false, true, 22.0),
    COMPACT_SUBWOOFER("compact", Dispersion.OMNIDIRECTIONAL, 1.0f, 45f,
            SpeakerGeometry.apertureRadiusMetres(7.6f, 2), true, false, true, 28.0),
    SLIM_SUBWOOFER("slim", Dispersion.OMNIDIRECTIONAL, 1.0f, 45f,
            SpeakerGeometry.apertureRadiusMetres(5.8f, 2), true, false, true, 34.0),
    STAGE_SUBWOOFER("stagesub", Dispersion.OMNIDIRECTIONAL, 1.0f, 45f,
            SpeakerGeometry.apertureRadiusMetres(10.8f, 1), true, false, true, 34.0),

    SATELLITE("sat", Dispersion.CARDIOID, 0.8f, 60f,
            SpeakerGeometry.apertureRadiusMetres(4.6f, 1), false, false, true, 110.0),
    CENTER("centre", Dispersion.CARDIOID, 1.0f, 50f,
            SpeakerGeometry.apertureRadiusMetres(4.2f, 2), false, false, true, 80.0),

    /**
     * PARTY_BOX and PA_HORN are the only rows with bassManaged false.
     */
    PARTY_BOX("party", Dispersion.OMNIDIRECTIONAL, 1.0f, 45f,
            SpeakerGeometry.apertureRadiusMetres(7.6f, 1), false, false, false, 50.0),
    MAIN("main", Dispersion.CARDIOID, 1.0f, 45f,
            SpeakerGeometry.apertureRadiusMetres(7.6f, 1), false, false, true, 62.0),

    /**
     * TOWER and HERITAGE_MONITOR are the only rows with fullRange true.
     */
    TOWER("tower", Dispersion.CARDIOID, 0.9f, 55f,
            SpeakerGeometry.apertureRadiusMetres(7.2f, 2), false, true, true, 36.0),
    SOUNDBAR("bar", Dispersion.CARDIOID, 0.85f, 65f,
            SpeakerGeometry.apertureRadiusMetres(2.6f, 4), false, false, true, 105.0),
    STUDIO_MONITOR("studio", Dispersion.CARDIOID, 0.85f, 60f,
            SpeakerGeometry.apertureRadiusMetres(6.6f, 1), false, false, true, 45.0),
    STAGE_MONITOR("wedge", Dispersion.CARDIOID, 1.0f, 40f,
            SpeakerGeometry.apertureRadiusMetres(6.2f, 1), false, false, true, 55.0),
    IN_CEILING("ceil", Dispersion.CARDIOID, 0.7f, 55f,
            SpeakerGeometry.apertureRadiusMetres(9.6f, 1), false, false, true, 75.0),
    /**
     * PA_HORN has the narrowest non-subwoofer beam angle, 25, and the highest cutoff in the table,
     * 300.0.
     */
    PA_HORN("paging", Dispersion.CONE, 1.0f, 25f,
            SpeakerGeometry.apertureRadiusMetres(11.2f, 1), false, false, false, 300.0),
    LINE_ARRAY("line", Dispersion.CONE, 0.95f, 35f,
            SpeakerGeometry.apertureRadiusMetres(6.0f, 4), false, false, true, 65.0),
    HERITAGE_MONITOR("heritage", Dispersion.CARDIOID, 0.85f, 55f,
            SpeakerGeometry.apertureRadiusMetres(7.4f, 1), false, true, true, 38.0),
    GARDEN_BOLLARD("bollard", Dispersion.OMNIDIRECTIONAL, 1.0f, 45f,
            SpeakerGeometry.apertureRadiusMetres(5.2f, 1), false, false, true, 85.0),
    PORTABLE_MINI("mini", Dispersion.CARDIOID, 0.75f, 60f,
            SpeakerGeometry.apertureRadiusMetres(2.4f, 2), false, false, true, 115.0),
    PA_TOP_15("top15", Dispersion.CARDIOID, 1.0f, 40f,
            SpeakerGeometry.apertureRadiusMetres(8.8f, 1), false, false, true, 48.0),
    /**
     * The only row that is both a subwoofer and cardioid, with the smallest beam angle in the
     * table, 20.
     */
    CARDIOID_SUBWOOFER("cardsub", Dispersion.CARDIOID, 1.0f, 20f,
            SpeakerGeometry.apertureRadiusMetres(10.0f, 1), true, false, true, 42.0),
    HORN_SUBWOOFER("hornsub", Dispersion.OMNIDIRECTIONAL, 1.0f, 45f,
            SpeakerGeometry.apertureRadiusMetres(10.0f, 1), true, false, true, 40.0),
    SEALED_BOOKSHELF("sealed", Dispersion.CARDIOID, 1.0f, 50f,
            SpeakerGeometry.apertureRadiusMetres(6.4f, 1), false, false, true, 62.0);

    public enum Dispersion {
        OMNIDIRECTIONAL,

        CARDIOID,

        BIDIRECTIONAL,

        CONE,
    }

    /**
     * Lowercase short id per kind, distinct from the enum constant name; named does not match
     * against it.
     */
    private final String kindId;
    private final Dispersion dispersion;
    /**
     * Ranges from 0.7 to 1.0 across the rows.
     */
    private final float directivity;
    /**
     * Ranges from 20 to 65 across the rows.
     */
    private final float beamAngle;
    private final double apertureRadiusMetres;
    private final boolean subwoofer;
    private final boolean fullRange;
    private final boolean bassManaged;
    /**
     * Ranges from 22.0 for SUBWOOFER to 300.0 for PA_HORN.
     */
    private final double naturalCutoffHz;

    SpeakerAcoustics(String kindId, Dispersion dispersion, float directivity, float beamAngle,
                     double apertureRadiusMetres, boolean subwoofer, boolean fullRange,
                     boolean bassManaged, double naturalCutoffHz) {
        this.kindId = kindId;
        this.dispersion = dispersion;
        this.directivity = directivity;
        this.beamAngle = beamAngle;
        this.apertureRadiusMetres = apertureRadiusMetres;
        this.subwoofer = subwoofer;
        this.fullRange = fullRange;
        this.bassManaged = bassManaged;
        this.naturalCutoffHz = naturalCutoffHz;
    }

    public String kindId() {
        return kindId;
    }

    public Dispersion getDispersion() {
        return dispersion;
    }

    public float getDirectivity() {
        return directivity;
    }

    public float getBeamAngle() {
        return beamAngle;
    }

    public double getApertureRadiusMetres() {
        return apertureRadiusMetres;
    }

    public boolean isSubwoofer() {
        return subwoofer;
    }

    public boolean isFullRange() {
        return fullRange;
    }

    public boolean isBassManaged() {
        return bassManaged;
    }

    public double naturalCutoffHz() {
        return naturalCutoffHz;
    }

    /**
     * Declared after the constants, so values() is fully populated when this initialiser runs; the
     * map is immutable.
     */
    private static final Map<String, SpeakerAcoustics> BY_NAME = byName();

    private static Map<String, SpeakerAcoustics> byName() {
        Map<String, SpeakerAcoustics> out = new HashMap<>();
        for (SpeakerAcoustics kind : values()) {
            out.put(kind.name(), kind);
        }
        return Map.copyOf(out);
    }

    /**
     * The lookup is exact and case-sensitive on the constant name, so "SUBWOOFER" is found but
     * "home12" or "subwoofer" give null; the null check is needed because an immutable map throws
     * on a null key.
     */
    public static SpeakerAcoustics named(String name) {
        return name == null ? null : BY_NAME.get(name);
    }
}
