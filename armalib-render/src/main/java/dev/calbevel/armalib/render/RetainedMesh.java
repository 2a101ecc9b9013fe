/*
 * Uploads a mesh's vertices, optionally laid down several times end to end, and its indices into
 * GPU buffers once, then draws them repeatedly: one at a time through draw, or many Entry records
 * under one render type through drawBatch. Each draw either records into the level pass that
 * RenderHooks reports as open, or opens a pass of its own on the item views or the main render
 * target. A render type first met while a level pass is open is parked in the static PENDING set
 * and that draw is dropped, until preparePending prepares it. upload must run on the render thread
 * and always consumes the MeshData once it gets past validation. close frees the buffers and turns
 * every later draw of the mesh into a no-op.
 */
package dev.calbevel.armalib.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.calbevel.armalib.render.impl.RenderHooks;
import dev.calbevel.armalib.render.impl.SceneLights;
import dev.calbevel.armalib.render.impl.TurnedLights;
import dev.calbevel.armalib.render.impl.mixin.RenderTypeAccessor;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Vertex data built once and drawn repeatedly.
 */
public final class RetainedMesh implements AutoCloseable {

    /** One draw of a batched mesh: what to draw plus its transform. */
    public static final class Entry {

        /**
         * Never null after set; a closed mesh makes prepare and drawEntries skip this entry
         * without error.
         */
        RetainedMesh mesh;
        Matrix4f modelView;
        float r, g, b, a;
        Vector3f modelOffset;
        /**
         * Which laid-down copy to draw, checked against the mesh's copies in prepare before any
         * uniform is written.
         */
        int copy;
        Matrix3fc normal;
        /**
         * Per-entry light reference handed to SceneLights.lightsFor, so entries of one mesh don't
         * share light state.
         */
        final TurnedLights.Ref lightRef = new TurnedLights.Ref();
        /**
         * Filled by prepare; drawEntries compares it by identity with the previous entry's to skip
         * rebinding.
         */
        Object lights;
        /**
         * This entry's slot in the single batched uniform write made by prepare, bound per entry
         * in drawEntries.
         */
        GpuBufferSlice slice;

        /** Unset: reuse one entry and {@link #set set} it per call. */
        public Entry() {
        }

        /**
         * Draws copy 0 with no normal matrix.
         */
        public Entry(RetainedMesh mesh, Matrix4f modelView, float r, float g, float b, float a, Vector3f modelOffset) {
            this(mesh, modelView, r, g, b, a, modelOffset, 0);
        }

        /** {@code copy} redraws the same vertex data at another copy's offset. */
        public Entry(RetainedMesh mesh, Matrix4f modelView, float r, float g, float b, float a, Vector3f modelOffset, int copy) {
            this(mesh, modelView, r, g, b, a, modelOffset, copy, null);
        }

        public Entry(
                RetainedMesh mesh,
                Matrix4f modelView,
                float r,
                float g,
                float b,
                float a,
                Vector3f modelOffset,
                int copy,
                Matrix3fc normal
        ) {
            set(mesh, modelView, r, g, b, a, modelOffset, copy, normal);
        }

        /** Turn a (recycled) entry into one draw. Returns this entry for chaining. */
        public Entry set(RetainedMesh mesh, Matrix4f modelView, float r, float g, float b, float a, Vector3f modelOffset) {
            return set(mesh, modelView, r, g, b, a, modelOffset, 0, null);
        }

        /** {@code normal} as {@link #Entry(RetainedMesh, Matrix4f, float, float, float, float, Vector3f, int, Matrix3fc)}. */
        public Entry set(
                RetainedMesh mesh,
                Matrix4f modelView,
                float r,
                float g,
                float b,
                float a,
                Vector3f modelOffset,
                int copy,
                Matrix3fc normal
        ) {
            // Only mesh is null-checked; a null modelOffset is allowed and later replaced by the
            // zero offset.
            this.mesh = Objects.requireNonNull(mesh, "mesh");
            this.modelView = modelView;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            this.modelOffset = modelOffset;
            this.copy = copy;
            this.normal = normal;
            return this;
        }

