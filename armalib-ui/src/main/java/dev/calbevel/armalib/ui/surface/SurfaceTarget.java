/*
 * Wraps a StreamingTexture that receives a composited page, and gives it a texture-manager
 * identifier the first time it has a non-zero width. Mipmapping is requested only when the backend
 * reports it can fill levels, and fillMips hands the texture to the backend after each composite.
 * Closing goes through the texture manager once the target is registered, and closes the texture
 * directly otherwise.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armalib.ui.StreamingTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;

/**
 * The texture a composited surface lands in, and the identifier render paths sample it through,
 * registered with the texture manager once the texture has a size.
 */
public final class SurfaceTarget {

    /**
     * Gives each registered target its own identifier path; it only increases, so paths are not
     * reused.
     */
    private static int nextId;

    final StreamingTexture texture;
    private Identifier id;

    /** A nearest page target. */
    public SurfaceTarget(String label) {
        // Nearest filtering and no mip chain.
        this(label, true);
    }

    /** A target, nearest or bilinear. */
    public SurfaceTarget(String label, boolean nearest) {
        this(label, nearest, false);
    }

    /**
     * A target; mipmapped only where the surface can fill the chain (see
     * {@link BlazeBackend#mipReady}); elsewhere it goes unmipped.
     */
    public SurfaceTarget(String label, boolean nearest, boolean mipmapped) {
        // A mipmapped request is dropped when mipReady is false, so the texture is unmipped and
        // fillMips then returns at once.
        this.texture = new StreamingTexture(label, mipmapped && mipsFillable(),
                true, StreamingTexture.Format.RGBA, nearest);
    }

    private static boolean mipsFillable() {
        return BlazeBackend.mipReady();
    }

    /** Fills the target's mip levels after a composite; no-op if unmipped or still empty. */
    void fillMips() {
        // Width 0 means nothing has been composited yet, so there are no levels to fill.
        if (!texture.mipmapped() || texture.width() == 0) {
            return;
        }
        BlazeBackend.fillLevels(texture);
    }

    /**
     * Generates the mip chain of texture {@code name} on the GPU: through
     * {@code glGenerateTextureMipmap} with OpenGL 4.5, otherwise by binding it and restoring the
     * previous binding afterwards.
     */
    private static void generateMipmaps(int name) {
        if (name == 0) {
            return;
        }
        if (GL.getCapabilities().OpenGL45) {
            GL45.glGenerateTextureMipmap(name);
            return;
        }
        // Saving and restoring the 2D binding leaves whatever texture the caller had bound in
        // place.
        int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, name);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
        }
    }

    /** The page's width in pixels (0 until the first composite). */
    public int width() {
        return texture.width();
    }

    public int height() {
        return texture.height();
    }

    public StreamingTexture texture() {
        return texture;
    }

    /** Registers the target once it has a size and returns its identifier; null before that. */
    public Identifier id() {
        // Registration waits for a size, so callers get null until the first composite; after
        // that, every call returns the same identifier.
        if (id == null && texture.width() > 0) {
            id = Identifier.fromNamespaceAndPath("armalib_ui", "weave_surface/" + nextId++);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }
        return id;
    }

    public void close() {
        if (id != null) {
            // A registered texture is released through the texture manager that holds it; an
            // unregistered one is closed directly.
            Minecraft.getInstance().getTextureManager().release(id);
        } else {
            texture.close();
        }
        id = null;
    }
}
