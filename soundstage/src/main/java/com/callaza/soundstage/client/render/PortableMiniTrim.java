/*
 * Builds the trim geometry for the portable mini cabinet in three parts. The first part is a set
 * of static boxes, drawn as white-sprite cutout geometry through emitParts. The second is a pair
 * of radiator diaphragms that renderMovingParts redraws from the current excursion. The third is
 * an LED box that renderLive emits only while playing. All drawing goes through a GeometrySink,
 * and the class keeps no per-instance state. The LED emitter is cached in static fields that every
 * call shares.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.core.WooferKinematics;

/**
 * Trim for the portable mini cabinet: four feet, the twin side passive radiators, the top control strip and the live
 * status LED.
 */
final class PortableMiniTrim implements CabinetTrim {

    /**
     * The only instance, since the constructor is private; the one piece of state is the static
     * LED cache below.
     */
    static final PortableMiniTrim INSTANCE = new PortableMiniTrim();
    private static final float RADIATOR_UNIT_PX = 3.1999998f;

    private PortableMiniTrim() {
    }

    /**
     * Emits every fixed trim box in cabinet pixel units; each emitBoxUnits call takes the low
     * corner, then the high corner, then a packed RGB colour.
     */
    static void renderPortableMiniTrim(PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        // Four feet under the base.
        for (float fx : new float[]{4.35f, 10.85f}) {
            // Two x and two z offsets give four 0.8-wide feet, e.g. the first spans x 4.35..5.15
            // and z 6.35..7.15, each only 0.12 tall.
            for (float fz : new float[]{6.35f, 8.85f}) {
                Mesh.emitBoxUnits(pose, c, fx, 0f, fz, fx + 0.8f, 0.12f, fz + 0.8f, 0x141619, light, overlay);
            }
        }
        // Radiator mounts on both sides.
        for (int side = 0; side < 2; side++) {
            // The mount is the slab between the wall face wx and the outer face ox; on the left ox
            // lies outside wx (3.84 < 4.0).
            boolean right = side == 1;
            float wx = right ? 12.0f : 4.0f;
            float ox = right ? 12.16f : 3.84f;
            // Min/max keeps the low corner first on both sides: left gives x 3.84..4.0, right
            // gives 12.0..12.16.
            float xLo = Math.min(wx, ox);
            float xHi = Math.max(wx, ox);
            Mesh.emitBoxUnits(pose, c, xLo, 0.65f, 6.65f, xHi, 3.35f, 9.35f, 0x25282E, light, overlay);
            // The darker inner plate is inset 0.25 on y and z and reaches 0.02 past the mount's
            // outer face (3.82 on the left, 12.18 on the right).
            Mesh.emitBoxUnits(pose, c, right ? 12.1f : 3.82f, 0.9f, 6.9f, right ? 12.18f : 3.9f, 3.1f, 9.1f, 0x14161A, light, overlay);
        }
        // Top control strip and its buttons.
        Mesh.emitBoxUnits(pose, c, 6.0f, 3.98f, 7.45f, 10.0f, 4.1f, 8.55f, 0x181A1E, light, overlay);
        // The buttons start at y 4.1, the strip's top, so they sit on it rather than inside it.
        Mesh.emitBoxUnits(pose, c, 6.45f, 4.1f, 7.88f, 7.15f, 4.2f, 8.12f, 0x626973, light, overlay);
        Mesh.emitBoxUnits(pose, c, 7.72f, 4.1f, 7.78f, 8.28f, 4.22f, 8.22f, 0x8A929E, light, overlay);
        Mesh.emitBoxUnits(pose, c, 8.85f, 4.1f, 7.88f, 9.55f, 4.2f, 8.12f, 0x626973, light, overlay);
        // This box crosses the previous one at right angles, forming a plus sign over x 8.85..9.55
        // and z 7.65..8.35.
        Mesh.emitBoxUnits(pose, c, 9.08f, 4.1f, 7.65f, 9.32f, 4.2f, 8.35f, 0x626973, light, overlay);
        // A dark recess around the LED spot; the live LED (x 10.45..10.75, top 4.16) rises above
        // this box's 4.12 top, so it covers the recess when drawn.
        Mesh.emitBoxUnits(pose, c, 10.42f, 3.98f, 7.82f, 10.78f, 4.12f, 8.18f, 0x162228, light, overlay);
        Mesh.emitBoxUnits(pose, c, 3.78f, 3.15f, 9.35f, 4.1f, 3.65f, 9.85f, 0x6E7680, light, overlay);
        Mesh.emitBoxUnits(pose, c, 2.85f, 3.35f, 9.5f, 3.82f, 3.62f, 9.78f, 0x2D3540, light, overlay);
        Mesh.emitBoxUnits(pose, c, 2.65f, 2.95f, 9.5f, 2.95f, 3.55f, 10.55f, 0x3D4754, light, overlay);
        Mesh.emitBoxUnits(pose, c, 2.85f, 2.9f, 10.35f, 3.85f, 3.18f, 10.65f, 0x2D3540, light, overlay);
        Mesh.emitBoxUnits(pose, c, 3.65f, 2.92f, 9.58f, 4.02f, 3.25f, 10.5f, 0x3D4754, light, overlay);
    }

