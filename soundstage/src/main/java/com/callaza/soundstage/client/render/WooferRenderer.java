/*
 * Builds vertex geometry for a speaker driver in a model space where the flange's outer radius is
 * 0.482 and outward faces point toward -z. Static parts (flange ring, phase plug, basket, motor)
 * are emitted once at the rest pose. Moving parts (surround, cone, cap, spider, coil, leads) are
 * emitted twice, at rest with weight overlays and at the live WooferKinematics pose, and both are
 * handed to StaticMesh. Entry points push a PoseStack frame, place and scale the model with
 * mountFront or its mirrored rear variant, emit through a GeometrySink, and pop. Shared helpers
 * turn radius/depth profiles into revolved or outline-traced quad bands.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.callaza.soundstage.core.PackedLight;
import com.callaza.soundstage.core.WooferKinematics;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Model coordinates are centred on the driver axis. Faces that look out of the cabinet carry a -z
 * normal, and deeper parts such as the basket and motor sit at larger z. Every member is static
 * and the class cannot be instantiated.
 */
final class WooferRenderer {
    // Aluminum flange outer face sits exactly at the panel surface.
    private static final float FLANGE_BACK_Z = -0.372f;
    // Offset of the ring's back face in front of the flange back.
    private static final float RING_SEAT = 0.006f;
    // Outer radius of the basket's back ring.
    private static final float BASKET_RIM_OUTER = 0.425f;
    // Plate and magnet radii of the compact motor used by the round styles.
    private static final float MID_PLATE_RADIUS = 0.3f;
    /**
     * The 0.3 plate is wider than the 0.285 ferrite, so the annuli drawn between these two radii
     * are the exposed lips of the top and back plates.
     */
    private static final float MID_MAGNET_RADIUS = 0.285f;
    // Material palette shared across the mounted-woofer families.
    private static final int PLATE_RGB = 0x4A5159;
    /**
     * Colours are packed as 0xRRGGBB with no alpha. lerpRgb and foldColor unpack them with shifts
     * of 16 and 8, and alpha is passed separately as 255 wherever a vertex is added.
     */
    private static final int FERRITE_RGB = 0x2A2C30;
    private static final int BOOT_RGB = 0x141517;
    private static final int BADGE_RGB = 0xB8BDC3;
    private static final int BASKET_RGB = 0x343B43;
    private static final int SPIDER_TROUGH_RGB = 0x8F673D;
    private static final int SPIDER_CREST_RGB = 0xC2945D;
    private static final int BACKING_RGB = 0x12161A;
    private static final int COPPER_LIGHT_RGB = 0xD47634;
    private static final int COPPER_DARK_RGB = 0x9E4E1B;
    private static final int TINSEL_RGB = 0xD89A5A;
    private static final int TERMINAL_RGB = 0xC9A64B;
    private static final int PHASE_PLUG_BASE_RGB = 0x8C939B;
    private static final int PHASE_PLUG_TIP_RGB = 0xC8CED4;

    private WooferRenderer() {}

    /**
     * Chooses the geometry variant. SQUARE_SUB is the only style that uses the rounded-square
     * ring, basket, motor and outline; every other style takes the circular ones. PAPER also swaps
     * the whole moving assembly for emitPaperAssembly.
     */
    enum Style {
        SQUARE_SUB, ROUND_MID, ROUND_PHASE_PLUG, ROUND_STUDIO, PAPER;

        /**
         * True for every style except SQUARE_SUB, so a new enum value is treated as round unless
         * this test changes.
         */
        boolean isRound() {
            return this != SQUARE_SUB;
        }

        boolean hasPhasePlug() {
            return this == ROUND_PHASE_PLUG;
        }
    }

    /** Scale from the authored 32-unit woofer model to the requested width. */
    static float driverScale(float widthUnits) {
        // Maps the model's 0.482 flange radius to widthUnits/32 after scaling. Example: width 16
        // gives (16/32)/0.482 ≈ 1.037, and the outer radius becomes 0.482·1.037 ≈ 0.5.
        return (widthUnits / 32f) / 0.482f;
    }

    /** Mounting-ring opening expressed in the authored front-panel units used by the cabinet. */
    static float openingHalfUnits(float widthUnits) {
        // Inner opening radius 0.430 relative to the 0.482 flange, expressed in the same units as
        // half the width. Example: width 16 gives 8·0.43/0.482 ≈ 7.14.
        return ((widthUnits / 2f) * 0.43f) / 0.482f;
    }

    // Undeformed pose used for the static geometry and the rest mesh.
    private static final WooferKinematics.Pose AT_REST = WooferKinematics.atExcursion(0f);

    /**
     * Overload that keeps the square subwoofer look for callers that do not pick a style.
     */
    static void renderFrontStatic(
            float widthUnits,
            float centerX,
            float centerY,
            float baffleZ,
            boolean interior,
            PoseStack poseStack,
            GeometrySink sink,
            int light,
            int overlay
    ) {
        renderFrontStatic(Style.SQUARE_SUB, widthUnits, centerX, centerY, baffleZ, interior, poseStack, sink, light, overlay);
    }

    static void renderFrontStatic(
            Style style,
            float widthUnits,
            float centerX,
            float centerY,
            float baffleZ,
            boolean interior,
            PoseStack poseStack,
            GeometrySink sink,
            int light,
            int overlay
    ) {
        // pushPose/popPose bracket the placement so the translate and scale from mountFront stay
        // local to this driver and do not reach the caller's later geometry.
        poseStack.pushPose();
        mountFront(poseStack, widthUnits, centerX, centerY, baffleZ);
        emitStaticAssembly(style, interior, sink, light, overlay);
        poseStack.popPose();
    }

    /**
     * The z offset is pre-multiplied by scale because the translate is applied before the scale. A
     * model point at z = -0.372 becomes -0.372·s after scaling, and the translation adds 0.372·s,
     * so the flange back lands exactly on the baffle plane.
     */
    static void mountFront(PoseStack poseStack, float widthUnits, float centerX, float centerY, float baffleZ) {
        float scale = driverScale(widthUnits);
        poseStack.translate(
                CabinetRenderer.at(centerX),
                CabinetRenderer.at(centerY),
                CabinetRenderer.at(baffleZ) - FLANGE_BACK_Z * scale
        );
        poseStack.scale(scale, scale, scale);
    }

    /** Mirrors {@link #renderFrontStatic} about the baffle for a rear-facing backing driver. */
    static void renderRearStatic(
            Style style,
            float widthUnits,
            float centerX,
            float centerY,
            float backZ,
            boolean interior,
            PoseStack poseStack,
            GeometrySink sink,
            int light,
            int overlay
    ) {
        // Uses the same placement as mountFront, but turned 180° about Y so the driver faces away
        // from backZ. The translation after the rotation runs along the rotated z, so the flange
        // back at -0.372 again maps exactly onto backZ. The turn also mirrors x, so off-axis
        // details appear on the opposite side.
        float scale = driverScale(widthUnits);
        poseStack.pushPose();
        poseStack.translate(
                CabinetRenderer.at(centerX),
                CabinetRenderer.at(centerY),
                CabinetRenderer.at(backZ)
        );
        poseStack.rotate(Axis.YP.rotationDegrees(180f));
        poseStack.translate(0f, 0f, (-FLANGE_BACK_Z) * scale);
        poseStack.scale(scale, scale, scale);
        emitStaticAssembly(style, interior, sink, light, overlay);
        poseStack.popPose();
    }

    private static void emitStaticAssembly(
            Style style,
            boolean interior,
            GeometrySink sink,
            int light,
            int overlay
    ) {
        // Routes the static parts through AtlasSprites.white and the CUTOUT render type, the same
        // pairing the live pass uses for untextured moving parts.
        sink.emit(
                AtlasSprites.CUTOUT,
                AtlasSprites.white((pose, consumer) -> staticAssembly(
                        style, interior, pose, consumer, light, overlay
                ))
        );
    }

    /** Non-moving parts: mounting ring, phase plug, and with the interior shown, basket and motor. */
    static void staticAssembly(
            Style style,
            boolean interior,
            PoseStack.Pose pose,
            VertexConsumer consumer,
            int light,
            int overlay
    ) {
        // PAPER gets the aluminum ring seated on FLANGE_BACK_Z, the other round styles get the
        // dark circular ring, and SQUARE_SUB gets the rounded-square ring. All three take their
        // front-face depth from the rest pose's frameZ.
        if (style == Style.PAPER) {
            renderAluminumMountingRing(pose, consumer, AT_REST.frameZ(), FLANGE_BACK_Z, light, overlay);
        } else if (style.isRound()) {
            renderCircularMountingRing(pose, consumer, AT_REST.frameZ(), light, overlay);
        } else {
            renderMountingRing(pose, consumer, AT_REST.frameZ(), light, overlay);
        }
        // Only ROUND_PHASE_PLUG draws the plug. For that style emitConeAndCap draws a throat seal
        // instead of a dust cap, so exactly one of plug or cap closes the throat.
        if (style.hasPhasePlug()) {
            renderPhasePlug(pose, consumer, AT_REST, light, overlay);
        }
        // Basket and motor appear only with the interior shown. The motor reads the pose only
        // through magnetFrontZ and magnetBackZ, and here it is always called with AT_REST.
        if (interior) {
            if (style.isRound()) {
                renderCircularBasket(pose, consumer, light, overlay);
                renderCompactMotor(pose, consumer, AT_REST, light, overlay);
            } else {
                renderBasket(pose, consumer, light, overlay);
                renderMotor(pose, consumer, AT_REST, light, overlay);
            }
        }
    }

    /**
     * Dynamic counterpart of renderFrontStatic. It places the driver the same way, so the moving
     * parts line up with the static ring emitted there.
     */
    static void renderFrontDynamic(
            Style style,
            float excursion,
            float widthUnits,
            float centerX,
            float centerY,
            float baffleZ,
            boolean interior,
            PoseStack poseStack,
            GeometrySink sink,
            int light,
            int overlay
    ) {
        // The excursion becomes a full pose once. The live geometry and the displacement handed to
        // StaticMesh both come from this same pose.
        WooferKinematics.Pose woofer = WooferKinematics.atExcursion(excursion);
        poseStack.pushPose();
        mountFront(poseStack, widthUnits, centerX, centerY, baffleZ);
        emitMovingAssembly(poseStack, sink, style, woofer, interior, light, overlay);
        poseStack.popPose();
    }

    static void renderRearDynamic(
            Style style,
            float excursion,
            float widthUnits,
            float centerX,
            float centerY,
            float backZ,
            boolean interior,
            PoseStack poseStack,
            GeometrySink sink,
            int light,
            int overlay
    ) {
        // Repeats the mirrored placement of renderRearStatic. The two must change together, or a
        // rear driver's moving parts would drift off its static ring.
        WooferKinematics.Pose woofer = WooferKinematics.atExcursion(excursion);
        float scale = driverScale(widthUnits);
        poseStack.pushPose();
        poseStack.translate(CabinetRenderer.at(centerX), CabinetRenderer.at(centerY), CabinetRenderer.at(backZ));
        poseStack.rotate(Axis.YP.rotationDegrees(180f));
        poseStack.translate(0f, 0f, (-FLANGE_BACK_Z) * scale);
        poseStack.scale(scale, scale, scale);
        emitMovingAssembly(poseStack, sink, style, woofer, interior, light, overlay);
        poseStack.popPose();
    }

