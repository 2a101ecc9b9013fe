/*
 * Frame textures built on StreamingTexture. The factories give a mipmapped RGBA texture (only when
 * the video mip pipeline reports ready), a mipless RGBA texture, or a single-channel RED plane.
 * Each upload goes to the superclass first, then fillMipmaps rebuilds the lower levels on the GPU.
 * It uses one render pass per level, each sampling the level just written, so levels must be
 * filled in increasing order. The whole fill runs between IrisCompat.beginBypass and endBypass,
 * and it is skipped when the compiled pipeline is missing.
 */
package com.callaza.soundstage.client.video;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.callaza.soundstage.client.render.IrisCompat;
import com.callaza.soundstage.client.render.SoundstageRenderTypes;

import dev.calbevel.armalib.ui.StreamingTexture;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;

/**
 * The video frame texture: a {@link StreamingTexture} whose levels below the
 * base are filled after every upload, when it is mipmapped, by a render pass
 * per level that samples the level above with the video mip pipeline.
 * <p>
 * The passes go through {@code CommandEncoder} and are bracketed by
 * {@link IrisCompat}'s bypass. Without the compiled mip pipeline the fill is
 * skipped.
 */
public final class VideoTexture extends StreamingTexture {

    private static final String LABEL = "soundstage video";

    /**
     * @param label     the texture's label
     * @param mipmapped whether the texture carries mip levels
     * @param format    the uploaded pixel format
     */
    private VideoTexture(final String label, final boolean mipmapped, final Format format) {
        super(label, mipmapped, true, format);
    }

    /**
     * Allocates the video frame texture, mipmapped when the mip pipeline is
     * ready.
     *
     * @return the texture
     */
    public static VideoTexture create() {
        // Whether the texture is mipmapped is decided once, here at allocation, from the
        // pipeline's readiness at that moment.
        return new VideoTexture(LABEL, mipmapsFillable(), Format.RGBA);
    }

    /**
     * Allocates the subtitle picture, mipmapped when the mip pipeline is
     * ready.
     *
     * @return the picture
     */
    public static VideoTexture subtitle() {
        return new VideoTexture("soundstage subtitle picture", mipmapsFillable(), Format.RGBA);
    }

    /**
     * Releases the texture registered under the id from the texture manager.
     *
     * @param id      the registered id
     * @param texture the texture (unused)
     */
    static void unregister(final Identifier id, final VideoTexture texture) {
        final TextureManager manager = Minecraft.getInstance().getTextureManager();
        // The texture manager owns the registered texture, so releasing is done by id through it.
        manager.release(id);
    }

    /**
     * Allocates a mipless RGBA texture wearing a caller's label.
     *
     * @param label the texture's label
     * @return the texture
     */
    public static VideoTexture plain(final String label) {
        return new VideoTexture(label, false, Format.RGBA);
    }

    /**
     * Allocates a mipless single-channel texture for one picture plane.
     *
     * @param label the plane's label
     * @return the plane
     */
    public static VideoTexture plane(final String label) {
        return new VideoTexture(label, false, Format.RED);
    }

    private static boolean mipmapsFillable() {
        // Readiness only chooses mipmapped here; fillLevelsBypassed looks the compiled pipeline up
        // again on each fill.
        return SoundstageRenderTypes.videoMipReady();
    }

    /**
     * Uploads a frame, then fills the levels below.
     */
    @Override
    public void upload(final ByteBuffer pixels, final int width, final int height) {
        // The base level must hold the new frame before the lower levels are derived from it.
        super.upload(pixels, width, height);
        fillMipmaps();
    }

    /**
     * Fills levels 1..N-1 from the base. A no-op for a mipless or empty
     * texture.
     */
    public void fillMipmaps() {
        // A width of 0 means nothing has been uploaded, so there is no base level to sample.
        if (!mipmapped() || width() == 0) return;

        fillLevels();
    }

    /**
     * Generates the whole mip chain of a GL texture. Call on the render
     * thread.
     *
     * @param texture the GL texture id
     */
    private static void generateMipmaps(final int texture) {
        // Id 0 is GL's null texture name, so there is nothing to generate.
        if (texture == 0) return;

        // With OpenGL 4.5 the mip chain is generated directly on the id, without touching the
        // current binding.
        if (GL.getCapabilities().OpenGL45) {
            GL45.glGenerateTextureMipmap(texture);
            return;
        }

        // Otherwise the current 2D binding is saved and restored in finally, so the caller's bound
        // texture survives even if generation throws.
        final int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
        }
    }

    private static final Supplier<String> PASS_LABEL = () -> "soundstage video mip level";

    /**
     * Runs the per-level fills inside {@link IrisCompat}'s bypass.
     */
    private void fillLevels() {
        // The flag from beginBypass must be handed back to endBypass; finally ends the bypass even
        // when a pass throws.
        final boolean bypass = IrisCompat.beginBypass();
        try {
            fillLevelsBypassed();
        } finally {
            IrisCompat.endBypass(bypass);
        }
    }

    private void fillLevelsBypassed() {
        // The nullable lookup returns null while the pipeline is not compiled; the fill then
        // returns, and the lower levels keep their previous contents.
        final CompiledRenderPipeline pipeline = RenderSystem.getCompiledPipelineNullable(SoundstageRenderTypes.VIDEO_MIP_PIPELINE);
        if (pipeline == null) return;

        final CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Clamp-to-edge keeps samples at the borders from wrapping to the opposite side of the
        // level above.
        final GpuSampler filter = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);

        final int levels = mipLevels(width(), height());
        // Starts at 1 because level 0 is the uploaded base; each pass reads level - 1, which the
        // upload or the previous pass has just written.
        for (int level = 1; level < levels; level++) {
            // Each level is drawn with a fullscreen triangle sampling the level above.
            try (final RenderPass pass = encoder.createRenderPass(PASS_LABEL, levelView(level), Optional.empty())) {
                pass.setPipeline(pipeline);
                pass.setUniform("InSampler", levelView(level - 1), filter);
                pass.draw(3, 1, 0, 0);
            }
        }
    }
}
