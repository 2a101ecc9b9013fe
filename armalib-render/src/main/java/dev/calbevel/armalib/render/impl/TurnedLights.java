/*
 * Rotates two light directions by a 3x3 normal matrix, normalises each, and packs the six
 * components at eight bits each into the low 48 bits of a long that names a cached buffer;
 * component reverses the packing approximately. Cache maps keys to buffers built by a factory.
 * lights returns a hit, builds on demand, or queues the key and falls back to the caller's
 * previous buffer held in a Ref. settle advances a tick, builds the queue and evicts the least
 * recently used.
 */
package dev.calbevel.armalib.render.impl;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.LongFunction;

import org.joml.Matrix3fc;

/**
 * Light directions turned by a normal matrix, quantised into a key, and a
 * cache of buffers built per key.
 */
public final class TurnedLights {

    /**
     * Directions to eight bits.
     */
    private static final int BITS = 8;

    private static final int MAX_Q = (1 << BITS) - 1;

    /**
     * Maps [-1, 1] onto [0, MAX_Q].
     */
    private static final float SCALE = MAX_Q / 2.0F;

    private TurnedLights() {}

    private static int quantise(float v) {
        float clamped = Math.max(-1.0F, Math.min(1.0F, v));
        // Example: 0 maps to round(127.5) = 128, -1 maps to 0 and 1 maps to 255; the outer clamp
        // keeps the rounded value in range.
        return Math.max(0, Math.min(MAX_Q, Math.round((clamped + 1.0F) * SCALE)));
    }

    /**
     * The key for two directions turned by a normal matrix: three quantised
     * components per light. -1 where there are no directions or a turned
     * direction has no usable length.
     */
    public static long key(Matrix3fc n, float[] directions) {
        if (directions == null) {
            return -1L;
        }
        long key = 0L;
        for (int light = 0; light < 2; light++) {
            float lx = directions[light * 3];
            float ly = directions[light * 3 + 1];
            float lz = directions[light * 3 + 2];
            float x = n.m00() * lx + n.m01() * ly + n.m02() * lz;
            float y = n.m10() * lx + n.m11() * ly + n.m12() * lz;
            float z = n.m20() * lx + n.m21() * ly + n.m22() * lz;
            float len = (float) Math.sqrt(x * x + y * y + z * z);
            // A turned direction too short to normalise gives no key.
            if (!(len > 1e-6F)) {
                return -1L;
            }
            // The first light ends in bits 24 to 47 and the second in the low 24, each as x, y, z
            // from high to low; only 48 bits are used, so a valid key is never negative.
            key = (key << (3 * BITS))
                    | ((long) quantise(x / len) << (2 * BITS))
                    | ((long) quantise(y / len) << BITS)
                    | (long) quantise(z / len);
        }
        return key;
    }

    /**
     * One turned component of a key, back in [-1, 1].
     */
    public static float component(long key, int index) {
        // Index 0 is the first light's x at shift 40, and index 5 is the second light's z at shift
        // 0; for example q 128 decodes to about 0.0039, not 0.
        int q = (int) (key >>> ((5 - index) * BITS)) & ((1 << BITS) - 1);
        return q / SCALE - 1.0F;
    }

    /**
     * The last key a caller asked for.
     */
    public static final class Ref {
        /**
         * -1 means there is no earlier key, so the fallback in lights finds nothing.
         */
        long key = -1L;
    }

    /**
     * A cached buffer with the tick it was last used.
     */
    private static final class Slot<B> {
        final long key;
        final B buffer;
        /**
         * Tick of the last access, which is the order trim evicts by.
         */
        long used;

        Slot(long key, B buffer, long used) {
            this.key = key;
            this.buffer = buffer;
            this.used = used;
        }
    }

    /**
     * Buffers by key, trimmed by least recent use once over the limit.
     */
    public static final class Cache<B> {

        private final int limit;
        private final LongFunction<B> factory;
        private final Consumer<B> closer;
        private final Long2ObjectOpenHashMap<Slot<B>> slots = new Long2ObjectOpenHashMap<>();
        /**
         * Keys requested without permission to create; repeats collapse in the set.
         */
        private final LongOpenHashSet pending = new LongOpenHashSet();
        private long tick;

        public Cache(int limit, LongFunction<B> factory, Consumer<B> closer) {
            this.limit = limit;
            this.factory = factory;
            this.closer = closer;
        }

        public B lights(long key, Ref ref, boolean mayCreate) {
            Slot<B> slot = slots.get(key);
            if (slot != null) {
                slot.used = tick;
                ref.key = key;
                return slot.buffer;
            }
            if (mayCreate) {
                B buffer = factory.apply(key);
                slots.put(key, new Slot<>(key, buffer, tick));
                ref.key = key;
                return buffer;
            }
            // Built on the next settle; until then the caller's last buffer
            // is used, if it still exists.
            pending.add(key);
            // The last key's buffer may have been trimmed since, and then null is returned.
            Slot<B> last = ref.key >= 0L ? slots.get(ref.key) : null;
            ref.key = key;
            if (last == null) {
                return null;
            }
            last.used = tick;
            return last.buffer;
        }

        /**
         * Advances the tick, builds pending keys and trims the cache when it
         * is over the limit.
         */
        public void settle() {
            tick++;
            if (!pending.isEmpty()) {
                for (long key : pending) {
                    // A key may have been built on demand after it was queued, so it is not built
                    // twice.
                    if (!slots.containsKey(key)) {
                        slots.put(key, new Slot<>(key, factory.apply(key), tick));
                    }
                }
                pending.clear();
            }
            if (slots.size() > limit) {
                trim();
            }
        }

        private void trim() {
            Slot<B>[] all = slots.values().toArray(new Slot[0]);
            Arrays.sort(all, Comparator.comparingLong(s -> s.used));
            // Cuts down to three quarters of the limit, leaving room for new keys before the next
            // trim; with limit 4096 and 5000 slots, the 5000 - 3072 = 1928 oldest are dropped.
            int drop = all.length - (limit * 3 / 4);
            for (int i = 0; i < drop; i++) {
                closer.accept(all[i].buffer);
                slots.remove(all[i].key);
            }
        }

        /**
         * How many buffers are cached.
         */
        public int size() {
            return slots.size();
        }
    }
}
