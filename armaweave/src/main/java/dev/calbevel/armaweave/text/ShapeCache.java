/*
 * Memoises shaping results per word so repeated words are shaped once. A lookup hashes the chain
 * value with the characters of a text range; the top four hash bits pick one of 16 locked stripes
 * and the low bits a bucket inside it. On a miss the caller shapes the word and offers it to put,
 * which keeps whichever result arrived first. Each stripe owns a fixed ring of entries and, once
 * full, reuses them by CLOCK.
 */
package dev.calbevel.armaweave.text;

/**
 * Bounded memo of per-word {@link Shaped} results, keyed by a chain value and the word's characters.
 *
 * <p>Striped for concurrency, with per-stripe CLOCK (second-chance) eviction. {@link #put} never retains
 * provisional results ({@link Shaped#provisional}).</p>
 */
public final class ShapeCache {

    /** Number of independently locked stripes. */
    private static final int STRIPES = 16;

    /** The process-wide shared cache. */
    private static final ShapeCache SHARED = new ShapeCache(16384);

    private final Stripe[] stripes = new Stripe[STRIPES];

    public static ShapeCache shared() {
        return SHARED;
    }

    public ShapeCache(int capacity) {
        // Capacity is split evenly and rounded down, at least one per stripe: 16384 gives 1024
        // each, 100 gives 6 each (96 in all), 0 still gives 16.
        int per = Math.max(1, capacity / STRIPES);
        for (int i = 0; i < STRIPES; i++) {
            stripes[i] = new Stripe(per);
        }
    }

    /** Cached result for the word at {@code text[from..to)}, or {@code null} (caller shapes and {@link #put}s). */
    public Shaped get(long chain, CharSequence text, int from, int to) {
        int h = hash(chain, text, from, to);
        // h >>> 28 leaves 4 bits, 0 to 15, matching STRIPES; the shift must change with it.
        return stripes[h >>> 28].get(chain, h, text, from, to);
    }

    /**
     * Retain {@code shaped} under {@code word} and return the cached value (an already cached one wins).
     * Provisional results are returned but never retained.
     */
    public Shaped put(long chain, String word, Shaped shaped) {
        if (shaped.provisional) {
            return shaped;
        }
        // Hashes the whole word exactly as get hashes text[from..to), so a later get over the same
        // characters and chain finds it.
        int h = hash(chain, word, 0, word.length());
        return stripes[h >>> 28].put(chain, h, word, shaped);
    }

    public int size() {
        int n = 0;
        for (Stripe s : stripes) {
            n += s.size();
        }
        return n;
    }

    private static int hash(long chain, CharSequence text, int from, int to) {
        // Folds the 64-bit chain into 32 bits as the seed, then mixes in each char with the
        // times-31 step.
        int h = (int) (chain ^ (chain >>> 32));
        for (int i = from; i < to; i++) {
            h = 31 * h + text.charAt(i);
        }
        h ^= h >>> 16; // smear so the stripe pick (high bits) and bucket pick (low bits) both vary
        return h * 0x45D9F3B;
    }

    /** One CLOCK slot; chained into its stripe's bucket array. */
    private static final class Entry {
        long chain;
        int hash;
        String word;
        Shaped value;
        /**
         * Set by a hit in get; the clock sweep clears it once before the entry can be evicted.
         */
        boolean used;
        Entry next;
    }

    private static final class Stripe {

        private final Entry[] buckets;
        /**
         * Entries in slot order for the clock hand; each live entry is also linked into exactly
         * one bucket chain.
         */
        private final Entry[] ring;
        private int count;
        private int hand;

        Stripe(int capacity) {
            this.ring = new Entry[capacity];
            // power-of-two bucket count, at least the capacity
            this.buckets = new Entry[Integer.highestOneBit(Math.max(2, capacity * 2 - 1))];
        }

        synchronized int size() {
            return count;
        }

        synchronized Shaped get(long chain, int h, CharSequence text, int from, int to) {
            // Masking picks a bucket only because the bucket count is a power of two.
            for (Entry e = buckets[h & (buckets.length - 1)]; e != null; e = e.next) {
                if (e.hash == h && e.chain == chain && same(e.word, text, from, to)) {
                    e.used = true;
                    return e.value;
                }
            }
            return null;
        }

        synchronized Shaped put(long chain, int h, String word, Shaped value) {
            int b = h & (buckets.length - 1);
            for (Entry e = buckets[b]; e != null; e = e.next) {
                if (e.hash == h && e.chain == chain && e.word.equals(word)) {
                    return e.value; // already cached; keep the existing value
                }
            }
            Entry e;
            // While filling, slots are taken in order and the hand stays at 0; eviction starts
            // once all are taken.
            if (count < ring.length) {
                e = ring[count] = new Entry();
                count++;
            } else {
                // Second chance: spare a referenced entry once, then evict it. Terminates within one
                // revolution — the sweep clears every use bit it passes.
                while (ring[hand].used) {
                    ring[hand].used = false;
                    hand = (hand + 1) % ring.length;
                }
                e = ring[hand];
                hand = (hand + 1) % ring.length;
                // The victim still holds its old hash, which unlink needs to find its bucket, so
                // it is unlinked before its fields are overwritten.
                unlink(e);
            }
            e.chain = chain;
            e.hash = h;
            e.word = word;
            e.value = value;
            // A new entry starts unreferenced, so unless get hits it, it is evicted the first time
            // the hand reaches it.
            e.used = false;
            e.next = buckets[b];
            buckets[b] = e;
            return value;
        }

        private void unlink(Entry gone) {
            int b = gone.hash & (buckets.length - 1);
            if (buckets[b] == gone) {
                buckets[b] = gone.next;
                return;
            }
            for (Entry e = buckets[b]; e != null; e = e.next) {
                if (e.next == gone) {
                    e.next = gone.next;
                    return;
                }
            }
        }

        /** Character-exact — a hash collision costs a bucket walk, never a wrong result. */
        private static boolean same(String word, CharSequence text, int from, int to) {
            if (word.length() != to - from) {
                return false;
            }
            for (int i = 0; i < word.length(); i++) {
                if (word.charAt(i) != text.charAt(from + i)) {
                    return false;
                }
            }
            return true;
        }
    }
}
