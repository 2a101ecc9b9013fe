/*
 * The vertex helpers the speaker, receiver and woofer geometry is built from: boxes, quads, discs,
 * annuli, cylinder shells, surfaces of revolution and beams, each emitted as quads with a colour, a
 * normal, a light and an overlay. Round shapes lie in the xy plane around the z axis; a facing or
 * side of 1 turns their face toward +z, -1 toward -z. Coordinates are in blocks, except emitBoxUnits,
 * which takes sixteenths (model pixels) about the block centre, as CabinetRenderer.at reads them. The
 * overlay's u channel also carries a displacement weight (weightOverlay) that StaticMesh reads back
 * when it bakes a deforming mesh.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Static geometry emitters. */
public final class Mesh {

    /** Segments of a full circle. */
    private static final int ROUND_SEGMENTS = 24;
    /** The exponent of the rounded-square outline: a superellipse of degree 4. */
    private static final float ROUNDNESS = 0.5f;

    /** A point in the xy plane. */
    public record Point2(float x, float y) {
    }

    private Mesh() {
    }

    // ------------------------------------------------------------------ vertices

    /** One vertex with an RGB tint and alpha, texture coordinates and a normal. */
    public static void addTintedVertex(VertexConsumer c, PoseStack.Pose pose, float x, float y, float z,
                                       float u, float v, int rgb, int alpha,
                                       float nx, float ny, float nz, int light, int overlay) {
        c.addVertex(pose.pose(), x, y, z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light);
        applyNormal(c, pose, nx, ny, nz);
    }

    /** Sets the normal of the vertex just added, turned by the pose. */
    public static void applyNormal(VertexConsumer c, PoseStack.Pose pose, float nx, float ny, float nz) {
        c.setNormal(pose, nx, ny, nz);
    }

    /** The overlay that carries a displacement weight (0 to 1) in its u channel. */
    public static int weightOverlay(float weight) {
        return Math.round(Math.max(0f, Math.min(1f, weight)) * 255f);
    }

    // ------------------------------------------------------------------ flat shapes

    /** A quad through four corners, in the order given, with one normal. */
    public static void emitQuad(PoseStack.Pose pose, VertexConsumer c,
                                float ax, float ay, float az, float bx, float by, float bz,
                                float cx, float cy, float cz, float dx, float dy, float dz,
                                int rgb, int alpha, float nx, float ny, float nz, int light, int overlay) {
        addTintedVertex(c, pose, ax, ay, az, 0f, 1f, rgb, alpha, nx, ny, nz, light, overlay);
        addTintedVertex(c, pose, bx, by, bz, 0f, 0f, rgb, alpha, nx, ny, nz, light, overlay);
        addTintedVertex(c, pose, cx, cy, cz, 1f, 0f, rgb, alpha, nx, ny, nz, light, overlay);
        addTintedVertex(c, pose, dx, dy, dz, 1f, 1f, rgb, alpha, nx, ny, nz, light, overlay);
    }

    /**
     * Whether the quad a-b-c-d winds counter-clockwise seen from the side the normal points to,
     * which is the side it shows.
     */
    public static boolean windsWith(float ax, float ay, float az, float bx, float by, float bz,
                                    float cx, float cy, float cz, float dx, float dy, float dz,
                                    float nx, float ny, float nz) {
        // The diagonals' cross product is the quad's area normal, even for a bent quad.
        float ux = cx - ax, uy = cy - ay, uz = cz - az;
        float vx = dx - bx, vy = dy - by, vz = dz - bz;
        float qx = uy * vz - uz * vy;
        float qy = uz * vx - ux * vz;
        float qz = ux * vy - uy * vx;
        return qx * nx + qy * ny + qz * nz > 0f;
    }