    /** Round flange ring: front face, outer and inner side walls, and four screws. */
    static void renderCircularMountingRing(PoseStack.Pose pose, VertexConsumer consumer, float z,
            int light, int overlay) {
        // Uses 36 segments of 10° each. The front face at z spans radii 0.430–0.482 with a -z
        // normal, and the side walls run back to -0.366. Outer wall normals point radially out and
        // bore normals point radially in. They are transformed per vertex through pose, so
        // lighting follows mountFront's scale and the rear 180° turn.
        int segments = 36;
        float back = -0.366f;
        float outerR = 0.482f;
        float innerR = 0.430f;
        Vector3f n0 = new Vector3f();
        Vector3f n1 = new Vector3f();
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (2.0 * Math.PI * i / segments);
            float a1 = (float) (2.0 * Math.PI * (i + 1) / segments);
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            Mesh.emitQuad(pose, consumer,
                    c1 * innerR, s1 * innerR, z,
                    c1 * outerR, s1 * outerR, z,
                    c0 * outerR, s0 * outerR, z,
                    c0 * innerR, s0 * innerR, z,
                    0x2C3138, 255, 0f, 0f, -1f, light, overlay);
            pose.transformNormal(c0, s0, 0f, n0);
            pose.transformNormal(c1, s1, 0f, n1);
            Mesh.addTintedVertex(consumer, pose, c1 * outerR, s1 * outerR, z, 0f, 0f, 0x394048, 255, n1.x(), n1.y(), n1.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c1 * outerR, s1 * outerR, back, 0f, 1f, 0x394048, 255, n1.x(), n1.y(), n1.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c0 * outerR, s0 * outerR, back, 1f, 1f, 0x394048, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c0 * outerR, s0 * outerR, z, 1f, 0f, 0x394048, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            pose.transformNormal(-c0, -s0, 0f, n0);
            pose.transformNormal(-c1, -s1, 0f, n1);
            Mesh.addTintedVertex(consumer, pose, c0 * innerR, s0 * innerR, z, 0f, 0f, 0x1B2025, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c0 * innerR, s0 * innerR, back, 0f, 1f, 0x1B2025, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c1 * innerR, s1 * innerR, back, 1f, 1f, 0x1B2025, 255, n1.x(), n1.y(), n1.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c1 * innerR, s1 * innerR, z, 1f, 0f, 0x1B2025, 255, n1.x(), n1.y(), n1.z(), light, overlay);
        }
        // Places four screws at 45°, 135°, 225° and 315°, half a step off the axes, on radius
        // 0.456, the middle of the 0.430–0.482 face. Each is a 0.015 disc 0.004 in front of the
        // face, with a 0.008 disc another 0.002 further forward drawn over it.
        for (int i = 0; i < 4; i++) {
            float angle = (float) (2.0 * Math.PI * (i + 0.5) / 4.0);
            float sx = Mth.cos(angle) * 0.456f;
            float sy = Mth.sin(angle) * 0.456f;
            Mesh.emitOffsetDisc(pose, consumer, sx, sy, 0.015f, z - 0.004f, 0x565D66, -1f, light, overlay);
            Mesh.emitOffsetDisc(pose, consumer, sx, sy, 0.008f, z - 0.006f, 0x1A1E23, -1f, light, overlay);
        }
    }

    // Phase plug profile: radius and depth per station, from base to tip.
    private static final float[] PLUG_RADII = {0.110f, 0.112f, 0.106f, 0.088f, 0.058f, 0.024f, 0.000f};
    /**
     * Paired index for index with PLUG_RADII, so both arrays must keep the same length. Depth runs
     * from -0.112 at the base to -0.366 at the tip, the ring's back depth, and the final radius of
     * 0 closes the tip to a point.
     */
    private static final float[] PLUG_Z = {-0.112f, -0.252f, -0.296f, -0.328f, -0.350f, -0.362f, -0.366f};

    /** Static phase plug, shaded from base to tip. */
    static void renderPhasePlug(PoseStack.Pose pose, VertexConsumer consumer, WooferKinematics.Pose woofer,
            int light, int overlay) {
        // Normals come from smoothProfileNormals with side 1. At station 0 the span to station 1
        // is dr = 0.002, dz = -0.140, giving a normal of about 0.9999 radial and 0.014 z, i.e.
        // outward. The zero-radius tip gets the axial (0, -1) normal.
        int count = PLUG_RADII.length;
        float[] nr = new float[count];
        float[] nz = new float[count];
        smoothProfileNormals(PLUG_RADII, PLUG_Z, 1f, nr, nz);
        int segments = 24;
        Vector3f n0 = new Vector3f();
        Vector3f n1 = new Vector3f();
        Vector3f n2 = new Vector3f();
        Vector3f n3 = new Vector3f();
        for (int band = 0; band < count - 1; band++) {
            float r0 = PLUG_RADII[band];
            float r1 = PLUG_RADII[band + 1];
            float z0 = PLUG_Z[band];
            float z1 = PLUG_Z[band + 1];
            // Colour is blended per station, not per band. With 7 stations, band 2 runs from t =
            // 2/6 to 3/6, so neighbouring bands share edge colours and no seams show.
            int rgb0 = lerpRgb(PHASE_PLUG_BASE_RGB, PHASE_PLUG_TIP_RGB, band / (float) (count - 1));
            int rgb1 = lerpRgb(PHASE_PLUG_BASE_RGB, PHASE_PLUG_TIP_RGB, (band + 1) / (float) (count - 1));
            // Each band is 24 quads around the axis. Vertices go base-a0, tip-a0, tip-a1, base-a1,
            // and each carries its own revolved normal so the plug shades smoothly.
            for (int i = 0; i < segments; i++) {
                float a0 = (float) (2.0 * Math.PI * i / segments);
                float a1 = (float) (2.0 * Math.PI * (i + 1) / segments);
                float c0 = Mth.cos(a0);
                float s0 = Mth.sin(a0);
                float c1 = Mth.cos(a1);
                float s1 = Mth.sin(a1);
                pose.transformNormal(c0 * nr[band], s0 * nr[band], nz[band], n0);
                pose.transformNormal(c0 * nr[band + 1], s0 * nr[band + 1], nz[band + 1], n1);
                pose.transformNormal(c1 * nr[band + 1], s1 * nr[band + 1], nz[band + 1], n2);
                pose.transformNormal(c1 * nr[band], s1 * nr[band], nz[band], n3);
                Mesh.addTintedVertex(consumer, pose, c0 * r0, s0 * r0, z0, 0f, 1f, rgb0, 255, n0.x(), n0.y(), n0.z(), light, overlay);
                Mesh.addTintedVertex(consumer, pose, c0 * r1, s0 * r1, z1, 0f, 0f, rgb1, 255, n1.x(), n1.y(), n1.z(), light, overlay);
                Mesh.addTintedVertex(consumer, pose, c1 * r1, s1 * r1, z1, 1f, 0f, rgb1, 255, n2.x(), n2.y(), n2.z(), light, overlay);
                Mesh.addTintedVertex(consumer, pose, c1 * r0, s1 * r0, z0, 1f, 1f, rgb0, 255, n3.x(), n3.y(), n3.z(), light, overlay);
            }
        }
    }

    /**
     * Number of segments along each basket spoke; the spoke has one more cross-section ring than
     * this, each with four corners.
     */
    private static final int BASKET_SPOKE_SEGMENTS = 6;
    /**
     * Number of radial bands in the spider. It also sets the finite-difference step in
     * spiderSlope, h = 1/112.
     */
    private static final int SPIDER_RINGS = 56;
    /**
     * Sets the greatest darkening in foldColor: a fully hollow fold is multiplied by 1 - 0.40 =
     * 0.60.
     */
    private static final float SPIDER_TROUGH_SHADE = 0.40f;
    private static final int SPIDER_SEGMENTS = 32;

    /** Four-spoke basket for the round styles. */
    static void renderCircularBasket(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // landingZ is tied to the rest spider's outer depth, so the landing and lugs sit where the
        // spider and leads attach at rest. plateFront repeats renderCompactMotor's top-plate front
        // (magnetFrontZ - 0.025), where the spokes end.
        float landingZ = AT_REST.spiderOuterZ() - 0.002f;
        float plateFront = AT_REST.magnetFrontZ() - 0.025f;
        float z0 = -0.366f;
        // Spokes curve from the flange past the spider landing down to the motor plate.
        float z1 = landingZ - 0.010f;
        float z2 = plateFront + 0.004f;
        // Control radii of each spoke's quadratic curve. It starts at 0.452 behind the flange
        // face, is pulled toward 0.422 near the landing, and ends at 0.288, just inside the 0.3
        // motor plate.
        float r0 = 0.452f;
        float r1 = 0.422f;
        float r2 = 0.28800002f;
        // The four sign pairs put spokes on the diagonals at 45°, 135°, 225° and 315°. (rx, ry) is
        // a unit radial direction because each component is ±√2/2.
        for (int sx : new int[] {-1, 1}) {
            for (int sy : new int[] {-1, 1}) {
                float rx = sx * Mth.SQRT_OF_TWO / 2f;
                float ry = sy * Mth.SQRT_OF_TWO / 2f;
                emitCurvedSpoke(pose, consumer, rx, ry, r0, r1, r2, z0, z1, z2, light, overlay);
            }
        }
        // Back ring, then the outer spider landing.
        Mesh.emitAnnulus(pose, consumer, 0.388f, 0.425f, -0.37f, BASKET_RGB, 1f, light, overlay);
        float landingOuter = 0.429f;
        // The landing is a short cylinder of radius 0.429 that is 0.026 deep, closed front and
        // back by annuli down to 0.402, forming a solid ring.
        Mesh.emitCylinderShell(pose, consumer, landingOuter, landingZ - 0.012f, landingZ + 0.014f, BASKET_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.402f, landingOuter, landingZ - 0.012f, BASKET_RGB, -1f, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.402f, landingOuter, landingZ + 0.014f, BASKET_RGB, 1f, light, overlay);
        // Tinsel terminal lugs on the rim.
        float lugR = 0.42499998f;
        float lugZ = AT_REST.spiderOuterZ() - 0.012f;
        for (float degrees : TINSEL_ANGLES) {
            float a = (float) Math.toRadians(degrees);
            float cx = Mth.cos(a) * lugR;
            float cy = Mth.sin(a) * lugR;
            Mesh.emitBox(pose, consumer, cx - 0.014f, cy - 0.014f, lugZ - 0.008f, cx + 0.014f, cy + 0.014f, lugZ + 0.010f, TERMINAL_RGB, light, overlay);
        }
    }

