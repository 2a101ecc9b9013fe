/*
 * The shared cabinet geometry every speaker design is drawn from. Positions are in units
 * (sixteenths of a block, model pixels) and at() turns them into blocks about the block centre,
 * where callers translate before drawing. A Layout is the outer box
 * with a front recess: the baffle the drivers sit on lies baffleInset behind the front z0, inside
 * a frame as thick as the walls, and the grille cloth stands grilleDepth before the baffle. Walls
 * are flat faces cut by holes (driver openings, rear ports, a side radiator, side handle pockets,
 * a rear driver), each emitted as horizontal bands whose open spans skip the holes. Opaque bodies
 * take the casing block's sprite; clear finishes draw glass panes through a ClearShell instead,
 * and show the internal baffles, port tubes and the board behind the connector plate.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callaza.soundstage.block.speaker.SpeakerFinish;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

/** Cabinet boxes, their cutouts, clear shells and the hardware on their walls. */
final class CabinetRenderer {

    /** Bands a round hole is cut into, per face. */
    private static final int HOLE_BANDS = 12;
    /** Depth of a side handle pocket. */
    private static final float HANDLE_DEPTH = 1.0f;
    private static final int HARDWARE = 0x1C1E21;
    private static final int BRACE = 0x6B5A45;
    private static final int DAMPING = 0xB8B2A6;
    private static final int BOARD = 0x1B462C;
    private static final int EDGE = 0x2A2D31;

    private CabinetRenderer() {
    }

    /** Units (sixteenths of a block) to blocks about the block centre: 8 units is 0. */
    static float at(float units) {
        return (units - 8f) / 16f;
    }

    // ------------------------------------------------------------------ values

    /**
     * The outer box, the baffle's inset behind the front, how far the grille's front stands before
     * the baffle, the frame (wall) thickness, and the grille cloth's height range.
     */
    record Layout(float x0, float y0, float z0, float x1, float y1, float z1,
                  float baffleInset, float grilleDepth, float frame, float grilleY0, float grilleY1) {

        /** A grille over the whole front. */
        Layout(float x0, float y0, float z0, float x1, float y1, float z1,
               float baffleInset, float grilleDepth, float frame) {
            this(x0, y0, z0, x1, y1, z1, baffleInset, grilleDepth, frame, y0, y1);
        }

        /** Depth of the baffle's front face, where the drivers mount. */
        float baffleZ() {
            return z0 + baffleInset;
        }

        /** Depth of the grille cloth's front. */
        float grilleFrontZ() {
            return baffleZ() - grilleDepth;
        }
    }

    /** A round port through the rear wall at (x, y), its tube reaching tubeDepth into the box. */
    record RearPort(float x, float y, float radius, float tubeDepth) {
    }

    /** A brace inside the box, or a damping shelf. */
    record InternalBaffle(float x0, float y0, float z0, float x1, float y1, float z1, boolean shelf) {

        InternalBaffle(float x0, float y0, float z0, float x1, float y1, float z1) {
            this(x0, y0, z0, x1, y1, z1, false);
        }

        /** Reflected across the width centreline 8. */
        InternalBaffle mirrored() {
            return new InternalBaffle(16f - x1, y0, z0, 16f - x0, y1, z1, shelf);
        }
    }

    /** A round passive radiator in the left or right wall, centred at (cy, cz). */
    record SideCutout(boolean rightSide, float cy, float cz, float radius) {
    }

    /** A handle pocket in both side walls, centred at (cy, cz). */
    record SideRectCutout(float cy, float cz, float halfH, float halfZ) {
    }

    /** An opening in a wall, in the wall's own two axes: an ellipse when round, else a rectangle. */
    record Hole(float x, float y, float halfW, float halfH, boolean round) {

        static Hole circle(float x, float y, float rx, float ry) {
            return new Hole(x, y, rx, ry, true);
        }

        static Hole rect(float x, float y, float halfW, float halfH) {
            return new Hole(x, y, halfW, halfH, false);
        }

        /** The blocked span [from, to] of the band through b, or null. */
        float[] span(float b) {
            if (halfH <= 0f) return null;
            float d = (b - y) / halfH;
            if (Math.abs(d) >= 1f) return null;
            float half = round ? halfW * (float) Math.sqrt(1f - d * d) : halfW;
            return new float[]{x - half, x + half};
        }
    }

