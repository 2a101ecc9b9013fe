/*
 * Draws a receiver block entity each frame on top of its body model. The pose is turned by the
 * block's sixteen-step rotation, then cheeks and chassis, a control panel, two level-meter
 * needles, indicator and meter glows, and a tube glow with its glass are emitted into a
 * GeometrySink. Most geometry is built once into StaticMesh caches, keyed by records that hold
 * every input the builder reads, and is re-emitted with only a tint or pose change; the needles
 * and tube halos reuse one cached mesh under a per-frame pose. Audio levels, tube glow and signal
 * state come from the ClientAudioReceiver at the block's position. Art-map pixels become face
 * coordinates through faceX, faceY, u and font, and the glow layers are ordered around the glass
 * according to whether a shader pack is active.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.ReceiverBlock;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.core.BlendLayer;
import com.callaza.soundstage.core.KnobSweep;
import com.callaza.soundstage.core.PackedLight;

import dev.calbevel.armalib.render.ArmaBlockEntityRenderer;
import dev.calbevel.armalib.render.Cameras;
import dev.calbevel.armalib.render.DrawTarget;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the receiver on top of the standard block model: cheeks and chassis, the control
 * panel (buttons, signal lamp, volume knob), the two level meter needles tracking the
 * receiver's audio, and the tube glow driven by the client audio receiver.
 */
public class ReceiverBlockEntityRenderer extends ArmaBlockEntityRenderer<ReceiverBlockEntity> {
    /**
     * Texture for the tube backlight, drawn with the eyes render type; draw flushes that batch by
     * name before the glass when the glass goes last.
     */
    private static final Identifier LED_TEXTURE =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/led.png");

    /**
     * Art pixels per block unit, used by u, faceX and faceY; font divides by it and then by 16
     * again.
     */
    private static final float PX_PER_UNIT = 16f;
    /**
     * Height of the face in block units; faceY subtracts from it because art y grows downward, so
     * art y=14 maps to 6 - 14/16 = 5.125 before at.
     */
    private static final float FACE_H_UNITS = 6f;
    /** Block-unit X that art x=0 maps to. */
    private static final float FACE_ORIGIN_UNITS = 15f;

    // Art-map meters: 72 x 56 px each, top at y=14.
    private static final float METER_W = 72f;
    private static final float METER_H = 56f;
    private static final float METER_Y = 14f;
    /**
     * Left meter's art x; its needle pivot sits at x + METER_W/2 = 52 px, which faceX turns into
     * 15 - 52/16 = 11.75 before at. The right meter's pivot at 132 px gives 6.75.
     */
    private static final float LEFT_METER_X = 16f;
    private static final float RIGHT_METER_X = 96f;
    private static final float DIAL_INSET_PX = 3f;
    /** Needle length from the pivot, art px. */
    private static final float NEEDLE_RADIUS_PX = 34f;
    /** Needle pivot height, art px. */
    private static final float NEEDLE_PIVOT_PX = 65f;
    /**
     * Needle angle at level 0; renderNeedle adds level * FULL_SWEEP_DEG and then half a turn, so
     * level 0 ends at 40 degrees, 0.5 at 90 and 1 at 140 in the pivot's local frame.
     */
    private static final float REST_ANGLE_DEG = -140f;
    private static final float FULL_SWEEP_DEG = 100f;
    /**
     * Depth of the needle plane; the pivot caps are placed 0.001 and 0.002 below this value so
     * they are layered over the needle root.
     */
    private static final float NEEDLE_Z = at(0.9f);
    /** Needle width in art px, tapering from the pivot to the tip. */
    private static final float NEEDLE_W0 = 2.4f;
    private static final float NEEDLE_W1 = 1.0f;
    /**
     * Needle colour channels, written on every vertex by emit.
     */
    private static final int NEEDLE_R = 0x2C;
    private static final int NEEDLE_G = 0x29;
    private static final int NEEDLE_B = 0x24;

    // Art-map buttons: PLAY starts at x=30, 10x8 px, 6px apart.
    private static final float BTN_FIRST_X_PX = 30f;
    /**
     * Distance between button left edges: with a 10 px key this leaves the 6 px gap, giving left
     * edges at 30, 46, 62 and 78 for indices 0 to 3.
     */
    private static final float BTN_PITCH_PX = 16f;
    private static final float BTN_W_PX = 10f;
    private static final float BTN_TOP_PX = 74f;
    private static final float BTN_H_PX = 8f;

    // The volume knob: art (190, 44), radius 17 px.
    private static final float KNOB_X_PX = 190f;
    private static final float KNOB_Y_PX = 44f;
    private static final float KNOB_RADIUS_PX = 17f;
    /**
     * These two depths bound the knob's ribbed wall; KNOB_BACK_Z equals FACE_Z since both are
     * at(1), so the wall starts at the face panel.
     */
    private static final float KNOB_FRONT_Z = at(0.2f);
    private static final float KNOB_BACK_Z = at(1f);

    private static final Identifier TUBE_TEXTURE =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/receiver_tube.png");
    private static final Identifier HALO_TEXTURE =
            Identifier.fromNamespaceAndPath("soundstage", "textures/block/tube_halo.png");

    // Tube filaments, in block units.
    private static final float FILAMENT_BOTTOM = 7.1f;
    /**
     * Vertical extent and radius of the filaments, passed straight to
     * AmplifierChassisRenderer.backlight when the backlight mesh is built.
     */
    private static final float FILAMENT_TOP = 11.1f;
    private static final float FILAMENT_RADIUS = 0.98f;
    private static final float POOL_HALF = 4.6f;             // half-size of each light pool
    private static final float POOL_Y = 6.74f;
    /**
     * The gains multiply the 0..1 tube glow before scale: at full glow the backlight uses 1.6, the
     * pools 1.4 and the halos 0.75, and scale clamps each channel to 255.
     */
    private static final float POOL_GAIN = 1.4f;
    private static final float BACKLIGHT_GAIN = 1.6f;
    private static final float HALO_GAIN = 0.75f;
    /**
     * Halo half-size, passed through u: 3.0/16 = 0.1875 across and 4.2/16 = 0.2625 up on each side
     * of the tube centre.
     */
    private static final float HALO_HALF_W = 3.0f;
    private static final float HALO_HALF_H = 4.2f;
    private static final float HALO_Y = 9.4f;

