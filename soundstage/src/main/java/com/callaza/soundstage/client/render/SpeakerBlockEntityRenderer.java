/*
 * Draws speaker block entities each frame. render drops removed blocks and, for kinds that draw
 * beyond their block, blocks whose whole run is out of view. draw then picks a cabinet design from
 * the kind, mirroring, run place and finish, samples this frame's playback from the client audio
 * receiver, and either places and draws the cabinet or turns the pose and hands it to the party
 * box renderer. Each cabinet element reuses a retained static mesh, with resting drivers baked in,
 * unless a nonzero excursion makes the drivers draw live. Excursion is zeroed for hidden drivers,
 * distant cameras and tiny motion, so still or far speakers always take the cached path.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.BlockRun;
import com.callaza.soundstage.block.speaker.SpeakerAim;
import com.callaza.soundstage.block.speaker.SpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.block.speaker.SpeakerMount;
import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.audio.ClientSpeaker;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.FrameRateEstimate;
import com.callaza.soundstage.core.PackedLight;
import com.callaza.soundstage.core.WooferKinematics;

import dev.calbevel.armalib.render.ArmaBlockEntityRenderer;
import dev.calbevel.armalib.render.Cameras;
import dev.calbevel.armalib.render.DrawTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client visual for a placed {@link SpeakerBlockEntity}: places and orients the cabinet
 * described by its {@link CabinetDesign}, or hands the party box to its own renderer.
 */
public class SpeakerBlockEntityRenderer<T extends SpeakerBlockEntity> extends ArmaBlockEntityRenderer<T> {

    /** How long (in frames) the bar-graph peak marker holds before falling. */
    private static final int PEAK_HOLD_FRAMES = 12;

    /**
     * The reach, in blocks, within which a speaker's driver animation is drawn. Past this the
     * idle cabinet is drawn instead and the per-frame excursion sample is skipped.
     */
    private static final double ANIMATION_RANGE = 8.0;
    /**
     * Kept squared so it can be compared with distToCenterSqr without a square root: 8 blocks
     * gives 64.
     */
    private static final double ANIMATION_RANGE_SQR = ANIMATION_RANGE * ANIMATION_RANGE;
    // Subwoofers animate over a wider range.
    private static final double SUB_ANIMATION_RANGE = 16.0;
    /**
     * 16 blocks squared gives 256.
     */
    private static final double SUB_ANIMATION_RANGE_SQR =
        SUB_ANIMATION_RANGE * SUB_ANIMATION_RANGE;
    /** Below this, a driver is treated as at rest. */
    private static final float IDLE_EXCURSION_DEADBAND = 0.0005f;

    /**
     * Draws a docked soundbar of the given width: the static trim from a retained mesh, plus
     * the drivers, animated when an excursion is sampled, then the clear shell.
     */
    static void renderDockedSoundbar(float widthPx, SpeakerFinish finish, boolean grille,
                                     BlockPos receiverPos, BlockPos dockPos,
                                     BlockPos drawnAt,
                                     PoseStack poseStack, GeometrySink sink,
                                     int rawLight, int overlay) {
        // Light goes through PackedLight.whole once here, and the result is shared by the cached
        // mesh and the live drivers.
        int light = PackedLight.whole(rawLight);
        CabinetDesign design = CabinetDesign.dockedSoundbar(widthPx);
        boolean clear = finish.isTransparent();
        // Drivers can be seen through a clear finish or with the grille off; when neither holds,
        // dockedExcursion returns 0 without sampling.
        boolean showFrontDrivers = clear || !grille;
        float excursion = dockedExcursion(receiverPos, dockPos, showFrontDrivers, drawnAt);
        // The exact compare is sound because every rest case, including a missing receiver, hidden
        // drivers, a far camera or the deadband, returns the literal 0f.
        if (excursion == 0f) {
            // Still: one retained idle mesh, trim and drivers baked together.
            StaticMesh.shared().render(
                new CabinetIdleKey(design, finish, grille, false, false, overlay),
                light, poseStack, sink, (scratch, idleSink) -> {
                    design.trim().renderStatic(
                        design, finish, grille, false, false,
                        scratch, idleSink, light, overlay);
                    if (showFrontDrivers) {
                        CabinetBody.renderDrivers(design, 0f, clear, true,
                            scratch, idleSink, light, overlay);
                    }
                });
        } else {
            // Animating: only the trim comes from the cache, and the drivers are drawn after it
            // every frame at the sampled excursion.
            StaticMesh.shared().render(
                new CabinetStaticKey(design, finish, grille, false, false, overlay),
                light, poseStack, sink, (scratch, staticSink) ->
                    design.trim().renderStatic(
                        design, finish, grille, false, false,
                        scratch, staticSink, light, overlay));
            CabinetBody.renderDrivers(design, excursion, clear, true,
                poseStack, sink, light, overlay);
        }
        // The clear shell is drawn in both branches, after the trim and drivers.
        CabinetRenderer.renderClearShell(design.clearShell(), finish, poseStack, sink, light,
            overlay);
    }

