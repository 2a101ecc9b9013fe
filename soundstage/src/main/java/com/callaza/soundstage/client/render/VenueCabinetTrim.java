/*
 * Supplies the trim for three venue cabinet designs (a PA top, a cardioid subwoofer and a horn
 * subwoofer) as CabinetTrim constants, plus helpers that draw those designs' rear and throat
 * drivers. Each trim's emitParts queues one lambda on the sink's CUTOUT layer. When that lambda
 * runs, it draws boxes and quads in cabinet units measured from the design's Layout, so every part
 * here moves with that layout. The handle arrays are shared between sideHandles() and the handle
 * drawing. The horn trim adds interior parts only when the inside can be seen, and each driver
 * helper returns early when the design lacks that driver.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callaza.soundstage.block.speaker.SpeakerFinish;

import net.minecraft.util.Mth;

final class VenueCabinetTrim {

    private VenueCabinetTrim() {
    }

    /**
     * sideHandles() and renderPaTopTrim both use this one array, so editing an entry moves both
     * what callers of sideHandles() receive and the handle that is drawn. The array holds one
     * cutout, which is drawn on both sides.
     */
    static final CabinetRenderer.SideRectCutout[] PA_TOP_15_HANDLES = {new CabinetRenderer.SideRectCutout(7.6F, 9.0F, 1.15F, 1.05F)};

    /**
     * This array holds two cutouts per side. Like the other handle arrays, sideHandles() returns
     * this very instance, so callers must not modify it.
     */
    static final CabinetRenderer.SideRectCutout[] CARDIOID_SUB_HANDLES =
            {new CabinetRenderer.SideRectCutout(8.0F, 5.2F, 1.4F, 1.1F), new CabinetRenderer.SideRectCutout(8.0F, 11.4F, 1.4F, 1.1F)};

    /**
     * These are the horn subwoofer's two handle positions per side. renderHornSubTrim draws them
     * from this same array.
     */
    static final CabinetRenderer.SideRectCutout[] HORN_SUB_HANDLES =
            {new CabinetRenderer.SideRectCutout(24.0F, 12.2F, 1.55F, 1.65F), new CabinetRenderer.SideRectCutout(14.6F, 8.6F, 1.55F, 1.65F)};

    static final CabinetTrim PA_TOP = new CabinetTrim() {
        @Override
        public CabinetRenderer.SideRectCutout[] sideHandles() {
            return PA_TOP_15_HANDLES;
        }

        @Override
        public void emitParts(CabinetDesign design, SpeakerFinish finish, boolean grille, boolean hasAbove, boolean showBumper,
                              GeometrySink sink, int light, int overlay) {
            // The finish is read once, when the parts are emitted, and the lambda captures the
            // resulting flag.
            boolean clear = finish.isTransparent();
            // Nothing is drawn at this point. The lambda goes to the sink and runs later with the
            // pose and consumer the sink supplies, and it calls design.layout() only at that time.
            sink.emit(AtlasSprites.CUTOUT,
                    AtlasSprites.white((pose, c) -> renderPaTopTrim(design.layout(), clear, pose, c, light, overlay)));
        }
    };

    static final CabinetTrim CARDIOID_SUB = new CabinetTrim() {
        @Override
        public CabinetRenderer.SideRectCutout[] sideHandles() {
            return CARDIOID_SUB_HANDLES;
        }

        @Override
        public void emitParts(CabinetDesign design, SpeakerFinish finish, boolean grille, boolean hasAbove, boolean showBumper,
                              GeometrySink sink, int light, int overlay) {
            boolean clear = finish.isTransparent();
            sink.emit(AtlasSprites.CUTOUT,
                    AtlasSprites.white((pose, c) -> renderCardioidSubTrim(design.layout(), clear, pose, c, light, overlay)));
        }
    };

    /**
     * The horn subwoofer: corner guards and side handles, plus the folded horn interior when
     * it can be seen, and its own clear shells.
     */
    static final CabinetTrim HORN_SUB = new CabinetTrim() {
        @Override
        public CabinetRenderer.SideRectCutout[] sideHandles() {
            return HORN_SUB_HANDLES;
        }

        @Override
        public void emitParts(CabinetDesign design, SpeakerFinish finish, boolean grille, boolean hasAbove,
                              boolean showBumper, GeometrySink sink, int light, int overlay) {
            boolean clear = finish.isTransparent();
            // The interior is visible through a clear shell or whenever the grille is off.
            boolean inside = clear || !grille;
            // The throat driver and both visibility flags are captured here, so the interior is
            // drawn only if inside was true when emitParts ran.
            sink.emit(AtlasSprites.CUTOUT,
                    AtlasSprites.white((pose, c) -> renderHornSubTrim(design.layout(), design.throatDriver(), clear, inside,
                            pose, c, light, overlay)));
        }

        /**
         * The glass design gets its own shell; every other design uses the plain horn shell.
         */
        @Override
        public CabinetRenderer.ClearShell clearShell(CabinetDesign design) {
            // This is a reference comparison against the constant. The two shell fields are read
            // when this method is called, not when HORN_SUB is built, so declaring them below
            // HORN_SUB does not matter once class initialisation has finished.
            return design == CabinetDesign.HORN_SUBWOOFER_GLASS_DESIGN ? HORN_GLASS_SHELL : HORN_SHELL;
        }
    };

    /**
     * Horn shells: the design's panes plus a front window pane up to the horn mouth.
     */
    private static final CabinetRenderer.ClearShell HORN_SHELL =
            (pose, c, rgb, alpha, light, overlay) -> hornShell(CabinetDesign.HORN_SUBWOOFER_DESIGN, pose, c, rgb, alpha,
                    light, overlay);

    /**
     * This is the same shell as HORN_SHELL, but built from the glass design's panes and layout.
     */
    private static final CabinetRenderer.ClearShell HORN_GLASS_SHELL =
            (pose, c, rgb, alpha, light, overlay) -> hornShell(CabinetDesign.HORN_SUBWOOFER_GLASS_DESIGN, pose, c, rgb,
                    alpha, light, overlay);

    /**
     * The design's own panes are drawn first, then the front window pane. The 17.0 passed to
     * frontWindowPane is the same value renderHornSubTrim uses for the horn mouth's upper edge, so
     * change both together.
     */
    private static void hornShell(CabinetDesign design, PoseStack.Pose pose, VertexConsumer c, int rgb, int alpha,
                                  int light, int overlay) {
        design.panes(pose, c, rgb, alpha, light, overlay);
        CabinetRenderer.frontWindowPane(pose, c, design.layout(), CabinetDesign.HORN_MOUTH_BOTTOM_PX, rgb, alpha, light, overlay);
    }

    /**
     * Scale applied to the rear driver's excursion; negative, so it moves opposite to the front.
     */
    static final float CARDIOID_REAR_GAIN = -0.65F;

    /** The eight corner guards. */
    private static final int CORNER_GUARD_RGB = 0x16181B;

    /** The pole cup. */
    private static final int POLE_CUP_RGB = 0x262930;

    /** The pole socket's bore. */
    private static final int POLE_BORE_RGB = 0x0B0C0E;

    /** The rigging bosses on the top. */
    private static final int RIG_BOSS_RGB = 0x383D46;

    /** The bolts standing on the rigging bosses. */
    private static final int RIG_BOLT_RGB = 0x626A75;

    /** The skid runners. */
    private static final int SKID_RGB = 0x141619;

    /** The rails beside the skid runners. */
    private static final int SKID_RAIL_RGB = 0x2D3138;

    /** The back faces of the throat partition. */
    private static final int THROAT_BACK_RGB = 0x151618;

    /** Segments used to draw the partition's round driver hole. */
    private static final int HOLE_SEGMENTS = 32;

    /** Depth where the fold board ends. */
    private static final float FOLD_BACK_Z = 10.6F;

    /** Height where the fold board ends. */
    private static final float FOLD_BACK_Y = 23.0F;

    /** Thickness of the fold board. */
    private static final float FOLD_THICKNESS = 0.7F;

    /** Depth of the horn liner's back wall. */
    private static final float HORN_BACK_Z = 14.9F;

    /**
     * Inset from the cabinet's outer sides used for the interior through a clear shell.
     */
    private static final float GLASS_GAP = 0.3F;

    /**
     * This colour is used for the fold board's faces and for the diagonal board in the liner's
     * upper back corner.
     */
    private static final int FOLD_BOARD_RGB = 0x6E737B;

    /** The lips at both ends of the fold board. */
    private static final int FOLD_LIP_RGB = 0x8E949D;

    /** The horn liner's panels. */
    private static final int HORN_LINER_RGB = 0x17181B;

    /** The throat partition's front faces. */
    private static final int PARTITION_RGB = 0x2E3237;

    /**
     * The pole cup, rim plate and bore are all centred on x = 8.0, z = 8.3. The cup runs from y =
     * 0 up to the cabinet bottom l.y0(), so its height follows the layout.
     */
    private static void renderPaTopTrim(CabinetRenderer.Layout l, boolean clear, PoseStack.Pose pose, VertexConsumer c,
                                        int light, int overlay) {
        // The pole cup below the cabinet, its rim plate and the bore at its bottom.
        float sx0 = 6.4F, sx1 = 9.6F;
        float sz0 = 6.7F, sz1 = 9.9F;
        Mesh.emitBoxUnits(pose, c, sx0, 0.0F, sz0, sx1, l.y0(), sz1, POLE_CUP_RGB, light, overlay);

        // The plate extends 0.3 past the cup on every side (x 6.1..9.9 against 6.4..9.6). It spans
        // y0 - 0.18 to y0 + 0.02, so it overlaps the cabinet bottom by 0.02.
        float plx0 = 6.1F, plx1 = 9.9F;
        float plz0 = 6.4F, plz1 = 10.2F;
        Mesh.emitBoxUnits(pose, c, plx0, l.y0() - 0.18F, plz0, plx1, l.y0() + 0.02F, plz1, CORNER_GUARD_RGB,
                light, overlay);

        // The bore is a 1.9-square, 0.06-thick plate lying at y = 0, the bottom of the cup.
        Mesh.emitBoxUnits(pose, c, 7.05F, 0.0F, 7.35F, 8.95F, 0.06F, 9.25F,
                POLE_BORE_RGB, light, overlay);

        // A rigging boss with a bolt on each side of the top.
        for (float rx : new float[]{l.x0() + 1.4F, l.x1() - 1.4F}) {
            // Each boss is 0.9 wide, centred 1.4 in from its side, and spans z0 + 3.0..3.9. The
            // bolt drawn next shares the boss centre at z0 + 3.45 and rises 0.08 above the boss
            // top.
            Mesh.emitBoxUnits(pose, c, rx - 0.45F, l.y1() - 0.12F, l.z0() + 3.0F, rx + 0.45F,
                    l.y1() + 0.08F, l.z0() + 3.9F, RIG_BOSS_RGB, light, overlay);
            Mesh.emitBoxUnits(pose, c, rx - 0.22F, l.y1(), l.z0() + 3.23F, rx + 0.22F,
                    l.y1() + 0.16F, l.z0() + 3.67F, RIG_BOLT_RGB, light, overlay);
        }
        renderSideHandles(l, PA_TOP_15_HANDLES, clear, pose, c, light, overlay);
    }

    private static void renderCardioidSubTrim(CabinetRenderer.Layout l, boolean clear, PoseStack.Pose pose,
                                              VertexConsumer c, int light, int overlay) {
        emitEightCornerGuards(l, pose, c, light, overlay);
        // Two skids: a runner under the bottom and a rail pair with a channel on the top.
        float skx0 = l.x0() + 2.6F, skx1 = l.x1() - 4.4F;
        // Each rail pair is 1.8 wide, so the two pairs mirror each other: the left spans x0 +
        // 2.6..x0 + 4.4, and the right, starting at x1 - 4.4, ends at x1 - 2.6.
        for (float f : new float[]{skx0, skx1}) {
            // The runner under the bottom spans f + 0.34..f + 1.46, so it is centred at f + 0.9
            // like the rail pair on top. Every skid part stops 1.4 short of both the front and the
            // back.
            Mesh.emitBoxUnits(pose, c, f + 0.34F, l.y0() - 0.12F, l.z0() + 1.4F,
                    f + 1.46F, l.y0() + 0.16F, l.z1() - 1.4F, SKID_RGB, light, overlay);
            Mesh.emitBoxUnits(pose, c, f, l.y1() - 0.16F, l.z0() + 1.4F, f + 0.28F, l.y1() + 0.12F,
                    l.z1() - 1.4F, SKID_RAIL_RGB, light, overlay);
            Mesh.emitBoxUnits(pose, c, f + 1.52F, l.y1() - 0.16F, l.z0() + 1.4F, f + 1.8F, l.y1() + 0.12F,
                    l.z1() - 1.4F, SKID_RAIL_RGB, light, overlay);
            // The channel floor between the rails sits lower, at y1 - 0.26..y1 - 0.14, and
            // overlaps the rails' bottom edge at y1 - 0.16.
            Mesh.emitBoxUnits(pose, c, f + 0.28F, l.y1() - 0.26F, l.z0() + 1.4F, f + 1.52F, l.y1() - 0.14F,
                    l.z1() - 1.4F, SKID_RGB, light, overlay);
        }
        renderSideHandles(l, CARDIOID_SUB_HANDLES, clear, pose, c, light, overlay);
    }

    /**
     * Corner guards and handles are always drawn. The interior is drawn only when inside is set,
     * and then it is either the opaque liner or, through a clear shell, the throat partition,
     * never both.
     */
    private static void renderHornSubTrim(CabinetRenderer.Layout l, CabinetDesign.RecessedDriver inner,
                                          boolean clear, boolean inside, PoseStack.Pose pose, VertexConsumer c,
                                          int light, int overlay) {
        emitEightCornerGuards(l, pose, c, light, overlay);
        renderSideHandles(l, HORN_SUB_HANDLES, clear, pose, c, light, overlay);
        // Everything below is interior and only drawn when it can be seen.
        if (!inside) {
            return;
        }
        // bz is the baffle depth, and all interior depths below are measured from it.
        float bz = l.baffleZ();

        // The horn mouth's upper edge, from which the fold board rises up and back.
        float mouthEdge = CabinetDesign.HORN_MOUTH_BOTTOM_PX;
        // The fold board starts 0.18 behind the baffle.
        float front = bz + 0.18F;
        // The inner floor, ceiling and walls each sit one frame thickness in from the outer
        // bounds.
        float floor = l.y0() + l.frame();
        float top = l.y1() - l.frame();
        float wallL = l.x0() + l.frame(), wallR = l.x1() - l.frame();
        // Through a clear shell the interior reaches to within GLASS_GAP of the outer sides.
        // Otherwise it stops at the inner walls, which the liner then covers.
        float x0 = clear ? l.x0() + GLASS_GAP : wallL;
        float x1 = clear ? l.x1() - GLASS_GAP : wallR;
        // This is the rise per unit depth of the fold board's top, running from (front, 17) to
        // (10.6, 23). front must stay below FOLD_BACK_Z, or the divisor becomes zero or negative.
        float slope = (FOLD_BACK_Y - mouthEdge) / (FOLD_BACK_Z - front);

        // Lip along the mouth edge, the fold board, and the lip at its back end.
        Mesh.emitBoxUnits(pose, c, wallL + 0.05F, mouthEdge - 0.4F, bz - 0.12F,
                wallR - 0.05F, mouthEdge + 0.3F, front + 0.5F, FOLD_LIP_RGB, light, overlay);
        // The board's side edges are drawn only with a clear shell. In the opaque case x0 and x1
        // are the inner walls, so the board's ends meet them.
        foldBoard(pose, c, x0, x1, front, mouthEdge, FOLD_BACK_Z, FOLD_BACK_Y, clear, light, overlay);
        // The back lip spans y 22.65..23.25 and z 10.1..10.7, wrapping the board's upper end, and
        // it is inset 0.1 from the board on each side.
        Mesh.emitBoxUnits(pose, c, x0 + 0.1F, FOLD_BACK_Y - 0.35F, FOLD_BACK_Z - 0.5F,
                x1 - 0.1F, FOLD_BACK_Y + 0.25F, FOLD_BACK_Z + 0.1F, FOLD_LIP_RGB, light, overlay);

        if (!clear) {
            // Liner walls (top, sides, back) and a diagonal board in the upper back corner.
            float pz = HORN_BACK_Z;
            // Every liner normal points into the cavity: down for the ceiling, +x for the left
            // wall, -x for the right wall and -z for the back wall at HORN_BACK_Z.
            quadY(pose, c, top, x0, x1, bz, pz, -1.0F, HORN_LINER_RGB, light, overlay);
            quadX(pose, c, x0, floor, top, bz, pz, 1.0F, HORN_LINER_RGB, light, overlay);
            quadX(pose, c, x1, floor, top, pz, bz, -1.0F, HORN_LINER_RGB, light, overlay);
            quadZ(pose, c, pz, x0, x1, floor, top, -1.0F, HORN_LINER_RGB, light, overlay);
            float lip = 2.3F;
            // With r = sqrt(0.5) ≈ 0.707, (0, -r, -r) is a unit normal facing down and forward.
            // The board runs from the ceiling at pz - 2.3 to the back wall at top - 2.3, which
            // makes a 45° chamfer with 2.3-long legs.
            float r = Mth.sqrt(0.5F);
            quad(pose, c, x0, top, pz - lip, x1, top, pz - lip, x1, top - lip, pz, x0, top - lip, pz, FOLD_BOARD_RGB, 0.0F, -r, -r, light, overlay);
        } else if (inner != null) {
            // Through a clear shell: the partition holding the throat driver, reaching up to
            // just under the fold board.
            float t = 0.18F;
            // The partition always lies behind the driver relative to the way the driver faces.
            // Facing back, it spans z - 0.18..z; facing front, it spans z..z + 0.18. Either way,
            // one face sits on the plane where the driver is drawn.
            float zFront = inner.facesBack() ? inner.z() - t : inner.z();
            float zBack = zFront + t;
            // The partition's top is the fold board's underside at zBack: the board's top height
            // there, mouthEdge + (zBack - front) * slope, minus FOLD_THICKNESS. For example, halfway
            // from front to 10.6 the board has risen 3, so the partition ends at 17 + 3 - 0.7 =
            // 19.3. Its bottom is at 2.6.
            emitPartition(inner.driver(), CabinetDesign.HORN_PARTITION_BOTTOM_PX, mouthEdge + (zBack - front) * slope - FOLD_THICKNESS, x0, x1,
                    zFront, zBack, pose, c, light, overlay);
        }
    }

    /**
     * A board of {@code FOLD_THICKNESS} running from (zA,yA) to (zB,yB) across x0..x1: its top,
     * underside and back edge, plus both side edges when {@code sides} is set.
     */
    private static void foldBoard(PoseStack.Pose pose, VertexConsumer c, float x0, float x1,
                                           float zA, float yA, float zB, float yB, boolean sides, int light, int overlay) {
        // (ny, nz) = (dz, -dy) / len is perpendicular to the board's direction in the z–y plane.
        // For a board rising up and back, the top face therefore points up and toward the front.
        // The two end points must differ, or len is zero.
        float dz = zB - zA, dy = yB - yA, len = Mth.sqrt(dz * dz + dy * dy);
        float ny = dz / len, nz = -dy / len, t = FOLD_THICKNESS;
        quad(pose, c, x0, yA, zA, x0, yB, zB, x1, yB, zB, x1, yA, zA, FOLD_BOARD_RGB, 0.0F, ny, nz, light, overlay);
        // The underside is offset straight down by FOLD_THICKNESS rather than along the normal, so
        // on a slope the perpendicular thickness is FOLD_THICKNESS × ny.
        quad(pose, c, x0, yA - t, zA, x1, yA - t, zA, x1, yB - t, zB, x0, yB - t, zB, FOLD_BOARD_RGB, 0.0F, -ny, -nz, light, overlay);
        // Only the back end at zB is closed, with a +z normal. The front end at zA has no face of
        // its own.
        quad(pose, c, x1, yB - t, zB, x1, yB, zB, x0, yB, zB, x0, yB - t, zB, FOLD_BOARD_RGB, 0.0F, 0.0F, 1.0F, light, overlay);
        if (sides) {
            // The two side faces list their corners in opposite orders, so each one winds outward
            // along its own ±x normal.
            quad(pose, c, x0, yB - t, zB, x0, yB, zB, x0, yA, zA, x0, yA - t, zA, FOLD_BOARD_RGB, -1.0F, 0.0F, 0.0F, light, overlay);
            quad(pose, c, x1, yA - t, zA, x1, yA, zA, x1, yB, zB, x1, yB - t, zB, FOLD_BOARD_RGB, 1.0F, 0.0F, 0.0F, light, overlay);
        }
    }

    /**
     * Axis-aligned quads in cabinet units, converted through {@link CabinetRenderer#at}.
     */
    private static void quadX(PoseStack.Pose pose, VertexConsumer c, float x, float y0, float y1,
                                    float z0, float z1, float nx, int rgb, int light, int overlay) {
        // The corners go (y0, z0), (y1, z0), (y1, z1), (y0, z1). The caller chooses the sign of nx
        // so the face points into the cavity.
        quad(pose, c, x, y0, z0, x, y1, z0, x, y1, z1, x, y0, z1, rgb, nx, 0.0F, 0.0F, light, overlay);
    }

    private static void quadY(PoseStack.Pose pose, VertexConsumer c, float y, float x0, float x1,
                                    float z0, float z1, float ny, int rgb, int light, int overlay) {
        quad(pose, c, x0, y, z0, x1, y, z0, x1, y, z1, x0, y, z1, rgb, 0.0F, ny, 0.0F, light, overlay);
    }

    private static void quadZ(PoseStack.Pose pose, VertexConsumer c, float z, float x0, float x1,
                                    float y0, float y1, float nz, int rgb, int light, int overlay) {
        quad(pose, c, x0, y0, z, x0, y1, z, x1, y1, z, x1, y0, z, rgb, 0.0F, 0.0F, nz, light, overlay);
    }

    /**
     * All twelve coordinates pass through CabinetRenderer.at, while the normals are passed
     * unconverted. Alpha is fixed at 255.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer c, float ax, float ay, float az, float bx, float by,
                                   float bz, float cx, float cy, float cz, float dx, float dy, float dz, int rgb,
                                   float nx, float ny, float nz, int light, int overlay) {
        Mesh.emitQuad(pose, c, CabinetRenderer.at(ax), CabinetRenderer.at(ay), CabinetRenderer.at(az), CabinetRenderer.at(bx),
                CabinetRenderer.at(by), CabinetRenderer.at(bz), CabinetRenderer.at(cx), CabinetRenderer.at(cy), CabinetRenderer.at(cz),
                CabinetRenderer.at(dx), CabinetRenderer.at(dy), CabinetRenderer.at(dz), rgb, 255, nx, ny, nz, light, overlay);
    }

    /**
     * The rear driver's fixed parts are drawn at the cabinet's back plane, layout().z1().
     */
    static void renderRearDriverStatic(CabinetDesign design, boolean interior, PoseStack poseStack,
                                       GeometrySink sink, int light, int overlay) {
        DriverRenderer.Driver rear = design.rearDriver();
        if (rear == null) return;
        WooferRenderer.renderRearStatic(rear.wooferStyle(), rear.size(), rear.x(), rear.y(), design.layout().z1(),
                interior, poseStack, sink, light, overlay);
    }

    static void renderRearDriverDynamic(CabinetDesign design, float excursion, boolean interior,
                                        PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        DriverRenderer.Driver rear = design.rearDriver();
        if (rear == null) return;
        // The rear cone moves opposite to the front at 0.65 of its travel, so an excursion of 1.0
        // becomes -0.65.
        WooferRenderer.renderRearDynamic(rear.wooferStyle(), excursion * CARDIOID_REAR_GAIN, rear.size(), rear.x(),
                rear.y(), design.layout().z1(), interior, poseStack, sink, light, overlay);
    }

    /**
     * The throat driver sits inside the cabinet, so nothing is drawn unless interior is set. The
     * driver's facing chooses the rear or front renderer, placed at the throat depth rather than
     * at a cabinet face.
     */
    static void renderThroatDriverStatic(CabinetDesign design, boolean interior, PoseStack poseStack,
                                         GeometrySink sink, int light, int overlay) {
        CabinetDesign.RecessedDriver throat = design.throatDriver();
        if (throat == null || !interior) return;
        DriverRenderer.Driver d = throat.driver();
        if (throat.facesBack()) {
            WooferRenderer.renderRearStatic(d.wooferStyle(), d.size(), d.x(), d.y(), throat.z(), true,
                    poseStack, sink, light, overlay);
        } else {
            WooferRenderer.renderFrontStatic(d.wooferStyle(), d.size(), d.x(), d.y(), throat.z(), true,
                    poseStack, sink, light, overlay);
        }
    }

    /**
     * This mirrors the static version and passes excursion unscaled, unlike the rear driver.
     */
    static void renderThroatDriverDynamic(CabinetDesign design, float excursion, boolean interior,
                                          PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        CabinetDesign.RecessedDriver throat = design.throatDriver();
        if (throat == null || !interior) return;
        DriverRenderer.Driver d = throat.driver();
        if (throat.facesBack()) {
            WooferRenderer.renderRearDynamic(d.wooferStyle(), excursion, d.size(), d.x(), d.y(), throat.z(), true,
                    poseStack, sink, light, overlay);
        } else {
            WooferRenderer.renderFrontDynamic(d.wooferStyle(), excursion, d.size(), d.x(), d.y(), throat.z(), true,
                    poseStack, sink, light, overlay);
        }
    }

    private static void emitEightCornerGuards(CabinetRenderer.Layout l, PoseStack.Pose pose, VertexConsumer c,
                                             int light, int overlay) {
        // Each guard is a 1.24 cube that sticks out 0.04 past the cabinet on the three faces it
        // wraps. On x, for example, a guard spans either x0 - 0.04..x0 + 1.2 or x1 - 1.2..x1 +
        // 0.04. Two positions per axis give 2 × 2 × 2 = 8 guards.
        float g = 1.24F, e = 0.04F;
        float[] xs = {l.x0() - e, l.x1() - g + e};
        float[] ys = {l.y0() - e, l.y1() - g + e};
        float[] zs = {l.z0() - e, l.z1() - g + e};
        for (float cx : xs) {
            for (float cy : ys) {
                for (float cz : zs) {
                    Mesh.emitBoxUnits(pose, c, cx, cy, cz, cx + g, cy + g, cz + g, CORNER_GUARD_RGB, light, overlay);
                }
            }
        }
    }

    private static void renderSideHandles(CabinetRenderer.Layout l, CabinetRenderer.SideRectCutout[] handles, boolean clear,
                                          PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        for (CabinetRenderer.SideRectCutout h : handles) {
            // Each cutout is drawn twice: once on the x0 side with false, and once on the x1 side
            // with true.
            CabinetRenderer.renderRecessedHandle(l.x0(), false, h.cy(), h.cz(), h.halfH(), h.halfZ(), clear, pose, c, light, overlay);
            CabinetRenderer.renderRecessedHandle(l.x1(), true, h.cy(), h.cz(), h.halfH(), h.halfZ(), clear, pose, c, light, overlay);
        }
    }

    /**
     * A vertical partition spanning x0..x1 and y0..y1 with a round hole for the driver: four
     * rectangles around the hole's bounding square, then the ring between circle and square.
     */
    private static void emitPartition(DriverRenderer.Driver d, float y0, float y1, float x0, float x1,
                                            float zFrontPx, float zBackPx,
                                            PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        // r is the opening's half-size. The hole's bounding square is clamped to the partition, so
        // a driver near an edge still yields well-formed rectangles.
        float r = WooferRenderer.openingHalfUnits(d.size());
        float hx0 = Mth.clamp(d.x() - r, x0, x1), hx1 = Mth.clamp(d.x() + r, x0, x1);
        float hy0 = Mth.clamp(d.y() - r, y0, y1), hy1 = Mth.clamp(d.y() + r, y0, y1);
        // Depth is converted once here because emitBaffleRect and the ring quads take converted z
        // but convert x and y themselves.
        float zFront = CabinetRenderer.at(zFrontPx), zBack = CabinetRenderer.at(zBackPx);
        // These draw full-width strips below and above the hole, then the pieces left and right of
        // it. emitBaffleRect drops any piece with no area, for example when clamping pushes the
        // hole against an edge.
        emitBaffleRect(pose, c, x0, y0, x1, hy0, zFront, zBack, true, light, overlay);
        emitBaffleRect(pose, c, x0, hy1, x1, y1, zFront, zBack, true, light, overlay);
        emitBaffleRect(pose, c, x0, hy0, hx0, hy1, zFront, zBack, true, light, overlay);
        emitBaffleRect(pose, c, hx1, hy0, x1, hy1, zFront, zBack, true, light, overlay);
        // Each segment joins a point on the circle to its projection on the bounding square,
        // with one quad on the front face and one on the back.
        for (int s = 0; s < HOLE_SEGMENTS; s++) {
            // Each of the 32 segments covers 11.25°.
            float a0 = (float) (2.0D * Math.PI * s / HOLE_SEGMENTS);
            float a1 = (float) (2.0D * Math.PI * (s + 1) / HOLE_SEGMENTS);
            float i0x = Mth.cos(a0) * r, i0y = Mth.sin(a0) * r;
            float i1x = Mth.cos(a1) * r, i1y = Mth.sin(a1) * r;
            // Dividing a circle point by its larger coordinate magnitude, then scaling by r, moves
            // it along the same ray onto the square of half-size r. At 45°, (0.707r, 0.707r)
            // becomes the corner (r, r); at 0°, (r, 0) stays put, leaving a zero-width sliver. r
            // must be positive, or m is zero.
            float m0 = Math.max(Math.abs(i0x), Math.abs(i0y));
            float m1 = Math.max(Math.abs(i1x), Math.abs(i1y));
            float o0x = i0x / m0 * r, o0y = i0y / m0 * r;
            float o1x = i1x / m1 * r, o1y = i1y / m1 * r;
            Mesh.emitQuad(pose, c, CabinetRenderer.at(d.x() + i1x), CabinetRenderer.at(d.y() + i1y), zFront,
                    CabinetRenderer.at(d.x() + o1x), CabinetRenderer.at(d.y() + o1y), zFront,
                    CabinetRenderer.at(d.x() + o0x), CabinetRenderer.at(d.y() + o0y), zFront,
                    CabinetRenderer.at(d.x() + i0x), CabinetRenderer.at(d.y() + i0y), zFront,
                    PARTITION_RGB, 255, 0.0F, 0.0F, -1.0F, light, overlay);
            // The back quad lists the same corners in reverse order, with the darker back colour
            // and a +z normal.
            Mesh.emitQuad(pose, c, CabinetRenderer.at(d.x() + i0x), CabinetRenderer.at(d.y() + i0y), zBack,
                    CabinetRenderer.at(d.x() + o0x), CabinetRenderer.at(d.y() + o0y), zBack,
                    CabinetRenderer.at(d.x() + o1x), CabinetRenderer.at(d.y() + o1y), zBack,
                    CabinetRenderer.at(d.x() + i1x), CabinetRenderer.at(d.y() + i1y), zBack,
                    THROAT_BACK_RGB, 255, 0.0F, 0.0F, 1.0F, light, overlay);
        }
    }

    private static void emitBaffleRect(PoseStack.Pose pose, VertexConsumer c, float x0, float y0, float x1,
                                             float y1, float zFront, float zBack, boolean backFace,
                                             int light, int overlay) {
        // A piece with zero or negative width or height is skipped entirely, including its back
        // face.
        if (x1 <= x0 || y1 <= y0) return;
        float ax0 = CabinetRenderer.at(x0), ax1 = CabinetRenderer.at(x1);
        float ay0 = CabinetRenderer.at(y0), ay1 = CabinetRenderer.at(y1);
        Mesh.emitQuad(pose, c, ax0, ay0, zFront, ax0, ay1, zFront, ax1, ay1, zFront, ax1, ay0, zFront,
                PARTITION_RGB, 255, 0.0F, 0.0F, -1.0F, light, overlay);
        if (backFace) {
            // The corner order is reversed from the front face so the back face winds toward +z.
            Mesh.emitQuad(pose, c, ax1, ay0, zBack, ax1, ay1, zBack, ax0, ay1, zBack,
                    ax0, ay0, zBack, THROAT_BACK_RGB, 255, 0.0F, 0.0F, 1.0F, light, overlay);
        }
    }
}
