/*
 * Collects CPU-built quad lists for one frame and replays them through OpenGL with a single shader
 * program. begin() resets the frame, draw() copies vertices into the shared verts array and
 * records one Cmd per texture and scissor run, and pushLayer/popLayer note layer events at command
 * positions. At the end either pass() draws every non-coverage command into the bound framebuffer,
 * or passLayered() splits the command list at those events and lets LayerEffects run between
 * segments. Both paths expand each 24-float vertex to 40 floats by appending round-clip data,
 * upload it as a stream buffer, and draw with a shared quad index buffer.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armalib.ui.ArmaUi;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.fx.EffectMath;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/** Standalone GL executor for CPU quad lists. */
final class GlQuads {
    /**
     * Floats per vertex as stored in verts and in QuadBuffer vertices; a quad is 4 vertices, so 96
     * floats.
     */
    static final int FLOATS = 24;

    /**
     * link() binds these names to attribute indices 0..13 in this order, and bindArrays() enables
     * the same indices, so this array must stay aligned with SIZES.
     */
    private static final String[] ATTRIBUTES = {
        "Position", "UV0", "Color", "Local", "Half", "Radii", "StrokeMode", "RadiiY", "Clip",
        "ClipH", "ClipRx", "ClipRy", "ClipS", "Dev"
    };
    /**
     * Components per attribute; they sum to 40, which is FLOATS plus the 16 floats rounds.put
     * appends per vertex, matching the (FLOATS + 16) stride in bindArrays.
     */
    private static final int[] SIZES = {2, 2, 4, 2, 2, 4, 2, 4, 2, 2, 4, 4, 4, 2};
    private final Textures textures;

    /**
     * Maps draw sources to GL texture names; when draw() gets 0 back from texture(), it skips that
     * draw.
     */
    interface Textures {
        int glyphs(int page);
        int image(String key);
        int host(String key);
        int blank();
        /** Prepares one texture before drawing and returns its restore state. */
        default int before(int texture) {
            // No state to restore by default; the value is handed back unchanged to after().
            return 0;
        }
        /** Restores state returned by {@link #before(int)}. */
        default void after(int texture, int state) {
        }
    }

    /** Plain program compiled once for a context. */
    static final class Program {
        /**
         * Log message for the single warning ready() writes.
         */
        private final String failure;
        private int id;
        private boolean failed;

        Program(String failure) {
            this.failure = failure;
        }

        int id() {
            return id;
        }

        /** Compiles on first use and reports only the first failure. */
        boolean ready() {
            // A nonzero id means linked; failed stops retrying after the first error, so the
            // warning is logged once until reset().
            if (id != 0) return true;
            if (failed) return false;
            try {
                // The vertex source gets the uW projective rewrite and the fragment source goes
                // through ShapeRecords.plainUniforms; compile and link errors surface as
                // IllegalStateException and are caught below.
                id = link(projective(source("weave_surface.vsh")), ShapeRecords.plainUniforms(source("weave_surface.fsh")));
            } catch (IOException | RuntimeException e) {
                failed = true;
                ArmaUi.LOGGER.warn(failure, e);
            }
            return id != 0;
        }

        /** Releases the program. */
        void delete() {
            if (id != 0) GL20.glDeleteProgram(id);
            id = 0;
        }

        /** Deletes the program and clears the failure so the next ready() retries. */
        void reset() {
            delete();
            failed = false;
        }
    }

    /**
     * One recorded draw: a texture, a pixel scissor (sw of -1 means none), a quad range in verts,
     * the inverse-w row and the ShapeRecords block to upload. coverage marks clip and mask quads
     * that only the layered path draws.
     */
    private static final class Cmd {
        int texture;
        int sx, sy, sw, sh;
        int first;
        int quads;
        boolean coverage;
        float[] w;
        int shapes;
    }

    /**
     * Cmd objects are reused across frames; only the first cmdCount entries are live.
     */
    private final List<Cmd> cmds = new ArrayList<>();
    int cmdCount;
    int quadCount;
    int width;
    int height;
    /**
     * Pixel offset added to vertex positions in pass() only; segment() and all scissors ignore it.
     */
    float shiftX;
    float shiftY;