    /**
     * For each side, the pose is pushed and moved to the mount's outer face (3.84 or 12.16,
     * matching ox above) at y 2, z 8. It is then turned a quarter turn about Y and scaled before
     * WooferRenderer draws the moving part. The pop restores the stack before the next side and
     * for the caller.
     */
    static void renderPortableMiniRadiatorsDynamic(float excursion, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        final float scale = 0.19999999f;
        for (int side = 0; side < 2; side++) {
            poseStack.pushPose();
            poseStack.translate(CabinetRenderer.at(side == 0 ? 3.84f : 12.16f), CabinetRenderer.at(2.0f), CabinetRenderer.at(8.0f));
            // Opposite signs mirror the two diaphragms, so each faces away from its own side of
            // the cabinet.
            poseStack.rotate(Axis.YP.rotationDegrees(side == 0 ? 90.0f : -90.0f));
            poseStack.scale(scale, scale, scale);
            WooferRenderer.renderMovingPart(WooferRenderer.Part.MINI_RADIATOR, PortableMiniTrim::emitRadiator, false, excursion, poseStack, sink, light, overlay);
            poseStack.popPose();
        }
    }

    /**
     * Both boxes shift along local z by the woofer displacement, so rim and diaphragm move
     * together; k = 0.3125 sizes them, e.g. the rim half-width is 0.98 × 0.3125 ≈ 0.306.
     */
    private static void emitRadiator(PoseStack.Pose pose, VertexConsumer c, WooferKinematics.Pose woofer, boolean weighted, boolean interior, int light, int overlay) {
        // The passive diaphragm rides the woofer displacement; weighted bakes stay at rest.
        float k = 0.31250003f;
        float z = weighted ? 0f : woofer.displacement();
        // Weighted output pins the part at rest (z = 0) and swaps in Mesh.weightOverlay(1f) in
        // place of the caller's overlay.
        int rigid = weighted ? Mesh.weightOverlay(1f) : overlay;
        // The rim frame and the diaphragm inside it.
        Mesh.emitBox(pose, c, -0.98f * k, -0.98f * k, -0.10f * k + z, 0.98f * k, 0.98f * k, 0.04f * k + z, 0x2A2E35, light, rigid);
        // The diaphragm spans z −0.04375..−0.025 before displacement, partly beyond the rim's back
        // face at −0.03125, so it shows on that side.
        Mesh.emitBox(pose, c, -0.68f * k, -0.68f * k, -0.14f * k + z, 0.68f * k, 0.68f * k, -0.08f * k + z, 0x404650, light, rigid);
    }

    @Override
    public void emitParts(CabinetDesign design, SpeakerFinish finish, boolean grille, boolean hasAbove, boolean showBumper, GeometrySink sink, int light, int overlay) {
        // The static trim is wrapped as a white-sprite emitter and queued on the cutout layer in
        // one call.
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> renderPortableMiniTrim(pose, c, light, overlay)));
    }

    @Override
    public boolean movesOwnParts() {
        // Pairs with renderMovingParts, which draws the radiators from the excursion each time it
        // is called.
        return true;
    }

    @Override
    public void renderMovingParts(float excursion, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        renderPortableMiniRadiatorsDynamic(excursion, poseStack, sink, light, overlay);
    }

    @Override
    public void renderLive(boolean playing, GeometrySink sink, int overlay) {
        // Nothing is emitted while stopped, leaving the dark recess visible.
        if (playing) {
            sink.emit(AtlasSprites.CUTOUT, miniLed(overlay));
        }
    }

    // Cached full-bright LED emitter, rebuilt when the overlay changes.
    private static GeometrySink.Emitter miniLed;
    /**
     * The overlay the cached emitter was built with; it starts at 0 before the first build.
     */
    private static int miniLedOverlay;

    /**
     * Reuses the cached emitter unless it is missing or was built for another overlay. It must be
     * rebuilt then, because the lambda captures overlay. The LED passes its own fixed light
     * argument instead of scene light.
     */
    private static GeometrySink.Emitter miniLed(int overlay) {
        GeometrySink.Emitter e = miniLed;
        if (e == null || miniLedOverlay != overlay) {
            e = AtlasSprites.white((pose, c) -> Mesh.emitBoxUnits(pose, c, 10.45f, 4.02f,
                    7.85f, 10.75f, 4.16f, 8.15f, 0x44EEFF, 0xF000F0, overlay));
            miniLed = e;
            miniLedOverlay = overlay;
        }
        return e;
    }
}
