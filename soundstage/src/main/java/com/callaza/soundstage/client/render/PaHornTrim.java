/*
 * Builds the geometry for a projecting horn speaker: a flared rectangular bell, a rear driver
 * housing with fins, a small box with a dial below it, and the yokes that hold the horn.
 * renderPaHornStatic draws the fixed body into one tinted white-sprite emit, using the ring tables
 * to build each bell section. In clear finishes the opaque bell walls are replaced by corner
 * struts, and CLEAR_SHELL supplies the see-through panels between them. For mounted horns,
 * applyPivot yaws the yoke, draws it, then pitches and offsets the horn about its trunnions on the
 * caller's pose stack, which it never pushes or pops. emitMountBase draws the parts that do not
 * move.
 */
package com.callaza.soundstage.client.render;

import static com.callaza.soundstage.client.render.CabinetRenderer.at;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerMount;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** The PA_HORN trim style. */
final class PaHornTrim implements CabinetTrim {

    /**
     * The only instance, since the constructor is private; the class keeps no per-instance state.
     */
    static final PaHornTrim INSTANCE = new PaHornTrim();

    /**
     * Horizontal centre shared by every part of the horn, in the same units as the bell tables.
     */
    static final float PA_HORN_CX = 8.0f;
    /** Horn axis height AND wingnut trunnion height (vertical center). */
    static final float PA_HORN_CY = 8.2f;
    /**
     * Edge of each square corner strut in clear mode, and also the amount CLEAR_SHELL trims off
     * its panel spans, so panels end where the struts begin.
     */
    static final float PA_RIB_THICKNESS = 0.28f;

    private PaHornTrim() {}

    // Bell sections from throat (Z=9.4) to the open mouth (Z=1.6), widening out
    // front. Outer (metal) edges and inner (throat) openings, independently.
    static final float[] PA_BELL_Z = {9.4f, 7.4f, 5.0f, 2.6f, 1.6f};
    /**
     * The five ring tables are read in pairs, with ring s as the back and ring s+1 as the front of
     * section s, so all of them must keep the same length. Widths and heights are half-extents
     * from the centre, and outer minus inner gives the wall thickness: 1.75-1.54 = 0.21 at the
     * throat, 6.2-5.9 = 0.30 at the mouth.
     */
    static final float[] PA_OUTER_W = {1.75f, 2.45f, 3.7f, 5.35f, 6.2f};
    static final float[] PA_OUTER_H = {1.55f, 2.0f, 2.75f, 3.65f, 4.2f};
    static final float[] PA_INNER_W = {1.54f, 2.22f, 3.44f, 5.06f, 5.9f};
    static final float[] PA_INNER_H = {1.34f, 1.77f, 2.49f, 3.36f, 3.9f};
    static final int[] PA_INNER_RGB = {0x111316, 0x22262C, 0x464C54, 0x606770, 0x7A828C}; // dark throat to lighter open mouth

