// Stand-in for the game's GUI draw-state collector: keeps the pose, scissor and cursor, and draws nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.cursor.CursorType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * Draw calls have empty bodies, so unlike the game's class nothing is drawn; scissor rectangles
 * are only pushed and popped, clipping nothing, and the requested cursor is stored, never applied.
 */
public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private CursorType cursor = CursorType.DEFAULT;

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int argb) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, -1);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissors.push(new int[] {x0, y0, x1, y1});
    }

    public void disableScissor() {
        if (scissors.poll() == null) throw new IllegalStateException("Scissor stack underflow");
    }

    public void nextStratum() {
    }

    public void requestCursor(CursorType cursor) {
        this.cursor = cursor;
    }
}
