/*
 * Draws the Heritage cabinet's baffle knobs and its riser base, and pitches a mounted cabinet
 * about the centre of its side profile. Two shared instances differ only in the mirrored flag, and
 * mirrored() swaps between them. emitBaffleParts reads the baffle depth from the design layout and
 * hands knob drawing to the sink as a cutout callback. emitMountBase draws the riser for every
 * mount. Shape coordinates are written in the layout's units and passed through CabinetRenderer.at
 * before reaching Mesh calls that take converted values.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.speaker.SpeakerMount;

import net.minecraft.util.Mth;

// The Heritage trim: two L-pad knobs on the baffle and, as the mount base, a sloped riser made
// of two runners standing on feet pads, joined by two cross rails. The mirrored instance places
// the L-pads on the opposite side of the baffle.
final class HeritageTrim implements CabinetTrim {

    static final HeritageTrim INSTANCE = new HeritageTrim(false);
    /**
     * Private, so it is reached only through mirrored(); no other instances exist because the
     * constructor is private.
     */
    private static final HeritageTrim MIRRORED = new HeritageTrim(true);

    private final boolean mirrored;

    private HeritageTrim(boolean mirrored) {
        this.mirrored = mirrored;
    }

    @Override
    public CabinetTrim mirrored() {
        // Toggles between the two singletons, so calling mirrored() twice returns the instance it
        // was called on.
        return mirrored ? INSTANCE : MIRRORED;
    }

    @Override
    public void emitBaffleParts(CabinetDesign design, GeometrySink sink, int light, int overlay) {
        // Read once here, and the callback uses this captured value together with this instance's
        // mirrored flag.
        float baffleZ = design.layout().baffleZ();
        sink.emit(AtlasSprites.CUTOUT, AtlasSprites.white(
                (pose, c) -> renderHeritageLPads(baffleZ, mirrored, pose, c, light, overlay)));
    }

    /** Riser under the cabinet: two runners whose top slopes down from front to rear, each on
     *  two feet pads, joined by a front and a rear cross rail. */
    static void emitHeritageRiser(PoseStack.Pose pose, VertexConsumer c, int light, int overlay) {
        final int wood = 0x1D130D;
        final int woodDark = 0x281C14;
        final int fabric = 0x131518;

        float zOut = 3.4f, zIn = 12.3f, yBot = 0.22f, yKnee = 2.04f, yTop = 0.95f;
        // Slope of the runner top: sy is its depth (8.9) and sz its rise (1.09 downward toward the
        // rear), so slen is about 8.966. The normal (upN, fwdN), about (0.993, 0.122), is
        // perpendicular to that slope, since sz*sy + sy*(-sz) = 0, and leans forward because the
        // top drops toward the rear.
        float sy = zIn - zOut, sz = yTop - yKnee, slen = Mth.sqrt(sy * sy + sz * sz);
        float upN = sy / slen, fwdN = -sz / slen;
        // One runner per x, each 1 unit wide, spanning x 1.25–2.25 and 13.75–14.75. Its feet are
        // fabric pads of height yBot at the front (z 3.4–4.6) and rear (11.1–12.3).
        for (float rx : new float[] { 1.25f, 13.75f }) {
            Mesh.emitBoxUnits(pose, c, rx, 0f, zOut, rx + 1f, yBot, 4.6f, fabric, light, overlay);
            Mesh.emitBoxUnits(pose, c, rx, 0f, 11.1f, rx + 1f, yBot, zIn, fabric, light, overlay);
            float fxA = CabinetRenderer.at(rx), fxB = CabinetRenderer.at(rx + 1f);
            float fYB = CabinetRenderer.at(yBot), fYK = CabinetRenderer.at(yKnee), fYT = CabinetRenderer.at(yTop);
            float fZO = CabinetRenderer.at(zOut), fZI = CabinetRenderer.at(zIn);
            // The runner's walls are built from quads instead of a box because the top runs from
            // yKnee at the front to the lower yTop at the rear, which makes both side walls
            // trapezoids.
            Mesh.emitQuad(pose, c, fxA, fYK, fZO, fxA, fYT, fZI, fxB, fYT, fZI, fxB, fYK, fZO,
                    woodDark, 0xFF, 0f, upN, fwdN, light, overlay); // sloped top
            Mesh.emitQuad(pose, c, fxA, fYB, fZO, fxB, fYB, fZO, fxB, fYB, fZI, fxA, fYB, fZI,
                    woodDark, 0xFF, 0f, -1f, 0f, light, overlay); // bottom
            Mesh.emitQuad(pose, c, fxA, fYB, fZO, fxA, fYK, fZO, fxB, fYK, fZO, fxB, fYB, fZO,
                    woodDark, 0xFF, 0f, 0f, -1f, light, overlay); // front wall
            Mesh.emitQuad(pose, c, fxB, fYB, fZI, fxB, fYT, fZI, fxA, fYT, fZI, fxA, fYB, fZI,
                    woodDark, 0xFF, 0f, 0f, 1f, light, overlay); // rear wall
            Mesh.emitQuad(pose, c, fxA, fYB, fZI, fxA, fYT, fZI, fxA, fYK, fZO, fxA, fYB, fZO,
                    woodDark, 0xFF, -1f, 0f, 0f, light, overlay); // left side
            Mesh.emitQuad(pose, c, fxB, fYB, fZO, fxB, fYK, fZO, fxB, fYT, fZI, fxB, fYB, fZI,
                    woodDark, 0xFF, 1f, 0f, 0f, light, overlay); // right side
        }
        // Front and rear cross rails joining the two runners.
        Mesh.emitBoxUnits(pose, c, 2.25f, yBot, 3.4f, 13.75f, 1.9f, 4.3f, wood, light, overlay);
        // The front rail above spans x 2.25–13.75, exactly between the runners' inner faces, and
        // rises to 1.9, below the front knee height of 2.04. This rear rail reaches up only to
        // yTop, which is where the sloped tops end.
        Mesh.emitBoxUnits(pose, c, 2.25f, yBot, 11.4f, 13.75f, yTop, zIn, wood, light, overlay);
    }

    /** Two L-pad knobs on the baffle: a collar, a raised cap with a light face, and a dark
     *  pointer line on the face, each knob turned to its own angle. */
    static void renderHeritageLPads(float baffleZ, boolean mirrored, PoseStack.Pose pose,
            VertexConsumer c, int light, int overlay) {
        final int steel = 0x9AA2AC;
        final int bezel = 0xCBD2DA;
        final int capFace = 0xD8DFE6;
        // Mirrored positions are the normal ones reflected about x = 8 (16 − 11.4 = 4.6, 16 − 13.2
        // = 2.8). The roll angles are the same in both cases.
        float[] px = mirrored ? new float[] { 4.6f, 2.8f } : new float[] { 11.4f, 13.2f };
        float[] roll = { -35f, 28f }; // pointer angle of each knob
        for (int i = 0; i < 2; i++) {
            float lx = CabinetRenderer.at(px[i]), ly = CabinetRenderer.at(4.4f);
            // Collar radius 1/32 = 0.03125 against the cap's 0.02625. These radii are added to
            // already converted centres, so they are used without passing through
            // CabinetRenderer.at.
            float housing = 1.0f / 32f;
            float mouth = 0.02625f;
            float zF = CabinetRenderer.at(baffleZ);
            // Going toward −z: the collar spans baffleZ−0.16 to baffleZ, the cap spans −0.25 to
            // −0.16, and the pointer sits at −0.265, just 0.015 in front of the cap face.
            float zB = CabinetRenderer.at(baffleZ - 0.16f);
            float zCW = CabinetRenderer.at(baffleZ - 0.25f);
            // Collar on the baffle, then the narrower cap in front of it.
            Mesh.emitOffsetCylinderShell(pose, c, lx, ly, housing, zB, zF, steel, light, overlay);
            Mesh.emitOffsetCylinderShell(pose, c, lx, ly, mouth, zCW, zB, bezel, light, overlay);
            Mesh.emitOffsetDisc(pose, c, lx, ly, mouth, zCW, capFace, -1f, light, overlay);
            // Pointer line from near the centre out toward the cap's edge, just in front of the face.
            float roll0 = (float) Math.toRadians(roll[i]);
            // The angle is measured from +y toward +x, so −35° points up and to the left. strutN
            // is the perpendicular direction that gives the line its width.
            float strutX = Mth.sin(roll0), strutY = Mth.cos(roll0);
            float strutNX = -strutY, strutNY = strutX;
            // The line is 2·half = 0.00875 wide and runs from 0.0025 out to 0.86 × 0.02625 ≈
            // 0.0226 from the centre, which keeps it inside the cap's rim.
            float half = 0.004375f, reachIn = 0.0025f, edge = mouth * 0.86f;
            float fz = CabinetRenderer.at(baffleZ - 0.265f);
            Mesh.emitQuad(pose, c,
                    lx + strutX * reachIn + strutNX * half, ly + strutY * reachIn + strutNY * half, fz,
                    lx + strutX * edge + strutNX * half, ly + strutY * edge + strutNY * half, fz,
                    lx + strutX * edge - strutNX * half, ly + strutY * edge - strutNY * half, fz,
                    lx + strutX * reachIn - strutNX * half, ly + strutY * reachIn - strutNY * half, fz,
                    0x1A1C20, 0xFF, 0f, 0f, -1f, light, overlay);
        }
    }

    @Override
    public boolean anchoredBase() {
        return true;
    }

    @Override
    public void emitMountBase(CabinetDesign design, SpeakerMount mount, PoseStack.Pose pose, VertexConsumer c,
            int light, int overlay) {
        // Design and mount are ignored, so the riser has the same shape under every mount.
        emitHeritageRiser(pose, c, light, overlay);
    }

    @Override
    public void applyPivot(CabinetDesign design, SpeakerMount mount, float totalPitch, float yawOffset,
            PoseStack poseStack, GeometrySink sink, int light, int overlay) {
        // Pitch about the centre of the mounted cabinet's side profile.
        CabinetRenderer.Layout l = design.mountLayout();
        float dy = design.mountOffsetY(mount);
        float dz = design.mountOffsetZ(mount);
        // The centre is the midpoint of the mounted layout's bounds, shifted by the mount offset.
        // For example, with y0 = 0, y1 = 16 and dy = 2, cy = 10.
        float cy = (l.y0() + l.y1()) * 0.5f + dy;
        float cz = (l.z0() + l.z1()) * 0.5f + dz;
        float pivotY = CabinetRenderer.at(cy);
        float pivotZ = CabinetRenderer.at(cz);
        // The order translate, rotate, translate back makes the pitch turn about the pivot;
        // without the two translations the cabinet would swing about the origin. yawOffset is not
        // applied.
        poseStack.translate(0f, pivotY, pivotZ);
        poseStack.rotate(Axis.XP.rotationDegrees(totalPitch));
        poseStack.translate(0f, -pivotY, -pivotZ);
    }
}