        /** Lazily-built transform state this entry owns, recycled per call. */
        private DynamicGpuData.Transform transform;
        /**
         * Allocated on the first fillTransform and overwritten on every later one, so a recycled
         * entry allocates nothing per frame.
         */
        private Matrix4f ownModelView;
        private Vector4f ownColour;
        private Vector3f ownOffset;

        /**
         * Copies the live values into this entry's own {@link DynamicGpuData.Transform}
         * state rather than sharing the caller's.
         */
        DynamicGpuData.Transform fillTransform() {
            // The Transform wraps these three objects, so setting them in place below updates what
            // it holds.
            if (this.transform == null) {
                this.ownModelView = new Matrix4f();
                this.ownColour = new Vector4f();
                this.ownOffset = new Vector3f();
                this.transform = new DynamicGpuData.Transform(ownModelView, ownColour, ownOffset, IDENTITY);
            }
            ownModelView.set(modelView);
            ownColour.set(r, g, b, a);
            ownOffset.set(modelOffset != null ? modelOffset : RetainedMesh.NO_OFFSET);
            return this.transform;
        }
    }

    /**
     * Shared by every mesh and entry and only ever read here, never written.
     */
    private static final Vector3f NO_OFFSET = new Vector3f();
    private static final Matrix4f IDENTITY = new Matrix4f();

    /**
     * Holds all copies end to end; vertexSlice spans the whole buffer and is bound for every copy.
     */
    private final GpuBuffer vertices;
    private final GpuBufferSlice vertexSlice;
    /**
     * Null when the MeshData had no index buffer; draws then use RenderSystem's sequential index
     * buffer for the topology.
     */
    private final GpuBuffer ownIndices;
    private final IndexType ownIndexType;
    private final PrimitiveTopology topology;
    /**
     * Taken from the single-copy draw state, so these count one copy, not the whole buffer.
     */
    private final int indexCount;
    private final int vertexCount;
    private final int copies;

    /**
     * Light reference used by every single draw of this mesh; batched draws use each Entry's own
     * instead.
     */
    private final TurnedLights.Ref lightRef = new TurnedLights.Ref();
    private boolean closed;

    private RetainedMesh(GpuBuffer vertices, GpuBuffer ownIndices, MeshData.DrawState state, int copies) {
        this.vertices = vertices;
        this.vertexSlice = vertices.slice();
        this.ownIndices = ownIndices;
        // The index type is only kept with own indices; otherwise indexType() asks the sequential
        // buffer.
        this.ownIndexType = ownIndices == null ? null : state.indexType();
        this.topology = state.primitiveTopology();
        this.indexCount = state.indexCount();
        this.vertexCount = state.vertexCount();
        this.copies = copies;
    }

    public static RetainedMesh upload(String label, MeshData mesh) {
        return upload(label, mesh, 1);
    }

    /** Like {@link #upload(String, MeshData)}, but the vertex data is laid down {@code copies} times end to end. */
    public static RetainedMesh upload(String label, MeshData mesh, int copies) {
        // A null mesh or copies below 1 throws before the try, so in those cases the MeshData is
        // not closed.
        Objects.requireNonNull(mesh, "mesh");
        checkCopies(copies);
        RenderSystem.assertOnRenderThread();
        ByteBuffer data = null;
        try {
            data = repeated(mesh.vertexBuffer(), copies);
            GpuBuffer vertices = RenderSystem.getDevice()
                    .createBuffer(() -> label + " vertices", 32, data);
            GpuBuffer indices = null;
            // Without an index buffer no index GPU buffer is made and indexBuffer() falls back to
            // the sequential one.
            if (mesh.indexBuffer() != null) {
                try {
                    indices = RenderSystem.getDevice().createBuffer(
                            () -> label + " indices", 64, mesh.indexBuffer());
                } catch (RuntimeException e) {
                    // Closes the already-created vertex buffer so a failed index upload leaves
                    // nothing allocated behind it.
                    vertices.close();
                    throw e;
                }
            }
            // The draw state describes one copy; copies records how many were laid down.
            return new RetainedMesh(vertices, indices, mesh.drawState(), copies);
        } finally {
            // The single-copy buffer is MeshData's own, freed with the mesh; ours is fresh
            if (copies > 1 && data != null) {
                MemoryUtil.memFree(data);
            }
            // Runs on success and failure alike, so the MeshData must not be used after upload.
            mesh.close();
        }
    }