    /** What is cut out of the side and rear walls. */
    record WallCutouts(RearPort[] ports, SideCutout sideRadiator, SideRectCutout[] sideHandles, Hole rearHole) {

        WallCutouts(RearPort[] ports, SideCutout sideRadiator, SideRectCutout[] sideHandles) {
            this(ports, sideRadiator, sideHandles, null);
        }

        /** Rear wall holes, in (x, y). */
        List<Hole> rear() {
            List<Hole> out = new ArrayList<>();
            if (ports != null) for (RearPort p : ports) if (p != null) out.add(Hole.circle(p.x(), p.y(), p.radius(), p.radius()));
            if (rearHole != null) out.add(rearHole);
            return out;
        }

        /** Holes in one side wall, in (z, y). */
        List<Hole> side(boolean right) {
            List<Hole> out = new ArrayList<>();
            if (sideRadiator != null && sideRadiator.rightSide() == right) {
                out.add(Hole.circle(sideRadiator.cz(), sideRadiator.cy(), sideRadiator.radius(), sideRadiator.radius()));
            }
            if (sideHandles != null) for (SideRectCutout h : sideHandles) out.add(Hole.rect(h.cz(), h.cy(), h.halfZ(), h.halfH()));
            return out;
        }
    }

    /** The connector plate on the rear wall. */
    enum PlateKind {
        PASSIVE_BINDING_POSTS(1.6f, 1.2f, 2, 0, 0),
        PASSIVE_MINI_POSTS(1.1f, 0.8f, 2, 0, 0),
        PASSIVE_TERMINAL_POSTS(2.0f, 1.4f, 4, 0, 0),
        PASSIVE_CONNECTOR_DISH(1.6f, 1.6f, 2, 0, 0),
        ACTIVE_STUDIO_AMP(3.0f, 3.6f, 0, 4, 2),
        ACTIVE_SUB_PLATE_AMP(4.2f, 3.8f, 0, 7, 3),
        ACTIVE_PORTABLE_PORTS(1.4f, 0.6f, 2, 0, 0),
        ACTIVE_PARTY_AMP(3.4f, 2.4f, 2, 5, 2),
        SOUNDBAR_INPUT(1.6f, 0.7f, 2, 0, 0);

        final float halfW, halfH;
        final int posts, fins, knobs;

        PlateKind(float halfW, float halfH, int posts, int fins, int knobs) {
            this.halfW = halfW;
            this.halfH = halfH;
            this.posts = posts;
            this.fins = fins;
            this.knobs = knobs;
        }
    }

    /** The see-through walls of a clear cabinet. */
    @FunctionalInterface
    interface ClearShell {
        void panes(PoseStack.Pose pose, VertexConsumer c, int rgb, int alpha, int light, int overlay);
    }

    /** A clear box whose panes sit between edges of the given width; capped adds top and bottom. */
    record BoxShell(float x0, float y0, float z0, float x1, float y1, float z1, float edge, boolean capped)
            implements ClearShell {

        @Override
        public void panes(PoseStack.Pose pose, VertexConsumer c, int rgb, int alpha, int light, int overlay) {
            Tex t = Tex.WHOLE;
            float e = edge;
            face(pose, c, Axis.Z, z0, -1, x0 + e, y0 + e, x1 - e, y1 - e, List.of(), t, rgb, alpha, light, overlay);
            face(pose, c, Axis.Z, z1, 1, x0 + e, y0 + e, x1 - e, y1 - e, List.of(), t, rgb, alpha, light, overlay);
            face(pose, c, Axis.X, x0, -1, z0 + e, y0 + e, z1 - e, y1 - e, List.of(), t, rgb, alpha, light, overlay);
            face(pose, c, Axis.X, x1, 1, z0 + e, y0 + e, z1 - e, y1 - e, List.of(), t, rgb, alpha, light, overlay);
            if (capped) {
                face(pose, c, Axis.Y, y0, -1, x0 + e, z0 + e, x1 - e, z1 - e, List.of(), t, rgb, alpha, light, overlay);
                face(pose, c, Axis.Y, y1, 1, x0 + e, z0 + e, x1 - e, z1 - e, List.of(), t, rgb, alpha, light, overlay);
            }
        }
    }

    // ------------------------------------------------------------------ bodies

