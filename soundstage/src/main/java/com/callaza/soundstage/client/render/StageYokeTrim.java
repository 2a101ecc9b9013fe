/*
 * Supplies the yoke enclosure's trim and mount geometry. emitParts adds recessed side handles, and
 * emitMountBase draws a fixed floor, wall or ceiling base. applyPivot mutates the caller's
 * PoseStack in a fixed order: an optional yaw about the bracket stud line, the yoke bracket drawn
 * in that pose, a pitch about the body centre, and finally the static mount offset. emitMountBase
 * and applyPivot derive the body centre cy/cz the same way, from mountLayout plus the design's
 * mount offsets.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerMount;

/**
 * Yoke enclosure trim plus its mount geometry: recessed side handles, and
 * dedicated floor-base, wall-bracket and ceiling-bracket geometry.
 */
final class StageYokeTrim implements CabinetTrim {
    static final StageYokeTrim INSTANCE = new StageYokeTrim();

    /** Side handles; same centre/size on both sides. */
    static final CabinetRenderer.SideRectCutout HANDLES =
            new CabinetRenderer.SideRectCutout(7.0f, 10.65f, 1.15f, 1.05f);

    private StageYokeTrim() {
    }

    private static final CabinetRenderer.SideRectCutout[] SIDE_HANDLES = {HANDLES};

    @Override
    public CabinetRenderer.SideRectCutout[] sideHandles() {
        return SIDE_HANDLES;
    }

