/*
 * Draws a flush trim for an in-ceiling speaker: outer and inner bezel frames around the layout's
 * opening, a closed back can, and optionally corner screws and a revolved driver surround. It then
 * places the cabinet for wall or ceiling mounting through pose-stack pivots. emitParts queues
 * renderInCeilingTrim as a cutout callback and shows the inner face when the finish is transparent
 * or there is no grille. The trim reports no mount base, no driver interior and a zero vertical
 * mount offset, and applyPivot treats WALL separately from every other mount.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.block.speaker.SpeakerMount;

import net.minecraft.util.Mth;

// The in-ceiling trim: an outer bezel frame and a recessed inner frame around the opening, the
// back can behind it, and -- when the inner face is shown -- four corner screws and the
// driver's revolved surround.
final class InCeilingTrim implements CabinetTrim {

    static final InCeilingTrim INSTANCE = new InCeilingTrim();

    private InCeilingTrim() {
    }

    // Multiply a 0xRRGGBB colour by a brightness factor, clamping each channel.
    static int scaleRgb(int rgb, float factor) {
        // Each channel is masked out, scaled, rounded and clamped, so any bits above the low 24
        // are dropped. For example, 0xD4D8DF × 0.9 gives 191, 194 and 201, which is 0xBFC2C9.
        // Factors above 1 saturate at 255.
        int r = Mth.clamp(Math.round(((rgb >> 16) & 0xFF) * factor), 0, 255);
        int g = Mth.clamp(Math.round(((rgb >> 8) & 0xFF) * factor), 0, 255);
        int b = Mth.clamp(Math.round((rgb & 0xFF) * factor), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /** Bezel frames around the opening and the back can; with {@code showInnerFace} also the
     *  corner screws and the driver surround on the baffle. */
    static void renderInCeilingTrim(CabinetRenderer.Layout l, SpeakerFinish finish, boolean showInnerFace,
            PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        // rim is how far the outer frame extends past the opening in x and y. rimD is its depth
        // behind z0; the frame spans z0−0.06 to z0+0.36.
        float rim = 0.20f;
        float rimD = 0.36f;

        // Transparent finishes get a fixed dark bezel; opaque finishes take the casing block's
        // map colour, falling back to a light grey when that colour is 0.
        int bezel;
        int bezelInner;
        if (finish.isTransparent()) {
            bezel = 0x2A2D32;
            bezelInner = 0x202328;
        } else {
            bezel = finish.casingBlock().defaultMapColor().col;
            if (bezel == 0) bezel = 0xD4D8DF;
            bezelInner = scaleRgb(bezel, 0.9f); // slightly darker for the recessed inner frame
        }

        // Outer frame -- four bars around the opening.
        Mesh.emitBoxUnits(pose, c, l.x0() - rim, l.y1() - 0.10f, l.z0() - 0.06f, l.x1() + rim, l.y1() + rim, l.z0() + rimD, bezel, light, overlay);
        Mesh.emitBoxUnits(pose, c, l.x0() - rim, l.y0() - rim, l.z0() - 0.06f, l.x1() + rim, l.y0() + 0.10f, l.z0() + rimD, bezel, light, overlay);
        // Each bar reaches 0.10 into the opening. The side bars run only between y0+0.10 and
        // y1−0.10, so they fill the gap between the top and bottom bars instead of overlapping
        // them.
        Mesh.emitBoxUnits(pose, c, l.x0() - rim, l.y0() + 0.10f, l.z0() - 0.06f, l.x0() + 0.10f, l.y1() - 0.10f, l.z0() + rimD, bezel, light, overlay);
        Mesh.emitBoxUnits(pose, c, l.x1() - 0.10f, l.y0() + 0.10f, l.z0() - 0.06f, l.x1() + rim, l.y1() - 0.10f, l.z0() + rimD, bezel, light, overlay);
        // Inner frame -- a second, narrower ring set inside the opening.
        float innerRim = 0.05f; // how far the inner frame sits in from each edge of the opening
        float band = 0.50f;     // the inner frame's outer extent from each edge
        float innerZ0 = l.z0() - 0.12f;
        float innerZ1 = l.z0() + 0.06f;
        // Each inner bar is band − innerRim = 0.45 thick. The side bars again stop at band from
        // the ends to meet the top and bottom bars. The whole inner frame spans z0−0.12 to
        // z0+0.06.
        Mesh.emitBoxUnits(pose, c, l.x0() + innerRim, l.y1() - band, innerZ0, l.x1() - innerRim, l.y1() - innerRim, innerZ1, bezelInner, light, overlay);
        Mesh.emitBoxUnits(pose, c, l.x0() + innerRim, l.y0() + innerRim, innerZ0, l.x1() - innerRim, l.y0() + band, innerZ1, bezelInner, light, overlay);
        Mesh.emitBoxUnits(pose, c, l.x0() + innerRim, l.y0() + band, innerZ0, l.x0() + band, l.y1() - band, innerZ1, bezelInner, light, overlay);
        Mesh.emitBoxUnits(pose, c, l.x1() - band, l.y0() + band, innerZ0, l.x1() - innerRim, l.y1() - band, innerZ1, bezelInner, light, overlay);

        // The can is centred on x = y = 8, whatever the layout's x and y bounds are. canR is used
        // as an already converted radius.
        float inCX = CabinetRenderer.at(8f), inCY = CabinetRenderer.at(8f);
        float canR = 0.321875f;
        // Back can behind the opening, closed at its rear.
        Mesh.emitOffsetCylinderShell(pose, c, inCX, inCY, canR, CabinetRenderer.at(1.72f), CabinetRenderer.at(l.z1() + 0.02f), 0x2F343B, light, overlay);
        // The rear cap sits at the can's far end, z1+0.02, and faces +z, the opposite way from the
        // −1 face discs on the baffle.
        Mesh.emitOffsetDisc(pose, c, inCX, inCY, canR, CabinetRenderer.at(l.z1() + 0.02f), 0x25292F, 1f, light, overlay);

        // Without the inner face, only the frames and the back can are drawn.
        if (!showInnerFace) return;

        float bz = l.baffleZ();

        // Corner screws: shank, head, recess and centre.
        for (float x : new float[]{1.75f, 14.25f}) {
            for (float y : new float[]{1.75f, 14.25f}) {
                float rgx = CabinetRenderer.at(x), ry = CabinetRenderer.at(y);
                Mesh.emitOffsetCylinderShell(pose, c, rgx, ry, 0.025f, CabinetRenderer.at(bz - 0.06f), CabinetRenderer.at(bz + 0.02f), 0x262A30, light, overlay);
                Mesh.emitOffsetDisc(pose, c, rgx, ry, 0.025f, CabinetRenderer.at(bz - 0.06f), 0x2D3239, -1f, light, overlay);
                Mesh.emitOffsetDisc(pose, c, rgx, ry, 0.015625f, CabinetRenderer.at(bz - 0.07f), 0x101215, -1f, light, overlay);
                Mesh.emitOffsetDisc(pose, c, rgx, ry, 0.009375f, CabinetRenderer.at(bz - 0.08f), 0x9CA4AE, -1f, light, overlay);
            }
        }

        // Driver surround, revolved about the cabinet centre and tapering inward toward the front.
        PaHornTrim.emitRevolvedProfileZ(pose, c, 8f, 8f, new float[] {
                bz + 0.02f, // back edge
                bz - 0.02f,
                bz - 0.06f,
                bz - 0.18f, // front edge
        }, new float[] { 5.68f, 5.65f, 5.25f, 4.82f },
                new int[] { 0x22262C, 0x2E333B, 0x3C424B, 0x49505A }, 0xFF, false, light, overlay);
    }

    @Override
    public void emitParts(CabinetDesign design, SpeakerFinish finish, boolean grille, boolean hasAbove,
            boolean showBumper, GeometrySink sink, int light, int overlay) {
        // An opaque finish with a grille hides the inner face, so screws and surround are drawn
        // only when the finish is clear or there is no grille. hasAbove and showBumper are not
        // used.
        var l = design.layout();
        boolean clear = finish.isTransparent();
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white(
                (pose, c) -> renderInCeilingTrim(l, finish, clear || !grille, pose, c, light, overlay)));
    }

    @Override
    public boolean showsDriverInterior() {
        return false;
    }

    @Override
    public float mountOffsetY(SpeakerMount mount, CabinetRenderer.Layout layout) {
        // The vertical offset is zero for every mount and layout.
        return 0.0f;
    }

    @Override
    public boolean hasMountBase() {
        return false;
    }

    @Override
    public void applyPivot(CabinetDesign design, SpeakerMount mount, float totalPitch, float yawOffset,
                           PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        // Yaw is negated before it is applied. With both angles zero, the rotations in either
        // branch drop out, but the translations in and out do not cancel, so the cabinet is still
        // shifted from its block position.
        if (mount == SpeakerMount.WALL) {
            // Wall mount: yaw and pitch about a point at z = 16 on the wall side, then shift back by 2.
            poseStack.translate(0f, 0f, CabinetRenderer.at(16f));
            if (yawOffset != 0f) {
                poseStack.rotate(Axis.YP.rotationDegrees(-yawOffset));
            }
            if (totalPitch != 0f) {
                poseStack.rotate(Axis.XP.rotationDegrees(totalPitch));
            }
            poseStack.translate(0f, 0f, -CabinetRenderer.at(2f));
        } else {
            // Ceiling mount: yaw and pitch about the top face's centre line (y = 16, z = 8).
            poseStack.translate(0f, CabinetRenderer.at(16f), CabinetRenderer.at(8f));
            if (yawOffset != 0f) {
                poseStack.rotate(Axis.YP.rotationDegrees(-yawOffset));
            }
            // Unlike the wall branch, pitch is applied even when it is zero, which is the same as
            // skipping it because a zero rotation changes nothing.
            poseStack.rotate(Axis.XP.rotationDegrees(totalPitch));
            poseStack.translate(0f, -CabinetRenderer.at(8f), -CabinetRenderer.at(2f));
        }
    }
}