    /** The cabinet: an opaque casing with its openings, or, for clear finishes, only the grille. */
    static void render(Layout l, SpeakerFinish finish, boolean grille, Hole[] holes, WallCutouts cutouts,
                       PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        if (!finish.isTransparent()) {
            Tex wood = sprite(finish.casing());
            float bz = l.baffleZ(), r = l.frame();
            sink.emit(AtlasSprites.CUTOUT, (pose, c) -> {
                face(pose, c, Axis.Z, bz, -1, l.x0() + r, l.y0() + r, l.x1() - r, l.y1() - r, List.of(holes), wood, 0xFFFFFF, 255, light, overlay);
                face(pose, c, Axis.Z, l.z1(), 1, l.x0(), l.y0(), l.x1(), l.y1(), cutouts == null ? List.of() : cutouts.rear(), wood, 0xFFFFFF, 255, light, overlay);
                face(pose, c, Axis.X, l.x0(), -1, l.z0(), l.y0(), l.z1(), l.y1(), cutouts == null ? List.of() : cutouts.side(false), wood, 0xFFFFFF, 255, light, overlay);
                face(pose, c, Axis.X, l.x1(), 1, l.z0(), l.y0(), l.z1(), l.y1(), cutouts == null ? List.of() : cutouts.side(true), wood, 0xFFFFFF, 255, light, overlay);
                face(pose, c, Axis.Y, l.y0(), -1, l.x0(), l.z0(), l.x1(), l.z1(), List.of(), wood, 0xFFFFFF, 255, light, overlay);
                face(pose, c, Axis.Y, l.y1(), 1, l.x0(), l.z0(), l.x1(), l.z1(), List.of(), wood, 0xFFFFFF, 255, light, overlay);
                if (bz > l.z0() && r > 0f) {
                    // The frame: its front face and the four inner walls of the recess.
                    Hole opening = Hole.rect((l.x0() + l.x1()) / 2f, (l.y0() + l.y1()) / 2f,
                            (l.x1() - l.x0()) / 2f - r, (l.y1() - l.y0()) / 2f - r);
                    face(pose, c, Axis.Z, l.z0(), -1, l.x0(), l.y0(), l.x1(), l.y1(), List.of(opening), wood, 0xFFFFFF, 255, light, overlay);
                    face(pose, c, Axis.X, l.x0() + r, 1, l.z0(), l.y0() + r, bz, l.y1() - r, List.of(), wood, 0xFFFFFF, 255, light, overlay);
                    face(pose, c, Axis.X, l.x1() - r, -1, l.z0(), l.y0() + r, bz, l.y1() - r, List.of(), wood, 0xFFFFFF, 255, light, overlay);
                    face(pose, c, Axis.Y, l.y0() + r, 1, l.x0() + r, l.z0(), l.x1() - r, bz, List.of(), wood, 0xFFFFFF, 255, light, overlay);
                    face(pose, c, Axis.Y, l.y1() - r, -1, l.x0() + r, l.z0(), l.x1() - r, bz, List.of(), wood, 0xFFFFFF, 255, light, overlay);
                }
            });
        }
        if (grille) {
            Tex cloth = sprite(finish.grille());
            float r = l.frame();
            float gy0 = Math.max(l.grilleY0(), l.y0() + r), gy1 = Math.min(l.grilleY1(), l.y1() - r);
            sink.emit(AtlasSprites.CUTOUT, (pose, c) -> face(pose, c, Axis.Z, l.grilleFrontZ(), -1,
                    l.x0() + r, gy0, l.x1() - r, gy1, List.of(), cloth, 0xFFFFFF, 255, light, overlay));
        }
    }

    /** A plain box in the casing's material. */
    static void renderWoodBox(SpeakerFinish finish, float x0, float y0, float z0, float x1, float y1, float z1,
                              GeometrySink sink, int light, int overlay) {
        renderWoodBoxWithRearPorts(finish, x0, y0, z0, x1, y1, z1, null, sink, light, overlay);
    }

    /** A box in the casing's material whose rear wall is open at the ports. */
    static void renderWoodBoxWithRearPorts(SpeakerFinish finish, float x0, float y0, float z0, float x1, float y1,
                                           float z1, RearPort[] ports, GeometrySink sink, int light, int overlay) {
        Tex wood = sprite(finish.casing());
        List<Hole> rear = new WallCutouts(ports, null, null).rear();
        sink.emit(AtlasSprites.CUTOUT, (pose, c) -> box(pose, c, x0, y0, z0, x1, y1, z1, rear, wood, false, light, overlay));
    }

