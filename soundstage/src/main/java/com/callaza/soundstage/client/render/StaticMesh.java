/*
 * Caches each object's geometry, baked once per key, whole light level, form and shader-pack
 * state, and draws it every frame in one of three ways: straight from retained GPU buffers, from
 * per-pass queues that are flushed later in batches, or by replaying a recorded vertex stream into
 * the live sink. render, renderBlended and renderDisplaced choose the path from whether a shader
 * pack is active, whether the sink is level-queued and whether its pass's queue still takes draws.
 * While a bake runs, they hand geometry straight to the sink being baked into. Queued draws are
 * pooled Pending entries kept in the LEVEL and SHADOW queues; flushDeferred and flushShadowPass
 * drain them, and endFrame, which must run once per frame, settles whatever is left. For displaced
 * rendering a bake can lift quads that carry deform weights out of the rigid buffers, so a
 * displacement pass or a rest upload draws them separately.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;
import com.callaza.soundstage.core.BakeRetention;
import com.callaza.soundstage.core.BlendLayer;
import com.callaza.soundstage.core.DrawOrder;
import com.callaza.soundstage.core.FlushRule;
import com.callaza.soundstage.core.PackedLight;
import com.callaza.soundstage.core.TurnPool;
import com.callaza.soundstage.core.WooferKinematics;

import dev.calbevel.armalib.render.RetainedMesh;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Bakes an object's geometry once and redraws it every frame: {@link #render} draws the object as
 * built, {@link #renderDisplaced} additionally moves the model's deforming suspension parts.
 */
public final class StaticMesh {
    static final Logger LOGGER = LogUtils.getLogger();

    // The U and V halves of OverlayTexture.NO_OVERLAY.
    private static final class NoOverlay {
        /**
         * The NO_OVERLAY value is split into the order setUv1 takes, low half first. It is written
         * wherever a vertex's overlay slot held deform weight and code rather than a real overlay.
         */
        static final int U = OverlayTexture.NO_OVERLAY & 0xFFFF;
        static final int V = OverlayTexture.NO_OVERLAY >> 16;
    }

    /**
     * These scratch objects are static and shared by every instance and call, so a value written
     * into one is only valid until the next draw or replay overwrites it.
     */
    private static final Matrix4f DRAW_MATRIX = new Matrix4f();
    private static final Vector3f DISPLACEMENT = new Vector3f();
    private static final Vector3f REPLAY_NORMAL = new Vector3f();

    /**
     * This is the starting allocation for each render type's bake builder. One builder is opened
     * per render type met during a bake, and all of them are closed when the bake ends.
     */
    private static final int BAKE_BUFFER_BYTES = 256 * 1024;

    /**
     * The memory one render type's part of a bake is built in.
     */
    private static final class BakeBuilder implements AutoCloseable {
        /**
         * The allocation is owned by this builder and freed in close, so the BufferBuilder must be
         * built before close runs.
         */
        private final ByteBufferBuilder allocation = new ByteBufferBuilder(BAKE_BUFFER_BYTES);
        private final BufferBuilder builder;

        BakeBuilder(RenderType type) {
            // The builder takes the render type's own topology and vertex format, so the mesh
            // uploaded later matches what that type draws with.
            builder = new BufferBuilder(allocation, type.primitiveTopology(), type.format());
        }

        VertexConsumer consumer() {
            return builder;
        }

        MeshData build() {
            // build returns null when nothing was written, and every caller skips that case.
            return builder.build();
        }

        @Override
        public void close() {
            allocation.close();
        }
    }

    private static void free(MeshData mesh) {
        mesh.close();
    }

    /**
     * How a bake keeps its geometry: retained buffers, a recorded vertex stream, or retained
     * buffers with the deforming quads lifted out.
     */
    enum Form {
        /**
         * BUFFERS is used for direct drawing and for deferred drawing, RECORDED for every replay
         * path, and SPLIT only for deferred displaced rendering.
         */
        BUFFERS,
        RECORDED,
        SPLIT
    }

    private static final StaticMesh SHARED = new StaticMesh();

    /**
     * The cache of this instance's bakes, looked up by key, whole light, form and shader-pack
     * state.
     */
    private final MeshCache table = new MeshCache();
    // Estimated heap size of one kept Vertex.
    private static final int KEPT_VERTEX_BYTES = 84;
    // Nesting depth of running bakes.
    private static int baking;

    public static StaticMesh shared() {
        return SHARED;
    }

    /**
     * The geometry one object keeps between frames: a retained buffer per render type, the
     * recorded stream for replaying, and the lifted deforming quads with what was uploaded for them.
     */
    static final class Baked {
        /**
         * Holds one uploaded mesh per render type, in the order the types were first emitted
         * during the bake. Only BUFFERS and SPLIT bakes fill it, and in a SPLIT bake it holds only
         * the rigid quads.
         */
        final Map<RenderType, RetainedMesh> buffers = new LinkedHashMap<>();
        /**
         * Holds lifted quads uploaded undeformed by deferRest. It is keyed by the type as baked,
         * not its undisplaced counterpart, and each entry is filled the first time that type is
         * drawn at rest.
         */
        final Map<RenderType, RetainedMesh> restDeforming = new LinkedHashMap<>();
        // Types whose deform source failed to upload; not retried for this mesh.
        final Set<RenderType> noDeformSource = new HashSet<>();
        /**
         * Filled only by RECORDED bakes, with one list per emitted render type.
         */
        final Map<RenderType, List<Vertex>> recorded = new LinkedHashMap<>();
        /**
         * Filled only by SPLIT bakes. Each list holds whole quads, four vertices at a time, in
         * emission order.
         */
        final Map<RenderType, List<Vertex>> lifted = new LinkedHashMap<>();
        // Created lazily, per render type, by deformReady.
        final Map<RenderType, DisplacementPass.Source> deformSources = new LinkedHashMap<>();
        BakeRetention.Entry weighedBy;

        /**
         * Releases every GPU resource and empties every map except noDeformSource, so types that
         * failed to upload are still not retried afterwards.
         */
        void close() {
            buffers.values().forEach(RetainedMesh::close);
            restDeforming.values().forEach(RetainedMesh::close);
            restDeforming.clear();
            buffers.clear();
            recorded.clear();
            lifted.clear();
            deformSources.values().forEach(DisplacementPass.Source::close);
            deformSources.clear();
        }

