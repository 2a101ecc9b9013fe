/*
 * Packs a measured source placement into one int and reads it back. Bits 0-5 hold the bordering
 * planes in Plane ordinal order, bit 6 the blocked port and bit 7 the measured flag. Bits 8-15
 * hold coverage and bits 16-23 clearance, each as a 0-255 byte. Plane masks are OR-ed from
 * adjacent blocks, trimmed of the firing plane or of facing pairs, and then packed. Readers use
 * the accessors or unpack into Measured. Zero means no measurement, and frontWeight(int) reads a
 * zero value as no weight.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * A source's placement, packed into one int: which planes border it, how covered its front is and
 * how clear, and whether its port is blocked. {@link Usual#FREE} and {@link Usual#WALL} are presets -
 * adjacent blocks fill their own planes in through {@link #combinePlanes}.
 */
public final class Placement {
    private Placement() {}
    /**
     * The ordinal fixes each plane's bit: DOWN is 1, UP 2, NORTH 4 and so on to EAST at 32, so
     * reordering the constants changes every packed value.
     */
    public enum Plane {
        DOWN(true), UP(true), NORTH(false), SOUTH(false), WEST(false), EAST(false);
        private final boolean floorLike;
        Plane(boolean floorLike) { this.floorLike = floorLike; }
        public int bit() { return 1 << ordinal(); }
        public boolean floorLike() { return floorLike; }
        public boolean wall() { return !floorLike; }
    }
    public static final int PLANES_MASK = 0x3F;
    /**
     * This mask is 0x03 and the wall mask is 0x3C, so together they split the six plane bits with
     * no overlap.
     */
    public static final int FLOOR_CEILING_MASK = Plane.DOWN.bit() | Plane.UP.bit();
    public static final int WALL_MASK = Plane.NORTH.bit() | Plane.SOUTH.bit() | Plane.WEST.bit() | Plane.EAST.bit();
    public static final int PORT_BIT = 1 << 6;
    public static final int MEASURED_BIT = 1 << 7;
    public static final int COVERAGE_SHIFT = 8;
    public static final int CLEARANCE_SHIFT = 16;
    public static final int VALID_MASK = PLANES_MASK | MEASURED_BIT | PORT_BIT
            | (0xFF << COVERAGE_SHIFT) | (0xFF << CLEARANCE_SHIFT);
    /** True iff {@code packed} carries an actually measured source (as opposed to no data at all). */
    public static boolean measured(int packed) { return (packed & MEASURED_BIT) != 0; }
    /**
     * Only two shapes pass: the all-zero value, or a value with the measured bit set and nothing
     * above bit 23. Data without the measured bit fails.
     */
    public static boolean valid(int packed) {
        return packed == 0 || ((packed & MEASURED_BIT) != 0 && (packed & ~VALID_MASK) == 0);
    }
    /**
     * Unmeasured input becomes 0 whatever else it carries, while measured input keeps only the
     * bits VALID_MASK covers.
     */
    public static int sanitize(int packed) {
        return (packed & MEASURED_BIT) == 0 ? 0 : packed & VALID_MASK;
    }
    public static final int UNMEASURED = 0;
    public static int combinePlanes(int existingPlanes, int blockPlaneMask) {
        return (existingPlanes | blockPlaneMask) & PLANES_MASK;
    }
    public static int combinePlanes(int... blockPlaneMasks) {
        if (blockPlaneMasks == null) return 0;
        int combined = 0;
        for (int mask : blockPlaneMasks) combined |= mask;
        return combined & PLANES_MASK;
    }
    /**
     * Drops each facing pair whose two planes are both set, unless the pair holds the firing
     * plane. NORTH|SOUTH|DOWN with no firing plane gives DOWN; with NORTH firing it stays as it
     * is.
     */
    public static int withoutNicheSides(int planes, Plane firingPlane) {
        int out = planes & PLANES_MASK;
        for (int pair : OPPOSITE_PAIRS) {
            if ((firingPlane == null || (pair & firingPlane.bit()) == 0) && (out & pair) == pair) {
                out &= ~pair;
            }
        }
        return out;
    }
    private static final int[] OPPOSITE_PAIRS = {
            Plane.DOWN.bit() | Plane.UP.bit(),
            Plane.NORTH.bit() | Plane.SOUTH.bit(),
            Plane.WEST.bit() | Plane.EAST.bit()
    };
    public static int excludeFiring(int planes, Plane firingPlane) {
        int masked = planes & PLANES_MASK;
        return firingPlane == null ? masked : masked & ~firingPlane.bit();
    }
    public static int floorLikeCount(int planes) {
        return Integer.bitCount(planes & FLOOR_CEILING_MASK);
    }
    public static int wallCount(int planes) {
        return Integer.bitCount(planes & WALL_MASK);
    }
    /**
     * The measured bit is always set, so even an empty placement packs to a nonzero value.
     * Fractions are clamped and then rounded: coverage 0.5 becomes 128, which reads back as about
     * 0.502, so a round trip is close but not exact.
     */
    public static int pack(int planes, double coverage, double clearance, boolean portBlocked) {
        int p = planes & PLANES_MASK;
        int cov = toByte(coverage);
        int clr = toByte(clearance);
        return MEASURED_BIT | p | (portBlocked ? PORT_BIT : 0) | (cov << COVERAGE_SHIFT) | (clr << CLEARANCE_SHIFT);
    }
    public static int pack(int[] blockPlaneMasks, Plane firingPlane, double coverage, double clearance, boolean portBlocked) {
        int planes = excludeFiring(combinePlanes(blockPlaneMasks), firingPlane);
        return pack(planes, coverage, clearance, portBlocked);
    }
    public static Measured unpack(int packed) {
        return new Measured(planesMask(packed), coverage(packed), clearance(packed), portBlocked(packed));
    }
    public static int planesMask(int packed) { return packed & PLANES_MASK; }
    public static boolean hasPlane(int packed, Plane plane) { return (packed & plane.bit()) != 0; }
    public static int floorLike(int packed) { return floorLikeCount(packed); }
    public static int walls(int packed) { return wallCount(packed); }
    public static int coverageByte(int packed) { return (packed >>> COVERAGE_SHIFT) & 0xFF; }
    public static int clearanceByte(int packed) { return (packed >>> CLEARANCE_SHIFT) & 0xFF; }
    public static double coverage(int packed) { return coverageByte(packed) / 255.0; }
    public static double clearance(int packed) { return clearanceByte(packed) / 255.0; }
    public static boolean portBlocked(int packed) { return (packed & PORT_BIT) != 0; }
    public static double frontWeight(double coverage, double clearance) { return clamp01(coverage) * clamp01(clearance); }
    /**
     * Unmeasured values weigh 0 whatever coverage or clearance bits they carry.
     */
    public static double frontWeight(int packed) { return measured(packed) ? frontWeight(coverage(packed), clearance(packed)) : 0.0; }
    /**
     * NaN and values at or below 0 give 0; values above 1 give 1.
     */
    static double clamp01(double value) { return (Double.isNaN(value) || value <= 0) ? 0 : Math.min(1, value); }
    private static int toByte(double value) { return (int) Math.round(clamp01(value) * 255.0); }
    /**
     * The compact constructor normalises its inputs, so a record always holds six-bit planes and
     * unit-range fractions; pack() quantises them to bytes again.
     */
    public static record Measured(int planes, double coverage, double clearance, boolean portBlocked) {
        public Measured {
            planes &= PLANES_MASK;
            coverage = clamp01(coverage);
            clearance = clamp01(clearance);
        }
        public int floorLike() { return floorLikeCount(planes); }
        public int walls() { return wallCount(planes); }
        public boolean has(Plane plane) { return (planes & plane.bit()) != 0; }
        public int pack() { return Placement.pack(planes, coverage, clearance, portBlocked); }
    }
    /**
     * Preset counts of the floor-like planes and walls that border a source in each usual spot.
     */
    public static enum Usual {
        FREE(0, 0),
        FLOOR(1, 0),
        CEILING(1, 0),
        WALL(0, 1);
        public final int floorLike;
        public final int walls;
        Usual(int floorLike, int walls) { this.floorLike = floorLike; this.walls = walls; }
    }
}