    /** The buffer itself when {@code copies} is 1, otherwise fresh with it repeated end to end. */
    private static ByteBuffer repeated(ByteBuffer one, int copies) {
        if (copies == 1) {
            return one;
        }
        // Computed in long so the product cannot wrap: 1,000,000 bytes times 3,000 copies is
        // 3,000,000,000, above Integer.MAX_VALUE, and throws instead of allocating a negative
        // size.
        long total = (long) one.remaining() * copies;
        if (total > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("mesh too large for " + copies + " copies: " + total + " bytes");
        }
        // Off-heap memory the caller of repeated owns; upload frees it in its finally when copies
        // is above 1.
        ByteBuffer all = MemoryUtil.memAlloc((int) total);
        for (int i = 0; i < copies; i++) {
            all.put(one.duplicate());    // duplicate: never spend the caller's position
        }
        // flip moves the position back to 0 and the limit to the bytes written, so createBuffer
        // reads every copy.
        return all.flip();
    }

    private static int checkCopies(int copies) {
        // Zero or negative counts are rejected; the result is at least 1.
        if (copies < 1) {
            throw new IllegalArgumentException("copies must be at least 1: " + copies);
        }
        return copies;
    }

    /** Draw the mesh under one render type (its shader and textures). */
    public void draw(
            RenderType type,
            Matrix4f modelView,
            float r,
            float g,
            float b,
            float a,
            Vector3f modelOffset
    ) {
        draw(type, modelView, r, g, b, a, modelOffset, 0);
    }

    /** Draw the vertex data at another copy. */
    public void draw(
            RenderType type,
            Matrix4f modelView,
            float r,
            float g,
            float b,
            float a,
            Vector3f modelOffset,
            int copy
    ) {
        draw(type, modelView, r, g, b, a, modelOffset, copy, null);
    }

    /** {@code normal} as {@link Entry#Entry(RetainedMesh, Matrix4f, float, float, float, float, Vector3f, int, Matrix3fc)}. */
    public void draw(
            RenderType type,
            Matrix4f modelView,
            float r,
            float g,
            float b,
            float a,
            Vector3f modelOffset,
            int copy,
            Matrix3fc normal
    ) {
        // A closed mesh draws nothing and throws nothing, even for an out-of-range copy.
        if (closed) {
            return;
        }

        checkCopy(copy);
        drawCopy(type, modelView, r, g, b, a, modelOffset, copy, normal);
    }

    private void checkCopy(int copy) {
        // Valid copies run from 0 to copies minus 1; with 3 copies, copy 3 throws.
        if (copy < 0 || copy >= copies) {
            throw new IndexOutOfBoundsException("copy " + copy + " of " + copies);
        }
    }

