/*
 * The drivers on a cabinet's front: what kind each is, where it sits (centre x, y in units) and how
 * big (a width, a tweeter's radius, or a width and height for the rectangular kinds, with a depth
 * for ports). Cone drivers move and are drawn by WooferRenderer in their style; the rest have a
 * fixed face drawn here on the baffle: a dome tweeter with its faceplate, or a rectangular throat
 * (horn, waveguide, mouth, port) whose walls run back into the box to a dark end.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** Front drivers and the fixed faces of the ones that do not move. */
final class DriverRenderer {

    private DriverRenderer() {
    }

    /** A driver's kind: the woofer style of a moving cone, or how deep and how flared a fixed throat is. */
    enum Kind {
        WOOFER(WooferRenderer.Style.SQUARE_SUB, 0f, 0f),
        MID_WOOFER(WooferRenderer.Style.ROUND_MID, 0f, 0f),
        PHASE_PLUG_MID(WooferRenderer.Style.ROUND_PHASE_PLUG, 0f, 0f),
        STUDIO_MID(WooferRenderer.Style.ROUND_STUDIO, 0f, 0f),
        PAPER_WOOFER(WooferRenderer.Style.PAPER, 0f, 0f),
        COAXIAL(WooferRenderer.Style.ROUND_PHASE_PLUG, 0f, 0f),
        TWEETER(null, 0f, 0f),
        HORN_TWEETER(null, 2.4f, 0.7f),
        VERTICAL_WAVEGUIDE(null, 2.0f, 0.6f),
        MOUTH(null, 1.2f, 0f),
        SHELF_PORT(null, 0f, 0f),
        PORT_SLOT(null, 0f, 0f);

        final WooferRenderer.Style style;
        /** Depth of a fixed throat when the driver gives none, and how far its end is drawn in. */
        final float throatDepth, taper;

        Kind(WooferRenderer.Style style, float throatDepth, float taper) {
            this.style = style;
            this.throatDepth = throatDepth;
            this.taper = taper;
        }
    }

    /** One driver; height and depth are 0 where the kind has none. */
    record Driver(Kind kind, float x, float y, float size, float height, float depth) {

        Driver(Kind kind, float x, float y, float size) {
            this(kind, x, y, size, 0f, 0f);
        }

        Driver(Kind kind, float x, float y, float size, float height) {
            this(kind, x, y, size, height, 0f);
        }

        /** A cone that moves with the excursion. */
        boolean isMoving() {
            return kind.style != null;
        }

        /** A fixed face, drawn by {@link #tweeter}. */
        boolean isStaticFace() {
            return kind.style == null;
        }

        WooferRenderer.Style wooferStyle() {
            return kind.style;
        }

        /** Its opening in the baffle. */
        CabinetRenderer.Hole hole() {
            if (kind == Kind.TWEETER) return CabinetRenderer.Hole.circle(x, y, size, size);
            if (isMoving()) {
                float r = WooferRenderer.openingHalfUnits(size);
                return kind.style.isRound() ? CabinetRenderer.Hole.circle(x, y, r, r) : CabinetRenderer.Hole.rect(x, y, r, r);
            }
            return CabinetRenderer.Hole.rect(x, y, size / 2f, height / 2f);
        }
    }

    /**
     * A fixed driver face on the baffle at baffleZ: a dome tweeter in its faceplate, or a throat
     * whose walls run back from the opening. A clear cabinet also shows a tweeter's magnet.
     */
    static void tweeter(Driver d, float baffleZ, boolean clear, PoseStack.Pose pose, VertexConsumer c, int light,
                        int overlay) {
        float cx = CabinetRenderer.at(d.x()), cy = CabinetRenderer.at(d.y());
        if (d.kind() == Kind.TWEETER) {
            float r = d.size();
            Mesh.emitOffsetDisc(pose, c, cx, cy, r * 1.45f / 16f, CabinetRenderer.at(baffleZ - 0.12f), 0x1E2125, -1f, light, overlay);
            Mesh.emitOffsetCylinderShell(pose, c, cx, cy, r * 1.45f / 16f, CabinetRenderer.at(baffleZ - 0.12f), CabinetRenderer.at(baffleZ), 0x1E2125, light, overlay);
            // The dome, stepped: three tiers narrowing as they stand out from the faceplate.
            float z = baffleZ - 0.12f;
            for (int i = 0; i < 3; i++) {
                float tr = r * (1f - 0.3f * i), step = r * (0.2f - 0.05f * i);
                Mesh.emitOffsetCylinderShell(pose, c, cx, cy, tr / 16f, CabinetRenderer.at(z - step), CabinetRenderer.at(z), 0xC9CDD2, light, overlay);
                z -= step;
                Mesh.emitOffsetDisc(pose, c, cx, cy, tr / 16f, CabinetRenderer.at(z), 0xC9CDD2, -1f, light, overlay);
            }
            if (clear) Mesh.emitOffsetCylinderShell(pose, c, cx, cy, r * 0.9f / 16f, CabinetRenderer.at(baffleZ), CabinetRenderer.at(baffleZ + r), 0x3A3E44, light, overlay);
            return;
        }
        // A rectangular throat: walls from the opening back to its end, drawn in by the taper.
        float depth = d.depth() > 0f ? d.depth() : d.kind().throatDepth;
        float hw = d.size() / 2f, hh = d.height() / 2f;
        float ew = hw * (1f - d.kind().taper), eh = hh * (1f - d.kind().taper);
        float zf = CabinetRenderer.at(baffleZ), zb = CabinetRenderer.at(baffleZ + depth);
        float fx0 = CabinetRenderer.at(d.x() - hw), fx1 = CabinetRenderer.at(d.x() + hw);
        float fy0 = CabinetRenderer.at(d.y() - hh), fy1 = CabinetRenderer.at(d.y() + hh);
        float bx0 = CabinetRenderer.at(d.x() - ew), bx1 = CabinetRenderer.at(d.x() + ew);
        float by0 = CabinetRenderer.at(d.y() - eh), by1 = CabinetRenderer.at(d.y() + eh);
        int wall = 0x24272B;
        Mesh.emitQuad(pose, c, fx0, fy0, zf, bx0, by0, zb, bx1, by0, zb, fx1, fy0, zf, wall, 255, 0f, 1f, 0f, light, overlay);
        Mesh.emitQuad(pose, c, fx0, fy1, zf, fx1, fy1, zf, bx1, by1, zb, bx0, by1, zb, wall, 255, 0f, -1f, 0f, light, overlay);
        Mesh.emitQuad(pose, c, fx0, fy0, zf, fx0, fy1, zf, bx0, by1, zb, bx0, by0, zb, wall, 255, 1f, 0f, 0f, light, overlay);
        Mesh.emitQuad(pose, c, fx1, fy0, zf, bx1, by0, zb, bx1, by1, zb, fx1, fy1, zf, wall, 255, -1f, 0f, 0f, light, overlay);
        Mesh.emitQuad(pose, c, bx0, by0, zb, bx0, by1, zb, bx1, by1, zb, bx1, by0, zb, 0x0C0D0F, 255, 0f, 0f, -1f, light, overlay);
    }
}
