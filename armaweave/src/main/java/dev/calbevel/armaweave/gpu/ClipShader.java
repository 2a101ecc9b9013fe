/*
 * Packs a list of shape clips into a flat float array, one count vec4 followed by five vec4s per
 * shape, and supplies the GLSL that walks that array per pixel. pack lays the shapes out in order,
 * and put turns each clip's affine map into its inverse, shifted to the shape's centre and scaled
 * by the square root of the map's determinant. For each shape the shader maps the device point
 * through that shape's five vec4s and feeds the result to roundBox. It multiplies the clamped
 * coverages, so a roundBox value of 0 gives 0.5, −0.5 or below gives 1, and an index below zero
 * means no clip at all.
 */
package dev.calbevel.armaweave.gpu;

import dev.calbevel.armaweave.data.ClipShape;
import dev.calbevel.armaweave.host.RasterBackend;

import java.util.List;

/**
 * Device-space coverage for a chain of {@link RasterBackend.ShapeClip}s, and the packing of that chain into the vec4s
 * the shader reads. A pixel keeps only what every shape of the chain keeps, so the coverages multiply.
 */
public final class ClipShader {

    private ClipShader() {}

    /** Vec4s one shape takes. */
    public static final int VEC4S = 5;

    /** The chain starts with a vec4 holding its shape count; each shape then takes {@link #VEC4S} vec4s: the inverse map,
      * the offset and half-size, the fitted corners in two, and the corner radii. */
    public static final String GLSL =
        "float shapesCover(vec2 dev, int at) {\n" +
        "    if (at < 0) return 1.0;\n" +
        "    int n = int(shapeAt(at).x);\n" +
        "    float c = 1.0;\n" +
        "    for (int i = 0; i < n; i++) {\n" +
        "        int k = at + 1 + i * " + VEC4S + ";\n" +
        "        vec4 m = shapeAt(k), t = shapeAt(k + 1);\n" +
        "        vec2 p = vec2(m.x * dev.x + m.z * dev.y, m.y * dev.x + m.w * dev.y) + t.xy;\n" +
        "        c *= clamp(0.5 - roundBox(p, t.zw, shapeAt(k + 2), shapeAt(k + 3), shapeAt(k + 4)), 0.0, 1.0);\n" +
        "    }\n" +
        "    return c;\n" +
        "}\n";

    /** The whole chain as floats: one vec4 with the shape count, then {@link #VEC4S} vec4s per shape. */
    public static float[] pack(List<RasterBackend.ShapeClip> clips) {
        // Two clips give 4 + 2·5·4 = 44 floats. The shader's vec4 index at + 1 + i·5 lines up with
        // the float offset 4 + i·20 used here, and the array starts zeroed.
        float[] out = new float[4 + clips.size() * VEC4S * 4];
        out[0] = clips.size();
        int at = 4;
        for (RasterBackend.ShapeClip c : clips) { put(c, out, at); at += VEC4S * 4; }
        return out;
    }

    /**
     * One shape: the inverse of the clip's map, the offset to the shape's centre, its half-size, the fitted corners and
     * the corner radii. All but the radii are scaled by the root of the map's determinant, so distances stay in device
     * pixels.
     **/
    private static void put(RasterBackend.ShapeClip c, float[] out, int at) {
        float[] m = c.map();
        ClipShape s = c.shape();
        // A singular transform has no inverse: the shape gets a negative half-size instead.
        // The guard also keeps a NaN out of the shader.
        double det = (double) m[0] * m[3] - (double) m[1] * m[2];
        // Only the half-size is written on this path; the map, offset, corners and radii keep the
        // zeros of pack's new array.
        if (det == 0.0 || Double.isNaN(det)) { out[at + 6] = -1f; out[at + 7] = -1f; return; }
        // With a uniform scale of 2 the determinant is 4 and k is 2, so the inverse's 1/2 is
        // scaled back to 1 and one unit of p stays one device pixel.
        double k = Math.sqrt(Math.abs(det));
        // Inverse of the 2×2 part, reading the map as x' = m0·x + m2·y + m4 and y' = m1·x + m3·y +
        // m5, which matches how the shader applies these four values.
        double ia =  m[3] / det, ib = -m[1] / det, ic = -m[2] / det, id =  m[0] / det;
        double cx = s.x() + s.w() / 2.0, cy = s.y() + s.h() / 2.0;
        out[at]     = (float) (k * ia);
        out[at + 1] = (float) (k * ib);
        out[at + 2] = (float) (k * ic);
        out[at + 3] = (float) (k * id);
        // This is the inverse-mapped translation minus the shape's centre, both scaled by k. For
        // an identity map moved by (10, 20) and a 4×2 shape at the origin it gives (−12, −21), so
        // device point (12, 21) lands on p = (0, 0).
        out[at + 4] = (float) (-k * (ia * m[4] + ic * m[5]) - k * cx);
        out[at + 5] = (float) (-k * (ib * m[4] + id * m[5]) - k * cy);
        out[at + 6] = (float) (k * s.w() / 2.0);
        out[at + 7] = (float) (k * s.h() / 2.0);
        float[] xy = s.fitted();
        for (int i = 0; i < 8; i++) out[at + 8 + i] = (float) (k * xy[i]);
        // Radii are not scaled by k; a shape without corners gets 1 for each of its four.
        for (int i = 0; i < 4; i++) out[at + 16 + i] = s.corners() == null ? 1f : s.corners()[i];
    }
}
