/*
 * Builds the mounting hardware and the pivot used by wall and ceiling mounts. emitBracket works in
 * block pixels from 0 to 16, placing plates on the block's back face (z 16) for walls or its top
 * face (y 16) for ceilings, and sets arms and bolts from the design's mount layout shifted by the
 * mount offsets. renderMountBase caches the base in the shared static mesh under a BracketKey.
 * applyMountedPivot leaves the pivot to the trim, and applyBracketPivot moves to a pivot point,
 * rotates, and moves back.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.speaker.SpeakerMount;

/**
 * Mounting hardware and the mounted-cabinet pivot shared by the wall and ceiling brackets.
 */
final class SpeakerMounts {
    /**
     * Static helpers only.
     */
    private SpeakerMounts() {}

    // Bracket colours.
    static final int BRACKET_BASE_RGB = 0x181A1E;
    static final int BRACKET_ARM_RGB  = 0x22252B;
    static final int BRACKET_BOLT_RGB = 0x454B54;

    /**
     * The static-mesh identity for a cabinet's mount components.
     *
     * @param yokePart whether this is the pivoting part rather than the mount base
     */
    record BracketKey(CabinetDesign design, SpeakerMount mount, boolean yokePart, int overlay) {}

    /** Emit a cabinet's mount base fixture, if its trim has one. */
    static void renderMountBase(CabinetDesign design, SpeakerMount mount, PoseStack poseStack,
                                GeometrySink sink, int light, int overlay) {
        // With no mount base, nothing is emitted and no cache entry is made.
        if (!design.trim().hasMountBase()) return;
        // The false yokePart keeps this base entry apart from the pivoting part's entry for the
        // same design and mount.
        StaticMesh.shared().render(new BracketKey(design, mount, false, overlay), light,
            poseStack, sink, (scratch, bracketSink) ->
                bracketSink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) ->
                    design.trim().emitMountBase(design, mount, pose, c, light, overlay))));
    }

    /**
     * A wall plate or ceiling plate with its arm and bolt. Wide brackets get a pair, one near
     * each end of the cabinet.
     */
    static void emitBracket(CabinetDesign design, SpeakerMount mount,
                            PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        CabinetRenderer.Layout l = design.mountLayout();
        float dy = design.mountOffsetY(mount), dz = design.mountOffsetZ(mount);
        // Bracket centre is the middle of the layout plus the mount offset: y0 2, y1 10 and dy 1
        // give cy 7.
        float cy = (l.y0() + l.y1()) * 0.5f + dy;
        float cz = (l.z0() + l.z1()) * 0.5f + dz;
        float spanW = l.x1() - l.x0();
        if (mount == SpeakerMount.WALL) {
            // The cabinet's back face, where the arm and bolt meet it.
            float backZ = l.z1() + dz;
            if (design.wideBracket()) {
                // At most 3.4 px tall; a layout 4 px high gives 3.0.
                float plateH = Math.min(3.4f, (l.y1() - l.y0()) * 0.75f);
                // Each bracket is inset by a quarter of the span, capped at 4 px: a 32 px span
                // insets 4 px, a 12 px span 3 px.
                float leftBx = l.x0() + Math.min(4f, spanW * 0.25f);
                float rightBx = l.x1() - Math.min(4f, spanW * 0.25f);
                for (float bx : new float[]{ leftBx, rightBx }) {
                    // The plate runs from z 15.35 to 16, flush with the block's back face.
                    Mesh.emitBoxUnits(pose, c, bx - 1.5f, cy - plateH * 0.5f, 15.35f,
                        bx + 1.5f, cy + plateH * 0.5f, 16f, BRACKET_BASE_RGB, light, overlay);
                    // The arm and bolt are drawn only when the cabinet's back lies in front of
                    // 15.2; otherwise only the plate is drawn.
                    if (backZ < 15.2f) {
                        Mesh.emitBoxUnits(pose, c, bx - 0.65f, cy - 0.65f, backZ - 0.1f,
                            bx + 0.65f, cy + 0.65f, 15.35f, BRACKET_ARM_RGB, light, overlay);
                        Mesh.emitBoxUnits(pose, c, bx - 0.95f, cy - 0.95f, backZ - 0.25f,
                            bx + 0.95f, cy + 0.95f, backZ + 0.55f, BRACKET_BOLT_RGB, light, overlay);
                    }
                }
            } else {
                // The narrow bracket is one plate centred at x 8, with its arm and bolt drawn
                // without the gap check used by wide brackets.
                Mesh.emitBoxUnits(pose, c, 5.8f, cy - 2.2f, 15.3f, 10.2f, cy + 2.2f, 16f, BRACKET_BASE_RGB, light, overlay);
                Mesh.emitBoxUnits(pose, c, 7.2f, cy - 0.8f, backZ - 0.1f, 8.8f, cy + 0.8f, 15.3f, BRACKET_ARM_RGB, light, overlay);
                Mesh.emitBoxUnits(pose, c, 6.85f, cy - 1.1f, backZ - 0.25f, 9.15f, cy + 1.1f, backZ + 0.75f, BRACKET_BOLT_RGB, light, overlay);
            }
        } else if (mount == SpeakerMount.CEILING) {
            // The cabinet's top face, where the arm and bolt meet it.
            float topY = l.y1() + dy;
            if (design.wideBracket()) {
                float leftBx = l.x0() + Math.min(4f, spanW * 0.25f);
                float rightBx = l.x1() - Math.min(4f, spanW * 0.25f);
                for (float bx : new float[]{ leftBx, rightBx }) {
                    Mesh.emitBoxUnits(pose, c, bx - 1.5f, 15.35f, cz - 1.5f, bx + 1.5f, 16f, cz + 1.5f, BRACKET_BASE_RGB, light, overlay);
                    // The arm and bolt are drawn only when the cabinet top is below the plate at
                    // 15.35.
                    if (topY < 15.35f) {
                        Mesh.emitBoxUnits(pose, c, bx - 0.58f, topY - 0.15f, cz - 0.58f, bx + 0.58f, 15.35f, cz + 0.58f, BRACKET_ARM_RGB, light, overlay);
                        Mesh.emitBoxUnits(pose, c, bx - 0.9f, topY - 0.2f, cz - 0.9f, bx + 0.9f, topY + 0.6f, cz + 0.9f, BRACKET_BOLT_RGB, light, overlay);
                    }
                }
            } else {
                // The narrow ceiling plate sits on the top face, from y 15.35 to 16, centred at x
                // 8.
                Mesh.emitBoxUnits(pose, c, 5.8f, 15.35f, cz - 2.1f, 10.2f, 16f, cz + 2.1f, BRACKET_BASE_RGB, light, overlay);
                if (topY < 15.35f) {
                    Mesh.emitBoxUnits(pose, c, 7.2f, topY - 0.15f, cz - 0.8f, 8.8f, 15.35f, cz + 0.8f, BRACKET_ARM_RGB, light, overlay);
                    Mesh.emitBoxUnits(pose, c, 6.85f, topY - 0.2f, cz - 1.1f, 9.15f, topY + 0.65f, cz + 1.1f, BRACKET_BOLT_RGB, light, overlay);
                }
            }
        }
    }

    /** The bolts at both sides of the block, at the trunnion line. */
    static void emitTrunnionBolts(PoseStack.Pose pose, VertexConsumer c,
                                  float cy, float cz, int light, int overlay) {
        // The bolts span the full block width, from 0 to 16.
        emitSideBolts(pose, c, 0f, 16f, cy, cz, light, overlay);
    }

    /** A pair of bolt heads, one inside each of {@code leftX} and {@code rightX}. */
    static void emitSideBolts(PoseStack.Pose pose, VertexConsumer c,
                              float leftX, float rightX, float cy, float cz,
                              int light, int overlay) {
        // Each bolt head is 1.5 px square and 1.05 px deep, placed inside the given x bounds.
        Mesh.emitBoxUnits(pose, c, leftX, cy - 0.75f, cz - 0.75f, leftX + 1.05f, cy + 0.75f, cz + 0.75f, BRACKET_BOLT_RGB, light, overlay);
        Mesh.emitBoxUnits(pose, c, rightX - 1.05f, cy - 0.75f, cz - 0.75f, rightX, cy + 0.75f, cz + 0.75f, BRACKET_BOLT_RGB, light, overlay);
    }

    static void applyMountedPivot(CabinetDesign design, SpeakerMount mount, float totalPitch,
                                  float yawOffset, PoseStack poseStack, GeometrySink sink,
                                  int light, int overlay) {
        // The trim decides how the pivot is done; applyBracketPivot is one way it can do so.
        design.trim().applyPivot(design, mount, totalPitch, yawOffset, poseStack, sink, light, overlay);
    }

    /** Spin the cabinet build on its bracket and pitch it about the horizontal trunnion axis. */
    static void applyBracketPivot(CabinetDesign design, SpeakerMount mount, float totalPitch,
                                  float yawOffset, PoseStack poseStack) {
        CabinetRenderer.Layout l = design.mountLayout();
        float dy = design.mountOffsetY(mount), dz = design.mountOffsetZ(mount);
        float cy = (l.y0() + l.y1()) * 0.5f + dy;
        float cz = (l.z0() + l.z1()) * 0.5f + dz;
        // A ceiling mount pivots at the layout top, capped at 15 px; other mounts pivot at the
        // centre height.
        float pivotY = mount == SpeakerMount.CEILING
            ? CabinetRenderer.at(Math.min(15.0f, l.y1() + dy)) : CabinetRenderer.at(cy);
        // A wall mount pivots at the cabinet's back face; other mounts pivot at the centre depth.
        float pivotZ = mount == SpeakerMount.WALL
            ? CabinetRenderer.at(l.z1() + dz) : CabinetRenderer.at(cz);
        // Moving to the pivot, rotating, then moving back makes both rotations turn about the
        // pivot point rather than the origin.
        poseStack.translate(0f, pivotY, pivotZ);
        // Only cabinets no wider than about a block spin with the yaw offset.
        if (yawOffset != 0f && l.x1() - l.x0() <= 16.5f) {
            poseStack.rotate(Axis.YP.rotationDegrees(-yawOffset));
        }
        if (totalPitch != 0f) {
            poseStack.rotate(Axis.XP.rotationDegrees(totalPitch));
        }
        poseStack.translate(0f, -pivotY, -pivotZ);
        // Apply the mount offset, in pixels.
        if (dy != 0f || dz != 0f) poseStack.translate(0f, dy / 16f, dz / 16f);
    }
}
