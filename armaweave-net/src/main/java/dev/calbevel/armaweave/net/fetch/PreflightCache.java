/*
 * Caches CORS preflight results in a list, where each entry allows one method or one header name
 * for a key, origin, URL and credentials combination until an absolute millisecond expiry. Every
 * lookup and insert first purges expired entries. All public operations synchronize on the
 * instance. List order is insertion order, which add uses to evict the oldest entry at 2048.
 */
package dev.calbevel.armaweave.net.fetch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PreflightCache {

    /**
     * Exactly one of method and header is non-null. expires is mutable so that a repeated
     * preflight can refresh an entry in place.
     */
    private static final class Entry {
        final String key;
        final String origin;
        final String url;
        final String method;
        final String header;
        final boolean credentials;
        long expires;

        Entry(String key, String origin, String url, long expires, boolean credentials, String method, String header) {
            this.key = key;
            this.origin = origin;
            this.url = url;
            this.expires = expires;
            this.credentials = credentials;
            this.method = method;
            this.header = header;
        }
    }

    private static final int MAX_ENTRIES = 2048;

    private final List<Entry> entries = new ArrayList<>();

    /**
     * An entry stored with credentials also serves requests without them, but one stored without
     * credentials serves only include == false.
     */
    private boolean match(Entry e, String key, String origin, String url, boolean include, long now) {
        return e.expires > now
                && e.key.equals(key)
                && e.origin.equals(origin)
                && e.url.equals(url)
                && (e.credentials || !include);
    }

    synchronized boolean methodMatch(String key, String origin, String url, boolean include, String method, long now) {
        purge(now);
        for (Entry e : entries) {
            if (e.method != null
                    && match(e, key, origin, url, include, now)
                    && (e.method.equals(method) || e.method.equals("*"))) {
                return true;
            }
        }
        return false;
    }

    synchronized boolean headerMatch(String key, String origin, String url, boolean include, String name, long now) {
        purge(now);
        for (Entry e : entries) {
            if (e.header != null
                    && match(e, key, origin, url, include, now)
                    && (e.header.equalsIgnoreCase(name) || e.header.equals("*") && !Cors.nonWildcard(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * If a live entry already covers the method, including a "*" entry, only its expiry is
     * refreshed, so no duplicate is added.
     */
    synchronized void putMethod(String key, String origin, String url, boolean include, long maxAgeSeconds, String method, long now) {
        purge(now);
        long expires = expiry(now, maxAgeSeconds);
        for (Entry e : entries) {
            if (e.method != null
                    && match(e, key, origin, url, include, now)
                    && (e.method.equals(method) || e.method.equals("*"))) {
                e.expires = expires;
                return;
            }
        }
        add(new Entry(key, origin, url, expires, include, method, null));
    }

    synchronized void putHeader(String key, String origin, String url, boolean include, long maxAgeSeconds, String name, long now) {
        purge(now);
        long expires = expiry(now, maxAgeSeconds);
        for (Entry e : entries) {
            if (e.header != null
                    && match(e, key, origin, url, include, now)
                    && (e.header.equalsIgnoreCase(name) || e.header.equals("*") && !Cors.nonWildcard(name))) {
                e.expires = expires;
                return;
            }
        }
        // Header names are stored lowercase, except "*", which is kept as the wildcard.
        add(new Entry(key, origin, url, expires, include, null,
                name.equals("*") ? name : name.toLowerCase(Locale.ROOT)));
    }

    synchronized void clear(String key, String origin, String url) {
        // Removes both method and header entries for the target, whatever their credentials flag
        // or expiry.
        entries.removeIf(e -> e.key.equals(key) && e.origin.equals(origin) && e.url.equals(url));
    }

    synchronized int size() {
        return entries.size();
    }

    // Saturates at Long.MAX_VALUE instead of overflowing.
    private static long expiry(long now, long seconds) {
        // For example, now = 1000 and 60 seconds gives 61000. A max age of 0 gives expires == now,
        // which match never accepts and the next purge removes.
        return seconds >= (Long.MAX_VALUE - now) / 1000L ? Long.MAX_VALUE : now + seconds * 1000L;
    }

    // Evicts the oldest entry once the cache is full.
    private void add(Entry e) {
        if (entries.size() >= MAX_ENTRIES) {
            // Index 0 is the earliest insertion; refreshing an entry's expiry does not move it.
            entries.remove(0);
        }
        entries.add(e);
    }

    private void purge(long now) {
        entries.removeIf(e -> e.expires <= now);
    }
}