    /** A side cheek in the casing's material; the grain runs from the front on either side. */
    static void renderCheek(SpeakerFinish finish, float x0, float y0, float z0, float x1, float y1, float z1,
                            boolean left, GeometrySink sink, int light, int overlay) {
        Tex wood = sprite(finish.casing());
        sink.emit(AtlasSprites.CUTOUT, (pose, c) -> box(pose, c, x0, y0, z0, x1, y1, z1, List.of(), wood, left, light, overlay));
    }

    /** Draws a clear finish's panes in glass of the casing's texture; opaque finishes draw none. */
    static void renderClearShell(ClearShell shell, SpeakerFinish finish, PoseStack poseStack, GeometrySink sink,
                                 int light, int overlay) {
        if (!finish.isTransparent()) return;
        Identifier id = finish.casing();
        Identifier texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/block/" + id.getPath() + ".png");
        sink.emit(SoundstageRenderTypes.glass(texture), (pose, c) -> shell.panes(pose, c, 0xFFFFFF, 255, light, overlay));
    }

    /** The clear walls of a layout: rear, sides, top and bottom, open at the cutouts; the front stays open. */
    static void clearPanes(PoseStack.Pose pose, VertexConsumer c, Layout l, WallCutouts cutouts, int rgb, int alpha,
                           int light, int overlay) {
        Tex t = Tex.WHOLE;
        face(pose, c, Axis.Z, l.z1(), 1, l.x0(), l.y0(), l.x1(), l.y1(), cutouts == null ? List.of() : cutouts.rear(), t, rgb, alpha, light, overlay);
        face(pose, c, Axis.X, l.x0(), -1, l.z0(), l.y0(), l.z1(), l.y1(), cutouts == null ? List.of() : cutouts.side(false), t, rgb, alpha, light, overlay);
        face(pose, c, Axis.X, l.x1(), 1, l.z0(), l.y0(), l.z1(), l.y1(), cutouts == null ? List.of() : cutouts.side(true), t, rgb, alpha, light, overlay);
        face(pose, c, Axis.Y, l.y0(), -1, l.x0(), l.z0(), l.x1(), l.z1(), List.of(), t, rgb, alpha, light, overlay);
        face(pose, c, Axis.Y, l.y1(), 1, l.x0(), l.z0(), l.x1(), l.z1(), List.of(), t, rgb, alpha, light, overlay);
    }

    /** A front pane across the layout from mouthTop up to its top. */
    static void frontWindowPane(PoseStack.Pose pose, VertexConsumer c, Layout l, float mouthTop, int rgb, int alpha,
                                int light, int overlay) {
        face(pose, c, Axis.Z, l.z0(), -1, l.x0(), Math.max(l.y0(), mouthTop), l.x1(), l.y1(), List.of(), Tex.WHOLE,
                rgb, alpha, light, overlay);
    }

    /** The twelve edges of a clear box as bars of the given width, inside its bounds. */
    static void clearBoxEdges(PoseStack.Pose pose, VertexConsumer c, float x0, float y0, float z0, float x1, float y1,
                              float z1, float w, int light, int overlay) {
        for (float y : new float[]{y0, y1 - w}) {
            for (float z : new float[]{z0, z1 - w}) Mesh.emitBoxUnits(pose, c, x0, y, z, x1, y + w, z + w, EDGE, light, overlay);
            for (float x : new float[]{x0, x1 - w}) Mesh.emitBoxUnits(pose, c, x, y, z0 + w, x + w, y + w, z1 - w, EDGE, light, overlay);
        }
        for (float x : new float[]{x0, x1 - w}) {
            for (float z : new float[]{z0, z1 - w}) Mesh.emitBoxUnits(pose, c, x, y0 + w, z, x + w, y1 - w, z + w, EDGE, light, overlay);
        }
    }

    // ------------------------------------------------------------------ hardware

