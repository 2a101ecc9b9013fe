/*
 * Implements the GPU raster backend for page surfaces: pages hand it quads, glyph pages and
 * images, and it composites them into a surface texture. Each frame runs begin, then any number of
 * draw, blit, pushLayer and popLayer calls, then end. Those calls append vertices to the CPU array
 * verts and record Cmd draw ranges with their textures, scissors and shape blocks. end claims a
 * fenced Slot from the ring, maps the vertices to NDC, uploads them and replays the ranges in one
 * pass. When layer events were noted, it instead replays them segment by segment between the
 * events. Run pieces reuse the same command list and pass through raster, and fillLevels fills mip
 * levels afterwards.
 */
package dev.calbevel.armalib.ui.surface;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import dev.calbevel.armalib.render.Pipelines;
import dev.calbevel.armalib.ui.ArmaUi;
import dev.calbevel.armalib.ui.StreamingTexture;
import dev.calbevel.armalib.ui.UiGraphics;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.fx.EffectMath;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * The raster backend for GPU page surfaces: the {@code weave_surface} pipeline draws the
 * page quads into the surface texture, with layer effects drawn through {@link BlazeLayers}.
 *
 * <p>Each backend owns its own glyph pages and image textures.
 */
public final class BlazeBackend implements RasterBackend {
    /** Floats in one page vertex as the page builds it. */
    private static final int FLOATS = 24;
    /** Most slots one backend keeps: past it, a composite waits for the oldest one. */
    private static final int RING_MAX = 256;

    /** The surface pipeline; null until registered or when it could not be made. */
    private static RenderPipeline pipeline;
    /** The pipeline that fills mip levels, registered apart. */
    private static RenderPipeline mipPipeline;
    /**
     * Built lazily by quadFormat() and shared by every backend.
     */
    private static VertexFormat quadFormat;

    /** The interleaved vertex layout the shader reads. */
    public static VertexFormat quadFormat() {
        // Made on the first call and reused afterwards, so register() and any other caller get the
        // same format instance.
        if (quadFormat == null) {
            quadFormat = format();
        }
        return quadFormat;
    }

