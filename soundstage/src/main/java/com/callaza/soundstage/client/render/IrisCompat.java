/*
 * Reflective lookups run once while the class initializes, in field order; each leaves null when
 * Iris or a member is missing, and each public entry point checks its nulls and a per-feature
 * failure latch before touching Iris. isShaderPackInUse gates the model-view turns and, the first
 * time it sees a pack, registers the pipeline pairs collected by drawLike. A run of turns goes
 * beginTurns, then beginBatch, turnEntry per entry and endBatch for each batch; all of them share
 * the static slot state and the active Programs set. The bypass and phase calls come in begin/end
 * pairs, and each end call takes the value its begin returned.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional Iris integration, reached entirely through reflection. Every query degrades to
 * "no shader pack" when Iris is absent, lacks a method, or throws; a failing query is turned
 * off for the rest of the session. The shader-pack query is cached per render frame.
 */
public final class IrisCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger(IrisCompat.class);

    private static final String API_CLASS = "net.irisshaders.iris.api.v0.IrisApi";

    /**
     * Resolved at class initialization; API must stay declared above SHADOWS_ACTIVE because
     * resolveShadowsActive reads it while the class initializes.
     */
    private static final Method IN_USE = resolveInUse();
    private static final Object API = resolveApi();
    /**
     * Latched by the first failed query and never cleared, so every later call answers false
     * without reaching Iris.
     */
    private static volatile boolean failed = false;

    private IrisCompat() {
    }

    /**
     * Long.MIN_VALUE makes the first query go to Iris rather than return inUseThisFrame's default,
     * unless renderFrame() itself returns that value.
     */
    private static long askedFrame = Long.MIN_VALUE;
    private static boolean inUseThisFrame;

    /**
     * Answers from the per-frame cache when possible: in frame 42, the first call invokes Iris and
     * stores the result under 42, and later calls in frame 42 return the stored value.
     */
    public static boolean isShaderPackInUse() {
        if (IN_USE == null || API == null || failed) {
            return false;
        }
        long frame = ClientAudioReceiver.renderFrame();
        if (frame == askedFrame) {
            return inUseThisFrame;
        }
        try {
            // The reflective result is unboxed by the cast; a throwing Iris method arrives wrapped
            // by invoke and lands in the catch below.
            boolean inUse = (boolean) IN_USE.invoke(API);
            // Register the pipeline pairs with Iris the first time a pack is seen in use.
            if (inUse && !copiesApplied) {
                applyCopies();
            }
            // The cache is written only after a successful answer, so a failed query never leaves
            // a stale frame number.
            inUseThisFrame = inUse;
            askedFrame = frame;
            return inUse;
        } catch (Throwable t) {
            failed = true;
            LOGGER.warn("Iris shader-pack query failed; assuming no pack for the rest of the session", t);
            return false;
        }
    }

    // ---- Soundstage's pipelines drawn as Iris draws vanilla ones ----
    //
    // Iris only has pack programs for the pipelines it knows. Each Soundstage pipeline is
    // registered as a copy of a vanilla pipeline, or, on an Iris without pipeline copies,
    // assigned the translucent-entity program.

    /** Pairs of (vanilla pipeline, Soundstage pipeline) that Iris should draw alike. */
    private static final List<Object[]> COPIES = new ArrayList<>();

    /**
     * Cleared by drawLike and set by applyCopies; while false, the next uncached query that sees a
     * pack registers every pair again, earlier ones included.
     */
    private static boolean copiesApplied;

    /**
     * Synchronized with applyCopies so a pair cannot be added while the list is being walked.
     */
    public static synchronized void drawLike(Object vanilla, Object ours) {
        COPIES.add(new Object[] { vanilla, ours });
        copiesApplied = false;
    }

    private static synchronized void applyCopies() {
        // Set before anything can fail, so an empty list, a missing Iris method or a throwing call
        // all count as applied and are not retried until drawLike adds a pair.
        copiesApplied = true;
        if (COPIES.isEmpty()) {
            return;
        }
        Method copy = findCopyPipeline();
        if (copy == null) {
            assignAsTranslucent();
            return;
        }
        try {
            for (Object[] pair : COPIES) {
                // copyPipeline is called as a static method, vanilla pipeline first; if one call
                // throws, the pairs before it stay registered and the rest are skipped.
                copy.invoke(null, pair[0], pair[1]);
            }
            LOGGER.info("Soundstage: Iris draws {} of Soundstage's pipelines as the vanilla pipelines they copy",
                    COPIES.size());
        } catch (Throwable t) {
            LOGGER.warn("Iris pipeline mapping failed; Soundstage's own pipelines draw with vanilla's programs under a pack", t);
        }
    }

    /**
     * Takes the first public two-argument method named copyPipeline without checking its parameter
     * types; any lookup failure yields null, which selects the translucent fallback.
     */
    private static Method findCopyPipeline() {
        try {
            for (Method m : Class.forName("net.irisshaders.iris.pipeline.IrisPipelines").getMethods()) {
                if (m.getName().equals("copyPipeline") && m.getParameterCount() == 2) {
                    return m;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Fallback for an Iris without pipeline copies: assigns each pipeline the translucent-entity program. */
    private static void assignAsTranslucent() {
        try {
            Class<?> program = Class.forName("net.irisshaders.iris.api.v0.IrisProgram");
            Object translucent = null;
            for (Object constant : program.getEnumConstants()) {
                if ("ENTITIES_TRANSLUCENT".equals(((Enum<?>) constant).name())) {
                    translucent = constant;
                }
            }
            Method assign = null;
            for (Method m : Class.forName(API_CLASS).getMethods()) {
                if (m.getName().equals("assignPipeline") && m.getParameterCount() == 2) {
                    assign = m;
                }
            }
            if (translucent == null || assign == null) {
                LOGGER.warn("Iris offers no way to assign a pipeline; Soundstage's own pipelines draw plain under a pack");
                return;
            }
            for (Object[] pair : COPIES) {
                // Only the Soundstage half of each pair is assigned; the vanilla half is not used
                // on this path.
                assign.invoke(API, pair[1], translucent);
            }
            LOGGER.info("Soundstage: Iris draws {} of Soundstage's pipelines as translucent entities", COPIES.size());
        } catch (Throwable t) {
            LOGGER.warn("Iris pipeline assignment failed; Soundstage's own pipelines draw plain under a pack", t);
        }
    }

    // ---- Iris's immediate-mode bypass ----
    //
    // While Iris's ImmediateState.bypass flag is set, draws go out without a pack program.
    private static final Field BYPASS = resolveBypass();
    private static volatile boolean bypassFailed = false;

    /**
     * Sets Iris's bypass flag for the following draws, returning the previous value to pass
     * to {@link #endBypass}.
     */
    public static boolean beginBypass() {
        // When the flag is unavailable, false is returned, and endBypass also does nothing in that
        // case.
        if (BYPASS == null || bypassFailed) {
            return false;
        }
        try {
            // Returning the old value lets calls nest: if an outer begin saw false, an inner begin
            // sees true and its end restores true, and the outer end then restores false.
            boolean previous = BYPASS.getBoolean(null);
            BYPASS.setBoolean(null, true);
            return previous;
        } catch (Throwable t) {
            bypassFailed = true;
            LOGGER.warn("Iris override bypass failed; Iris may report Soundstage's picture passes as missing programs", t);
            return false;
        }
    }

    /**
     * Writes back the value beginBypass returned; a failure here latches bypassFailed without
     * logging.
     */
    public static void endBypass(boolean previous) {
        if (BYPASS == null || bypassFailed) {
            return;
        }
        try {
            BYPASS.setBoolean(null, previous);
        } catch (Throwable t) {
            bypassFailed = true;
        }
    }

    private static Field resolveBypass() {
        try {
            Field field = Class.forName("net.irisshaders.iris.vertices.ImmediateState").getField("bypass");
            // Only a primitive boolean field is accepted, so the getBoolean and setBoolean calls
            // with a null receiver match its type.
            return field.getType() == boolean.class ? field : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- shadow pass ----
    private static final MethodHandle SHADOWS_ACTIVE = resolveShadowsActive();
    private static volatile boolean shadowQueryFailed = false;

    /** True while Iris is rendering its shadow pass. */
    static boolean isRenderingShadows() {
        if (SHADOWS_ACTIVE == null || API == null || shadowQueryFailed) {
            return false;
        }
        try {
            // invokeExact needs a call-site type of exactly ()boolean; resolveShadowsActive gives
            // the handle that type and the cast supplies it here.
            return (boolean) SHADOWS_ACTIVE.invokeExact();
        } catch (Throwable t) {
            shadowQueryFailed = true;
            LOGGER.warn("Iris shadow-pass query failed; assuming no shadow pass for the rest of the session", t);
            return false;
        }
    }

    // ---- per-entry model-view turns ----
    //
    // Each entry of a batch sets its own model-view. Under a pack, the bound program's
    // iris_NormalMat and iris_ModelViewMatInverse uniforms are rewritten to match, once the
    // program bound for the batch is known.
    private static final Matrix4f TURN_INVERSE = new Matrix4f();
    /**
     * Scratch matrices and arrays reused for every entry so that a turn allocates nothing.
     */
    private static final Matrix3f TURN_NORMAL = new Matrix3f();
    private static final float[] TURN_VALUES = new float[16];
    private static final float[] TURN_NORMAL_VALUES = new float[9];
    /**
     * The model-view the bound program's uniforms are taken to hold: either the matrix last
     * written, or the first entry's matrix, which the batch's own draw supplies.
     */
    private static final Matrix4f HELD = new Matrix4f();

    /**
     * Marks both an unrecorded slot and an unrecorded program id.
     */
    private static final int UNKNOWN = -1;

    /**
     * Per pipeline, the GL program it was drawn with and that program's uniform locations.
     * A location the program lacks stays negative and is never written.
     */
    private static final class Programs {
        /**
         * Parallel arrays indexed by slot; they start with room for 8 pipelines and double, 8 to
         * 16 and so on, when full.
         */
        private Object[] pipeline = new Object[8];
        private int[] program = new int[8];
        private int[] normal = new int[8];
        private int[] inverse = new int[8];
        private int size;

        /** The pack these answers belong to; a different pack forgets them. */
        private WeakReference<Object> pack = new WeakReference<>(null);

        /**
         * Forgets when Iris could not be asked, or when it names a pack object different from the
         * remembered one; a null answer keeps the records. The weak reference does not keep an old
         * pack reachable.
         */
        void forPack(Object current, boolean answered) {
            if (!answered || current != null && current != pack.get()) {
                forget();
                pack = new WeakReference<>(current);
            }
        }

        /** Drops every recorded pipeline. */
        void forget() {
            // Keys are nulled so forgotten pipelines are not held; the int arrays keep stale
            // values, but slotOf resets all three before a slot is reused.
            Arrays.fill(pipeline, 0, size, null);
            size = 0;
        }

        /**
         * Pipelines are matched by identity; a new one is appended with its program and both
         * locations UNKNOWN.
         */
        int slotOf(Object key) {
            for (int i = 0; i < size; i++) {
                if (pipeline[i] == key) {
                    return i;
                }
            }
            if (size == pipeline.length) {
                int grown = size * 2;
                pipeline = Arrays.copyOf(pipeline, grown);
                program = Arrays.copyOf(program, grown);
                normal = Arrays.copyOf(normal, grown);
                inverse = Arrays.copyOf(inverse, grown);
            }
            pipeline[size] = key;
            program[size] = UNKNOWN;
            normal[size] = UNKNOWN;
            inverse[size] = UNKNOWN;
            return size++;
        }

        /** Records the currently bound program and its uniform locations for the slot. */
        void locate(int slot) {
            // A program id of 0 means nothing is bound, so the slot stays unrecorded and is asked
            // again later.
            int id = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            if (id == 0) {
                return;
            }
            program[slot] = id;
            // glGetUniformLocation returns -1 for a name the program lacks, which the writes in
            // turnEntry skip.
            normal[slot] = GL20.glGetUniformLocation(id, "iris_NormalMat");
            inverse[slot] = GL20.glGetUniformLocation(id, "iris_ModelViewMatInverse");
        }

        /**
         * Whether the program bound by an earlier pipeline is the one this batch's pipeline
         * uses: the same slot, or a known program id equal to the bound one.
         */
        boolean keeps(int bound, int batch) {
            // For example, with bound slot 2 and batch slot 5 both recorded with program 7, the
            // program is kept; if slot 5's program is still UNKNOWN, it is not.
            if (bound == UNKNOWN) {
                return false;
            }
            if (bound == batch) {
                return true;
            }
            return program[batch] != UNKNOWN && program[batch] == program[bound];
        }
    }

    /** Slot of the pipeline of the current batch. */
    private static int batchSlot = UNKNOWN;

    /** Slot of the pipeline that drew last, whose program is still bound. */
    private static int drawnSlot = UNKNOWN;

    /** Whether the current batch has had no entry yet. */
    private static boolean firstOfBatch;

    /** Programs seen in the level pass. */
    private static final Programs LEVEL_PROGRAMS = new Programs();

    /** Programs seen in the shadow pass, kept apart from the level pass's. */
    private static final Programs SHADOW_PROGRAMS = new Programs();

    /** The set in use for the current run of turns. */
    private static Programs programs = LEVEL_PROGRAMS;

    /** Starts a run of turns for the level or shadow pass; false when no pack is in use. */
    static boolean beginTurns(boolean shadow) {
        if (!isShaderPackInUse()) {
            return false;
        }
        // Answers recorded under another pack describe programs this pack never made.
        boolean answered = GET_PIPELINE_MANAGER != null && GET_PIPELINE != null;
        Object pack;
        try {
            pack = currentPipeline();
        } catch (Exception e) {
            pack = null;
            // A throwing lookup is treated like a missing one, so forPack forgets the records.
            answered = false;
        }
        programs = shadow ? SHADOW_PROGRAMS : LEVEL_PROGRAMS;
        programs.forPack(pack, answered);
        // The program bound before this run belongs to no known slot, so the first batch's first
        // entry writes no uniforms.
        drawnSlot = UNKNOWN;
        return true;
    }

    /** Opens a batch drawn with the given render type. */
    static void beginBatch(RenderType type) {
        // Pushed so that endBatch's pop restores the caller's model-view after turnEntry
        // overwrites the top entry.
        RenderSystem.getModelViewStack().pushMatrix();
        batchSlot = programs.slotOf(type.pipeline());
        firstOfBatch = true;
    }

    /** Sets the model-view for the next entry and updates the bound program's matching uniforms. */
    static void turnEntry(Matrix4fc modelView, Matrix3fc normal) {
        RenderSystem.getModelViewStack().set(modelView);
        Programs found = programs;
        int bound = drawnSlot;
        // The previous pipeline's program is still bound, so an unrecorded one can be read now. On
        // a batch's second entry this records the batch's own program, which its first draw has
        // just bound.
        if (bound != UNKNOWN && found.program[bound] == UNKNOWN) {
            found.locate(bound);
        }
        // On the first entry, bound still names the previous pipeline; uniforms are written only
        // when its program is the one this batch uses. drawnSlot moves to the batch, so later
        // entries write to the batch's own locations.
        if (firstOfBatch) {
            firstOfBatch = false;
            drawnSlot = batchSlot;
            // The batch's program is not bound yet, so there is nothing to write to.
            if (!found.keeps(bound, batchSlot)) {
                HELD.set(modelView);
                return;
            }
        }
        // An exact, zero-tolerance comparison; an identical matrix skips the inverse and both
        // uploads.
        if (HELD.equals(modelView, 0.0f)) {
            // The uniforms already hold this matrix.
            return;
        }
        // The normal matrix is the transpose of the inverse's upper 3x3, both taken from one
        // inversion.
        modelView.invert(TURN_INVERSE);
        if (found.normal[bound] >= 0) {
            // JOML writes column-major values, so no GL transpose is requested.
            GL20.glUniformMatrix3fv(found.normal[bound], false, TURN_INVERSE.transpose3x3(TURN_NORMAL).get(TURN_NORMAL_VALUES));
        }
        if (found.inverse[bound] >= 0) {
            GL20.glUniformMatrix4fv(found.inverse[bound], false, TURN_INVERSE.get(TURN_VALUES));
        }
        HELD.set(modelView);
    }

    /** Closes a batch opened by {@link #beginBatch}. */
    static void endBatch() {
        RenderSystem.getModelViewStack().popMatrix();
        // A batch that drew leaves its program bound; record it if still unknown.
        if (!firstOfBatch && programs.program[batchSlot] == UNKNOWN) {
            programs.locate(batchSlot);
        }
    }

    /** Forgets every recorded program, for when the pack's programs are rebuilt. */
    static void forgetPrograms() {
        LEVEL_PROGRAMS.forget();
        SHADOW_PROGRAMS.forget();
    }

    // ---- block-entity phase ----
    //
    // Sets Iris's world-rendering phase to BLOCK_ENTITIES around Soundstage's cached geometry,
    // so the pack shades it as a block entity rather than as an entity.
    private static final Method GET_PIPELINE_MANAGER = resolve("net.irisshaders.iris.Iris", "getPipelineManager");
    /**
     * Both are looked up as public no-argument methods; getPipelineManager is invoked statically
     * in currentPipeline.
     */
    private static final Method GET_PIPELINE = resolve("net.irisshaders.iris.pipeline.PipelineManager", "getPipelineNullable");
    private static final Method GET_PHASE = resolve("net.irisshaders.iris.pipeline.WorldRenderingPipeline", "getPhase");
    private static final Method SET_PHASE = resolveSetPhase();
    private static final Object BLOCK_ENTITY_PHASE = resolveBlockEntityPhase();
    private static volatile boolean phaseFailed = false;

    static {
        // Only logs, and only when the Iris API is present; it shows which features are available
        // and fails nothing.
        if (API != null && (BYPASS == null || SHADOWS_ACTIVE == null || GET_PIPELINE == null
                || GET_PHASE == null || SET_PHASE == null || BLOCK_ENTITY_PHASE == null)) {
            LOGGER.info("Soundstage: this Iris lacks some of what Soundstage uses with shader packs "
                    + "(pack bypass {}, shadow pass {}, pipeline {}, block entity phase {}); those parts are left out",
                    BYPASS != null, SHADOWS_ACTIVE != null, GET_PIPELINE != null,
                    GET_PHASE != null && SET_PHASE != null && BLOCK_ENTITY_PHASE != null);
        }
    }

    private static Method resolve(String className, String method) {
        try {
            return Class.forName(className).getMethod(method);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method resolveSetPhase() {
        try {
            Class<?> phase = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
            return Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPipeline").getMethod("setPhase", phase);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object resolveBlockEntityPhase() {
        try {
            Class<?> phase = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
            for (Object constant : phase.getEnumConstants()) {
                if ("BLOCK_ENTITIES".equals(((Enum<?>) constant).name())) {
                    return constant;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Moves Iris onto the block-entity phase, returning the previous phase for {@link
     * #restorePhase}, or null when there is nothing to restore.
     */
    static Object enterBlockEntityPhase() {
        // Null means "restore nothing" in every case: features missing, no pipeline, the phase
        // already set, or a failure.
        if (BLOCK_ENTITY_PHASE == null || GET_PHASE == null || SET_PHASE == null || phaseFailed) {
            return null;
        }
        try {
            Object pipeline = currentPipeline();
            if (pipeline == null) {
                return null;
            }
            Object previous = GET_PHASE.invoke(pipeline);
            // Already in the block-entity phase: nothing to change or restore.
            if (previous == BLOCK_ENTITY_PHASE) {
                return null;
            }
            SET_PHASE.invoke(pipeline, BLOCK_ENTITY_PHASE);
            return previous;
        } catch (Throwable t) {
            phaseFailed = true;
            LOGGER.warn("Iris phase override failed; cached geometry will shade as an entity for the rest of the session", t);
            return null;
        }
    }

    static void restorePhase(Object previous) {
        if (previous == null || SET_PHASE == null || phaseFailed) {
            return;
        }
        try {
            // The pipeline is looked up again here instead of being carried from
            // enterBlockEntityPhase.
            Object pipeline = currentPipeline();
            if (pipeline != null) {
                SET_PHASE.invoke(pipeline, previous);
            }
        } catch (Throwable t) {
            phaseFailed = true;
            LOGGER.warn("Iris phase restore failed; leaving the phase alone for the rest of the session", t);
        }
    }

    /** Iris's current world-rendering pipeline, or null when there is none. */
    private static Object currentPipeline() throws Exception {
        // Two steps: the static manager lookup, then the manager's nullable pipeline; reflective
        // exceptions propagate to the caller's catch.
        if (GET_PIPELINE_MANAGER == null || GET_PIPELINE == null) {
            return null;
        }
        Object manager = GET_PIPELINE_MANAGER.invoke(null);
        return manager == null ? null : GET_PIPELINE.invoke(manager);
    }

    private static MethodHandle resolveShadowsActive() {
        try {
            if (API == null) {
                return null;
            }
            Method method = Class.forName(API_CLASS).getMethod("isRenderingShadowPass");
            // Binding API gives a zero-argument handle, and asType fixes its type to ()boolean for
            // invokeExact.
            return MethodHandles.publicLookup().unreflect(method).bindTo(API).asType(MethodType.methodType(boolean.class));
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method resolveInUse() {
        try {
            return Class.forName(API_CLASS).getMethod("isShaderPackInUse");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object resolveApi() {
        try {
            // getInstance is invoked statically; any failure leaves API null, which turns every
            // feature off.
            return Class.forName(API_CLASS).getMethod("getInstance").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }
}
