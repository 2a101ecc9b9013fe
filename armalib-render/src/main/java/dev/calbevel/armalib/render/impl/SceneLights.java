/*
 * Stores up to eight pairs of light directions, one pair per mode, plus a selected mode. lightsFor
 * turns the selected pair by a model's normal matrix into a quantised key through TurnedLights,
 * then fetches or queues the matching GPU lighting buffer from a shared cache. bind sets that
 * buffer as the pass's Lighting uniform, and restore puts the game's own lights back. settle has
 * to run regularly so queued buffers get built and the cache is trimmed against MAX_BUFFERS.
 */
package dev.calbevel.armalib.render.impl;

import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import org.joml.Matrix3fc;
import org.lwjgl.system.MemoryStack;

/**
 * Scene directional lighting, applied to the models ArmaLib draws.
 *
 * <p>The directions of each light set are recorded, and the selected set is
 * turned by a model's normal matrix into a cached lighting buffer.
 */
public final class SceneLights {

    /**
     * Number of directional light sets that can be recorded.
     */
    private static final int MODES = 8;

    /**
     * Entries stay null until recorded; a null set makes the key -1, so no buffer is returned.
     */
    private static final float[][] DIRECTIONS = new float[MODES][];
    /**
     * -1 selects nothing until select is called, and any out-of-range value also yields no lights.
     */
    private static int selected = -1;

    static final int MAX_BUFFERS = 4096;

    private SceneLights() {}

    /**
     * Records a set's two light directions. Out-of-range modes are ignored.
     */
    public static void record(int mode, float x0, float y0, float z0,
            float x1, float y1, float z1) {
        if (mode < 0 || mode >= MODES) {
            return;
        }
        DIRECTIONS[mode] = new float[]{x0, y0, z0, x1, y1, z1};
    }

    /**
     * Selects the set models are lit with.
     */
    public static void select(int mode) {
        selected = mode;
    }

    private static float[] current() {
        return selected >= 0 && selected < MODES ? DIRECTIONS[selected] : null;
    }

    /**
     * Buffers evicted by a trim are closed through UncheckedAutoCloseable.
     */
    private static final TurnedLights.Cache<GpuBuffer> CACHE =
            new TurnedLights.Cache<>(MAX_BUFFERS, SceneLights::create, UncheckedAutoCloseable::close);

    /**
     * The turned lighting buffer for a normal matrix and the selected set, or
     * null where there is none. May create it.
     */
    public static Object lightsFor(TurnedLights.Ref ref, Matrix3fc normal, boolean mayCreate) {
        if (normal == null) {
            return null;
        }
        long key = TurnedLights.key(normal, current());
        // A negative key means no usable directions, so null is returned without touching the
        // cache or the ref.
        return key < 0L ? null : CACHE.lights(key, ref, mayCreate);
    }

    /**
     * Swap the lights on a pass that is open. Null lights leave the pass
     * untouched.
     */
    public static void bind(Object pass, Object lights) {
        // lightsFor returns null when no buffer exists yet, and in that case the pass keeps
        // whatever Lighting it already has.
        if (lights == null) {
            return;
        }
        ((RenderPass) pass).setUniform("Lighting", (GpuBuffer) lights);
    }

    /**
     * Put back the lights the game has set.
     */
    public static void restore(Object pass) {
        GpuBufferSlice lights = RenderSystem.getShaderLights();
        if (lights != null) {
            ((RenderPass) pass).setUniform("Lighting", lights);
        }
    }

    /**
     * Builds pending buffers and trims the cache.
     */
    public static void settle() {
        CACHE.settle();
    }

    /**
     * A Lighting UBO holding the two turned directions of a key.
     */
    private static GpuBuffer create(long key) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            Std140Builder builder = Std140Builder.onStack(stack, Lighting.UBO_SIZE);
            // Each slot reads three consecutive key components: slot 0 takes indices 0 to 2, and
            // slot 1 takes 3 to 5.
            for (int slot = 0; slot < 2; slot++) {
                builder.putVec3(TurnedLights.component(key, slot * 3),
                        TurnedLights.component(key, slot * 3 + 1),
                        TurnedLights.component(key, slot * 3 + 2));
            }
            return RenderSystem.getDevice().createBuffer(
                    () -> "ArmaLib turned lights",
                    128,
                    builder.get());
        }
    }
}
