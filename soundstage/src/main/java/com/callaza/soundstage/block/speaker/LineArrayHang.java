/*
 * Geometry of a hanging line array, measured from the top element down. Elements are numbered from
 * 0 at the top, two to a section, and each section's splay step is split evenly between its two
 * elements. `joint` turns a point about one hinge into the frame of the element above, and
 * `elementToTop` chains these hinges up to the top frame. Pixel constants divided by 16 give block
 * units. Poses for all eight elements are built once at class load with full splay.
 */
package com.callaza.soundstage.block.speaker;

/**
 * Geometry of a hanging line array: a column of sections of {@link #ELEMENTS} elements each,
 * every element hinged to the one above and splayed a further step, so the column curves the way
 * a flown array does.
 */
public final class LineArrayHang {

    private LineArrayHang() {
    }

    /** Sections in the longest hang. */
    public static final int MAX_HANG = 4;

    /** Elements in one section. */
    public static final int ELEMENTS = 2;

    /** Height of one element slot, in pixels. */
    public static final float SLOT_PX = 8f;

    /** Splay step per section in degrees; deeper sections repeat the last one. */
    private static final float[] STEP_DEGREES = { 5f, 6f, 7f };

    // ── one element's faces and hinge, in pixels ───────────────

    public static final float SEAM_PX = 0.8f;

    public static final float ELEMENT_BOTTOM_PX = 8.4f;

    public static final float ELEMENT_TOP_PX = 15.6f;

    public static final float BOX_FRONT_PX = 2.6f;
    public static final float BOX_BACK_PX = 13.6f;

    public static final float BOX_BOTTOM_PX = 0.4f;
    public static final float BOX_TOP_PX = 15.6f;

    /** Height of the hinge an element turns about. */
    public static final float HINGE_Y_PX = 8f;

    /** Depth of the hinge an element turns about. */
    public static final float HINGE_Z_PX = 2.6f;

    /** Extra height on top of the first element. */
    public static final float BUMPER_RISE_PX = 1.78f;

    /** The splay step of section {@code index}, negative; the first section has none. */
    public static float stepDegrees(int index) {
        // Section 0 and negative indices have no step.
        if (index <= 0) {
            return 0f;
        }
        // Section 1 gives -5, 2 gives -6, 3 gives -7, and any deeper section repeats -7.
        return -STEP_DEGREES[Math.min(index, STEP_DEGREES.length) - 1];
    }

    /** A section's aim: the mean splay of its elements. */
    public static float sectionAimDegrees(int index) {
        // The index is clamped to 0..3 before picking its first element; section 1 covers elements
        // 2 and 3.
        int first = Math.max(0, Math.min(MAX_HANG - 1, index)) * ELEMENTS;
        float sum = 0f;
        for (int e = first; e < first + ELEMENTS; e++) {
            sum += elementSplayDegrees(e);
        }
        // Example for section 1: splays -2.5 and -5 average to -3.75.
        return sum / ELEMENTS;
    }

    /** The angle between one element and the element above: its section's step, shared between the elements. */
    public static float elementStepDegrees(int element) {
        if (element <= 0) {
            return 0f;
        }
        // `element / ELEMENTS` picks the section: elements 2 and 3 each get -5 / 2 = -2.5, while
        // element 1, in section 0, gets 0.
        return stepDegrees(element / ELEMENTS) / ELEMENTS;
    }

    /** This element's cumulative splay below the top. */
    public static float elementSplayDegrees(int element) {
        float splay = 0f;
        // Sums every step from element 1 down to this one; element 3 gives 0 - 2.5 - 2.5 = -5.
        for (int e = 1; e <= element; e++) {
            splay += elementStepDegrees(e);
        }
        return splay;
    }

    /** Section {@code index}'s origin carried up to the top frame, in block units. */
    public static double[] offset(int index, float splayScale) {
        return toTop(index, 0.0, 0.0, splayScale);
    }

