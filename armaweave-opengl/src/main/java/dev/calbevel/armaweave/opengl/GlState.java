/*
 * Snapshots the GL state a widget pass changes so the pass can draw inside a context another
 * renderer owns. save() must come first: it records bindings, blend, capabilities, viewport,
 * scissor and texture units 0 to 3. It then disables depth, stencil and culling and forces
 * additive blending, and restore() writes everything back. holdPixels and releasePixels also
 * bracket pixel transfers on their own, but they share fields with save, so holding again between
 * save and restore overwrites the saved pixel state.
 */
package dev.calbevel.armaweave.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/** Saves the GL state a widget pass touches and puts it back, so the pass can share the game's context and framebuffer. */
final class GlState {
    // Pixel store parameters, unpack then pack, and the defaults set while pixels move.
    private static final int[] STORE =
            { GL11.GL_UNPACK_ALIGNMENT, GL11.GL_UNPACK_ROW_LENGTH, GL11.GL_UNPACK_SKIP_ROWS, GL11.GL_UNPACK_SKIP_PIXELS,
              GL11.GL_PACK_ALIGNMENT, GL11.GL_PACK_ROW_LENGTH, GL11.GL_PACK_SKIP_ROWS, GL11.GL_PACK_SKIP_PIXELS };
    /**
     * Defaults for each STORE entry in the same order: alignment 4, with no row length or skips.
     */
    private static final int[] PLAIN = { 4, 0, 0, 0, 4, 0, 0, 0 };

    private final int[] store = new int[STORE.length];

    /**
     * Viewport and scissor box as x, y, width, height, read in save.
     */
    private final int[] viewport = new int[4];
    private final int[] box = new int[4];

    // The pixel buffer bindings held while pixels move.
    private int unpackBuffer;
    private int packBuffer;

    private int program;
    private int vertexArray;
    private int arrayBuffer;
    private int drawFramebuffer;
    private int readFramebuffer;
    /**
     * Active texture unit at save time, set back last in restore so the unit switching before it
     * leaves no trace.
     */
    private int active;
    private int texture0;
    private int texture1;
    private int texture2;
    private int textureBuffer3;

    /**
     * Blend factors and equations are kept per RGB and alpha and restored with the separate calls,
     * so differing settings survive.
     */
    private int srcRgb;
    private int dstRgb;
    private int srcAlpha;
    private int dstAlpha;
    private int equationRgb;
    private int equationAlpha;
    // The capabilities enabled when the state was saved.
    private boolean blend;
    private boolean scissor;
    private boolean depth;
    private boolean stencil;
    private boolean cull;

    /** Unbinds the pixel buffers and sets the pixel store to its defaults, keeping the old values for {@link #releasePixels()}. */
    void holdPixels() {
        // Bindings are read before unbinding, because a bound pixel buffer makes transfer calls
        // treat client pointers as buffer offsets.
        unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        packBuffer = GL11.glGetInteger(GL21.GL_PIXEL_PACK_BUFFER_BINDING);
        if (unpackBuffer != 0) GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        if (packBuffer != 0) GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        // A parameter is set only when it differs from its default.
        for (int i = 0; i < STORE.length; i++) {
            store[i] = GL11.glGetInteger(STORE[i]);
            if (store[i] != PLAIN[i]) GL11.glPixelStorei(STORE[i], PLAIN[i]);
        }
    }

    /** Restores the held pixel store and the unpack and pack buffers. */
    void releasePixels() {
        // Written back unconditionally, so nothing needs to record which values holdPixels
        // changed.
        for (int i = 0; i < STORE.length; i++) GL11.glPixelStorei(STORE[i], store[i]);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, packBuffer);
    }

    /** Captures the current state, then turns off depth, stencil and culling and sets the blend equation to add. */
    void save() {
        program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, box);
        blend = GL11.glIsEnabled(GL11.GL_BLEND);
        scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
        dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
        srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
        dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
        equationRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
        equationAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
        active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // Texture binding queries answer for the active unit only, so each unit is made active
        // before its query.
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        textureBuffer3 = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        texture2 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        texture1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        // Unit 0 last, leaving it active.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        texture0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);

        holdPixels();

        if (depth) GL11.glDisable(GL11.GL_DEPTH_TEST);
        if (stencil) GL11.glDisable(GL11.GL_STENCIL_TEST);
        if (cull) GL11.glDisable(GL11.GL_CULL_FACE);
        // Only the equation is reset; the blend enable and factors are left for the pass to set.
        if (equationRgb != GL14.GL_FUNC_ADD || equationAlpha != GL14.GL_FUNC_ADD) GL14.glBlendEquation(GL14.GL_FUNC_ADD);
    }

    /** Puts back the captured framebuffers, viewport, scissor, capabilities, blend state, bindings and pixel state. */
    void restore() {
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
        GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GL11.glScissor(box[0], box[1], box[2], box[3]);
        enable(GL11.GL_BLEND, blend);
        enable(GL11.GL_SCISSOR_TEST, scissor);
        // Only re-enabled, because save turned off exactly those that were on.
        if (depth) GL11.glEnable(GL11.GL_DEPTH_TEST);
        if (stencil) GL11.glEnable(GL11.GL_STENCIL_TEST);
        if (cull) GL11.glEnable(GL11.GL_CULL_FACE);
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        if (equationRgb != GL14.GL_FUNC_ADD || equationAlpha != GL14.GL_FUNC_ADD) GL20.glBlendEquationSeparate(equationRgb, equationAlpha);
        GL20.glUseProgram(program);
        GL30.glBindVertexArray(vertexArray);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
        releasePixels();
        GL13.glActiveTexture(GL13.GL_TEXTURE3);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, textureBuffer3);
        GL13.glActiveTexture(GL13.GL_TEXTURE2);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture2);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture1);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture0);
        GL13.glActiveTexture(active);
    }

    /**
     * Sets blend and scissor back to either saved value, unlike depth, stencil and culling, which
     * restore only ever enables.
     */
    private static void enable(int cap, boolean on) {
        if (on) GL11.glEnable(cap);
        else GL11.glDisable(cap);
    }
}