    /** Compact motor for the round styles: top plate, ferrite, back plate, boot and pole. */
    static void renderCompactMotor(PoseStack.Pose pose, VertexConsumer consumer, WooferKinematics.Pose woofer,
            int light, int overlay) {
        // The stack runs along +z from topFront: top plate 0.055, ferrite 0.088, back plate 0.028,
        // then 0.016 of boot. Example with magnetFrontZ = m: top plate m-0.025 to m+0.030, ferrite
        // to m+0.118, back plate to m+0.146, rear at m+0.162.
        float plate = MID_PLATE_RADIUS;
        float magnet = MID_MAGNET_RADIUS;
        float topFront = woofer.magnetFrontZ() - 0.025f;
        float topBack = woofer.magnetFrontZ() + 0.030f;
        float backPlateFront = topBack + 0.088f;
        float backPlateBack = backPlateFront + 0.028f;
        float rear = backPlateBack + 0.016f;
        Mesh.emitCylinderShell(pose, consumer, plate, topFront, topBack, PLATE_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.150f, plate, topFront, PLATE_RGB, -1f, light, overlay);
        // Draws the inner wall of the top plate's 0.150 bore. The 0.112 pole and the 0.125–0.138
        // former and coil of renderRigidMechanism sit inside this gap.
        Mesh.emitCylinderShell(pose, consumer, 0.150f, topFront, topBack, 0x23272C, light, overlay);
        Mesh.emitAnnulus(pose, consumer, magnet, plate, topBack, PLATE_RGB, 1f, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, magnet, topBack, backPlateFront, FERRITE_RGB, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, plate, backPlateFront, backPlateBack, PLATE_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, magnet, plate, backPlateFront, PLATE_RGB, -1f, light, overlay);
        // The boot is 0.024 narrower than the plate, and its shell starts 0.003 inside the back
        // plate so the joint shows no gap. The 0.055 disc recessed 0.028 at the rear forms a dark
        // vent.
        float boot = plate - 0.024f;
        Mesh.emitAnnulus(pose, consumer, boot, plate, backPlateBack, PLATE_RGB, 1f, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, boot, backPlateBack - 0.003f, rear, BOOT_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.055f, boot, rear, BOOT_RGB, 1f, light, overlay);
        Mesh.emitOffsetCylinderShell(pose, consumer, 0f, 0f, 0.055f, rear - 0.028f, rear, 0x050607, light, overlay);
        Mesh.emitOffsetDisc(pose, consumer, 0f, 0f, 0.055f, rear - 0.028f, 0x050607, 1f, light, overlay);
        // The pole sticks out 0.008 in front of the top plate. Its face is an annulus down to
        // 0.045, and a dark disc 0.030 deep with a matching shell forms its bore.
        float poleFront = topFront - 0.008f;
        Mesh.emitCylinderShell(pose, consumer, 0.112f, poleFront, topBack, 0x626A73, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.045f, 0.112f, poleFront, 0x626A73, -1f, light, overlay);
        Mesh.emitOffsetDisc(pose, consumer, 0f, 0f, 0.045f, poleFront + 0.030f, 0x050607, -1f, light, overlay);
        Mesh.emitOffsetCylinderShell(pose, consumer, 0f, 0f, 0.045f, poleFront, poleFront + 0.030f, 0x050607, light, overlay);
    }

