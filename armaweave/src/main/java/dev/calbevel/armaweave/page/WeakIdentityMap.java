/*
 * A chained hash table with power-of-two capacity. Each entry is a WeakReference to its key,
 * registered with one reference queue. get does not purge. put and size first unlink entries the
 * collector has queued, so a collected key's value stays reachable until the next purge.
 */
package dev.calbevel.armaweave.page;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A hash table keyed by identity whose keys are weakly held: an entry goes away once its key is collected. Entries
 * of collected keys are purged before a put and before the size is reported.
 */
final class WeakIdentityMap<V> {

	private static final class Entry<V> extends WeakReference<Object> {
		final int hash;
		V value;
		Entry<V> next;

		Entry(Object key, int hash, V value, Entry<V> next, ReferenceQueue<Object> queue) {
			super(key, queue);
			this.hash = hash;
			this.value = value;
			this.next = next;
		}
	}

	private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

	@SuppressWarnings("unchecked")
	private Entry<V>[] table = new Entry[16];

	private int size;

	/**
	 * The mapped value, or {@code null} (absent, or gone with its collected key).
	 *
	 * @param key The key (identity).
	 * @return The value.
	 */
	V get(Object key) {
		int h = System.identityHashCode(key);
		// Masking by length - 1 needs a power-of-two length; starting at 16 and doubling keeps it
		// so.
		for (Entry<V> e = table[h & (table.length - 1)]; e != null; e = e.next)
			if (e.hash == h && e.get() == key) return e.value;
		return null;
	}

	/**
	 * Map the key to the value, replacing an existing mapping; the key is held weakly.
	 *
	 * @param key The key (identity).
	 * @param value The value.
	 */
	void put(Object key, V value) {
		expunge();
		int h = System.identityHashCode(key);
		int at = h & (table.length - 1);
		for (Entry<V> e = table[at]; e != null; e = e.next)
			if (e.hash == h && e.get() == key) { e.value = value; return; }
		table[at] = new Entry<>(key, h, value, table[at], queue);
		// Grows once size passes three quarters: at 16 slots, the thirteenth entry doubles the
		// table to 32.
		if (++size > table.length * 3 / 4) grow();
	}

	/** Forget every mapping. */
	void clear() {
		// The queue is drained so references from the discarded table are not looked up later.
		while (queue.poll() != null) { }
		table = new Entry[16];
		size = 0;
	}

	/** @return The mapping count after purging collected keys. */
	int size() { expunge(); return size; }

	private void grow() {
		Entry<V>[] old = table;
		table = new Entry[old.length * 2];
		for (var head : old)
			for (var e = head; e != null; ) {
				var next = e.next;
				// The stored hash is reused; chains come out reversed, which lookups do not depend
				// on.
				int at = e.hash & (table.length - 1);
				e.next = table[at];
				table[at] = e;
				e = next;
			}
	}

	/** Unlink every entry whose key was collected. */
	private void expunge() {
		for (Object r; (r = queue.poll()) != null; ) {
			@SuppressWarnings("unchecked")
			Entry<V> gone = (Entry<V>) r;
			// The slot is found from the current length, where grow has already placed every
			// entry.
			int at = gone.hash & (table.length - 1);
			for (Entry<V> prev = null, e = table[at]; e != null; prev = e, e = e.next)
				if (e == gone) {
					if (prev == null) table[at] = e.next;
					else prev.next = e.next;
					// size drops only when the entry is found and unlinked.
					--size;
					break;
				}
		}
	}
}
