/*
 * An LRU cache of decoded fonts, weighed by the length of each font's bytes. get looks up under
 * the lock, decodes outside it, and then publishes. If two callers decode the same id at once, the
 * first to publish wins and the other's result is discarded.
 */
package dev.calbevel.armaweave;

import dev.calbevel.armaweave.font.TrueType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A byte-budgeted LRU for decoded fonts. Eviction removes the least recently used entries
 * first; the newest always survives because of the `> 1` guard.
 */
final class FontCache {
	private final long limit;
	/**
	 * Access order is on, so each get moves its entry to the end and iteration runs from least
	 * recently used.
	 */
	private final LinkedHashMap<String, TrueType> fonts = new LinkedHashMap<>(64, .75f, true);
	private long held;

	FontCache(long limit) { this.limit = limit; }

	TrueType get(String id, Supplier<TrueType> read) {
		synchronized (this) {
			TrueType known = fonts.get(id);
			if (known != null) return known;
		}
		// Decoding outside the lock keeps a slow read from blocking lookups of other fonts.
		TrueType loaded = read.get();
		synchronized (this) {
			TrueType known = fonts.get(id); // published while reading
			if (known != null) return known;
			fonts.put(id, loaded);
			held += size(loaded);
			for (Iterator<Map.Entry<String, TrueType>> it = fonts.entrySet().iterator();
				held > limit && fonts.size() > 1; ) {
				Map.Entry<String, TrueType> eldest = it.next();
				held -= size(eldest.getValue());
				it.remove();
			}
			return loaded;
		}
	}

	synchronized void clear() { fonts.clear(); held = 0; }

	private static long size(TrueType font) {
		return font.bytes().length;
	}
}