    /**
     * Starts with room for 256 quads (24576 floats); grow() enlarges it.
     */
    float[] verts = new float[FLOATS * 1024];
    /**
     * Shared native staging buffer; every scratch() call reuses it, so a buffer returned by
     * rows(), white() or scratch() is overwritten by the next call.
     */
    private ByteBuffer scratch;
    private int vao;
    private int vbo;
    private int ibo;
    private int indexQuads;
    private final boolean yUp;
    private GlLayers layers;
    /**
     * Created lazily on the first pushLayer(); null means no layer was ever pushed.
     */
    private LayerEffects<GlLayers.Target> fx;
    // The current draw's inverse-w row and round radii; read by cmd() while draw() runs.
    float[] w;
    float[] round;
    // Round clip data per quad, appended to each vertex in the passes.
    final RoundClips rounds = new RoundClips();
    // Shape blocks per placement, uploaded into the ShapeData uniform per command.
    final ShapeRecords shapes = new ShapeRecords();
    // Cached uW location, keyed by program.
    private int wProgram;
    private int wAt = -1;
    // Cached ShapeData location, keyed by program.
    private int shapeProgram;
    private int shapeAt = -1;
    // Block currently in the ShapeData uniform; -1 forces an upload at the start of each pass.
    private int shapeSet = -1;
    // Reused staging buffer for one block of ShapeData.
    private FloatBuffer shapeFloats;

    GlQuads(Textures textures) {
        this(textures, false);
    }

    /**
     * Native bytes held by the layer effects, or -1 before any layer was pushed.
     */
    long poolBytes() {
        return fx == null ? -1 : fx.bytes();
    }

    /** Bottom-left pixels when yUp is set. */
    GlQuads(Textures textures, boolean yUp) {
        this.textures = textures;
        this.yUp = yUp;
    }

    /** Starts a frame: drops recorded commands, quads and shapes. */
    void begin(int width, int height) {
        // Drops recorded layer events; Cmd objects and the verts array are kept for reuse.
        if (fx != null) fx.forget();
        cmdCount = 0;
        quadCount = 0;
        shapes.clear();
        this.width = width;
        this.height = height;
    }

    /** Appends quads and records draw runs. */
    void draw(QuadBuffer quads, RasterBackend.Place place) {
        // Null or empty input records nothing and leaves w and round untouched.
        if (quads == null || quads.quads() == 0) return;
        int base = quadCount;
        // base is the first quad index this buffer gets in verts; every draw's firstQuad is offset
        // by it.
        grow(quadCount + quads.quads());

        float[] src = quads.vertices();
        int n = quads.quads() * 4 * FLOATS;
        int at = base * 4 * FLOATS;
        System.arraycopy(src, 0, verts, at, n);
        // Placement may rewrite the copied vertices in place and return extra quads; those are
        // appended right after the copied ones, starting at spillAt.
        Placement.Spill spill = Placement.vertices(verts, at, at + n, place);
        quadCount += quads.quads();
        int spillAt = quadCount;
        if (spill != null) {
            grow(quadCount + spill.n);
            System.arraycopy(spill.v, 0, verts, spillAt * 4 * FLOATS, spill.n * 4 * FLOATS);
            quadCount += spill.n;
        }

        // w and round are fields rather than arguments so cmd() can pick them up; the finally
        // block clears them so later direct cmd() calls record no stale values.
        w = Placement.inverseW(place);
        // Every command from this call shares one shapes block.
        int block = shapes.add(place);
        try {
            for (QuadBuffer.Draw d : quads.draws()) {
                int t = texture(d, quads);
                if (t == 0) continue;
                // The draw's scissor is transformed by the placement; an empty result drops the
                // draw.
                int[] s = place.cut(d.scissor());
                if (Placement.empty(s)) continue;
                round = d.round();
                cmd(t, s, base + d.firstQuad(), d.quads(), block);
                if (spill != null) {
                    // spill.lower maps the draw's source quad range onto the spill quads produced
                    // from it; e.g. if lower gives 2 and 5, three spill quads starting at spillAt
                    // + 2 get their own command with the same texture and scissor.
                    int lo = spill.lower(d.firstQuad());
                    int hi = spill.lower(d.firstQuad() + d.quads());
                    if (hi > lo) cmd(t, s, spillAt + lo, hi - lo, block);
                }
            }
        } finally {
            w = null;
            round = null;
        }
    }

