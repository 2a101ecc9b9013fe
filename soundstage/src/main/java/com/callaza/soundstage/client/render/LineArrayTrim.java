/*
 * Emits the line array cabinet's extra geometry in block units where a block spans 0 to 16.
 * emitParts produces up to two elements: rigging boxes plus the optional grille rim on a white
 * sprite, and the tiled grille face on a perforated sprite, both in the cutout layer. Mounted
 * cabinets use a fixed layout; ceiling mounts get two clamps drawn here, and every other mount is
 * handed to SpeakerMounts.emitBracket.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerMount;

import org.joml.Vector3f;

/**
 * The line array cabinet's trim: rigging rails and pins on both sides, link plates to a
 * cabinet above, an optional bumper on top, and an inset perforated grille with a rim.
 */
final class LineArrayTrim implements CabinetTrim {
    /** Rigging steel. */
    private static final int STEEL_RGB = 0x24282E;

    /** Rigging pin/eye hardware. */
    private static final int PIN_RGB = 0x8A939E;

    /** The bumper frame on top of the array. */
    private static final int BUMPER_RGB = 0x1E2228;

    /** The sockets in the bumper's pickup points. */
    private static final int SOCKET_RGB = 0x14161A;

    /** Z-offsets of the two rod rails: front half, back half. */
    private static final float[] RAIL_Z = { 3.45f, 11.45f };

    /** One rail's Z extent, shared by the rails and the plates gripping them. */
    private static final float RAIL_DEPTH = 1.1f;

    /** Inset of the grille rim from the cabinet's edges, and the rim's width. */
    private static final float GRILLE_INSET = 0.55f;
    private static final float GRILLE_RIM = 0.2f;

    /** The grille texture's tile, in pixels. */
    private static final float GRILLE_TILE_PX = 4f;

    /**
     * The only instance, since the constructor is private.
     */
    static final LineArrayTrim INSTANCE = new LineArrayTrim();

    private LineArrayTrim() {
    }

    /** The perforated grille face inside the rim, tiled every {@link #GRILLE_TILE_PX}; faces -Z. */
    static void renderGrilleFace(CabinetRenderer.Layout l, int tint, PoseStack.Pose pose,
                                 VertexConsumer c, int light, int overlay) {
        // The face is inset by both the rim inset and the rim width so it sits inside the rim
        // strips.
        float x0 = l.x0() + GRILLE_INSET + GRILLE_RIM;
        float x1 = l.x1() - GRILLE_INSET - GRILLE_RIM;
        float y0 = l.y0() + GRILLE_INSET + GRILLE_RIM;
        float y1 = l.y1() - GRILLE_INSET - GRILLE_RIM;
        float z = CabinetRenderer.at(l.grilleFrontZ());
        // The -Z normal is transformed once by the pose and shared by every tile's vertices.
        Vector3f n = pose.transformNormal(0, 0, -1, new Vector3f());
        // Tiles step 4 units and the last one is clipped: for a span from 0.75 to 15.25, tiles
        // start at 0.75, 4.75, 8.75 and 12.75, and the last is 2.5 wide with u1 = 0.625, so the
        // texture is cut rather than stretched. The 0.001 margin stops float drift from adding a
        // sliver tile.
        for (float tx = x0; tx < x1 - 1.0e-3f; tx += GRILLE_TILE_PX) {
            float tx1 = Math.min(x1, tx + GRILLE_TILE_PX);
            float u1 = (tx1 - tx) / GRILLE_TILE_PX;
            for (float ty = y0; ty < y1 - 1.0e-3f; ty += GRILLE_TILE_PX) {
                float ty1 = Math.min(y1, ty + GRILLE_TILE_PX);
                float v1 = (ty1 - ty) / GRILLE_TILE_PX;
                float ax = CabinetRenderer.at(tx), bx = CabinetRenderer.at(tx1),
                      ay = CabinetRenderer.at(ty), by = CabinetRenderer.at(ty1);
                // Every tile starts its UVs at 0, so the pattern restarts at each tile's corner.
                Mesh.addTintedVertex(c, pose, ax, ay, z, 0, 0, tint, 255, n.x(), n.y(), n.z(), light, overlay);
                Mesh.addTintedVertex(c, pose, ax, by, z, 0, v1, tint, 255, n.x(), n.y(), n.z(), light, overlay);
                Mesh.addTintedVertex(c, pose, bx, by, z, u1, v1, tint, 255, n.x(), n.y(), n.z(), light, overlay);
                Mesh.addTintedVertex(c, pose, bx, ay, z, u1, 0, tint, 255, n.x(), n.y(), n.z(), light, overlay);
            }
        }
    }

