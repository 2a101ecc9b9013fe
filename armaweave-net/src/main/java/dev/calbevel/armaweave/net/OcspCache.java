/*
 * Keeps up to 1024 OCSP answers in an access-ordered LinkedHashMap keyed by certificate id bytes;
 * get, put and size are synchronized, so threads can share one cache. put decides whether an
 * incoming answer may replace the held one. When a new id meets a full map, evictOne walks from
 * the least recently used end for the first entry that may go.
 */
package dev.calbevel.armaweave.net;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached OCSP answers keyed by certificate id.
 *
 * <p>REVOKED is never evicted or overwritten. When the cache is full, the least recently used
 * entry that is neither REVOKED nor UNKNOWN is evicted; if there is none, the new answer is not
 * cached.
 */
final class OcspCache {

    static final int MAX_ENTRIES = 1024;

    record Entry(OcspVerdict verdict, Instant thisUpdate, Instant validThrough) { }

    /**
     * ByteBuffer keys compare by content, so two arrays with equal bytes find the same entry;
     * access order makes every get move an entry to the most recent end.
     */
    private final LinkedHashMap<ByteBuffer, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * Also marks the entry as most recently used.
     */
    synchronized Entry get(byte[] certId) {
        return entries.get(ByteBuffer.wrap(certId));
    }

    /** Stores an answer; never displaces REVOKED, and a known answer is not displaced by an
     *  unknown or older one. */
    synchronized void put(byte[] certId, Entry e) {
        ByteBuffer key = ByteBuffer.wrap(certId);
        Entry old = entries.get(key);
        if (old != null) {
            if (old.verdict() == OcspVerdict.REVOKED) {
                return;                                   // a revocation stays
            }
            // A held known answer from a later thisUpdate stays when an earlier known answer
            // arrives, and any held known answer stays when an unknown one arrives; a REVOKED
            // answer always replaces it.
            if (e.verdict() != OcspVerdict.REVOKED && old.verdict().known()
                    && (!e.verdict().known() || newer(old, e))) {
                return;                                   // an older answer does not displace a newer one
            }
            entries.put(key, e);
            return;
        }
        // Replacing an existing id never evicts; only a new id meets the size limit.
        if (entries.size() >= MAX_ENTRIES && !evictOne()) {
            return;                                  // nothing evictable; the answer is not cached
        }
        entries.put(key, e);
    }

    /** Whether the held answer was issued after the incoming one. */
    private static boolean newer(Entry old, Entry e) {
        // An old answer without thisUpdate is never newer; one with thisUpdate beats an incoming
        // answer that has none.
        return old.thisUpdate() != null && (e.thisUpdate() == null || old.thisUpdate().isAfter(e.thisUpdate()));
    }

    private boolean evictOne() {
        // Iteration starts at the least recently used entry, so the first entry that may go is the
        // oldest one.
        for (Iterator<Map.Entry<ByteBuffer, Entry>> i = entries.entrySet().iterator(); i.hasNext();) {
            OcspVerdict v = i.next().getValue().verdict();
            if (v != OcspVerdict.REVOKED && v != OcspVerdict.UNKNOWN) {
                i.remove();
                return true;
            }
        }
        return false;      // only REVOKED and UNKNOWN entries remain
    }

    synchronized int size() {
        return entries.size();
    }
}