    /** A quad that shows on the side its normal points to, whatever order its corners come in. */
    private static void facingQuad(PoseStack.Pose pose, VertexConsumer c,
                                   float ax, float ay, float az, float bx, float by, float bz,
                                   float cx, float cy, float cz, float dx, float dy, float dz,
                                   int rgb, int alpha, float nx, float ny, float nz, int light, int overlay) {
        if (windsWith(ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, nx, ny, nz)) {
            emitQuad(pose, c, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, rgb, alpha, nx, ny, nz, light, overlay);
        } else {
            emitQuad(pose, c, dx, dy, dz, cx, cy, cz, bx, by, bz, ax, ay, az, rgb, alpha, nx, ny, nz, light, overlay);
        }
    }

    /** An opaque box between two corners, in blocks, each face lit along its outward normal. */
    public static void emitBox(PoseStack.Pose pose, VertexConsumer c, float x0, float y0, float z0,
                               float x1, float y1, float z1, int rgb, int light, int overlay) {
        float ax = Math.min(x0, x1), bx = Math.max(x0, x1);
        float ay = Math.min(y0, y1), by = Math.max(y0, y1);
        float az = Math.min(z0, z1), bz = Math.max(z0, z1);
        facingQuad(pose, c, ax, ay, az, ax, by, az, bx, by, az, bx, ay, az, rgb, 255, 0f, 0f, -1f, light, overlay);
        facingQuad(pose, c, ax, ay, bz, bx, ay, bz, bx, by, bz, ax, by, bz, rgb, 255, 0f, 0f, 1f, light, overlay);
        facingQuad(pose, c, ax, ay, az, ax, ay, bz, ax, by, bz, ax, by, az, rgb, 255, -1f, 0f, 0f, light, overlay);
        facingQuad(pose, c, bx, ay, az, bx, by, az, bx, by, bz, bx, ay, bz, rgb, 255, 1f, 0f, 0f, light, overlay);
        facingQuad(pose, c, ax, ay, az, bx, ay, az, bx, ay, bz, ax, ay, bz, rgb, 255, 0f, -1f, 0f, light, overlay);
        facingQuad(pose, c, ax, by, az, ax, by, bz, bx, by, bz, bx, by, az, rgb, 255, 0f, 1f, 0f, light, overlay);
    }

    /** {@link #emitBox} with its corners in sixteenths of a block about the block centre (8 is 0). */
    public static void emitBoxUnits(PoseStack.Pose pose, VertexConsumer c, float x0, float y0, float z0,
                                    float x1, float y1, float z1, int rgb, int light, int overlay) {
        emitBox(pose, c, CabinetRenderer.at(x0), CabinetRenderer.at(y0), CabinetRenderer.at(z0), CabinetRenderer.at(x1),
                CabinetRenderer.at(y1), CabinetRenderer.at(z1), rgb, light, overlay);
    }

    // ------------------------------------------------------------------ round shapes

    /** A disc of radius r centred on (cx, cy) at depth z, facing +z or -z. */
    public static void emitOffsetDisc(PoseStack.Pose pose, VertexConsumer c, float cx, float cy, float r, float z,
                                      int rgb, float facing, int light, int overlay) {
        float nz = Math.signum(facing) == 0 ? 1f : Math.signum(facing);
        for (int i = 0; i < ROUND_SEGMENTS; i++) {
            double a0 = 2 * Math.PI * i / ROUND_SEGMENTS, a1 = 2 * Math.PI * (i + 1) / ROUND_SEGMENTS;
            float x0 = cx + (float) Math.cos(a0) * r, y0 = cy + (float) Math.sin(a0) * r;
            float x1 = cx + (float) Math.cos(a1) * r, y1 = cy + (float) Math.sin(a1) * r;
            // One triangle as a quad whose last corner repeats the centre.
            facingQuad(pose, c, cx, cy, z, x0, y0, z, x1, y1, z, cx, cy, z, rgb, 255, 0f, 0f, nz, light, overlay);
        }
    }