        /**
         * Estimated size that the cache weighs the bake by. GPU buffers count vertexCount times
         * the type's vertex size, deform sources report their own size, and kept heap vertices
         * count KEPT_VERTEX_BYTES each. Example: a 1,000-vertex buffer in a 32-byte format adds
         * 32,000 bytes, and 500 recorded vertices add 42,000. The long casts keep large products
         * from overflowing.
         */
        long bytes() {
            long total = 0;
            for (Map.Entry<RenderType, RetainedMesh> entry : buffers.entrySet())
                total += (long) entry.getValue().vertexCount() * entry.getKey().format().getVertexSize();
            for (Map.Entry<RenderType, RetainedMesh> entry : restDeforming.entrySet())
                total += (long) entry.getValue().vertexCount() * entry.getKey().format().getVertexSize();
            for (DisplacementPass.Source source : deformSources.values()) total += source.bytes();
            for (List<Vertex> vertices : recorded.values()) total += vertices.size() * (long) KEPT_VERTEX_BYTES;
            for (List<Vertex> vertices : lifted.values()) total += vertices.size() * (long) KEPT_VERTEX_BYTES;
            return total;
        }
    }

    /**
     * Drops every cached mesh and queued draw.
     */
    public static void invalidateAll() {
        // Both queues are cleared before the meshes close: clearing returns their Pending entries
        // to the pool with their buffer references dropped, so no queued draw is left pointing at
        // a closed mesh.
        AtlasSprites.forget();
        LEVEL.clear();
        SHADOW.clear();
        MeshCache.closeAll();
        IrisCompat.forgetPrograms();
    }

    /**
     * Once per frame: settles the queues, entry pools and deform sources, and sweeps the cache.
     */
    public static void endFrame() {
        // Each queue's flush rule decides whether its leftover draws are carried over, skipped or
        // dropped (see DrawQueue.endFrame). The feedback lists survive these calls and are emptied
        // only by endSourceFrames.
        LEVEL.endFrame();
        SHADOW.endFrame();
        LEVEL_ENTRIES.endFrame();
        SHADOW_ENTRIES.endFrame();
        GLOW_ENTRIES.endFrame();
        endSourceFrames();
        MeshCache.sweep();
    }

    // While a bake runs, nested renders go straight to the sink being baked into.
    private static boolean mustBuildLive() {
        return baking > 0;
    }

    /**
     * True when a shader pack is active, when the sink is not level-queued, or when its pass's
     * queue no longer takes draws. In those cases renderDisplaced leaves the displacement-program
     * path.
     */
    static boolean mustReplay(GeometrySink sink) {
        return IrisCompat.isShaderPackInUse() || !sink.levelQueued() || replaysUnqueued(sink);
    }

    // Whether the current pass's queue still takes deferred draws.
    static boolean mayDefer(GeometrySink sink) {
        // The shadow queue is chosen while shadows render, so the same sink can defer in one pass
        // and be refused in the other.
        return sink.levelQueued() && (IrisCompat.isRenderingShadows() ? SHADOW : LEVEL).rule.takesDraws();
    }

    private static boolean replaysUnqueued(GeometrySink sink) {
        // This is the case of a level-queued sink whose queue refuses draws. Its geometry cannot
        // be queued, and render then replays instead of drawing buffers directly.
        return sink.levelQueued() && !mayDefer(sink);
    }

    // A source queued in both passes ends its frame once.
    private static void endSourceFrames() {
        for (DisplacementPass.Source source : LEVEL.feedback()) source.endFrame();
        for (DisplacementPass.Source source : SHADOW.feedback())
            if (!LEVEL.feedback().contains(source)) source.endFrame();
        // Both lists are emptied here once per frame, so a source is displaced again only if
        // something queues it in the next frame.
        LEVEL.feedback().clear();
        SHADOW.feedback().clear();
    }

    private Baked cached(Object key, int light, Form form, BiConsumer<PoseStack, GeometrySink> builder) {
        // Light is reduced with PackedLight.whole before the lookup, so lights that map to the
        // same whole value share one bake.
        int whole = PackedLight.whole(light);
        // Shader-pack state is part of the key, so turning a pack on or off produces a separate
        // bake instead of reusing one built for the other state.
        boolean extended = IrisCompat.isShaderPackInUse();
        Baked baked = table.find(key, whole, form, extended);
        // On a miss the bake runs now, synchronously, and its result is handed to the cache to
        // keep. Any render that the builder calls back into goes, through mustBuildLive, into the
        // sink being baked.
        return baked != null ? baked : table.keep(key, whole, form, extended, bake(builder, form));
    }

    /**
     * Queues every retained buffer of {@code baked} with the given tint and blend layer.
     */
    static void defer(Baked baked, PoseStack.Pose pose, float r, float g, float b, BlendLayer layer) {
        // Each render type becomes its own Pending, so one object can be queued into both the
        // opaque and the blended list.
        for (Map.Entry<RenderType, RetainedMesh> entry : baked.buffers.entrySet()) {
            Pending queued = pending(entry.getKey(), entry.getValue(), pose, r, g, b);
            // The layer is set after pending(), because pending() resets it to UNDER.
            queued.layer = layer;
            enqueue(queued);
        }
    }

    private static void enqueue(Pending pending) {
        // Blended draws are left out of the shadow pass.
        boolean shadow = IrisCompat.isRenderingShadows();
        boolean blended = SoundstageRenderTypes.blended(pending.type());
        if (shadow && blended) {
            // The entry goes back to the pool at once, since no queue holds it and nothing else
            // would recycle it.
            release(pending);
            return;
        }
        DrawQueue queue = shadow ? SHADOW : LEVEL;
        DisplacementPass.Source source = pending.deformSource();
        // A source is listed once per queue, however many draws use it, so flush displaces it only
        // once.
        if (source != null && !queue.feedback().contains(source)) queue.feedback().add(source);
        (blended ? queue.blended() : queue.opaque()).add(pending);
    }

    // Queues the rigid buffers under their undisplaced types, pushed along Z by displacement.
    private static void deferTranslated(Baked baked, PoseStack.Pose pose, float displacement) {
        if (baked.buffers.isEmpty()) return;
        for (Map.Entry<RenderType, RetainedMesh> entry : baked.buffers.entrySet()) {
            // Each buffer is queued under its undisplaced counterpart type, because the Z push
            // here is a plain translation of the model-view matrix.
            RenderType type = SoundstageRenderTypes.undisplaced(entry.getKey());
            Pending queued = pending(type, entry.getValue(), pose, 1, 1, 1);
            // The translation is applied after the pose, so it moves along the object's own Z
            // axis. Example: a displacement of 0.02 shifts every rigid part 0.02 units along the
            // model's Z.
            queued.modelView.translate(0, 0, displacement);
            enqueue(queued);
        }
    }

