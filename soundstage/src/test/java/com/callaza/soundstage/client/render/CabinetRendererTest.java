package com.callaza.soundstage.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A clear cabinet's walls stay open where the ports, radiator and handles cut them. */
class CabinetRendererTest {

    /** Keeps each vertex's position, in blocks (from the block centre where at() placed it). */
    static final class Positions implements VertexConsumer {
        final List<float[]> at = new ArrayList<>();

        @Override public VertexConsumer addVertex(float x, float y, float z) { at.add(new float[]{x, y, z}); return this; }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
        @Override public VertexConsumer setUv3(float u, float v) { return this; }

        /** Area, in square units, of the quads lying in the plane where coordinate axis equals value (units). */
        double area(int axis, float value) {
            double sum = 0;
            for (int q = 0; q + 3 < at.size(); q += 4) {
                boolean in = true;
                for (int k = 0; k < 4; k++) in &= Math.abs(at.get(q + k)[axis] * 16f + 8f - value) < 1e-3f;
                if (!in) continue;
                float[] a = at.get(q), b = at.get(q + 1), c = at.get(q + 2);
                double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
                double vx = c[0] - b[0], vy = c[1] - b[1], vz = c[2] - b[2];
                double cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
                sum += Math.sqrt(cx * cx + cy * cy + cz * cz) * 256.0;
            }
            return sum;
        }
    }

    @Test
    void clearPanesLeaveTheCutoutsOpen() {
        CabinetRenderer.Layout box = new CabinetRenderer.Layout(2, 0, 2, 14, 16, 14, 1f, 0.75f, 0.6f);
        CabinetRenderer.WallCutouts cutouts = new CabinetRenderer.WallCutouts(
                new CabinetRenderer.RearPort[]{new CabinetRenderer.RearPort(8f, 9.6f, 1.5f, 4f)},
                new CabinetRenderer.SideCutout(true, 6f, 8f, 2f),
                new CabinetRenderer.SideRectCutout[]{new CabinetRenderer.SideRectCutout(12f, 8f, 1f, 2f)});
        Positions out = new Positions();
        CabinetRenderer.clearPanes(new PoseStack().last(), out, box, cutouts, 0xFFFFFF, 128, 0, 0);

        // Rear: 12 by 16 less the port, whose round edge is cut in bands (within 2 %).
        assertEquals(12 * 16 - Math.PI * 1.5 * 1.5, out.area(2, 14f), Math.PI * 1.5 * 1.5 * 0.02);
        // Left side: 12 deep by 16 high less the handle pocket, exactly.
        assertEquals(12 * 16 - 2 * 4, out.area(0, 2f), 1e-3);
        // Right side: less the handle and the radiator.
        assertEquals(12 * 16 - 2 * 4 - Math.PI * 4, out.area(0, 14f), Math.PI * 4 * 0.02);
        // Top and bottom whole; the front is left open.
        assertEquals(12 * 12, out.area(1, 16f), 1e-3);
        assertEquals(0, out.area(2, 2f), 1e-9);
    }
}
