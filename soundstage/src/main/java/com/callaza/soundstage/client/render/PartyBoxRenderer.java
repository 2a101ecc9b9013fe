/*
 * Builds the party box model each frame from the block entity's state. It splits the model into
 * cached pieces so geometry that hasn't changed is reused. render chooses between one combined
 * mesh for the fully quiet case and, otherwise, separate deck, cabinet, woofer and pipe pieces,
 * each cached under a record key that holds the inputs its builder reads. The pipe ring is built
 * from 64 arc segments paired mirror-wise from the bottom, with a two-ribbon glow over its lit
 * part, and deck lamps and meter cells get flat glow quads above the deck. Geometry is written in
 * the layout's own units and passed through CabinetRenderer.at after a translate to the block
 * centre.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.core.BlendLayer;
import com.callaza.soundstage.core.KnobSweep;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Renders the party box: slab cabinet, drivers, the top control deck and the
 * light-up pipe ring around the woofer that acts as a level meter.
 */
final class PartyBoxRenderer {
    /**
     * Holds static members only; the private constructor blocks instantiation.
     */
    private PartyBoxRenderer() {}

    /**
     * Cabinet layout shared by renderStatic, the clear-shell lambda and the pipe placement;
     * baffleZ and grilleFrontZ are read from it.
     */
    static final CabinetRenderer.Layout SLAB =
            new CabinetRenderer.Layout(2, 0, 2, 14, 16, 14, 1f, 0.75f, 0.6f, 4.6f, 14);

    // Solid body behind the baffle.
    private static final float BODY_X0 = 2, BODY_X1 = 14, BODY_Y1 = 14, BODY_Z0 = 4.6f, BODY_Z1 = 14;

    /**
     * The tweeter takes position arguments (8, 13) and the woofer (8, 6); the pipe ring centre
     * below reuses the woofer's numbers.
     */
    private static final DriverRenderer.Driver TWEETER = new DriverRenderer.Driver(DriverRenderer.Kind.HORN_TWEETER, 8, 13, 5.2f, 2.3f);
    private static final DriverRenderer.Driver WOOFER = new DriverRenderer.Driver(DriverRenderer.Kind.MID_WOOFER, 8, 6, 7.6f);
    /**
     * Cabinet holes come from the drivers themselves, so changing a driver's position or size
     * moves its baffle cutout with it.
     */
    static final CabinetRenderer.Hole[] HOLES = {TWEETER.hole(), WOOFER.hole()};
    static final DriverRenderer.Driver[] DRIVERS = {TWEETER, WOOFER};
    /**
     * A single rear port; the same array feeds the wall cutouts, the wood body and the rear
     * hardware, so all three agree on the opening.
     */
    private static final CabinetRenderer.RearPort[] REAR_PORTS = {
            new CabinetRenderer.RearPort(8f, 9.6f, 1.45f, 4.2f)
    };
    private static final CabinetRenderer.InternalBaffle[] INTERNAL_BAFFLES = {
            new CabinetRenderer.InternalBaffle(2.6f, 11.25f, 2.8f, 13.4f, 11.6f, 13.4f)
    };
    private static final CabinetRenderer.WallCutouts WALL_CUTOUTS = new CabinetRenderer.WallCutouts(
            REAR_PORTS,
            null,
            null
    );
    /**
     * Draws the transparent panes for clear finishes with the same layout and cutouts as the solid
     * cabinet; render hands it to CabinetRenderer.renderClearShell on both paths.
     */
    private static final CabinetRenderer.ClearShell CLEAR_SHELL = (pose, c, rgb, alpha, light, overlay) ->
            CabinetRenderer.clearPanes(pose, c, SLAB, WALL_CUTOUTS, rgb, alpha, light, overlay);

    // Light-up ring around the woofer.
    private static final int PIPE_SEGMENTS = 64;
    /**
     * Each segment is split into two sub-quads along the arc so the strip and glow bend with the
     * circle; with 64 segments that makes 128 quads per ring.
     */
    private static final int PIPE_QUAD_STEPS = 2;
    /**
     * Same numbers as the woofer's position arguments, (8, 6).
     */
    private static final float PIPE_CENTER_X = 8f, PIPE_CENTER_Y = 6f;
    /**
     * Radius of the pipe centreline; the strip extends PIPE_THICKNESS / 2 = 0.14 on either side of
     * it.
     */
    private static final float PIPE_RADIUS = 4.1f, PIPE_THICKNESS = 0.28f;
    // Brightness of unlit pipe segments.
    private static final float PIPE_UNLIT_VALUE = 0.18f;
    // The glow is two ribbons: a narrow bright bloom and a wider faint spill.
    private static final float BLOOM_HALF = 0.45f, BLOOM_GAIN = 0.72f;
    /**
     * Spill is nearly twice as wide as bloom but has a third of its gain; the taper scales both
     * further.
     */
    private static final float SPILL_HALF = 0.85f, SPILL_GAIN = 0.24f;
    // The glow fades out over the last few lit pairs.
    private static final int GLOW_TAPER_PAIRS = 4;
    // The glow ribbons are clipped at this height.
    private static final float GLOW_FLOOR_Y = 1.0f;
    private static final Identifier PIPE_GLOW_TEXTURE = Identifier.fromNamespaceAndPath(
            "soundstage", "textures/block/pipe_glow.png");
    /**
     * Circumference of the centreline, 2π × 4.1 ≈ 25.761. It must track PIPE_RADIUS, because
     * pipePoint maps distance to angle with it; each segment spans 25.761 / 64 ≈ 0.4025 of arc.
     */
    private static final float PIPE_PERIMETER = 25.761059f;
    // Height of the top deck.
    private static final float DECK_Y = 14f;
    private static final int PANEL_RGB = 0x1C1D20;
    private static final int KNOB_RGB = 0x2B2D31;
    private static final int KNOB_RIB_RGB = 0x1E2023;
    private static final int POINTER_RGB = 0xE8E0C2;
    /**
     * meterLit maps a level of 0..1 onto 0..12 lit cells.
     */
    private static final int METER_SEGMENTS = 12;