    @Override
    public void emitParts(CabinetDesign design, SpeakerFinish finish, boolean grille, boolean hasAbove, boolean showBumper,
                          GeometrySink sink,
                          int light, int overlay) {
        CabinetRenderer.Layout l = design.layout();
        boolean clear = finish.isTransparent();
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
            CabinetRenderer.renderRecessedHandle(l.x0(), false, HANDLES.cy(), HANDLES.cz(),
                    HANDLES.halfH(), HANDLES.halfZ(), clear, pose, c, light, overlay);
            CabinetRenderer.renderRecessedHandle(l.x1(), true, HANDLES.cy(), HANDLES.cz(),
                    HANDLES.halfH(), HANDLES.halfZ(), clear, pose, c, light, overlay);
        }));
    }

    @Override
    public boolean anchoredBase() {
        return true;
    }

    /**
     * The layout argument is ignored; the lift depends on the mount alone.
     */
    @Override
    public float mountOffsetY(SpeakerMount mount, CabinetRenderer.Layout layout) {
        // Wall mounts lift the pivot by 1 unit, every other mount by 2.5.
        return mount == SpeakerMount.WALL ? 1.0f : 2.5f;
    }

    @Override
    public float wallOffsetZ(CabinetRenderer.Layout layout) {
        return 0.5f;
    }

    @Override
    public void emitMountBase(CabinetDesign design, SpeakerMount mount, PoseStack.Pose pose, VertexConsumer c,
                              int light, int overlay) {
        CabinetRenderer.Layout l = design.mountLayout();
        float dy = design.mountOffsetY(mount), dz = design.mountOffsetZ(mount);
        // cy and cz are the midpoints of the mount layout's Y and Z ranges, shifted by the
        // design's offsets; for example, y0 = 2, y1 = 14 and dy = 2.5 give cy = 10.5. The wall and
        // ceiling plates are centred on these values.
        float cy = (l.y0() + l.y1()) * 0.5f + dy, cz = (l.z0() + l.z1()) * 0.5f + dz;
        if (mount == SpeakerMount.FLOOR) {
            // Floor base: a full-width plinth with an upright prop either side.
            Mesh.emitBoxUnits(pose, c, 0.4f, 0, 4.2f, 15.6f, 0.7f, 12.2f, 0x181A1E, light, overlay); // plinth
            // The props stand on the plinth's top at 0.7 and span depth 7.35 to 9.05.
            Mesh.emitBoxUnits(pose, c, 0.1f, 0.7f, 7.35f, 0.92f, 7.9f, 9.05f, 0x22252B, light, overlay); // left prop
            // The right prop mirrors the left about x = 8: 16 - 0.92 = 15.08 and 16 - 0.1 = 15.9.
            Mesh.emitBoxUnits(pose, c, 15.08f, 0.7f, 7.35f, 15.9f, 7.9f, 9.05f, 0x22252B, light, overlay);
            // The floor base ignores cy and cz; its bolts sit at the fixed point y 7.0, z 8.2, the
            // mid-depth of the props.
            SpeakerMounts.emitTrunnionBolts(pose, c, 7.0f, 8.2f, light, overlay);
        } else if (mount == SpeakerMount.WALL) {
            // Wall plate flat on the rear face, with a short arm block in front of it.
            Mesh.emitBoxUnits(pose, c, 3f, cy - 2.2f, 15.25f, 13f, cy + 2.2f, 16.0f, 0x181A1E, light, overlay);
            // The arm is 2.4 wide, centred on x = 8, and its back face at z 15.25 meets the front
            // of the wall plate.
            Mesh.emitBoxUnits(pose, c, 6.8f, cy - 1.0f, 14.35f, 9.2f, cy + 1.0f, 15.25f, 0x454B54, light, overlay); // yoke arm
        } else {
            // Ceiling plate on the top face, with a short drop block below it.
            Mesh.emitBoxUnits(pose, c, 3f, 15.25f, cz - 2.2f, 13f, 16.0f, cz + 2.2f, 0x181A1E, light, overlay);
            Mesh.emitBoxUnits(pose, c, 6.8f, 14.35f, cz - 1.0f, 9.2f, 15.25f, cz + 1.0f, 0x454B54, light, overlay);
        }
    }

    @Override
    public void applyPivot(CabinetDesign design, SpeakerMount mount, float totalPitch, float yawOffset,
                           PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        // Every mount tilts the cabinet about the mount-layout body centre (plus the
        // mount's offset) on local X. For wall and ceiling mounts, `yawOffset`
        // (degrees) first rotates the pose about +Y through the bracket's stud line,
        // and the yoke bracket is rendered in that rotated pose before the tilt.
        CabinetRenderer.Layout l = design.mountLayout();
        // Recomputed exactly as in emitMountBase; the two must stay identical or the bracket and
        // the tilt axis drift apart.
        float dy = design.mountOffsetY(mount), dz = design.mountOffsetZ(mount);
        float cy = (l.y0() + l.y1()) * 0.5f + dy, cz = (l.z0() + l.z1()) * 0.5f + dz;
        if (mount == SpeakerMount.WALL) {
            if (yawOffset != 0f) {
                // Translating, rotating and translating back makes the yaw turn about a vertical
                // line at stud depth 14.8 rather than about the pose origin; the angle is negated
                // before rotating.
                float studZ = CabinetRenderer.at(14.8f);
                poseStack.translate(0f, CabinetRenderer.at(cy), studZ);
                poseStack.rotate(Axis.YP.rotationDegrees(-yawOffset));
                poseStack.translate(0f, -CabinetRenderer.at(cy), -studZ);
            }
            // Bracket rendered in the post-yaw pose, before the tilt.
            StaticMesh.shared().render(new SpeakerMounts.BracketKey(design, mount, true, overlay), light, poseStack, sink, (scratch, yokeSink) -> yokeSink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
                // Wall yoke: a crossbar behind the cabinet and an arm down each side.
                Mesh.emitBoxUnits(pose, c, 0.1f, cy - 0.8f, 14.0f, 15.9f, cy + 0.8f, 14.85f, 0x22252B, light, overlay);
                // Each side arm runs from just in front of the pivot (cz - 0.85) back to z 14.0,
                // where the crossbar begins.
                Mesh.emitBoxUnits(pose, c, 0.1f, cy - 0.8f, cz - 0.85f, 0.92f, cy + 0.8f, 14.0f, 0x22252B, light, overlay);
                Mesh.emitBoxUnits(pose, c, 15.08f, cy - 0.8f, cz - 0.85f, 15.9f, cy + 0.8f, 14.0f, 0x22252B, light, overlay);
                // The bolts sit exactly on cy, cz, so they stay on the tilt axis when the pitch is
                // applied below.
                SpeakerMounts.emitTrunnionBolts(pose, c, cy, cz, light, overlay);
            })));
        } else if (mount == SpeakerMount.CEILING) {
            if (yawOffset != 0f) {
                float studY = CabinetRenderer.at(14.8f);
                poseStack.translate(0f, studY, CabinetRenderer.at(cz));
                poseStack.rotate(Axis.YP.rotationDegrees(-yawOffset));
                poseStack.translate(0f, -studY, -CabinetRenderer.at(cz));
            }
            // As for the wall, the key holds only design, mount, a flag and overlay; the baked cy
            // and cz follow from design and mount.
            StaticMesh.shared().render(new SpeakerMounts.BracketKey(design, mount, true, overlay), light, poseStack, sink, (scratch, yokeSink) -> yokeSink.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
                // Ceiling yoke: a crossbar above the cabinet and an arm down each side.
                Mesh.emitBoxUnits(pose, c, 0.1f, 14.0f, cz - 0.80f, 15.9f, 14.85f, cz + 0.80f, 0x22252B, light, overlay);
                Mesh.emitBoxUnits(pose, c, 0.1f, cy - 0.85f, cz - 0.80f, 0.92f, 14.0f, cz + 0.80f, 0x22252B, light, overlay);
                Mesh.emitBoxUnits(pose, c, 15.08f, cy - 0.85f, cz - 0.80f, 15.9f, 14.0f, cz + 0.80f, 0x22252B, light, overlay);
                SpeakerMounts.emitTrunnionBolts(pose, c, cy, cz, light, overlay);
            })));
        }
        // Floor mounts skip the yaw and bracket and arrive here directly. The pitch turns about
        // the X-parallel line through y = cy, z = cz, which already includes the mount offsets.
        float pivotY = CabinetRenderer.at(cy), pivotZ = CabinetRenderer.at(cz);
        poseStack.translate(0f, pivotY, pivotZ);
        poseStack.rotate(Axis.XP.rotationDegrees(totalPitch));
        poseStack.translate(0f, -pivotY, -pivotZ);
        // Static mount offset, applied after the tilt.
        if (dy != 0f || dz != 0f) {
            // The offsets are scaled by 1/16, and because this follows the rotation, the shift
            // runs along the tilted axes.
            poseStack.translate(0f, dy / 16f, dz / 16f);
        }
    }
}