    /**
     * Colour endpoints for renderTubeGlow, which lerps from the warm set at redness 0 to the hot
     * set at redness 1.
     */
    private static final int TUBE_R = 0xFF, TUBE_G = 0x94, TUBE_B = 0x3A;   // warm
    private static final int HOT_R = 0xFF, HOT_G = 0x3E, HOT_B = 0x22;      // hot red
    /** Depth of the face panel front. */
    private static final float FACE_Z = at(1f);

    /**
     * Delegates to CabinetRenderer so receiver depths and positions use the same mapping as the
     * cheeks drawn by CabinetRenderer.renderCheek.
     */
    private static float at(float units) {
        return CabinetRenderer.at(units);
    }

    /**
     * Art pixels to block units: u(8) = 0.5.
     */
    private static float u(float px) {
        return px / PX_PER_UNIT;
    }

    /**
     * Art pixels at one sixteenth of u's scale, so font(16) = 1/16; used for sizes and offsets
     * added to faceX and faceY results, such as the knob radius font(17) = 17/256.
     */
    private static float font(float px) {
        return px / PX_PER_UNIT / 16f;
    }

    /**
     * Mirrors art x: a larger art x gives a smaller value, so faceX(16) passes 14 to at and
     * faceX(200) passes 2.5; callers that need a low-to-high pair swap their arguments, as
     * renderButton does.
     */
    private static float faceX(float px) {
        return at(FACE_ORIGIN_UNITS - px / PX_PER_UNIT);
    }

    /**
     * Art y grows down the face: faceY(74) passes 1.375 to at and faceY(82) passes 0.875.
     */
    private static float faceY(float px) {
        return at(FACE_H_UNITS - px / PX_PER_UNIT);
    }

    /**
     * Unlatched caps stand u(0.45) off FACE_Z and latched ones only u(0.12), so a smaller z sits
     * proud of the panel; the small decal offsets throughout subtract from z for the same reason.
     */
    private static final float KEY_OUT = FACE_Z - u(0.45f);
    private static final float KEY_IN = FACE_Z - u(0.12f);

    /**
     * The context is unused; all cached geometry lives in static fields.
     */
    public ReceiverBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(ReceiverBlockEntity entity, float partialTick, PoseStack poseStack, DrawTarget target, int rawLight, int packedOverlay) {
        // Skipping removed entities means no receiver lookup and no mesh emission for a block that
        // is gone.
        if (entity.isRemoved()) {
            return;
        }
        // GeometrySinks.of wraps pose and target into the sink that all cached and live geometry
        // goes through; target is also passed on because draw flushes named batches on it.
        draw(entity, partialTick, poseStack, GeometrySinks.of(poseStack, target), rawLight, packedOverlay, target);
    }

    /** Cheeks and chassis, keyed on finish and overlay. */
    private record ReceiverStaticKey(SpeakerFinish finish, int overlay) {}

    /** Tube backlight glow. */
    private static final StaticMesh BACKLIGHT_MESH = new StaticMesh();

    /**
     * Keys for the glass and backlight meshes; records compare by value, so a fresh key with the
     * same overlay matches the cached one.
     */
    private record GlassKey(int overlay) {}

    private record BacklightKey(int overlay) {}

    /** Light pools under the tubes. */
    private static final StaticMesh POOL_MESH = new StaticMesh();
    /** Camera-facing halo around each tube. */
    private static final StaticMesh HALO_MESH = new StaticMesh();

    private static final StaticMesh METER_BACKLIGHT_MESH = new StaticMesh();

    /**
     * Holds every input renderIndicatorGlow reads; loop is already reduced to a boolean, so
     * differing non-zero loop modes share one glow mesh.
     */
    private record IndicatorGlowKey(boolean playing, boolean loop, boolean shuffle,
            boolean locked, boolean signal, int volume, int overlay) {}

    /** Key for glow meshes that vary only with the overlay; reused while the overlay is unchanged. */
    private record GlowKey(int overlay) {}

    /**
     * Shared by the pool, halo and meter backlight meshes; glowKey hands back this same instance
     * until the overlay changes, so steady frames allocate no key while equality still works by
     * value.
     */
    private static GlowKey lastGlowKey = new GlowKey(0);

    private static GlowKey glowKey(int overlay) {
        if (lastGlowKey.overlay() != overlay) {
            lastGlowKey = new GlowKey(overlay);
        }
        return lastGlowKey;
    }

