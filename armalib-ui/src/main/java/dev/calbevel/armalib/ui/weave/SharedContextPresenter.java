/*
 * Copies a texture drawn in the game's OpenGL context into a page window and swaps it, using three
 * callbacks from the window's owner to switch contexts and swap. A fence makes the window's
 * context wait for the game's drawing before the copy.
 */
package dev.calbevel.armalib.ui.weave;

import org.lwjgl.opengl.GL33C;

/// Presents a texture to a window through an OpenGL context shared with the
/// game's.
final class SharedContextPresenter {

    private final Runnable enter;
    private final Runnable swap;
    private final Runnable leave;
    /**
     * Framebuffer made lazily in the window's context, since framebuffers are not shared between
     * contexts; it is 0 until the first show and after close.
     */
    private int fbo;

    SharedContextPresenter(Runnable enter, Runnable swap, Runnable leave) {
        this.enter = enter;
        this.swap = swap;
        this.leave = leave;
    }

    /// Returns whether anything reached the window.
    boolean show(int texture, int width, int height, int windowHeight) {
        // A zero texture or an empty size draws nothing and returns false.
        if (texture == 0 || width <= 0 || height <= 0) return false;
        long drawn = GL33C.glFenceSync(GL33C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        // Flush so the fence is queued before the other context waits on it.
        GL33C.glFlush();
        enter.run();
        try {
            // The window's context waits for the game's drawing to the texture.
            GL33C.glWaitSync(drawn, 0, GL33C.GL_TIMEOUT_IGNORED);
            if (fbo == 0) fbo = GL33C.glGenFramebuffers();
            FlippedBlit.blit(fbo, texture, width, height, windowHeight);
            swap();
        } finally {
            GL33C.glDeleteSync(drawn);
            leave.run();
        }
        return true;
    }

    private void swap() {
        swap.run();
    }

    void close() {
        if (fbo == 0) return;
        enter.run();
        GL33C.glDeleteFramebuffers(fbo);
        fbo = 0;
        leave.run();
    }

}
