/*
 * Holds a sound source's falloff, size and cone settings, cleaned on construction so every
 * instance carries only bounded, non-NaN values. The compact constructor and matches share the
 * same private normalizers, so matches can compare raw input with a stored instance without first
 * building one. The same* methods compare only their named group of fields, for callers that react
 * to a change in one group.
 */
package com.callaza.soundstage.core.acoustics;

/** A source's emission properties: falloff, size and cone, normalized on construction. */
public record SourceProperties(Falloff falloff, float range, float referenceDistance, float exponent,
        float radius, float dirX, float dirY, float dirZ, float coneInner, float coneOuter,
        float coneOuterGain, float coneOuterGainHf) {

    public enum Falloff {
        LINEAR, EXPONENT
    }

    /**
     * Each parameter is normalized before the fields are assigned; range comes first because the
     * reference distance is capped by the normalized range.
     */
    public SourceProperties {
        falloff = falloffOf(falloff);
        range = atLeastZero(range, 0F);
        // Example: range -5 becomes 0, so a reference distance of 3 also becomes 0.
        referenceDistance = referenceOf(referenceDistance, range);
        exponent = (float) exponentOf(exponent);
        radius = atLeastZero(radius, 0F);
        // One non-finite component zeroes all three, so a partly valid direction is never kept.
        boolean aimed = finite(dirX, dirY, dirZ);
        dirX = direction(dirX, aimed);
        dirY = direction(dirY, aimed);
        dirZ = direction(dirZ, aimed);
        // Cone angles are held to 0..360 degrees and cone gains to 0..1; NaN takes the upper
        // bound.
        coneInner = between(coneInner, 360F, 360F);
        coneOuter = between(coneOuter, 360F, 360F);
        coneOuterGain = between(coneOuterGain, 1F, 1F);
        coneOuterGainHf = between(coneOuterGainHf, 1F, 1F);
    }

    /**
     * Linear falloff over the given range, zero reference distance and radius, no direction, full
     * 360-degree cone and unity outer gains.
     */
    public static SourceProperties vanilla(float range) {
        return new SourceProperties(Falloff.LINEAR, range, 0F, 1F,
                0F, 0F, 0F, 0F,
                360F, 360F, 1F, 1F);
    }

    /** Whether two sets have the same falloff model, range, reference distance and exponent. */
    public boolean sameFalloff(SourceProperties other) {
        return other != null && falloff == other.falloff && range == other.range
                && referenceDistance == other.referenceDistance && exponent == other.exponent;
    }

    /** Whether two sets give the source the same radius. */
    public boolean sameRadius(SourceProperties other) {
        return other != null && radius == other.radius;
    }

    /** Whether two sets have the same direction, cone angles and outer gain. */
    public boolean sameCone(SourceProperties other) {
        // The outer high-frequency gain is left to sameConeHf.
        return other != null && dirX == other.dirX && dirY == other.dirY && dirZ == other.dirZ
                && coneInner == other.coneInner && coneOuter == other.coneOuter
                && coneOuterGain == other.coneOuterGain;
    }

    /** Whether two sets have the same outer high-frequency gain. */
    public boolean sameConeHf(SourceProperties other) {
        return other != null && coneOuterGainHf == other.coneOuterGainHf;
    }

    /** Whether this set equals the given raw values once they are normalized the same way. */
    public boolean matches(Falloff falloff, float range, float referenceDistance, float exponent, float radius,
            float dirX, float dirY, float dirZ, float coneInner, float coneOuter, float coneOuterGain,
            float coneOuterGainHf) {
        // The range is normalized first, as in the constructor, because the reference distance is
        // checked against the normalized range.
        float cutRange = atLeastZero(range, 0F);
        boolean aimed = finite(dirX, dirY, dirZ);

        return this.falloff == falloffOf(falloff) && this.range == cutRange
                && this.referenceDistance == referenceOf(referenceDistance, cutRange)
                && this.exponent == (float) exponentOf(exponent) && this.radius == atLeastZero(radius, 0F)
                && this.dirX == direction(dirX, aimed) && this.dirY == direction(dirY, aimed)
                && this.dirZ == direction(dirZ, aimed)
                && this.coneInner == between(coneInner, 360F, 360F)
                && this.coneOuter == between(coneOuter, 360F, 360F)
                && this.coneOuterGain == between(coneOuterGain, 1F, 1F)
                && this.coneOuterGainHf == between(coneOuterGainHf, 1F, 1F);
    }

    private static Falloff falloffOf(Falloff falloff) {
        return falloff == null ? Falloff.LINEAR : falloff;
    }

    /** The reference distance, non-negative and no greater than the range. */
    private static float referenceOf(float referenceDistance, float cutRange) {
        return Math.min(atLeastZero(referenceDistance, 0F), cutRange);
    }

    /** The exponent held to 0..Float.MAX_VALUE; NaN becomes 1. */
    static double exponentOf(double exponent) {
        if (Double.isNaN(exponent)) {
            return 1D;
        }

        // The upper bound keeps the later cast to float finite; an infinite exponent becomes
        // Float.MAX_VALUE.
        return Math.max(0D, Math.min(exponent, Float.MAX_VALUE));
    }

    private static boolean finite(float x, float y, float z) {
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z);
    }

    /** A direction with any non-finite component becomes zero; adding 0 turns -0 into +0. */
    private static float direction(float value, boolean aimed) {
        // Record equality compares float components as Float.compare does, which tells -0 from +0,
        // so this normalization keeps equal directions equal.
        return aimed ? value + 0F : 0F;
    }

    /** The value held to 0..Float.MAX_VALUE; NaN becomes the fallback. */
    private static float atLeastZero(float value, float fallback) {
        if (Float.isNaN(value)) {
            return fallback;
        }

        return Math.max(0F, Math.min(value, Float.MAX_VALUE));
    }

    /** The value held to 0..max; NaN becomes the fallback. */
    private static float between(float value, float max, float fallback) {
        if (Float.isNaN(value)) {
            return fallback;
        }

        return Math.max(0F, Math.min(value, max));
    }
}