    /** The grille's rim: four strips framing the face, in a darkened tint. */
    static void renderGrilleRim(CabinetRenderer.Layout l, int tint, PoseStack.Pose pose,
                                VertexConsumer c, int light, int overlay) {
        float x0 = l.x0() + GRILLE_INSET, x1 = l.x1() - GRILLE_INSET,
              y0 = l.y0() + GRILLE_INSET, y1 = l.y1() - GRILLE_INSET;
        float z0 = l.grilleFrontZ(), z1 = l.z0();
        // Halves each channel (the mask clears bits shifted in from the next channel), then adds
        // 10 to each: 0x4C4C4C becomes 0x262626, then 0x303030. A channel can reach at most 0x89,
        // so it never carries into the next one.
        int rgb = ((tint >> 1) & 0x7F7F7F) + 0x0A0A0A;
        // The top and bottom strips run full width and the side strips fit between them, so the
        // corners are not drawn twice.
        Mesh.emitBoxUnits(pose, c, x0, y0, z0, x1, y0 + GRILLE_RIM, z1, rgb, light, overlay);
        Mesh.emitBoxUnits(pose, c, x0, y1 - GRILLE_RIM, z0, x1, y1, z1, rgb, light, overlay);
        Mesh.emitBoxUnits(pose, c, x0, y0 + GRILLE_RIM, z0, x0 + GRILLE_RIM, y1 - GRILLE_RIM, z1, rgb, light, overlay);
        Mesh.emitBoxUnits(pose, c, x1 - GRILLE_RIM, y0 + GRILLE_RIM, z0, x1, y1 - GRILLE_RIM, z1, rgb, light, overlay);
    }

    /**
     * The side rigging: a rail with two pins per rail position on each side, link plates and
     * bolts up to the cabinet above when there is one, and the bumper with its two sockets
     * on top when shown.
     */
    static void renderLineArrayRigging(boolean hasAbove, boolean showBumper, PoseStack.Pose pose,
                                       VertexConsumer c, int light, int overlay) {
        // above + 1.1 = 17.5, so the link plates run from 14.5, below this cabinet's top, past the
        // block boundary at 16.
        float y0 = 8.4f, y1 = 15.6f;
        float above = 8.0f + y0;
        // Right-side X values mirror the left ones across x = 8; for example, the left rail at
        // -0.04 to 0.68 becomes 15.32 to 16.04. Moving outward, the order is rail, pins, plate,
        // bolts.
        for (boolean left : new boolean[] { true, false }) {
            float railX0 = left ? -0.04f : 15.32f;
            float railX1 = left ? 0.68f : 16.04f;
            float pinX0 = left ? -0.12f : 15.96f;
            float pinX1 = left ? 0.04f : 16.12f;
            float plateX0 = left ? -0.42f : 16.08f;
            float plateX1 = left ? -0.08f : 16.42f;
            float boltX0 = left ? -0.58f : 16.38f;
            float boltX1 = left ? -0.38f : 16.58f;
            for (float rz : RAIL_Z) {
                // The rail is shortened by 0.15 at each end, spanning 8.55 to 15.45, and the pins
                // near its ends sit within its 1.1 depth.
                Mesh.emitBoxUnits(pose, c, railX0, y0 + 0.15f, rz, railX1, y1 - 0.15f, rz + RAIL_DEPTH, STEEL_RGB,
                        light, overlay);
                for (float py : new float[] { y0 + 0.55f, y1 - 0.55f }) {
                    Mesh.emitBoxUnits(pose, c, pinX0, py - 0.22f, rz + 0.35f, pinX1, py + 0.22f, rz + 0.75f, PIN_RGB,
                            light, overlay);
                }
                if (hasAbove) {
                    // The plate is 0.15 deeper than the rail on both Z sides, so it wraps around
                    // the rail.
                    Mesh.emitBoxUnits(pose, c, plateX0, y1 - 1.1f, rz - 0.15f, plateX1, above + 1.1f,
                            rz + RAIL_DEPTH + 0.15f, STEEL_RGB, light, overlay);
                    for (float py : new float[] { y1 - 0.55f, above + 0.55f }) {
                        Mesh.emitBoxUnits(pose, c, boltX0, py - 0.25f, rz + 0.3f, boltX1, py + 0.25f, rz + 0.8f,
                                PIN_RGB, light, overlay);
                    }
                }
            }
        }
        if (showBumper) {
            // The bumper's body is centred on x = 8 and lifted 0.04 above the cabinet's top; rails
            // then cross the full width at both rail Z positions.
            Mesh.emitBoxUnits(pose, c, 6.85f, y1 + 0.04f, 2.9f, 9.15f, y1 + 1.15f, 13.3f, BUMPER_RGB, light, overlay);
            for (float rz : RAIL_Z) {
                Mesh.emitBoxUnits(pose, c, 0.0f, y1 + 0.1f, rz, 16.0f, y1 + 0.85f, rz + RAIL_DEPTH, STEEL_RGB, light,
                        overlay);
            }
            for (float sz : new float[] { 4.15f, 11.85f }) {
                // Each pickup point is a 1.3-wide pin-colour block with a 0.7-wide dark socket on
                // top.
                Mesh.emitBoxUnits(pose, c, 7.35f, y1 + 1.15f, sz - 0.55f, 8.65f, y1 + 1.78f, sz + 0.55f, PIN_RGB,
                        light, overlay);
                Mesh.emitBoxUnits(pose, c, 7.65f, y1 + 1.32f, sz - 0.24f, 8.35f, y1 + 1.66f, sz + 0.24f, SOCKET_RGB,
                        light, overlay);
            }
        }
    }