    /** "Default" transform uniforms with caller-provided model view, colour and offset. */
    private static GpuBufferSlice transform(
            Matrix4f modelView,
            float r,
            float g,
            float b,
            float a,
            Vector3f modelOffset
    ) {
        // The matrix and offset are copied, so the caller may change theirs after the call; a null
        // offset becomes zero.
        return RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(modelView),
                new Vector4f(r, g, b, a),
                new Vector3f(modelOffset != null ? modelOffset : NO_OFFSET),
                IDENTITY
        );
    }

    private GpuBuffer indexBuffer() {
        // The sequential buffer is asked for one large enough for indexCount indices.
        return ownIndices != null
                ? ownIndices : RenderSystem.getSequentialBuffer(topology).getBuffer(indexCount);
    }

    private IndexType indexType() {
        return ownIndices != null
                ? ownIndexType : RenderSystem.getSequentialBuffer(topology).type();
    }

    /**
     * The vertex buffer's GL name. Not to be destroyed — it belongs to the
     * buffer. {@code 0} once closed.
     */
    public int glVertexBuffer() {
        return closed ? 0 : GlBuffers.name(vertices);
    }

    private void release() {
        vertices.close();
        if (ownIndices != null) {
            ownIndices.close();
        }
    }

    private void bindBuffers(RenderPass pass) {
        pass.setVertexBuffer(0, vertexSlice);
        pass.setIndexBuffer(indexBuffer(), indexType());
    }

    private void drawIndexedCopy(RenderPass pass, int copy) {
        // copy * vertexCount is the first vertex of that copy: with 24 vertices per copy, copy 2
        // starts at vertex 48, so the same indices address the third copy.
        pass.drawIndexed(indexCount, 1, 0, copy * vertexCount, 0);
    }

    /**
     * Turn transform and light references — live values from the caller —
     * into draw-ready state.
     */
    private static int prepare(List<Entry> entries, boolean strict) {
        // Three passes over the list, each filtering on the same closed check, so the i-th live
        // entry gets the i-th transform and the i-th slice.
        int live = 0;
        for (int i = 0, n = entries.size(); i < n; i++) {
            Entry e = entries.get(i);
            if (!e.mesh.closed) {
                // An out-of-range copy throws here, before any uniform data is written for the
                // batch.
                e.mesh.checkCopy(e.copy);
                live++;
            }
        }
        // Zero live entries means nothing is written and drawBatch opens no pass.
        if (live == 0) {
            return 0;
        }

        DynamicGpuData.Transform[] transforms = new DynamicGpuData.Transform[live];
        int next = 0;
        for (int i = 0, n = entries.size(); i < n; i++) {
            Entry e = entries.get(i);
            if (!e.mesh.closed) {
                transforms[next++] = e.fillTransform();
            }
        }
        // One write for all live entries
        GpuBufferSlice[] slices = RenderSystem.getDynamicUniforms().writeTransforms(transforms);

        next = 0;
        for (int i = 0, n = entries.size(); i < n; i++) {
            Entry e = entries.get(i);
            if (!e.mesh.closed) {
                e.slice = slices[next++];
                // strict is true only when drawing outside a level pass.
                e.lights = SceneLights.lightsFor(e.lightRef, e.normal, strict);
            }
        }
        return live;
    }

    /**
     * Record prepared entries into an open pass, skipping a mesh's bind when
     * consecutive entries share it, and {@code step} before each draw.
     */
    private static void drawEntries(RenderPass pass, List<Entry> entries, IntConsumer step) {
        // Tracks the last mesh bound, so entries sorted by mesh rebind buffers only when the mesh
        // changes.
        RetainedMesh bound = null;
        Object lights = null; // light uniforms a previous entry bound, if any
        try {
            for (int i = 0, n = entries.size(); i < n; i++) {
                Entry e = entries.get(i);
                RetainedMesh mesh = e.mesh;
                // A mesh closed after prepare is skipped here too, leaving its slice unused.
                if (mesh.closed) {
                    continue;
                }
                pass.setUniform("DynamicTransforms", e.slice);
                if (mesh != bound) {
                    mesh.bindBuffers(pass);
                    bound = mesh;
                }
                // Bind lights only when they differ from the previous entry's
                if (e.lights != lights) {
                    lights = e.lights;
                    if (lights != null) {
                        SceneLights.bind(pass, lights);
                    } else {
                        SceneLights.restore(pass);
                    }
                }
                if (step != null) {
                    // step gets the index into the full list, closed entries included, so it lines
                    // up with the caller's own list.
                    step.accept(i);
                }
                mesh.drawIndexedCopy(pass, e.copy);
            }
        } finally {
            // Restores scene lights if the last entry bound its own, including when a draw throws.
            if (lights != null) {
                SceneLights.restore(pass);
            }
        }
    }

    /**
     * Render types whose textures have been prepared at least once. Types first
     * drawn while a level pass is open are parked until {@link #preparePending}
     * prepares them.
     */
    private static final Set<RenderType> PREPARED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Types drawn before their first prepare, awaiting {@link #preparePending}. */
    private static final Set<RenderType> PENDING = Collections.newSetFromMap(new WeakHashMap<>());

    /** The open world pass to record into, or null. */
    private static RenderPass levelPass() {
        // Null whenever RenderHooks reports no pass or something that is not a RenderPass.
        return RenderHooks.openPass() instanceof RenderPass pass ? pass : null;
    }

    private void drawCopy(
            RenderType type,
            Matrix4f modelView,
            float r,
            float g,
            float b,
            float a,
            Vector3f modelOffset,
            int copy,
            Matrix3fc normal
    ) {
        RenderPass open = levelPass();
        // The draw itself is dropped, not deferred; only the type is remembered for
        // preparePending.
        if (open != null && !PREPARED.contains(type)) {
            PENDING.add(type);
            return;
        }
        // Textures are prepared on every draw, not cached; PREPARED only decides whether a
        // level-pass draw may go ahead.
        List<PreparedRenderType.Texture> textures = textures(type);
        GpuBufferSlice transform = transform(modelView, r, g, b, a, modelOffset);
        if (open == null) {
            // Lights are settled only before an own pass; inside a level pass they are used as
            // they stand.
            SceneLights.settle();
        }
        Object lights = SceneLights.lightsFor(lightRef, normal, open == null);

        if (open != null) {     // record into the open level pass
            record(open, type, transform, textures, copy, lights);
            return;
        }
        // The pass is closed by try-with-resources once the draw is recorded, even if recording
        // throws.
        try (RenderPass pass = openOwnPass("ArmaLib retained mesh")) {
            // An own pass starts without the default uniforms, so they are bound before recording;
            // the level pass is used as found.
            RenderSystem.bindDefaultUniforms(pass);
            record(pass, type, transform, textures, copy, lights);
        }
    }

    /**
     * A pass of our own, for meshes drawn outside any level pass: on the item
     * views when set, otherwise on the main render target.
     */
    private static RenderPass openOwnPass(String name) {
        GpuTextureView colour;
        GpuTextureView depth;
        // Item views take precedence over the main render target whenever RenderHooks supplies a
        // colour view.
        if (RenderHooks.itemColour() instanceof GpuTextureView itemColour) {
            colour = itemColour;
            depth = (GpuTextureView) RenderHooks.itemDepth();
        } else {
            RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
            colour = target.getColorTextureView();
            // A main target without depth gives a pass with no depth attachment.
            depth = target.hasDepth() ? target.getDepthTextureView() : null;
        }
        return RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> name, colour, Optional.empty(), depth, OptionalDouble.empty());
    }

    /** Prepare the textures of {@code type}, marking it as prepared. */
    private static List<PreparedRenderType.Texture> textures(RenderType type) {
        Minecraft minecraft = Minecraft.getInstance();
        List<PreparedRenderType.Texture> textures = ((RenderTypeAccessor) type).armalib$state().prepareTextures(
                minecraft.getTextureManager(), RenderSystem.getSamplerCache(),
                minecraft.gameRenderer.overlayTexture().getTextureView(),
                minecraft.gameRenderer.lightmap());
        // Marked after preparing, so a type whose preparation throws stays unprepared.
        PREPARED.add(type);
        return textures;
    }

    /** Settle the scene lights and prepare textures for every parked render type. */
    public static void preparePending() {
        // Settles lights even when nothing is pending.
        SceneLights.settle();
        if (PENDING.isEmpty()) {
            return;
        }
        // textures() adds to PREPARED, not PENDING, so iterating PENDING here is not disturbed;
        // the set is cleared afterwards.
        for (RenderType type : PENDING) {
            textures(type);
        }
        PENDING.clear();
    }

    /** Pipeline, scissor, transform, textures, vertex/index buffers and lights, then the draw. */
    private void record(
            RenderPass pass,
            RenderType type,
            GpuBufferSlice transform,
            List<PreparedRenderType.Texture> textures,
            int copy,
            Object lights
    ) {
        // The debug group is pushed first and popped in finally so the pass's group stack stays
        // balanced on failure.
        pass.pushDebugGroup(() -> "ArmaLib retained mesh");

        // Shader, texture, scissor — the same state a world render type draws with
        ScissorState scissor = RenderSystem.getScissorStateForRenderTypeDraws();
        try {
            pass.setPipeline(RenderSystem.getCompiledPipeline(type.pipeline()));
            if (scissor.enabled()) {
                pass.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
            }
            pass.setUniform("DynamicTransforms", transform);
            for (PreparedRenderType.Texture texture : textures) {
                pass.setUniform(texture.name(), texture.textureView(), texture.sampler());
            }
            bindBuffers(pass);
            SceneLights.bind(pass, lights);
            drawIndexedCopy(pass, copy);
        } finally {
            // Restores only when lights were bound for this draw, then undoes the scissor set
            // above.
            if (lights != null) {
                SceneLights.restore(pass);
            }
            if (scissor.enabled()) {
                pass.disableScissor();
            }
            pass.popDebugGroup();
        }
    }

    /**
     * Draws every entry under {@code type} into one pass, so a caller's
     * per-mesh draws against one render type cost one pass rather than
     * one each.
     */
    public static void drawBatch(RenderType type, List<Entry> entries, IntConsumer step) {
        // An empty list touches no shared state at all.
        if (entries.isEmpty()) {
            return;
        }

        RenderPass open = levelPass();
        if (open != null && !PREPARED.contains(type)) {
            PENDING.add(type);
            return;
        }
        // Textures are prepared before the live check, so the type is marked prepared even when
        // every entry's mesh is closed.
        List<PreparedRenderType.Texture> textures = textures(type);
        if (open == null) {
            SceneLights.settle();
        }

        // prepare writes all live transforms in one uniform write and resolves each entry's lights
        // before anything is recorded.
        if (prepare(entries, open == null) == 0) {
            return;
        }

        if (open != null) {     // record into the open level pass
            recordAll(open, type, textures, entries, step);
            return;
        }
        try (RenderPass pass = openOwnPass("ArmaLib retained mesh batch")) {
            RenderSystem.bindDefaultUniforms(pass);
            recordAll(pass, type, textures, entries, step);
        }
    }

    /**
     * Pipeline, scissor and textures are set once for the whole batch; per-entry transforms,
     * buffers and lights are set in drawEntries.
     */
    private static void recordAll(RenderPass pass, RenderType type, List<PreparedRenderType.Texture> textures, List<Entry> entries, IntConsumer step) {
        pass.pushDebugGroup(() -> "ArmaLib retained mesh batch");
        ScissorState scissor = RenderSystem.getScissorStateForRenderTypeDraws();
        try {
            pass.setPipeline(RenderSystem.getCompiledPipeline(type.pipeline()));
            if (scissor.enabled()) {
                pass.enableScissor(scissor.x(), scissor.y(), scissor.width(), scissor.height());
            }
            for (PreparedRenderType.Texture texture : textures) {
                pass.setUniform(texture.name(), texture.textureView(), texture.sampler());
            }
            drawEntries(pass, entries, step);
        } finally {
            // Lights were already restored by drawEntries, so only the scissor and debug group are
            // undone here.
            if (scissor.enabled()) {
                pass.disableScissor();
            }
            pass.popDebugGroup();
        }
    }

    /**
     * Draws without a per-entry callback.
     */
    public static void drawBatch(RenderType type, List<Entry> entries) {
        drawBatch(type, entries, null);
    }

    public int vertexCount() {
        return vertexCount;
    }

    /** Copies laid down in the vertex buffer — 1 unless built with more. */
    public int copies() {
        return copies;
    }

    @Override
    public void close() {
        // Idempotent: a second close does nothing, and the flag is set before release so a failing
        // release still leaves the mesh closed.
        if (closed) {
            return;
        }
        closed = true;
        release();
    }
}
