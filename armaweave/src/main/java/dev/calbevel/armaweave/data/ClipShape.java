/*
 * Holds a clip box and its per-corner radii, compares them by value, and can scale the radii so
 * that they fit the box.
 */
package dev.calbevel.armaweave.data;

/// The geometry of one clipping link: the box and the four corner
/// radii (top-left, top-right, bottom-right, bottom-left).
/// `corners` and `inset`, when present, are resolved through
/// `CornerGeometry.nearXY` before the radii are fitted.
public record ClipShape(float x, float y, float w, float h,
                        float[] rx, float[] ry, float[] corners, float[] inset) implements Data {

    /**
     * Every rect() shares this zero array. fitted() only reads it and returns a new array.
     */
    private static final float[] SQUARE = new float[4];

    /// A square-cornered clip.
    public static ClipShape rect(float x, float y, float w, float h) {
        return new ClipShape(x, y, w, h, SQUARE, SQUARE, null, null);
    }

    /// Structural: arrays are compared by value, not by identity.
    @Override

    public boolean equals(Object o) {
        return o instanceof ClipShape c && Float.compare(c.x, x) == 0 && Float.compare(c.y, y) == 0
            && Float.compare(c.w, w) == 0 && Float.compare(c.h, h) == 0
            && java.util.Arrays.equals(c.rx, rx) && java.util.Arrays.equals(c.ry, ry)
            && java.util.Arrays.equals(c.corners, corners) && java.util.Arrays.equals(c.inset, inset);
    }

    @Override

    public int hashCode() {
        int hash = Float.hashCode(x) * 31 + Float.hashCode(y);
        hash = hash * 31 + Float.hashCode(w);
        hash = hash * 31 + Float.hashCode(h);
        hash = hash * 31 + java.util.Arrays.hashCode(rx);
        hash = hash * 31 + java.util.Arrays.hashCode(ry);
        // The hash of corners is weighted by 7 before inset is added.
        return hash * 31 + java.util.Arrays.hashCode(corners) * 7 + java.util.Arrays.hashCode(inset);
    }

    @Override

    public String toString() {
        // corners and inset are printed only when corners is non-null.
        return "ClipShape[" + x + ", " + y + ", " + w + ", " + h + ", rx=" + java.util.Arrays.toString(rx) + ", ry="
            + java.util.Arrays.toString(ry)
            + (corners == null ? "" : ", corners=" + java.util.Arrays.toString(corners) + ", inset=" + java.util.Arrays.toString(inset))
            + "]";
    }

    /// The radii scaled down alike so that adjacent corners fit the box:
    /// `[rx0,rx1,rx2,rx3, ry0,ry1,ry2,ry3]`.
    public float[] fitted() {
        float[] a = rx;
        float[] b = ry;
        if (corners != null) {
            // nearXY returns eight values: the four x radii followed by the four y radii.
            float[] xy = dev.calbevel.armaweave.page.CornerGeometry.nearXY(rx, ry, corners, inset);
            a = java.util.Arrays.copyOfRange(xy, 0, 4);
            b = java.util.Arrays.copyOfRange(xy, 4, 8);
        }
        // A single factor scales all the radii, so the corner shapes keep their proportions.
        float f = 1;
        // The top corners (0, 1) and bottom corners (3, 2) must fit the width, and the left (0, 3)
        // and right (1, 2) corners must fit the height. For example, with w=100, rx0=80 and
        // rx1=40, f becomes 100/120 ≈ 0.833.
        if (a[0] + a[1] > w) {
            f = Math.min(f, w / (a[0] + a[1]));
        }
        if (a[3] + a[2] > w) {
            f = Math.min(f, w / (a[3] + a[2]));
        }
        if (b[0] + b[3] > h) {
            f = Math.min(f, h / (b[0] + b[3]));
        }
        if (b[1] + b[2] > h) {
            f = Math.min(f, h / (b[1] + b[2]));
        }
        // A negative width or height would make f negative. Clamping it to 0 turns every radius
        // into 0.
        f = Math.max(0, f);
        // A fresh array is built, so rx, ry and the nearXY result are never changed.
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            out[i] = a[i] * f;
            out[i + 4] = b[i] * f;
        }
        return out;
    }
}
