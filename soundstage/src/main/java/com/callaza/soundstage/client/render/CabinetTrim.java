/*
 * Defines the per-design hooks that the shared cabinet rendering consults. Every method has a
 * default, so the empty PLAIN instance describes a plain box and a design overrides only what
 * differs. CabinetBody.renderStatic calls emitBase first, casingGrille while drawing the box, and
 * emitParts after the status LED. It then checks showsDriverInterior, and calls emitBaffleParts
 * only when the baffle is visible. CabinetBody.renderDrivers calls renderMovingParts last, while
 * the mount hooks supply the offsets, base and pivot for placing the cabinet.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerMount;

/**
 * Per-design customisation of the shared cabinet rendering. A trim is carried
 * by its {@link CabinetDesign}; the defaults here describe the plain box.
 */
interface CabinetTrim {

    /** The default trim: a plain box. */
    CabinetTrim PLAIN = new CabinetTrim() {};

    default void renderStatic(CabinetDesign design,
                              SpeakerFinish finish,
                              boolean grillePresent,
                              boolean hasAbove,
                              boolean showBumper,
                              PoseStack poseStack,
                              GeometrySink sink,
                              int light,
                              int overlay) {
        // The default delegates to CabinetBody.renderStatic, which calls back into this trim's
        // hooks. An override that skips this call loses the whole box.
        CabinetBody.renderStatic(design, finish, grillePresent, hasAbove, showBumper, poseStack, sink, light, overlay);
    }

    /** Geometry emitted before the cabinet box. */
    default void emitBase(GeometrySink sink, int light, int overlay) {
    }

    /** Whether the box renders its casing grille cloth. Default: yes. */
    default boolean casingGrille() {
        return true;
    }

    /** Renders live, per-frame parts. */
    default void renderLive(boolean playing, GeometrySink sink, int overlay) {}

    /** The shell used for clear finishes; by default the design itself. */
    default CabinetRenderer.ClearShell clearShell(CabinetDesign design) {
        // A design is itself a ClearShell, so the default returns it unchanged.
        return design;
    }

    /** Rectangular handle cutouts in the side walls; {@code null} for none. */
    default CabinetRenderer.SideRectCutout[] sideHandles() {
        return null;
    }

    /** Returns the layout used for mounting. */
    default CabinetRenderer.Layout mountLayout(CabinetRenderer.Layout layout) { return layout; }

    default boolean anchoredBase() { return false; }

    /** Vertical model offset per mount: wall mounts centre on the block, other mounts fit below the top. */
    default float mountOffsetY(SpeakerMount mount, CabinetRenderer.Layout layout) {
        float centerY = (layout.y0() + layout.y1()) * 0.5f;
        // Wall mounts shift the box so its vertical centre lands at 8. For example, y0 = 2 and y1
        // = 10 give centre 6 and offset 2. Other mounts lift the box by 14.5 - y1, floored at
        // zero. Since 14.5 - y1 is always below 15.2 - y1, the min always picks it: y1 = 10 lifts
        // by 4.5, and y1 at or above 14.5 stays put.
        return mount == SpeakerMount.WALL
                ? 8f - centerY
                : Math.max(0f, Math.min(14.5f - layout.y1(), 15.2f - layout.y1()));
    }

    /** Model offset along Z for wall mounting. */
    default float wallOffsetZ(CabinetRenderer.Layout layout) {
        // Short boxes sit forward, taller ones back.
        return layout.y1() - layout.y0() <= 4.5f ? 1.4f : -1.2f;
    }

    /** Whether a mounting base is rendered. */
    default boolean hasMountBase() { return true; }

    default void emitMountBase(CabinetDesign design,
                               SpeakerMount mount,
                               PoseStack.Pose box,
                               VertexConsumer sink,
                               int light,
                               int overlay) {
        // The default base is the shared bracket from SpeakerMounts.
        SpeakerMounts.emitBracket(design, mount, box, sink, light, overlay);
    }

    /** Applies the mount's pitch/yaw pivot. */
    default void applyPivot(CabinetDesign design,
                            SpeakerMount mount,
                            float pitchDegrees,
                            float yawOffsetDegrees,
                            PoseStack poseStack,
                            GeometrySink sink,
                            int light,
                            int overlay) {
        // The default pivot only transforms poseStack. The sink, light and overlay go unused here
        // but let an override emit pivot geometry.
        SpeakerMounts.applyBracketPivot(design, mount, pitchDegrees, yawOffsetDegrees, poseStack);
    }

    /** This trim's mirrored counterpart; by default itself. */
    default CabinetTrim mirrored() {
        return this;
    }

    /** Number of elements per block; default one. */
    default int elementsPerBlock() {
        return 1;
    }

    /** Hook for family-specific parts. */
    default void emitParts(CabinetDesign design,
                           SpeakerFinish finish,
                           boolean grillePresent,
                           boolean hasAbove,
                           boolean showBumper,
                           GeometrySink sink,
                           int light,
                           int overlay) {
    }

    default void emitBaffleParts(CabinetDesign design,
                                 GeometrySink sink,
                                 int light,
                                 int overlay) {
    }

    /** Whether static visuals should expose the model's internal driver geometry. */
    default boolean showsDriverInterior() {
        // CabinetBody.renderStatic combines this with a clear finish to decide whether driver
        // interiors are drawn. Opaque finishes never show them, whatever this returns.
        return true;
    }

    default boolean showsMovingParts() {
        return true;
    }

    /** Whether the trim renders its own moving geometry. */
    default boolean movesOwnParts() { return false; }

    /**
     * Called last from CabinetBody.renderDrivers, with that frame's excursion as the amplitude.
     * The default draws nothing.
     */
    default void renderMovingParts(float amplitude,
                                   PoseStack poseStack,
                                   GeometrySink sink,
                                   int light,
                                   int overlay) {
    }
}