    /** Braces and damping shelves, seen only through a clear cabinet, kept inside the box behind the baffle. */
    static void renderInternalBaffles(InternalBaffle[] baffles, Layout l, boolean clear, PoseStack.Pose pose,
                                      VertexConsumer c, int light, int overlay) {
        if (!clear) return;
        for (InternalBaffle b : baffles) {
            Mesh.emitBoxUnits(pose, c, Math.max(b.x0(), l.x0()), Math.max(b.y0(), l.y0()), Math.max(b.z0(), l.baffleZ()),
                    Math.min(b.x1(), l.x1()), Math.min(b.y1(), l.y1()), Math.min(b.z1(), l.z1()),
                    b.shelf() ? DAMPING : BRACE, light, overlay);
        }
    }

    /**
     * The port tubes reaching in from the rear wall at rearZ, and the connector plate centred at
     * (cupX, cupY) with its posts, fins and knobs; no plate where cupX is not positive. A clear
     * cabinet also shows the board behind the plate.
     */
    static void renderRearHardware(float rearZ, RearPort[] ports, float cupX, float cupY, PlateKind kind, boolean clear,
                                   PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        if (ports != null) {
            for (RearPort p : ports) {
                if (p == null) continue;
                Mesh.emitOffsetCylinderShell(pose, c, at(p.x()), at(p.y()), p.radius() / 16f, at(rearZ - p.tubeDepth()),
                        at(rearZ), HARDWARE, light, overlay);
            }
        }
        if (cupX <= 0f || kind == null) return;
        float w = kind.halfW, h = kind.halfH, back = rearZ + 0.15f;
        Mesh.emitBoxUnits(pose, c, cupX - w, cupY - h, rearZ, cupX + w, cupY + h, back, HARDWARE, light, overlay);
        if (clear) Mesh.emitBoxUnits(pose, c, cupX - w + 0.2f, cupY - h + 0.2f, rearZ - 0.6f, cupX + w - 0.2f, cupY + h - 0.2f, rearZ - 0.45f, BOARD, light, overlay);
        // Posts in a row (two rows of pairs for four), red and black in turn.
        int perRow = Math.min(kind.posts, 2);
        for (int i = 0; i < kind.posts; i++) {
            float px = cupX + (i % perRow - (perRow - 1) / 2f) * w, py = kind.posts > 2 ? cupY + (i < 2 ? h / 2f : -h / 2f) : cupY;
            float pr = Math.min(w, h) * 0.3f;
            int rgb = i % 2 == 0 ? 0xB0302A : 0x202020;
            Mesh.emitOffsetCylinderShell(pose, c, at(px), at(py), pr / 16f, at(back), at(back + 0.7f), rgb, light, overlay);
            Mesh.emitOffsetDisc(pose, c, at(px), at(py), pr / 16f, at(back + 0.7f), rgb, 1f, light, overlay);
        }
        // Heat-sink fins across the upper half, knobs along the lower edge.
        for (int i = 0; i < kind.fins; i++) {
            float fx = cupX - w + (i + 0.5f) * (2f * w / kind.fins);
            Mesh.emitBoxUnits(pose, c, fx - 0.08f, cupY, back, fx + 0.08f, cupY + h - 0.3f, back + 0.8f, 0x3A3E44, light, overlay);
        }
        for (int i = 0; i < kind.knobs; i++) {
            float kx = cupX - w + (i + 0.5f) * (2f * w / kind.knobs), ky = cupY - h / 2f;
            Mesh.emitOffsetCylinderShell(pose, c, at(kx), at(ky), 0.4f / 16f, at(back), at(back + 0.5f), 0x2D3239, light, overlay);
            Mesh.emitOffsetDisc(pose, c, at(kx), at(ky), 0.4f / 16f, at(back + 0.5f), 0x2D3239, 1f, light, overlay);
        }
    }