    /**
     * Key for the cabinet without the resting woofer, used while the cone is moving.
     */
    private record BoxStaticKey(SpeakerFinish finish, boolean grille, int overlay) {}
    /**
     * Has the same fields as BoxStaticKey, but record equality also compares the record type, so
     * the idle mesh (cabinet plus resting woofer) never matches a static key in the shared cache.
     */
    private record BoxIdleKey(SpeakerFinish finish, boolean grille, int overlay) {}
    /**
     * Key for the single all-in-one quiet mesh. It holds every deck input the quiet builder reads.
     * pipeZ needs no field because it depends only on grille.
     */
    private record BoxQuietKey(
            SpeakerFinish finish,
            boolean grille,
            float volume,
            int loopMode,
            boolean shuffle,
            boolean locked,
            int overlay
    ) {}
    /**
     * Separate mesh instances for the deck, the deck glow, the pipe strip and the pipe glow, each
     * used under its own key type.
     */
    private static final StaticMesh DECK_MESH = new StaticMesh();
    private static final StaticMesh DECK_GLOW_MESH = new StaticMesh();
    private static final StaticMesh PIPE_MESH = new StaticMesh();
    private static final StaticMesh PIPE_GLOW_MESH = new StaticMesh();
    // Brightness of the deck lamp glow.
    private static final float DECK_GLOW_GAIN = 0.65f;
    // Colour of the lock lamp.
    private static final int LOCK_RGB = 0xF2B233;
    /**
     * volume is part of the key because the knob pointer depends on it.
     */
    private record DeckKey(float volume, int meterLit, boolean playing, int loopMode, boolean shuffle, boolean locked, int overlay) {}
    /**
     * Leaves out volume, since no glow quad depends on the knob.
     */
    private record DeckGlowKey(int meterLit, boolean playing, int loopMode, boolean shuffle, boolean locked, int overlay) {}
    /**
     * Holds the rounded lit-pair count rather than the raw fill, so level changes that round to
     * the same count give an equal key.
     */
    private record PipeKey(int litPairs, float z, int overlay) {}
    private record PipeGlowKey(int litPairs, float z, int overlay) {}