    /** Records one draw; a null scissor means unclipped. */
    void cmd(int texture, int[] s, int first, int quads, int shapes) {
        if (s == null) {
            // The corner values are ignored when none is true.
            cmd(texture, true, 0, 0, 0, 0, first, quads, shapes);
        } else {
            // The scissor array is x, y, width, height; it is turned into corners for the float
            // overload.
            cmd(texture, false, s[0], s[1], s[0] + s[2], s[1] + s[3], first, quads, shapes);
        }
    }

    /** Rounds the scissor outward to whole pixels; shiftX/shiftY are not applied to it. */
    void cmd(int texture, boolean none, float x0, float y0, float x1, float y1,
            int first, int quads, int shapes) {
        // Grows the pool only when every existing Cmd is in use.
        if (cmdCount == cmds.size()) cmds.add(new Cmd());
        Cmd c = cmds.get(cmdCount++);
        c.texture = texture;
        if (none) {
            // Negative width is the unclipped marker tested in pass() and segment().
            c.sw = -1;
        } else {
            // Example: x0 = 1.5, x1 = 3.2 gives sx = 1 and sw = ceil(3.2) - 1 = 3, covering
            // partial pixels on both sides.
            c.sx = (int) Math.floor(x0);
            c.sy = (int) Math.floor(y0);
            c.sw = (int) Math.ceil(x1) - c.sx;
            c.sh = (int) Math.ceil(y1) - c.sy;
        }
        c.first = first;
        c.quads = quads;
        // New commands start as regular draws; cover() sets coverage afterwards.
        c.coverage = false;
        c.w = w;
        c.shapes = shapes;
        // Round clip data is stored per quad for the range and read back by rounds.put during the
        // passes.
        rounds.set(first, quads, round);
    }

    /** Resolves the GL texture for a draw (1 glyphs, 2 images, else blank), or 0 to skip it. */
    int texture(QuadBuffer.Draw d, QuadBuffer quads) {
        if (d.texture() == 1) {
            return textures.glyphs(d.id());
        }
        if (d.texture() == 2) {
            // An image id outside the buffer's image list skips the draw instead of throwing.
            if (d.id() < 0 || d.id() >= quads.images().size()) return 0;
            ImageRef ref = quads.images().get(d.id());
            // Host textures are looked up by their id, other images by key.
            return ref instanceof ImageRef.HostTexture host ? textures.host(host.id()) : textures.image(ref.key());
        }
        return textures.blank();
    }

    void grow(int quads) {
        // Example: at the initial 24576 floats, needing 300 quads (28800 floats) allocates
        // max(28800, 49152) = 49152 floats; only the quadCount quads in use are copied.
        int need = quads * 4 * FLOATS;
        if (need <= verts.length) return;
        float[] next = new float[Math.max(need, verts.length * 2)];
        System.arraycopy(verts, 0, next, 0, quadCount * 4 * FLOATS);
        verts = next;
    }

    private ByteBuffer scratch(int bytes) {
        // Allocates at least 64 KiB so small requests don't reallocate; the old native block is
        // freed first.
        if (scratch == null || scratch.capacity() < bytes) {
            if (scratch != null) MemoryUtil.memFree(scratch);
            scratch = MemoryUtil.memAlloc(Math.max(bytes, 64 * 1024));
        }
        // clear() resets position and limit, so callers always write from the start.
        scratch.clear();
        return scratch;
    }

    /** Copies a sub-rectangle of an atlas page into the scratch buffer, tightly packed. */
    ByteBuffer rows(GlyphAtlas.Page page, int x, int y, int width, int height) {
        // Texels are one byte each in a square page of size bytes per row; each row copies width
        // bytes starting at (y + row) * size + x.
        int size = page.size();
        byte[] texels = page.texels();
        ByteBuffer buf = scratch(width * height);
        for (int row = 0; row < height; row++) {
            buf.put(texels, (y + row) * size + x, width);
        }
        buf.flip();
        return buf;
    }

    ByteBuffer white() {
        ByteBuffer white = scratch(4);
        // One opaque white RGBA texel, flipped ready for upload.
        white.put((byte) 255).put((byte) 255).put((byte) 255).put((byte) 255).flip();
        return white;
    }