    /** A handle pocket sunk into the side wall at faceX: its back, four walls and a grip bar. */
    static void renderRecessedHandle(float faceX, boolean rightSide, float cy, float cz, float halfH, float halfZ,
                                     boolean clear, PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        float in = rightSide ? faceX - HANDLE_DEPTH : faceX + HANDLE_DEPTH;
        float back = rightSide ? in - 0.1f : in + 0.1f;
        // Seen through a clear wall the pocket shows its outside, lighter.
        int rgb = clear ? 0x3A3E44 : HARDWARE;
        Mesh.emitBoxUnits(pose, c, in, cy - halfH, cz - halfZ, back, cy + halfH, cz + halfZ, rgb, light, overlay);
        Mesh.emitBoxUnits(pose, c, faceX, cy + halfH - 0.1f, cz - halfZ, in, cy + halfH, cz + halfZ, rgb, light, overlay);
        Mesh.emitBoxUnits(pose, c, faceX, cy - halfH, cz - halfZ, in, cy - halfH + 0.1f, cz + halfZ, rgb, light, overlay);
        Mesh.emitBoxUnits(pose, c, faceX, cy - halfH, cz - halfZ, in, cy + halfH, cz - halfZ + 0.1f, rgb, light, overlay);
        Mesh.emitBoxUnits(pose, c, faceX, cy - halfH, cz + halfZ - 0.1f, in, cy + halfH, cz + halfZ, rgb, light, overlay);
        float mid = (faceX + in) / 2f;
        Mesh.emitBoxUnits(pose, c, mid - 0.15f, cy + halfH * 0.3f, cz - halfZ, mid + 0.15f, cy + halfH * 0.6f, cz + halfZ, 0x4A4F57, light, overlay);
    }

    /** The frame of a passive radiator set flush into a side wall, facing out of it. */
    static void renderFlushPassiveRadiatorStatic(float faceX, boolean rightSide, float cy, float cz, float radius,
                                                 boolean clear, PoseStack poseStack, GeometrySink sink, int light,
                                                 int overlay) {
        poseStack.pushPose();
        faceOutOfSide(poseStack, faceX, rightSide, cy, cz);
        WooferRenderer.renderFrontStatic(WooferRenderer.Style.ROUND_MID, radiatorWidth(radius), 8f, 8f, 8f, clear,
                poseStack, sink, light, overlay);
        poseStack.popPose();
    }

    /** The moving diaphragm of a side passive radiator, at the given excursion. */
    static void renderFlushPassiveRadiatorDynamic(float faceX, boolean rightSide, float cy, float cz, float radius,
                                                  float excursion, boolean interior, PoseStack poseStack,
                                                  GeometrySink sink, int light, int overlay) {
        poseStack.pushPose();
        faceOutOfSide(poseStack, faceX, rightSide, cy, cz);
        WooferRenderer.renderFrontDynamic(WooferRenderer.Style.ROUND_MID, excursion, radiatorWidth(radius), 8f, 8f, 8f,
                interior, poseStack, sink, light, overlay);
        poseStack.popPose();
    }

    /** The driver width whose opening is the given radius. */
    private static float radiatorWidth(float radius) {
        return 2f * radius * 0.482f / 0.43f;
    }

    /** Moves to the point on the side wall and turns so that -z points out of that wall. */
    private static void faceOutOfSide(PoseStack poseStack, float faceX, boolean rightSide, float cy, float cz) {
        poseStack.translate(at(faceX), at(cy), at(cz));
        poseStack.rotate(new Quaternionf().rotationY((float) (rightSide ? -Math.PI / 2 : Math.PI / 2)));
    }

    // ------------------------------------------------------------------ faces

    /** The three wall orientations: the axis a face's normal runs along. */
    private enum Axis { X, Y, Z }

    /** Texture mapping: a face's units map from (u0, v0) across (du, dv), 16 units or the face's size per span. */
    private record Tex(float u0, float v0, float du, float dv) {
        static final Tex WHOLE = new Tex(0f, 0f, 1f, 1f);
    }