    /** A flat ring between two radii around the z axis at depth z, facing +z or -z. */
    public static void emitAnnulus(PoseStack.Pose pose, VertexConsumer c, float inner, float outer, float z,
                                   int rgb, float facing, int light, int overlay) {
        float nz = facing < 0 ? -1f : 1f;
        for (int i = 0; i < ROUND_SEGMENTS; i++) {
            double a0 = 2 * Math.PI * i / ROUND_SEGMENTS, a1 = 2 * Math.PI * (i + 1) / ROUND_SEGMENTS;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            facingQuad(pose, c, c0 * inner, s0 * inner, z, c0 * outer, s0 * outer, z,
                    c1 * outer, s1 * outer, z, c1 * inner, s1 * inner, z, rgb, 255, 0f, 0f, nz, light, overlay);
        }
    }

    /** The point at an angle on a rounded square of half-width {@code half}. */
    public static Point2 roundedPoint(float angle, float half) {
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        return new Point2(half * Math.signum(cos) * (float) Math.pow(Math.abs(cos), ROUNDNESS),
                half * Math.signum(sin) * (float) Math.pow(Math.abs(sin), ROUNDNESS));
    }

    /** {@link #roundedPoint} on the unit rounded square. */
    public static Point2 unitRoundedPoint(float angle) {
        return roundedPoint(angle, 1f);
    }