    /**
     * Per-frame entry point. excursion moves the woofer cone, level drives the deck meter, and
     * level together with peak drives the pipe ring. Both return paths pop the pose they push, so
     * the caller's stack is left as it was.
     */
    static void render(PartyBoxBlockEntity box, boolean grille, float excursion, float level, float peak, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        poseStack.pushPose();
        // Moves the origin to the block centre before any geometry is emitted.
        poseStack.translate(0.5, 0.5, 0.5);
        SpeakerFinish finish = box.getFinish();
        float baffleZ = SLAB.baffleZ();
        // The entity's volume is divided by 200 before it feeds the knob and the cache keys.
        float volume = box.getVolume() / 200f;
        int loopMode = box.getLoopMode();
        boolean shuffle = box.isShuffle();
        boolean locked = box.isLocked();
        boolean playing = box.isPlaying();

        boolean clear = finish.isTransparent();
        // A clear cabinet shows the drivers even behind a grille; an opaque one shows them only
        // when there is no grille.
        boolean showDrivers = clear || !grille;
        // The pipe sits just in front of the grille, or just in front of the baffle without one.
        float pipeZ = grille ? SLAB.grilleFrontZ() - 0.04f : baffleZ - 0.24f;
        // The pipe tracks the louder of level and peak so it follows transients.
        float pipeFill = Math.max(level, peak * 0.82f);
        // Quiet means nothing animates: cone at rest, no lit pipe pairs, no lit meter cells and
        // not playing. Example: level 0.02 with peak 0 gives meterLit round(0.24) = 0 but litPairs
        // round(0.64) = 1, so the box is not quiet.
        boolean quiet = excursion == 0f && litPairs(pipeFill) == 0
                && meterLit(level) == 0 && !playing;

        if (quiet) {
            // The whole quiet box (cabinet, resting woofer, unlit deck and unlit pipe) goes into
            // one cached mesh. The deck is drawn with meter 0 and playing false, which is exactly
            // what quiet implies.
            StaticMesh.shared().render(
                    new BoxQuietKey(finish, grille, volume, loopMode, shuffle, locked, overlay), light, poseStack, sink,
                    (scratch, idleSink) -> {
                        renderStatic(finish, grille, scratch, idleSink, light, overlay);
                        if (showDrivers) {
                            WooferRenderer.renderFrontDynamic(WOOFER.wooferStyle(), 0f, WOOFER.size(),
                                    WOOFER.x(), WOOFER.y(), baffleZ, clear, scratch, idleSink, light, overlay);
                        }
                        idleSink.emit(AtlasSprites.CUTOUT, AtlasSprites.white(
                                (pose, consumer) -> renderDeck(pose, consumer, volume, 0, false, loopMode, shuffle, locked, light, overlay)));
                        // With zero lit pairs, every segment is drawn at PIPE_UNLIT_VALUE, and no
                        // pipe glow is emitted on this path.
                        emitPipeStrip(0, pipeZ, idleSink, light, overlay);
                    });
            // Loop, shuffle and lock lamps can still glow while quiet.
            renderDeckGlow(0f, false, loopMode, shuffle, locked, poseStack, sink, overlay);
            CabinetRenderer.renderClearShell(CLEAR_SHELL, finish, poseStack, sink, light, overlay);
            poseStack.popPose();
            return;
        }

        // From here the deck, cabinet and pipe are cached separately, so a changing meter or ring
        // rebuilds only its own piece.
        int meterLit = meterLit(level);
        DECK_MESH.render(new DeckKey(volume, meterLit, playing, loopMode, shuffle, locked, overlay), light, poseStack, sink,
                (scratch, deckSink) -> deckSink.emit(AtlasSprites.CUTOUT, AtlasSprites.white(
                        (pose, consumer) -> renderDeck(pose, consumer, volume, meterLit, playing, loopMode, shuffle, locked, light, overlay))));
        renderDeckGlow(level, playing, loopMode, shuffle, locked, poseStack, sink, overlay);
        // A moving cone is drawn live each frame over the static cabinet. When the drivers are
        // hidden, excursion is ignored and the idle mesh is used instead.
        if (excursion != 0f && showDrivers) {
            StaticMesh.shared().render(new BoxStaticKey(finish, grille, overlay), light, poseStack, sink,
                    (scratch, staticSink) -> renderStatic(finish, grille, scratch, staticSink, light, overlay));
            WooferRenderer.renderFrontDynamic(WOOFER.wooferStyle(), excursion, WOOFER.size(), WOOFER.x(), WOOFER.y(), baffleZ, clear, poseStack, sink, light, overlay);
        } else {
            // At rest the woofer is baked into the idle mesh together with the cabinet.
            StaticMesh.shared().render(new BoxIdleKey(finish, grille, overlay), light, poseStack, sink,
                    (scratch, idleSink) -> {
                        renderStatic(finish, grille, scratch, idleSink, light, overlay);
                        if (showDrivers) {
                            WooferRenderer.renderFrontDynamic(WOOFER.wooferStyle(), 0f, WOOFER.size(), WOOFER.x(), WOOFER.y(), baffleZ, clear, scratch, idleSink, light, overlay);
                        }
                    });
        }

        CabinetRenderer.renderClearShell(CLEAR_SHELL, finish, poseStack, sink, light, overlay);
        // The pipe goes last: unlit segments are always drawn, and the glow only when at least one
        // pair is lit.
        renderPipe(pipeFill, pipeZ, poseStack, sink, light, overlay);
        poseStack.popPose();
    }