    private static Tex sprite(Identifier block) {
        TextureAtlasSprite s = AtlasSprites.sprite(Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath()));
        return new Tex(s.getU0(), s.getV0(), s.getU1() - s.getU0(), s.getV1() - s.getV0());
    }

    /** A closed box of six textured faces; the rear face is cut by the holes. */
    private static void box(PoseStack.Pose pose, VertexConsumer c, float x0, float y0, float z0, float x1, float y1,
                            float z1, List<Hole> rear, Tex t, boolean mirrorU, int light, int overlay) {
        Tex m = mirrorU ? new Tex(t.u0() + t.du(), t.v0(), -t.du(), t.dv()) : t;
        face(pose, c, Axis.Z, z0, -1, x0, y0, x1, y1, List.of(), m, 0xFFFFFF, 255, light, overlay);
        face(pose, c, Axis.Z, z1, 1, x0, y0, x1, y1, rear, m, 0xFFFFFF, 255, light, overlay);
        face(pose, c, Axis.X, x0, -1, z0, y0, z1, y1, List.of(), m, 0xFFFFFF, 255, light, overlay);
        face(pose, c, Axis.X, x1, 1, z0, y0, z1, y1, List.of(), m, 0xFFFFFF, 255, light, overlay);
        face(pose, c, Axis.Y, y0, -1, x0, z0, x1, z1, List.of(), m, 0xFFFFFF, 255, light, overlay);
        face(pose, c, Axis.Y, y1, 1, x0, z0, x1, z1, List.of(), m, 0xFFFFFF, 255, light, overlay);
    }

    /**
     * A flat face at depth d along the axis, facing its sign, spanning a0..a1 by b0..b1 in its own
     * axes (x, y for Z; z, y for X; x, z for Y), with the holes left open. The face is cut into
     * horizontal bands at each hole's edges (round holes in several bands); each band emits the
     * spans between the holes it crosses.
     */
    private static void face(PoseStack.Pose pose, VertexConsumer c, Axis axis, float d, float sign,
                             float a0, float b0, float a1, float b1, List<Hole> holes, Tex t, int rgb, int alpha,
                             int light, int overlay) {
        if (a1 <= a0 || b1 <= b0) return;
        List<Float> cuts = new ArrayList<>(List.of(b0, b1));
        for (Hole h : holes) {
            int n = h.round() ? HOLE_BANDS : 1;
            for (int i = 0; i <= n; i++) {
                float b = h.y() - h.halfH() + 2f * h.halfH() * i / n;
                if (b > b0 && b < b1) cuts.add(b);
            }
        }
        cuts.sort(null);
        float spanA = Math.max(16f, a1 - a0), spanB = Math.max(16f, b1 - b0);
        for (int i = 0; i + 1 < cuts.size(); i++) {
            float lo = cuts.get(i), hi = cuts.get(i + 1);
            if (hi - lo < 1.0e-4f) continue;
            List<float[]> blocked = new ArrayList<>();
            for (Hole h : holes) {
                float[] s = h.span((lo + hi) / 2f);
                if (s != null) blocked.add(s);
            }
            blocked.sort((p, q) -> Float.compare(p[0], q[0]));
            float from = a0;
            for (float[] s : blocked) {
                if (s[0] > from) band(pose, c, axis, d, sign, from, lo, Math.min(s[0], a1), hi, a0, b0, spanA, spanB, t, rgb, alpha, light, overlay);
                from = Math.max(from, s[1]);
                if (from >= a1) break;
            }
            if (from < a1) band(pose, c, axis, d, sign, from, lo, a1, hi, a0, b0, spanA, spanB, t, rgb, alpha, light, overlay);
        }
    }

    private static void band(PoseStack.Pose pose, VertexConsumer c, Axis axis, float d, float sign,
                             float a0, float b0, float a1, float b1, float originA, float originB,
                             float spanA, float spanB, Tex t, int rgb, int alpha, int light, int overlay) {
        float[] p = new float[12];
        float[][] corners = {{a0, b0}, {a0, b1}, {a1, b1}, {a1, b0}};
        for (int k = 0; k < 4; k++) {
            float a = corners[k][0], b = corners[k][1];
            float x = axis == Axis.X ? d : a, y = axis == Axis.Y ? d : b, z = axis == Axis.Z ? d : axis == Axis.X ? a : b;
            p[k * 3] = at(x);
            p[k * 3 + 1] = at(y);
            p[k * 3 + 2] = at(z);
        }
        float nx = axis == Axis.X ? sign : 0f, ny = axis == Axis.Y ? sign : 0f, nz = axis == Axis.Z ? sign : 0f;
        boolean forward = Mesh.windsWith(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11], nx, ny, nz);
        for (int i = 0; i < 4; i++) {
            int k = forward ? i : 3 - i;
            float u = t.u0() + t.du() * (corners[k][0] - originA) / spanA;
            float v = t.v0() + t.dv() * (corners[k][1] - originB) / spanB;
            Mesh.addTintedVertex(c, pose, p[k * 3], p[k * 3 + 1], p[k * 3 + 2], u, v, rgb, alpha, nx, ny, nz, light, overlay);
        }
    }
}