    /** Rounded-square steel ring: front face, outer and inner side walls, and screw heads. */
    static void renderMountingRing(PoseStack.Pose pose, VertexConsumer consumer, float z, int light, int overlay) {
        // Uses 32 angular steps. Outer (0.482) and inner (0.430) edges are sampled at the same
        // angles a0 and a1, so the face quad and both wall quads of each step share edges with
        // their neighbours.
        int segments = 32;
        float back = -0.366f;
        float outerHalf = 0.482f;
        float[] sideNormal = new float[2];
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (2.0 * Math.PI * i / segments);
            float a1 = (float) (2.0 * Math.PI * (i + 1) / segments);
            Mesh.Point2 outer0 = Mesh.roundedPoint(a0, outerHalf);
            Mesh.Point2 outer1 = Mesh.roundedPoint(a1, outerHalf);
            Mesh.Point2 inner0 = Mesh.roundedPoint(a0, 0.430f);
            Mesh.Point2 inner1 = Mesh.roundedPoint(a1, 0.430f);
            // Use the arc midpoint, not a corner, so each side wall stays continuously radial.
            Mesh.Point2 mid = Mesh.unitRoundedPoint((a0 + a1) * 0.5f);
            WooferKinematics.outlineNormal(mid.x(), mid.y(), 1f, sideNormal);
            Mesh.emitQuad(pose, consumer,
                    inner1.x(), inner1.y(), z,
                    outer1.x(), outer1.y(), z,
                    outer0.x(), outer0.y(), z,
                    inner0.x(), inner0.y(), z,
                    0x30363D, 255, 0f, 0f, -1f, light, overlay);
            // The outer wall runs from the face back to -0.366 with the side normal. The inner
            // wall lists its vertices in reverse and negates the normal, so it faces into the
            // opening.
            Mesh.emitQuad(pose, consumer,
                    outer0.x(), outer0.y(), z,
                    outer0.x(), outer0.y(), back,
                    outer1.x(), outer1.y(), back,
                    outer1.x(), outer1.y(), z,
                    0x3B424A, 255, sideNormal[0], sideNormal[1], 0f, light, overlay);
            Mesh.emitQuad(pose, consumer,
                    inner1.x(), inner1.y(), z,
                    inner1.x(), inner1.y(), back,
                    inner0.x(), inner0.y(), back,
                    inner0.x(), inner0.y(), z,
                    0x1E2328, 255, -sideNormal[0], -sideNormal[1], 0f, light, overlay);
        }
        // Places eight screws at 22.5° + k·45° on the 0.458 rounded outline. Each head is a shell
        // from z-0.010 to z-0.002, capped by a disc at z-0.011, just in front of the shell's
        // forward end.
        for (int i = 0; i < 8; i++) {
            float angle = (float) (2.0 * Math.PI * (i + 0.5) / 8.0);
            Mesh.Point2 screw = Mesh.roundedPoint(angle, 0.458f);
            Mesh.emitOffsetCylinderShell(pose, consumer, screw.x(), screw.y(), 0.014f, z - 0.010f, z - 0.002f, 0x8B949E, light, overlay);
            Mesh.emitOffsetDisc(pose, consumer, screw.x(), screw.y(), 0.014f, z - 0.011f, 0x1C2025, -1f, light, overlay);
        }
    }

    /** Square-sub basket: four curved spokes from the flange down to the magnet front. */
    static void renderBasket(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        // Same layout as renderCircularBasket, but the spoke path runs from 0.502 to 0.348, ending
        // just inside renderMotor's 0.36 plate. It also uses a rounded-square back ring and a
        // 0.030-deep landing.
        float landingZ = AT_REST.spiderOuterZ() - 0.002f;
        float plateFront = AT_REST.magnetFrontZ() - 0.025f;
        float z0 = -0.366f;
        // Spokes curve from the flange past the spider landing down to the motor plate.
        float z1 = landingZ - 0.010f;
        float z2 = plateFront + 0.004f;
        float r0 = 0.502f;
        float r1 = 0.458f;
        float r2 = 0.34800002f;
        for (int sx : new int[] {-1, 1}) {
            for (int sy : new int[] {-1, 1}) {
                float rx = sx * Mth.SQRT_OF_TWO / 2f;
                float ry = sy * Mth.SQRT_OF_TWO / 2f;
                emitCurvedSpoke(pose, consumer, rx, ry, r0, r1, r2, z0, z1, z2, light, overlay);
            }
        }
        // Back ring on the basket, then the landing for the outer spider.
        Mesh.renderRoundedAnnulus(
                pose, consumer, 0.382f, BASKET_RIM_OUTER, -0.37f, BASKET_RGB, 1f, light, overlay
        );
        float landingOuter = 0.433f;
        Mesh.emitCylinderShell(pose, consumer, landingOuter, landingZ - 0.014f, landingZ + 0.016f, BASKET_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.402f, landingOuter, landingZ - 0.014f, BASKET_RGB, -1f, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.402f, landingOuter, landingZ + 0.016f, BASKET_RGB, 1f, light, overlay);
        // Terminal lugs share the tinsel lead angles so leads and lugs line up.
        float lugR = 0.427f;
        float lugZ = AT_REST.spiderOuterZ() - 0.012f;
        for (float degrees : TINSEL_ANGLES) {
            float a = (float) Math.toRadians(degrees);
            float cx = Mth.cos(a) * lugR;
            float cy = Mth.sin(a) * lugR;
            Mesh.emitBox(pose, consumer, cx - 0.016f, cy - 0.016f, lugZ - 0.008f, cx + 0.016f, cy + 0.016f, lugZ + 0.012f, TERMINAL_RGB, light, overlay);
        }
    }

    /** Basket spoke swept along a quadratic curve with a tapering rectangular section. */
    private static void emitCurvedSpoke(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float rx,
            float ry,
            float r0,
            float r1,
            float r2,
            float z0,
            float z1,
            float z2,
            int light,
            int overlay
    ) {
        // (tx, ty) is (rx, ry) turned 90° in the xy plane, the spoke's sideways direction. For rx
        // = ry = √2/2 it is (-√2/2, √2/2).
        float tx = -ry;
        float ty = rx;
        float[][][] rings = new float[BASKET_SPOKE_SEGMENTS + 1][][];
        float[] radii = new float[BASKET_SPOKE_SEGMENTS + 1];
        float[] depths = new float[BASKET_SPOKE_SEGMENTS + 1];
        // The spoke follows a quadratic Bézier in (radius, depth): t = 0 is (r0, z0), t = 1 is
        // (r2, z2), and (r1, z1) only pulls the curve. For the square basket, t = 0.5 gives r =
        // 0.25·0.502 + 0.5·0.458 + 0.25·0.348 = 0.4415. The section narrows sideways (0.088 to
        // 0.058) while thickening radially (0.030 to 0.034).
        for (int i = 0; i <= BASKET_SPOKE_SEGMENTS; i++) {
            float t = i / (float) BASKET_SPOKE_SEGMENTS;
            float mt = 1f - t;
            float r = mt * mt * r0 + 2f * mt * t * r1 + t * t * r2;
            float z = mt * mt * z0 + 2f * mt * t * z1 + t * t * z2;
            radii[i] = r;
            depths[i] = z;
            float tangentHalf = Mth.lerp(t, 0.088f, 0.058f);
            float radialHalf = Mth.lerp(t, 0.030f, 0.034f);
            // The faces below join corners in index order 0-1, 1-2, 2-3 and 3-0, so every ring
            // must list its corners in the same order.
            rings[i] = Mesh.beamCorners(rx * r, ry * r, z, tangentHalf, radialHalf, tx, ty, rx, ry);
        }
        // Profile normals of the curve, used on the front and back faces.
        float[] ringNr = new float[BASKET_SPOKE_SEGMENTS + 1];
        float[] ringNz = new float[BASKET_SPOKE_SEGMENTS + 1];
        // End stations use one-sided differences, with indices clamped to 0 and
        // BASKET_SPOKE_SEGMENTS. The normal (dz, -dr)/len lies in the spoke's radial plane and is
        // perpendicular to the curve.
        for (int i = 0; i <= BASKET_SPOKE_SEGMENTS; i++) {
            int aIdx = Math.max(0, i - 1);
            int bIdx = Math.min(BASKET_SPOKE_SEGMENTS, i + 1);
            float dr = radii[bIdx] - radii[aIdx];
            float dz = depths[bIdx] - depths[aIdx];
            float len = Mth.sqrt(dr * dr + dz * dz);
            ringNr[i] = dz / len;
            ringNz[i] = -dr / len;
        }

        Vector3f nA = new Vector3f();
        Vector3f nB = new Vector3f();
        // Each segment emits four side faces. The 0-1 and 2-3 faces get smoothly varying profile
        // normals (negated on the opposite face), while the 1-2 and 3-0 faces are flat with -t and
        // +t normals.
        for (int i = 0; i < BASKET_SPOKE_SEGMENTS; i++) {
            float[][] a = rings[i];
            float[][] b = rings[i + 1];

            pose.transformNormal(rx * ringNr[i], ry * ringNr[i], ringNz[i], nA);
            pose.transformNormal(rx * ringNr[i + 1], ry * ringNr[i + 1], ringNz[i + 1], nB);
            emitSmoothSpokeQuad(pose, consumer, a[0], b[0], b[1], a[1], nA, nB, light, overlay);
            Mesh.emitQuad(pose, consumer,
                    a[1][0], a[1][1], a[1][2], b[1][0], b[1][1], b[1][2], b[2][0], b[2][1], b[2][2], a[2][0], a[2][1], a[2][2],
                    BASKET_RGB, 255, -tx, -ty, 0f, light, overlay);
            pose.transformNormal(-rx * ringNr[i], -ry * ringNr[i], -ringNz[i], nA);
            pose.transformNormal(-rx * ringNr[i + 1], -ry * ringNr[i + 1], -ringNz[i + 1], nB);
            emitSmoothSpokeQuad(pose, consumer, a[2], b[2], b[3], a[3], nA, nB, light, overlay);
            Mesh.emitQuad(pose, consumer,
                    a[3][0], a[3][1], a[3][2], b[3][0], b[3][1], b[3][2], b[0][0], b[0][1], b[0][2], a[0][0], a[0][1], a[0][2],
                    BASKET_RGB, 255, tx, ty, 0f, light, overlay);
        }
        // End caps: the flange end faces -z and the motor end +z. The front cap lists its corners
        // in reverse so the two caps wind in opposite directions.
        float[][] front = rings[0];
        Mesh.emitQuad(pose, consumer,
                front[3][0], front[3][1], front[3][2], front[2][0], front[2][1], front[2][2],
                front[1][0], front[1][1], front[1][2], front[0][0], front[0][1], front[0][2],
                BASKET_RGB, 255, 0f, 0f, -1f, light, overlay);
        float[][] back = rings[BASKET_SPOKE_SEGMENTS];
        Mesh.emitQuad(pose, consumer,
                back[0][0], back[0][1], back[0][2], back[1][0], back[1][1], back[1][2],
                back[2][0], back[2][1], back[2][2], back[3][0], back[3][1], back[3][2],
                BASKET_RGB, 255, 0f, 0f, 1f, light, overlay);
    }

    /** Spoke face with normals taken from the two ring stations it spans. */
    private static void emitSmoothSpokeQuad(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            float[] p0,
            float[] p1,
            float[] p2,
            float[] p3,
            Vector3f nA,
            Vector3f nB,
            int light,
            int overlay
    ) {
        // p0 and p3 lie on the earlier station and take nA, while p1 and p2 lie on the later one
        // and take nB, so shading blends along the spoke.
        Mesh.addTintedVertex(consumer, pose, p0[0], p0[1], p0[2], 0f, 0f, BASKET_RGB, 255, nA.x(), nA.y(), nA.z(), light, overlay);
        Mesh.addTintedVertex(consumer, pose, p1[0], p1[1], p1[2], 0f, 1f, BASKET_RGB, 255, nB.x(), nB.y(), nB.z(), light, overlay);
        Mesh.addTintedVertex(consumer, pose, p2[0], p2[1], p2[2], 1f, 1f, BASKET_RGB, 255, nB.x(), nB.y(), nB.z(), light, overlay);
        Mesh.addTintedVertex(consumer, pose, p3[0], p3[1], p3[2], 1f, 0f, BASKET_RGB, 255, nA.x(), nA.y(), nA.z(), light, overlay);
    }

    /** Square-sub motor: top plate, two ferrite rings with a spacer, back plate, boot, badge and pole. */
    static void renderMotor(PoseStack.Pose pose, VertexConsumer consumer, WooferKinematics.Pose woofer,
            int light, int overlay) {
        // The stack runs from topFront: top plate 0.055, ferrite 0.090, spacer 0.025, ferrite
        // 0.090, back plate 0.030. Unlike the compact motor, rear comes from woofer.magnetBackZ,
        // so the boot's length depends on how far that lies behind backPlateBack.
        float plate = 0.36f;
        float magnet = 0.345f;
        float topFront = woofer.magnetFrontZ() - 0.025f;
        float topBack = woofer.magnetFrontZ() + 0.030f;
        float rear = woofer.magnetBackZ();
        Mesh.emitCylinderShell(pose, consumer, plate, topFront, topBack, PLATE_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.150f, plate, topFront, PLATE_RGB, -1f, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, 0.150f, topFront, topBack, 0x23272C, light, overlay);
        Mesh.emitAnnulus(pose, consumer, magnet, plate, topBack, PLATE_RGB, 1f, light, overlay);
        float spacerFront = topBack + 0.090f;
        float spacerBack = spacerFront + 0.025f;
        float backPlateFront = spacerBack + 0.090f;
        float backPlateBack = backPlateFront + 0.030f;
        Mesh.emitCylinderShell(pose, consumer, magnet, topBack, spacerFront, FERRITE_RGB, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, plate, spacerFront, spacerBack, PLATE_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, magnet, plate, spacerFront, PLATE_RGB, -1f, light, overlay);
        Mesh.emitAnnulus(pose, consumer, magnet, plate, spacerBack, PLATE_RGB, 1f, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, magnet, spacerBack, backPlateFront, FERRITE_RGB, light, overlay);
        Mesh.emitCylinderShell(pose, consumer, plate, backPlateFront, backPlateBack, PLATE_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, magnet, plate, backPlateFront, PLATE_RGB, -1f, light, overlay);
        float boot = plate - 0.030f;
        Mesh.emitAnnulus(pose, consumer, boot, plate, backPlateBack, PLATE_RGB, 1f, light, overlay);
        // The boot shell overlaps the back plate by 0.004. The vent has radius 0.070 and is 0.040
        // deep. The badge ring spans 0.200–0.235 and sits 0.002 behind the rear face, so it does
        // not share a plane with the boot's rear annulus.
        Mesh.emitCylinderShell(pose, consumer, boot, backPlateBack - 0.004f, rear, BOOT_RGB, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.070f, boot, rear, BOOT_RGB, 1f, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.200f, 0.235f, rear + 0.002f, BADGE_RGB, 1f, light, overlay);
        Mesh.emitOffsetCylinderShell(pose, consumer, 0f, 0f, 0.070f, rear - 0.040f, rear, 0x050607, light, overlay);
        Mesh.emitOffsetDisc(pose, consumer, 0f, 0f, 0.070f, rear - 0.040f, 0x050607, 1f, light, overlay);
        float poleFront = topFront - 0.008f;
        Mesh.emitCylinderShell(pose, consumer, 0.112f, poleFront, topBack, 0x626A73, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.045f, 0.112f, poleFront, 0x626A73, -1f, light, overlay);
        Mesh.emitOffsetDisc(pose, consumer, 0f, 0f, 0.045f, poleFront + 0.030f, 0x050607, -1f, light, overlay);
        Mesh.emitOffsetCylinderShell(pose, consumer, 0f, 0f, 0.045f, poleFront, poleFront + 0.030f, 0x050607, light, overlay);
    }

    /**
     * Identifies the rest geometry passed to StaticMesh.renderDisplaced. Its fields are the rest
     * emitter's inputs other than light, which is passed next to it. Any new parameter that
     * changes the rest mesh belongs in this key.
     */
    private record AssemblyKey(Style style, boolean interior, int overlay) {}

    /** Moving parts: a weighted rest mesh and the live pose, handed to the shared displaced mesh. */
    private static void emitMovingAssembly(
            PoseStack poseStack,
            GeometrySink sink,
            Style style,
            WooferKinematics.Pose woofer,
            boolean interior,
            int light,
            int overlay
    ) {
        // whole is computed once and feeds both emitters, so rest and live geometry are lit alike.
        // The first lambda emits the AT_REST assembly with weighted = true, the second the current
        // pose unweighted, and the pose's displacement goes along with them.
        int whole = PackedLight.whole(light);
        StaticMesh.shared().renderDisplaced(
                new AssemblyKey(style, interior, overlay), whole, woofer.displacement(), poseStack, sink,
                (scratch, rest) -> emitAssembly(rest, style, AT_REST, interior, true, whole, overlay),
                (scratch, live) -> emitAssembly(live, style, woofer, interior, false, whole, overlay)
        );
    }

    private static void emitAssembly(
            GeometrySink sink,
            Style style,
            WooferKinematics.Pose woofer,
            boolean interior,
            boolean weighted,
            int light,
            int overlay
    ) {
        // Weighted rest geometry uses the spider render type over the block atlas, while live
        // geometry uses CUTOUT.
        RenderType type = weighted ? SoundstageRenderTypes.spider(TextureAtlas.LOCATION_BLOCKS) : AtlasSprites.CUTOUT;
        if (style == Style.PAPER) {
            sink.emit(type, AtlasSprites.white((pose, consumer) -> emitPaperAssembly(
                    pose, consumer, woofer, interior, weighted, light, overlay
            )));
            return;
        }
        // The diaphragm is the only part drawn with a cone sprite. SQUARE_SUB uses cone,
        // ROUND_STUDIO uses studioCone, and ROUND_MID and ROUND_PHASE_PLUG fall through to
        // midCone; PAPER has already returned.
        GeometrySink.Emitter diaphragm = (pose, consumer) -> renderWooferDiaphragm(
                pose, consumer, style, woofer, weighted, light, overlay
        );
        GeometrySink.Emitter emitter = switch (style) {
            case SQUARE_SUB -> AtlasSprites.cone(diaphragm);
            case ROUND_STUDIO -> AtlasSprites.studioCone(diaphragm);
            default -> AtlasSprites.midCone(diaphragm);
        };
        sink.emit(type, emitter);
        sink.emit(type, AtlasSprites.white((pose, consumer) -> {
            // sealed is the inverse of interior. With the interior hidden only the back of the
            // surround is drawn; with it shown, the cone back, spider, coil and leads follow.
            renderWooferBacking(pose, consumer, style, woofer, !interior, weighted, light, overlay);
            if (interior) {
                renderSpider(pose, consumer, woofer, weighted, light, overlay);
                renderRigidMechanism(pose, consumer, woofer, weighted, light, overlay);
                renderTinselLeads(pose, consumer, woofer, weighted, light, overlay);
            }
        }));
    }

    /** Former and banded voice coil, plus the moving joints, all rigid with the cone. */
    private static void renderRigidMechanism(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            WooferKinematics.Pose woofer,
            boolean weighted,
            int light,
            int overlay
    ) {
        // Every piece here moves rigidly with the cone. In the weighted pass all vertices
        // therefore carry weightOverlay(1f), and in the live pass they keep the caller's overlay.
        int ov = weighted ? Mesh.weightOverlay(1f) : overlay;
        Mesh.emitCylinderShell(pose, consumer, 0.125f, woofer.formerFrontZ(), woofer.formerBackZ(), 0x22262B, light, ov);
        int bands = 4;
        // The coil is four bands alternating light and dark copper between coilFrontZ and
        // coilBackZ; band 1 spans 25%–50% of that depth. Annuli at both ends close the 0.125–0.138
        // wall.
        for (int i = 0; i < bands; i++) {
            float z0 = Mth.lerp(i / (float) bands, woofer.coilFrontZ(), woofer.coilBackZ());
            float z1 = Mth.lerp((i + 1) / (float) bands, woofer.coilFrontZ(), woofer.coilBackZ());
            int bandRgb = (i & 1) == 0 ? COPPER_LIGHT_RGB : COPPER_DARK_RGB;
            Mesh.emitCylinderShell(pose, consumer, 0.138f, z0, z1, bandRgb, light, ov);
        }
        Mesh.emitAnnulus(pose, consumer, 0.125f, 0.138f, woofer.coilFrontZ(), COPPER_LIGHT_RGB, -1f, light, ov);
        Mesh.emitAnnulus(pose, consumer, 0.125f, 0.138f, woofer.coilBackZ(), COPPER_DARK_RGB, 1f, light, ov);
        renderMovingJoints(pose, consumer, woofer, light, ov);
    }

    private static float spiderDepth(WooferKinematics.Pose woofer, float t) {
        // t is clamped so spiderSlope's probes stay in 0..1. Depth is the straight line from
        // spiderInnerZ to spiderOuterZ plus 7 sine ripples of amplitude 0.017, scaled by sqrt(sin
        // πt), which is 0 at both ends. Example: at t = 1/28 the ripple is 1, the envelope ≈
        // 0.335, and the offset ≈ 0.0057.
        t = Mth.clamp(t, 0f, 1f);
        float ripple = Mth.sin(t * Mth.PI * 2f * 7f);
        float envelope = Mth.sqrt(Mth.sin(t * Mth.PI));
        return Mth.lerp(t, woofer.spiderInnerZ(), woofer.spiderOuterZ())
                + ripple * 0.017f * envelope;
    }

    private static float spiderSlope(WooferKinematics.Pose woofer, float t) {
        // Central difference with step h = 1/112, one-sided at the ends. Dividing by (t1 -
        // t0)·0.282 converts t to radius, because renderSpider maps t onto 0.133–0.415, a span of
        // 0.282, so the result is dz/dr. If those radii change, 0.282 must change with them.
        float h = 1f / (SPIDER_RINGS * 2f);
        float t0 = Math.max(0f, t - h);
        float t1 = Math.min(1f, t + h);
        return (spiderDepth(woofer, t1) - spiderDepth(woofer, t0))
                / ((t1 - t0) * 0.282f);
    }

    private static int lerpRgb(int a, int b, float t) {
        // Blends each channel linearly and rounds. Callers keep t in 0..1, which keeps each
        // channel within 0–255. Example: 0x000000 and 0xFFFFFF at t = 0.5 give 0x808080, since
        // 127.5 rounds to 128.
        int r = Math.round(Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int g = Math.round(Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bl = Math.round(Mth.lerp(t, a & 0xFF, b & 0xFF));
        return (r << 16) | (g << 8) | bl;
    }

    /** Corrugated spider: continuous crest/trough bands on both faces. */
    static void renderSpider(PoseStack.Pose pose, VertexConsumer consumer, WooferKinematics.Pose woofer,
            boolean weighted, int light, int overlay) {
        float[] radii = new float[SPIDER_RINGS + 1];
        float[] depths = new float[SPIDER_RINGS + 1];
        float[] slopes = new float[SPIDER_RINGS + 1];
        int[] frontColors = new int[SPIDER_RINGS + 1];
        int[] backColors = new int[SPIDER_RINGS + 1];
        int[] overlays = new int[SPIDER_RINGS + 1];
        // Each station gets a radius linear in t, a depth from spiderDepth, a slope from
        // spiderSlope and a colour per face. The back face uses -wave, so a crest seen from the
        // front reads as a trough from behind. Weighted overlays fall from 1 at the coil to 0 at
        // the basket edge.
        for (int i = 0; i <= SPIDER_RINGS; i++) {
            float t = i / (float) SPIDER_RINGS;
            radii[i] = Mth.lerp(t, 0.133f, 0.415f);
            depths[i] = spiderDepth(woofer, t);
            slopes[i] = spiderSlope(woofer, t);
            float wave = Mth.sin(t * Mth.PI * 2f * 7f);
            float envelope = Mth.sqrt(Mth.sin(t * Mth.PI));
            frontColors[i] = foldColor(wave, envelope);
            backColors[i] = foldColor(-wave, envelope);
            overlays[i] = weighted ? (Mesh.weightOverlay(1f - t) | 0x10000) : overlay;
        }
        // Draws two passes of one profile: the front with side 1 and no offset, and the back
        // shifted 0.004 deeper with side -1 so its normals point the other way.
        Mesh.emitRevolvedSurface(
                pose, consumer, radii, depths, slopes, 0f, 1f, SPIDER_SEGMENTS, SPIDER_CREST_RGB, frontColors, light, overlays
        );
        Mesh.emitRevolvedSurface(
                pose, consumer, radii, depths, slopes, 0.004f, -1f, SPIDER_SEGMENTS, SPIDER_TROUGH_RGB, backColors, light, overlays
        );
    }

    private static int foldColor(float depth, float envelope) {
        // Depth in [-1, 1] maps to t = 0.5 + 0.5·depth, so -1 gives the crest colour and +1 the
        // trough colour. Only positive depth darkens: shade = 1 - 0.40·(depth·envelope)². Depth 1
        // with envelope 1 scales each channel by 0.6, and the envelope fades this toward the
        // spider's ends.
        int rgb = lerpRgb(SPIDER_CREST_RGB, SPIDER_TROUGH_RGB, 0.5f + 0.5f * depth);
        float hollow = Math.max(0f, depth) * envelope;
        float shade = 1f - SPIDER_TROUGH_SHADE * hollow * hollow;
        int r = Math.round(((rgb >> 16) & 0xFF) * shade);
        int g = Math.round(((rgb >> 8) & 0xFF) * shade);
        int b = Math.round((rgb & 0xFF) * shade);
        return (r << 16) | (g << 8) | b;
    }

    /** Spider collar on the former and the joint between cone throat and former. */
    static void renderMovingJoints(PoseStack.Pose pose, VertexConsumer consumer, WooferKinematics.Pose woofer,
            int light, int overlay) {
        // The collar has radius 0.145 around the 0.125 former, is 0.028 deep and is centred on
        // spiderInnerZ, where the spider's inner edge (radius 0.133) meets it. The last surface
        // bridges the cone throat (0.130, just behind coneInnerZ) to the former (0.125) near its
        // front.
        float collar = 0.145f;
        Mesh.emitCylinderShell(pose, consumer, collar, woofer.spiderInnerZ() - 0.014f, woofer.spiderInnerZ() + 0.014f, 0x35261C, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.125f, collar, woofer.spiderInnerZ() - 0.014f, 0x5B3B25, -1f, light, overlay);
        Mesh.emitAnnulus(pose, consumer, 0.125f, collar, woofer.spiderInnerZ() + 0.014f, 0x35261C, 1f, light, overlay);
        Mesh.emitCircularSurface(pose, consumer, new float[] {0.130f, 0.125f}, new float[] {woofer.coneInnerZ() + 0.008f, woofer.formerFrontZ() + 0.012f}, 0x252A2E, 255, light, overlay);
    }

    // Angles of the two tinsel leads, shared with the basket terminal lugs.
    private static final float[] TINSEL_ANGLES = {-62f, -118f};
    /**
     * Number of straight pieces in each lead.
     */
    private static final int TINSEL_SEGMENTS = 8;
    /**
     * Number of bands across the surround profile, shared by emitSurround and surroundRestRadii,
     * whose arrays must line up index for index.
     */
    private static final int SURROUND_RINGS = 8;

    /** Two tinsel leads running from the coil collar out to the basket terminals. */
    static void renderTinselLeads(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            WooferKinematics.Pose woofer,
            boolean weighted,
            int light,
            int overlay
    ) {
        // Leads run from radius 0.142, just outside the 0.138 coil, to 0.427, the square basket's
        // lug radius. In depth they go from just in front of the spider's inner edge to the lug
        // depth.
        float inner = 0.14199999f;
        float outer = 0.427f;
        float startZ = woofer.spiderInnerZ() - 0.010f;
        float endZ = woofer.spiderOuterZ() - 0.012f;
        for (float degrees : TINSEL_ANGLES) {
            float a = (float) Math.toRadians(degrees);
            float cx = Mth.cos(a);
            float sy = Mth.sin(a);
            for (int i = 0; i < TINSEL_SEGMENTS; i++) {
                float t0 = i / (float) TINSEL_SEGMENTS;
                float t1 = (i + 1) / (float) TINSEL_SEGMENTS;
                float r0 = Mth.lerp(t0, inner, outer);
                float r1 = Mth.lerp(t1, inner, outer);
                // Each lead bows in a half-sine arc between its ends.
                float z0 = Mth.lerp(t0, startZ, endZ) - 0.022f * Mth.sin(t0 * Mth.PI);
                float z1 = Mth.lerp(t1, startZ, endZ) - 0.022f * Mth.sin(t1 * Mth.PI);
                // Weight falls linearly from 1 at the coil end to 0 at the lug end, so each lead
                // bends rather than moving whole. The half-sine puts the midpoint (t = 0.5) 0.022
                // in front of the straight line.
                int ov0 = weighted ? Mesh.weightOverlay(1f - t0) : overlay;
                int ov1 = weighted ? Mesh.weightOverlay(1f - t1) : overlay;
                Mesh.emitTaperedBeam(
                        pose, consumer, cx * r0, sy * r0, z0, 0.005f, 0.004f,
                        cx * r1, sy * r1, z1, 0.005f, 0.004f,
                        cx, sy, TINSEL_RGB, light, ov0, ov1
                );
            }
        }
    }

    /** Unit diaphragm outline with outward normals and per-point surround rib depth and tilt. */
    private record Outline(
            int segments,
            float[] x,
            float[] y,
            float[] nx,
            float[] ny,
            float[] ribZ,
            float[] ribTilt
    ) {}

    /**
     * MAIN_OUTLINE has 4·(1 + 31) = 128 segments: per quarter, one point on the straight side and
     * 31 on the corner arc. ROUND_OUTLINE has 36.
     */
    private static final Outline MAIN_OUTLINE = buildOutline(1, 30);
    private static final Outline ROUND_OUTLINE = buildCircularOutline(36);

    /**
     * Samples the unit circle segments + 1 times, the last point repeating the first. On a unit
     * circle the outward normal equals the position, so the same arrays serve as nx and ny. The
     * rib arrays stay zero.
     */
    private static Outline buildCircularOutline(int segments) {
        float[] xs = new float[segments + 1];
        float[] ys = new float[segments + 1];
        float[] ribZs = new float[segments + 1];
        float[] ribTilts = new float[segments + 1];
        for (int i = 0; i <= segments; i++) {
            float a = (float) (2.0 * Math.PI * i / segments);
            xs[i] = Mth.cos(a);
            ys[i] = Mth.sin(a);
        }
        return new Outline(segments, xs, ys, xs, ys, ribZs, ribTilts);
    }

    /**
     * Radii of the surround at rest. emitSurround passes them as textureRadii, so surround UVs
     * stay fixed to the rest shape while the live radii move. This must come after AT_REST because
     * static initialisers run in textual order.
     */
    private static final float[] SURROUND_TEXTURE_RADII = surroundRestRadii();

    /**
     * Example for (1, 30): quarter 0 stores (1, 0), then a 0.24 arc about (0.76, 0.76) from (1,
     * 0.76) to (0.76, 1). The third loop adds nothing when straightHalfSegments is 1, and each
     * straight side is a single segment. Quarters 1–3 are rotated copies, and the last slot
     * repeats point 0.
     */
    private static Outline buildOutline(int straightHalfSegments, int cornerSegments) {
        int perQuarter = straightHalfSegments + cornerSegments + straightHalfSegments;
        int total = perQuarter * 4;
        float[] xs = new float[total + 1];
        float[] ys = new float[total + 1];
        float[] nxs = new float[total + 1];
        float[] nys = new float[total + 1];
        float[] ribZs = new float[total + 1];
        float[] ribTilts = new float[total + 1];
        float straight = 0.76f;
        float corner = 1f - straight;
        float[] normal = new float[2];
        int idx = 0;
        for (int q = 0; q < 4; q++) {
            for (int i = 0; i < straightHalfSegments; i++) {
                float frac = i / (float) straightHalfSegments;
                storeOutlinePoint(xs, ys, nxs, nys, ribZs, ribTilts, idx++, q, 1f, frac * straight, -1f, normal);
            }
            for (int i = 0; i <= cornerSegments; i++) {
                float u = i / (float) cornerSegments;
                float a = u * Mth.HALF_PI;
                storeOutlinePoint(
                        xs, ys, nxs, nys, ribZs, ribTilts, idx++, q,
                        straight + Mth.cos(a) * corner,
                        straight + Mth.sin(a) * corner,
                        u, normal
                );
            }
            for (int i = 1; i < straightHalfSegments; i++) {
                float frac = i / (float) straightHalfSegments;
                storeOutlinePoint(xs, ys, nxs, nys, ribZs, ribTilts, idx++, q, (1f - frac) * straight, 1f, -1f, normal);
            }
        }
        xs[total] = xs[0];
        ys[total] = ys[0];
        nxs[total] = nxs[0];
        nys[total] = nys[0];
        ribZs[total] = ribZs[0];
        ribTilts[total] = ribTilts[0];
        return new Outline(total, xs, ys, nxs, nys, ribZs, ribTilts);
    }

    /**
     * Rotates (x, y) counter-clockwise by 90° quarter times via (x, y) → (-y, x), e.g. (1, 0)
     * becomes (0, 1) for quarter 1. Straight points pass cornerU = -1 and keep zero rib depth and
     * tilt.
     */
    private static void storeOutlinePoint(
            float[] xs,
            float[] ys,
            float[] nxs,
            float[] nys,
            float[] ribZs,
            float[] ribTilts,
            int idx,
            int quarter,
            float x,
            float y,
            float cornerU,
            float[] normal
    ) {
        for (int r = 0; r < quarter; r++) {
            float swap = x;
            x = -y;
            y = swap;
        }
        xs[idx] = x;
        ys[idx] = y;
        WooferKinematics.outlineNormal(x, y, 1f, normal);
        nxs[idx] = normal[0];
        nys[idx] = normal[1];
        // Corner points get ribs: wave = ½(1 - cos 10πu) gives five ripples across the corner, and
        // env = sin πu fades them to 0 at both ends, so ribs meet the straight sides flat. ribZ
        // reaches at most 0.0085 toward -z.
        if (cornerU >= 0f) {
            float env = Mth.sin(cornerU * Mth.PI);
            float phase = cornerU * 10f * Mth.PI;
            float wave = 0.5f * (1f - Mth.cos(phase));
            ribZs[idx] = -0.0085f * wave * env;
            // 15.707964 is 5π, the derivative of wave with respect to u. dEnv is env's derivative,
            // and dZdu follows by the product rule. The tilt divides this by 0.2 and clamps it to
            // ±0.45, limiting how far steep rib flanks bend the normal.
            float dWave = 15.707964f * Mth.sin(phase);
            float dEnv = Mth.PI * Mth.cos(cornerU * Mth.PI);
            float dZdu = -0.0085f * (dWave * env + wave * dEnv);
            ribTilts[idx] = Mth.clamp(dZdu / 0.2f, -0.45f, 0.45f);
        }
    }

    private static float[] surroundRestRadii() {
        // Evaluates the rest roll profile at the same SURROUND_RINGS + 1 stations as emitSurround,
        // keeping only the radius in point[0].
        WooferKinematics.Roll roll = new WooferKinematics.Roll().set(AT_REST.displacement());
        float[] radii = new float[SURROUND_RINGS + 1];
        float[] point = new float[4];
        for (int i = 0; i <= SURROUND_RINGS; i++) {
            roll.at(i / (float) SURROUND_RINGS, point);
            radii[i] = point[0];
        }
        return radii;
    }

    /**
     * The cone runs from rim to throat: 0.345 - 0.130 = 0.215, the span hard-coded elsewhere as dr
     * = -0.215.
     */
    private static final float[] CONE_RADII = {0.345f, 0.130f};
    private static final float[] DUST_RADII = {0.130f, 0.100f, 0.068f, 0.030f, 0.000f};
    /**
     * Paired index for index with DUST_RADII: radius 0.130 sits at fraction 0 (the throat depth),
     * and radius 0 sits at fraction 1 (dustCenterZ).
     */
    private static final float[] DUST_FRACTIONS = {0.00f, 0.38f, 0.72f, 0.92f, 1.00f};
    private static final float[] THROAT_SEAL_RADII = {0.130f, 0.118f};

    /** Front face of the surround and the cone with its dust cap or throat seal. */
    static void renderWooferDiaphragm(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            Style style,
            WooferKinematics.Pose woofer,
            boolean weighted,
            int light,
            int overlay
    ) {
        // The front pass uses offset 0, side 1 and a white 0xFFFFFF tint, so the cone sprite keeps
        // its own colours.
        Outline outline = style.isRound() ? ROUND_OUTLINE : MAIN_OUTLINE;
        emitSurround(pose, consumer, style, outline, woofer, 0f, 1f, 0xFFFFFF, weighted, light, overlay);
        emitConeAndCap(pose, consumer, style, woofer, 0f, 1f, 0xFFFFFF, weighted, outline, light, overlay);
    }

    /** Rear face of the diaphragm; when sealed only the surround is drawn. */
    static void renderWooferBacking(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            Style style,
            WooferKinematics.Pose woofer,
            boolean sealed,
            boolean weighted,
            int light,
            int overlay
    ) {
        // The backing sits 0.008 behind the front surfaces, faces the other way (side -1) and is
        // tinted BACKING_RGB.
        float offset = 0.008f;
        Outline outline = style.isRound() ? ROUND_OUTLINE : MAIN_OUTLINE;
        emitSurround(pose, consumer, style, outline, woofer, offset, -1f, BACKING_RGB, weighted, light, overlay);
        if (!sealed) {
            emitConeAndCap(pose, consumer, style, woofer, offset, -1f, BACKING_RGB, weighted, outline, light, overlay);
        }
    }

    private static void emitSurround(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            Style style,
            Outline outline,
            WooferKinematics.Pose woofer,
            float offset,
            float side,
            int rgb,
            boolean weighted,
            int light,
            int overlay
    ) {
        // Builds a fresh Roll per call from the pose displacement. roll.at(s) fills {radius,
        // depth, normal r, normal z}; depth gets the offset, and both normal parts are flipped by
        // side for the backing.
        WooferKinematics.Roll roll = new WooferKinematics.Roll().set(woofer.displacement());
        boolean round = style.isRound();
        float[] radii = new float[SURROUND_RINGS + 1];
        float[] depths = new float[SURROUND_RINGS + 1];
        float[] normalR = new float[SURROUND_RINGS + 1];
        float[] normalZ = new float[SURROUND_RINGS + 1];
        // Only the square style has ribs. ribs[i] = sin πs is 0 at the surround's inner and outer
        // edges, so corner ribs fade where the surround meets the cone and frame.
        float[] ribs = round ? null : new float[SURROUND_RINGS + 1];
        int[] overlays = new int[SURROUND_RINGS + 1];
        float[] point = new float[4];
        for (int i = 0; i <= SURROUND_RINGS; i++) {
            float s = i / (float) SURROUND_RINGS;
            roll.at(s, point);
            radii[i] = point[0];
            depths[i] = point[1] + offset;
            normalR[i] = point[2] * side;
            normalZ[i] = point[3] * side;
            if (ribs != null) {
                ribs[i] = Mth.sin(s * Mth.PI);
            }
            // Weighted overlays come from WooferKinematics per station, with a separate curve for
            // round surrounds.
            overlays[i] = weighted
                    ? (round ? WooferKinematics.roundSurroundOverlay(s) : WooferKinematics.surroundOverlay(s))
                    : overlay;
        }
        emitOutlineRings(pose, consumer, outline, radii, SURROUND_TEXTURE_RADII, depths, normalR, normalZ, ribs, side, rgb, light, overlays);
    }

    private static void emitConeAndCap(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            Style style,
            WooferKinematics.Pose woofer,
            float offset,
            float side,
            int rgb,
            boolean weighted,
            Outline outline,
            int light,
            int overlay
    ) {
        // Cone and cap vertices all move with the coil, so in the weighted pass they take
        // weightOverlay(1f).
        int rigid = weighted ? Mesh.weightOverlay(1f) : overlay;
        float[] depths = new float[CONE_RADII.length];
        float[] normalR = new float[CONE_RADII.length];
        float[] normalZ = new float[CONE_RADII.length];
        int[] overlays = new int[CONE_RADII.length];
        // dr is the fixed radial drop from the rim (0.345) to the throat (0.130). t runs from 0 at
        // the rim to 1 at the throat, so depth blends coneOuterZ into coneInnerZ. Because the cone
        // is straight, both stations share the one normal (-dz, dr)/length.
        float dr = -0.215f;
        float dz = woofer.coneInnerZ() - woofer.coneOuterZ();
        float length = Mth.sqrt(dr * dr + dz * dz);
        for (int i = 0; i < CONE_RADII.length; i++) {
            float t = (0.345f - CONE_RADII[i]) / -dr;
            depths[i] = Mth.lerp(t, woofer.coneOuterZ(), woofer.coneInnerZ()) + offset;
            normalR[i] = -dz / length * side;
            normalZ[i] = dr / length * side;
            overlays[i] = rigid;
        }
        emitOutlineRings(pose, consumer, outline, CONE_RADII, CONE_RADII, depths, normalR, normalZ, null, side, rgb, light, overlays);
        // With a phase plug, the throat gets a short seal from 0.130 to 0.118 that reaches 0.016
        // deeper. The front pass, tinted white, draws it in a fixed dark colour, and the backing
        // keeps its own tint.
        if (style.hasPhasePlug()) {
            float[] sealDepths = {woofer.coneInnerZ() + offset, woofer.coneInnerZ() + 0.016f + offset};
            float[] sealR = {-side, -side};
            float[] sealZ = {-0.350f * side, -0.350f * side};
            int[] sealOverlays = {rigid, rigid};
            emitOutlineRings(
                    pose, consumer, outline, THROAT_SEAL_RADII, THROAT_SEAL_RADII, sealDepths,
                    sealR, sealZ, null, side,
                    rgb == 0xFFFFFF ? 0x1A1C1F : rgb, light, sealOverlays
            );
        } else {
            // Cap depths blend from the throat to dustCenterZ by DUST_FRACTIONS; station 1, at
            // radius 0.100, sits 38% of the way. smoothProfileNormals gives the axis point a
            // straight z normal.
            float[] capDepths = new float[DUST_RADII.length];
            int[] capOverlays = new int[DUST_RADII.length];
            for (int i = 0; i < DUST_RADII.length; i++) {
                capDepths[i] = Mth.lerp(DUST_FRACTIONS[i], woofer.coneInnerZ(), woofer.dustCenterZ()) + offset;
                capOverlays[i] = rigid;
            }
            float[] capR = new float[DUST_RADII.length];
            float[] capZ = new float[DUST_RADII.length];
            smoothProfileNormals(DUST_RADII, capDepths, side, capR, capZ);
            emitOutlineRings(pose, consumer, outline, DUST_RADII, DUST_RADII, capDepths, capR, capZ, null, side, rgb, light, capOverlays);
        }
    }

    /**
     * Profile normals from central differences; points on the axis or over a degenerate span
     * face straight along z.
     */
    private static void smoothProfileNormals(float[] radii, float[] depths, float side, float[] outR, float[] outZ) {
        // The normal at station i is (-dz, dr)/length · side over neighbours i-1 and i+1, clamped
        // at the ends, i.e. the profile tangent turned 90°. Example: radii 0.130 to 0.100 with
        // depth rising 0.01 give dr = -0.03, dz = 0.01 and, for side 1, a normal ≈ (-0.316,
        // -0.949).
        int last = radii.length - 1;
        for (int i = 0; i <= last; i++) {
            int a = Math.max(0, i - 1);
            int b = Math.min(last, i + 1);
            float dr = radii[b] - radii[a];
            float dz = depths[b] - depths[a];
            float length = Mth.sqrt(dr * dr + dz * dz);
            // On the axis the radial part has no direction, and a zero-length span would divide by
            // zero, so both cases get the axial normal (0, -side).
            if (radii[i] <= 1.0e-6f || length < 1.0e-6f) {
                outR[i] = 0f;
                outZ[i] = -side; // axial normal at the centre
            } else {
                outR[i] = -dz / length * side;
                outZ[i] = dr / length * side;
            }
        }
    }

    /** Emits quad bands between consecutive rings, each ring traced around the outline. */
    private static void emitOutlineRings(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            Outline outline,
            float[] radii,
            float[] textureRadii,
            float[] depths,
            float[] normalR,
            float[] normalZ,
            float[] ribs,
            float side,
            int rgb,
            int light,
            int[] overlays
    ) {
        Vector3f normal = new Vector3f();
        // Emits one band per pair of consecutive rings; a single ring emits nothing.
        for (int ring = 0; ring < radii.length - 1; ring++) {
            // Choose the traversal direction so the band's winding agrees with its normals.
            int step = outlineBandWinds(outline, radii, depths, normalR, normalZ, ribs, ring) ? 1 : 0;
            for (int segment = 0; segment < outline.segments(); segment++) {
                // step = 1 gives first = segment and last = segment + 1, while step = 0 swaps
                // them. Vertices go first-ring, first-ring+1, last-ring+1, last-ring, so the swap
                // reverses the quad's winding. Outline arrays hold segments + 1 points, so segment
                // + 1 stays in range.
                int first = segment + 1 - step;
                int last = segment + step;
                outlineVertex(pose, consumer, normal, outline, first, ring, radii, textureRadii, depths, normalR, normalZ, ribs, side, rgb, light, overlays);
                outlineVertex(pose, consumer, normal, outline, first, ring + 1, radii, textureRadii, depths, normalR, normalZ, ribs, side, rgb, light, overlays);
                outlineVertex(pose, consumer, normal, outline, last, ring + 1, radii, textureRadii, depths, normalR, normalZ, ribs, side, rgb, light, overlays);
                outlineVertex(pose, consumer, normal, outline, last, ring, radii, textureRadii, depths, normalR, normalZ, ribs, side, rgb, light, overlays);
            }
        }
    }

    private static boolean outlineBandWinds(
            Outline outline,
            float[] radii,
            float[] depths,
            float[] normalR,
            float[] normalZ,
            float[] ribs,
            int ring
    ) {
        // Builds the real quad for outline points 0 and 1 between the two rings, rib offsets
        // included. It checks it against the summed, unnormalised normals of both rings, projected
        // onto point 0's outline normal.
        float r0 = radii[ring];
        float r1 = radii[ring + 1];
        float rib0 = ribs == null ? 0f : ribs[ring];
        float rib1 = ribs == null ? 0f : ribs[ring + 1];
        float[] x = outline.x();
        float[] y = outline.y();
        float[] rz = outline.ribZ();
        float nr = normalR[ring] + normalR[ring + 1];
        return Mesh.windsWith(
                x[0] * r0, y[0] * r0, depths[ring] + rz[0] * rib0,
                x[0] * r1, y[0] * r1, depths[ring + 1] + rz[0] * rib1,
                x[1] * r1, y[1] * r1, depths[ring + 1] + rz[1] * rib1,
                x[1] * r0, y[1] * r0, depths[ring] + rz[1] * rib0,
                outline.nx()[0] * nr, outline.ny()[0] * nr, normalZ[ring] + normalZ[ring + 1]
        );
    }

    private static void outlineVertex(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            Vector3f normal,
            Outline outline,
            int point,
            int ring,
            float[] radii,
            float[] textureRadii,
            float[] depths,
            float[] normalR,
            float[] normalZ,
            float[] ribs,
            float side,
            int rgb,
            int light,
            int[] overlays
    ) {
        // Position is the outline point times the ring radius, plus rib depth when ribs are given.
        // UVs centre on 0.5 with u = 0.5 + x·t and v = 0.5 - y·t, t from textureRadius, so the
        // sprite maps by radius, not by outline shape, with v flipped.
        float r = radii[ring];
        float ox = outline.x()[point];
        float oy = outline.y()[point];
        float z = depths[ring] + (ribs == null ? 0f : outline.ribZ()[point] * ribs[ring]);
        float t = textureRadius(textureRadii[ring]);
        float onx = outline.nx()[point];
        float ony = outline.ny()[point];
        // The radial part of the profile normal scales the outline normal (onx, ony), and its z
        // part is used unchanged.
        float nx = onx * normalR[ring];
        float ny = ony * normalR[ring];
        float nz = normalZ[ring];
        // Rib tilt tips the normal along the outline tangent (-ony, onx), scaled by rib strength
        // and side so the backing tilts the other way. The result is renormalised, and a near-zero
        // length leaves it as is.
        if (ribs != null && outline.ribTilt()[point] != 0f) {
            float tilt = outline.ribTilt()[point] * ribs[ring] * side;
            nx += -ony * tilt;
            ny += onx * tilt;
            float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
            if (len > 1.0e-6f) {
                nx /= len;
                ny /= len;
                nz /= len;
            }
        }
        pose.transformNormal(nx, ny, nz, normal);
        Mesh.addTintedVertex(consumer, pose, ox * r, oy * r, z, 0.5f + ox * t, 0.5f - oy * t, rgb, 255, normal.x(), normal.y(), normal.z(), light, overlays[ring]);
    }

    /**
     * Maps radius to UV radius in three linear pieces. 0–0.13 maps to 0–0.145, 0.13–0.345 maps to
     * 0.145–0.36, and beyond that UV radius grows 0.105 per 0.093, reaching 0.465 at 0.438.
     * Example: r = 0.2375 gives 0.145 + (0.1075/0.215)·0.215 = 0.2525.
     */
    private static float textureRadius(float radius) {
        float throat = 0.13f;
        if (radius <= throat) {
            return radius / throat * 0.145f;
        }
        float coneOuter = 0.345f;
        if (radius <= coneOuter) {
            return 0.145f + (radius - throat)
                    / (coneOuter - throat) * 0.215f;
        }
        return 0.360f + (radius - coneOuter)
                / (0.438f - coneOuter) * 0.105f;
    }

    /**
     * Paper-cone moving assembly: both diaphragm faces, plus spider, joints, leads, former and
     * coil when the interior is shown.
     */
    private static void emitPaperAssembly(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            WooferKinematics.Pose woofer,
            boolean interior,
            boolean weighted,
            int light,
            int overlay
    ) {
        // The front sits at offset 0 and the backing 0.008 deeper, facing the other way. Unlike
        // the other styles, the paper cone's backing is drawn whether or not the interior is
        // shown.
        renderPaperDiaphragm(pose, consumer, woofer, 0f, 1f, false, weighted, light, overlay);
        renderPaperDiaphragm(pose, consumer, woofer, 0.008f, -1f, true, weighted, light, overlay);
        if (!interior) {
            return;
        }
        // Joints, former and coil take the rigid weight. The spider and leads get the caller's
        // overlay because they work out their own graded weights from weighted.
        int rigid = weighted ? Mesh.weightOverlay(1f) : overlay;
        renderSpider(pose, consumer, woofer, weighted, light, overlay);
        renderMovingJoints(pose, consumer, woofer, light, rigid);
        renderTinselLeads(pose, consumer, woofer, weighted, light, overlay);
        // Former and a plain voice coil.
        Mesh.emitCylinderShell(pose, consumer, 0.125f, woofer.formerFrontZ(), woofer.formerBackZ(), 0x22262B, light, rigid);
        // The paper coil is one plain cylinder, not the banded coil of renderRigidMechanism.
        Mesh.emitCylinderShell(pose, consumer, 0.138f, woofer.coilFrontZ(), woofer.coilBackZ(), 0xC96E30, light, rigid);
    }

    /** Round aluminum flange: front face, outer and inner walls, and eight fixing points. */
    static void renderAluminumMountingRing(PoseStack.Pose pose, VertexConsumer consumer, float z,
            float flangeBackZ, int light, int overlay) {
        // Same 36-segment round ring as renderCircularMountingRing, in lighter colours. Its back
        // is flangeBackZ + RING_SEAT, which is -0.372 + 0.006 = -0.366 when called with
        // FLANGE_BACK_Z.
        int segments = 36;
        float back = flangeBackZ + RING_SEAT;
        float outerR = 0.482f;
        float innerR = 0.430f;
        Vector3f n0 = new Vector3f();
        Vector3f n1 = new Vector3f();
        for (int i = 0; i < segments; i++) {
            float a0 = (float) (2.0 * Math.PI * i / segments);
            float a1 = (float) (2.0 * Math.PI * (i + 1) / segments);
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            // Front face.
            Mesh.emitQuad(pose, consumer,
                    c1 * innerR, s1 * innerR, z,
                    c1 * outerR, s1 * outerR, z,
                    c0 * outerR, s0 * outerR, z,
                    c0 * innerR, s0 * innerR, z,
                    0xB2B8C0, 255, 0f, 0f, -1f, light, overlay);
            // Outer wall down to the back face.
            pose.transformNormal(c0, s0, 0f, n0);
            pose.transformNormal(c1, s1, 0f, n1);
            Mesh.addTintedVertex(consumer, pose, c1 * outerR, s1 * outerR, z, 0f, 0f, 0x949BA4, 255, n1.x(), n1.y(), n1.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c1 * outerR, s1 * outerR, back, 0f, 1f, 0x949BA4, 255, n1.x(), n1.y(), n1.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c0 * outerR, s0 * outerR, back, 1f, 1f, 0x949BA4, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c0 * outerR, s0 * outerR, z, 1f, 0f, 0x949BA4, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            // Inner bore wall.
            pose.transformNormal(-c0, -s0, 0f, n0);
            pose.transformNormal(-c1, -s1, 0f, n1);
            Mesh.addTintedVertex(consumer, pose, c0 * innerR, s0 * innerR, z, 0f, 0f, 0x202328, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c0 * innerR, s0 * innerR, back, 0f, 1f, 0x202328, 255, n0.x(), n0.y(), n0.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c1 * innerR, s1 * innerR, back, 1f, 1f, 0x202328, 255, n1.x(), n1.y(), n1.z(), light, overlay);
            Mesh.addTintedVertex(consumer, pose, c1 * innerR, s1 * innerR, z, 1f, 0f, 0x202328, 255, n1.x(), n1.y(), n1.z(), light, overlay);
        }
        // Eight fixing points.
        for (int i = 0; i < 8; i++) {
            // Places eight points at 22.5° + k·45° on radius 0.456, the middle of the face. Each
            // is a single 0.015 disc 0.004 in front of it.
            float angle = (float) (2.0 * Math.PI * (i + 0.5) / 8.0);
            float sx = Mth.cos(angle) * 0.456f;
            float sy = Mth.sin(angle) * 0.456f;
            Mesh.emitOffsetDisc(pose, consumer, sx, sy, 0.015f, z - 0.004f, 0x363B42, -1f, light, overlay);
        }
    }

    /**
     * Paper surround, cone and dust cap as revolved surfaces; the {@code backing} pass runs the
     * stations in reverse with a dark tint.
     */
    private static void renderPaperDiaphragm(PoseStack.Pose pose, VertexConsumer consumer,
            WooferKinematics.Pose woofer, float offset, float side, boolean backing, boolean weighted,
            int light, int overlay) {
        int surroundRings = 8;
        WooferKinematics.Roll roll = new WooferKinematics.Roll().set(woofer.displacement());
        float[] sR = new float[surroundRings + 1];
        float[] sZ = new float[surroundRings + 1];
        float[] sSlopes = new float[surroundRings + 1];
        int[] sColors = new int[surroundRings + 1];
        int[] sOverlays = new int[surroundRings + 1];
        float[] pt = new float[4];
        for (int i = 0; i <= surroundRings; i++) {
            // For the backing, station i reads profile point surroundRings - i, so the surface is
            // traced from the opposite end. Colour parity and weights follow the profile index,
            // not i.
            int idx = backing ? (surroundRings - i) : i;
            float s = idx / (float) surroundRings;
            roll.at(s, pt); // {radius, depth, normal r, normal z}
            sR[i] = pt[0];
            sZ[i] = pt[1] + offset;
            // emitRevolvedSurface takes slopes, not normals. A normal (nr, nz) becomes dz/dr =
            // -nr/nz, and a near-zero nz (a vertical wall) falls back to 0.
            sSlopes[i] = Math.abs(pt[3]) > 1e-5f ? -pt[2] / pt[3] : 0f;
            // Front stations alternate two dark shades by profile index, so the rolled surround
            // shows bands. The backing uses one flat colour.
            sColors[i] = backing ? 0x15171A : ((idx & 1) == 0 ? 0x1A1C1F : 0x24272B);
            sOverlays[i] = weighted ? WooferKinematics.roundSurroundOverlay(s) : overlay;
        }
        Mesh.emitRevolvedSurface(pose, consumer, sR, sZ, sSlopes, 0f, side, 32, 0x1A1C1F, sColors, light, sOverlays);
        // Cone: outer rim, midpoint, throat; reversed for the backing.
        float[] cR = backing ? new float[] {0.130f, 0.2375f, 0.345f} : new float[] {0.345f, 0.2375f, 0.130f};
        float[] cZ = backing
                ? new float[] {woofer.coneInnerZ() + offset, Mth.lerp(0.5f, woofer.coneOuterZ(), woofer.coneInnerZ()) + offset, woofer.coneOuterZ() + offset}
                : new float[] {woofer.coneOuterZ() + offset, Mth.lerp(0.5f, woofer.coneOuterZ(), woofer.coneInnerZ()) + offset, woofer.coneInnerZ() + offset};
        // The cone is straight, so one slope serves every station.
        float dr = -0.215f;
        float dz = woofer.coneInnerZ() - woofer.coneOuterZ();
        // This is dz/dr. Example: a throat 0.1 deeper than the rim gives 0.1/-0.215 ≈ -0.465 at
        // every station.
        float coneSlope = dz / dr;
        float[] cSlopes = {coneSlope, coneSlope, coneSlope};
        int[] cColors = backing ? new int[] {0x15171A, 0x15171A, 0x15171A}
                : new int[] {0xE5D9BF, 0xDDD0B4, 0xCFC1A1};
        int rigid = weighted ? Mesh.weightOverlay(1f) : overlay;
        int[] cOverlays = {rigid, rigid, rigid};
        Mesh.emitRevolvedSurface(pose, consumer, cR, cZ, cSlopes, 0f, side, 32, 0xE5D9BF, cColors, light, cOverlays);
        // Dust cap dome.
        float[] dR = backing ? new float[] {0.000f, 0.030f, 0.068f, 0.100f, 0.130f} : new float[] {0.130f, 0.100f, 0.068f, 0.030f, 0.000f};
        // dFracs is reversed together with dR, so each radius keeps its depth.
        float[] dFracs = backing ? new float[] {1.00f, 0.92f, 0.72f, 0.38f, 0.00f} : new float[] {0.00f, 0.38f, 0.72f, 0.92f, 1.00f};
        float[] dZ = new float[dR.length];
        float[] dSlopes = new float[dR.length];
        int[] dColors = new int[dR.length];
        int[] dOverlays = new int[dR.length];
        for (int i = 0; i < dR.length; i++) {
            dZ[i] = Mth.lerp(dFracs[i], woofer.coneInnerZ(), woofer.dustCenterZ()) + offset;
            // On the front face station 0, the cap's outer edge, gets the darker shade.
            dColors[i] = backing ? 0x15171A : ((i == 0) ? 0x16181B : 0x22252A);
            dOverlays[i] = rigid;
        }
        // Central-difference slopes; flat on the axis and over degenerate spans.
        for (int i = 0; i < dR.length; i++) {
            int a = Math.max(0, i - 1);
            int b = Math.min(dR.length - 1, i + 1);
            float ddr = dR[b] - dR[a];
            dSlopes[i] = dR[i] <= 1.0e-6f || Math.abs(ddr) < 1.0e-6f
                    ? 0f
                    : (dZ[b] - dZ[a]) / ddr;
        }
        Mesh.emitRevolvedSurface(pose, consumer, dR, dZ, dSlopes, 0f, side, 32, 0x1D1F23, dColors, light, dOverlays);
    }

    /**
     * Moving parts whose geometry comes from emitters outside this class. The value becomes part
     * of PartKey.
     */
    enum Part {
        PASSIVE_RADIATOR,
        BOLLARD_DRIVER,
        MINI_RADIATOR
    }

    /** Emits the geometry of a moving part for the given pose. */
    interface MovingPart {
        /**
         * renderMovingPart calls this twice: once with AT_REST and weighted = true for the rest
         * geometry, and once with the live pose and weighted = false. Implementations must emit
         * the same shape for both, with weights only in the first.
         */
        void emit(
                PoseStack.Pose pose,
                VertexConsumer consumer,
                WooferKinematics.Pose woofer,
                boolean weighted,
                boolean interior,
                int light,
                int overlay
        );
    }

    /**
     * Same role as AssemblyKey, for renderMovingPart.
     */
    private record PartKey(Part part, boolean interior, int overlay) {}

    static void renderMovingPart(
            Part part,
            MovingPart emitter,
            boolean interior,
            float excursion,
            PoseStack poseStack,
            GeometrySink sink,
            int light,
            int overlay
    ) {
        // Follows the rest/live pattern of emitMovingAssembly for an outside emitter. The rest
        // pass uses the spider render type with weighted = true, and the live pass uses CUTOUT
        // with the live pose.
        WooferKinematics.Pose woofer = WooferKinematics.atExcursion(excursion);
        int whole = com.callaza.soundstage.core.PackedLight.whole(light);
        StaticMesh.shared().renderDisplaced(
                new PartKey(part, interior, overlay), whole, woofer.displacement(), poseStack, sink,
                (pose, scratch) -> scratch.emit(SoundstageRenderTypes.spider(TextureAtlas.LOCATION_BLOCKS),
                        AtlasSprites.white((localPose, consumer) -> emitter.emit(
                                localPose, consumer, AT_REST, true, interior, whole, overlay
                        ))),
                (pose, scratch) -> scratch.emit(AtlasSprites.CUTOUT,
                        AtlasSprites.white((localPose, consumer) -> emitter.emit(
                                localPose, consumer, woofer, false, interior, whole, overlay
                        )))
        );
    }

    /** Surround on the round outline, for moving parts drawn outside this class. */
    static void emitRoundSurround(
            PoseStack.Pose pose,
            VertexConsumer consumer,
            WooferKinematics.Pose woofer,
            float offset,
            float side,
            int rgb,
            boolean weighted,
            int light,
            int overlay
    ) {
        // ROUND_MID is passed only so emitSurround treats the outline as round, which means no
        // ribs and the round surround weight curve.
        emitSurround(pose, consumer, Style.ROUND_MID, ROUND_OUTLINE, woofer, offset, side, rgb, weighted, light, overlay);
    }
}