    /** A flat ring between two rounded squares around the z axis at depth z, facing +z or -z. */
    public static void renderRoundedAnnulus(PoseStack.Pose pose, VertexConsumer c, float inner, float outer, float z,
                                            int rgb, float facing, int light, int overlay) {
        float nz = facing < 0 ? -1f : 1f;
        int segments = ROUND_SEGMENTS * 2;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (2 * Math.PI * i / segments), a1 = (float) (2 * Math.PI * (i + 1) / segments);
            Point2 i0 = roundedPoint(a0, inner), o0 = roundedPoint(a0, outer);
            Point2 i1 = roundedPoint(a1, inner), o1 = roundedPoint(a1, outer);
            facingQuad(pose, c, i0.x(), i0.y(), z, o0.x(), o0.y(), z, o1.x(), o1.y(), z, i1.x(), i1.y(), z,
                    rgb, 255, 0f, 0f, nz, light, overlay);
        }
    }

    /** The outside of a cylinder of radius r around the z axis, from z0 to z1. */
    public static void emitCylinderShell(PoseStack.Pose pose, VertexConsumer c, float r, float z0, float z1,
                                         int rgb, int light, int overlay) {
        emitOffsetCylinderShell(pose, c, 0f, 0f, r, z0, z1, rgb, light, overlay);
    }

    /** The outside of a cylinder of radius r around an axis through (cx, cy), from z0 to z1. */
    public static void emitOffsetCylinderShell(PoseStack.Pose pose, VertexConsumer c, float cx, float cy, float r,
                                               float z0, float z1, int rgb, int light, int overlay) {
        for (int i = 0; i < ROUND_SEGMENTS; i++) {
            double a0 = 2 * Math.PI * i / ROUND_SEGMENTS, a1 = 2 * Math.PI * (i + 1) / ROUND_SEGMENTS;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float nx = (c0 + c1) * 0.5f, ny = (s0 + s1) * 0.5f;
            facingQuad(pose, c, cx + c0 * r, cy + s0 * r, z0, cx + c0 * r, cy + s0 * r, z1,
                    cx + c1 * r, cy + s1 * r, z1, cx + c1 * r, cy + s1 * r, z0, rgb, 255, nx, ny, 0f, light, overlay);
        }
    }

    /**
     * A surface of revolution through profile stations (radius, depth), each with the slope dz/dr
     * there, shifted by zOffset and facing the side given (1 toward +z). Each station has its own
     * colour, or rgb where colours is null, and its own overlay.
     */
    public static void emitRevolvedSurface(PoseStack.Pose pose, VertexConsumer c, float[] radii, float[] depths,
                                           float[] slopes, float zOffset, float side, int steps, int rgb,
                                           int[] colours, int light, int[] overlays) {
        float sign = side < 0 ? -1f : 1f;
        for (int k = 0; k < steps; k++) {
            double a0 = 2 * Math.PI * k / steps, a1 = 2 * Math.PI * (k + 1) / steps;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            for (int i = 0; i + 1 < radii.length; i++) {
                boolean ccw = ringWinds(radii, depths, slopes, zOffset, i, c0, s0, c1, s1, sign);
                float ca = ccw ? c0 : c1, sa = ccw ? s0 : s1, cb = ccw ? c1 : c0, sb = ccw ? s1 : s0;
                ringVertex(pose, c, radii[i], depths[i] + zOffset, slopes[i], ca, sa, sign, colour(colours, rgb, i), light, overlays[i]);
                ringVertex(pose, c, radii[i + 1], depths[i + 1] + zOffset, slopes[i + 1], ca, sa, sign, colour(colours, rgb, i + 1), light, overlays[i + 1]);
                ringVertex(pose, c, radii[i + 1], depths[i + 1] + zOffset, slopes[i + 1], cb, sb, sign, colour(colours, rgb, i + 1), light, overlays[i + 1]);
                ringVertex(pose, c, radii[i], depths[i] + zOffset, slopes[i], cb, sb, sign, colour(colours, rgb, i), light, overlays[i]);
            }
        }
    }

    /** {@link #emitRevolvedSurface} in one colour. */
    public static void emitRevolvedSurface(PoseStack.Pose pose, VertexConsumer c, float[] radii, float[] depths,
                                           float[] slopes, float zOffset, float side, int steps, int rgb,
                                           int light, int[] overlays) {
        emitRevolvedSurface(pose, c, radii, depths, slopes, zOffset, side, steps, rgb, null, light, overlays);
    }

    private static int colour(int[] colours, int rgb, int i) {
        return colours == null ? rgb : colours[i];
    }

    /** Whether the ring quad between stations i and i + 1 winds toward the side its normals face. */
    private static boolean ringWinds(float[] radii, float[] depths, float[] slopes, float zOffset, int i,
                                     float c0, float s0, float c1, float s1, float side) {
        float cm = (c0 + c1) * 0.5f, sm = (s0 + s1) * 0.5f;
        float nr = 0f, nz = 0f;
        for (int j = i; j <= i + 1; j++) {
            float len = (float) Math.sqrt(slopes[j] * slopes[j] + 1f);
            nr += -slopes[j] / len * side;
            nz += side / len;
        }
        float za = depths[i] + zOffset, zb = depths[i + 1] + zOffset;
        return windsWith(c0 * radii[i], s0 * radii[i], za, c0 * radii[i + 1], s0 * radii[i + 1], zb,
                c1 * radii[i + 1], s1 * radii[i + 1], zb, c1 * radii[i], s1 * radii[i], za, cm * nr, sm * nr, nz);
    }

    /** One vertex of a revolved surface; its normal is the profile's, (-slope along the radius, 1), times the side. */
    private static void ringVertex(PoseStack.Pose pose, VertexConsumer c, float r, float z, float slope,
                                   float cos, float sin, float side, int rgb, int light, int overlay) {
        float len = (float) Math.sqrt(slope * slope + 1f);
        float nr = -slope / len * side;
        addTintedVertex(c, pose, cos * r, sin * r, z, 0f, 0f, rgb, 255, cos * nr, sin * nr, side / len, light, overlay);
    }

    /** A tube through profile stations (radius, depth), its normals facing outward from the axis. */
    public static void emitCircularSurface(PoseStack.Pose pose, VertexConsumer c, float[] radii, float[] depths,
                                           int rgb, int alpha, int light, int overlay) {
        for (int k = 0; k < ROUND_SEGMENTS; k++) {
            double a0 = 2 * Math.PI * k / ROUND_SEGMENTS, a1 = 2 * Math.PI * (k + 1) / ROUND_SEGMENTS;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            for (int i = 0; i + 1 < radii.length; i++) {
                float dr = radii[i + 1] - radii[i], dz = depths[i + 1] - depths[i];
                float len = (float) Math.sqrt(dr * dr + dz * dz);
                // The profile's outward normal in the radial plane: (dz, -dr) turned to face away from the axis.
                float nr = len == 0f ? 1f : Math.abs(dz) / len;
                float nz = len == 0f ? 0f : -dr / len * Math.signum(dz == 0f ? 1f : dz);
                float nx = (c0 + c1) * 0.5f * nr, ny = (s0 + s1) * 0.5f * nr;
                facingQuad(pose, c, c0 * radii[i], s0 * radii[i], depths[i], c0 * radii[i + 1], s0 * radii[i + 1], depths[i + 1],
                        c1 * radii[i + 1], s1 * radii[i + 1], depths[i + 1], c1 * radii[i], s1 * radii[i], depths[i],
                        rgb, alpha, nx, ny, nz, light, overlay);
            }
        }
    }

    // ------------------------------------------------------------------ beams

    /**
     * The four corners of a beam's cross-section centred on (x, y, z): tangentHalf along (tx, ty)
     * and radialHalf along (rx, ry), in the order +t+r, -t+r, -t-r, +t-r, so faces 0-1 and 2-3 face
     * along the radius and 1-2, 3-0 along the tangent.
     */
    public static float[][] beamCorners(float x, float y, float z, float tangentHalf, float radialHalf,
                                        float tx, float ty, float rx, float ry) {
        return new float[][]{
                {x + tx * tangentHalf + rx * radialHalf, y + ty * tangentHalf + ry * radialHalf, z},
                {x - tx * tangentHalf + rx * radialHalf, y - ty * tangentHalf + ry * radialHalf, z},
                {x - tx * tangentHalf - rx * radialHalf, y - ty * tangentHalf - ry * radialHalf, z},
                {x + tx * tangentHalf - rx * radialHalf, y + ty * tangentHalf - ry * radialHalf, z}};
    }

    /**
     * A straight beam from (x0, y0, z0) to (x1, y1, z1) whose cross-section narrows from w0 by h0
     * to w1 by h1: width across the direction (dx, dy) in the xy plane, height along z. The ends
     * take their own overlays.
     */
    public static void emitTaperedBeam(PoseStack.Pose pose, VertexConsumer c,
                                       float x0, float y0, float z0, float w0, float h0,
                                       float x1, float y1, float z1, float w1, float h1,
                                       float dx, float dy, int rgb, int light, int overlay0, int overlay1) {
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float tx = len == 0f ? 1f : -dy / len, ty = len == 0f ? 0f : dx / len;
        float[][] a = {
                {x0 + tx * w0, y0 + ty * w0, z0 + h0}, {x0 - tx * w0, y0 - ty * w0, z0 + h0},
                {x0 - tx * w0, y0 - ty * w0, z0 - h0}, {x0 + tx * w0, y0 + ty * w0, z0 - h0}};
        float[][] b = {
                {x1 + tx * w1, y1 + ty * w1, z1 + h1}, {x1 - tx * w1, y1 - ty * w1, z1 + h1},
                {x1 - tx * w1, y1 - ty * w1, z1 - h1}, {x1 + tx * w1, y1 + ty * w1, z1 - h1}};
        float[][] normals = {{0f, 0f, 1f}, {-tx, -ty, 0f}, {0f, 0f, -1f}, {tx, ty, 0f}};
        for (int f = 0; f < 4; f++) {
            float[] p = a[f], q = a[(f + 1) % 4], r = b[(f + 1) % 4], s = b[f];
            float[] n = normals[f];
            boolean ccw = windsWith(p[0], p[1], p[2], q[0], q[1], q[2], r[0], r[1], r[2], s[0], s[1], s[2], n[0], n[1], n[2]);
            float[][] order = ccw ? new float[][]{p, q, r, s} : new float[][]{s, r, q, p};
            int[] overlays = ccw ? new int[]{overlay0, overlay0, overlay1, overlay1} : new int[]{overlay1, overlay1, overlay0, overlay0};
            for (int v = 0; v < 4; v++) {
                addTintedVertex(c, pose, order[v][0], order[v][1], order[v][2], 0f, 0f, rgb, 255, n[0], n[1], n[2], light, overlays[v]);
            }
        }
    }
}