    /**
     * The attributes add up to 2+2+4+2+2+4+2+4+2+2+4+4+4+2 = 40 floats, which is 160 bytes per
     * vertex. That matches the 40-float sizing in clip and the 160-byte stride in segment; the
     * first 24 of those floats are the page's own.
     */
    private static VertexFormat format() {
        return VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RG32_FLOAT)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA32_FLOAT)
            .addAttribute("Local", GpuFormat.RG32_FLOAT)
            .addAttribute("Half", GpuFormat.RG32_FLOAT)
            .addAttribute("Radii", GpuFormat.RGBA32_FLOAT)
            .addAttribute("StrokeMode", GpuFormat.RG32_FLOAT)
            .addAttribute("RadiiY", GpuFormat.RGBA32_FLOAT)
            .addAttribute("Clip", GpuFormat.RG32_FLOAT)
            .addAttribute("ClipH", GpuFormat.RG32_FLOAT)
            .addAttribute("ClipRx", GpuFormat.RGBA32_FLOAT)
            .addAttribute("ClipRy", GpuFormat.RGBA32_FLOAT)
            .addAttribute("ClipS", GpuFormat.RGBA32_FLOAT)
            .addAttribute("Dev", GpuFormat.RG32_FLOAT)
            .build();
    }

    /** Registers the surface and mip pipelines; one that cannot be made is left null. */
    public static void register() {
        // Each pipeline has its own try, so a failure in the surface pipeline still lets the mip
        // pipeline register, and the reverse.
        try {
            Pipelines.Builder b = Pipelines.builder()
                .location(Identifier.fromNamespaceAndPath("armalib_ui", "pipeline/weave_surface"))
                .shader(Identifier.fromNamespaceAndPath("armalib_ui", "core/weave_surface"))
                .triangles(quadFormat())
                .blend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
                .noDepth()
                .cull(false);
            // The bind group names Sampler0 and Shapes are the uniform names that pass and segment
            // set for every range.
            b.raw(r -> r.withBindGroupLayout(BindGroupLayout.builder()
                .withUniform("Sampler0", UniformType.COMBINED_IMAGE_SAMPLER)
                .withUniform("Shapes", UniformType.UNIFORM_BUFFER)
                .build()));
            // pipeline is assigned before it is registered, so it can be non-null yet not
            // compiled; ready() checks both.
            pipeline = b.build();
            Pipelines.register(pipeline);
        } catch (RuntimeException | LinkageError e) {
            ArmaUi.LOGGER.warn("The pipeline for page surfaces could not be made; pages on it are not drawn", e);
        }
        // The mip pipeline draws without a vertex format and reads the level above through
        // InSampler.
        try {
            mipPipeline = Pipelines.builder()
                .location(Identifier.fromNamespaceAndPath("armalib_ui", "pipeline/weave_mip"))
                .shader(Identifier.fromNamespaceAndPath("armalib_ui", "core/weave_mip"))
                .samplers("InSampler")
                .triangles()
                .blend(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)
                .noDepth()
                .cull(false)
                .build();
            Pipelines.register(mipPipeline);
        } catch (RuntimeException | LinkageError e) {
            ArmaUi.LOGGER.warn("The pipeline for page mip levels could not be made; far pages are drawn without them", e);
        }
    }

    /** Whether the mip pipeline exists and is compiled. */
    public static boolean mipReady() {
        // Both fillLevels and any caller that wants mip-mapped surfaces gate on this.
        return mipPipeline != null && Pipelines.compiled(mipPipeline);
    }

    /**
     * Fills the mip levels of a texture from its level 0: each level is drawn from the one
     * above it with a single triangle. Does nothing while the mip pipeline is not ready.
     */
    static void fillLevels(StreamingTexture t) {
        // A texture of width 0 has no levels to fill, and without the pipeline no pass is
        // attempted.
        if (!mipReady() || t.width() == 0) {
            return;
        }
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // The level count comes from the texture's own rule for its current size.
        int levels = t.mipLevels(t.width(), t.height());
        CompiledRenderPipeline compiled = RenderSystem.getCompiledPipeline(mipPipeline);
        // Levels run in increasing order because level n samples level n-1; drawing them out of
        // order would read a level that is not yet filled.
        for (int level = 1; level < levels; level++) {
            // Each level gets its own pass aimed at that level's view, cleared to transparent
            // first.
            try (RenderPass pass = encoder.createRenderPass(
                () -> "armaweave mip level", t.levelView(level),
                Optional.of(new Vector4f(0, 0, 0, 0)))) {
                pass.setPipeline(compiled);
                pass.setUniform("InSampler", t.levelView(level - 1), t.getSampler());
                // Three vertices with no vertex buffer: the mip shader makes its single covering
                // triangle by itself.
                pass.draw(3, 1, 0, 0);
            }
        }
    }

    /** Whether the surface pipeline exists and is compiled. */
    public static boolean ready() {
        // end and raster refuse to draw until this holds; end clears the surface instead.
        return pipeline != null && Pipelines.compiled(pipeline);
    }

    /** Sets the surface the next frames are composited into. */
    public void into(SurfaceTarget target) {
        // Until a target is set, end only returns and nothing is composited.
        into = target;
    }

    /** How many composites this backend has run. */
    public long composites() {
        return composites;
    }

    /** One draw range: its own scissor and source texture, composited in vertex order. */
    private static final class Cmd {
        /**
         * The texture bound as Sampler0 for this range; it is null only while the Cmd is unused.
         */
        AbstractTexture texture;
        int sx, sy, sw, sh; // scissor; sw < 0 draws unclipped
        /**
         * first and quads count quads, not vertices: the index range drawn starts at first * 6 and
         * spans quads * 6 indices.
         */
        int first, quads;
        /**
         * Set by cover; pass skips coverage ranges, while segment draws every range in its span.
         */
        boolean coverage;
        /** The index of this command's shape block in the frame's table. */
        int shapes;
    }

    /** The buffers one composite uses, guarded by the fence of that composite. */
    private static final class Slot {
        /**
         * The vertex buffer of the plain composite, sized in bytes by slot().
         */
        GpuBuffer buffer;
        long bytes;
        /** The fence of the composite that last used this slot; null while it is ours. */
        GpuFence fence;
        /** The frame's shaped-clip blocks. */
        GpuBuffer shapes;
        /**
         * Capacity of shapes in bytes, grown by shapeBlocks.
         */
        long shapeBytes;
        /** Vertices of the layered passes. */
        final FrameBuffer layerVertices = new FrameBuffer("armaweave layer vertices", 40);
        /** The per-layer effect blocks. */
        final FrameBuffer effectBlocks = new FrameBuffer("armaweave effect", 136);
    }

    /** Glyph pages by atlas page id: this backend's own GPU copies. */
    private final Map<Integer, StreamingTexture> glyphPages = new HashMap<>();
    /** Images by source key. */
    private final Map<String, StreamingTexture> images = new HashMap<>();

    /** The recorded draw ranges of this pass, in vertex order; reused across widgets. */
    private final List<Cmd> cmds = new ArrayList<>();
    /**
     * cmdCount is the number of live entries in cmds; entries past it are stale and reused by cmd.
     * quadCount is the number of quads written into verts this frame.
     */
    private int cmdCount, quadCount;
    /** Vertices of the current page, CPU side, grown on demand. */
    private float[] verts = new float[FLOATS * 1024];
    /** The rounded clip of the draw being recorded (see {@link RoundClips}). */
    private float[] round;
    private final RoundClips rounds = new RoundClips();
    /** The current frame's shaped-clip blocks (see {@link ShapeRecords}). */
    private final ShapeRecords shapes = new ShapeRecords();
    /** An all-zero shape block, bound when nothing is shaped. */
    private GpuBuffer noShapes;
    /** A reused direct buffer for uploads and texture writes. */
    private ByteBuffer scratch;
    /** The shared index buffer, grown to the biggest quad count seen. */
    private GpuBuffer indices;
    /**
     * How many quads the index buffer covers; it is 0 while indices is null.
     */
    private int indexQuads;
    /** The blank texture untextured draws bind: their color is per vertex. */
    private Identifier blank;
    /** The surface the frame is composited into. */
    private SurfaceTarget into;
    /** The open frame's size. */
    private int width, height;
    /**
     * Counts only composites that reached a pass, in either the plain or the layered path.
     */
    private long composites;

    /** The slots composites cycle over. */
    private final List<Slot> ring = new ArrayList<>();
    /** Where the search for the next free slot starts. */
    private int ringAt;

    /** The layer targets of the effect path; made together with {@link #fx}. */
    private BlazeLayers layers;
    /**
     * Created together with layers on the first pushLayer; it stays null for a backend that never
     * sees a layer.
     */
    private LayerEffects<StreamingTexture> fx;
    /** Once the effect path fails, effect groups are drawn plain from then on. */
    private boolean effectsFailed;

    @Override
    public RasterBackend.Mode mode() {
        // The mode is fixed for this backend.
        return RasterBackend.Mode.CACHED;
    }

    /** Draws quad buffers straight through its own pipeline. */
    @Override
    public boolean quads() {
        // This is always true here, so pages send their quad buffers to draw and raster.
        return true;
    }

    /** The effect flags this backend handles: none until the layer pipelines are ready, or after they failed. */
    @Override
    public int effects() {
        // The flag set 15 is reported only while the layer pipelines are ready and no effect pass
        // has failed; once effectsFailed is set it drops to 0 for good.
        return !effectsFailed && BlazeLayers.ready() ? 15 : 0;
    }

    /** A layer group opening: where it starts and what stamps it. */
    @Override
    public void pushLayer(RasterBackend.Layer layer) {
        // The effect path is built only when a page first opens a layer.
        if (fx == null) {
            fx = new LayerEffects<>(layers = new BlazeLayers(), false);
        }
        // Kind 0 marks the group opening at the current command index, so the segments before it
        // are drawn first.
        fx.note(cmdCount, 0, LayerEffects.copy(layer));
    }

    /** A layer group closing: its clip and masks are recorded as coverage, then the group is closed. */
    @Override
    public void popLayer(RasterBackend.Layer layer) {
        // A pop that arrives while no push ever built the effect path is ignored.
        if (fx == null) {
            return;
        }
        // The copy is noted instead of the caller's layer, so later changes to the caller's object
        // do not reach the recorded events.
        RasterBackend.Layer l = LayerEffects.copy(layer);
        // The clip is noted as kind 1 only when the layer has one; its quads follow as coverage
        // ranges.
        if (layer.clip != null || layer.clipQuads != null) {
            fx.note(cmdCount, 1, l);
            cover(layer.clipQuads, layer);
        }
        // Each mask part gets its own kind 2 event, then its quads as coverage.
        for (RasterBackend.Layer.Part part : layer.masks) {
            fx.note(cmdCount, 2, l);
            cover(part.quads, layer);
        }
        // Kind 3 closes the group after all of its coverage ranges.
        fx.note(cmdCount, 3, l);
    }

    /** A coverage pass: the quads count itself as coverage, not as content. */
    private void cover(QuadBuffer quads, RasterBackend.Layer layer) {
        // Every range that draw appends from here on belongs to this coverage pass.
        int from = cmdCount;
        // The ranges are drawn with the layer's coverage placement; draw returns without recording
        // anything when quads is null or empty.
        draw(null, quads, LayerEffects.cover(layer));
        for (int i = from; i < cmdCount; i++) {
            cmds.get(i).coverage = true;
        }
    }

    /** A frame opening: empty the command list, size the composite target. */
    @Override
    public void begin(int width, int height, float scale) {
        // Events from the previous frame are dropped so end does not replay them.
        if (fx != null) {
            fx.forget();
        }
        // Resetting the counts reuses the Cmd objects and the verts array without clearing them.
        cmdCount = 0;
        quadCount = 0;
        shapes.clear();
        this.width = width;
        this.height = height;
        // The surface texture is sized only for a real frame; a 0 by 0 frame leaves it as it was.
        if (into != null && width > 0 && height > 0) {
            into.texture.allocate(width, height);
        }
    }

    /** A glyph page: allocate its texture once, upload only the dirty rectangle. */
    @Override
    public void glyphs(GlyphAtlas.Page page, int x, int y, int width, int height) {
        // Pages are square, so size is both the row stride of texels and the texture's side.
        int size = page.size();
        StreamingTexture t = glyphPages.get(page.id());
        // The texture is made and allocated on the first upload for a page id, then kept until
        // freeGlyphs or close.
        if (t == null) {
            t = new StreamingTexture("armaweave glyphs", false, false, StreamingTexture.Format.RED);
            t.allocate(size, size);
            glyphPages.put(page.id(), t);
        }
        // An empty dirty rectangle still allocates the page, so later draws that use it find a
        // texture.
        if (width <= 0 || height <= 0) {
            return;
        }
        byte[] texels = page.texels();
        // One byte per texel, matching the RED format.
        ByteBuffer buf = scratch(width * height);
        for (int row = 0; row < height; row++) {
            // Rows are copied from the page's full-width array. With size 512, x=16, y=32 and
            // width 8, the first row starts at offset 32*512+16 = 16400.
            buf.put(texels, (y + row) * size + x, width);
        }
        // flip sets the limit to the bytes written, so write reads exactly width*height bytes.
        buf.flip();
        t.write(buf, x, y, width, height);
    }

    @Override
    public void freeGlyphs(int page) {
        // remove and then close, so the map never holds a closed texture.
        StreamingTexture t = glyphPages.remove(page);
        if (t != null) {
            t.close();
        }
    }

    /** An image upload, one texture per source key. */
    @Override
    public void image(DecodedImage image) {
        // The nearest flag is read only when the texture is made; later uploads under the same key
        // reuse that texture.
        StreamingTexture t = images.computeIfAbsent(image.src(), k -> new StreamingTexture(
            "armaweave image", false, false, StreamingTexture.Format.RGBA, image.nearest()));
        t.upload(image.pixels(), image.width(), image.height());
    }

    /** Packs the page vertices into the buffer and records its draw ranges for the composite. */
    @Override
    public void draw(OpChunk ops, QuadBuffer quads, Place place) {
        // An empty buffer adds no vertices and no ranges, and no shape block either.
        if (quads == null || quads.quads() == 0) {
            return;
        }
        // base is where this buffer's first quad lands in verts, and its draw offsets are relative
        // to it.
        int base = quadCount;
        grow(quadCount + quads.quads());
        float[] src = quads.vertices();
        // Each quad is 4 vertices of 24 floats, so 96 floats; 10 quads copy 960 floats starting at
        // base*96.
        int n = quads.quads() * 4 * FLOATS;
        int at = base * 4 * FLOATS;
        System.arraycopy(src, 0, verts, at, n);
        // The placement rewrites the copied vertices in place and may return extra quads as a
        // spill.
        Placement.Spill spill = Placement.vertices(verts, at, at + n, place);
        quadCount += quads.quads();
        // Quads the placement spilled go after the page's own.
        int spillAt = quadCount;
        // Spilled quads are appended after the page's quads, and quadCount counts them too.
        if (spill != null) {
            grow(quadCount + spill.n);
            System.arraycopy(spill.v, 0, verts, spillAt * 4 * FLOATS, spill.n * 4 * FLOATS);
            quadCount += spill.n;
        }
        // One shape block per placed buffer, shared by every range recorded from it below.
        int block = shapes.add(place);
        for (QuadBuffer.Draw d : quads.draws()) {
            AbstractTexture t = texture(d, quads);
            if (t == null) {
                continue; // an unknown texture draws nothing
            }
            // Each draw's scissor goes through place.cut before its ranges are recorded.
            int[] s = place.cut(d.scissor()); // the draw's scissor, cut by the placement
            // A draw cut away entirely records nothing.
            if (Placement.empty(s)) {
                continue;
            }
            // The draw's rounded clip goes with its ranges (see RoundClips).
            round = d.round();
            // The draw's own quads, shifted by base from buffer-relative to frame-relative.
            cmd(t, s, base + d.firstQuad(), d.quads(), block);
            if (spill != null) {
                // lo and hi are the bounds spill.lower gives for this draw's first and past-last
                // quad. An empty span records no spill range.
                int lo = spill.lower(d.firstQuad()), hi = spill.lower(d.firstQuad() + d.quads());
                if (hi > lo) {
                    cmd(t, s, spillAt + lo, hi - lo, block);
                }
            }
            // Cleared so later cmd calls from blit or cover record no rounded clip.
            round = null;
        }
    }

    @Override
    public long poolBytes() {
        // -1 is returned while no effect path exists.
        return fx == null ? -1 : fx.bytes();
    }

    /** The composite: clip and upload the vertices, run the pass, publish the slot's fence. */
    @Override
    public void end() {
        // With no target, no ranges, an empty frame or no compiled pipeline, nothing is drawn.
        if (into == null || cmdCount == 0 || width <= 0 || height <= 0 || !ready()) {
            // The surface is cleared so it does not keep the last frame's contents.
            if (into != null && width > 0 && height > 0) {
                into.texture.clear();
            }
            return;
        }
        // 40 floats of 4 bytes per vertex and 4 vertices per quad come to 640 bytes per quad; 100
        // quads ask for 64000 bytes.
        Slot slot = slot(quadCount * 4L * 40L * 4L);
        // Shape blocks are written before the paths split, so both the layered and the plain path
        // bind the same buffer.
        GpuBuffer blocks = shapeBlocks(slot);
        if (fx != null && fx.any() && !effectsFailed) {
            try {
                layered(blocks, slot);
                composites++;
                // The fence is published only after the layered passes are recorded, so slot()
                // treats the slot as busy until the GPU passes it.
                slot.fence = RenderSystem.getDevice().createCommandEncoder().createFence();
                return;
            } catch (RuntimeException | LinkageError e) {
                // The failure is sticky: effects() then reports 0 and every later end takes the
                // plain path.
                effectsFailed = true;
                ArmaUi.LOGGER.warn("Page effects failed on this backend; effect groups are drawn plain from now on", e);
            }
        }
        // Reached directly, or after a failed layered attempt, which reuses the same slot.
        composites++;
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Vertices are mapped into the frame's size with no offset.
        ByteBuffer data = clip(verts, quadCount, width, height, 0, 0);
        // Only the bytes for this frame's quads are written into the slot's possibly larger
        // buffer.
        encoder.writeToBuffer(slot.buffer.slice(0, quadCount * 4L * 40L * 4L), data);
        // Only level 0 is drawn here; the other levels are filled apart (see fillLevels).
        GpuTextureView view = into.texture.mipmapped() ? into.texture.levelView(0) : into.texture.view();
        pass(view, slot.buffer, quadCount, into.texture.width(), into.texture.height(), blocks);
        // The slot stays busy until this fence signals.
        slot.fence = RenderSystem.getDevice().createCommandEncoder().createFence();
    }

    /** A pooled piece of the page: a texture it draws into with the same pipeline. */
    @Override
    public Object target(int width, int height) {
        // Every call makes a new texture; the caller hands it back through free.
        StreamingTexture t = new StreamingTexture("armaweave run", false, true,
            StreamingTexture.Format.RGBA, true);
        t.allocate(width, height);
        return t;
    }

    /** A run piece drawn without an offset. */
    @Override
    public void raster(Object target, OpChunk ops, QuadBuffer quads) {
        // This overload ignores ops and draws the piece at no offset.
        raster((StreamingTexture) target, quads, 0, 0);
    }

    @Override
    public void raster(Object target, OpChunk ops, QuadBuffer quads,
                       float scale, int originX, int originY, int runX, int runY) {
        // The shift is the piece's run position minus the page origin. runX=300 with originX=256
        // gives dx=44, which is added to every vertex x and scissor x.
        raster((StreamingTexture) target, quads, runX - originX, runY - originY);
    }

    /** One piece's draws, shifted from page frame to piece frame, composited into its texture. */
    private void raster(StreamingTexture t, QuadBuffer quads, int dx, int dy) {
        // With nothing to draw or no pipeline, the piece is cleared to empty.
        if (quads == null || quads.quads() == 0 || !ready()) {
            t.clear(); // a piece with nothing in it shows nothing, not its last pass
            return;
        }
        // The shared command list is reused for the piece, and the finally block empties it again.
        cmdCount = 0;
        for (QuadBuffer.Draw d : quads.draws()) {
            AbstractTexture tex = texture(d, quads);
            if (tex == null) {
                continue;
            }
            int[] s = d.scissor();
            round = d.round();
            if (s == null) {
                // A draw with no scissor is recorded unclipped and binds shape block 0.
                cmd(tex, true, 0, 0, 0, 0, d.firstQuad(), d.quads(), 0);
            } else if (s[2] > 0 && s[3] > 0) {
                // The scissor moves by the same shift as the vertices, so it stays aligned with
                // them.
                cmd(tex, false, s[0] + dx, s[1] + dy, s[0] + dx + s[2], s[1] + dy + s[3], d.firstQuad(), d.quads(), 0);
            }
            round = null;
        }
        // Vertices are mapped against the piece's own size, shifted by dx and dy.
        ByteBuffer data = clip(quads.vertices(), quads.quads(), t.width(), t.height(), dx, dy);
        // A buffer used only for this one pass and closed in the finally block.
        GpuBuffer vertices = RenderSystem.getDevice().createBuffer(
            () -> "armaweave run vertices", 32, data);
        try {
            // The all-zero shape block is bound because pieces record no shaped clips.
            pass(t.view(), vertices, quads.quads(), t.width(), t.height(), noShapes());
        } finally {
            vertices.close();
            cmdCount = 0;
        }
    }

    /** Composites a piece's texture into the open frame as one more quad, scissored to its destination. */
    @Override
    public void blit(Object target, int width, int height, Place place) {
        StreamingTexture t = (StreamingTexture) target;
        // A blit whose scissor comes out empty adds no quads.
        int[] s = Placement.blitScissor(width, height, place);
        if (Placement.empty(s)) {
            return;
        }
        int base = quadCount;
        // The quad count comes from the placement, so one blit may add more than one quad.
        int n = Placement.blitQuads(place, true);
        grow(quadCount + n);
        // The UV scale maps the used width and height into the piece texture. With width 300 on a
        // 512-wide texture, u runs up to 300/512 ≈ 0.586.
        Placement.blit(verts, base * 4 * FLOATS, width, height,
            (float) width / t.width(), (float) height / t.height(), place, true);
        quadCount += n;
        // The blit gets its own shape block, like a drawn buffer.
        cmd(t, s, base, n, shapes.add(place));
    }

    @Override
    public void free(Object target) {
        ((StreamingTexture) target).close();
    }

    /** Frees this backend's GPU copy of an image, if there is one. */
    public void freeImage(String key) {
        // Removed before closing, so a later image upload under the same key makes a new texture.
        StreamingTexture t = images.remove(key);
        if (t != null) {
            t.close();
        }
    }

    /** Records one draw range; a null scissor draws unclipped. */
    private void cmd(AbstractTexture texture, int[] s, int first, int quads, int shapes) {
        // A scissor array holds x, y, width and height; it is turned here into the corners the
        // other overload takes.
        if (s == null) {
            cmd(texture, true, 0, 0, 0, 0, first, quads, shapes);
        } else {
            cmd(texture, false, s[0], s[1], s[0] + s[2], s[1] + s[3], first, quads, shapes);
        }
    }

    private void cmd(AbstractTexture texture, boolean none, float x0, float y0,
                     float x1, float y1, int first, int quads, int shapes) {
        // The pool grows by one Cmd only when every existing entry is live.
        if (cmdCount == cmds.size()) {
            cmds.add(new Cmd());
        }
        // The rounded clip is keyed by the quad range, not by the Cmd, so coverage and spill
        // ranges carry it too.
        Cmd c = cmds.get(cmdCount++);
        c.texture = texture;
        c.shapes = shapes;
        // The rounded clip of the draw being recorded, for these quads.
        rounds.set(first, quads, round);
        if (none) {
            c.sw = -1;
        } else {
            // Corners are floored and ceiled outward. x0=10.3 and x1=20.2 give sx=10 and
            // sw=21-10=11.
            c.sx = (int) Math.floor(x0);
            c.sy = (int) Math.floor(y0);
            c.sw = (int) Math.ceil(x1) - c.sx;
            c.sh = (int) Math.ceil(y1) - c.sy;
        }
        c.first = first;
        c.quads = quads;
        // Cleared on every record because the Cmd may be a stale coverage entry from earlier.
        c.coverage = false;
    }

    /** A draw's texture: a glyph page, an image, or the blank texture. */
    private AbstractTexture texture(QuadBuffer.Draw d, QuadBuffer quads) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Kind 1 is a glyph page looked up by id; a page never uploaded gives null, and that range
        // is skipped.
        if (d.texture() == 1) {
            return glyphPages.get(d.id());
        }
        if (d.texture() == 2) {
            // Kind 2 indexes the buffer's own image list; an out-of-range id gives null.
            if (d.id() < 0 || d.id() >= quads.images().size()) {
                return null; // an unknown handle draws nothing
            }
            ImageRef ref = quads.images().get(d.id());
            // Host textures are resolved through GameSurfaces; every other image comes from this
            // backend's own uploads.
            if (ref instanceof ImageRef.HostTexture host) {
                return GameSurfaces.texture(host.id());
            }
            return images.get(ref.key());
        }
        // Any other kind binds a 1x1 opaque white texture, made and registered once, so the vertex
        // color shows unchanged.
        if (blank == null) {
            NativeImage one = new NativeImage(1, 1, false);
            one.setPixelABGR(0, 0, 0xFFFFFFFF);
            blank = UiGraphics.registerTexture("armaweave_surface_blank", one, false);
        }
        return textures.getTexture(blank);
    }

    private void grow(int quads) {
        // The need is counted in floats: 96 per quad.
        int need = quads * 4 * FLOATS;
        if (need <= verts.length) {
            return;
        }
        // Growth at least doubles the array. Past 1024 quads, a need of 1025 quads becomes 196608
        // floats instead of 98400.
        float[] next = new float[Math.max(need, verts.length * 2)];
        // Only the quads already written are copied; the caller fills the rest.
        System.arraycopy(verts, 0, next, 0, quadCount * 4 * FLOATS);
        verts = next;
    }

    /** A direct buffer at least {@code bytes} long, reused across calls. */
    private ByteBuffer scratch(int bytes) {
        // The buffer is replaced only when too small, and at least 64 KiB is allocated so small
        // uploads do not reallocate.
        if (scratch == null || scratch.capacity() < bytes) {
            if (scratch != null) {
                MemoryUtil.memFree(scratch);
            }
            scratch = MemoryUtil.memAlloc(Math.max(bytes, 64 * 1024));
        }
        // clear resets position and limit but keeps the old contents; every caller writes before
        // it flips.
        scratch.clear();
        return scratch;
    }

    /**
     * Maps page pixels into NDC and writes the vertices, with their rounded clips, into a
     * direct buffer.
     */
    private ByteBuffer clip(float[] v, int quads, int w, int h, int dx, int dy) {
        int floats = quads * 4 * FLOATS;
        // 40 floats per vertex go out, although only 24 are read from v.
        ByteBuffer data = scratch(quads * 4 * 40 * 4);
        for (int i = 0; i < floats; i += FLOATS) {
            // Pixels map to NDC as (x + dx) / w * 2 - 1: with w=800, x=0 gives -1, x=400 gives 0
            // and x=800 gives 1.
            data.putFloat((v[i] + dx) / w * 2 - 1).putFloat((v[i + 1] + dy) / h * 2 - 1);
            // The other page floats are copied unchanged.
            for (int k = 2; k < FLOATS; k++) {
                data.putFloat(v[i + k]);
            }
            // The quad index is i / 96. rounds.put writes the rest of the 40-float vertex from
            // that quad's rounded clip and the pixel position before mapping.
            rounds.put(data, i / (4 * FLOATS), v[i], v[i + 1]);
        }
        // The returned buffer is the shared scratch, so it is valid only until the next scratch
        // call.
        data.flip();
        return data;
    }

    /**
     * The next slot whose last composite is done, grown while every slot is in flight. A
     * slot is claimed empty, its fence released: the caller publishes a new one at the end.
     */
    private Slot slot(long bytes) {
        Slot pick = null;
        // The search starts at ringAt and wraps, so slots are reused in turn instead of always the
        // first free one.
        for (int i = 0; i < ring.size() && pick == null; i++) {
            Slot s = ring.get((ringAt + i) % ring.size());
            // A timeout of 0 only polls the fence, so a busy slot is passed over without blocking.
            if (s.fence == null || s.fence.awaitCompletion(0)) {
                pick = s;
            }
        }
        // When every slot is in flight, the ring grows up to RING_MAX slots.
        if (pick == null && ring.size() < RING_MAX) {
            pick = new Slot();
            ring.add(pick);
        }
        // When the ring is full, the slot at ringAt is waited on; its fence is non-null, since a
        // slot without one would have been picked.
        if (pick == null) {
            // The ring is full: wait for the oldest slot instead of growing further.
            pick = ring.get(ringAt % ring.size());
            // The wait lasts at most one second, in nanoseconds; after that a fresh slot is added
            // even past RING_MAX.
            if (!pick.fence.awaitCompletion(1_000_000_000L)) {
                pick = new Slot(); // a new slot rather than one still in use
                ring.add(pick);
            }
        }
        // The next search starts just after the chosen slot.
        ringAt = (ring.indexOf(pick) + 1) % ring.size();
        // The old fence is closed and dropped: the slot now belongs to this composite until end
        // publishes a new fence.
        if (pick.fence != null) {
            pick.fence.close();
            pick.fence = null;
        }
        // Both frame buffers are reset so layered passes write from their start.
        pick.layerVertices.begin();
        pick.effectBlocks.begin();
        // The buffer is replaced only when too small, never shrunk.
        if (pick.buffer == null || pick.bytes < bytes) {
            if (pick.buffer != null) {
                pick.buffer.close();
            }
            // Sizes round up to a power of two of at least 64 KiB. 64000 bytes become 65536, and
            // 640000 become 1048576.
            long size = Math.max(64 * 1024L, Long.highestOneBit(Math.max(1, bytes) - 1) << 1);
            pick.buffer = RenderSystem.getDevice().createBuffer(
                () -> "armaweave surface vertices",
                40,
                size);
            pick.bytes = size;
        }
        return pick;
    }

    /** Grows the shared index buffer to cover {@code quadCount} quads, two triangles each. */
    private void ensureIndices(int quadCount) {
        // Existing indices are reused whenever they already cover the request.
        if (indices != null && quadCount <= indexQuads) {
            return;
        }
        // At least 1024 quads, and at least double the old count, so growth stays rare. A first
        // call for 10 quads builds 1024 quads, or 24576 bytes.
        int quadsWanted = Math.max(quadCount, Math.max(1024, indexQuads * 2));
        ByteBuffer data = MemoryUtil.memAlloc(quadsWanted * 6 * 4);
        try {
            for (int q = 0; q < quadsWanted; q++) {
                // Quad q uses vertices 4q to 4q+3 as two triangles, 4q,4q+1,4q+2 and 4q,4q+2,4q+3;
                // quad 2 gives 8,9,10,8,10,11.
                int b = q * 4;
                data.putInt(b).putInt(b + 1).putInt(b + 2)
                    .putInt(b).putInt(b + 2).putInt(b + 3);
            }
            data.flip();
            GpuBuffer next = RenderSystem.getDevice().createBuffer(
                () -> "armaweave surface indices", 64, data);
            // The old buffer is closed only after the new one exists, so a failed creation keeps
            // the old indices.
            if (indices != null) {
                indices.close();
            }
            indices = next;
            indexQuads = quadsWanted;
        } finally {
            // The CPU copy is freed either way; the GPU buffer was created from it.
            MemoryUtil.memFree(data);
        }
    }

    /** Writes this frame's shaped-clip blocks into the slot and returns the buffer the pass
     *  binds them from; the all-zero block is returned when nothing is shaped. */
    private GpuBuffer shapeBlocks(Slot slot) {
        // With a single shape block in the table, the shared zero block is bound and the slot's
        // buffer is left alone.
        if (shapes.count() == 1) {
            return noShapes();
        }
        // Blocks sit 768 bytes apart; pass and segment bind each one at c.shapes * 768.
        long bytes = shapes.count() * 768L;
        if (slot.shapes == null || slot.shapeBytes < bytes) {
            if (slot.shapes != null) {
                slot.shapes.close();
            }
            // Sizes round up to a power of two with a floor of 12 KiB. 2 blocks need 1536 bytes,
            // which round to 2048, then the floor raises them to 12288.
            long size = Math.max(12 * 1024L, Long.highestOneBit(bytes - 1) << 1);
            slot.shapes = RenderSystem.getDevice().createBuffer(
                () -> "armaweave shaped clips",
                136,
                size);
            slot.shapeBytes = size;
        }
        // Shares the scratch buffer with the vertex paths, which is why end calls this before
        // clip.
        ByteBuffer data = scratch((int) bytes);
        shapes.put(data);
        data.flip();
        RenderSystem.getDevice().createCommandEncoder()
            .writeToBuffer(slot.shapes.slice(0, bytes), data);
        return slot.shapes;
    }

    /** The all-zero shape block, made on first use. */
    private GpuBuffer noShapes() {
        if (noShapes == null) {
            // Zero-filled, and 656 bytes long, the same length every Shapes binding slices.
            ByteBuffer zeros = MemoryUtil.memCalloc(656);
            try {
                noShapes = RenderSystem.getDevice().createBuffer(
                    () -> "armaweave no shaped clips",
                    128,
                    zeros);
            } finally {
                MemoryUtil.memFree(zeros);
            }
        }
        return noShapes;
    }

    /** Clears a transparent target, then replays the recorded draw ranges in order. */
    private void pass(GpuTextureView target, GpuBuffer vertices, int quads,
                      int targetW, int targetH, GpuBuffer blocks) {
        // The indices must cover every quad index the ranges reach.
        ensureIndices(quads);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        CompiledRenderPipeline compiled = RenderSystem.getCompiledPipeline(pipeline);
        // The target is cleared to transparent black before any range draws.
        try (RenderPass pass = encoder.createRenderPass(
            () -> "armaweave surface", target, Optional.of(new Vector4f(0, 0, 0, 0)))) {
            pass.setPipeline(compiled);
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indices, IndexType.INT);
            // Shapes is rebound only when the block changes between ranges; -1 matches no block.
            int bound = -1;
            for (int i = 0; i < cmdCount; i++) {
                Cmd c = cmds.get(i);
                // Coverage ranges only feed the layer events; pass skips them.
                if (c.coverage) {
                    continue; // coverage ranges are not drawn here
                }
                if (c.sw < 0) {
                    pass.disableScissor();
                } else {
                    // The scissor is clamped to the target, and a range clamped to nothing is
                    // skipped.
                    int x0 = Math.max(0, c.sx), y0 = Math.max(0, c.sy);
                    int x1 = Math.min(targetW, c.sx + c.sw), y1 = Math.min(targetH, c.sy + c.sh);
                    if (x1 <= x0 || y1 <= y0) {
                        continue;
                    }
                    pass.enableScissor(x0, y0, x1 - x0, y1 - y0);
                }
                if (c.shapes != bound) {
                    pass.setUniform("Shapes", blocks.slice(c.shapes * 768L, 656L));
                    bound = c.shapes;
                }
                pass.setUniform("Sampler0", c.texture.getTextureView(), c.texture.getSampler());
                // Indices are absolute quad positions in the vertex buffer, so firstIndex is first
                // * 6 with base vertex 0.
                pass.drawIndexed(c.quads * 6, 1, c.first * 6, 0, 0);
            }
        }
    }

    /**
     * The layered composite: the frame's ranges are drawn in segments between the layer
     * events, and each event is run by the effects in between.
     */
    private void layered(GpuBuffer blocks, Slot slot) {
        // The slot's effect block buffer is handed to the layers for this frame.
        layers.frame(slot.effectBlocks);
        StreamingTexture root = into.texture;
        // The root is cleared here because layer passes load instead of clearing.
        root.clear();
        // The area covers the whole frame, sized to the root texture.
        fx.start(root, new EffectMath.Area(0, 0, width, height, root.width(), root.height()));
        try {
            int from = 0;
            // Events come in recording order. Ranges before each event are drawn into the current
            // layer target before the event runs, since events may switch that target.
            for (LayerEffects.Event e : fx.events()) {
                if (e.at() > from) {
                    segment(from, e.at(), blocks, slot);
                    from = e.at();
                }
                fx.run(e);
            }
            // The ranges after the last event, or the whole frame when no event split it.
            segment(from, cmdCount, blocks, slot);
        } finally {
            // finish runs even when a segment or event throws, before end falls back to the plain
            // path.
            fx.finish();
        }
    }

    /**
     * Draws the ranges {@code c0} to {@code c1} into the current layer target. Their
     * vertices are mapped into the layer's area and written into the slot's layer buffer.
     */
    private void segment(int c0, int c1, GpuBuffer blocks, Slot slot) {
        if (c1 <= c0) {
            return;
        }
        // The segment's quad span is from the lowest first to the highest end. Ranges covering
        // quads 5-9 and 12-15 give qa=5 and qb=16, so 11 quads are uploaded, the gap included.
        int qa = Integer.MAX_VALUE, qb = 0;
        for (int i = c0; i < c1; i++) {
            Cmd c = cmds.get(i);
            qa = Math.min(qa, c.first);
            qb = Math.max(qb, c.first + c.quads);
        }
        EffectMath.Area a = layers.area;
        int from = qa * 4 * FLOATS, to = qb * 4 * FLOATS;
        ByteBuffer data = scratch((qb - qa) * 4 * 40 * 4);
        for (int i = from; i < to; i += FLOATS) {
            // Vertices map into the layer's area: x minus a.x over a.texW into NDC.
            data.putFloat((verts[i] - a.x()) / a.texW() * 2 - 1)
                .putFloat((verts[i + 1] - a.y()) / a.texH() * 2 - 1);
            for (int k = 2; k < FLOATS; k++) {
                data.putFloat(verts[i + k]);
            }
            // The rounded clip still uses the page-frame position, like in clip.
            rounds.put(data, i / (4 * FLOATS), verts[i], verts[i + 1]);
        }
        data.flip();
        // Indices are needed only for the span, since it is drawn relative to qa.
        ensureIndices(qb - qa);
        long stride = 160L;
        // Space is taken from the slot's layer buffer at a 160-byte stride, so several segments
        // per frame each get their own region.
        long at = slot.layerVertices.take((qb - qa) * 4L * stride, stride);
        GpuBuffer vertices = slot.layerVertices.buffer();
        // The byte offset divided by the stride gives the vertex where this segment starts, used
        // as the draw's base vertex.
        int baseVertex = (int) (at / stride);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.writeToBuffer(vertices.slice(at, data.remaining()), data);
        CompiledRenderPipeline compiled = RenderSystem.getCompiledPipeline(pipeline);
        try (RenderPass pass = encoder.createRenderPass(
            () -> "armaweave layer", BlazeLayers.drawn(layers.aimed), Optional.empty())) {
            pass.setPipeline(compiled);
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indices, IndexType.INT);
            int bound = -1;
            for (int i = c0; i < c1; i++) {
                Cmd c = cmds.get(i);
                if (c.sw < 0) {
                    pass.disableScissor();
                } else {
                    // The page scissor is mapped into the layer's texture, then clamped to its
                    // size.
                    float[] s = EffectMath.rect(false, a, c.sx, c.sy, c.sx + c.sw, c.sy + c.sh);
                    int x0 = Math.max(0, (int) s[0]), y0 = Math.max(0, (int) s[1]);
                    int x1 = Math.min(a.texW(), (int) s[2]), y1 = Math.min(a.texH(), (int) s[3]);
                    if (x1 <= x0 || y1 <= y0) {
                        continue;
                    }
                    pass.enableScissor(x0, y0, x1 - x0, y1 - y0);
                }
                if (c.shapes != bound) {
                    pass.setUniform("Shapes", blocks.slice(c.shapes * 768L, 656L));
                    bound = c.shapes;
                }
                pass.setUniform("Sampler0", c.texture.getTextureView(), c.texture.getSampler());
                // Index offsets are relative to qa, and baseVertex shifts them to the segment's
                // region.
                pass.drawIndexed(c.quads * 6, 1, (c.first - qa) * 6, baseVertex, 0);
            }
        }
    }

    @Override
    public void close() {
        // The effect path goes first, then the layer targets it was made with.
        if (fx != null) {
            fx.close();
        }
        fx = null;
        if (layers != null) {
            layers.close();
        }
        layers = null;
        for (StreamingTexture t : glyphPages.values()) {
            t.close();
        }
        glyphPages.clear();
        for (StreamingTexture t : images.values()) {
            t.close();
        }
        images.clear();
        // Pending fences are closed along with each slot's buffers, without waiting for them.
        for (Slot s : ring) {
            if (s.fence != null) {
                s.fence.close();
            }
            if (s.buffer != null) {
                s.buffer.close();
            }
            if (s.shapes != null) {
                s.shapes.close();
            }
            s.layerVertices.close();
            s.effectBlocks.close();
        }
        if (noShapes != null) {
            noShapes.close();
        }
        noShapes = null;
        ring.clear();
        if (indices != null) {
            indices.close();
        }
        indices = null;
        // The blank texture is released only if it was ever made.
        if (blank != null) {
            UiGraphics.releaseTexture(blank);
        }
        blank = null;
        // The native scratch memory is freed by hand, since it was allocated through MemoryUtil.
        if (scratch != null) {
            MemoryUtil.memFree(scratch);
        }
        scratch = null;
    }
}