    /**
     * During a bake, the builder writes straight into liveSink. Without a shader pack, and when
     * the queue either takes draws or does not apply, the cached buffers are drawn at once or
     * queued. Otherwise the buffers are queued when possible, and the recorded stream is replayed
     * when not.
     */
    public void render(Object key, int light, PoseStack poseStack, GeometrySink liveSink,
            BiConsumer<PoseStack, GeometrySink> builder) {
        if (mustBuildLive()) {
            builder.accept(poseStack, liveSink);
            return;
        }
        // Without a shader pack this branch is taken in two cases: when the sink is not
        // level-queued (mayDefer is false, so the buffers are drawn now) and when its queue takes
        // draws (so they are queued).
        if (!IrisCompat.isShaderPackInUse() && !replaysUnqueued(liveSink)) {
            // NaN displacement tells drawBuffers to apply no offset.
            drawBuffers(cached(key, light, Form.BUFFERS, builder), poseStack.last(), Float.NaN, mayDefer(liveSink));
            return;
        }
        // Only reached with a shader pack or with a queue that refuses draws. A pack with an open
        // queue still queues the buffers. Every other case replays, which needs its own RECORDED
        // bake under the same key.
        if (mayDefer(liveSink))
            defer(cached(key, light, Form.BUFFERS, builder), poseStack.last(), 1, 1, 1, BlendLayer.UNDER);
        else replay(cached(key, light, Form.RECORDED, builder), poseStack.last(), liveSink);
    }

    /**
     * Same, for blended geometry drawn in the given layer.
     */
    public void renderBlended(BlendLayer layer, Object key, int light, PoseStack poseStack, GeometrySink liveSink,
            BiConsumer<PoseStack, GeometrySink> builder) {
        // Delegates with a white tint, which tinted() passes through without wrapping the sink.
        renderBlended(layer, key, light, 1, 1, 1, poseStack, liveSink, builder);
    }

    /**
     * {@code renderBlended} with every vertex color multiplied by (tintR, tintG, tintB).
     */
    public void renderBlended(BlendLayer layer, Object key, int light, float tintR, float tintG, float tintB,
            PoseStack poseStack, GeometrySink liveSink, BiConsumer<PoseStack, GeometrySink> builder) {
        if (mustBuildLive()) {
            // The tint is applied as the vertices flow into the baking sink, so a nested blended
            // render is baked already tinted.
            builder.accept(poseStack, tinted(liveSink, tintR, tintG, tintB));
            return;
        }
        // A sink that drops blended geometry gets nothing, and no bake is made for it.
        if (liveSink.dropsBlended()) return;
        // While a shader pack is active, blended geometry is always replayed, even when the queue
        // would take it.
        if (mayDefer(liveSink) && !packReplaysBlended())
            defer(cached(key, light, Form.BUFFERS, builder), poseStack.last(), tintR, tintG, tintB, layer);
        else replay(cached(key, light, Form.RECORDED, builder),
                poseStack.last(), tinted(liveSink, tintR, tintG, tintB));
    }

    private static boolean packReplaysBlended() {
        return IrisCompat.isShaderPackInUse();
    }

    private static GeometrySink tinted(GeometrySink sink, float r, float g, float b) {
        // An exact white tint returns the sink itself, so untinted calls allocate no wrapper.
        if (r == 1 && g == 1 && b == 1) return sink;
        return new GeometrySink() {
            @Override
            public boolean levelQueued() {
                return sink.levelQueued();
            }

            @Override
            public boolean dropsBlended() {
                return sink.dropsBlended();
            }

            @Override
            public void emit(RenderType type, Emitter body) {
                // Only streamed geometry is tinted; block models pass through unchanged.
                sink.emit(type, (pose, consumer) -> body.accept(pose, new Tint(consumer, r, g, b)));
            }

            @Override
            public void emitBlockModel(RenderType type, BlockState state, int light, int overlay) {
                sink.emitBlockModel(type, state, light, overlay);
            }
        };
    }