    public SpeakerBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        // A null kind leaves offScreen false.
        this(context, null);
    }

    public SpeakerBlockEntityRenderer(BlockEntityRendererProvider.Context context,
                                      SpeakerKind kind) {
        // Assigns the final field declared below; every constructor path goes through here.
        offScreen = kind != null && kind.drawsBeyondBlock();
    }

    /**
     * True only for kinds that draw beyond their block; render then culls those kinds against
     * their run bounds itself.
     */
    public boolean shouldRenderOffScreen() {
        return offScreen;
    }

    /** Whether this renderer's kind draws beyond its own block. */
    private final boolean offScreen;

    @Override
    public void render(T blockEntity, float partialTick, PoseStack poseStack, DrawTarget target,
                       int light, int overlay) {
        // Removed block entities draw nothing.
        if (blockEntity.isRemoved()) return;
        // Kinds drawn past their own block are culled against their whole run's bounds.
        if (blockEntity.kind().drawsBeyondBlock()
                && ViewFrustum.outside(blockEntity.runBounds())) return;
        // The draw target is wrapped as a GeometrySink so draw can also be fed other sinks.
        draw(blockEntity, poseStack, GeometrySinks.of(poseStack, target), light, overlay);
    }

    /** Draw this block's cabinet, or the party box, into {@code sink}. */
    void draw(T blockEntity, PoseStack poseStack, GeometrySink sink, int rawLight,
              int packedOverlay) {
        final int packedLight = PackedLight.whole(rawLight);
        BlockState state = blockEntity.getBlockState();
        // This check comes before pushPose, so an early return leaves the pose stack balanced.
        if (!(state.getBlock() instanceof AbstractSpeakerBlock)) return;
        poseStack.pushPose();

        SpeakerKind kind = blockEntity.kind();
        // Kinds whose run group holds one block always use SINGLE and never read run().
        BlockRun.Place place = kind.runGroupSize() > 1 ? blockEntity.run() : BlockRun.SINGLE;
        CabinetDesign design = CabinetDesign.designFor(kind, blockEntity.isMirrored(), place,
            blockEntity.getFinish().isTransparent());
        // The party box has no cabinet design; it draws itself and shows level meters.
        boolean ownDrawing = design == null && blockEntity instanceof PartyBoxBlockEntity;
        Playback playback = playbackFor(blockEntity, state, ownDrawing);
        boolean grille = state.getValue(AbstractSpeakerBlock.GRILLE);

        // Sixteen rotation steps, 22.5 degrees each.
        int rotation = state.getValue(AbstractSpeakerBlock.ROTATION);
        // For example, rotation 4 gives 4 * 360 / 16 = 90 degrees.
        float baseYaw = rotation * 360f / 16.0f;

        if (design != null) {
            // Aim is read from the top of the hang.
            SpeakerBlockEntity aim = blockEntity.hangTop();
            SpeakerMount mount = AbstractSpeakerBlock.mountOf(state);
            // The hinge pitch is worked out once and shared by the placement and the bracket
            // pivot.
            float hinge = SpeakerAim.hingePitch(kind, mount, aim.getPitch());
            placeCabinet(design, kind.run().hangs(), mount, place, baseYaw, aim.getYawOffset(),
                hinge, poseStack);
            renderCabinet(design, blockEntity, aim, mount, hinge, place, grille, playback.excursion(),
                poseStack, sink, packedLight, packedOverlay);
        } else if (blockEntity instanceof PartyBoxBlockEntity pb) {
            // The party box turns about the block centre: move to the centre, yaw by base minus
            // offset, pitch, then move back.
            poseStack.translate(0.5, 0.5, 0.5);
            poseStack.rotate(Axis.YP.rotationDegrees(baseYaw - blockEntity.getYawOffset()));
            poseStack.rotate(Axis.XP.rotationDegrees(blockEntity.getPitch()));
            poseStack.translate(-0.5, -0.5, -0.5);
            float level = playback.level(), peak = playback.peak();
            PartyBoxRenderer.render(pb, grille, playback.excursion(), level, peak,
                poseStack, sink, packedLight, packedOverlay);
        }

        // Matches the push above on every branch; a null design on a block entity other than a
        // party box pushes and pops with nothing drawn.
        poseStack.popPose();
    }

    /**
     * Place the cabinet build in the block: step up by the hang index, then centre on the block
     * and turn it. A FLOOR mount folds in the yaw offset and, without an anchored bracket, the
     * hinge pitch; other mounts turn only by the base yaw.
     */
    static void placeCabinet(CabinetDesign design, boolean hangs, SpeakerMount mount,
                             BlockRun.Place place, float baseYaw, float yawOffset, float hinge,
                             PoseStack poseStack) {
        // Only hanging kinds stack. For example, index 2 shifts the build by two blocks along Y.
        int hangIndex = hangs ? place.index() : 0;
        if (hangIndex > 0) poseStack.translate(0, hangIndex, 0);
        // True for every wall or ceiling mount and for floor designs with an anchored base; in
        // those cases drawCabinet applies yaw offset and pitch through the mount pivot instead.
        final boolean anchoredBracket = mount != SpeakerMount.FLOOR || design.hasAnchoredBase();
        poseStack.translate(0.5, 0.5, 0.5);
        if (mount == SpeakerMount.FLOOR) {
            // A floor mount without an anchored base is turned here by base yaw minus yaw offset
            // and, when nonzero, by the hinge pitch.
            poseStack.rotate(Axis.YP.rotationDegrees(baseYaw - yawOffset));
            if (!anchoredBracket && hinge != 0f) poseStack.rotate(Axis.XP.rotationDegrees(hinge));
        } else {
            // Anchored mounts turn only by base yaw here, so the mount base stays square to the
            // block.
            poseStack.rotate(Axis.YP.rotationDegrees(baseYaw));
        }
        poseStack.translate(-0.5, -0.5, -0.5);
    }

    /** Retained-mesh key for the static parts drawn alongside animated drivers. */
    private record CabinetStaticKey(
        CabinetDesign design,
        SpeakerFinish finish,
        boolean grille,
        boolean hasAbove,
        boolean showBumper,
        int overlay
    ) {}

    /** Retained-mesh key for the idle cabinet, drivers included. */
    private record CabinetIdleKey(
        CabinetDesign design,
        SpeakerFinish finish,
        boolean grille,
        boolean hasAbove,
        boolean showBumper,
        int overlay
    ) {}

    /**
     * Draw one placed cabinet block, reading the grille from the current block state when it
     * is still a speaker block.
     */
    private static void renderCabinet(CabinetDesign design, SpeakerBlockEntity speaker,
                                      SpeakerBlockEntity aim, SpeakerMount mount, float hinge,
                                      BlockRun.Place place, boolean grille, float excursion,
                                      PoseStack poseStack, GeometrySink sink, int light,
                                      int overlay) {
        BlockState state = speaker.getBlockState();
        // The state is read again here; the passed grille is used only when the block is no longer
        // a speaker block.
        boolean shownGrille = state.getBlock() instanceof AbstractSpeakerBlock
            ? state.getValue(AbstractSpeakerBlock.GRILLE) : grille;
        drawCabinet(design, speaker.kind().run().hangs(), speaker.getFinish(), shownGrille,
            speaker.kind().movesBehindGrille(), speaker.isPlaying(),
            mount, hinge, aim.getYawOffset(), place,
            excursion, poseStack, sink, light, overlay);
    }

    /** Draws a cabinet from plain arguments, so it can be used without a block entity. */
    static void drawCabinet(CabinetDesign design, boolean hangs, SpeakerFinish finish,
                            boolean grille, boolean movesBehindGrille, boolean playing,
                            SpeakerMount mount, float hinge, float yawOffset,
                            BlockRun.Place place, float excursion, PoseStack poseStack,
                            GeometrySink sink, int light, int overlay) {
        poseStack.pushPose();
        // The outer push is popped at the end, so every pivot and hang pose stays local to this
        // cabinet.
        poseStack.translate(0.5, 0.5, 0.5);
        final boolean anchoredBracket = mount != SpeakerMount.FLOOR || design.hasAnchoredBase();
        CabinetTrim trim = design.trim();
        int hangIndex = hangs ? place.index() : 0;
        if (anchoredBracket) {
            // The mount base is drawn once, at the top of the hang.
            if (hangIndex == 0) SpeakerMounts.renderMountBase(design, mount, poseStack, sink, light, overlay);
            // The inner push keeps the pivot from leaking past the element loop; it is popped by
            // the matching check below.
            poseStack.pushPose();
            SpeakerMounts.applyMountedPivot(design, mount, hinge, yawOffset, poseStack, sink, light, overlay);
        }
        int elements = trim.elementsPerBlock();
        for (int slot = 0; slot < elements; slot++) {
            // Elements are numbered across the whole hang. For example, 2 per block at hang index
            // 3 gives elements 6 and 7.
            int element = hangIndex * elements + slot;
            // The bumper goes only on the very first element of a hanging kind, and only when the
            // run is longer than one block or mounted to the ceiling.
            boolean showBumper = hangs && element == 0
                && (place.length() > 1 || mount == SpeakerMount.CEILING);
            poseStack.pushPose();
            // applyHang leaves element 0 in place, so the top element sits at the pivoted origin.
            SpeakerRunPose.applyHang(poseStack, element);
            renderElement(design, finish, grille, movesBehindGrille, playing, excursion,
                element > 0, showBumper, poseStack, sink, light, overlay);
            poseStack.popPose();
        }
        // Pops are made in reverse order of the pushes above.
        if (anchoredBracket) poseStack.popPose();
        poseStack.popPose();
    }

    /**
     * One element of a cabinet block: the trim and drivers, then the clear shell and the
     * trim's live parts.
     */
    private static void renderElement(CabinetDesign design, SpeakerFinish finish, boolean grille,
                                      boolean movesBehindGrille, boolean playing, float excursion,
                                      boolean hasAbove, boolean showBumper, PoseStack poseStack,
                                      GeometrySink sink, int light, int overlay) {
        CabinetTrim trim = design.trim();
        boolean clear = finish.isTransparent();
        // Interior drivers show only through a clear finish and only when the trim allows it.
        boolean driverInterior = clear && trim.showsDriverInterior();
        boolean showFrontDrivers = clear || !grille;
        // Drivers are worth drawing when the trim shows moving parts and at least one is visible:
        // front drivers with the face open, a throat driver through a clear interior, or a kind
        // that moves behind the grille.
        boolean showAnyMoving = trim.showsMovingParts()
            && ((showFrontDrivers && design.movesAtFront())
                || (driverInterior && design.throatDriver() != null)
                || movesBehindGrille);
        // Both must hold to animate; a nonzero excursion with nothing visible still takes the idle
        // mesh.
        if (excursion != 0f && showAnyMoving) {
            // Animating: the retained static mesh, with the drivers drawn live.
            StaticMesh.shared().render(
                new CabinetStaticKey(design, finish, grille, hasAbove, showBumper, overlay),
                light, poseStack, sink, (scratch, staticSink) ->
                    trim.renderStatic(
                        design, finish, grille, hasAbove, showBumper,
                        scratch, staticSink, light, overlay));
            CabinetBody.renderDrivers(design, excursion, driverInterior, showFrontDrivers,
                poseStack, sink, light, overlay);
        } else {
            StaticMesh.shared().render(
                new CabinetIdleKey(design, finish, grille, hasAbove, showBumper, overlay),
                light, poseStack, sink, (scratch, idleSink) -> {
                    trim.renderStatic(design, finish, grille, hasAbove, showBumper,
                        scratch, idleSink, light, overlay);
                    // Resting drivers are baked into the idle mesh only when something moving is
                    // visible, matching the key fields.
                    if (showAnyMoving) {
                        CabinetBody.renderDrivers(design, 0f, driverInterior,
                            showFrontDrivers, scratch, idleSink, light, overlay);
                    }
                });
        }
        // The clear shell and the trim's live parts are drawn outside the cache every frame;
        // renderLive gets the playing flag.
        CabinetRenderer.renderClearShell(design.clearShell(), finish, poseStack, sink, light,
            overlay);
        trim.renderLive(playing, sink, overlay);
    }

    /**
     * Whether driver motion at {@code drawnAt} is close enough to the camera to be drawn.
     * {@code sub} selects the wider subwoofer range.
     */
    private static boolean motionReadable(BlockPos drawnAt, boolean sub) {
        // With no main camera, motion is always treated as readable.
        Camera camera = Cameras.main();
        // No camera: draw the motion.
        if (camera == null) return true;
        // For example, a block 10 blocks away gives 100: beyond 64 for a normal speaker, but
        // within 256 for a subwoofer.
        double range = sub ? SUB_ANIMATION_RANGE_SQR : ANIMATION_RANGE_SQR;
        return drawnAt.distToCenterSqr(Cameras.position(camera))
            <= range;
    }

    /** One frame's playback: driver excursion plus meter level and peak. */
    private record Playback(float excursion, float level, float peak) {
        /**
         * Shared silent result for blocks with no receiver or speaker.
         */
        static final Playback SILENT = new Playback(0f, 0f, 0f);
    }

    /** Estimates the client's render frame rate. */
    private static final FrameRateEstimate FRAME_RATE = new FrameRateEstimate();

    /** The frames this client is rendering per second. */
    private static double framesPerSecond() {
        // Each call feeds the current render frame and time into one static estimate shared by
        // every speaker; it runs only when smoothing is on.
        return FRAME_RATE.update(ClientAudioReceiver.renderFrame(), System.nanoTime());
    }

    /**
     * The drawn driver excursion at the user's gain, zeroed inside the deadband, when the
     * driver is hidden, or when it is too far from the camera.
     */
    private static float excursion(ClientSpeaker speaker, double audible, boolean shows,
                                   BlockPos drawnAt, boolean sub) {
        // The range check comes before any sampling, so hidden or far drivers are never sampled.
        if (!shows || !motionReadable(drawnAt, sub)) return 0f;
        float gain = SoundstageAppearance.driverExcursionGain();
        // With smoothing on, the visible excursion is worked out at the current frame rate;
        // otherwise the raw sample is used.
        float raw = SoundstageAppearance.smoothUnshownMotion()
            ? speaker.visibleExcursion(audible, framesPerSecond())
            : speaker.sampleExcursion(audible);
        float driven = WooferKinematics.drawnExcursion(raw, gain);
        // abs keeps the sign. For example, 0.0003 becomes 0, while -0.001 is kept.
        return Math.abs(driven) >= IDLE_EXCURSION_DEADBAND ? driven : 0f;
    }

    /** The docked soundbar's excursion, read from its dock position's speaker on the receiver. */
    private static float dockedExcursion(BlockPos receiverPos, BlockPos dockPos,
                                         boolean shows, BlockPos drawnAt) {
        // Without a receiver or dock position the bar stays still.
        if (receiverPos == null || dockPos == null) return 0f;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(receiverPos);
        ClientSpeaker speaker = receiver == null ? null : receiver.speaker(dockPos);
        if (speaker == null) return 0f;
        // Docked soundbars always use the normal range, never the subwoofer one.
        return excursion(speaker, receiver.audibleSequenceThisFrame(), shows, drawnAt, false);
    }

    /** This frame's playback for the block; level and peak only when {@code showsLevel}. */
    private static Playback playbackFor(SpeakerBlockEntity blockEntity, BlockState state,
                                        boolean showsLevel) {
        // Each missing link, whether receiver position, receiver or speaker, returns SILENT.
        if (blockEntity.getReceiverPos() == null) return Playback.SILENT;
        ClientAudioReceiver receiver = AudioDecoder.getReceiver(blockEntity.getReceiverPos());
        if (receiver == null) return Playback.SILENT;
        ClientSpeaker speaker = receiver.speaker(blockEntity.getBlockPos());
        if (speaker == null) return Playback.SILENT;
        // Read once and passed to every sample, so excursion, level and peak all describe the same
        // frame.
        double audible = receiver.audibleSequenceThisFrame();

        // Drivers are visible through a clear finish, with the grille off, or for kinds
        // that move behind the grille.
        boolean alwaysVisibleMotion = blockEntity.kind().movesBehindGrille();
        boolean visible = blockEntity.getFinish().isTransparent()
            || !state.getValue(AbstractSpeakerBlock.GRILLE) || alwaysVisibleMotion;
        // The wider range applies only to SpeakerBlock kinds marked as subwoofers; other speaker
        // blocks use the normal range.
        boolean sub = state.getBlock() instanceof SpeakerBlock s && s.kind().isSubwoofer();
        float excursion = excursion(speaker, audible, visible, blockEntity.getBlockPos(), sub);
        // No level meter: level and peak are left at 0 and never sampled.
        if (!showsLevel) return new Playback(excursion, 0f, 0f);
        // Level and peak are clamped to 0..1; for example, 1.3 becomes 1. The peak holds for
        // PEAK_HOLD_FRAMES.
        return new Playback(
            excursion,
            Mth.clamp(speaker.sampleLevel(audible), 0f, 1f),
            Mth.clamp(
                speaker.peakLevel(audible, PEAK_HOLD_FRAMES), 0f, 1f));
    }

}