    /**
     * Builder for the cached cheek and chassis mesh: opaque finishes bake their cheeks in,
     * transparent ones leave them out so draw can emit them live after the cache; the chassis
     * always goes on the cutout layer with the white sprite.
     */
    private static void renderReceiverStatic(SpeakerFinish finish, GeometrySink sink, int light, int overlay) {
        if (!finish.isTransparent()) {
            renderCheeks(finish, sink, light, overlay);
        }
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, out) ->
                AmplifierChassisRenderer.render(pose, out, light, overlay)));
    }

    private static void renderCheeks(SpeakerFinish finish, GeometrySink sink, int light, int overlay) {
        // Left and right cheeks.
        CabinetRenderer.renderCheek(finish, 0, 0, 1, 1, 6.8f, 15.0f, true, sink, light, overlay);
        // The two cheek calls differ only in x position, the fifth argument and the final flag;
        // the shared 6.8 to 15.0 range keeps them level.
        CabinetRenderer.renderCheek(finish, 15, 0, 1, 16, 6.8f, 15.0f, false, sink, light, overlay);
    }

    /**
     * @param rawLight the packed light, passed through {@link PackedLight#whole} before use
     */
    void draw(ReceiverBlockEntity entity, float partialTick, PoseStack poseStack,
            GeometrySink sink, int rawLight, int packedOverlay, DrawTarget target) {
        // Light is normalised once through PackedLight.whole, and this value is used for every lit
        // part below.
        final int shellLight = PackedLight.whole(rawLight);
        BlockState state = entity.getBlockState();
        // Guards the getValue(ROTATION) call below, which needs a ReceiverBlock state.
        if (!(state.getBlock() instanceof ReceiverBlock)) {
            return;
        }

        poseStack.pushPose();
        // Rotates about the block centre: ROTATION has sixteen steps of 22.5 degrees, so rot 4
        // turns the pose by 90 degrees.
        poseStack.translate(0.5f, 0.5f, 0.5f);
        int rot = state.getValue(ReceiverBlock.ROTATION);
        float yaw = rot * 360f / 16f;
        poseStack.rotate(Axis.YP.rotationDegrees(yaw));
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        // The pose already carries the rotation, so the body model is rendered unrotated.
        BlockState baked = state.setValue(ReceiverBlock.ROTATION, 0);
        // Because setValue produces a separate state, the entity's own state is left untouched.
        sink.emitBlockModel(SoundstageRenderTypes.cutoutBlock(), baked, shellLight, packedOverlay);

        float peakL = 0f;
        float peakR = 0f;
        // Without a level there is no receiver lookup, so the peaks stay 0 and the needles rest.
        ClientAudioReceiver receiver = entity.getLevel() == null
                ? null
                : AudioDecoder.getReceiver(entity.getBlockPos());
        if (receiver != null) {
            // Both channels are sampled at the same sequence time so the meters stay in step;
            // clamping keeps each needle within its 100 degree sweep.
            double visualTime = receiver.audibleSequenceThisFrame();
            peakL = Mth.clamp(receiver.sampleLeftLevel(visualTime), 0f, 1f);
            peakR = Mth.clamp(receiver.sampleRightLevel(visualTime), 0f, 1f);
        }

        // Moves the origin to the block centre inside the rotated frame; every face coordinate
        // below is relative to that point, and the final popPose undoes both translations.
        poseStack.translate(0.5f, 0.5f, 0.5f);

        // Cheeks and chassis are captured per finish and overlay; transparent cheeks are drawn live.
        SpeakerFinish finish = entity.getFinish();
        // The key holds finish and overlay but not light, which is handed to render separately.
        StaticMesh.shared().render(new ReceiverStaticKey(finish, packedOverlay), shellLight, poseStack, sink,
                (scratch, out) -> renderReceiverStatic(finish, out, shellLight, packedOverlay));
        if (entity.getFinish().isTransparent()) {
            renderCheeks(entity.getFinish(), sink, shellLight, packedOverlay);
        }

        // The lamp is on while the receiver's ring holds data; with no receiver there is no
        // signal.
        boolean signal = receiver != null && !receiver.ring.isEmpty();

        // Buttons, signal lamp, pivot caps and knob. Every input is discrete, so the mesh is
        // captured per panel state.
        PanelKey panel = new PanelKey(entity.isPlaying(), entity.getLoopMode(),
                entity.isShuffle(), entity.isLocked(), signal, entity.getVolume(), packedOverlay);
        // PanelKey must carry everything renderPanel reads; an input left out of the key would
        // leave a stale panel after that input changes.
        PANEL_MESH.render(panel, shellLight, poseStack, sink,
                (scratch, out) -> out.emit(AtlasSprites.CUTOUT, AtlasSprites.white(
                        (pose, buffer) -> renderPanel(pose, buffer, panel, shellLight, packedOverlay))));

        renderNeedles(poseStack, sink, peakL, peakR, shellLight, packedOverlay);

        // With a shader pack in use the tube glass is drawn before the glow layers, otherwise after.
        boolean glassFirst = glassUnderLight();
        // Under a shader pack the glass is drawn before the glow, and glowLayer picks the matching
        // blend layer so both orders stay consistent.
        if (glassFirst) {
            renderTubeGlass(poseStack, sink, shellLight, packedOverlay);
        }

        renderIndicatorGlow(poseStack, sink, entity,
                receiver != null && !receiver.ring.isEmpty(), packedOverlay);
        renderMeterBacklight(poseStack, sink, packedOverlay);

        renderTubeGlow(poseStack, sink, receiver, yaw, packedOverlay);

        // Flushing here commits the cutout and both glow batches before the glass that follows in
        // the non-shader order.
        target.endBatch(SoundstageRenderTypes.cutoutBlock());
        target.endBatch(SoundstageRenderTypes.eyes(LED_TEXTURE));
        target.endBatch(SoundstageRenderTypes.eyes(HALO_TEXTURE));
        if (!glassFirst) {
            renderTubeGlass(poseStack, sink, shellLight, packedOverlay);
        }

        poseStack.popPose();
    }

    private static BlendLayer glowLayer() {
        // OVER when the glass is drawn first, UNDER otherwise; every glow mesh takes its layer
        // from here.
        return glassUnderLight() ? BlendLayer.OVER : BlendLayer.UNDER;
    }

    /**
     * Whether the tube glass is drawn under the glow layers; true while a shader pack is in use.
     */
    private static boolean glassUnderLight() {
        return IrisCompat.isShaderPackInUse();
    }

    private void renderPanel(PoseStack.Pose pose, VertexConsumer buffer, PanelKey panel,
            int light, int overlay) {
        // Button indices set the art x, and their order must match the leds array in
        // renderIndicatorGlow so each LED glow lands on the right key.
        renderButton(pose, buffer, 0, panel.playing(), light, overlay);   // PLAY
        renderButton(pose, buffer, 1, panel.loopMode() != 0, light, overlay); // LOOP
        renderButton(pose, buffer, 2, panel.shuffle(), light, overlay);   // SHUF
        renderButton(pose, buffer, 3, panel.locked(), light, overlay);    // LOCK
        renderSignalLamp(pose, buffer, panel.signal(), light, overlay);
        renderMeterPivotCap(pose, buffer, LEFT_METER_X, light, overlay);
        renderMeterPivotCap(pose, buffer, RIGHT_METER_X, light, overlay);
        // volume / 200 gives the knob's 0..1 position, so a volume of 100 sets it halfway;
        // renderIndicatorGlow uses the same divisor.
        renderVolumeKnob(pose, buffer, panel.volume() / 200f, light, overlay);
    }

    /** The cap over each meter needle's pivot. */
    private void renderMeterPivotCap(PoseStack.Pose pose, VertexConsumer buffer, float meterX,
            int light, int overlay) {
        // Same pivot point renderNeedle translates to, so the two stacked discs line up with the
        // needle root.
        float cx = faceX(meterX + METER_W / 2f);
        float cy = faceY(NEEDLE_PIVOT_PX);
        Mesh.emitOffsetDisc(pose, buffer, cx, cy, font(3.4f), NEEDLE_Z - 0.001f, 0x1D1F22, -1f,
                light, overlay);
        Mesh.emitOffsetDisc(pose, buffer, cx, cy, font(2.0f), NEEDLE_Z - 0.002f, 0x35393F, -1f,
                light, overlay);
    }

    /**
     * Stores the raw loopMode although renderPanel only tests it against zero, so switching
     * between non-zero modes rebuilds an identical panel.
     */
    private record PanelKey(boolean playing, int loopMode, boolean shuffle, boolean locked,
            boolean signal, int volume, int overlay) {}

    /** Buttons, lamp and knob in one dynamic buffer, rebuilt only on an input change. */
    private static final StaticMesh PANEL_MESH = new StaticMesh();
    /** The two needles, baked at pivot-local coordinates and rotated per meter per frame. */
    private static final StaticMesh NEEDLE_MESH = new StaticMesh();

    /**
     * The volume knob: a collar, a knurled side wall, the face and a full-bright position line
     * turned by {@link KnobSweep}.
     */
    private void renderVolumeKnob(PoseStack.Pose pose, VertexConsumer buffer, float norm, int light, int overlay) {
        // Centre at art (190, 44) through the face mapping; the radius uses font scale, so r =
        // 17/256.
        float cx = faceX(KNOB_X_PX);
        float cy = faceY(KNOB_Y_PX);
        float r = font(KNOB_RADIUS_PX);

        // Seat: a collar ring out to 1.07r behind the knob.
        float collarOut = r * 1.07f;
        // The collar shell is 0.012 deep, ending at KNOB_BACK_Z, and its cap disc sits at the near
        // end of that depth.
        Mesh.emitOffsetCylinderShell(pose, buffer, cx, cy, collarOut, KNOB_BACK_Z - 0.012f, KNOB_BACK_Z,
                0x747B84, light, overlay);
        Mesh.emitOffsetDisc(pose, buffer, cx, cy, collarOut, KNOB_BACK_Z - 0.012f,
                0x8E96A0, -1f, light, overlay);

        // The side wall: alternating dark ribs around the grip.
        int ribs = 24;
        // 24 ribs of 15 degrees each, alternating colour on the low bit of i; n0 and n1 are reused
        // across iterations.
        Vector3f n0 = new Vector3f();
        Vector3f n1 = new Vector3f();
        for (int i = 0; i < ribs; i++) {
            float a0 = (float) (2.0 * Math.PI * i / ribs);
            float a1 = (float) (2.0 * Math.PI * (i + 1) / ribs);
            float cx0 = Mth.cos(a0), cy0 = Mth.sin(a0);
            float cx1 = Mth.cos(a1), cy1 = Mth.sin(a1);
            int c = (i & 1) == 0 ? 0x3A3E45 : 0x282B30;
            // The radial direction at each rib edge serves as the normal, transformed by the pose.
            pose.transformNormal(cx0, cy0, 0f, n0);
            pose.transformNormal(cx1, cy1, 0f, n1);
            // Back ring -> front ring, with outward normals.
            Mesh.addTintedVertex(buffer, pose, cx + cx0 * r, cy + cy0 * r, KNOB_BACK_Z,
                    0, 1, c, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            Mesh.addTintedVertex(buffer, pose, cx + cx0 * r, cy + cy0 * r, KNOB_FRONT_Z,
                    0, 0, c, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            Mesh.addTintedVertex(buffer, pose, cx + cx1 * r, cy + cy1 * r, KNOB_FRONT_Z,
                    1, 0, c, 255, n1.x(), n1.y(), n1.z(), light, overlay);
            Mesh.addTintedVertex(buffer, pose, cx + cx1 * r, cy + cy1 * r, KNOB_BACK_Z,
                    1, 1, c, 255, n1.x(), n1.y(), n1.z(), light, overlay);
        }

        // The face: a top disc and a darker inner disc.
        Mesh.emitOffsetDisc(pose, buffer, cx, cy, r, KNOB_FRONT_Z, 0x454A52, -1f, light, overlay);
        Mesh.emitOffsetDisc(pose, buffer, cx, cy, r * 0.78f, KNOB_FRONT_Z - 0.002f,
                0x2E3138, -1f, light, overlay);

        // Position line: a radial strip from a quarter of the radius out to near the rim.
        float[] dir = KnobSweep.direction(norm);
        // KnobSweep turns the 0..1 value into a direction; its second component is negated because
        // a larger art y lies lower on the face.
        float dx = dir[0];
        float dy = -dir[1];
        // The strip runs from 0.25 to 0.92 of the radius in art px before mapping, so it starts
        // clear of the hub.
        float x0 = faceX(KNOB_X_PX + dx * KNOB_RADIUS_PX * 0.25f);
        float y0 = faceY(KNOB_Y_PX + dy * KNOB_RADIUS_PX * 0.25f);
        float x1 = faceX(KNOB_X_PX + dx * KNOB_RADIUS_PX * 0.92f);
        float y1 = faceY(KNOB_Y_PX + dy * KNOB_RADIUS_PX * 0.92f);
        float wpx = font(1.4f);
        // Perpendicular to the strip, normalised and scaled to font(1.4) on each side, so the line
        // is 2.8 font px wide.
        float px = -(y1 - y0);
        float py = (x1 - x0);
        float plen = Mth.sqrt(px * px + py * py);
        px = px / plen * wpx;
        py = py / plen * wpx;
        float zt = KNOB_FRONT_Z - 0.004f;
        int br = 0x6C, bgc = 0xFF, bb = 0x7A;
        // Full-bright light, so the line stays bright whatever the world light.
        int full = 0xF000F0;
        // Corners go out along one side and back along the other, forming a single quad.
        emitAt(pose, buffer, x0 + px, y0 + py, zt, br, bgc, bb, full, overlay);
        emitAt(pose, buffer, x0 - px, y0 - py, zt, br, bgc, bb, full, overlay);
        emitAt(pose, buffer, x1 - px, y1 - py, zt, br, bgc, bb, full, overlay);
        emitAt(pose, buffer, x1 + px, y1 + py, zt, br, bgc, bb, full, overlay);
    }

    private record NeedleKey(int overlay) {}

    /** Needle mesh key, reused while the overlay is unchanged. */
    private static NeedleKey lastNeedleKey = new NeedleKey(0);

    private static NeedleKey needleKey(int overlay) {
        if (lastNeedleKey.overlay() != overlay) {
            lastNeedleKey = new NeedleKey(overlay);
        }
        return lastNeedleKey;
    }

    /** One meter dial each, tracking the channel's current peak. */
    private void renderNeedles(PoseStack poseStack, GeometrySink sink, float peakL, float peakR,
            int light, int overlay) {
        NeedleKey key = needleKey(overlay);
        // The builder bakes the needle in pivot-local space; renderNeedle supplies each meter's
        // pivot and angle through the pose.
        BiConsumer<PoseStack, GeometrySink> build = (scratch, out) -> out.emit(AtlasSprites.CUTOUT, AtlasSprites.white(
                (pose, buffer) -> bakeNeedle(pose, buffer, light, overlay)));
        renderNeedle(poseStack, sink, key, build, LEFT_METER_X, peakL, light);
        renderNeedle(poseStack, sink, key, build, RIGHT_METER_X, peakR, light);
    }

    /** Level 0..1 sweeps the needle from its rest angle to its full-scale angle (in degrees). */
    private static void renderNeedle(PoseStack poseStack, GeometrySink sink, NeedleKey key,
            BiConsumer<PoseStack, GeometrySink> build, float meterX, float level, int light) {
        // Example: level 0.5 gives -140 + 50 = -90 degrees, and the half turn added in rotateZ
        // leaves the needle baked along +x pointing along local +y.
        float angle = (float) Math.toRadians(REST_ANGLE_DEG + level * FULL_SWEEP_DEG);
        poseStack.pushPose();
        // Translating to the pivot before rotating makes the needle turn about it.
        poseStack.translate(faceX(meterX + METER_W / 2f), faceY(NEEDLE_PIVOT_PX), 0f);
        poseStack.last().pose().rotateZ(angle + Mth.PI); // the needle is baked along +x
        NEEDLE_MESH.render(key, light, poseStack, sink, build);
        poseStack.popPose();
    }

    /** Pivot at the local origin, tip out along +x, tapering from 2.4 px at the pivot to 1 px. */
    private void bakeNeedle(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay) {
        // length = 34/256; the half widths are 1.2/256 at the pivot and 0.5/256 at the tip.
        float length = font(NEEDLE_RADIUS_PX);
        float w0 = font(NEEDLE_W0) / 2f;
        float w1 = font(NEEDLE_W1) / 2f;
        // Two pivot corners, then two tip corners, make one tapered quad.
        emit(pose, buffer, 0, w0, light, overlay);
        emit(pose, buffer, 0, -w0, light, overlay);
        emit(pose, buffer, length, -w1, light, overlay);
        emit(pose, buffer, length, w1, light, overlay);
    }

    /**
     * One panel button (PLAY, LOOP, SHUF, LOCK order): latched buttons sit recessed in a darker
     * shade with a full-bright green LED.
     */
    private void renderButton(PoseStack.Pose pose, VertexConsumer buffer, int index,
            boolean lit, int light, int overlay) {
        // Index 2 (SHUF) gives bx = 62, so the key spans art x 62 to 72 and art y 74 to 82.
        float bx = BTN_FIRST_X_PX + index * BTN_PITCH_PX;
        // faceX and faceY decrease with art px, so x0 takes the right art edge and y0 the bottom,
        // keeping x0 <= x1 and y0 <= y1 before at for the socket and inset maths.
        float x0 = faceX(bx + BTN_W_PX);
        float x1 = faceX(bx);
        float y0 = faceY(BTN_TOP_PX + BTN_H_PX);
        float y1 = faceY(BTN_TOP_PX);

        // The dark socket, slightly larger than the key.
        float r = font(1.2f);
        // The socket grows by 1.2 font px on each side and is offset 0.001 from the face.
        Mesh.emitQuad(pose, buffer, x0 - r, y0 - r, FACE_Z - 0.001f, x0 - r, y1 + r, FACE_Z - 0.001f,
                x1 + r, y1 + r, FACE_Z - 0.001f, x1 + r, y0 - r, FACE_Z - 0.001f,
                0x151618, 0xFF, 0f, 0f, -1f, light, overlay);

        // The key cap, recessed when latched.
        float z = lit ? KEY_IN : KEY_OUT;
        // Lit keys sit at KEY_IN, nearer the face, and take a darker cap colour.
        int cap = lit ? 0x5E6368 : 0x8C9197;
        // The box runs from the cap depth back to FACE_Z, so the key's sides fill the gap to the
        // panel.
        Mesh.emitBox(pose, buffer, x0, y0, z, x1, y1, FACE_Z, cap, light, overlay);
        // Top bevel a shade lighter so the key reads in three dimensions.
        float inset = font(0.8f);
        // The bevel is inset 0.8 font px and offset 0.001 from the cap's front.
        int top = lit ? 0x9A9FA4 : 0xD6DADE;
        Mesh.emitQuad(pose, buffer, x0 + inset, y0 + inset, z - 0.001f, x0 + inset, y1 - inset,
                z - 0.001f, x1 - inset, y1 - inset, z - 0.001f, x1 - inset, y0 + inset,
                z - 0.001f, top, 0xFF, 0f, 0f, -1f, light, overlay);

        // The small LED on the key: dark when off, full-bright green when on.
        float lxc = (x0 + x1) / 2f;
        // The LED centre is 2.2 font px below the key's top edge; renderIndicatorGlow uses the
        // same offset for its glow.
        float ly = y1 - font(2.2f);
        float ledHalf = font(1.6f);
        float ledV = font(0.8f);
        int led = lit ? 0x6CFF7A : 0x24402A;
        // A lit LED uses full-bright light regardless of world light.
        Mesh.emitQuad(pose, buffer, lxc - ledHalf, ly - ledV, z - 0.002f, lxc - ledHalf, ly + ledV,
                z - 0.002f, lxc + ledHalf, ly + ledV, z - 0.002f, lxc + ledHalf, ly - ledV,
                z - 0.002f, led, 0xFF, 0f, 0f, -1f, lit ? 0xF000F0 : light, overlay);
    }

    /**
     * The panel's glow: each latched button's LED, the volume knob's position line and the
     * signal lamp.
     */
    private void renderIndicatorGlow(PoseStack poseStack, GeometrySink sink,
            ReceiverBlockEntity entity, boolean signal, int packedOverlay) {
        // Reads entity state directly rather than PanelKey, but reduces it the same way so the
        // glow matches the panel.
        boolean playing = entity.isPlaying();
        boolean loop = entity.getLoopMode() != 0;
        boolean shuffle = entity.isShuffle();
        boolean locked = entity.isLocked();
        int volume = entity.getVolume();
        IndicatorGlowKey key = new IndicatorGlowKey(playing, loop, shuffle, locked, signal,
                volume, packedOverlay);
        // Emitted at full-bright light on the halo texture; the key covers every input, so a
        // button toggle or volume change rebuilds this mesh.
        StaticMesh.shared().renderBlended(glowLayer(), key, 0xF000F0, poseStack, sink, (scratch, out) -> out.emit(
                SoundstageRenderTypes.eyes(HALO_TEXTURE), (pose, buffer) -> {
                    boolean[] leds = {playing, loop, shuffle, locked};
                    int light = 0xF000F0;
                    // The glow sits 0.004 in front of KEY_IN; only latched buttons get one, and
                    // those caps are always at KEY_IN.
                    float zk = KEY_IN - 0.004f;
                    // A glow over the LED of each latched button.
                    for (int i = 0; i < leds.length; i++) {
                        if (!leds[i]) {
                            continue;
                        }
                        float bx = BTN_FIRST_X_PX + i * BTN_PITCH_PX;
                        // Same centre as the key's LED: the midpoint of its mapped edges, 2.2 font
                        // px below the top.
                        float cx = (faceX(bx + BTN_W_PX) + faceX(bx)) / 2f;
                        float cy = faceY(BTN_TOP_PX) - font(2.2f);
                        frontQuad(pose, buffer, cx, cy, zk, font(BTN_GLOW_PX), font(BTN_GLOW_PX * 0.68f),
                                0x4C, 0xC8, 0x58, 0xFF, light, packedOverlay);
                    }
                    // A soft green glow on the knob's position line.
                    float[] dir = KnobSweep.direction(volume / 200f);
                    // Centred at 0.6 of the radius, along the same direction as the position line
                    // and with the same y negation.
                    float gx = faceX(KNOB_X_PX + dir[0] * KNOB_RADIUS_PX * 0.6f);
                    float gy = faceY(KNOB_Y_PX - dir[1] * KNOB_RADIUS_PX * 0.6f);
                    frontQuad(pose, buffer, gx, gy, KNOB_FRONT_Z - 0.008f,
                            font(KNOB_GLOW_PX), font(KNOB_GLOW_PX),
                            0x3A, 0xA8, 0x48, 0xFF, light, packedOverlay);
                    // The signal lamp glow, while the receiver has buffered audio.
                    if (signal) {
                        // Same art point (99, 78) and lens depth as renderSignalLamp, 0.004
                        // nearer.
                        float sx = faceX(99f);
                        float sy = faceY(78f);
                        frontQuad(pose, buffer, sx, sy, FACE_Z - u(0.25f) - 0.004f,
                                font(SIGNAL_GLOW_PX), font(SIGNAL_GLOW_PX),
                                0xE0, 0x90, 0x30, 0xFF, light, packedOverlay);
                    }
                }));
    }

    /** A warm backlight behind both meter dials. */
    private void renderMeterBacklight(PoseStack poseStack, GeometrySink sink, int overlay) {
        METER_BACKLIGHT_MESH.renderBlended(glowLayer(), glowKey(overlay), 0xF000F0, poseStack, sink,
                (scratch, out) -> out.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE), (pose, buffer) -> {
                    int light = 0xF000F0;
                    // The backlight covers 90% of the meter width and 86% of its height, centred
                    // at art y 40.32.
                    float halfW = font(METER_W * 0.45f);
                    float halfH = font(METER_H * 0.43f);
                    for (float meterX : new float[] {LEFT_METER_X, RIGHT_METER_X}) {
                        float cx = faceX(meterX + METER_W / 2f);
                        float cy = faceY(40.32f);
                        // UV from 0.16 to 0.84 samples only the inner part of the halo texture
                        // instead of the full 0..1.
                        frontQuadUv(pose, buffer, cx, cy, METER_BACKLIGHT_Z,
                                halfW, halfH, 0.16f, 0.84f,
                                METER_LAMP_R, METER_LAMP_G, METER_LAMP_B, 0xFF, light, overlay);
                    }
                }));
    }

    /**
     * Meter backlight depth and colour, followed by the glow sizes; these are font px
     * half-extents, so a button glow reaches 5.4 across and 5.4 * 0.68 = 3.67 up from its centre.
     */
    private static final float METER_BACKLIGHT_Z = at(0.96f);
    private static final int METER_LAMP_R = 0x6A;
    private static final int METER_LAMP_G = 0x4A;
    private static final int METER_LAMP_B = 0x20;
    private static final float BTN_GLOW_PX = 5.4f;
    private static final float KNOB_GLOW_PX = 5.6f;
    private static final float SIGNAL_GLOW_PX = 7.6f;

    /** The signal lamp: socket, lens housing and a lens that lights up while signal is present. */
    private void renderSignalLamp(PoseStack.Pose pose, VertexConsumer buffer, boolean lit,
            int light, int overlay) {
        // Lamp at art (99, 78); the lens sits u(0.25) in front of FACE_Z and the housing shell
        // fills the depth between them.
        float cx = faceX(99f);
        float cy = faceY(78f);
        float lensZ = FACE_Z - u(0.25f);
        Mesh.emitOffsetDisc(pose, buffer, cx, cy, font(5.2f), FACE_Z - 0.001f,
                0x121314, -1f, light, overlay);
        Mesh.emitOffsetCylinderShell(pose, buffer, cx, cy, font(3.6f), lensZ, FACE_Z,
                0x2A2B2D, light, overlay);
        // The lit lens and its highlight switch to full-bright light.
        int dome = lit ? 0xFFB347 : 0x4A3A26;
        int domeLight = lit ? 0xF000F0 : light;
        Mesh.emitOffsetDisc(pose, buffer, cx, cy, font(3.6f), lensZ, dome, -1f, domeLight, overlay);
        // A small highlight offset by (-1, +1) font px from the centre and 0.001 in front of the
        // lens.
        Mesh.emitOffsetDisc(pose, buffer, cx - font(1f), cy + font(1f), font(1f), lensZ - 0.001f,
                lit ? 0xFFE6B8 : 0x6B5A44, -1f, domeLight, overlay);
    }

    /**
     * The tube glow: brightness follows the receiver's tube glow and the colour shifts from warm
     * amber to hot red with its redness. Drawn as a backlight, a pool of light under each tube and
     * a camera-facing halo around each tube.
     */
    private void renderTubeGlow(PoseStack poseStack, GeometrySink sink, ClientAudioReceiver receiver,
            float yaw, int packedOverlay) {
        float glow;
        float warmth;
        // With no receiver the tubes still show a dim warm glow of 0.12.
        if (receiver == null) {
            glow = 0.12f; // no receiver: a dim resting glow
            warmth = 0f;
        } else {
            glow = Mth.clamp(receiver.tubeGlow(), 0f, 1f);
            warmth = Mth.clamp(receiver.tubeRedness(), 0f, 1f);
        }
        // Zero glow skips all three layers, so no glow geometry is emitted this frame.
        if (glow <= 0f) {
            return;
        }
        // warmth 0.5 gives r = 255, g = lerp(0.5, 148, 62) = 105 and b = lerp(0.5, 58, 34) = 46.
        int r = (int) Mth.lerp(warmth, TUBE_R, HOT_R);
        int g = (int) Mth.lerp(warmth, TUBE_G, HOT_G);
        int b = (int) Mth.lerp(warmth, TUBE_B, HOT_B);
        int glowBright = 0xF000F0; // full brightness
        // At glow 0.5 the amount is 0.8, turning that colour into 204, 84, 36; at glow 1 the red
        // would reach 408, which scale clamps to 255.
        float amount = glow * BACKLIGHT_GAIN;
        // The mesh is baked white and tinted through the float colour arguments, so one cached
        // mesh serves every colour and only the overlay keys it.
        BACKLIGHT_MESH.renderBlended(glowLayer(), new BacklightKey(packedOverlay), 0xF000F0,
                scale(r, amount) / 255f, scale(g, amount) / 255f, scale(b, amount) / 255f,
                poseStack, sink, (scratch, out) -> out.emit(SoundstageRenderTypes.eyes(LED_TEXTURE),
                        (pose, buffer) -> AmplifierChassisRenderer.backlight(pose, buffer,
                                FILAMENT_BOTTOM, FILAMENT_TOP, FILAMENT_RADIUS,
                                0xFF, 0xFF, 0xFF, glowBright, packedOverlay)));

        // --- light pooled under each tube ---
        float half = u(POOL_HALF);
        // half is u(4.6) = 0.2875, the offset used for each pool's corners.
        float pool = glow * POOL_GAIN;
        int pr = scale(r, pool);
        int pg = scale(g, pool);
        int pb = scale(b, pool);
        POOL_MESH.renderBlended(glowLayer(), glowKey(packedOverlay), 0xF000F0, pr / 255f, pg / 255f, pb / 255f,
                poseStack, sink, (scratch, out) -> out.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE),
                        (pose, buffer) -> pools(pose, buffer, half, glowBright, packedOverlay)));

        // --- camera-facing halo around each tube ---
        float amp = glow * HALO_GAIN;
        // Fetched once per frame and shared by every halo.
        Quaternionf facing = Cameras.facing();
        for (float tubeX : AmplifierChassisRenderer.TUBE_CENTERS_X) {
            poseStack.pushPose();
            // Each halo is placed at its tube's centre x, at height HALO_Y and depth at(8), in the
            // block's rotated frame.
            poseStack.translate(at(tubeX), at(HALO_Y), at(AmplifierChassisRenderer.TUBE_CENTER_Z));
            // Undoing the block yaw before applying the camera rotation leaves the halo facing the
            // camera however the block is turned.
            poseStack.rotate(Axis.YP.rotationDegrees(-yaw)); // undo the block rotation
            poseStack.rotate(facing);
            int hr = scale(r, amp);
            int hg = scale(g, amp);
            int hb = scale(b, amp);
            // One halo mesh centred on the origin, reused for every tube under the pose built
            // above.
            HALO_MESH.renderBlended(glowLayer(), glowKey(packedOverlay), 0xF000F0, hr / 255f, hg / 255f, hb / 255f,
                    poseStack, sink, (scratch, out) -> out.emit(SoundstageRenderTypes.eyes(HALO_TEXTURE),
                            (pose, buffer) -> quad(pose, buffer, u(HALO_HALF_W), u(HALO_HALF_H),
                                    0xFF, 0xFF, 0xFF, 0xFF, glowBright, packedOverlay)));
            poseStack.popPose();
        }
    }

    /**
     * Truncates, then clamps to 0..255: channel 148 at amp 1.4 gives 207, while channel 255 gives
     * 357 and is clamped.
     */
    private static int scale(int channel, float amp) {
        return Mth.clamp((int) (channel * amp), 0, 255);
    }

    private void renderTubeGlass(PoseStack poseStack, GeometrySink sink, int light, int packedOverlay) {
        // The glass goes on the SHELL layer at world light, keyed only by overlay.
        StaticMesh.shared().renderBlended(BlendLayer.SHELL, new GlassKey(packedOverlay), light, poseStack, sink,
                (scratch, out) -> out.emit(SoundstageRenderTypes.glass(TUBE_TEXTURE),
                        (pose, buffer) -> AmplifierChassisRenderer.glass(pose, buffer, light, packedOverlay)));
    }

    /** One upward-facing square of light under each tube. */
    private void pools(PoseStack.Pose pose, VertexConsumer buffer, float half, int light, int overlay) {
        // All pools share the height at(6.74) and depth at(8); only x varies per tube.
        float y = at(POOL_Y);
        float cz = at(AmplifierChassisRenderer.TUBE_CENTER_Z);
        for (float tubeX : AmplifierChassisRenderer.TUBE_CENTERS_X) {
            float cx = at(tubeX);
            // The corners' UVs span 0..1 across the square.
            poolVertex(pose, buffer, cx - half, y, cz - half, 0f, 1f, light, overlay);
            poolVertex(pose, buffer, cx + half, y, cz - half, 1f, 1f, light, overlay);
            poolVertex(pose, buffer, cx + half, y, cz + half, 1f, 0f, light, overlay);
            poolVertex(pose, buffer, cx - half, y, cz + half, 0f, 0f, light, overlay);
        }
    }

    private void poolVertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z,
            float u, float v, int light, int overlay) {
        // White vertex colour, so the tint passed to renderBlended gives the pool its colour.
        buffer.addVertex(pose.pose(), x, y, z).setColor(0xFF, 0xFF, 0xFF, 0xFF).setUv(u, v)
                .setOverlay(overlay).setLight(light);
        Mesh.applyNormal(buffer, pose, 0f, 1f, 0f);
    }

    /** A glow quad on the face plane, centred on (cx, cy). */
    private void frontQuad(PoseStack.Pose pose, VertexConsumer buffer, float cx, float cy,
            float z, float halfW, float halfH, int r, int g, int b, int a, int light, int overlay) {
        frontQuadUv(pose, buffer, cx, cy, z, halfW, halfH, 0f, 1f, r, g, b, a, light, overlay);
    }

    private void frontQuadUv(PoseStack.Pose pose, VertexConsumer buffer, float cx, float cy, float z,
            float halfW, float halfH, float centre, float edge, int r, int g, int b, int a, int light, int overlay) {
        // u runs from centre at +x to edge at -x, and v from edge at -y to centre at +y; with 0
        // and 1 the texture spans the whole quad.
        glowVertex(pose, buffer, cx + halfW, cy - halfH, z, centre, edge, r, g, b, a, light, overlay);
        glowVertex(pose, buffer, cx - halfW, cy - halfH, z, edge, edge, r, g, b, a, light, overlay);
        glowVertex(pose, buffer, cx - halfW, cy + halfH, z, edge, centre, r, g, b, a, light, overlay);
        glowVertex(pose, buffer, cx + halfW, cy + halfH, z, centre, centre, r, g, b, a, light, overlay);
    }

    /** A quad centred on the origin in the local XY plane; the caller orients it. */
    private void quad(PoseStack.Pose pose, VertexConsumer buffer, float halfW, float halfH,
            int r, int g, int b, int a, int light, int overlay) {
        // u runs 0 to 1 along +x, and v from 1 at -y to 0 at +y; the caller's pose orients the
        // quad.
        glowVertex(pose, buffer, -halfW, -halfH, 0f, 0f, 1f, r, g, b, a, light, overlay);
        glowVertex(pose, buffer, halfW, -halfH, 0f, 1f, 1f, r, g, b, a, light, overlay);
        glowVertex(pose, buffer, halfW, halfH, 0f, 1f, 0f, r, g, b, a, light, overlay);
        glowVertex(pose, buffer, -halfW, halfH, 0f, 0f, 0f, r, g, b, a, light, overlay);
    }

    private void glowVertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z,
            float u, float v, int r, int g, int b, int a, int light, int overlay) {
        buffer.addVertex(pose.pose(), x, y, z).setColor(r, g, b, a).setUv(u, v)
                .setOverlay(overlay).setLight(light);
        // Same -z normal as the other face-plane vertices, so glow quads are shaded like the panel
        // they sit on.
        Mesh.applyNormal(buffer, pose, 0f, 0f, -1f);
    }

    /** A coloured, front-facing vertex: the knob's position line. */
    private void emitAt(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z,
            int r, int g, int b, int light, int overlay) {
        // A fixed UV of 0.5 lets the vertex colour alone set the line's colour when drawn through
        // the white sprite.
        buffer.addVertex(pose.pose(), x, y, z).setColor(r, g, b, 0xFF)
                .setUv(0.5f, 0.5f).setOverlay(overlay).setLight(light);
        Mesh.applyNormal(buffer, pose, 0f, 0f, -1f);
    }

    private void emit(PoseStack.Pose pose, VertexConsumer buffer, float x, float y,
            int light, int overlay) {
        // All needle vertices share NEEDLE_Z; only x and y vary.
        buffer.addVertex(pose.pose(), x, y, NEEDLE_Z)
                .setColor(NEEDLE_R, NEEDLE_G, NEEDLE_B, 0xFF)
                .setUv(0.5f, 0.5f)
                .setOverlay(overlay)
                .setLight(light);
        Mesh.applyNormal(buffer, pose, 0f, 0f, -1f);
    }
}