    /**
     * Every call is forwarded to the delegate and only color is scaled. Returning this rather than
     * the delegate keeps chained calls going through the tint.
     */
    private record Tint(VertexConsumer delegate, float r, float g, float b) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Each channel is scaled and rounded, while alpha is passed through unscaled. Example:
            // red 201 with r = 0.5 gives 100.5, which rounds to 101.
            delegate.setColor(
                    Math.round(red * r), Math.round(green * g), Math.round(blue * b), alpha);
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            // The ARGB int is unpacked with red in bits 16–23, green in 8–15 and blue in 0–7. The
            // unsigned shift keeps alpha between 0 and 255. Example: 0x80FF0000 becomes (255, 0,
            // 0, 128).
            return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            delegate.setLineWidth(width);
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            delegate.setUv3(u, v);
            return this;
        }
    }

    /**
     * One queued draw; instances are pooled across frames.
     */
    private static final class Pending {
        private RenderType type;
        private RetainedMesh buffer;
        private final Matrix4f modelView = new Matrix4f();
        private final Matrix3f normal = new Matrix3f();
        private final Vector3f offset = new Vector3f();
        private float r = 1.0F;
        private float g = 1.0F;
        private float b = 1.0F;
        /**
         * Set only for lifted deforming quads. When one is set, meshOf draws from it instead of
         * buffer.
         */
        private DisplacementPass.Source deformSource;
        /**
         * Without a source, batch applies this as a Z offset; with a source it was used to pick
         * slot.
         */
        private float displacement;
        /**
         * Index of the displaced copy to draw, obtained from slotFor when the draw was queued.
         */
        private int slot;
        /**
         * Ordering key for opaque draws, derived from the normal matrix when the entry is filled.
         */
        private int turn;
        /**
         * Only read when blended draws are ordered.
         */
        private BlendLayer layer = BlendLayer.UNDER;

        Matrix4f modelView() {
            return modelView;
        }

        Matrix3f normal() {
            return normal;
        }

        float r() {
            return r;
        }

        float g() {
            return g;
        }

        float b() {
            return b;
        }

        DisplacementPass.Source deformSource() {
            return deformSource;
        }

        float displacement() {
            return displacement;
        }

        int slot() {
            return slot;
        }

        RenderType type() {
            return type;
        }

        RetainedMesh buffer() {
            return buffer;
        }
    }

    /**
     * The pool is used last-in first-out, and it holds as many entries as were ever queued at one
     * time.
     */
    private static final ArrayDeque<Pending> PENDING_POOL = new ArrayDeque<>();

    private static Pending pending(RenderType type, RetainedMesh buffer, PoseStack.Pose pose, float r, float g, float b) {
        // Every field is rewritten here, so no value left from an earlier use carries over into a
        // reused entry.
        Pending entry = PENDING_POOL.pollLast();
        if (entry == null) entry = new Pending();
        entry.type = type;
        entry.buffer = buffer;
        // The global model-view stack is combined with the pose now, so the draw keeps the camera
        // transform from the moment it was queued.
        entry.modelView.set(RenderSystem.getModelViewStack()).mul(pose.pose());
        entry.normal.set(pose.normal());
        // turn reads only the normal matrix, which the line above has just set.
        entry.turn = turnOf(entry);
        entry.r = r;
        entry.g = g;
        entry.b = b;
        entry.deformSource = null;
        entry.displacement = 0;
        entry.slot = 0;
        entry.layer = BlendLayer.UNDER;
        return entry;
    }

    private static void recycle(List<Pending> queue) {
        for (Pending entry : queue) release(entry);
        queue.clear();
    }

    private static void release(Pending entry) {
        // References are dropped so that pooled entries do not keep meshes or sources reachable.
        entry.type = null;
        entry.buffer = null;
        entry.deformSource = null;
        PENDING_POOL.add(entry);
    }

    private static final List<Pending> DEFERRED = new ArrayList<>();
    private static final List<DisplacementPass.Source> FEEDBACK_SOURCES = new ArrayList<>();
    private static final List<Pending> OPAQUE_DEFERRED = new ArrayList<>();

    /**
     * One pass's deferred draws, the deform sources they use, and the rule deciding what happens
     * to draws still queued at the end of a frame.
     */
    private static final class DrawQueue {
        private final List<Pending> opaque;
        private final List<Pending> blended;
        private final List<DisplacementPass.Source> feedback;
        private final FlushRule rule;
        private final String skipped;
        private final String givenUp;
        /**
         * Once set, it stays set for the life of the queue, because clear() does not reset it, so
         * the skip notice logs at most once.
         */
        private boolean skipLogged;

        DrawQueue(List<Pending> opaque, List<Pending> blended, List<DisplacementPass.Source> feedback,
                boolean carryLate, String skipped, String givenUp) {
            this.opaque = opaque;
            this.blended = blended;
            this.feedback = feedback;
            // carryLate is true for LEVEL and false for SHADOW. It decides whether the rule may
            // carry late draws into the next frame.
            this.rule = new FlushRule(carryLate);
            this.skipped = skipped;
            this.givenUp = givenUp;
        }

        List<Pending> opaque() {
            return opaque;
        }

        List<Pending> blended() {
            return blended;
        }

        List<DisplacementPass.Source> feedback() {
            return feedback;
        }

        boolean isEmpty() {
            return opaque.isEmpty() && blended.isEmpty();
        }

        /**
         * Returns both lists' entries to the pool and resets the rule, as if nothing had been
         * queued.
         */
        void clear() {
            recycle(opaque);
            recycle(blended);
            feedback.clear();
            rule.reset();
        }

        void endFrame() {
            // The rule is told whether draws are still waiting, and its verdict decides their
            // fate. CARRY keeps the rigid draws for the next flush, SKIP and GIVEN_UP drop them
            // and log, MISSED drops them silently, and any other verdict leaves the queue
            // untouched.
            switch (rule.endFrame(!isEmpty())) {
                case CARRY -> {
                    keepRigid(opaque);
                    keepRigid(blended);
                }
                case SKIP -> {
                    dropDraws();
                    if (!skipLogged) {
                        skipLogged = true;
                        LOGGER.info(skipped);
                    }
                }
                case MISSED -> dropDraws();
                case GIVEN_UP -> {
                    dropDraws();
                    // Logged every time the rule gives up, unlike the skip notice.
                    LOGGER.info(givenUp);
                }
                default -> { }
            }
        }

        private void dropDraws() {
            recycle(opaque);
            recycle(blended);
        }

        // Only draws without a deform source are carried into the next frame.
        private static void keepRigid(List<Pending> queue) {
            // Compacts the list in place and keeps order. Example: [rigid A, deformed B, rigid C]
            // becomes [A, C], with B returned to the pool.
            int kept = 0;
            int n = queue.size();
            for (int i = 0; i < n; i++) {
                Pending pending = queue.get(i);
                if (pending.deformSource() != null) release(pending);
                else queue.set(kept++, pending);
            }
            // Removes the stale tail left after compaction.
            queue.subList(kept, queue.size()).clear();
        }
    }

    /**
     * The level queue can carry late rigid draws over to the next frame.
     */
    private static final DrawQueue LEVEL = new DrawQueue(OPAQUE_DEFERRED, DEFERRED, FEEDBACK_SOURCES, true,
            "Soundstage: a speaker's part arrived after the level had drawn its block entities and was skipped",
            "Soundstage: the level stopped reaching the point where speakers draw their cached geometry, so "
                    + "they are drawn another way for this world");

    /**
     * The shadow queue has lists of its own and never carries draws over.
     */
    private static final DrawQueue SHADOW = new DrawQueue(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
            false,
            "Soundstage: a speaker's shadow arrived after the shadow pass had drawn and was skipped",
            "Soundstage: this Iris did not draw the speakers' shadows from their cached geometry, so "
                    + "they are drawn the slower way for this world");

    /**
     * Shared output of inOrder, valid only until the next call.
     */
    private static final List<Pending> ORDERED = new ArrayList<>();

    private static final DrawOrder DRAW_ORDER = new DrawOrder();

    /**
     * Keys are compared by identity. Indices are handed out on first sight and never removed, even
     * by invalidateAll, so each type keeps its index for the program's life.
     */
    private static final Map<RenderType, Integer> TYPE_INDEX = new IdentityHashMap<>();

    private static int typeIndex(RenderType type) {
        Integer index = TYPE_INDEX.get(type);
        if (index == null) {
            // The next index is the map's size, so indices run 0, 1, 2 in the order types are
            // first seen.
            index = TYPE_INDEX.size();
            TYPE_INDEX.put(type, index);
        }
        return index;
    }

    private static int turnOf(Pending pending) {
        Matrix3f n = pending.normal();
        return DrawOrder.turn(n.m00(), n.m01(), n.m02(), n.m10(), n.m11(), n.m12(), n.m20(), n.m21(), n.m22());
    }

    // Sorts a queue by blend layer (blended only), batch and turn (opaque only).
    private static List<Pending> inOrder(List<Pending> queue, boolean blended) {
        // Each draw's keys are its layer ordinal (blended only), its batch index, and its turn
        // (opaque only). place returns queue positions in drawing order.
        DRAW_ORDER.begin();
        for (Pending pending : queue)
            DRAW_ORDER.add(blended ? pending.layer.ordinal() : 0, batchIndex(pending), blended ? 0 : pending.turn);
        int[] placed = DRAW_ORDER.place();
        ORDERED.clear();
        int n = DRAW_ORDER.count();
        // Copies draws into ORDERED in that order. The queue itself is left unchanged, and flush
        // recycles it afterwards.
        for (int i = 0; i < n; i++) ORDERED.add(queue.get(placed[i]));
        return ORDERED;
    }

    // The render type plus whether the draw leaves the batch.
    private static int batchIndex(Pending pending) {
        // The type index is doubled and a bit is added for drawn-apart draws, so those sort beside
        // the type's batched draws but in a run of their own. Example: type index 3 gives 6 for
        // batched draws and 7 for apart ones.
        return typeIndex(pending.type()) * 2 + (drawnApart(pending) ? 1 : 0);
    }

    private static boolean drawnApart(Pending pending) {
        return false;
    }

    private static final List<RetainedMesh.Entry> BATCH = new ArrayList<>();

    /**
     * Filled alongside BATCH; TURN_STEP reads it by the same index as the entry being drawn.
     */
    private static final List<Pending> BATCH_DRAWS = new ArrayList<>();

    /**
     * The level pool is keyed by turn, while the shadow and glow pools are keyed by position.
     * endFrame settles all three.
     */
    private static final TurnPool<RetainedMesh.Entry> LEVEL_ENTRIES = TurnPool.byTurn(RetainedMesh.Entry::new);
    private static final TurnPool<RetainedMesh.Entry> SHADOW_ENTRIES = TurnPool.byPosition(RetainedMesh.Entry::new);
    private static final TurnPool<RetainedMesh.Entry> GLOW_ENTRIES = TurnPool.byPosition(RetainedMesh.Entry::new);

    // Scratch for a draw's normal matrix, used to pick its pooled entry.
    private static final float[] TURN = new float[9];

    private static TurnPool<RetainedMesh.Entry> entriesFor(Pending pending,
            TurnPool<RetainedMesh.Entry> entries) {
        // Glow draws in the level pass take their entries from a pool of their own.
        return entries == LEVEL_ENTRIES && SoundstageRenderTypes.glow(pending.type()) ? GLOW_ENTRIES : entries;
    }

    /**
     * drawBatch calls this with an entry index when the batch is turned, and it hands that draw's
     * model-view and normal matrices to IrisCompat.
     */
    private static final IntConsumer TURN_STEP = i -> {
        Pending pending = BATCH_DRAWS.get(i);
        IrisCompat.turnEntry(pending.modelView(), pending.normal());
    };

    /**
     * Makes every flush draw the blended list right after the opaque one, and recycle both.
     */
    private static final boolean BLENDED_WITH_OPAQUE = true;

    /**
     * Makes the displacement-program notice log only once.
     */
    private static boolean loggedDisplacedOnGpu;

    /**
     * Draws the ordered queue, one batch per run of draws sharing a render type.
     */
    private static void drawInBatches(List<Pending> draws, boolean turned, TurnPool<RetainedMesh.Entry> entries) {
        // head is the first draw of the run being gathered; the final flush draws the last run.
        Pending head = null;
        for (Pending pending : draws) head = batch(pending, head, turned, entries);
        flushBatch(head, turned);
    }

    /**
     * Draws the entries gathered so far and empties the batch.
     */
    private static void flushBatch(Pending head, boolean turned) {
        if (head == null) return;
        // The retained variant of the head's type is used for the whole batch, since every draw in
        // a run shares that type.
        RenderType type = SoundstageRenderTypes.retained(head.type());
        try {
            if (turned) IrisCompat.beginBatch(type);
            try {
                // The inner finally pairs endBatch with beginBatch even if drawing throws. The
                // outer finally empties the scratch lists in every case, so the next batch starts
                // empty.
                RetainedMesh.drawBatch(type, BATCH, turned ? TURN_STEP : null);
            } finally {
                if (turned) IrisCompat.endBatch();
            }
        } finally {
            BATCH.clear();
            BATCH_DRAWS.clear();
        }
    }

    // Adds a draw to the current batch, flushing first when its render type differs from the
    // batch head's. Draws whose deform source has closed, or that have no mesh, are skipped.
    private static Pending batch(Pending pending, Pending head, boolean turned,
            TurnPool<RetainedMesh.Entry> entries) {
        DisplacementPass.Source source = pending.deformSource();
        // A closed source is skipped without touching head, so the current run continues.
        if (source != null && source.isClosed()) return head;
        boolean apart = drawnApart(pending);
        RetainedMesh mesh = apart ? null : meshOf(pending);
        if (!apart && mesh == null) return head;
        // A new run starts when the type changes, compared by identity, or when apartness changes.
        if (head == null || head.type() != pending.type() || drawnApart(head) != apart) {
            flushBatch(head, turned);
            head = pending;
        }
        if (!apart) {
            // A rigid draw carries its Z push as an offset vector. A deformed draw gets none,
            // since its source's mesh already holds the motion.
            Vector3f offset = source == null && pending.displacement() != 0
                    ? pending.offset.set(0, 0, pending.displacement()) : null;
            // The copy index is the slot only when the source holds displaced copies; otherwise
            // copy 0 of the rest mesh is drawn.
            int copy = source != null && source.displaced() ? pending.slot() : 0;
            // The normal matrix, written into TURN, selects the pooled entry.
            RetainedMesh.Entry entry = entriesFor(pending, entries).take(pending.normal().get(TURN));
            BATCH.add(entry.set(mesh, pending.modelView(), pending.r(), pending.g(), pending.b(), 1,
                    offset, copy, pending.normal()));
        }
        BATCH_DRAWS.add(pending);
        return head;
    }

    private static RetainedMesh meshOf(Pending pending) {
        DisplacementPass.Source source = pending.deformSource();
        // A displaced source draws from its copies mesh, and any other source from its rest mesh.
        // The draw's own buffer is used only when there is no source.
        if (source != null) return source.displaced() ? source.copies() : source.rest;
        return pending.buffer();
    }

    /**
     * Draws the level queue.
     */
    public static void flushDeferred() {
        flush(LEVEL);
    }

    /**
     * Draws the shadow queue.
     */
    public static void flushShadowPass() {
        flush(SHADOW);
    }

    private static void flush(DrawQueue queue) {
        // The flush is recorded before the emptiness check, so the rule sees every flush, whether
        // or not anything is queued.
        queue.rule.flushed();
        boolean blended = BLENDED_WITH_OPAQUE;
        // When there is nothing to draw, the method returns before changing the phase or
        // displacing any sources.
        if (queue.opaque().isEmpty() && (!blended || queue.blended().isEmpty())) return;
        Object previousPhase = IrisCompat.enterBlockEntityPhase();
        boolean shadow = queue == SHADOW;
        TurnPool<RetainedMesh.Entry> entries = shadow ? SHADOW_ENTRIES : LEVEL_ENTRIES;
        try {
            // Every source used by queued draws is displaced once, before any draw in this pass.
            if (!queue.feedback().isEmpty()) DisplacementPass.displaceAll(queue.feedback());
            // The result decides whether batches are wrapped in beginBatch and endBatch and use
            // TURN_STEP.
            boolean turned = IrisCompat.beginTurns(shadow);
            drawInBatches(inOrder(queue.opaque(), false), turned, entries);
            if (blended) drawInBatches(inOrder(queue.blended(), true), turned, entries);
        } finally {
            // Scratch lists are emptied and both queues recycled even if drawing throws, so the
            // queue is left empty and the previous phase is restored.
            BATCH.clear();
            BATCH_DRAWS.clear();
            ORDERED.clear();
            recycle(queue.opaque());
            IrisCompat.restorePhase(previousPhase);
            if (blended) recycle(queue.blended());
        }
    }

    /**
     * Renders with the model's deforming parts pushed along Z by {@code displacement}: by the
     * displacement program when it is ready, otherwise by splitting off the deforming quads, or
     * by replaying the recorded stream with the motion applied on the CPU.
     */
    public void renderDisplaced(Object key, int light, float displacement, PoseStack poseStack,
            GeometrySink liveSink, BiConsumer<PoseStack, GeometrySink> restBuilder,
            BiConsumer<PoseStack, GeometrySink> liveBuilder) {
        if (mustBuildLive()) {
            liveBuilder.accept(poseStack, liveSink);
            return;
        }
        // On the GPU path the displacement travels into drawBuffers as a Z offset, and the buffers
        // are drawn now or queued.
        if (!mustReplay(liveSink) && SoundstageRenderTypes.spiderShaderReady()) {
            Baked baked = cached(key, light, Form.BUFFERS, restBuilder);
            if (!loggedDisplacedOnGpu) {
                loggedDisplacedOnGpu = true;
                LOGGER.info("Soundstage: driver suspension drawn by the displacement program");
            }
            drawBuffers(baked, poseStack.last(), displacement, mayDefer(liveSink));
            return;
        }
        if (mayDefer(liveSink)) {
            Baked baked = cached(key, light, Form.SPLIT, restBuilder);
            // moves is false when no displacement pass is usable or when a source failed or
            // closed. In that case nothing moves: the rigid buffers get a displacement of 0 as
            // well.
            boolean moves = deformReady(baked);
            deferTranslated(baked, poseStack.last(), moves ? displacement : 0);
            if (moves) {
                deferDeformed(baked, poseStack.last(), displacement);
            } else {
                // Without a deform source the lifted quads are drawn at rest.
                deferRest(baked, poseStack.last());
            }
        } else {
            // The recorded stream is replayed with the motion applied to each vertex on the CPU.
            replay(cached(key, light, Form.RECORDED, restBuilder), poseStack.last(), liveSink, displacement);
        }
    }

    // Makes sure every render type with lifted quads has an open deform source, creating the
    // missing ones.
    private static boolean deformReady(Baked baked) {
        if (!DisplacementPass.isUsable()) return false;
        for (Map.Entry<RenderType, List<Vertex>> entry : baked.lifted.entrySet()) {
            List<Vertex> vertices = entry.getValue();
            if (vertices.isEmpty()) continue;
            // A type that failed once keeps the whole object from moving for as long as this bake
            // lives.
            if (baked.noDeformSource.contains(entry.getKey())) return false;
            DisplacementPass.Source source = baked.deformSources.get(entry.getKey());
            if (source == null) {
                // The source is built in the undisplaced type's vertex format, the same type the
                // deformed draws are queued under.
                source = uploadDeformSource(SoundstageRenderTypes.undisplaced(entry.getKey()), vertices);
                if (source == null) {
                    baked.noDeformSource.add(entry.getKey());
                    return false;
                }
                baked.deformSources.put(entry.getKey(), source);
                // The cache reweighs the bake because the new source now counts in bytes().
                MeshCache.reweigh(baked);
            }
            // A closed source stays in the map, but the object is not drawn as moving while it is
            // closed.
            if (source.isClosed()) return false;
        }
        return true;
    }

    private static void deferDeformed(Baked baked, PoseStack.Pose pose, float displacement) {
        for (Map.Entry<RenderType, List<Vertex>> entry : baked.lifted.entrySet()) {
            if (entry.getValue().isEmpty()) continue;
            RenderType type = SoundstageRenderTypes.undisplaced(entry.getKey());
            // deformReady has just returned true, so every non-empty lifted type has an open
            // source here.
            DisplacementPass.Source source = baked.deformSources.get(entry.getKey());
            // No buffer is given; meshOf takes the mesh from the source.
            Pending queued = pending(type, null, pose, 1, 1, 1);
            queued.deformSource = source;
            queued.displacement = displacement;
            // Taking a slot may grow the source; the cache then reweighs the mesh.
            long held = source.bytes();
            queued.slot = source.slotFor(displacement);
            if (source.bytes() != held) MeshCache.reweigh(baked);
            enqueue(queued);
        }
    }

    private static void deferRest(Baked baked, PoseStack.Pose pose) {
        for (Map.Entry<RenderType, List<Vertex>> entry : baked.lifted.entrySet()) {
            List<Vertex> vertices = entry.getValue();
            if (vertices.isEmpty()) continue;
            RenderType type = SoundstageRenderTypes.undisplaced(entry.getKey());
            RetainedMesh rest = baked.restDeforming.get(entry.getKey());
            if (rest == null) {
                rest = uploadRest(type, vertices);
                // When nothing can be uploaded, the type is skipped for this call and tried again
                // on the next one, since no null is stored.
                if (rest == null) continue;
                baked.restDeforming.put(entry.getKey(), rest);
                MeshCache.reweigh(baked);
            }
            enqueue(pending(type, rest, pose, 1, 1, 1));
        }
    }

    private static RetainedMesh uploadRest(RenderType type, List<Vertex> vertices) {
        return uploadRest(type, vertices, "soundstage rest suspension", 1);
    }

    private static RetainedMesh uploadRest(RenderType type, List<Vertex> vertices, String label, int copies) {
        // The builder's memory is released on return, whether the upload succeeds or throws.
        try (BakeBuilder bake = new BakeBuilder(type)) {
            VertexConsumer builder = bake.consumer();
            for (Vertex v : vertices) {
                builder
                        .addVertex(v.x, v.y, v.z)
                        .setColor(v.r, v.g, v.b, v.a)
                        .setUv(v.u, v.vCoord)
                        .setUv1(NoOverlay.U, NoOverlay.V)
                        .setUv2(v.lightU, v.lightV)
                        .setNormal(v.nx, v.ny, v.nz);
            }
            MeshData mesh = bake.build();
            // Null when the list produced no mesh.
            return mesh == null
                    ? null
                    : RetainedMesh.upload(label, mesh, copies);
        }
    }

    /**
     * Example: overlay U 128 with code 5 gives a weight of about 0.502, while code 1200 gives
     * weight 0 whatever U holds.
     */
    private static DisplacementPass.Source uploadDeformSource(RenderType type, List<Vertex> vertices) {
        // Each vertex's overlay V is its code and overlay U its weight; codes of 1000 and up
        // carry no weight.
        float[] weights = new float[vertices.size()];
        int[] codes = new int[vertices.size()];
        for (int i = 0; i < weights.length; i++) {
            Vertex v = vertices.get(i);
            codes[i] = v.overlayV;
            weights[i] = v.overlayV >= 1000 ? 0 : v.overlayU / 255f;
        }
        VertexFormat format = type.format();
        // Byte offsets of position and normal within one vertex; the normal offset is -1 when the
        // format has no normal.
        int positionOffset = format.getElement("Position").offset();
        VertexFormatElement normalElement = format.getElement("Normal");
        int normalOffset = normalElement != null ? normalElement.offset() : -1;
        try {
            return DisplacementPass.create(
                    copies -> {
                        RetainedMesh mesh = uploadRest(type, vertices,
                                copies == 1 ? "soundstage rest suspension"
                                        : "soundstage displaced suspension",
                                copies);
                        if (mesh == null) {
                            // If thrown while create runs, this is caught below along with any
                            // other failure, and the result becomes a null source.
                            throw new IllegalStateException("no deforming vertices to upload");
                        }
                        return mesh;
                    },
                    weights, codes, format.getVertexSize(), positionOffset, normalOffset);
        } catch (Throwable t) {
            LOGGER.warn("Soundstage: could not hand a suspension to the displacement pass; it is drawn at rest", t);
            return null;
        }
    }

    /**
     * NaN displacement means no offset. Deferred draws keep the displacement as a plain number
     * that batch turns into an offset, while immediate draws use the retained type and pass the
     * offset vector now.
     */
    void drawBuffers(Baked baked, PoseStack.Pose pose, float displacement, boolean deferred) {
        Matrix4f modelView = DRAW_MATRIX.set(RenderSystem.getModelViewMatrixCopy()).mul(pose.pose());
        Vector3f offset = Float.isNaN(displacement) ? null : DISPLACEMENT.set(0, 0, displacement);
        for (Map.Entry<RenderType, RetainedMesh> entry : baked.buffers.entrySet()) {
            RenderType type = entry.getKey();
            if (deferred) {
                Pending queued = pending(type, entry.getValue(), pose, 1, 1, 1);
                // 0 makes batch apply no offset.
                queued.displacement = offset == null ? 0 : offset.z;
                enqueue(queued);
                continue;
            }
            entry.getValue().draw(SoundstageRenderTypes.retained(type), modelView, 1, 1, 1, 1, offset, 0, pose.normal());
        }
    }

    // Replays the recorded stream into the live sink.
    private void replay(Baked baked, PoseStack.Pose pose, GeometrySink liveSink) {
        // NaN marks the replay as not displaced.
        replay(baked, pose, liveSink, Float.NaN);
    }

    private void replay(Baked baked, PoseStack.Pose pose, GeometrySink liveSink, float displacement) {
        boolean displaced = !Float.isNaN(displacement);
        for (Map.Entry<RenderType, List<Vertex>> entry : baked.recorded.entrySet()) {
            List<Vertex> vertices = entry.getValue();
            if (vertices.isEmpty()) continue;
            // Displaced replays use the undisplaced type, since the motion is already in the
            // emitted positions.
            RenderType type = displaced
                    ? SoundstageRenderTypes.undisplaced(entry.getKey())
                    : entry.getKey();
            // Shadow state is captured when the stream is emitted, and chooses which kind of
            // motion Replay applies.
            liveSink.emit(type, new Replay(vertices, displaced, displacement, IrisCompat.isRenderingShadows()));
        }
    }

    // Applies the driver motion on the CPU for replayed streams.
    private static final WooferKinematics.Deformer DEFORMER = new WooferKinematics.Deformer();
    /**
     * Output of DEFORMER.apply: x, y and z, followed by nx, ny and nz.
     */
    private static final float[] MOVED = new float[6];

    /**
     * Emits a recorded stream; when displaced, shadows only push vertices along Z by their
     * weight, otherwise the full deformation is applied to position and normal.
     */
    private record Replay(List<Vertex> vertices, boolean displaced, float displacement, boolean shadow)
            implements GeometrySink.Emitter {
        @Override
        public void accept(PoseStack.Pose emitPose, VertexConsumer consumer) {
            // The displacement is set once per emit, before the loop, so every vertex uses the
            // same value.
            if (displaced) DEFORMER.set(displacement);
            float[] moved = MOVED;
            float lastNx = Float.NaN, lastNy = Float.NaN, lastNz = Float.NaN;
            for (int i = 0, n = vertices.size(); i < n; i++) {
                Vertex v = vertices.get(i);
                float x = v.x, y = v.y, z = v.z;
                float nx = v.nx, ny = v.ny, nz = v.nz;
                // In shadows the push is the weight times the displacement. Example: weight 255
                // with displacement 0.1 moves z by 0.1, and weight 0 leaves it where it is.
                if (displaced && shadow) z += v.overlayU / 255f * displacement;
                else if (displaced) {
                    DEFORMER.apply(x, y, z, nx, ny, nz, v.overlayU, v.overlayV, moved);
                    x = moved[0]; y = moved[1]; z = moved[2];
                    nx = moved[3]; ny = moved[4]; nz = moved[5];
                }
                // Displaced replays write the neutral overlay because the overlay slot held deform
                // data; undisplaced replays pass the recorded overlay through.
                consumer
                        .addVertex(emitPose.pose(), x, y, z)
                        .setColor(v.r, v.g, v.b, v.a)
                        .setUv(v.u, v.vCoord)
                        .setUv1(displaced ? NoOverlay.U : v.overlayU, displaced ? NoOverlay.V : v.overlayV)
                        .setUv2(v.lightU, v.lightV);
                // The transformed normal is reused while consecutive vertices share a normal.
                if (nx != lastNx || ny != lastNy || nz != lastNz) {
                    emitPose.transformNormal(nx, ny, nz, REPLAY_NORMAL);
                    lastNx = nx;
                    lastNy = ny;
                    lastNz = nz;
                }
                // When the normal repeats, REPLAY_NORMAL still holds the previous transform. The
                // NaN starting values force a transform for the first vertex.
                consumer.setNormal(REPLAY_NORMAL.x(), REPLAY_NORMAL.y(), REPLAY_NORMAL.z());
            }
        }
    }

    /**
     * Only used to number bakes in the debug log.
     */
    private static long bakeCount;

    // Overlay U of a vertex that does not deform.
    private static final int RIGID_WEIGHT = 255;

    /**
     * Runs the builder once against a fresh PoseStack, so geometry is baked in object space and
     * the caller's pose is applied at draw time. A RECORDED bake keeps vertices on the heap; the
     * other forms upload one mesh per render type.
     */
    Baked bake(BiConsumer<PoseStack, GeometrySink> builder, Form form) {
        bakeCount++;
        Baked baked = new Baked();
        PoseStack scratch = new PoseStack();
        if (form == Form.RECORDED) {
            GeometrySink recordingSink = new GeometrySink() {
                @Override
                public void emit(RenderType type, Emitter body) {
                    body.accept(
                            scratch.last(),
                            new Recorder(baked.recorded.computeIfAbsent(type, ignored -> new ArrayList<>())));
                }

                @Override
                public void emitBlockModel(RenderType type, BlockState state, int light, int overlay) {
                    // Block models cannot be captured, so a builder that emits one fails the bake.
                    throw new UnsupportedOperationException(
                            "Baked block models are not cached static geometry.");
                }
            };

            // baking is raised for the builder's run so that nested renders write into this sink.
            // The finally lowers it again even if the builder throws.
            baking++;
            try {
                builder.accept(scratch, recordingSink);
            } finally {
                baking--;
            }
            return baked;
        }
        Map<RenderType, BakeBuilder> active = new LinkedHashMap<>();
        try {
            GeometrySink bakingSink = new GeometrySink() {
                @Override
                public void emit(RenderType type, Emitter body) {
                    // One builder per type, created on the first emit and reused on later ones.
                    VertexConsumer buffer = active
                            .computeIfAbsent(type, BakeBuilder::new)
                            .consumer();
                    if (form == Form.SPLIT) {
                        // A new splitter is made for each emit, and finish drops any partial quad
                        // at its end, so no quad spans two emits.
                        QuadSplitter splitter =
                                new QuadSplitter(
                                        buffer,
                                        baked.lifted.computeIfAbsent(type, ignored -> new ArrayList<>()));
                        body.accept(scratch.last(), splitter);
                        splitter.finish();
                    } else {
                        body.accept(scratch.last(), buffer);
                    }
                }

                @Override
                public void emitBlockModel(RenderType type, BlockState state, int light, int overlay) {
                    throw new UnsupportedOperationException(
                            "Baked block models are not cached static geometry.");
                }
            };

            baking++;
            try {
                builder.accept(scratch, bakingSink);
            } finally {
                baking--;
            }

            for (Map.Entry<RenderType, BakeBuilder> entry : active.entrySet()) {
                MeshData mesh = entry.getValue().build();
                // A builder that received no vertices yields no mesh and leaves no entry.
                if (mesh == null) continue;
                baked.buffers.put(entry.getKey(), RetainedMesh.upload("soundstage static mesh", mesh));
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "StaticMesh bake {} split across {} render types: {}",
                        bakeCount,
                        baked.buffers.size(),
                        baked.buffers.keySet());
            }
        } finally {
            // All builders' memory is released, whether the bake succeeds or throws.
            active.values().forEach(BakeBuilder::close);
        }
        return baked;
    }

    /**
     * A mutable copy of one vertex, kept for replay, lifted quads and uploads. Color defaults to
     * opaque white when the stream sets none.
     */
    private static final class Vertex {
        float x, y, z;
        int r = 255, g = 255, b = 255, a = 255;
        float u, vCoord;

        // Overlay U carries the deform weight, overlay V the deform code.
        int overlayU, overlayV;
        int lightU, lightV;
        float nx, ny, nz;
    }

    /**
     * Splits a baked stream into quads: rigid quads go on into the buffer, quads with any
     * deforming vertex are lifted whole into the lifted list.
     */
    private static final class QuadSplitter implements VertexConsumer {
        private final VertexConsumer buffer;
        private final List<Vertex> lifted;

        QuadSplitter(VertexConsumer buffer, List<Vertex> lifted) {
            this.buffer = buffer;
            this.lifted = lifted;
        }

        /**
         * Holds the vertices of the quad being gathered; held counts how many are filled.
         */
        private final Vertex[] quad = new Vertex[4];
        private int held;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A full quad is flushed only when a fifth vertex starts, because the fourth vertex's
            // attributes arrive after its addVertex.
            if (held == 4) flush();
            Vertex vertex = new Vertex();
            vertex.x = x;
            vertex.y = y;
            vertex.z = z;
            quad[held++] = vertex;
            return this;
        }

        private Vertex current() {
            return quad[held - 1];
        }

        // An incomplete trailing quad is dropped.
        void finish() {
            if (held == 4) flush();
        }

        private void flush() {
            held = 0;
            boolean rigid = true;
            for (Vertex v : quad) {
                // A quad is rigid only when all four vertices have weight 255 and code 0. A single
                // deforming vertex lifts the whole quad, so it stays intact.
                if (v.overlayU != RIGID_WEIGHT || v.overlayV != 0) {
                    rigid = false;
                    break;
                }
            }
            if (!rigid) {
                // The lifted list shares these Vertex objects, but addVertex fills the array with
                // new objects, so lifted vertices are never overwritten.
                Collections.addAll(lifted, quad);
                return;
            }
            // Rigid quads go on into the buffer with the neutral overlay, since their overlay slot
            // held deform data.
            for (Vertex v : quad)
                buffer.addVertex(v.x, v.y, v.z)
                        .setColor(v.r, v.g, v.b, v.a)
                        .setUv(v.u, v.vCoord)
                        .setUv1(NoOverlay.U, NoOverlay.V)
                        .setUv2(v.lightU, v.lightV)
                        .setNormal(v.nx, v.ny, v.nz);
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            Vertex v = current();
            v.r = r;
            v.g = g;
            v.b = b;
            v.a = a;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current().u = u;
            current().vCoord = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            current().overlayU = u;
            current().overlayV = v;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            current().lightU = u;
            current().lightV = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            current().nx = x;
            current().ny = y;
            current().nz = z;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            // Line width and the third UV set are not kept, so they never reach the buffer.
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            return this;
        }
    }

    /**
     * Records a vertex stream for the replay paths.
     */
    private static final class Recorder implements VertexConsumer {
        /**
         * Keeps every vertex as it arrives, including a partial last quad, unlike QuadSplitter.
         */
        private final List<Vertex> vertices;
        private Vertex current;

        @Override
        public VertexConsumer setColor(int argb) {
            return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            // Line width and the third UV set are not recorded, so replay never emits them.
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            return this;
        }

        Recorder(List<Vertex> vertices) {
            this.vertices = vertices;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Each addVertex starts a new Vertex, and the attribute setters that follow write into
            // it.
            current = new Vertex();
            current.x = x;
            current.y = y;
            current.z = z;
            vertices.add(current);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            current.r = r;
            current.g = g;
            current.b = b;
            current.a = a;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current.u = u;
            current.vCoord = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            current.overlayU = u;
            current.overlayV = v;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            current.lightU = u;
            current.lightV = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            current.nx = x;
            current.ny = y;
            current.nz = z;
            return this;
        }
    }
}