    void pass(int program, float[] vertices, int quads, int w, int h, boolean flip) {
        int floats = quads * 4 * FLOATS;
        // 40 floats per vertex on upload (24 copied plus 16 round-clip floats), 4 bytes each.
        ByteBuffer data = scratch(quads * 4 * (FLOATS + 16) * 4);
        for (int i = 0; i < floats; i += FLOATS) {
            // Converts pixels to clip space; e.g. with w = 800, x + shiftX = 400 becomes 0 and 0
            // becomes -1.
            data.putFloat((vertices[i] + shiftX) / w * 2 - 1);
            // With flip, input y grows downward but GL's origin is bottom-left, so y = 0 maps to
            // +1 at the top.
            data.putFloat(flip ? 1 - (vertices[i + 1] + shiftY) / h * 2
                               : (vertices[i + 1] + shiftY) / h * 2 - 1);
            for (int k = 2; k < FLOATS; k++) data.putFloat(vertices[i + k]);
            // i / 96 is the quad index; rounds.put appends that quad's 16 clip floats after the
            // vertex.
            rounds.put(data, i / (4 * FLOATS), vertices[i], vertices[i + 1]);
        }
        data.flip();

        GL11.glViewport(0, 0, w, h);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glColorMask(true, true, true, true);
        GL11.glClearColor(0, 0, 0, 0);
        // The target is cleared to transparent before drawing; the blend uses source factor ONE,
        // which expects premultiplied color.
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL20.glUseProgram(program);

        // Binds the VAO and VBO and makes sure the index buffer covers all quads before uploading.
        bindArrays(quads);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STREAM_DRAW);
        // Forces the first command to upload its shapes block.
        shapeSet = -1;

