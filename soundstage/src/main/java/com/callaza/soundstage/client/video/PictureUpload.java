/*
 * Turns one staged video frame into a picture texture. The frame's planes are committed from a
 * stage ring into a plane texture, and a parameter block is written into a one-row texture. The
 * picture pass then converts the planes into a texture registered under textureId. The textures
 * are created by the first upload that passes the checks and reused for later frames. release
 * hands them to the render thread to be freed and clears the fields, so the next upload creates
 * new ones.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.client.video.media.FrameParams;
import com.callaza.soundstage.core.video.PictureParams;
import com.callaza.soundstage.core.video.PictureUpscale;
import com.callaza.soundstage.core.video.VideoStream;

import dev.calbevel.armalib.ui.StageRing;
import dev.calbevel.armalib.ui.StreamingTexture;
import dev.calbevel.armaweave.gpu.StagedFrame;
import dev.calbevel.armaweave.host.VideoFrame;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * One receiver's picture on the GPU: a staged frame's planes are committed into a plane texture,
 * and the {@code video_picture} pass draws them into a texture registered under
 * {@link #textureId}, sized by {@link PictureUpscale}.
 */
final class PictureUpload {

    private final Identifier textureId;
    /** The picture pass's parameter block. */
    private final ByteBuffer params = ByteBuffer.allocateDirect(92);
    /**
     * Fills params for each frame; the same direct buffer is reused on every upload.
     */
    private final FrameParams writer = new FrameParams();

    private VideoTexture texture;
    /** The frame's planes, committed from the staging ring. Created with the picture texture. */
    private VideoTexture planes;
    /** The parameter block as a texture. */
    private VideoTexture planeParams;
    private int width;
    private int height;
    /** The size of the staged planes. */
    private int atlasWidth;
    private int atlasHeight;
    /** Bytes per sample of the frame's planes. */
    private int bytesPerSample = 1;

    PictureUpload(Identifier textureId) {
        this.textureId = textureId;
    }

    /** Whether the picture texture exists. */
    boolean ready() {
        return texture != null;
    }

    Identifier textureId() {
        return textureId;
    }

    /**
     * Replace the picture with {@code frame}'s, sized for a screen {@code cellsWide} by
     * {@code cellsHigh} cells. Creates the textures on first use and fills the picture's mipmaps
     * after drawing it.
     *
     * @return false if GPU passes are unavailable, there is no ring, the frame is not a staged
     *         frame, or its planes could not be committed
     */
    boolean upload(StageRing<StreamingTexture> ring, VideoFrame frame,
            VideoStream stream, int cellsWide, int cellsHigh) {
        // The instanceof binds staged in the same test, so any frame of another kind is refused
        // before textures are created.
        if (!GpuCompose.available() || ring == null
                || !(frame.texture() instanceof StagedFrame staged)) {
            return false;
        }
        // Created once. Only the picture texture is registered with the texture manager; the plane
        // and parameter textures stay private to this object.
        if (texture == null) {
            texture = VideoTexture.create();
            Minecraft.getInstance().getTextureManager().register(textureId, texture);
            planes = VideoTexture.plane("soundstage video planes");
            planeParams = VideoTexture.plain("soundstage video colours");
            // This 23 by 1 size is set only here and must match the write into planeParams below.
            planeParams.allocate(23, 1);
        }
        width = frame.width();
        height = frame.height();
        atlasWidth = StageRing.width(frame);
        atlasHeight = StageRing.height(frame);
        bytesPerSample = FrameParams.bytesPerSample(frame);

        // Reallocated to the staged size on every upload, before the commit that fills it.
        planes.allocate(atlasWidth, atlasHeight);
        // A failed commit returns after the sizes were updated but before the picture is redrawn,
        // so the picture texture keeps its previous contents.
        if (!ring.commit(staged, planes)) {
            return false;
        }
        // Frames with more than one byte per sample keep their own size; others are sized for
        // the screen.
        long outputBox = bytesPerSample > 1
                ? PictureUpscale.pack(width, height)
                : PictureUpscale.output(width, height, cellsWide, cellsHigh);
        int outputWidth = PictureUpscale.width(outputBox);
        int outputHeight = PictureUpscale.height(outputBox);
        writer.write(frame, stream, params);
        // Runs after writer.write so the output size lands in the same block, which is then copied
        // into the parameter texture.
        PictureParams.writeOutput(params, outputWidth, outputHeight);
        planeParams.write(params, 0, 0, 23, 1);

        // Sized to the output box before drawing; fillMipmaps then builds the lower levels from
        // the drawn level 0.
        texture.allocate(outputWidth, outputHeight);
        GpuCompose.picture(planes, planeParams, texture);
        texture.fillMipmaps();
        return true;
    }

    /** Free the textures on the render thread and unregister the picture. */
    void release() {
        if (texture == null) {
            return;
        }
        // The textures are copied into locals and the fields cleared at once, so ready turns false
        // immediately while freeing waits for the render thread.
        final VideoTexture picture = texture;
        final VideoTexture planeTexture = planes;
        final VideoTexture paramTexture = planeParams;
        texture = null;
        planes = null;
        planeParams = null;
        PresenterStager.onRenderThread(() -> {
            planeTexture.free();
            paramTexture.free();
            VideoTexture.unregister(textureId, picture);
        });
    }
}
