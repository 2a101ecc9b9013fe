/*
 * Builds a speaker cabinet's geometry from a CabinetDesign in two passes. renderStatic emits the
 * unmoving box, hardware, trim parts and driver frames into a GeometrySink. renderDrivers emits
 * the pieces that move by the excursion value each frame. Both read the same layout, driver list
 * and side radiator, and both call back into the design's CabinetTrim, so the moving parts line up
 * with their static frames.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.callaza.soundstage.block.speaker.SpeakerFinish;

/**
 * Emits the shared cabinet geometry: the static box with its hardware and
 * drivers, and the moving driver parts for each frame.
 */
final class CabinetBody {

    private CabinetBody() {}

    static void renderStatic(CabinetDesign design,
                             SpeakerFinish finish,
                             boolean grillePresent,
                             boolean hasAbove,
                             boolean showBumper,
                             PoseStack poseStack,
                             GeometrySink sink,
                             int light,
                             int overlay) {
        CabinetRenderer.Layout layout = design.layout();
        CabinetTrim trim = design.trim();
        boolean clear = finish.isTransparent();
        trim.emitBase(sink, light, overlay);
        // Grille cloth is drawn only when a grille is present and the trim's casingGrille allows
        // it. A trim returning false suppresses the cloth even when grillePresent is true.
        CabinetRenderer.render(layout, finish, grillePresent && trim.casingGrille(), design.holes(),
                design.wallCutouts(), poseStack, sink, light, overlay);
        // Baffles and rear hardware share one white cutout emission. The whole block is skipped
        // when neither exists, so no empty emission is queued.
        if ((design.internalBaffles() != null && design.internalBaffles().length > 0)
                || design.rear() != null) {
            CabinetDesign.RearHardware rear = design.rear();
            CabinetRenderer.InternalBaffle[] baffles = design.internalBaffles();
            sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) -> {
                if (baffles != null && baffles.length > 0) {
                    CabinetRenderer.renderInternalBaffles(baffles, layout, clear,
                            pose, consumer, light, overlay);
                }
                if (rear != null) {
                    CabinetRenderer.renderRearHardware(layout.z1(), rear.ports(),
                            rear.cupX(), rear.cupY(), rear.plateKind(), clear,
                            pose, consumer, light, overlay);
                }
            }));
        }
        if (design.statusLed()) {
            // The LED sits 0.04 in front of the grille front when a grille is present, otherwise
            // in front of the box front z0. For example, z0 = 1 gives zFace 0.96 and an LED depth
            // running to 1.02. It is 1.8 wide, centred between x0 and x1.
            float zFace = (grillePresent ? layout.grilleFrontZ() : layout.z0()) - 0.04f;
            float cx = (layout.x0() + layout.x1()) * 0.5f;
            // Full-bright status LED just in front of the grille or front face
            sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) ->
                    Mesh.emitBoxUnits(pose, consumer, cx - 0.9f, 0.12f, zFace,
                            cx + 0.9f, 0.30f, zFace + 0.06f, 0x6CE8FF, 0xF000F0, overlay)));
        }
        trim.emitParts(design, finish, grillePresent, hasAbove, showBumper, sink, light, overlay);

        CabinetRenderer.SideCutout sideRad = design.sideRadiator();
        if (sideRad != null) {
            // The radiator sits flush on the right wall x1 or the left wall x0. renderDrivers
            // repeats the same choice so the moving cone lands on this static frame.
            float faceX = sideRad.rightSide() ? layout.x1() : layout.x0();
            CabinetRenderer.renderFlushPassiveRadiatorStatic(faceX, sideRad.rightSide(),
                    sideRad.cy(), sideRad.cz(), sideRad.radius(), clear, poseStack, sink, light, overlay);
        }
        // Driver interiors are exposed only for clear finishes whose trim opts in. The same flag
        // feeds the rear, woofer and throat static calls.
        boolean showInterior = clear && trim.showsDriverInterior();
        VenueCabinetTrim.renderRearDriverStatic(design, showInterior,
                poseStack, sink, light, overlay);
        // An opaque grille hides everything on the baffle
        if (!clear && grillePresent) {
            // Skips baffle parts, tweeters, woofer frames and the throat driver. The rear driver
            // above is still emitted, and renderDrivers does not check the grille.
            return;
        }
        float zDiaphragm = layout.baffleZ();
        trim.emitBaffleParts(design, sink, light, overlay);
        // All static-face drivers share one cutout emission.
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, consumer) -> {
            for (DriverRenderer.Driver driver : design.drivers()) {
                if (driver.isStaticFace()) {
                    DriverRenderer.tweeter(driver, zDiaphragm, clear, pose, consumer, light, overlay);
                }
            }
        }));
        for (DriverRenderer.Driver driver : design.drivers()) {
            if (driver.isMoving()) {
                WooferRenderer.renderFrontStatic(driver.wooferStyle(), driver.size(), driver.x(), driver.y(),
                        zDiaphragm, showInterior, poseStack, sink, light, overlay);
            }
        }
        VenueCabinetTrim.renderThroatDriverStatic(design, showInterior,
                poseStack, sink, light, overlay);
    }

    /**
     * Uses excursion as the displacement for woofer cones, the throat driver, the rear driver, the
     * side radiator and the trim's moving parts. When showFrontDrivers is false, only the woofers
     * and throat driver are skipped; the rest is always emitted.
     */
    static void renderDrivers(CabinetDesign design,
                              float excursion,
                              boolean interior,
                              boolean showFrontDrivers,
                              PoseStack poseStack,
                              GeometrySink sink,
                              int light,
                              int overlay) {
        if (showFrontDrivers) {
            float zDiaphragm = design.layout().baffleZ();
            for (DriverRenderer.Driver driver : design.drivers()) {
                if (driver.isMoving()) {
                    WooferRenderer.renderFrontDynamic(driver.wooferStyle(), excursion, driver.size(), driver.x(),
                            driver.y(), zDiaphragm, interior, poseStack, sink, light, overlay);
                }
            }
            VenueCabinetTrim.renderThroatDriverDynamic(design, excursion, interior,
                    poseStack, sink, light, overlay);
        }
        VenueCabinetTrim.renderRearDriverDynamic(design, excursion, interior,
                poseStack, sink, light, overlay);
        CabinetRenderer.SideCutout sideRad = design.sideRadiator();
        if (sideRad != null) {
            float faceX = sideRad.rightSide() ? design.layout().x1() : design.layout().x0();
            CabinetRenderer.renderFlushPassiveRadiatorDynamic(faceX, sideRad.rightSide(),
                    sideRad.cy(), sideRad.cz(), sideRad.radius(), excursion, interior,
                    poseStack, sink, light, overlay);
        }
        // Trim moving parts come last and receive the excursion as their amplitude.
        design.trim().renderMovingParts(excursion, poseStack, sink, light, overlay);
    }
}