    /**
     * Emits everything that depends only on finish and grille: the cabinet shell, wood body,
     * tweeter, internal baffles, rear hardware, handles and the woofer's static front. Both cached
     * cabinet meshes call it, and their keys hold only finish, grille and overlay, so it must read
     * no per-frame state.
     */
    private static void renderStatic(SpeakerFinish finish, boolean grille, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        boolean clear = finish.isTransparent();
        CabinetRenderer.render(SLAB, finish, grille, HOLES, WALL_CUTOUTS, poseStack, sink, light, overlay);
        // A clear cabinet skips the solid body.
        if (!clear) {
            // The body runs from y 0 to BODY_Y1 (14), which is the height where the deck panel
            // starts.
            CabinetRenderer.renderWoodBoxWithRearPorts(finish, BODY_X0, 0, BODY_Z0, BODY_X1, BODY_Y1, BODY_Z1, REAR_PORTS, sink, light, overlay);
        }
        // Uses the same rule as render, so the cached mesh agrees with render's decision about the
        // live woofer.
        boolean showDrivers = clear || !grille;
        float baffleZ = SLAB.baffleZ();
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) -> {
            if (showDrivers) {
                DriverRenderer.tweeter(TWEETER, baffleZ, clear, pose, consumer, light, overlay);
            }
            CabinetRenderer.renderInternalBaffles(INTERNAL_BAFFLES, SLAB, clear, pose, consumer, light, overlay);
            CabinetRenderer.renderRearHardware(BODY_Y1, REAR_PORTS, 8f, 3.6f, CabinetRenderer.PlateKind.ACTIVE_PARTY_AMP, clear, pose, consumer, light, overlay);
            renderHandles(pose, consumer, light, overlay);
        }));

        if (showDrivers) {
            WooferRenderer.renderFrontStatic(WOOFER.wooferStyle(), WOOFER.size(), WOOFER.x(), WOOFER.y(), baffleZ, clear, poseStack, sink, light, overlay);
        }
    }

    /**
     * Draws one push key centred at (cx, cz) on the deck surface at height top. The key is 1.7 by
     * 1.2, with a bezel 0.14 wider on each side. A latched key rises 0.1 instead of 0.22, and its
     * indicator strip near the +z edge turns bright green at full-bright light. An unlatched strip
     * stays dark and takes the scene light.
     */
    private static void deckKey(PoseStack.Pose pose, VertexConsumer c, float cx, float cz, boolean latched, float top, int light, int overlay) {
        float hx = 0.85f, hz = 0.6f;
        float rise = latched ? 0.1f : 0.22f;
        // Bezel, key body, key cap and a small indicator strip that lights up when latched.
        Mesh.emitBoxUnits(pose, c, cx - hx - 0.14f, top, cz - hz - 0.14f, cx + hx + 0.14f, top + 0.02f, cz + hz + 0.14f, 0x151618, light, overlay);
        Mesh.emitBoxUnits(pose, c, cx - hx, top, cz - hz, cx + hx, top + rise, cz + hz, latched ? 0x5E6368 : 0x8C9197, light, overlay);
        Mesh.emitBoxUnits(pose, c, cx - hx + 0.16f, top + rise, cz - hz + 0.12f, cx + hx - 0.16f, top + rise + 0.02f, cz + hz - 0.12f,
                latched ? 0x9A9FA4 : 0xD6DADE, light, overlay);
        Mesh.emitBoxUnits(pose, c, cx - 0.36f, top + rise + 0.02f, cz + hz - 0.34f, cx + 0.36f, top + rise + 0.04f, cz + hz - 0.14f,
                latched ? 0x6CFF7A : 0x24402A, latched ? 0xF000F0 : light, overlay);
    }

    /**
     * Rounds to the nearest cell: level 0.3 gives round(3.6) = 4. Levels outside 0..1 are clamped,
     * so the result is always 0..12.
     */
    private static int meterLit(float level) {
        return Math.round(Mth.clamp(level, 0f, 1f) * METER_SEGMENTS);
    }

    /**
     * Counts pairs rather than segments because each pair is two mirrored segments. Fill 0.5 gives
     * round(0.5 × 32) = 16 pairs, lighting 32 of the 64 segments; the range is 0..32.
     */
    private static int litPairs(float fill) {
        return Math.round(Mth.clamp(fill, 0f, 1f) * (PIPE_SEGMENTS / 2f));
    }

    private static void renderPipe(float fill, float z, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        renderPipeStrip(fill, z, poseStack, sink, light, overlay);
        renderPipeGlow(fill, z, poseStack, sink, overlay);
    }

    private static void renderPipeStrip(float fill, float z, PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        int litPairs = litPairs(fill);
        PIPE_MESH.render(new PipeKey(litPairs, z, overlay), light, poseStack, sink,
                (scratch, pipeSink) -> emitPipeStrip(litPairs, z, pipeSink, light, overlay));
    }

    /**
     * Emits all 64 segments at depth z. A segment is lit when its pair index is below litPairs.
     * Lit segments get full colour value and full-bright light; unlit ones get value 0.18 under
     * the scene light.
     */
    private static void emitPipeStrip(int litPairs, float z, GeometrySink sink, int light, int overlay) {
        // Arc length per segment, about 0.4025.
        float span = PIPE_PERIMETER / PIPE_SEGMENTS;
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) -> {
            for (int segment = 0; segment < PIPE_SEGMENTS; segment++) {
                // Mirrored pairing: both halves of the ring fill together from the bottom up.
                boolean on = pairIndex(segment) < litPairs;
                // Segment k covers distance k·span to (k+1)·span from the bottom of the ring. z is
                // converted here; x and y are converted inside vertex.
                pipeQuad(consumer, pose, segment * span, (segment + 1) * span, PIPE_THICKNESS / 2f,
                        CabinetRenderer.at(z), pipeColor(pairIndex(segment), on ? 1f : PIPE_UNLIT_VALUE),
                        255, on ? 0xF000F0 : light, overlay);
            }
        }));
    }

    private static void renderPipeGlow(float fill, float z, PoseStack poseStack, GeometrySink sink, int overlay) {
        int litPairs = litPairs(fill);
        // Skips the blended pass entirely when nothing is lit.
        if (litPairs == 0) {
            return;
        }
        // The glow always uses full-bright light, whatever scene light render was given.
        PIPE_GLOW_MESH.renderBlended(BlendLayer.OVER, new PipeGlowKey(litPairs, z, overlay),
                0xF000F0, poseStack, sink,
                (scratch, glowSink) -> emitPipeGlow(litPairs, z, glowSink, overlay));
    }

    /**
     * Emits two ribbons per lit segment, spill then bloom. Both are tinted with the segment's
     * full-value pipe colour and scaled by their gain and the taper.
     */
    private static void emitPipeGlow(int litPairs, float z, GeometrySink sink, int overlay) {
        float span = PIPE_PERIMETER / PIPE_SEGMENTS;
        sink.emit(SoundstageRenderTypes.eyes(PIPE_GLOW_TEXTURE), (pose, consumer) -> {
            for (int segment = 0; segment < PIPE_SEGMENTS; segment++) {
                if (pairIndex(segment) >= litPairs) {
                    continue;
                }
                int rgb = pipeColor(pairIndex(segment), 1f);
                // Fades the top of the lit run. With litPairs 10, pairs 9, 8, 7 and 6 get 0.25,
                // 0.5, 0.75 and 1, and every lower pair stays at 1.
                float taper = Mth.clamp((litPairs - pairIndex(segment)) / (float) GLOW_TAPER_PAIRS, 0f, 1f);
                // Spill sits at z − 0.05 and bloom at z − 0.06, each one step further toward −z
                // (the side the quads face) than the strip at z. The three layers therefore never
                // share a depth.
                glowQuad(consumer, pose, segment * span, (segment + 1) * span, SPILL_HALF, CabinetRenderer.at(z - 0.05f),
                        scaled(rgb, SPILL_GAIN * taper), overlay);
                glowQuad(consumer, pose, segment * span, (segment + 1) * span, BLOOM_HALF, CabinetRenderer.at(z - 0.06f),
                        scaled(rgb, BLOOM_GAIN * taper), overlay);
            }
        });
    }

    // A full-bright textured ribbon along the pipe: U runs across it (0 inside, 1 outside),
    // V runs along the arc. The outer edge is clipped at the floor.
    private static void glowQuad(VertexConsumer c, PoseStack.Pose pose,
                                 float from, float to, float half, float z, int rgb, int overlay) {
        // Uses the same sub-stepping as pipeQuad, but only the outer edge is limited by outerHalf;
        // the inner edge keeps the full half-width. V runs from 1 to 0 over each segment.
        for (int step = 0; step < PIPE_QUAD_STEPS; step++) {
            float t0 = step / (float) PIPE_QUAD_STEPS;
            float t1 = (step + 1) / (float) PIPE_QUAD_STEPS;
            float[] a = pipePoint(Mth.lerp(t0, from, to));
            float[] b = pipePoint(Mth.lerp(t1, from, to));
            float outA = outerHalf(a, half);
            float outB = outerHalf(b, half);
            vertex(c, pose, a[0] - a[2] * half, a[1] - a[3] * half, z, rgb, 255, 0f, 1f - t0, 0xF000F0, overlay);
            vertex(c, pose, b[0] - b[2] * half, b[1] - b[3] * half, z, rgb, 255, 0f, 1f - t1, 0xF000F0, overlay);
            vertex(c, pose, b[0] + b[2] * outB, b[1] + b[3] * outB, z, rgb, 255, 1f, 1f - t1, 0xF000F0, overlay);
            vertex(c, pose, a[0] + a[2] * outA, a[1] + a[3] * outA, z, rgb, 255, 1f, 1f - t0, 0xF000F0, overlay);
        }
    }

    // Shortens the outer half-width where the normal points downward so the ribbon
    // stops at the floor height.
    private static float outerHalf(float[] point, float half) {
        // Points on the upper half of the ring (ny ≥ 0) are never shortened.
        if (point[3] >= 0) return half;
        // Distance along the normal down to the floor line, capped at half and floored at 0. At
        // the ring's bottom, y is 6 − 4.1 = 1.9 and ny is −1, which gives 0.9, just above the 0.85
        // spill half-width.
        return Math.max(0, Math.min(half, (point[1] - GLOW_FLOOR_Y) / -point[3]));
    }

    // Scales each colour channel by gain, clamped to 255.
    private static int scaled(int rgb, float gain) {
        // Truncates after scaling: 0x6CFF7A at gain 0.65 gives 70, 165, 79. With a gain above 1,
        // each channel saturates at 255.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * gain));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * gain));
        int b = Math.min(255, (int) ((rgb & 0xFF) * gain));
        return (r << 16) | (g << 8) | b;
    }

    private static int pairIndex(int segment) {
        // Folds the ring so segments k and 63 − k share a pair. Segments 0 and 63 are pair 0 at
        // the bottom; 31 and 32 are pair 31 at the top.
        return Math.min(segment, PIPE_SEGMENTS - 1 - segment);
    }

    // Shared by the pipe segments and their glow: hue shifts from blue at the bottom to red at the top.
    private static int pipeColor(int pair, float value) {
        // Pair midpoint as a fraction of the half ring: pair 0 gives 0.0156 and pair 31 gives
        // 0.984.
        float toTop = (pair + 0.5f) / (PIPE_SEGMENTS / 2f);
        // Hue runs from 190° at the bottom down to 0° at the top, so pair 0 is about 187° and pair
        // 31 about 3°.
        float hue = (190f * (1f - toTop)) / 360f;
        // Desaturate toward white over the top 15%.
        float saturation = 1f - 0.55f * Mth.clamp((toTop - 0.85f) / 0.15f, 0f, 1f);
        // Pairs 26 and below keep full saturation. For pair 31 the clamp term is about 0.896,
        // giving saturation of about 0.51.
        return Mth.hsvToRgb(hue, saturation, value);
    }

    /**
     * A ribbon of width 2·half centred on the arc between the from and to distances. For each
     * sub-step the vertices go inner a, inner b, outer b, outer a, the same winding glowQuad uses.
     */
    private static void pipeQuad(VertexConsumer c, PoseStack.Pose pose, float from, float to, float half, float z, int rgb, int alpha, int light, int overlay) {
        for (int step = 0; step < PIPE_QUAD_STEPS; step++) {
            float t0 = step / (float) PIPE_QUAD_STEPS;
            float t1 = (step + 1) / (float) PIPE_QUAD_STEPS;
            float[] a = pipePoint(Mth.lerp(t0, from, to));
            float[] b = pipePoint(Mth.lerp(t1, from, to));
            vertex(c, pose, a[0] - a[2] * half, a[1] - a[3] * half, z, rgb, alpha, 0f, 1f - t0, light, overlay);
            vertex(c, pose, b[0] - b[2] * half, b[1] - b[3] * half, z, rgb, alpha, 0f, 1f - t1, light, overlay);
            vertex(c, pose, b[0] + b[2] * half, b[1] + b[3] * half, z, rgb, alpha, 1f, 1f - t1, light, overlay);
            vertex(c, pose, a[0] + a[2] * half, a[1] + a[3] * half, z, rgb, alpha, 1f, 1f - t0, light, overlay);
        }
    }

    // Returns centerline plus outward unit normal (nx, ny), starting at the bottom of the
    // ring so perimeter distance increases continuously.
    private static float[] pipePoint(float distance) {
        // Java's remainder keeps the sign of distance, so a negative distance yields a negative
        // fraction, which is corrected just below.
        float frac = distance % PIPE_PERIMETER;
        frac /= PIPE_PERIMETER;
        if (frac < 0f) {
            frac += 1f;
        }
        // Distance 0 maps to −π/2, the bottom of the ring. A quarter perimeter (about 6.44) lands
        // at angle 0, point (12.1, 6), and half the perimeter reaches the top.
        float angle = -Mth.HALF_PI + frac * Mth.TWO_PI;
        float nx = Mth.cos(angle);
        float ny = Mth.sin(angle);
        // Returns {x, y, nx, ny}; callers offset along (nx, ny) to get the inner and outer edges.
        return new float[]{PIPE_CENTER_X + nx * PIPE_RADIUS, PIPE_CENTER_Y + ny * PIPE_RADIUS, nx, ny};
    }

    /**
     * x and y are converted with CabinetRenderer.at here, but z must arrive already converted.
     * Every pipe vertex carries the normal (0, 0, −1).
     */
    private static void vertex(VertexConsumer c, PoseStack.Pose pose, float x, float y, float z, int rgb, int alpha, float u, float v, int light, int overlay) {
        c.addVertex(pose.pose(), CabinetRenderer.at(x), CabinetRenderer.at(y), z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light);
        Mesh.applyNormal(c, pose, 0f, 0f, -1f);
    }

    // Glow for the deck's latched keys, lamps and lit meter cells: flat full-bright quads facing up.
    private static void renderDeckGlow(float level, boolean playing, int loopMode, boolean shuffle, boolean locked, PoseStack poseStack, GeometrySink sink, int overlay) {
        int lit = meterLit(level);
        boolean loopLit = loopMode != 0;
        // With no lamp, key or meter cell lit, no blended pass is issued at all.
        if (!loopLit && !shuffle && lit == 0 && !playing && !locked) {
            return;
        }
        // Keyed on everything that can light a lamp; level has already been reduced to the lit
        // cell count.
        DECK_GLOW_MESH.renderBlended(BlendLayer.UNDER, new DeckGlowKey(lit, playing, loopMode, shuffle, locked, overlay),
                0xF000F0, poseStack, sink, (scratch, glowSink) -> {
            if (loopLit || shuffle) {
                // Key glows sit at 14.45, above a latched key's indicator top at 14.25 + 0.1 +
                // 0.04 = 14.39.
                float keyY = CabinetRenderer.at(14.45f);
                glowSink.emit(SoundstageRenderTypes.eyes(LAMP_GLOW_TEXTURE), (pose, c) -> {
                    if (loopLit) {
                        // A 1.2-square glow centred at (4.4, 7.5) over the loop key; the shuffle
                        // glow below mirrors it at x 11.6.
                        flatGlow(pose, c, 3.8f, 6.9f, 5.0f, 8.1f, keyY, scaled(0x6CFF7A, DECK_GLOW_GAIN), overlay);
                    }
                    if (shuffle) {
                        flatGlow(pose, c, 11.0f, 6.9f, 12.2f, 8.1f, keyY, scaled(0x6CFF7A, DECK_GLOW_GAIN), overlay);
                    }
                });
            }
            // Height for the lamp and meter glows, just below the meter cell tops at 14.39.
            float y = CabinetRenderer.at(14.38f);
            if (locked) {
                glowSink.emit(SoundstageRenderTypes.eyes(LAMP_GLOW_TEXTURE), (pose, c) -> flatGlow(pose, c,
                        2.7f, 11.6f, 4.1f, 13.4f, y, scaled(LOCK_RGB, DECK_GLOW_GAIN), overlay));
            }

            // The lock and key glows are already emitted; nothing else is left to draw when the
            // meter is dark and not playing.
            if (lit == 0 && !playing) {
                return;
            }
            if (lit > 0) {
                glowSink.emit(SoundstageRenderTypes.eyes(PIPE_GLOW_TEXTURE), (pose, c) -> {
                    float barX0 = 3.6f, barX1 = 12.4f;
                    float pitch = (barX1 - barX0) / METER_SEGMENTS;
                    // Uses the same green/amber/red split as renderDeck so each glow matches its
                    // cell; only lit cells get a glow.
                    for (int i = 0; i < lit; i++) {
                        float t = (i + 0.5f) / METER_SEGMENTS;
                        int rgb = t < 0.60f ? 0x3CE06A : t < 0.85f ? 0xF2B233 : 0xF0453A;
                        flatGlow(pose, c, barX0 + i * pitch, 9.7f, barX0 + (i + 1) * pitch, 11.8f,
                                y, scaled(rgb, DECK_GLOW_GAIN), overlay);
                    }
                });
            }
            if (playing) {
                // Covers the play lamp (x 12.3–12.9, z 12.2–12.8) with a margin of 0.4 in x and
                // 0.6 in z.
                glowSink.emit(SoundstageRenderTypes.eyes(LAMP_GLOW_TEXTURE), (pose, c) -> flatGlow(pose, c,
                        11.9f, 11.6f, 13.3f, 13.4f, y, scaled(0x55F07A, DECK_GLOW_GAIN), overlay));
            }
        });
    }

    // Soft halo sprite for the deck lamps.
    private static final Identifier LAMP_GLOW_TEXTURE = Identifier.fromNamespaceAndPath(
            "soundstage", "textures/block/tube_halo.png");

    /**
     * A horizontal full-bright quad from (x0, z0) to (x1, z1) at height y, with up-facing normals
     * and UVs spanning the whole texture. x and z are converted here; the caller must convert y.
     */
    private static void flatGlow(PoseStack.Pose pose, VertexConsumer c,
                                 float x0, float z0, float x1, float z1, float y, int rgb, int overlay) {
        float ax0 = CabinetRenderer.at(x0);
        float ax1 = CabinetRenderer.at(x1);
        float az0 = CabinetRenderer.at(z0);
        float az1 = CabinetRenderer.at(z1);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        c.addVertex(pose.pose(), ax0, y, az0).setColor(r, g, b, 255).setUv(0f, 0f).setOverlay(overlay).setLight(0xF000F0);
        Mesh.applyNormal(c, pose, 0f, 1f, 0f);
        c.addVertex(pose.pose(), ax0, y, az1).setColor(r, g, b, 255).setUv(1f, 0f).setOverlay(overlay).setLight(0xF000F0);
        Mesh.applyNormal(c, pose, 0f, 1f, 0f);
        c.addVertex(pose.pose(), ax1, y, az1).setColor(r, g, b, 255).setUv(1f, 1f).setOverlay(overlay).setLight(0xF000F0);
        Mesh.applyNormal(c, pose, 0f, 1f, 0f);
        c.addVertex(pose.pose(), ax1, y, az0).setColor(r, g, b, 255).setUv(0f, 1f).setOverlay(overlay).setLight(0xF000F0);
        Mesh.applyNormal(c, pose, 0f, 1f, 0f);
    }

    /**
     * Draws the control deck on top of the body: panel, volume knob, loop and shuffle keys, a
     * 12-cell level meter, the play lamp and the lock lamp. lit is the cell count from meterLit.
     * Lit cells and lamps switch to full-bright light, while unlit ones show a dimmed colour under
     * the scene light.
     */
    private static void renderDeck(PoseStack.Pose pose, VertexConsumer c, float volume, int lit, boolean playing, int loopMode, boolean shuffle, boolean locked, int light, int overlay) {
        // Deck panel with the volume knob.
        Mesh.emitBoxUnits(pose, c, 2.6f, BODY_Y1, BODY_Z0 + 0.5f, 13.4f, DECK_Y + 0.25f, BODY_Z1 - 0.5f, PANEL_RGB, light, overlay);
        // Deck surface height, 14.25; every control sits on it.
        float top = DECK_Y + 0.25f;
        // Knob with radius 1.25 and height 0.85, placed at x 8, the same centre x as the drivers'
        // position arguments.
        knob(pose, c, 8f, 7.4f, 1.25f, top, 0.85f, volume, light, overlay);

        // Loop and shuffle keys; a latched key sits lower and lights its indicator.
        deckKey(pose, c, 4.4f, 7.4f, loopMode != 0, top, light, overlay);
        deckKey(pose, c, 11.6f, 7.4f, shuffle, top, light, overlay);

        // Level meter in a recessed slot: green, then amber, then red cells; unlit cells are dimmed.
        float barX0 = 3.6f, barX1 = 12.4f;
        // Cell pitch is 8.8 / 12 ≈ 0.733, and each cell is inset 0.08 on either side.
        float pitch = (barX1 - barX0) / METER_SEGMENTS;
        // Dark recess behind the cells, extending 0.22 past the bar at each end.
        Mesh.emitBoxUnits(pose, c, barX0 - 0.22f, top, 10.1f, barX1 + 0.22f, top + 0.04f, 11.4f, 0x111214, light, overlay);
        for (int i = 0; i < METER_SEGMENTS; i++) {
            float t = (i + 0.5f) / METER_SEGMENTS;
            // With t = (i + 0.5) / 12, cells 0–6 are green, 7–9 amber and 10–11 red.
            int rgb = t < 0.60f ? 0x3CE06A : t < 0.85f ? 0xF2B233 : 0xF0453A;
            boolean on = i < lit;
            Mesh.emitBoxUnits(pose, c, barX0 + i * pitch + 0.08f, top + 0.02f, 10.35f,
                    barX0 + (i + 1) * pitch - 0.08f, top + 0.14f, 11.15f,
                    on ? rgb : dim(rgb), on ? 0xF000F0 : light, overlay);
        }

        // Play lamp near the right rear corner, full-bright while playing.
        Mesh.emitBoxUnits(pose, c, 12.3f, top, 12.2f, 12.9f, top + 0.16f, 12.8f,
                playing ? 0x55F07A : 0x1F3A26, playing ? 0xF000F0 : light, overlay);
        // Lock lamp.
        Mesh.emitBoxUnits(pose, c, 3.1f, top, 12.2f, 3.7f, top + 0.16f, 12.8f,
                locked ? LOCK_RGB : dim(LOCK_RGB), locked ? 0xF000F0 : light, overlay);

    }

    // A ribbed cylindrical knob with a pointer showing the value.
    private static void knob(PoseStack.Pose pose, VertexConsumer c, float x, float z, float radius, float base, float height, float value, int light, int overlay) {
        // Twenty side facets alternate between two colours. Each facet also adds one slice to the
        // cap disc and one to a slightly raised inner disc at 80% of the radius.
        int ribs = 20;
        float top = base + height;
        // Scratch normals reused by every facet; transformNormal overwrites them on each pass.
        var n0 = new Vector3f();
        var n1 = new Vector3f();
        float ayBase = at(base);
        float ayTop = at(top);
        for (int i = 0; i < ribs; i++) {
            float a0 = (float) (Math.PI * 2.0 * i / ribs);
            float a1 = (float) (Math.PI * 2.0 * (i + 1) / ribs);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            int rgb = (i & 1) == 0 ? KNOB_RGB : KNOB_RIB_RGB;
            // Radial normals (cos, 0, sin) at each edge, so neighbouring facets share an edge
            // normal and shade smoothly around the side.
            pose.transformNormal(c0, 0, s0, n0);
            pose.transformNormal(c1, 0, s1, n1);
            Mesh.addTintedVertex(c, pose, at(x + c0 * radius), ayBase, at(z + s0 * radius), 0f, 1f, rgb, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            Mesh.addTintedVertex(c, pose, at(x + c0 * radius), ayTop, at(z + s0 * radius), 0f, 0f, rgb, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            Mesh.addTintedVertex(c, pose, at(x + c1 * radius), ayTop, at(z + s1 * radius), 1f, 0f, rgb, 255, n1.x(), n1.y(), n1.z(), light, overlay);
            Mesh.addTintedVertex(c, pose, at(x + c1 * radius), ayBase, at(z + s1 * radius), 1f, 1f, rgb, 255, n1.x(), n1.y(), n1.z(), light, overlay);
            // The fourth corner repeats the centre, which makes each cap quad a pie-slice
            // triangle.
            Mesh.emitQuad(pose, c,
                    at(x), ayTop, at(z),
                    at(x + c0 * radius), ayTop, at(z + s0 * radius),
                    at(x + c1 * radius), ayTop, at(z + s1 * radius),
                    at(x), ayTop, at(z),
                    0x444850, 255, 0f, 1f, 0f, light, overlay);
            // Raised 0.004 above the cap so the inner disc doesn't sit at the same depth as it.
            Mesh.emitQuad(pose, c,
                    at(x), at(top + 0.004f), at(z),
                    at(x + c0 * radius * 0.8f), at(top + 0.004f), at(z + s0 * radius * 0.8f),
                    at(x + c1 * radius * 0.8f), at(top + 0.004f), at(z + s1 * radius * 0.8f),
                    at(x), at(top + 0.004f), at(z),
                    0x2D3036, 255, 0f, 1f, 0f, light, overlay);
        }

        // Pointer: a flat bar on the cap, from near the centre out toward the rim.
        float[] sweep = KnobSweep.direction(value);
        // Pointer direction comes from KnobSweep with its x component negated. (px, pz) is that
        // direction turned 90° and scaled to 0.14, which makes the bar 0.28 wide.
        float dx = -sweep[0];
        float dz = sweep[1];
        float px = -dz * 0.14f;
        float pz = dx * 0.14f;
        float r0 = radius * 0.20f;
        // The bar runs from 20% to 90% of the radius and sits at top + 0.01, above both cap
        // layers.
        float r1 = radius * 0.90f;
        float y = top + 0.01f;
        Mesh.emitQuad(pose, c,
                at(x + dx * r0 + px), at(y), at(z + dz * r0 + pz),
                at(x + dx * r1 + px), at(y), at(z + dz * r1 + pz),
                at(x + dx * r1 - px), at(y), at(z + dz * r1 - pz),
                at(x + dx * r0 - px), at(y), at(z + dz * r0 - pz),
                POINTER_RGB, 255, 0f, 1f, 0f, light, overlay);
    }

    // Carry handles on both sides: two posts and a grip bar each.
    private static void renderHandles(PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        int handle = 0x151618;
        // The left posts span x 1.45–2.0 and the right posts 14.0–14.55, just outside the body's
        // 2–14.
        for (float[] side : new float[][] { {1.45f, 2.0f}, {14.0f, 14.55f} }) {
            Mesh.emitBoxUnits(pose, c, side[0], 11.4f, 7.6f, side[1], 12.8f, 8.2f, handle, light, overlay);
            Mesh.emitBoxUnits(pose, c, side[0], 11.4f, 10.6f, side[1], 12.8f, 11.2f, handle, light, overlay);
            // Both branches place the 0.6-wide grip 0.25 beyond the posts' outer face: left
            // 1.2–1.8, right 14.2–14.8.
            float gripX0 = side[0] < 8f ? side[0] - 0.25f : side[1] - 0.35f;
            // The grip spans z 7.6–11.2, joining both posts.
            Mesh.emitBoxUnits(pose, c, gripX0, 11.6f, 7.6f, gripX0 + 0.6f, 12.6f, 11.2f, 0x202225, light, overlay);
        }
    }

    // A lit segment's unlit counterpart: the same hue at a sixth of the value.
    private static int dim(int rgb) {
        // Uses integer division per channel, so 0x3CE06A becomes 10, 37, 17.
        return (((rgb >> 16) & 0xFF) / 6) << 16 | (((rgb >> 8) & 0xFF) / 6) << 8 | ((rgb & 0xFF) / 6);
    }

    /**
     * Short alias used throughout the knob code.
     */
    private static float at(float blockUnits) {
        return CabinetRenderer.at(blockUnits);
    }

}
