/*
 * Builds the bollard speaker in two passes. renderStatic forwards to renderGardenBollardStatic,
 * which draws the opaque wooden body through CabinetRenderer and then every other fixed part in
 * one white-sprite emission fed by the cone, ring and louver helpers. renderMovingParts forwards
 * the excursion to renderBollardDriverDynamic, which places the driver under the cap and lets
 * WooferRenderer drive emitDriver. Positions are in sixteenths of a block, and the box outlined
 * for the clear body also backs LANTERN, so both describe the same volume.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.core.WooferKinematics;

import net.minecraft.util.Mth;

/**
 * The garden bollard: a square lantern body on a stepped plinth, corner posts,
 * a stack of conical reflectors under a stepped cap, optional louver rings, and
 * an upward-facing driver that moves with the excursion. When the finish is
 * transparent the body is drawn as a clear box with a few inner parts visible.
 */
final class BollardTrim implements CabinetTrim {
    /**
     * Stateless shared instance; every method works only from its arguments.
     */
    static final BollardTrim INSTANCE = new BollardTrim();

    private BollardTrim() {
    }

    // Driver size in pixels; divided by 16 it gives the driver's block scale.
    private static final float DRIVER_UNIT_PX = 5.673759f;

    /**
     * finish chooses the body's material and transparency; grille turns the louver bands on.
     */
    static void renderGardenBollardStatic(SpeakerFinish finish, boolean grille, GeometrySink sink, int light,
                                                  int overlay) {
        // Opaque finishes get a wooden body; clear ones get edges and visible internals instead.
        boolean clear = finish.isTransparent();
        if (!clear) {
            // The body spans 4.8..11.2 horizontally and 1.6..9.5 vertically, the same box
            // clearBoxEdges outlines and LANTERN reports.
            CabinetRenderer.renderWoodBox(finish, 4.8f, 1.6f, 4.8f, 11.2f, 9.5f, 11.2f, sink, light, overlay);
        }

        // Everything else is flat-coloured, so it samples the white sprite.
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
        // Stepped plinth with four corner studs.
        Mesh.emitBoxUnits(pose, c, 3.9f, 0.0f, 3.9f, 12.1f, 0.85f, 12.1f, 0x1A1D21, light, overlay);
        // The upper plinth tier is inset 0.45 on each side and ends at 1.6, where the body begins.
        Mesh.emitBoxUnits(pose, c, 4.35f, 0.85f, 4.35f, 11.65f, 1.6f, 11.65f, 0x262A30, light, overlay);
        // Studs are 0.45 square, covering 4.1..4.55 and 11.45..11.9 on each axis, so they straddle
        // the upper tier's edges at 4.35 and 11.65 while sitting on the lower tier.
        for (float bx : new float[]{4.1f, 11.45f}) {
            for (float bz : new float[]{4.1f, 11.45f}) {
                Mesh.emitBoxUnits(pose, c, bx, 0.85f, bz, bx + 0.45f, 1.08f, bz + 0.45f, 0x7A838E, light, overlay);
            }
        }

        if (clear) {
            // Edges of the clear body and the parts seen through it.
            CabinetRenderer.clearBoxEdges(pose, c, 4.8f, 1.6f, 4.8f, 11.2f, 9.5f, 11.2f, 0.45f, light, overlay);
            // These parts lie inside the 4.8..11.2 footprint and between the plinth top at 1.6 and
            // the plate at 9.4, so they show only through the clear body.
            Mesh.emitBoxUnits(pose, c, 5.4f, 6.2f, 5.4f, 10.6f, 6.45f, 10.6f, 0x22262C, light, overlay);
            Mesh.emitBoxUnits(pose, c, 6.4f, 6.8f, 6.4f, 9.6f, 9.2f, 9.6f, 0x262A30, light, overlay);
            Mesh.emitBoxUnits(pose, c, 6.2f, 2.3f, 6.2f, 9.8f, 2.55f, 9.8f, 0x1B462C, light, overlay);
            Mesh.emitBoxUnits(pose, c, 7.2f, 2.55f, 7.2f, 8.8f, 3.55f, 8.8f, 0xC97434, light, overlay);
            Mesh.emitBoxUnits(pose, c, 6.45f, 2.55f, 6.45f, 7.15f, 3.15f, 7.45f, 0xC9A238, light, overlay);
        }

        // Plate on top of the body and four corner posts up to the cap.
        Mesh.emitBoxUnits(pose, c, 4.75f, 9.4f, 4.75f, 11.25f, 9.62f, 11.25f, 0x202429, light, overlay);
        // Posts are 0.52 wide, so their outer faces at 4.7 and 11.3 stand 0.1 outside the body,
        // and they rise to 13.85, just into the cap that starts at 13.8.
        for (float sx : new float[]{4.7f, 10.78f}) {
            for (float sz : new float[]{4.7f, 10.78f}) {
                Mesh.emitBoxUnits(pose, c, sx, 9.4f, sz, sx + 0.52f, 13.85f, sz + 0.52f, 0x2C3138, light, overlay);
            }
        }
        // Stacked conical reflector around the centre (8, 8), tapering upward; the top piece is capped.
        emitConicalReflectorY(pose, c, 8f, 8f, 2.55f, 2.15f, 9.62f, 10.22f, 0x555E69, 0x555E69, false, light, overlay);
        // The three pieces share their end values, radius 2.55 to 2.15 to 1.15 to 0.14 and height
        // 9.62 to 10.22 to 11.15 to 12.15, so they read as one profile; only the last is closed,
        // over its 0.14-pixel top.
        emitConicalReflectorY(pose, c, 8f, 8f, 2.15f, 1.15f, 10.22f, 11.15f, 0x87909B, 0x87909B, false, light, overlay);
        emitConicalReflectorY(pose, c, 8f, 8f, 1.15f, 0.14f, 11.15f, 12.15f, 0xBDC6D0, 0xD4DCE4, true, light, overlay);

        // Stepped cap.
        Mesh.emitBoxUnits(pose, c, 3.9f, 13.8f, 3.9f, 12.1f, 14.65f, 12.1f, 0x1E2126, light, overlay);
        Mesh.emitBoxUnits(pose, c, 4.15f, 14.65f, 4.15f, 11.85f, 15.45f, 11.85f, 0x272B32, light, overlay);

        // Top step of the cap and the ring around the driver below it.
        Mesh.emitBoxUnits(pose, c, 4.65f, 15.45f, 4.65f, 11.35f, 16.0f, 11.35f, 0x323740, light, overlay);
        // The ring's inner radius of 2.05 matches the driver's rim, and the driver is placed at
        // height 13.54, inside this ring's 13.52..13.82 span.
        emitHorizontalRingY(pose, c, 8f, 8f, 2.05f, 2.6f, 13.52f, 13.82f, 0x2A2F36, light, overlay);

        // Three louver rings, each a thin shadow band under a slat band.
        if (grille) {
            // Slat colour comes from the grille block's map colour, with a fallback when it has none.
            int rawGrille = finish.grilleBlock().defaultMapColor().col;
            int slatRgb = rawGrille == 0 ? 0x383D45 : rawGrille;
            int shadowRgb = 0x1E2228;
            // Bands start 1.25 apart and are 0.45 tall, the bottom 0.12 shadow and the remaining
            // 0.33 slat, giving 10.1..10.55, 11.35..11.8 and 12.6..13.05.
            for (float yLo : new float[]{10.1f, 11.35f, 12.6f}) {
                float yHi = yLo + 0.45f;
                emitBollardLouverRing(pose, c, 4.6f, 11.4f, 0.4f, yLo, yLo + 0.12f, shadowRgb, light, overlay);
                emitBollardLouverRing(pose, c, 4.6f, 11.4f, 0.4f, yLo + 0.12f, yHi, slatRgb, light, overlay);
            }
        }
        }));
    }

    /**
     * Four-sided square louver wall from {@code lo} to {@code hi} on both
     * horizontal axes, {@code thick} deep, between {@code y0} and {@code y1}.
     */
    static void emitBollardLouverRing(PoseStack.Pose pose, VertexConsumer c,
                                              float lo, float hi, float thick, float y0, float y1, int rgb, int light,
                                              int overlay) {
        // The two walls at the low and high depth edges run the full width, and the other two fill
        // only the gap between them, so corners are not drawn twice. With lo 4.6, hi 11.4 and
        // thick 0.4, the full walls cover depth 4.6..5.0 and 11.0..11.4, and the side walls cover
        // 5.0..11.0.
        Mesh.emitBoxUnits(pose, c, lo, y0, lo, hi, y1, lo + thick, rgb, light, overlay);
        Mesh.emitBoxUnits(pose, c, lo, y0, hi - thick, hi, y1, hi, rgb, light, overlay);
        Mesh.emitBoxUnits(pose, c, lo, y0, lo + thick, lo + thick, y1, hi - thick, rgb, light, overlay);
        Mesh.emitBoxUnits(pose, c, hi - thick, y0, lo + thick, hi, y1, hi - thick, rgb, light, overlay);
    }

    /**
     * A truncated cone about the vertical axis through {@code (cx, cz)}, in
     * pixels: radius {@code rBot} at {@code yBot} to {@code rTop} at
     * {@code yTop}, sides lit with the cone's normal. With {@code withCap} the
     * top end is closed by a flat disc in {@code topRgb}.
     */
    static void emitConicalReflectorY(PoseStack.Pose pose, VertexConsumer c, float cx, float cz, float rBot, float rTop,
                                             float yBot, float yTop, int botRgb, int topRgb, boolean withCap, int light,
                                             int overlay) {
        int segs = 28;
        // Traced for the lowest reflector: rBot 2.55, rTop 2.15 and a 0.6 rise give dr -0.4 and
        // len ≈ 0.721, so nr ≈ 0.832 and ny ≈ 0.555, a normal tilted upward because the wall
        // narrows as it rises.
        float dr = rTop - rBot;
        float dy = yTop - yBot;
        float len = Mth.sqrt(dr * dr + dy * dy);
        // Outward side normal of the cone wall: (dy, -dr) normalised.
        float nr = dy / len;
        float ny = -dr / len;
        float xC = CabinetRenderer.at(cx);
        float zC = CabinetRenderer.at(cz);
        float rb = rBot / 16.0f;
        float rt = rTop / 16.0f;
        float yb = CabinetRenderer.at(yBot);
        float yt = CabinetRenderer.at(yTop);
        // When yTop is below yBot, the normal's horizontal and vertical parts are negated and the
        // quad winding is swapped, so both stay outward for an upside-down cone.
        boolean upward = yTop >= yBot;

        for (int i = 0; i < segs; i++) {
            float a0 = (float) (2.0 * Math.PI * i / segs);
            float a1 = (float) (2.0 * Math.PI * (i + 1) / segs);
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            // Each facet takes the normal at its mid-angle, so the 28 facets are lit flat rather
            // than smoothly.
            float mid = (a0 + a1) * 0.5f;
            float nx = Mth.cos(mid) * (upward ? nr : -nr);
            float nz = Mth.sin(mid) * (upward ? nr : -nr);
            float nyOut = upward ? ny : -ny;

            float x0b = xC + c0 * rb, z0b = zC + s0 * rb, x0t = xC + c0 * rt, z0t = zC + s0 * rt;
            float x1b = xC + c1 * rb, z1b = zC + s1 * rb, x1t = xC + c1 * rt, z1t = zC + s1 * rt;
            // Winding is reversed for a downward cone so the faces keep pointing outward.
            if (upward) {
                Mesh.emitQuad(pose, c, x0b, yb, z0b, x0t, yt, z0t, x1t, yt, z1t, x1b, yb, z1b, botRgb, 255, nx, nyOut, nz, light, overlay);
            } else {
                Mesh.emitQuad(pose, c, x1b, yb, z1b, x1t, yt, z1t, x0t, yt, z0t, x0b, yb, z0b, botRgb, 255, nx, nyOut, nz, light, overlay);
            }
        }

        if (withCap) {
            // Cap over the top end: a fan of degenerate quads to the axis point.
            float yCap = yt;
            float nyCap = upward ? 1f : -1f;
            for (int i = 0; i < segs; i++) {
                float a0 = (float) (2.0 * Math.PI * i / segs);
                float a1 = (float) (2.0 * Math.PI * (i + 1) / segs);
                float x0 = xC + Mth.cos(a0) * rt;
                float z0 = zC + Mth.sin(a0) * rt;
                float x1 = xC + Mth.cos(a1) * rt;
                float z1 = zC + Mth.sin(a1) * rt;
                if (upward) {
                    Mesh.emitQuad(pose, c, xC, yCap, zC, x1, yCap, z1, x0, yCap, z0, xC, yCap, zC, topRgb, 255, 0f, nyCap, 0f, light, overlay);
                } else {
                    Mesh.emitQuad(pose, c, xC, yCap, zC, x0, yCap, z0, x1, yCap, z1, xC, yCap, zC, topRgb, 255, 0f, nyCap, 0f, light, overlay);
                }
            }
        }
    }

    /**
     * A ring about the vertical axis through {@code (cx, cz)}, in pixels: the
     * outer wall between {@code yBot} and {@code yTop} and a downward-facing
     * annulus between {@code rInner} and {@code rOuter} at {@code yBot}.
     */
    static void emitHorizontalRingY(PoseStack.Pose pose, VertexConsumer c, float cx, float cz, float rInner, float rOuter,
                                           float yBot, float yTop, int rgb, int light, int overlay) {
        // Radii are divided by 16 into block units, as in the cone helper.
        int segs = 24;
        float xC = CabinetRenderer.at(cx);
        float zC = CabinetRenderer.at(cz);
        float ri = rInner / 16.0f;
        float ro = rOuter / 16.0f;
        float yb = CabinetRenderer.at(yBot);
        float yt = CabinetRenderer.at(yTop);
        for (int i = 0; i < segs; i++) {
            float a0 = (float) (2.0 * Math.PI * i / segs);
            float a1 = (float) (2.0 * Math.PI * (i + 1) / segs);
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            float nx = Mth.cos((a0 + a1) * 0.5f);
            float nz = Mth.sin((a0 + a1) * 0.5f);
            // Outer wall.
            Mesh.emitQuad(pose, c, xC + c0 * ro, yb, zC + s0 * ro, xC + c0 * ro, yt, zC + s0 * ro,
                    xC + c1 * ro, yt, zC + s1 * ro, xC + c1 * ro, yb, zC + s1 * ro,
                    rgb, 255, nx, 0f, nz, light, overlay);
            // Bottom annulus, facing down.
            Mesh.emitQuad(pose, c, xC + c1 * ri, yb, zC + s1 * ri, xC + c0 * ri, yb, zC + s0 * ri,
                    xC + c0 * ro, yb, zC + s0 * ro, xC + c1 * ro, yb, zC + s1 * ro,
                    rgb, 255, 0f, -1f, 0f, light, overlay);
        }
    }

    static void renderBollardDriverDynamic(float excursion, PoseStack poseStack, GeometrySink sink, int light,
                                                   int overlay) {
        poseStack.pushPose();
        // Centre the driver under the cap and turn it to face upward.
        poseStack.translate(CabinetRenderer.at(8f), CabinetRenderer.at(13.54f), CabinetRenderer.at(8f));
        // Rotating -90 degrees about X sends the driver's local +z to world +y, so the throat, at
        // negative local z, sits below the rim.
        poseStack.rotate(Axis.XP.rotationDegrees(-90f));
        // One local unit becomes 5.673759 pixels, about 0.355 blocks. The emitDriver rim radius of
        // 0.36131248 then spans 2.05 pixels, the inner radius of the ring around it.
        float scale = DRIVER_UNIT_PX / 16f;
        poseStack.scale(scale, scale, scale);
        WooferRenderer.renderMovingPart(WooferRenderer.Part.BOLLARD_DRIVER, BollardTrim::emitDriver,
                false, excursion, poseStack, sink, light, overlay);
        poseStack.popPose();
    }

    /**
     * The driver: a cone from the rim down to the throat and a flat disc
     * closing the throat. Unweighted, the throat follows the woofer's
     * displacement; weighted, the geometry stays at rest and the overlay
     * carries per-vertex weights instead.
     */
    private static void emitDriver(PoseStack.Pose pose, VertexConsumer c, WooferKinematics.Pose k,
                                   boolean weighted, boolean interior, int light, int overlay) {
        float cap = 0.36131248f;
        float dust = 0.079312496f;
        // At rest the throat sits at local z -0.04935, and unweighted the pose's displacement is
        // added, moving throat and disc while the rim stays at z 0. The slope derived from it is
        // 0.04935 / 0.282 ≈ 0.175 at rest and goes to both profile points.
        float dustZ = -0.04935f + (weighted ? 0f : k.displacement());
        // Constant slope of the cone between rim and throat.
        float slope = -dustZ / (cap - dust);
        // Rim is weighted 0, throat and disc 1.
        int rim = weighted ? Mesh.weightOverlay(0f) | 0x10000 : overlay;
        // Weighted, the cone's rim and throat carry the extra 0x10000 bit and the disc's value
        // does not; unweighted, all three use the caller's overlay unchanged.
        int tail = weighted ? Mesh.weightOverlay(1f) | 0x10000 : overlay;
        int coil = weighted ? Mesh.weightOverlay(1f) : overlay;
        // Two profiles revolved in 28 steps: the cone from radius cap at z 0 to radius dust at
        // dustZ, then a flat disc from dust to the axis at a constant dustZ with zero slope.
        Mesh.emitRevolvedSurface(pose, c, new float[]{cap, dust}, new float[]{0f, dustZ},
                new float[]{slope, slope}, 0f, 1f, 28, 0x181A1D, light, new int[]{rim, tail});
        Mesh.emitRevolvedSurface(pose, c, new float[]{dust, 0f}, new float[]{dustZ, dustZ},
                new float[]{0f, 0f}, 0f, 1f, 28, 0x2D323A, light, new int[]{coil, coil});
    }

    /**
     * Same bounds and edge width as the clear body drawn in renderGardenBollardStatic.
     */
    private static final CabinetRenderer.ClearShell LANTERN =
            new CabinetRenderer.BoxShell(4.8f, 1.6f, 4.8f, 11.2f, 9.5f, 11.2f, 0.45f, true);

    @Override
    public void renderStatic(CabinetDesign design, SpeakerFinish finish, boolean grille, boolean hasAbove,
                             boolean showBumper, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        // design, hasAbove, showBumper and poseStack are ignored, so every bollard gets the same
        // fixed geometry.
        renderGardenBollardStatic(finish, grille, sink, light, overlay);
    }

    @Override
    public boolean movesOwnParts() {
        // Reports that this trim draws its moving parts itself, through renderMovingParts.
        return true;
    }

    @Override
    public void renderMovingParts(float excursion, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        renderBollardDriverDynamic(excursion, poseStack, sink, light, overlay);
    }

    @Override
    public CabinetRenderer.ClearShell clearShell(CabinetDesign design) {
        return LANTERN;
    }
}