    /** A point of section {@code index}'s first element carried up to the top frame. */
    public static double[] toTop(int index, double y, double z, float splayScale) {
        return elementToTop(Math.max(0, index) * ELEMENTS, y, z, splayScale);
    }

    /**
     * A point in an element's local frame, in block units, carried up through every hinge above
     * it into the top element's frame.
     */
    public static double[] elementToTop(int element, double y, double z, float splayScale) {
        double[] at = { y, z };
        // Walks from the element up to element 1, each joint moving the point one frame higher;
        // element 0 is already the top frame and is returned unchanged.
        for (int e = Math.max(0, element); e >= 1; e--) {
            at = joint(e, at[0], at[1], splayScale);
        }
        return at;
    }

    /** An element's offset and rotation in the hang. */
    public record Pose(float dy, float dz, float degrees) {}

    /**
     * Declared after `STEP_DEGREES`, so the array exists when the poses are built during class
     * initialisation.
     */
    private static final Pose[] POSES = buildPoses();

    private static Pose[] buildPoses() {
        Pose[] poses = new Pose[MAX_HANG * ELEMENTS];
        for (int e = 0; e < poses.length; e++) {
            // The element's origin in the top frame, at full splay.
            double[] origin = elementToTop(e, 0, 0, 1f);
            double a = Math.toRadians(elementSplayDegrees(e));
            double co = Math.cos(a), si = Math.sin(a);
            // The position of the element's block centre (0.5, 0.5) after rotation, minus 0.5, so
            // element 0 gets a zero offset.
            poses[e] = new Pose(
                (float) (origin[0] + 0.5 * co - 0.5 * si - 0.5),
                (float) (origin[1] + 0.5 * si + 0.5 * co - 0.5),
                elementSplayDegrees(e));
        }
        return poses;
    }

    /** An element's precomputed pose. */
    public static Pose pose(int element) {
        // Element numbers outside 0..7 are clamped to the nearest end.
        return POSES[Math.max(0, Math.min(POSES.length - 1, element))];
    }

    /** The farthest corner of section {@code index}'s elements from the block centre, in blocks. */
    public static double reachBlocks(int index) {
        double reach = 0;
        int first = Math.max(0, Math.min(MAX_HANG - 1, index)) * ELEMENTS;
        for (int e = first; e < first + ELEMENTS; e++) {
            // Only element 0 reaches up by the bumper rise.
            double top = BOX_TOP_PX / 16.0 + (e == 0 ? BUMPER_RISE_PX / 16.0 : 0.0);
            for (double y : new double[] { ELEMENT_BOTTOM_PX / 16.0, top }) {
                for (double z : new double[] { 0, 1 }) {
                    for (double x : new double[] { -0.5, 0.5 }) {
                        // Eight corners per element; x is not turned by the splay, so only y and z
                        // pass through the hinges.
                        double[] at = elementToTop(e, y, z, 1f);
                        // Distance from the block centre (0, 0.5, 0.5) in the top frame.
                        reach = Math.max(reach, Math.sqrt(x * x + (at[0] - 0.5) * (at[0] - 0.5) + (at[1] - 0.5) * (at[1] - 0.5)));
                    }
                }
            }
        }
        return reach;
    }

    /** Carries a point of an element into the frame of the element above, turning it about the hinge. */
    static double[] joint(int element, double y, double z, float splayScale) {
        // The hinge sits at 0.5 and 0.1625 blocks; subtracting a further 0.5 from y means that at
        // zero angle a point just drops by one 8-pixel slot, so each element hangs half a block
        // below the one above.
        double gy = HINGE_Y_PX / 16.0, gz = HINGE_Z_PX / 16.0;
        double vy = y - 0.5 - gy, vz = z - gz;
        // `splayScale` scales the step, so 0 folds the column straight and 1 gives the full curve.
        double a = Math.toRadians(elementStepDegrees(element) * splayScale);
        return new double[] {
            gy + vy * Math.cos(a) - vz * Math.sin(a),
            gz + vy * Math.sin(a) + vz * Math.cos(a) };
    }
}