    /**
     * PA_HORN static shell/inner bell. All measured spans are outward from horn center (cx, cy).
     */
    static void renderPaHornStatic(com.callaza.soundstage.block.speaker.SpeakerFinish finish, GeometrySink sink, int light, int overlay) {
        // Chooses between two bell styles below: full outer and inner walls, or struts only with a
        // darker lip.
        boolean clear = finish.isTransparent();
        int rawCol = finish.casingBlock().defaultMapColor().col;
        // A map colour of 0 would tint the bell black, so a fixed grey-blue is used in its place.
        final int bellRgb = rawCol == 0 ? 0xB8C0C8 : rawCol;
        final float cx = PA_HORN_CX, cy = PA_HORN_CY, rib = PA_RIB_THICKNESS;
        sink.emit(com.callaza.soundstage.client.render.AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
            // Rear driver housing built with flat bands. Its first band (z 13.80 to 13.72, r 0 to
            // 1.15) gets the normal (0.08, 1.15)/1.153, which is about +Z, so it caps the back.
            // The band at r 2.25 from z 13.20 to 9.40 faces straight out. The last band (z 9.40, r
            // 2.25 to 1.50) gets nz = -1 and forms the front annulus.
            emitRevolvedProfileZ(pose, c, cx, cy,
                new float[]{13.80f, 13.72f, 13.52f, 13.20f, 9.40f, 9.40f},
                new float[]{0.00f, 1.15f, 1.88f, 2.25f, 2.25f, 1.50f},
                new int[]{0x585E68, 0x545B64, 0x4E555E, 0x464C54, 0x3D434B, 0x2B3037},
                255, false, light, overlay);
            // Three flanges 0.32 deep at z 10.35, 11.20 and 12.05, all within the housing's r=2.25
            // stretch (13.20 to 9.40). Each four-point profile closes a ring: a back face (nz=+1),
            // an outer rim (nr=+1) and a front face (nz=-1), all resting on the housing wall.
            for (float fz0 : new float[]{10.35f, 11.20f, 12.05f}) {
                float fz1 = fz0 + 0.32f;
                emitRevolvedProfileZ(pose, c, cx, cy,
                    new float[]{fz1, fz1, fz0, fz0}, new float[]{2.25f, 2.50f, 2.50f, 2.25f},
                    new int[]{0x5C636D, 0x676F7A, 0x525861, 0x3E434B}, 255, false, light, overlay);
            }
            // Back plate a little larger than the outer throat (1.85x1.65 against 1.75x1.55). It
            // starts at 9.41 so its front face stays off the 9.40 plane, which the throat cap and
            // the housing annulus already use.
            emitVerifiedBoxUnits(pose, c, cx - 1.85f, cy - 1.65f, 9.41f, cx + 1.85f, cy + 1.65f, 9.54f, 0x2B3037, light, overlay);
            // Bar from x 5.70 to 10.30, which is exactly the gap between the inner faces of the
            // yoke arms. It is centred on y PA_HORN_CY and on z 9.8, the trunnion depth the mount
            // code uses when dz is 0.
            emitVerifiedBoxUnits(pose, c, 5.70f, cy - 0.56f, 9.54f, 10.30f, cy + 0.56f, 10.06f, 0x2A2E35, light, overlay);
            // Box centred on cx (8 ± 1.45) below the horn and behind the back plate; the later
            // parts are placed relative to these six bounds.
            float bx0 = 6.55f, bx1 = 9.45f, by0 = 4.45f, by1 = 6.45f, bz0 = 10.60f, bz1 = 13.10f;
            emitVerifiedBoxUnits(pose, c, bx0, by0, bz0, bx1, by1, bz1, 0x3B4149, light, overlay);
            // Cap plate 0.12 larger on every side. It reaches 0.02 into the box, so there is no
            // gap, and stands 0.16 behind it.
            emitVerifiedBoxUnits(pose, c, bx0 - 0.12f, by0 - 0.12f, bz1 - 0.02f, bx1 + 0.12f, by1 + 0.12f, bz1 + 0.16f, 0x252930, light, overlay);
            // One disc near each corner, inset 0.12. Each sits at bz1+0.17, 0.01 behind the cap's
            // back face at bz1+0.16. The disc and cylinder helpers use their coordinates as given,
            // which is why each value is passed through at here.
            for (float sx : new float[]{bx0 + 0.12f, bx1 - 0.12f})
                for (float sy : new float[]{by0 + 0.12f, by1 - 0.12f})
                    emitVerifiedDisc(pose, c, at(sx), at(sy), 0.006875f, at(bz1 + 0.17f), 0x828B96, 1.0f, light, overlay);
            // The dial stands from the cap face (bz1+0.16) to bz1+0.38, below the horn centre at y
            // 5.55.
            float dialX = at(cx), dialY = at(5.55f), dialZ0 = at(bz1 + 0.16f), dialZ1 = at(bz1 + 0.38f);
            emitVerifiedCylinderShell(pose, c, dialX, dialY, 0.02875f, dialZ0, dialZ1, 0x1A1D22, light, overlay);
            emitVerifiedDisc(pose, c, dialX, dialY, 0.02875f, dialZ1, 0x2A3038, 1.0f, light, overlay);
            // Needle quad running upward from the dial centre, placed 0.001 beyond the dial face
            // so the two surfaces are not coplanar.
            Mesh.emitQuad(pose, c,
                dialX - 0.003125f, dialY, dialZ1 + 0.001f,
                dialX + 0.003125f, dialY, dialZ1 + 0.001f,
                dialX + 0.003125f, dialY + 0.0225f, dialZ1 + 0.001f,
                dialX - 0.003125f, dialY + 0.0225f, dialZ1 + 0.001f,
                0xEEF2F6, 255, 0f, 0f, 1f, light, overlay);
            // Three boxes step down from the box's underside, each narrower and darker. Widths are
            // 0.76, 0.52 and 0.30, and all are centred on z 11.83 (for example (11.45+12.21)/2).
            // The first overlaps the box by 0.02.
            emitVerifiedBoxUnits(pose, c, cx - 0.38f, by0 - 0.36f, 11.45f, cx + 0.38f, by0 + 0.02f, 12.21f, 0x2C3138, light, overlay);
            emitVerifiedBoxUnits(pose, c, cx - 0.26f, by0 - 0.72f, 11.57f, cx + 0.26f, by0 - 0.36f, 12.09f, 0x1A1D21, light, overlay);
            emitVerifiedBoxUnits(pose, c, cx - 0.15f, by0 - 1.15f, 11.68f, cx + 0.15f, by0 - 0.72f, 11.98f, 0x101215, light, overlay);

            // The lip is dark when clear and light metal when opaque; the clear struts reuse this
            // colour.
            int lipRgb = clear ? 0x2A2D32 : 0x949CA6;
            float lipOutW = 6.28f, lipOutH = 4.28f;
            float lipInW = 5.9f, lipInH = 3.9f;
            float lipZ0 = 1.38f, lipZ1 = 1.62f;
            // Four bars make a rectangular frame straddling the mouth plane (z 1.38 to 1.62). Its
            // inner edge, 5.9x3.9, matches the last inner ring. The top and bottom bars run the
            // full width, and the side bars fill only between ±lipInH, so the corners are not
            // drawn twice.
            emitVerifiedBoxUnits(pose, c, cx - lipOutW, cy + lipInH, lipZ0, cx + lipOutW, cy + lipOutH, lipZ1, lipRgb, light, overlay);
            emitVerifiedBoxUnits(pose, c, cx - lipOutW, cy - lipOutH, lipZ0, cx + lipOutW, cy - lipInH, lipZ1, lipRgb, light, overlay);
            emitVerifiedBoxUnits(pose, c, cx - lipOutW, cy - lipInH, lipZ0, cx - lipInW, cy + lipInH, lipZ1, lipRgb, light, overlay);
            emitVerifiedBoxUnits(pose, c, cx + lipInW, cy - lipInH, lipZ0, cx + lipOutW, cy + lipInH, lipZ1, lipRgb, light, overlay);
            // Flat cap at the throat ring, in the darkest throat colour, closing the back of the
            // tube in both styles.
            emitUnitQuadAutoNormal(pose, c, cx - PA_INNER_W[0], cy - PA_INNER_H[0], PA_BELL_Z[0], PA_INNER_RGB[0],
                cx - PA_INNER_W[0], cy + PA_INNER_H[0], PA_BELL_Z[0], PA_INNER_RGB[0],
                cx + PA_INNER_W[0], cy + PA_INNER_H[0], PA_BELL_Z[0], PA_INNER_RGB[0],
                cx + PA_INNER_W[0], cy - PA_INNER_H[0], PA_BELL_Z[0], PA_INNER_RGB[0], 255, light, overlay);
            // Opaque bell: each section is drawn twice, with outward walls in the casing colour
            // and inward-facing inner walls shaded from ring to ring. The spans equal the
            // half-extents, so the walls meet at the corners.
            if (!clear) {
                for (int s = 0; s < PA_BELL_Z.length - 1; s++) {
                    final float zB = PA_BELL_Z[s], zF = PA_BELL_Z[s + 1];
                    emitPaHornBellSection(pose, c, cx, cy, zB, zF, PA_OUTER_W[s], PA_OUTER_H[s], PA_OUTER_W[s + 1], PA_OUTER_H[s + 1], PA_OUTER_W[s], PA_OUTER_H[s], PA_OUTER_W[s + 1], PA_OUTER_H[s + 1], true, bellRgb, bellRgb, 255, light, overlay);
                    emitPaHornBellSection(pose, c, cx, cy, zB, zF, PA_INNER_W[s], PA_INNER_H[s], PA_INNER_W[s + 1], PA_INNER_H[s + 1], PA_INNER_W[s], PA_INNER_H[s], PA_INNER_W[s + 1], PA_INNER_H[s + 1], false, PA_INNER_RGB[s], PA_INNER_RGB[s + 1], 255, light, overlay);
                }
            } else {
                // Clear bell: only four corner struts per section are drawn here; the panels
                // between them come from CLEAR_SHELL.
                for (int s = 0; s < PA_BELL_Z.length - 1; s++) {
                    final float zB = PA_BELL_Z[s], zF = PA_BELL_Z[s + 1];
                    for (int sx : new int[]{-1, 1}) for (int sy : new int[]{-1, 1}) {
                        emitPaHornCornerRib(pose, c, cx, cy, sx, sy, zB, zF, PA_OUTER_W[s], PA_OUTER_H[s], PA_OUTER_W[s + 1], PA_OUTER_H[s + 1], rib, lipRgb, light, overlay);
                    }
                }
            }
            // 0.05625 is 0.90/16, the first radius of the plug profile after that helper's /16
            // scaling, so this +Z-facing disc closes the plug's back end at z 8.80.
            emitVerifiedDisc(pose, c, at(cx), at(cy), 0.05625f, at(8.80f), 0x22262C, 1.0f, light, overlay);
            // Central plug drawn smooth. Its radius grows from 0.90 to 1.65 at z 5.20, then
            // narrows to a point at 3.00. The repeated last colours keep the tip one shade.
            emitRevolvedProfileZ(pose, c, cx, cy,
                new float[]{8.80f, 6.80f, 5.60f, 5.20f, 4.40f, 3.60f, 3.20f, 3.06f, 3.00f},
                new float[]{0.90f, 1.02f, 1.45f, 1.65f, 1.25f, 0.80f, 0.55f, 0.32f, 0.00f},
                new int[]{0x22262C, 0x282C33, 0x2E333B, 0x30353D, 0x363C45, 0x414852, 0x4B525C, 0x4B525C, 0x4B525C},
                255, true, light, overlay);
            // The bell wall is linear between rings, so at the vane's mid-depth of 6.2 (halfway
            // from 7.4 to 5.0) the inner wall is at 2.13 and the outer wall at 2.375. The opaque
            // vane (2.10) therefore stops inside the inner wall, and the clear vane (2.36) reaches
            // nearly to the clear panels.
            float vaneOuter = clear ? 2.36f : 2.10f;
            emitVerifiedBoxUnits(pose, c, cx - 0.09f, cy + 1.05f, 6.02f, cx + 0.09f, cy + vaneOuter, 6.38f, 0x262A31, light, overlay);
            emitVerifiedBoxUnits(pose, c, cx - 0.09f, cy - vaneOuter, 6.02f, cx + 0.09f, cy - 1.05f, 6.38f, 0x262A31, light, overlay);
        }));
    }

    /**
     * Clear-mode panels drawn with the caller's colour and alpha. Spans are cut by
     * PA_RIB_THICKNESS, so on section 0 the ±X panels cover y only within ±1.27 instead of ±1.55,
     * leaving the corners to the struts.
     */
    static final CabinetRenderer.ClearShell CLEAR_SHELL = (pose, c, rgb, alpha, light, overlay) -> {
        for (int s = 0; s < PA_BELL_Z.length - 1; s++) {
            emitPaHornBellSection(pose, c, PA_HORN_CX, PA_HORN_CY,
                PA_BELL_Z[s], PA_BELL_Z[s + 1],
                PA_OUTER_W[s], PA_OUTER_H[s], PA_OUTER_W[s + 1], PA_OUTER_H[s + 1],
                PA_OUTER_W[s] - PA_RIB_THICKNESS, PA_OUTER_H[s] - PA_RIB_THICKNESS,
                PA_OUTER_W[s + 1] - PA_RIB_THICKNESS, PA_OUTER_H[s + 1] - PA_RIB_THICKNESS,
                true, rgb, rgb, alpha, light, overlay);
        }
    };

    /** Emits the four walls of one bell section between depths zB and zF, facing outward or into the tube. */
    static void emitPaHornBellSection(PoseStack.Pose pose, VertexConsumer c,
                                      float cx, float cy, float zB, float zF,
                                      float wB, float hB, float wF, float hF,
                                      float spanWB, float spanHB, float spanWF, float spanHF,
                                      boolean outward,
                                      int rgbB, int rgbF, int alpha,
                                      int light, int overlay) {
        // Walls on the ±X sides sit at cx±w and cover y within ±spanH. Walls on the ±Y sides sit
        // at cy±h and cover x within ±spanW. The back ring takes rgbB and the front ring rgbF, and
        // the colour blends along the wall. The two branches differ only in vertex order, which
        // decides facing in emitUnitQuadAutoNormal.
        if (outward) {
            // +X side: Outer quads face +X while inner quads face -X, preventing backface rejection toward the throat.
            emitUnitQuadAutoNormal(pose, c, cx + wF, cy - spanHF, zF, rgbF, cx + wF, cy + spanHF, zF, rgbF, cx + wB, cy + spanHB, zB, rgbB, cx + wB, cy - spanHB, zB, rgbB, alpha, light, overlay);
            // -X side
            emitUnitQuadAutoNormal(pose, c, cx - wB, cy - spanHB, zB, rgbB, cx - wB, cy + spanHB, zB, rgbB, cx - wF, cy + spanHF, zF, rgbF, cx - wF, cy - spanHF, zF, rgbF, alpha, light, overlay);
            // +Y side
            emitUnitQuadAutoNormal(pose, c, cx - spanWB, cy + hB, zB, rgbB, cx + spanWB, cy + hB, zB, rgbB, cx + spanWF, cy + hF, zF, rgbF, cx - spanWF, cy + hF, zF, rgbF, alpha, light, overlay);
            // -Y side
            emitUnitQuadAutoNormal(pose, c, cx - spanWF, cy - hF, zF, rgbF, cx + spanWF, cy - hF, zF, rgbF, cx + spanWB, cy - hB, zB, rgbB, cx - spanWB, cy - hB, zB, rgbB, alpha, light, overlay);
        } else {
            // +X side: inner quads face away from X(+) inside the tube.
            emitUnitQuadAutoNormal(pose, c, cx + wB, cy - spanHB, zB, rgbB, cx + wB, cy + spanHB, zB, rgbB, cx + wF, cy + spanHF, zF, rgbF, cx + wF, cy - spanHF, zF, rgbF, alpha, light, overlay);
            // -X side
            emitUnitQuadAutoNormal(pose, c, cx - wF, cy - spanHF, zF, rgbF, cx - wF, cy + spanHF, zF, rgbF, cx - wB, cy + spanHB, zB, rgbB, cx - wB, cy - spanHB, zB, rgbB, alpha, light, overlay);
            // +Y side
            emitUnitQuadAutoNormal(pose, c, cx - spanWF, cy + hF, zF, rgbF, cx + spanWF, cy + hF, zF, rgbF, cx + spanWB, cy + hB, zB, rgbB, cx - spanWB, cy + hB, zB, rgbB, alpha, light, overlay);
            // -Y side
            emitUnitQuadAutoNormal(pose, c, cx - spanWB, cy - hB, zB, rgbB, cx + spanWB, cy - hB, zB, rgbB, cx + spanWF, cy - hF, zF, rgbF, cx - spanWF, cy - hF, zF, rgbF, alpha, light, overlay);
        }
    }

    /** Emits one bell-frame corner strut, rib thick, running along the outer corner from zB to zF. */
    static void emitPaHornCornerRib(PoseStack.Pose pose, VertexConsumer c,
                                    float cx, float cy, int sx, int sy, float zB, float zF,
                                    float wB, float hB, float wF, float hF,
                                    float rib, int rgb, int light, int overlay) {
        // The strut's cross-section is the rib-sized square tucked into the chosen corner. For
        // sx=sy=+1 on section 0 it spans x 9.47 to 9.75 and y 9.47 to 9.75 at the back, and x
        // 10.17 to 10.45, y 9.92 to 10.20 at the front. Negative signs mirror the square inward
        // from -w and -h.
        float ax0 = sx > 0 ? cx + wB - rib : cx - wB, ax1 = sx > 0 ? cx + wB : cx - wB + rib;
        float ay0 = sy > 0 ? cy + hB - rib : cy - hB, ay1 = sy > 0 ? cy + hB : cy - hB + rib;
        float bx0 = sx > 0 ? cx + wF - rib : cx - wF, bx1 = sx > 0 ? cx + wF : cx - wF + rib;
        float by0 = sy > 0 ? cy + hF - rib : cy - hF, by1 = sy > 0 ? cy + hF : cy - hF + rib;
        // Only the four sides (+X, -X, +Y, -Y) are emitted, with no end caps; the struts of
        // neighbouring sections meet end to end because each front ring is the next section's back
        // ring.
        emitUnitQuadAutoNormal(pose, c, bx1, by0, zF, rgb, bx1, by1, zF, rgb, ax1, ay1, zB, rgb, ax1, ay0, zB, rgb, 255, light, overlay);
        emitUnitQuadAutoNormal(pose, c, ax0, ay0, zB, rgb, ax0, ay1, zB, rgb, bx0, by1, zF, rgb, bx0, by0, zF, rgb, 255, light, overlay);
        emitUnitQuadAutoNormal(pose, c, ax0, ay1, zB, rgb, ax1, ay1, zB, rgb, bx1, by1, zF, rgb, bx0, by1, zF, rgb, 255, light, overlay);
        emitUnitQuadAutoNormal(pose, c, bx0, by0, zF, rgb, bx1, by0, zF, rgb, ax1, ay0, zB, rgb, ax0, ay0, zB, rgb, 255, light, overlay);
    }


    /** Emits a unit-space quad whose normal is computed from the vertex winding and transformed through the current pose. */
    static void emitUnitQuadAutoNormal(PoseStack.Pose pose, VertexConsumer c,
                                       float x0, float y0, float z0, int rgb0,
                                       float x1, float y1, float z1, int rgb1,
                                       float x2, float y2, float z2, int rgb2,
                                       float x3, float y3, float z3, int rgb3,
                                       int alpha, int light, int overlay) {
        // Positions are passed through at before the normal is taken, so the normal is derived
        // from the same positions that are emitted.
        float ux0 = at(x0), uy0 = at(y0), uz0 = at(z0);
        float ux1 = at(x1), uy1 = at(y1), uz1 = at(z1);
        float ux2 = at(x2), uy2 = at(y2), uz2 = at(z2);
        float ux3 = at(x3), uy3 = at(y3), uz3 = at(z3);
        float ax = ux1 - ux0, ay = uy1 - uy0, az = uz1 - uz0;
        float bx = ux2 - ux0, by = uy2 - uy0, bz = uz2 - uz0;
        // Cross product of the edges v1-v0 and v2-v0; only the first three vertices set the
        // normal, and reversing the vertex order flips it.
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // Quads with no area, such as a zero-width span, are skipped entirely, so there is no
        // divide by zero.
        if (len < 1.0e-6f) return;
        // One normal is shared by all four vertices, so the quad is flat-shaded; a new vector is
        // allocated on each call.
        Vector3f n = pose.transformNormal(nx / len, ny / len, nz / len, new Vector3f());
        float tnx = n.x(), tny = n.y(), tnz = n.z();
        // The UV corners run (0,1), (0,0), (1,0), (1,1) in vertex order, while the colour is set
        // per vertex so gradients blend across the face.
        Mesh.addTintedVertex(c, pose, ux0, uy0, uz0, 0f, 1f, rgb0, alpha, tnx, tny, tnz, light, overlay);
        Mesh.addTintedVertex(c, pose, ux1, uy1, uz1, 0f, 0f, rgb1, alpha, tnx, tny, tnz, light, overlay);
        Mesh.addTintedVertex(c, pose, ux2, uy2, uz2, 1f, 0f, rgb2, alpha, tnx, tny, tnz, light, overlay);
        Mesh.addTintedVertex(c, pose, ux3, uy3, uz3, 1f, 1f, rgb3, alpha, tnx, tny, tnz, light, overlay);
    }

    /** Emits box faces from paired unit-space corners using axis-aligned normals. */
    static void emitVerifiedBoxUnits(PoseStack.Pose pose, VertexConsumer c,
                                     float x0, float y0, float z0, float x1, float y1, float z1,
                                     int rgb, int light, int overlay) {
        // Normals are fixed per face, so the corners must be given as minimum then maximum on each
        // axis; if they were swapped, each face would carry the normal of the opposite side.
        float ux0 = at(x0), uy0 = at(y0), uz0 = at(z0), ux1 = at(x1), uy1 = at(y1), uz1 = at(z1);
        // Faces are drawn in the order -Z, +Z, -X, +X, +Y, -Y, all fully opaque.
        Mesh.emitQuad(pose, c, ux0, uy0, uz0, ux0, uy1, uz0, ux1, uy1, uz0, ux1, uy0, uz0, rgb, 255, 0f, 0f, -1f, light, overlay);
        Mesh.emitQuad(pose, c, ux0, uy0, uz1, ux1, uy0, uz1, ux1, uy1, uz1, ux0, uy1, uz1, rgb, 255, 0f, 0f, 1f, light, overlay);
        Mesh.emitQuad(pose, c, ux0, uy0, uz0, ux0, uy0, uz1, ux0, uy1, uz1, ux0, uy1, uz0, rgb, 255, -1f, 0f, 0f, light, overlay);
        Mesh.emitQuad(pose, c, ux1, uy0, uz1, ux1, uy0, uz0, ux1, uy1, uz0, ux1, uy1, uz1, rgb, 255, 1f, 0f, 0f, light, overlay);
        Mesh.emitQuad(pose, c, ux0, uy1, uz1, ux1, uy1, uz1, ux1, uy1, uz0, ux0, uy1, uz0, rgb, 255, 0f, 1f, 0f, light, overlay);
        Mesh.emitQuad(pose, c, ux0, uy0, uz0, ux1, uy0, uz0, ux1, uy0, uz1, ux0, uy0, uz1, rgb, 255, 0f, -1f, 0f, light, overlay);
    }

    /** Emits a cylindrical shell along Z between two depths, with radial outward normals. */
    static void emitVerifiedCylinderShell(PoseStack.Pose pose, VertexConsumer c,
                                          float cx, float cy, float radius, float zFront, float zBack,
                                          int rgb, int light, int overlay) {
        // The radius and centre are used as given, with no conversion through at; the shell is
        // open, 24 facets, and has no end caps.
        int segs = 24;
        for (int i = 0; i < segs; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / segs);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / segs);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // Each facet takes the normal at its middle angle, so shading changes in steps from
            // one facet to the next.
            float mid = (a0 + a1) * 0.5f;
            Mesh.emitQuad(pose, c,
                    cx + c0 * radius, cy + s0 * radius, zBack,
                    cx + c0 * radius, cy + s0 * radius, zFront,
                    cx + c1 * radius, cy + s1 * radius, zFront,
                    cx + c1 * radius, cy + s1 * radius, zBack,
                    rgb, 255, Mth.cos(mid), Mth.sin(mid), 0f, light, overlay);
        }
    }

    /** Emits a planar fan disc at depth z facing +Z/-Z according to the supplied normalZ sign. */
    static void emitVerifiedDisc(PoseStack.Pose pose, VertexConsumer c,
                                 float cx, float cy, float radius, float z,
                                 int rgb, float normalZ, int light, int overlay) {
        // Uses its coordinates as given. Each of the 24 slices is a triangle sent as a quad whose
        // last vertex repeats the centre.
        int segs = 24;
        for (int i = 0; i < segs; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / segs);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / segs);
            float x0 = cx + Mth.cos(a0) * radius, y0 = cy + Mth.sin(a0) * radius;
            float x1 = cx + Mth.cos(a1) * radius, y1 = cy + Mth.sin(a1) * radius;
            // A negative normalZ reverses the rim order so the winding agrees with the normal;
            // zero takes the +Z order.
            if (normalZ >= 0) {
                Mesh.emitQuad(pose, c, cx, cy, z, x0, y0, z, x1, y1, z, cx, cy, z, rgb, 255, 0f, 0f, normalZ, light, overlay);
            } else {
                Mesh.emitQuad(pose, c, cx, cy, z, x1, y1, z, x0, y0, z, cx, cy, z, rgb, 255, 0f, 0f, normalZ, light, overlay);
            }
        }
    }

    /** Z-axis lathe that revolves radius samples around (cx, cy) between depth extents. Depths and radii are in pixel units. */
    static void emitRevolvedProfileZ(PoseStack.Pose pose, VertexConsumer c,
                                     float cx, float cy,
                                     float[] zs, float[] rs, int[] rgbs, int alpha,
                                     boolean smooth, int light, int overlay) {
        // zs, rs and rgbs must have the same length. Profiles with fewer than two points emit
        // nothing, because bands are built between neighbouring points.
        final int segs = 24;
        final int n = zs.length;
        // Smooth profiles share one averaged normal per ring sample to avoid faceting; otherwise each band
        // uses its own flat normal, so adjacent bands keep crisp edges.
        float[] ringNr = new float[n], ringNz = new float[n];
        // The normal at each point comes from the line between its neighbours, clamped at the
        // ends, so the first and last points use a one-sided difference.
        if (smooth) {
            for (int k = 0; k < n; k++) {
                int a = Math.max(0, k - 1), b = Math.min(n - 1, k + 1);
                float dz = zs[b] - zs[a], dr = rs[b] - rs[a];
                float len = Mth.sqrt(dr * dr + dz * dz);
                // When both neighbours coincide, the normal falls back to pointing straight out
                // from the axis.
                if (len < 1.0e-6f) { ringNr[k] = 1f; ringNz[k] = 0f; }
                else { ringNr[k] = -dz / len; ringNz[k] = dr / len; }
            }
        }
        // The depth and the centre go through at, but radii are divided by 16 further down; both
        // forms must stay in step.
        final float xC = at(cx), yC = at(cy);
        // Four scratch vectors are reused for every facet so no allocation happens inside the
        // loop.
        Vector3f n0 = new Vector3f(), n1 = new Vector3f(), n2 = new Vector3f(), n3 = new Vector3f();
        for (int k = 0; k < n - 1; k++) {
            float z0 = at(zs[k]), z1 = at(zs[k + 1]);
            float r0 = rs[k] / 16f, r1 = rs[k + 1] / 16f;
            float nr0, nz0, nr1, nz1;
            if (smooth) {
                nr0 = ringNr[k]; nz0 = ringNz[k]; nr1 = ringNr[k + 1]; nz1 = ringNz[k + 1];
            } else {
                float dz = zs[k + 1] - zs[k], dr = rs[k + 1] - rs[k];
                float len = Mth.sqrt(dr * dr + dz * dz);
                // Zero-length flat bands are skipped, since they would have no direction to take a
                // normal from.
                if (len < 1.0e-6f) continue;
                // The profile direction (dz, dr) is turned a quarter to (-dz, dr). For example z
                // 9.40 to 9.40 with r 2.25 to 1.50 gives nr = 0 and nz = -1.
                nr0 = nr1 = -dz / len; nz0 = nz1 = dr / len;
            }
            int col0 = rgbs[k], col1 = rgbs[k + 1];
            for (int i = 0; i < segs; i++) {
                float a0 = (float) (Math.PI * 2.0 * i / segs), a1 = (float) (Math.PI * 2.0 * (i + 1) / segs);
                float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                // Each vertex's normal is built from its own angle and ring, then turned into pose
                // space before it is emitted.
                pose.transformNormal(c0 * nr0, s0 * nr0, nz0, n0);
                pose.transformNormal(c0 * nr1, s0 * nr1, nz1, n1);
                pose.transformNormal(c1 * nr1, s1 * nr1, nz1, n2);
                pose.transformNormal(c1 * nr0, s1 * nr0, nz0, n3);
                Mesh.addTintedVertex(c, pose, xC + c0 * r0, yC + s0 * r0, z0, 0f, 1f, col0, alpha, n0.x(), n0.y(), n0.z(), light, overlay);
                Mesh.addTintedVertex(c, pose, xC + c0 * r1, yC + s0 * r1, z1, 0f, 0f, col1, alpha, n1.x(), n1.y(), n1.z(), light, overlay);
                Mesh.addTintedVertex(c, pose, xC + c1 * r1, yC + s1 * r1, z1, 1f, 0f, col1, alpha, n2.x(), n2.y(), n2.z(), light, overlay);
                Mesh.addTintedVertex(c, pose, xC + c1 * r0, yC + s1 * r0, z0, 1f, 1f, col0, alpha, n3.x(), n3.y(), n3.z(), light, overlay);
            }
        }
    }

    @Override
    public void renderStatic(CabinetDesign design, SpeakerFinish finish, boolean grille, boolean hasAbove, boolean showBumper, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        // Only the finish affects the static body; the design, grille, neighbour, bumper and pose
        // stack arguments are not used.
        renderPaHornStatic(finish, sink, light, overlay);
    }
    @Override
    public boolean showsMovingParts() { return false; }

    /**
     * Every design gets the same shell.
     */
    @Override
    public CabinetRenderer.ClearShell clearShell(CabinetDesign design) { return CLEAR_SHELL; }

    @Override
    public void emitMountBase(CabinetDesign d, SpeakerMount m, PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        // Both derived values come from the design's own offsets for this mount. For example, a dy
        // of 1.50 puts the trunnions at y 9.70.
        float dy = d.mountOffsetY(m), dz = d.mountOffsetZ(m);
        float hornCy = PA_HORN_CY + dy, trunnionZ = 9.8f + dz;
        // Floor stand: a base plate, two uprights at the same x as the yoke arms rising to 0.68
        // above the trunnion, and the wing bolts. Nothing here moves, so it stays fixed while the
        // horn pitches.
        if (m == SpeakerMount.FLOOR) {
            Mesh.emitBoxUnits(pose, c, 5.15f, 0.00f, trunnionZ - 1.40f, 10.85f, 0.65f, trunnionZ + 1.40f, 0x181A1E, light, overlay);
            Mesh.emitBoxUnits(pose, c, 5.15f, 0.65f, trunnionZ - 0.68f, 5.70f, hornCy + 0.68f, trunnionZ + 0.68f, 0x22252B, light, overlay);
            Mesh.emitBoxUnits(pose, c, 10.30f, 0.65f, trunnionZ - 0.68f, 10.85f, hornCy + 0.68f, trunnionZ + 0.68f, 0x22252B, light, overlay);
            emitPaHornWingBolts(pose, c, 5.15f, 10.85f, hornCy, trunnionZ, light, overlay);
        } else if (m == SpeakerMount.WALL) {
            // Wall back plate and stud; the stud's middle, z 15.175, is close to the 15.15 yaw
            // pivot in applyPivot.
            Mesh.emitBoxUnits(pose, c, 6.00f, hornCy - 1.60f, 15.40f, 10.00f, hornCy + 1.60f, 16.00f, 0x181A1E, light, overlay);
            Mesh.emitBoxUnits(pose, c, 7.20f, hornCy - 0.80f, 14.95f, 8.80f, hornCy + 0.80f, 15.40f, 0x454B54, light, overlay);
        } else {
            // Every mount other than floor and wall lands here. The hanger block spans y 14.65 to
            // 15.35, centred on the 15.00 ceiling yaw pivot.
            Mesh.emitBoxUnits(pose, c, 6.00f, 15.35f, trunnionZ - 1.60f, 10.00f, 16.00f, trunnionZ + 1.60f, 0x181A1E, light, overlay);
            Mesh.emitBoxUnits(pose, c, 7.20f, 14.65f, trunnionZ - 0.80f, 8.80f, 15.35f, trunnionZ + 0.80f, 0x454B54, light, overlay);
        }
    }

    @Override
    public boolean anchoredBase() { return true; }

    /**
     * Wall mounts keep the horn at PA_HORN_CY, while every other mount raises it by 1.50; the
     * layout is not consulted.
     */
    @Override
    public float mountOffsetY(SpeakerMount m, CabinetRenderer.Layout l) { return m == SpeakerMount.WALL ? 0.0f : 1.50f; }

    @Override
    public float wallOffsetZ(CabinetRenderer.Layout l) { return 0.0f; }

    /** Yaws and renders the wall/ceiling yoke, then pitches the horn about its trunnions. */
    @Override
    public void applyPivot(CabinetDesign d, SpeakerMount m, float totalPitch, float yawOffset, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        // Computed the same way as in emitMountBase, so the yoke drawn here and the base drawn
        // there meet at the same trunnion point.
        float dy = d.mountOffsetY(m), dz = d.mountOffsetZ(m);
        float hornCy = PA_HORN_CY + dy, trunnionZ = 9.8f + dz;

        // Wall yokes yaw about the stud behind the horn; ceiling yokes about the hanger at the top.
        if (m == SpeakerMount.WALL) {
            // Translate, rotate, translate back turns the pose about the stud at y hornCy, z
            // 15.15. This is skipped when yawOffset is zero, and the sign is negated before
            // rotating.
            if (yawOffset != 0f) {
                float studZ = at(15.15f);
                poseStack.translate(0, at(hornCy), studZ);
                poseStack.rotate(Axis.YP.rotationDegrees(-yawOffset));
                poseStack.translate(0, -at(hornCy), -studZ);
            }
            // Drawn after the yaw but before the pitch, so the yoke turns with the stud and does
            // not tilt with the horn. The mesh is requested by design, mount and overlay.
            StaticMesh.shared().render(new SpeakerMounts.BracketKey(d, m, true, overlay), light, poseStack, sink,
                (scratch, yokeSink) -> yokeSink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
                    // Crossbar behind the horn, then two arms running forward to the trunnions at
                    // the floor-stand x, with bolts at the pivot.
                    Mesh.emitBoxUnits(pose, c, 5.15f, hornCy - 0.65f, 14.85f, 10.85f, hornCy + 0.65f, 15.35f, 0x22252B, light, overlay);
                    Mesh.emitBoxUnits(pose, c, 5.15f, hornCy - 0.65f, trunnionZ - 0.65f, 5.70f, hornCy + 0.65f, 14.85f, 0x22252B, light, overlay);
                    Mesh.emitBoxUnits(pose, c, 10.30f, hornCy - 0.65f, trunnionZ - 0.65f, 10.85f, hornCy + 0.65f, 14.85f, 0x22252B, light, overlay);
                    emitPaHornWingBolts(pose, c, 5.15f, 10.85f, hornCy, trunnionZ, light, overlay);
                })));
        } else if (m == SpeakerMount.CEILING) {
            // The ceiling yaw turns about y 15.00 at the trunnion depth. Because the pose stack is
            // shared, the pitch applied below happens inside this yaw.
            if (yawOffset != 0f) {
                float studY = at(15.00f);
                poseStack.translate(0, studY, at(trunnionZ));
                poseStack.rotate(Axis.YP.rotationDegrees(-yawOffset));
                poseStack.translate(0, -studY, -at(trunnionZ));
            }
            StaticMesh.shared().render(new SpeakerMounts.BracketKey(d, m, true, overlay), light, poseStack, sink,
                (scratch, yokeSink) -> yokeSink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
                    // Crossbar above the horn, then two arms hanging from it down to just below
                    // the trunnion height.
                    Mesh.emitBoxUnits(pose, c, 5.15f, 14.15f, trunnionZ - 0.65f, 10.85f, 14.70f, trunnionZ + 0.65f, 0x22252B, light, overlay);
                    Mesh.emitBoxUnits(pose, c, 5.15f, hornCy - 0.65f, trunnionZ - 0.65f, 5.70f, 14.15f, trunnionZ + 0.65f, 0x22252B, light, overlay);
                    Mesh.emitBoxUnits(pose, c, 10.30f, hornCy - 0.65f, trunnionZ - 0.65f, 10.85f, 14.15f, trunnionZ + 0.65f, 0x22252B, light, overlay);
                    emitPaHornWingBolts(pose, c, 5.15f, 10.85f, hornCy, trunnionZ, light, overlay);
                })));
        }

        // Pitch about the trunnion point, applied for every mount, including the floor, which has
        // no yaw here.
        float pivotY = at(hornCy), pivotZ = at(trunnionZ);
        poseStack.translate(0, pivotY, pivotZ);
        poseStack.rotate(Axis.XP.rotationDegrees(totalPitch));
        poseStack.translate(0, -pivotY, -pivotZ);

        // Shift the horn body by the mount offset.
        if (dy != 0.0f || dz != 0.0f) {
            // Because this translate comes after the rotation, it acts on vertices first: the
            // body, built around PA_HORN_CY and z 9.8, is offset by dy and dz in its own frame and
            // then pitched about the pivot.
            poseStack.translate(0, dy / 16f, dz / 16f);
        }
    }

    /**
     * For each arm, a hub box wraps the arm (the left arm 5.15 to 5.70 gets a hub from 4.90 to
     * 5.80) and a tall thin wing sits just outside it. The right side mirrors this. Both are
     * centred on (cy, cz).
     */
    static void emitPaHornWingBolts(PoseStack.Pose pose, VertexConsumer c,
                                    float leftArmX, float rightArmX, float cy, float cz, int light, int overlay) {
        Mesh.emitBoxUnits(pose, c, leftArmX - 0.25f, cy - 0.42f, cz - 0.42f, leftArmX + 0.65f, cy + 0.42f, cz + 0.42f, 0x454B54, light, overlay);
        Mesh.emitBoxUnits(pose, c, leftArmX - 0.48f, cy - 0.85f, cz - 0.22f, leftArmX - 0.20f, cy + 0.85f, cz + 0.22f, 0x626A75, light, overlay);
        Mesh.emitBoxUnits(pose, c, rightArmX - 0.65f, cy - 0.42f, cz - 0.42f, rightArmX + 0.25f, cy + 0.42f, cz + 0.42f, 0x454B54, light, overlay);
        Mesh.emitBoxUnits(pose, c, rightArmX + 0.20f, cy - 0.85f, cz - 0.22f, rightArmX + 0.48f, cy + 0.85f, cz + 0.22f, 0x626A75, light, overlay);
    }
}
