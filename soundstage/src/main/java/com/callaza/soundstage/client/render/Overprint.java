/*
 * A textured quad laid over a display face: a caption page or a part of a subtitle picture. The
 * corners (x0, y0) and (x1, y1) take texture coordinates (u0, v0) and (u1, v1); draw emits it full
 * bright, tinted by an ARGB colour, with the given transform.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/** One caption or subtitle picture quad. */
public record Overprint(Identifier texture, float x0, float y0, float x1, float y1,
                        float u0, float v0, float u1, float v1) {

    /** Full-bright packed light. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /** Emits the quad's four corners, counter-clockwise from (x0, y0). */
    public static void draw(Matrix4f matrix, VertexConsumer consumer, Overprint quad, int argb) {
        corner(matrix, consumer, quad.x0, quad.y0, quad.u0, quad.v0, argb);
        corner(matrix, consumer, quad.x0, quad.y1, quad.u0, quad.v1, argb);
        corner(matrix, consumer, quad.x1, quad.y1, quad.u1, quad.v1, argb);
        corner(matrix, consumer, quad.x1, quad.y0, quad.u1, quad.v0, argb);
    }

    private static void corner(Matrix4f matrix, VertexConsumer consumer, float x, float y, float u, float v, int argb) {
        consumer.addVertex(matrix, x, y, 0f).setColor(argb).setUv(u, v).setLight(FULL_BRIGHT);
    }
}
