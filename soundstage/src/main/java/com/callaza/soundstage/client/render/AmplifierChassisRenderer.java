/*
 * Emits the vertex geometry of a chassis: a flat top plate with four round holes, a socket in each
 * hole, rows of fins on the top and back, and a terminal plate carrying four posts. render draws
 * all of that chassis geometry. glass and backlight are separate entry points that add, for each
 * hole, a closed envelope and an inward-facing column whose colour dims toward the top. Block-unit
 * coordinates pass through at(), but radii handed to the cylinder and disc helpers are already
 * divided by 16. The NORMAL_* vectors are static scratch space that profile, verticalCylinder and
 * axialCylinder overwrite on every segment.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

final class AmplifierChassisRenderer {
    private AmplifierChassisRenderer() {
    }

    /**
     * Tube axes are 3 units apart, so the HOLE_BOUND squares around them (x 2–5, 5–8, 8–11, 11–14)
     * tile the band between the plate's two end pieces with no gap or overlap.
     */
    static final float[] TUBE_CENTERS_X = {3.5f, 6.5f, 9.5f, 12.5f};
    static final float TUBE_CENTER_Z = 8.0f;
    private static final float X0 = 1.0f;
    private static final float X1 = 15.0f;
    private static final float TOP = 6.0f;
    private static final float FRONT = 1.0f;
    private static final float BODY_BACK = 12.5f;
    /**
     * Each round hole of this radius sits inside a square cutout of half-width HOLE_BOUND, and
     * topPlate fills the space between them.
     */
    private static final float HOLE_RADIUS = 1.45f;
    private static final float HOLE_BOUND = 1.5f;
    private static final float COLLAR_INNER = 1.1f;
    private static final float WELL_FLOOR = 5.2f;
    private static final float BASE_RADIUS = 1.05f;
    static final float GLASS_BOTTOM = 7.0f;
    static final float GLASS_RADIUS = 1.12f;
    private static final float GLASS_BODY_TOP = 11.3f;
    private static final float GLASS_SHOULDER_TOP = 11.9f;
    private static final float GLASS_SHOULDER_RADIUS = 0.72f;
    private static final float GLASS_CROWN = 12.25f;
    private static final float TOP_FIN_HEIGHT = 0.7f;
    private static final float FIN_THICKNESS = 0.3f;
    /**
     * Used for both fin rows, so with FIN_THICKNESS 0.3 each gap between fins is 0.55.
     */
    private static final float FIN_PITCH = 0.85f;
    private static final float BACK_FIN_DEPTH = 2.2f;
    private static final int PLATE_RGB = 0x8F969D;
    private static final int FIN_RGB = 0xA9B0B7;
    private static final int TERMINAL_PLATE_RGB = 0x17181A;
    private static final int POST_NUT_RGB = 0xC9A64B;
    private static final int RED_RGB = 0xB3261E;
    private static final int BLACK_RGB = 0x1B1B1D;
    /**
     * Angular steps for profile, annulusY, verticalCylinder and disc, so each step spans 15°.
     */
    private static final int PROFILE_SEGMENTS = 24;

    static void render(PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        topPlate(pose, c, light, overlay);
        for (float x : TUBE_CENTERS_X) {
            socket(pose, c, x, light, overlay);
        }
        topFins(pose, c, light, overlay);
        backFins(pose, c, light, overlay);
        terminals(pose, c, light, overlay);
    }

    /**
     * Worked numbers: hz0 = 6.5, hz1 = 9.5, hx0 = 2.0, hx1 = 14.0. The four rectangles are the
     * front strip, the back strip and the two end pieces of the band z 6.5–9.5, and the loop below
     * covers x 2–14 of that band.
     */
    private static void topPlate(PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        float hz0 = TUBE_CENTER_Z - HOLE_BOUND;
        float hz1 = TUBE_CENTER_Z + HOLE_BOUND;
        float hx0 = TUBE_CENTERS_X[0] - HOLE_BOUND;
        float hx1 = TUBE_CENTERS_X[TUBE_CENTERS_X.length - 1] + HOLE_BOUND;
        horizontal(pose, c, X0, FRONT, X1, hz0, TOP, PLATE_RGB, light, overlay);
        horizontal(pose, c, X0, hz1, X1, BODY_BACK, TOP, PLATE_RGB, light, overlay);
        horizontal(pose, c, X0, hz0, hx0, hz1, TOP, PLATE_RGB, light, overlay);
        horizontal(pose, c, hx1, hz0, X1, hz1, TOP, PLATE_RGB, light, overlay);
        // Fill the gap between each round hole and its square cutout in the plate.
        int segments = 32;
        for (float cx : TUBE_CENTERS_X) {
            for (int s = 0; s < segments; s++) {
                float a0 = (float) (Math.PI * 2.0 * s / segments);
                float a1 = (float) (Math.PI * 2.0 * (s + 1) / segments);
                float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
                float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                // Dividing by the larger of |cos| and |sin| pushes a unit-circle point out to the
                // unit square: at 0 rad it stays (1, 0), and at 45° (0.707, 0.707) becomes (1, 1),
                // so the outer vertex lands on the cutout edge.
                float m0 = Math.max(Math.abs(c0), Math.abs(s0));
                float m1 = Math.max(Math.abs(c1), Math.abs(s1));
                // Vertex order is inner a0, outer a0, outer a1, inner a1, with the normal straight
                // up like the rest of the plate.
                quad(pose, c,
                        cx + c0 * HOLE_RADIUS, TOP, TUBE_CENTER_Z + s0 * HOLE_RADIUS,
                        cx + c0 / m0 * HOLE_BOUND, TOP, TUBE_CENTER_Z + s0 / m0 * HOLE_BOUND,
                        cx + c1 / m1 * HOLE_BOUND, TOP, TUBE_CENTER_Z + s1 / m1 * HOLE_BOUND,
                        cx + c1 * HOLE_RADIUS, TOP, TUBE_CENTER_Z + s1 * HOLE_RADIUS,
                        PLATE_RGB, 0.0f, 1.0f, 0.0f, light, overlay);
            }
        }
    }

    private static void socket(PoseStack.Pose pose, VertexConsumer c, float cx, int light, int overlay) {
        float x = at(cx), z = at(TUBE_CENTER_Z);
        // Radii here are pre-divided by 16: 0.090625 is HOLE_RADIUS / 16, 0.068750 is COLLAR_INNER
        // / 16 and 0.065625 is BASE_RADIUS / 16. This first wall lines the hole from WELL_FLOOR up
        // to the plate and faces the axis.
        verticalCylinder(pose, c, x, z, 0.090625f, WELL_FLOOR, TOP, 0xCFCAC0, true, light, overlay);
        // The collar ring spans COLLAR_INNER to HOLE_RADIUS and sits 0.02 above the plate surface.
        annulusY(pose, c, cx, COLLAR_INNER, HOLE_RADIUS, TOP + 0.02f, 0xE9E5DB, light, overlay);
        // The collar's inner edge faces outward, and its top matches the collar's raised height.
        verticalCylinder(pose, c, x, z, 0.068750f, WELL_FLOOR, TOP + 0.02f, 0xCFCAC0, false, light, overlay);
        // The base runs from the plate up to GLASS_BOTTOM and is capped by the disc on the next
        // line.
        verticalCylinder(pose, c, x, z, 0.065625f, TOP, GLASS_BOTTOM, 0x1C1A19, false, light, overlay);
        disc(pose, c, x, z, 0.065625f, GLASS_BOTTOM, 0x1C1A19, light, overlay);
    }

    /**
     * The last radius is 0, so the envelope closes to a point at 12.3. The first ring has a
     * non-zero radius, so the bottom gets no cap. Colour is white at alpha 255 with no ring
     * shading, facing outward.
     */
    static void glass(PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        float[] radii = {GLASS_RADIUS, GLASS_RADIUS, GLASS_SHOULDER_RADIUS, 0.54f, 0.12f, 0.0f};
        float[] heights = {GLASS_BOTTOM, GLASS_BODY_TOP, GLASS_SHOULDER_TOP, 12.13f, GLASS_CROWN, 12.3f};
        for (float cx : TUBE_CENTERS_X) {
            profile(pose, c, cx, radii, heights, 0.0f, 255, 255, 255, 255, null,
                    light, overlay, false);
        }
    }

    /**
     * Both ends have radius 0, so the column is closed top and bottom. For bottom 7 and top 12,
     * span is 5 and the heights are 7, 7, 8.1, 10.6, 12, 12. Shades fade the colour to 72% at the
     * top, and inward = true shows the inside faces.
     */
    static void backlight(PoseStack.Pose pose, VertexConsumer c, float bottom, float top,
                          float radius, int r, int g, int b, int light, int overlay) {
        float span = top - bottom;
        float[] radii = {0.0f, radius, radius, radius, radius, 0.0f};
        float[] heights = {bottom, bottom, bottom + span * 0.22f, bottom + span * 0.72f, top, top};
        float[] shades = {1.0f, 1.0f, 1.0f, 0.94f, 0.76f, 0.72f};
        for (float cx : TUBE_CENTERS_X) {
            profile(pose, c, cx, radii, heights, 0.0f, r, g, b, 255, shades,
                    light, overlay, true);
        }
    }

    /**
     * Each transformNormal call overwrites one of these, so callers read the values into vertices
     * before the next segment.
     */
    private static final Vector3f NORMAL_A = new Vector3f();
    private static final Vector3f NORMAL_B = new Vector3f();
    private static final Vector3f NORMAL_C = new Vector3f();
    private static final Vector3f NORMAL_D = new Vector3f();

    /**
     * Builds a surface of revolution about (cx, TUBE_CENTER_Z). Ring k has radius radii[k] - inset
     * (clamped at 0) at heights[k]. The arrays, and ringShades when given, need the same length of
     * at least 2, and the first and last heights must differ because span divides v.
     */
    private static void profile(PoseStack.Pose pose, VertexConsumer c, float cx, float[] radii,
                                float[] heights, float inset, int r, int g, int b, int a,
                                float[] ringShades, int light, int overlay, boolean inward) {
        int segments = PROFILE_SEGMENTS;
        int count = radii.length;
        float x = at(cx), z = at(TUBE_CENTER_Z);
        float span = heights[count - 1] - heights[0];
        float sign = inward ? -1.0f : 1.0f;
        float[] ringNr = new float[count];
        float[] ringNy = new float[count];
        // Normals are computed per ring, so both bands meeting at a ring use the same normal there
        // and shading runs smoothly across it.
        for (int k = 0; k < count; k++) {
            float rk = Math.max(0.0f, radii[k] - inset);
            // A ring with zero radius is a pole. Its normal points down the axis at the first ring
            // and up at any other, and is flipped when inward.
            if (rk <= 1.0e-5f) {
                ringNr[k] = 0.0f;
                ringNy[k] = (k == 0 ? -1.0f : 1.0f) * sign;
                continue;
            }
            // Central difference, one-sided at the ends. Rotating the tangent (dr, dy) gives (dy,
            // -dr). For glass ring 0 (dr 0, dy 4.3) that is (1, 0), radially out. A ring narrowing
            // at constant height (dr < 0, dy 0) gets (0, 1), straight up.
            int prev = Math.max(0, k - 1);
            int next = Math.min(count - 1, k + 1);
            float dr = Math.max(0.0f, radii[next] - inset) - Math.max(0.0f, radii[prev] - inset);
            float dy = heights[next] - heights[prev];
            float len = Mth.sqrt(dr * dr + dy * dy);
            // When the neighbouring rings coincide there is no tangent, so the normal falls back
            // to pure radial.
            if (len < 1.0e-5f) {
                ringNr[k] = sign;
                ringNy[k] = 0.0f;
            } else {
                ringNr[k] = dy / len * sign;
                ringNy[k] = -dr / len * sign;
            }
        }
        for (int band = 0; band < count - 1; band++) {
            // Radii are divided by 16 directly, while the centre and heights go through at().
            float r0 = Math.max(0.0f, radii[band] - inset) / 16.0f;
            float r1 = Math.max(0.0f, radii[band + 1] - inset) / 16.0f;
            float y0 = at(heights[band]);
            float y1 = at(heights[band + 1]);
            // v runs from 1 at the lowest ring to 0 at the highest.
            float v0 = 1.0f - (heights[band] - heights[0]) / span;
            float v1 = 1.0f - (heights[band + 1] - heights[0]) / span;
            float sBand0 = ringShades == null ? 1.0f : ringShades[band];
            float sBand1 = ringShades == null ? 1.0f : ringShades[band + 1];
            // Each ring's colour is scaled by its shade and rounded, e.g. 200 at shade 0.94 gives
            // 188, and a band blends between its two rings.
            int rCol0 = Math.round(r * sBand0), gCol0 = Math.round(g * sBand0), bCol0 = Math.round(b * sBand0);
            int rCol1 = Math.round(r * sBand1), gCol1 = Math.round(g * sBand1), bCol1 = Math.round(b * sBand1);
            float nr0 = ringNr[band];
            float ny0 = ringNy[band];
            float nr1 = ringNr[band + 1];
            float ny1 = ringNy[band + 1];
            for (int i = 0; i < segments; i++) {
                float a0 = (float) (Math.PI * 2.0 * i / segments);
                float a1 = (float) (Math.PI * 2.0 * (i + 1) / segments);
                // Swapping the angles reverses each quad's winding for inward surfaces; the
                // normals are already flipped through sign.
                if (inward) {
                    float swap = a0;
                    a0 = a1;
                    a1 = swap;
                }
                float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
                float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                // The texture repeats 4 times around, at 4/24 per segment. At i = 5, u0 = 0.833
                // and u1 = 1.0. At i = 6, u0 wraps from 1.0 to 0, so u1 is left unwrapped to end
                // each repeat at 1.
                float u0 = 4.0f * i / segments;
                u0 -= Mth.floor(u0);
                float u1 = u0 + 4.0f / segments;

                // The ring normals are turned to each corner's angle, then transformed by the
                // pose. Positions are transformed later by the pose matrix in vertex().
                pose.transformNormal(c0 * nr0, ny0, s0 * nr0, NORMAL_A);
                pose.transformNormal(c0 * nr1, ny1, s0 * nr1, NORMAL_B);
                pose.transformNormal(c1 * nr1, ny1, s1 * nr1, NORMAL_C);
                pose.transformNormal(c1 * nr0, ny0, s1 * nr0, NORMAL_D);
                vertex(c, pose, x + c0 * r0, y0, z + s0 * r0, u0, v0, rCol0, gCol0, bCol0, a, NORMAL_A.x(), NORMAL_A.y(), NORMAL_A.z(), light, overlay);
                vertex(c, pose, x + c0 * r1, y1, z + s0 * r1, u0, v1, rCol1, gCol1, bCol1, a, NORMAL_B.x(), NORMAL_B.y(), NORMAL_B.z(), light, overlay);
                vertex(c, pose, x + c1 * r1, y1, z + s1 * r1, u1, v1, rCol1, gCol1, bCol1, a, NORMAL_C.x(), NORMAL_C.y(), NORMAL_C.z(), light, overlay);
                vertex(c, pose, x + c1 * r0, y0, z + s1 * r0, u1, v0, rCol0, gCol0, bCol0, a, NORMAL_D.x(), NORMAL_D.y(), NORMAL_D.z(), light, overlay);
            }
        }
    }

    /**
     * The position goes through the pose matrix, but the normal is written as given, so callers
     * pass one already transformed.
     */
    private static void vertex(VertexConsumer c, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int r, int g, int b, int a, float nx, float ny,
                               float nz, int light, int overlay) {
        c.addVertex(pose.pose(), x, y, z).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * Draws a flat ring in block units around (cx, TUBE_CENTER_Z). quad converts it through at(),
     * and the normal points up.
     */
    private static void annulusY(PoseStack.Pose pose, VertexConsumer c, float cx, float inner,
                                 float outer, float y, int rgb, int light, int overlay) {
        int segments = PROFILE_SEGMENTS;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / segments);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / segments);
            quad(pose, c,
                    cx + Mth.cos(a0) * inner, y, TUBE_CENTER_Z + Mth.sin(a0) * inner,
                    cx + Mth.cos(a0) * outer, y, TUBE_CENTER_Z + Mth.sin(a0) * outer,
                    cx + Mth.cos(a1) * outer, y, TUBE_CENTER_Z + Mth.sin(a1) * outer,
                    cx + Mth.cos(a1) * inner, y, TUBE_CENTER_Z + Mth.sin(a1) * inner,
                    rgb, 0.0f, 1.0f, 0.0f, light, overlay);
        }
    }

    private static void topFins(PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        // Fins are left out over the row of tube holes.
        float clearFront = 6.3f;
        float clearBack = 9.7f;
        // This yields z = 1.35, 2.20 … 5.60 drawn, 6.45 through 9.00 skipped, and 9.85, 10.70,
        // 11.55 drawn. At 12.40 the loop stops, since 12.70 > 12.3. The clear band reaches 0.2
        // past each side of the cutout (6.5–9.5).
        for (float z = FRONT + 0.35f; z + FIN_THICKNESS <= 12.3f; z += FIN_PITCH) {
            // A fin is skipped if any part of it lies between clearFront and clearBack.
            if (z + FIN_THICKNESS > clearFront && z < clearBack) continue;
            fin(pose, c, X0 + 0.15f, TOP, z, X1 - 0.15f, TOP + TOP_FIN_HEIGHT, z + FIN_THICKNESS, light, overlay);
        }
    }

    /**
     * Fins stick out behind the body from BODY_BACK to 14.7 and stop at x 8.6, short of the
     * terminal plate at 9.0. The y values are 0.45, 1.30, 2.15, 3.00, 3.85, 4.70; 5.55 ends the
     * loop because 5.85 > 5.8.
     */
    private static void backFins(PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        float front = BODY_BACK;
        float back = front + BACK_FIN_DEPTH;
        for (float y = 0.45f; y + FIN_THICKNESS <= 5.8f; y += FIN_PITCH) {
            fin(pose, c, X0 + 0.15f, y, front, 8.6f, y + FIN_THICKNESS, back, light, overlay);
        }
    }

    /**
     * The plate box covers x 9–14.7, y 0.6–5.4 and z 12.5–12.7. Posts stand in two columns at x
     * 10.4 and 13.3, red at y 4 and black at y 2.
     */
    private static void terminals(PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        Mesh.emitBoxUnits(pose, c, 9.0f, 0.6f, 12.5f, 14.7f, 5.4f, 12.7f, TERMINAL_PLATE_RGB, light, overlay);
        for (float px : new float[]{10.4f, 13.3f}) {
            post(pose, c, px, 4.0f, RED_RGB, light, overlay);
            post(pose, c, px, 2.0f, BLACK_RGB, light, overlay);
        }
    }

    /**
     * Parts stack along z from the plate face at 12.7: a hex nut to 13.0, a shaft to 13.8 and a
     * cap to 14.3. px and py are converted once, so axialCylinder gets converted x, y but
     * block-unit z.
     */
    private static void post(PoseStack.Pose pose, VertexConsumer c, float px, float py, int rgb,
                             int light, int overlay) {
        float x = at(px), y = at(py), plate = 12.7f;
        axialCylinder(pose, c, x, y, 0.50f, plate, plate + 0.3f, POST_NUT_RGB, 6, true, light, overlay);
        axialCylinder(pose, c, x, y, 0.36f, plate + 0.3f, plate + 1.1f, rgb, 16, false, light, overlay);
        axialCylinder(pose, c, x, y, 0.46f, plate + 1.1f, plate + 1.6f, rgb, 12, false, light, overlay);
        // This disc sits on the cap's face, with its radius divided by 16 as axialCylinder does.
        Mesh.emitOffsetDisc(pose, c, x, y, 0.46f / 16f, at(plate + 1.6f), rgb, 1f, light, overlay);
        // A small dark disc placed 0.01 beyond the cap face, so the two discs are not coplanar.
        Mesh.emitOffsetDisc(pose, c, x, y, 0.01f, at(plate + 1.61f), 0x050506, 1f, light, overlay);
    }

    private static void fin(PoseStack.Pose pose, VertexConsumer c, float x0, float y0, float z0,
                            float x1, float y1, float z1, int light, int overlay) {
        Mesh.emitBoxUnits(pose, c, x0, y0, z0, x1, y1, z1, FIN_RGB, light, overlay);
    }

    /**
     * An axis-aligned rectangle at height y with the normal pointing up.
     */
    private static void horizontal(PoseStack.Pose pose, VertexConsumer c, float x0, float z0,
                                   float x1, float z1, float y, int rgb, int light, int overlay) {
        quad(pose, c, x0, y, z0, x0, y, z1, x1, y, z1, x1, y, z0, rgb, 0f, 1f, 0f, light, overlay);
    }

    /**
     * Converts all twelve block-unit coordinates through at() and emits the quad at alpha 255.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer c,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             int rgb, float nx, float ny, float nz, int light, int overlay) {
        Mesh.emitQuad(pose, c, at(ax), at(ay), at(az), at(bx), at(by), at(bz),
                at(cx), at(cy), at(cz), at(dx), at(dy), at(dz),
                rgb, 255, nx, ny, nz, light, overlay);
    }

    /**
     * Draws the side wall only, with no caps. x, z and r are converted values, while y0 and y1 are
     * block units. Each segment maps the whole texture (u 0 to 1, v 1 at bottom to 0 at top).
     * inward swaps the angle order and negates the normals.
     */
    private static void verticalCylinder(PoseStack.Pose pose, VertexConsumer c, float x, float z,
                                         float r, float y0, float y1, int rgb, boolean inward,
                                         int light, int overlay) {
        int segments = PROFILE_SEGMENTS;
        float sign = inward ? -1.0f : 1.0f;
        float ay0 = at(y0), ay1 = at(y1);
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / segments);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / segments);
            float first = inward ? a1 : a0;
            float last = inward ? a0 : a1;
            float c0 = Mth.cos(first), s0 = Mth.sin(first);
            float c1 = Mth.cos(last), s1 = Mth.sin(last);
            pose.transformNormal(sign * c0, 0.0f, sign * s0, NORMAL_A);
            pose.transformNormal(sign * c1, 0.0f, sign * s1, NORMAL_B);
            Mesh.addTintedVertex(c, pose, x + c0 * r, ay0, z + s0 * r, 0.0f, 1.0f,
                    rgb, 255, NORMAL_A.x(), NORMAL_A.y(), NORMAL_A.z(), light, overlay);
            Mesh.addTintedVertex(c, pose, x + c0 * r, ay1, z + s0 * r, 0.0f, 0.0f,
                    rgb, 255, NORMAL_A.x(), NORMAL_A.y(), NORMAL_A.z(), light, overlay);
            Mesh.addTintedVertex(c, pose, x + c1 * r, ay1, z + s1 * r, 1.0f, 0.0f,
                    rgb, 255, NORMAL_B.x(), NORMAL_B.y(), NORMAL_B.z(), light, overlay);
            Mesh.addTintedVertex(c, pose, x + c1 * r, ay0, z + s1 * r, 1.0f, 1.0f,
                    rgb, 255, NORMAL_B.x(), NORMAL_B.y(), NORMAL_B.z(), light, overlay);
        }
    }

    /**
     * Builds a triangle fan from quads whose first and last vertices are both the centre. x, z and
     * r are converted values, the normal points up and only one face is drawn.
     */
    private static void disc(PoseStack.Pose pose, VertexConsumer c, float x, float z, float r,
                             float y, int rgb, int light, int overlay) {
        int segments = PROFILE_SEGMENTS;
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / segments);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / segments);
            Mesh.emitQuad(pose, c, x, at(y), z,
                    x + Mth.cos(a0) * r, at(y), z + Mth.sin(a0) * r,
                    x + Mth.cos(a1) * r, at(y), z + Mth.sin(a1) * r,
                    x, at(y), z, rgb, 255, 0f, 1f, 0f, light, overlay);
        }
    }

    /**
     * Draws a cylinder along z. The radius is given in units and divided by 16 here, and x, y are
     * already converted.
     */
    private static void axialCylinder(PoseStack.Pose pose, VertexConsumer c, float x, float y,
                                      float radiusUnits, float z0, float z1, int rgb, int sides,
                                      boolean capFar, int light, int overlay) {
        float r = radiusUnits / 16.0f;
        // Few sides are drawn as flat facets with alternating shade, like a nut.
        boolean faceted = sides <= 6;
        float az0 = at(z0), az1 = at(z1);
        // When az1 >= az0 the angles are taken in reverse order, tying the winding to the
        // direction the converted axis runs.
        boolean forward = az1 < az0;
        for (int i = 0; i < sides; i++) {
            float a0 = (float) (Math.PI * 2.0 * (forward ? i : i + 1) / sides);
            float a1 = (float) (Math.PI * 2.0 * (forward ? i + 1 : i) / sides);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            if (faceted) {
                // The facet normal points at the facet's middle angle. Even facets keep rgb and
                // odd ones use shade, so a 6-sided nut alternates light and dark.
                float mid = (a0 + a1) * 0.5f;
                Mesh.emitQuad(pose, c,
                        x + c0 * r, y + s0 * r, az0, x + c0 * r, y + s0 * r, az1,
                        x + c1 * r, y + s1 * r, az1, x + c1 * r, y + s1 * r, az0,
                        (i & 1) == 0 ? rgb : shade(rgb), 255,
                        Mth.cos(mid), Mth.sin(mid), 0f, light, overlay);
            } else {
                pose.transformNormal(c0, s0, 0f, NORMAL_A);
                pose.transformNormal(c1, s1, 0f, NORMAL_B);
                Mesh.addTintedVertex(c, pose, x + c0 * r, y + s0 * r, az0, 0.0f, 1.0f,
                        rgb, 255, NORMAL_A.x(), NORMAL_A.y(), NORMAL_A.z(), light, overlay);
                Mesh.addTintedVertex(c, pose, x + c0 * r, y + s0 * r, az1, 0.0f, 0.0f,
                        rgb, 255, NORMAL_A.x(), NORMAL_A.y(), NORMAL_A.z(), light, overlay);
                Mesh.addTintedVertex(c, pose, x + c1 * r, y + s1 * r, az1, 1.0f, 0.0f,
                        rgb, 255, NORMAL_B.x(), NORMAL_B.y(), NORMAL_B.z(), light, overlay);
                Mesh.addTintedVertex(c, pose, x + c1 * r, y + s1 * r, az0, 1.0f, 1.0f,
                        rgb, 255, NORMAL_B.x(), NORMAL_B.y(), NORMAL_B.z(), light, overlay);
            }
        }
        // Only the far end at az1 is capped, as a fan with normal +z; a 6-sided nut gets a hexagon
        // of 6 triangles.
        if (!capFar) return;
        for (int i = 0; i < sides; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / sides);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / sides);
            Mesh.emitQuad(pose, c, x, y, az1,
                    x + Mth.cos(a0) * r, y + Mth.sin(a0) * r, az1,
                    x + Mth.cos(a1) * r, y + Mth.sin(a1) * r, az1,
                    x, y, az1, rgb, 255, 0f, 0f, 1f, light, overlay);
        }
    }

    // Scales each colour channel to 80%.
    private static int shade(int rgb) {
        // Integer division truncates: channel 179 becomes 143, not 143.2. Each result stays under
        // 256, so nothing carries into the next channel.
        return (((rgb >> 16) & 0xFF) * 4 / 5) << 16 | (((rgb >> 8) & 0xFF) * 4 / 5) << 8 | ((rgb & 0xFF) * 4 / 5);
    }

    /**
     * Every block-unit coordinate in this class passes through CabinetRenderer.at, so the chassis
     * uses the same mapping as that renderer.
     */
    private static float at(float blockUnits) {
        return CabinetRenderer.at(blockUnits);
    }

}