    /** The fixed layout used when the cabinet is mounted. */
    private static final CabinetRenderer.Layout MOUNT_LAYOUT = new CabinetRenderer.Layout(
            0.0f, 0.4f, 2.6f, 16.0f, 15.6f, 13.6f, 0.5f, 0.85f, 0.55f);

    @Override
    public boolean casingGrille() {
        return false;
    }

    @Override
    public void emitParts(CabinetDesign design, SpeakerFinish finish, boolean grille, boolean hasAbove,
                          boolean showBumper, GeometrySink sink, int light, int overlay) {
        CabinetRenderer.Layout l = design.layout();
        // The tint is the finish's grille block map colour, so the grille follows that block's
        // colour.
        int rawTint = finish.grilleBlock().defaultMapColor().col;
        // A grille block whose map colour is 0 falls back to grey.
        int tint = rawTint == 0 ? 0x4C4C4C : rawTint;
        // Rigging and rim share one white-sprite element; the rim is added only when a grille is
        // shown.
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
            renderLineArrayRigging(hasAbove, showBumper, pose, c, light, overlay);
            if (grille) renderGrilleRim(l, tint, pose, c, light, overlay);
        }));
        // The face needs the perforated sprite, so it goes into a second element; without a
        // grille, only one element is emitted.
        if (grille) {
            sink.emit(AtlasSprites.CUTOUT, AtlasSprites.perforated(
                    (pose, c) -> renderGrilleFace(l, tint, pose, c, light, overlay)));
        }
    }

    @Override
    public int elementsPerBlock() {
        // The rigging/rim element and the grille face.
        return 2;
    }

    @Override
    public CabinetRenderer.Layout mountLayout(CabinetRenderer.Layout layout) {
        // The given layout is ignored; every mounted cabinet uses MOUNT_LAYOUT.
        return MOUNT_LAYOUT;
    }

    @Override
    public float mountOffsetY(SpeakerMount mount, CabinetRenderer.Layout layout) {
        return 0.0f;
    }

    @Override
    public float wallOffsetZ(CabinetRenderer.Layout layout) {
        return 0.4f;
    }

    @Override
    public void emitMountBase(CabinetDesign design, SpeakerMount mount, PoseStack.Pose pose,
                            VertexConsumer c, int light, int overlay) {
        // Only the ceiling mount is drawn here; every other mount uses the shared bracket.
        if (mount != SpeakerMount.CEILING) {
            SpeakerMounts.emitBracket(design, mount, pose, c, light, overlay);
            return;
        }
        // Ceiling mount: two clamps across the top of the cabinet.
        float y0 = 15.62f, y1 = 16.0f, z0 = 3.4f, z1 = 12.6f;
        // The two clamps are centred at x = 4 and x = 12, each 2.8 wide and spanning z from 3.4 to
        // 12.6.
        int clamp = 0x181A1E;
        for (float bx : new float[] { 4.0f, 12.0f }) {
            Mesh.emitBoxUnits(pose, c, bx - 1.4f, y0, z0, bx + 1.4f, y1, z1, clamp, light, overlay);
        }
    }
}
