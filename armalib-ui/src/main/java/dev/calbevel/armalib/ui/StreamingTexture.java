/*
 * Keeps its own GPU texture, view and sampler, inherited from AbstractTexture, and fills them from
 * ByteBuffers. allocate creates or recreates storage for a size. upload and write send pixels on
 * the render thread. levelView hands out cached per-mip views. close frees the views and then the
 * texture, and zeroes the size so the next allocate starts fresh.
 */
package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import dev.calbevel.armalib.platform.client.render.RenderBackend;

import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.util.Objects;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.joml.Vector4f;

/**
 * A dynamic texture owning its GPU texture, view, and sampler directly, written from a
 * {@link ByteBuffer}.
 *
 * <p>{@code drawable} textures can also be rendered to; {@code format} picks RGBA or a single
 * channel; {@code nearest} picks nearest filtering over linear, and defaults to on for single-channel
 * textures.
 */
public class StreamingTexture extends AbstractTexture {

    /** The texture's storage. */
    public enum Format {
        /** Four 8-bit channels. */
        RGBA,
        /** One 8-bit channel. */
        RED
    }

    private final String label;
    private final boolean mipmapped;
    private final boolean drawable;
    private final Format format;
    private final boolean nearest;
    private int width;
    private int height;
    private GpuTextureView[] levelViews;

    public StreamingTexture(String label) {
        this(label, false);
    }

    public StreamingTexture(String label, boolean mipmapped) {
        this(label, mipmapped, false, Format.RGBA);
    }

    public StreamingTexture(String label, boolean mipmapped, boolean drawable, Format format) {
        // A single-channel texture samples with nearest filtering unless the caller says
        // otherwise.
        this(label, mipmapped, drawable, format, format == Format.RED);
    }

    public StreamingTexture(String label, boolean mipmapped, boolean drawable,
            Format format, boolean nearest) {
        this.label = Objects.requireNonNull(label, "label");
        this.mipmapped = mipmapped;
        this.drawable = drawable;
        this.format = Objects.requireNonNull(format, "format");
        this.nearest = nearest;
    }

    public int width() { return width; }
    public int height() { return height; }
    public boolean mipmapped() { return mipmapped; }
    public boolean drawable() { return drawable; }
    public Format format() { return format; }

    /** The mip levels a texture of this size carries: one when not mipmapped; the full chain down
     *  the major axis for a non-drawable texture whose levels are not drawn; otherwise the chain
     *  stops where the minor axis reaches one texel. */
    public int mipLevels(int width, int height) {
        // Each branch counts the bits in one dimension. For 256×64, the full chain down the major
        // axis gives 9 levels, and the chain down the minor axis gives 7.
        if (!mipmapped) return 1;
        if (!drawable && !drawnLevels())
            return 32 - Integer.numberOfLeadingZeros(Math.max(width, height));
        return 32 - Integer.numberOfLeadingZeros(Math.min(width, height));
    }

    /** Whether a mipmapped texture's levels must be rendered to: true off OpenGL. */
    private boolean drawnLevels() {
        // On OpenGL, the levels are not drawn by this class.
        return mipmapped && !RenderBackend.isOpenGl();
    }

    /**
     * The texture's GL name; 0 off GL or before it exists.
     */
    public int glName() {
        // Returns 0 when the texture is missing, is not a GlTexture, or is already closed.
        return texture instanceof GlTexture gl && !gl.isClosed() ? gl.glId() : 0;
    }

    /** Allocate the backing texture for {@code width×height}. A no-op once allocated at this size;
     *  a different size recreates it. Call from the render thread. */
    public void allocate(int width, int height) {
        RenderSystem.assertOnRenderThread();
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("size " + width + "x" + height);
        // At the same size this is a no-op, so calling upload every frame reallocates only when
        // the size changes.
        if (texture != null && width == this.width && height == this.height) return;
        // Closing first also drops the cached level views, which were made for the old size.
        if (texture != null) close();

        // Copy target and sampled; drawable textures and drawn mip levels can also be rendered to.
        int usage = 5 | (drawable ? 10 : 0) | (drawnLevels() ? 8 : 0);
        boolean red = format == Format.RED;
        texture = RenderSystem.getDevice().createTexture(() -> label, usage,
                red ? GpuFormat.R8_UNORM : GpuFormat.RGBA8_UNORM,
                width, height, 1, mipLevels(width, height));
        textureView = RenderSystem.getDevice().createTextureView(texture);
        // The sampler clamps to the edge and uses mipmaps only when the texture is mipmapped.
        sampler = RenderSystem.getSamplerCache().getClampToEdge(
                nearest ? FilterMode.NEAREST : FilterMode.LINEAR, mipmapped);
        this.width = width;
        this.height = height;
    }

    /**
     * Allocate for {@code width×height} if needed and write a densely-packed frame into the whole
     * texture.
     */
    public void upload(ByteBuffer pixels, int width, int height) {
        allocate(width, height);
        write(pixels, 0, 0, width, height);
    }

    /**
     * Write a packed {@code width×height} block at {@code x,y} of the allocated texture.
     */
    public void write(ByteBuffer pixels, int x, int y, int width, int height) {
        // The texture must already be allocated. Only upload allocates before writing.
        RenderSystem.assertOnRenderThread();
        try {
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(
                    texture, pixels, 0, 0, x, y, width, height);
        } finally {
            // Keep the buffer reachable until the write has been issued.
            Reference.reachabilityFence(pixels);
        }
    }

    /** Clear the whole texture to transparent. */
    public void clear() {
        // Does nothing before allocation.
        if (texture == null) return;
        RenderSystem.getDevice().createCommandEncoder()
                .clearColorTexture(texture, new Vector4f(0, 0, 0, 0));
    }

    /** Memoized single-level view of mip {@code level}; null before the texture exists. Freed with
     *  the texture by {@link #close}. */
    public GpuTextureView levelView(int level) {
        if (texture == null) return null;
        // The array is built lazily from the current size, once per allocation. level must be less
        // than mipLevels(width, height).
        if (levelViews == null) {
            levelViews = new GpuTextureView[mipLevels(width, height)];
            for (int i = 0; i < levelViews.length; i++)
                levelViews[i] = RenderSystem.getDevice().createTextureView(texture, i, 1);
        }
        return levelViews[level];
    }

    /** The sampling view of the whole texture. */
    public GpuTextureView view() {
        return textureView;
    }

    @Override
    public void close() {
        if (levelViews != null) {
            // The level views are closed before super.close, so no view outlives its texture.
            for (GpuTextureView v : levelViews) v.close();
            levelViews = null;
        }
        super.close();
        // With the size at zero, the next allocate cannot take its same-size shortcut.
        width = 0;
        height = 0;
    }

    /** Same as {@link #close}. */
    public void free() {
        close();
    }
}
