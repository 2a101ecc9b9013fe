/*
 * Defers screen quads and captions recorded during level rendering and draws them in one batch
 * afterwards. record and recordCaption append to capped static lists. drawAfterLevel writes them
 * into one shared StagedVertexBuffer: one staged draw per texture run of pictures and one per
 * caption. It uploads once, then runs a render pass per draw into the main target. Everything is
 * static and shared, and drawAfterLevel empties both lists on every call, so records made between
 * calls accumulate until then.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class ScreenOverlay {
    private ScreenOverlay() {
    }

    /** True when an Iris shader pack is in use and the shadow pass is not being rendered. */
    public static boolean active() {
        return IrisCompat.isShaderPackInUse() && !IrisCompat.isRenderingShadows();
    }

    /** True when an Iris shader pack is in use. */
    public static boolean ownsCaptions() {
        return IrisCompat.isShaderPackInUse();
    }

    // One shared staging buffer, created on first use and reset at the end of every frame.
    private static StagedVertexBuffer staged;
    /** Draws staged this frame, parallel by index to their render types. */
    private static final List<RenderType> STAGED_TYPES = new ArrayList<>();
    private static final List<StagedVertexBuffer.Draw> STAGED_DRAWS = new ArrayList<>();

    /**
     * Appends a draw and records its type at the same index in both lists; the render loop relies
     * on that pairing. The staging buffer must already exist.
     */
    private static StagedVertexBuffer.Draw stage(RenderType type) {
        StagedVertexBuffer.Draw draw = staged.appendDraw(type.format(), type.primitiveTopology());
        STAGED_TYPES.add(type);
        STAGED_DRAWS.add(draw);
        return draw;
    }

    // A recorded screen quad for the current frame; consumed and cleared in drawAfterLevel.
    private record Picture(Identifier texture, float[] xyz, float[] uv, int[] light) {
    }

    /** Per-frame cap on recorded quads and captions; anything past it is dropped for that frame. */
    private static final int MAX_PENDING = 4096;
    /**
     * Each picture's arrays need 12 xyz, 8 uv and 4 light values, the strides corners reads for
     * four vertices.
     */
    private static final List<Picture> PENDING = new ArrayList<>();
    /** Groups recorded quads by texture so each run is staged as one draw. */
    private static final Comparator<Picture> BY_TEXTURE = Comparator.comparing(Picture::texture);

    /** A recorded {@link Overprint} caption quad with its transform and colour. */
    private record Painted(Matrix4f matrix, Overprint quad, int argb) {
    }

    private static final List<Painted> PENDING_PAINTED = new ArrayList<>();

    static void record(Identifier texture, float[] xyz, float[] uv, int[] light) {
        if (PENDING.size() >= MAX_PENDING) return; // drop rather than grow without bound
        PENDING.add(new Picture(texture, xyz, uv, light));
    }

    static void recordCaption(Matrix4f matrix, Overprint quad, int argb) {
        if (PENDING_PAINTED.size() >= MAX_PENDING) return; // the same cap as the picture list
        PENDING_PAINTED.add(new Painted(matrix, quad, argb));
    }

    /** Sorts the recorded quads by texture, stages them and the captions, and draws them into the main render target
     *  with {@code modelView} on the model-view stack. Consumes both lists. */
    public static void drawAfterLevel(Matrix4f modelView, Matrix4f projection) {
        // With nothing recorded, this returns before the buffer is created or the model-view stack
        // is touched.
        if (PENDING.isEmpty() && PENDING_PAINTED.isEmpty()) return;
        // Sorting puts equal textures next to each other, e.g. A, B, A becomes A, A, B and stages
        // two draws instead of three.
        PENDING.sort(BY_TEXTURE);
        Minecraft mc = Minecraft.getInstance();
        // The buffer is created lazily on the first non-empty frame and reused on later frames.
        if (staged == null) staged = new StagedVertexBuffer(() -> "Soundstage screen overlay", 65536);
        // The level's model-view goes on a pushed frame and is popped again afterwards.
        Matrix4fStack stack = RenderSystem.getModelViewStack();
        stack.pushMatrix();
        try {
            // Replaces the pushed top with the level's model-view; the popMatrix in finally
            // restores the previous one.
            stack.set(modelView);
            // One staged draw per texture run.
            Identifier previous = null;
            VertexConsumer vc = null;
            for (Picture p : PENDING) {
                // Since previous starts null, the first picture always opens a draw; each new
                // texture opens another and switches vc to it.
                if (!p.texture().equals(previous)) {
                    previous = p.texture();
                    vc = staged.getVertexBuilder(stage(SoundstageRenderTypes.screenOverlay(previous)));
                }
                corners(vc, p);
            }
            for (Painted c : PENDING_PAINTED) {
                // Each caption gets its own staged draw, even when consecutive captions share a
                // texture.
                Overprint.draw(c.matrix(), staged.getVertexBuilder(stage(SoundstageRenderTypes.caption(c.quad().texture()))), c.quad(), c.argb());
            }
            // One upload, then one render pass per staged draw against the main target's colour and depth.
            staged.upload();
            for (int j = 0; j < STAGED_DRAWS.size(); j++) {
                StagedVertexBuffer.ExecuteInfo info = staged.getExecuteInfo(STAGED_DRAWS.get(j));
                // A null execute info skips that draw alone; the index still lines types up with
                // draws.
                if (info == null) continue;
                RenderTarget target = mc.gameRenderer.mainRenderTarget();
                PreparedRenderType prepared = STAGED_TYPES.get(j).prepare();
                // The depth view is attached only when the main target has depth; the pass closes
                // after its single draw.
                try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> "Soundstage screen overlay",
                        target.getColorTextureView(),
                        Optional.empty(),
                        target.hasDepth() ? target.getDepthTextureView() : null,
                        OptionalDouble.empty())) {
                    RenderSystem.bindDefaultUniforms(pass);
                    prepared.drawFromBuffer(info, pass);
                }
            }
        } finally {
            // Cleanup runs even if drawing throws, so stale quads are never replayed; endFrame
            // readies the shared buffer for the next frame.
            STAGED_TYPES.clear();
            STAGED_DRAWS.clear();
            staged.endFrame();
            PENDING.clear();
            PENDING_PAINTED.clear();
            stack.popMatrix();
        }
    }

    /**
     * Writes the picture's four corners with white colour (−1 sets every bit), per-corner light
     * and a fixed +z normal.
     */
    private static void corners(VertexConsumer vc, Picture p) {
        float[] xyz = p.xyz(), uv = p.uv();
        int[] light = p.light();
        for (int i = 0; i < 4; i++) {
            vc.addVertex(xyz[i * 3], xyz[i * 3 + 1], xyz[i * 3 + 2])
                    .setColor(-1)
                    .setUv(uv[i * 2], uv[i * 2 + 1])
                    .setLight(light[i])
                    .setNormal(0f, 0f, 1f);
        }
    }
}