        for (int i = 0; i < cmdCount; i++) {
            Cmd c = cmds.get(i);
            // Clip and mask coverage quads are meaningful only to the layered path.
            if (c.coverage) continue;
            if (c.sw < 0) {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            } else {
                // The scissor is clamped to the viewport; a rect fully outside it skips the
                // command.
                int x0 = Math.max(0, c.sx), y0 = Math.max(0, c.sy);
                int x1 = Math.min(w, c.sx + c.sw), y1 = Math.min(h, c.sy + c.sh);
                if (x1 <= x0 || y1 <= y0) continue;
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
                // With flip, the top-left y becomes GL's bottom-left origin; e.g. h = 600, sy =
                // 10, sh = 20 gives y1 = 30 and a scissor y of 570.
                GL11.glScissor(x0, flip ? h - y1 : y0, x1 - x0, y1 - y0);
            }
            // Passes the clip-to-pixel mapping so the uniform can evaluate a pixel-space row
            // against clip-space positions; with flip the y scale is negative to match the flipped
            // mapping above.
            w(program, c.w, w / 2f, w / 2f, flip ? -h / 2f : h / 2f, h / 2f);
            shapes(program, c.shapes);

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, c.texture);
            int state = textures.before(c.texture);
            // Byte offset into the index buffer: 6 indices per quad, 4 bytes each.
            GL11.glDrawElements(GL11.GL_TRIANGLES, c.quads * 6, GL11.GL_UNSIGNED_INT,
                                (long) c.first * 6 * Integer.BYTES);
            textures.after(c.texture, state);
        }
    }

    /** Uploads the inverse-w row, scaled and offset into clip space. */
    private void w(int program, float[] inv, float sx, float ox, float sy, float oy) {
        // The uniform location is looked up again only when the program changes.
        if (program != wProgram) {
            wProgram = program;
            wAt = GL20.glGetUniformLocation(program, "uW");
        }
        if (wAt < 0) return;
        if (inv == null) {
            // Identity row: w stays 1.
            GL20.glUniform3f(wAt, 0, 0, 1);
        } else {
            // The shader computes w = 1 / dot(uW, (X, Y, 1)) with X, Y in clip space; since px = X
            // * sx + ox and py = Y * sy + oy, folding the scales and offsets in makes this equal
            // inv0*px + inv1*py + inv2 in pixels.
            GL20.glUniform3f(wAt, inv[0] * sx, inv[1] * sy, inv[0] * ox + inv[1] * oy + inv[2]);
        }
    }

    /** One block's shapes uniform; the upload is skipped while the block stays bound. */
    private void shapes(int program, int block) {
        if (program != shapeProgram) {
            shapeProgram = program;
            shapeAt = GL20.glGetUniformLocation(program, "ShapeData");
        }
        // A program without a ShapeData uniform, or a block that is already uploaded, means
        // nothing to do.
        if (shapeAt < 0 || block == shapeSet) return;
        shapeSet = block;
        // 164 floats is one block's stride in shapes.data(); only used(block) floats are sent, so
        // the vec4 count comes from the buffer's remaining floats.
        if (shapeFloats == null) shapeFloats = MemoryUtil.memAllocFloat(164);
        shapeFloats.clear();
        shapeFloats.put(shapes.data(), block * 164, shapes.used(block)).flip();
        GL20.glUniform4fv(shapeAt, shapeFloats);
    }

    private void bindArrays(int quads) {
        // The VAO layout is built once: each attribute reads SIZES[i] floats at a running offset
        // inside the 40-float stride.
        if (vao == 0) {
            vao = GL30.glGenVertexArrays();
            vbo = GL15.glGenBuffers();
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
            int offset = 0;
            for (int i = 0; i < ATTRIBUTES.length; i++) {
                GL20.glEnableVertexAttribArray(i);
                GL20.glVertexAttribPointer(i, SIZES[i], GL11.GL_FLOAT, false,
                                           (FLOATS + 16) * Float.BYTES, offset);
                offset += SIZES[i] * Float.BYTES;
            }
        } else {
            GL30.glBindVertexArray(vao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        }

        // The element buffer is recorded in the VAO, so it needs rebuilding only when a pass needs
        // more quads than it covers.
        if (ibo != 0 && quads <= indexQuads) return;
        // Grows to at least 1024 quads and at least double the old size; e.g. 1500 quads after
        // 1024 gives 2048.
        int wanted = Math.max(quads, Math.max(1024, indexQuads * 2));
        ByteBuffer data = MemoryUtil.memAlloc(wanted * 6 * Integer.BYTES);
        try {
            for (int q = 0; q < wanted; q++) {
                int b = q * 4;
                // Two triangles per quad over its four vertices: (0,1,2) and (0,2,3).
                data.putInt(b).putInt(b + 1).putInt(b + 2).putInt(b).putInt(b + 2).putInt(b + 3);
            }
            data.flip();
            if (ibo == 0) ibo = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ibo);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, data, GL15.GL_STATIC_DRAW);
            indexQuads = wanted;
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    /** Supported effect bits; none once the layers have failed. */
    int effects() {
        // 15 is the full effect bit set; null layers means none have been tried yet, so effects
        // are still offered.
        return layers != null && layers.failed() ? 0 : 15;
    }

    // Event kinds: 0 push, 1 clip, 2 mask, 3 pop.
    void pushLayer(RasterBackend.Layer layer) {
        // The first push creates the layer renderer; events are stamped with cmdCount so they fall
        // between the commands recorded before and after.
        if (fx == null) fx = new LayerEffects<>(layers = new GlLayers(yUp), yUp);
        fx.note(cmdCount, 0, LayerEffects.copy(layer));
    }

    void popLayer(RasterBackend.Layer layer) {
        if (fx == null) return;
        RasterBackend.Layer l = LayerEffects.copy(layer);
        // Each event is noted before its coverage quads are recorded, so a clip or mask event sits
        // at its first coverage command; pop comes last after all masks.
        if (layer.clip != null || layer.clipQuads != null) {
            fx.note(cmdCount, 1, l);
            cover(layer.clipQuads, layer);
        }
        for (RasterBackend.Layer.Part part : layer.masks) {
            fx.note(cmdCount, 2, l);
            cover(part.quads, layer);
        }
        fx.note(cmdCount, 3, l);
    }

    private void cover(QuadBuffer quads, RasterBackend.Layer layer) {
        int from = cmdCount;
        // Coverage quads go through draw() with the layer's cover placement, then every command
        // that produced is flagged coverage.
        draw(quads, LayerEffects.cover(layer));
        for (int i = from; i < cmdCount; i++) cmds.get(i).coverage = true;
    }

    boolean layered() {
        return fx != null && fx.any();
    }

    void passLayered(int program, int rootFbo, int w, int h) {
        // Without ready layers the effects are skipped and everything is drawn flat into the root
        // framebuffer.
        if (!layers.ready()) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, rootFbo);
            pass(program, verts, quadCount, w, h, yUp);
            return;
        }
        // The read framebuffer and the unit 1 binding are saved because the effects can change
        // them; finally restores both and leaves unit 0 active.
        int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GL13.glActiveTexture(GL13.GL_TEXTURE1);
        int prevUnit1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        try {
            GlLayers.Target root = new GlLayers.Target(rootFbo, 0, w, h);
            layers.clear(root);
            fx.start(root, new EffectMath.Area(0, 0, w, h, w, h));
            int from = 0;
            // Commands between consecutive event positions are drawn as one segment, then the
            // event runs; events at the same position run back to back with no segment between.
            for (LayerEffects.Event e : fx.events()) {
                if (e.at() > from) {
                    segment(program, from, e.at());
                    from = e.at();
                }
                fx.run(e);
            }
            // Draws the commands after the last event.
            segment(program, from, cmdCount);
        } finally {
            fx.finish();
            GL13.glActiveTexture(GL13.GL_TEXTURE1);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevUnit1);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);
        }
    }

    /** Draws one run of commands into the aim target, scissored per command, in its own frame. */
    private void segment(int program, int c0, int c1) {
        if (c1 <= c0) return;
        // qa..qb is the smallest quad range covering every command in the run, and only that range
        // is uploaded; e.g. commands at quads 10..14 and 20..22 upload quads 10..22.
        int qa = Integer.MAX_VALUE, qb = 0;
        for (int i = c0; i < c1; i++) {
            Cmd c = cmds.get(i);
            qa = Math.min(qa, c.first);
            qb = Math.max(qb, c.first + c.quads);
        }
        EffectMath.Area a = layers.area;
        int from = qa * 4 * FLOATS, to = qb * 4 * FLOATS;
        ByteBuffer data = scratch((qb - qa) * 4 * (FLOATS + 16) * 4);
        for (int i = from; i < to; i += FLOATS) {
            // Positions are made relative to the layer area and normalized by the target texture
            // size, which can differ from the area's size.
            float x = verts[i] - a.x();
            float y = verts[i + 1] - a.y();
            data.putFloat(x / a.texW() * 2 - 1);
            // With yUp, y is flipped within the area height before mapping.
            data.putFloat((yUp ? a.h() - y : y) / a.texH() * 2 - 1);
            for (int k = 2; k < FLOATS; k++) data.putFloat(verts[i + k]);
            // rounds.put gets the absolute pixel position and quad index, as in pass().
            rounds.put(data, i / (4 * FLOATS), verts[i], verts[i + 1]);
        }
        data.flip();

        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, layers.aimed.fbo());
        GL11.glViewport(0, 0, a.texW(), a.texH());
        GL11.glColorMask(true, true, true, true);
        GL11.glDisable(GL11.GL_DEPTH_TEST);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND);
        GL14.glBlendEquation(GL14.GL_FUNC_ADD);
        GL11.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL20.glUseProgram(program);
        bindArrays(qb - qa);
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, data, GL15.GL_STREAM_DRAW);
        shapeSet = -1;

        // Unlike pass(), coverage commands are drawn here too, rendering clip and mask quads into
        // the currently aimed target.
        for (int i = c0; i < c1; i++) {
            Cmd c = cmds.get(i);
            if (c.sw < 0) {
                GL11.glDisable(GL11.GL_SCISSOR_TEST);
            } else {
                // EffectMath.rect maps the scissor corners into the target's frame before they are
                // clamped to the texture.
                float[] s = EffectMath.rect(yUp, a, c.sx, c.sy, c.sx + c.sw, c.sy + c.sh);
                int x0 = Math.max(0, (int) s[0]), y0 = Math.max(0, (int) s[1]);
                int x1 = Math.min(a.texW(), (int) s[2]), y1 = Math.min(a.texH(), (int) s[3]);
                if (x1 <= x0 || y1 <= y0) continue;
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
                GL11.glScissor(x0, y0, x1 - x0, y1 - y0);
            }
            // Same projective mapping as pass(), but the pixel offsets include the area origin so
            // the inverse-w row still sees absolute pixels.
            w(program, c.w, a.texW() / 2f, a.texW() / 2f + a.x(),
                    yUp ? -a.texH() / 2f : a.texH() / 2f,
                    (yUp ? a.h() - a.texH() / 2f : a.texH() / 2f) + a.y());
            shapes(program, c.shapes);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, c.texture);
            int state = textures.before(c.texture);
            GL11.glDrawElements(GL11.GL_TRIANGLES, c.quads * 6, GL11.GL_UNSIGNED_INT,
                                (long) (c.first - qa) * 6 * Integer.BYTES);
            textures.after(c.texture, state);
        }
    }

    void close() {
        // Releases layer resources and GL objects; fields are zeroed so later use recreates them
        // lazily.
        if (fx != null) fx.close();
        if (layers != null) layers.close();
        fx = null;
        layers = null;
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (vbo != 0) GL15.glDeleteBuffers(vbo);
        if (ibo != 0) GL15.glDeleteBuffers(ibo);
        indexQuads = 0;
        ibo = 0;
        vbo = 0;
        vao = 0;
        if (scratch != null) MemoryUtil.memFree(scratch);
        scratch = null;
        if (shapeFloats != null) MemoryUtil.memFree(shapeFloats);
        shapeFloats = null;
    }

    /** Injects the uW uniform and a projective w into the vertex shader. */
    private static String projective(String vertex) {
        // If either marker line is missing from the shader text, replace leaves it unchanged and
        // uW is not injected.
        return vertex
            .replace("void main() {", "uniform vec3 uW;\n\nvoid main() {")
            .replace("gl_Position = vec4(Position, 0.0, 1.0);",
                "float w = 1.0 / dot(uW, vec3(Position, 1.0));\n"
                + "    gl_Position = vec4(Position * w, 0.0, w);");
    }

    private static String source(String name) throws IOException {
        // Loaded from the classpath; a missing resource becomes an IOException, which ready()
        // catches.
        String path = "/assets/armalib_ui/shaders/core/" + name;
        try (InputStream in = GlQuads.class.getResourceAsStream(path)) {
            if (in == null) throw new IOException("no " + path);
            // The version line is lowered from 330 to 150 before compiling.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .replaceFirst("#version 330", "#version 150");
        }
    }

    private static int link(String vertex, String fragment) {
        int vs = compile(GL20.GL_VERTEX_SHADER, vertex);
        int fs;
        try {
            fs = compile(GL20.GL_FRAGMENT_SHADER, fragment);
        } catch (RuntimeException e) {
            GL20.glDeleteShader(vs);
            throw e;
        }
        int p = GL20.glCreateProgram();
        GL20.glAttachShader(p, vs);
        GL20.glAttachShader(p, fs);
        // Attribute locations take effect only when bound before linking, so they are set here to
        // match bindArrays().
        for (int i = 0; i < ATTRIBUTES.length; i++) GL20.glBindAttribLocation(p, i, ATTRIBUTES[i]);
        GL30.glBindFragDataLocation(p, 0, "fragColor");
        GL20.glLinkProgram(p);
        // Shaders are detached and deleted whether or not linking succeeded; the program keeps its
        // linked code.
        GL20.glDetachShader(p, vs);
        GL20.glDetachShader(p, fs);
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(p, GL20.GL_LINK_STATUS) == GL20.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(p);
            GL20.glDeleteProgram(p);
            throw new IllegalStateException("weave_surface did not link: " + log);
        }
        // Sampler0 is set to texture unit 0 once, and the caller's program is restored afterwards.
        int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        GL20.glUseProgram(p);
        GL20.glUniform1i(GL20.glGetUniformLocation(p, "Sampler0"), 0);
        GL20.glUseProgram(previous);
        return p;
    }

    private static int compile(int type, String source) {
        int s = GL20.glCreateShader(type);
        GL20.glShaderSource(s, source);
        GL20.glCompileShader(s);
        if (GL20.glGetShaderi(s, GL20.GL_COMPILE_STATUS) == GL20.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(s);
            // The failed shader is deleted before throwing so it does not leak.
            GL20.glDeleteShader(s);
            throw new IllegalStateException("weave_surface did not compile: " + log);
        }
        return s;
    }
}
