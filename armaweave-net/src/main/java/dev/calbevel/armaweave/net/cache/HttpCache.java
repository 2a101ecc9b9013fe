/*
 * Implements a shared HTTP cache over a CacheStore. lookup() decides before a GET is sent whether
 * a stored entry answers it fresh, must be revalidated, or misses. store() wraps a response body
 * so the bytes are copied into the store as the caller reads them, and indexes the entry only at
 * EOF. update304() merges a 304 into its entry, and invalidate() drops entries after unsafe
 * requests. Every entry sits in two indexes: byId in access order for LRU eviction, and byKey for
 * choosing by Vary. totalBytes tracks the sum of body lengths against maxBytes, and load()
 * rebuilds both indexes from the store's metadata at construction.
 */
package dev.calbevel.armaweave.net.cache;

import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.CacheAccess;
import dev.calbevel.armaweave.net.Request;
import dev.calbevel.armaweave.net.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.LongSupplier;

/**
 * A shared HTTP cache keyed by {@code (partition, url, vary)}, backed by a {@link CacheStore}
 * (a directory on disk or memory). Index access is synchronized on this cache.
 */
public final class HttpCache implements CacheAccess {

    /**
     * MISS means go to the network, FRESH carries a response, STALE carries only validators, and
     * UNSATISFIABLE is returned for ONLY_IF_CACHED when nothing matches.
     */
    public enum Kind { MISS, FRESH, STALE, UNSATISFIABLE }

    /**
     * response is set only for FRESH, and conditionalHeaders (lowercase names) only for STALE.
     */
    public record Lookup(Kind kind, Response response, Map<String, List<String>> conditionalHeaders) {
        static final Lookup MISS = new Lookup(Kind.MISS, null, Map.of());
    }

    /** Statuses cacheable without explicit freshness info (RFC 9111 §3). */
    private static final Set<Integer> HEURISTIC_STATUS = Set.of(
            200, 203, 204, 300, 301, 308, 404, 405, 410, 414, 501);

    /** Hop-by-hop headers that must never be stored or replayed. */
    private static final Set<String> HOP = Set.of(
            "connection", "keep-alive", "proxy-authenticate", "proxy-authorization",
            "proxy-authentication-info", "te", "trailer", "transfer-encoding", "upgrade");

    /** End-to-end headers not refreshed by a 304 (RFC 9111 §4.3.4). */
    private static final Set<String> NO_UPDATE = Set.of(
            "content-length", "content-encoding", "content-range", "vary");

    /**
     * Seeds the 12 random bytes behind each entry id, which becomes 24 hex characters and names
     * the entry in the store.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CacheStore store;
    private final LongSupplier clock;
    /**
     * Not final, because the constructor replaces it once load() is done and setMaxBytes() changes
     * it at run time.
     */
    private long maxBytes;

    /**
     * Sum of Entry.length over everything in byId. It is kept in step by commit(), remove() and
     * load(), and only evict() compares it to maxBytes.
     */
    private long totalBytes;
    /** Access-ordered so eviction can peel from the head. */
    private final LinkedHashMap<String, Entry> byId = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * One list per partition-and-URL key, holding one entry per distinct set of Vary request
     * values. commit() replaces only the entry whose vary map is equal.
     */
    private final Map<String, List<Entry>> byKey = new HashMap<>();

    /**
     * In-memory form of one stored response. The same object is referenced from byId and byKey,
     * and meta()/readMeta() round-trip every field.
     */
    private static final class Entry {
        String id;
        String key;
        String url;         // serialized
        int status;
        String version;
        String reason = "";
        long requestTime, responseTime;
        long length;
        Map<String, List<String>> headers = new TreeMap<>();   // end-to-end, minus content-length/content-encoding
        Map<String, String> vary = new TreeMap<>();            // fields named in Vary; null = absent
    }

    /** A disk cache in {@code dir}, sized by the store's preferred size. */
    public HttpCache(Path dir) { this(dir, -1, System::currentTimeMillis); }

    /** Default cache budget: 80 MiB. */
    public static final long DEFAULT_MAX_BYTES = 80L * 1024 * 1024;

    /** The budget a fresh cache starts with under {@code available} bytes, stepped against
     *  {@link #DEFAULT_MAX_BYTES} and capped at sixteen times it. Arithmetic, so a UI can
     *  report the number before any cache exists. */
    public static long preferredSize(long available) {
        // Worked example for 1 GiB free: 1024 MiB falls between 800 and 2000 MiB, so the first
        // pick is a tenth, 102.4 MiB. That is under a fifth of free space (204.8 MiB), so it grows
        // to min(409.6, 204.8) = 204.8 MiB. This stays below the 1280 MiB ceiling.
        final long shed = DEFAULT_MAX_BYTES;
        final long share = shed * 5 / 2;
        long preferred =
                available < shed * 10 / 8 ? available * 8 / 10 :   // small: four fifths of what's free
                available < shed * 10     ? shed :               // comfortable: the default
                available < shed * 25     ? available / 10 :     // large disk: a tenth of what's free
                available < shed * 250    ? share :              // very large: 2.5x the default
                                            available / 100;     // gigantic: a hundredth
        // With room left over, take up to four times that, but no more than a fifth of what is free.
        if (preferred < available / 5) preferred = Math.min(preferred * 4, available / 5);
        // shed * 4 * 4 is the sixteen-times ceiling, 1280 MiB. Example for 50 MiB free: the first
        // pick is 40 MiB, which is not under a fifth (10 MiB), so 40 MiB is returned.
        return Math.min(preferred, shed * 4 * 4);
    }

    /**
     * A negative maxBytes is passed through so that the private constructor asks the store for its
     * preferred size.
     */
    public HttpCache(Path dir, long maxBytes, LongSupplier clockMs) {
        this(new DiskStore(dir), maxBytes, clockMs);
    }

    /** A cache with no disk behind it. */
    public static HttpCache inMemory() {
        // The -1 asks for the MemoryStore's preferred size.
        return inMemory(-1, System::currentTimeMillis);
    }

    static HttpCache inMemory(long maxBytes, LongSupplier clockMs) {
        return new HttpCache(new MemoryStore(), maxBytes, clockMs);
    }

    /** {@code maxBytes < 0} asks for the store's preferred size, applied once loading is done. */
    private HttpCache(CacheStore store, long maxBytes, LongSupplier clockMs) {
        this.store = store;
        // Long.MAX_VALUE during load() keeps the evict() at the end of loading from dropping
        // anything before the real budget is known.
        this.maxBytes = maxBytes < 0 ? Long.MAX_VALUE : maxBytes;
        this.clock = clockMs;
        this.load();
        if (maxBytes < 0) {
            // With the budget now known, evict() trims the loaded entries, starting with the
            // oldest response.
            this.maxBytes = store.preferredSize();
            this.evict();
        }
    }

    /** Live cap change; evicts if shrunk. */
    @Override public synchronized void setMaxBytes(long bytes) { maxBytes = bytes; evict(); }

    @Override public synchronized long sizeBytes() { return totalBytes; }

    @Override public synchronized int entries() { return byId.size(); }

    /** Drops everything — body files and metadata — across all partitions. */
    @Override public synchronized void clear() {
        // Iterates over a copy because remove() mutates byId during the loop.
        for (Entry e : List.copyOf(byId.values())) remove(e);
    }

    /** Drops every entry stored at or after {@code sinceMs}; returns how many were dropped. */
    @Override public synchronized int clearSince(long sinceMs) {
        // Compares against responseTime, which update304() resets. So an entry revalidated after
        // sinceMs counts as stored then.
        int n = 0;
        for (Entry e : List.copyOf(byId.values()))
            if (e.responseTime >= sinceMs) { remove(e); n++; }
        return n;
    }

    /** What to do before the network: a fresh hit, a stale entry to revalidate, or nothing. */
    public synchronized Lookup lookup(Request req, String partition, CacheMode mode) {
        // Only GET is ever answered or revalidated from the cache. Any other method goes straight
        // to the network.
        if (!req.method().equals("GET")) return Lookup.MISS;
        // A GET carrying its own precondition expects the server's verdict on it, not
        // ours — a fresh hit would answer 200 where the caller asked is it unchanged.
        if (mode == CacheMode.DEFAULT && hasPrecondition(req)) mode = CacheMode.NO_STORE;
        // RELOAD and NO_STORE never read the cache. RELOAD may still store the new response, since
        // storable() rejects only NO_STORE.
        if (mode == CacheMode.NO_STORE || mode == CacheMode.RELOAD) return Lookup.MISS;
        // Returns null when no entry's recorded Vary values match this request.
        Entry e = select(req, partition);
        if (e == null) {
            return mode == CacheMode.ONLY_IF_CACHED
                    ? new Lookup(Kind.UNSATISFIABLE, null, Map.of())
                    : Lookup.MISS;
        }
        // A get on the access-ordered map moves the entry to the tail, so evict() reaches it last.
        byId.get(e.id); // refresh LRU position
        // These modes take any match regardless of age or no-cache.
        if (mode == CacheMode.FORCE_CACHE || mode == CacheMode.ONLY_IF_CACHED) return hit(e);
        Map<String, String> reqCc = directives(req.headers());
        long age = currentAge(e);
        boolean fresh = mode != CacheMode.NO_CACHE
                && !directives(e.headers).containsKey("no-cache")
                && !reqCc.containsKey("no-cache")
                // Pragma is honoured only when there is no Cache-Control at all (RFC 9111 §5.4).
                && (!reqCc.isEmpty() || !pragmaNoCache(req))
                && freshnessLifetime(e) > age;
        // The request's max-age caps the acceptable age even when the entry is otherwise fresh.
        // For example, max-age=0 turns every hit into a revalidation.
        String rm = reqCc.get("max-age");
        if (fresh && rm != null) {
            Long limit = deltaSeconds(rm);
            // An unparsable request max-age also makes the entry stale rather than being ignored.
            if (limit == null || age > limit * 1000) fresh = false;
        }
        if (fresh) return hit(e);
        // Stale: hand back validators for revalidation.
        Map<String, List<String>> cond = new TreeMap<>();
        String etag = first(e.headers, "etag"), lm = first(e.headers, "last-modified");
        if (etag != null) cond.put("if-none-match", List.of(etag));
        if (lm != null) cond.put("if-modified-since", List.of(lm));
        // A stale entry with neither ETag nor Last-Modified cannot be revalidated, so it is
        // reported as a plain miss and left in place.
        return cond.isEmpty() ? Lookup.MISS : new Lookup(Kind.STALE, null, cond);
    }

    private Lookup hit(Entry e) {
        // store.read() failing, for example when a body file has gone missing, drops the entry's
        // index record so later lookups stop finding it.
        try { return new Lookup(Kind.FRESH, response(e), Map.of()); }
        catch (IOException gone) { remove(e); return Lookup.MISS; } // missing body file = miss, not an error
    }

    private Response response(Entry e) throws IOException {
        // Copies the headers so that adding age and content-length never alters the stored entry.
        Map<String, List<String>> h = new TreeMap<>(e.headers);
        // Age is reported in whole seconds by truncation. For example, 40500 ms becomes "40".
        h.put("age", List.of(Long.toString(currentAge(e) / 1000)));
        // Content-length comes from the committed length because store() keeps the original
        // content-length out of e.headers.
        h.put("content-length", List.of(Long.toString(e.length)));
        return new Response(e.status, h, null, e.version, store.read(e.id), e.reason);
    }

    /**
     * Tees a storable GET response into the store as the caller reads its body; the
     * caller sees the same bytes either way.
     *
     * A partial body is never committed: the entry is staged, committed only when the
     * stream reaches EOF, and abandoned on any read error, close before EOF, or when the
     * body outgrows an eighth of the cap.
     */
    public Response store(Request req, Response res, String partition, long requestTimeMs, CacheMode mode) {
        // A non-storable response is returned as is, with no tee and no staging.
        if (!storable(req, res, mode)) return res;
        long now = clock.getAsLong();
        Entry e = new Entry();
        e.id = HexFormat.of().formatHex(randomBytes());
        // The key joins partition and serialized URL with a newline, so identical URLs in
        // different partitions never share entries.
        e.key = key(partition, req.url());
        e.url = req.url().serialize(true);
        e.status = res.status();
        e.version = res.version();
        e.reason = res.reason();
        e.requestTime = requestTimeMs;
        e.responseTime = now;
        // Header names are lowercased on the way in, which is what lets first() and varyFields()
        // look them up with lowercase literals.
        res.headers().forEach((k, v) -> {
            String n = k.toLowerCase(Locale.ROOT);
            if (!HOP.contains(n) && !n.equals("content-length") && !n.equals("content-encoding"))
                e.headers.put(n, List.copyOf(v));
        });
        // Records the request's value for each Vary field. null marks a field the request lacked,
        // and select() matches that only against requests that also lack it.
        for (String f : varyFields(e.headers)) e.vary.put(f, requestValue(req.headers(), f));
        final CacheStore.Writer copy;
        // Staging starts before any byte is read. If create() fails, the caller gets the untouched
        // response.
        try { copy = store.create(e.id); }
        catch (IOException io) { return res; }   // disk trouble degrades to no-cache, not an error
        final OutputStream out = copy.out();
        // Any body over an eighth of the budget is never kept. With the 80 MiB default the limit
        // is 10 MiB.
        final long cap = Math.max(0, maxBytes / 8);
        InputStream tee = new java.io.FilterInputStream(res.body()) {
            long count;
            boolean done, failed;

            @Override public int read() throws IOException {
                int byteRead = super.read();
                // The single-byte read follows the same path as the bulk read.
                if (byteRead < 0) finish(); else write(new byte[] { (byte) byteRead }, 0, 1);
                return byteRead;
            }
            @Override public int read(byte[] buf, int off, int len) throws IOException {
                int r;
                // A read error abandons staging before rethrowing, so the caller still sees the
                // original exception.
                try { r = super.read(buf, off, len); }
                catch (IOException ex) { abandon(); throw ex; }
                // A zero-byte read is neither EOF nor data, so it leaves the staging state
                // unchanged.
                if (r < 0) finish(); else if (r > 0) write(buf, off, r);
                return r;
            }
            private void write(byte[] b, int off, int len) {
                // After abandoning or finishing, the remaining bytes pass through to the caller
                // uncopied.
                if (failed || done) return;
                // count keeps growing past the cap, but failed stops every further write.
                if ((count += len) > cap) { abandon(); return; }   // too big to keep: stop staging, stream on
                try { out.write(b, off, len); } catch (IOException io) { abandon(); }
            }
            private void finish() {
                if (done || failed) return;
                done = true;
                // length is set before commit() so that totalBytes and the "len" metadata line use
                // the exact byte count seen.
                e.length = count;
                // A failed commit discards the staged body. The caller's stream has already
                // delivered everything and is unaffected.
                try { commit(e, copy); } catch (IOException io) { copy.abandon(); }
            }
            private void abandon() { if (!failed) { failed = true; copy.abandon(); } }
            @Override public void close() throws IOException {
                // Close after EOF leaves a committed entry alone. Any other close discards the
                // staged copy.
                if (!done) abandon();           // an early close is a half body, never a commit
                super.close();
            }
        };
        // The headers and remote address are the original response's. Only the body stream is
        // replaced.
        return new Response(res.status(), res.headers(), res.remoteAddress(), res.version(), tee, res.reason());
    }

    private boolean storable(Request req, Response res, CacheMode mode) {
        if (mode == CacheMode.NO_STORE) return false;   // NO_CACHE still stores, no-store never
        if (!req.method().equals("GET")) return false;  // invalidate() handles the unsafe ones
        // Only these statuses are ever stored, even when explicit freshness is present.
        if (!HEURISTIC_STATUS.contains(res.status())) return false;
        if (directives(req.headers()).containsKey("no-store")) return false;
        Map<String, String> cc = directives(res.headers());
        if (cc.containsKey("no-store")) return false;
        List<String> vary = varyFields(res.headers());
        // Vary: * can never match a later request, so such a response is not kept.
        if (vary.contains("*")) return false;
        boolean explicit = cc.containsKey("max-age") || res.headers().containsKey("expires");
        // A response with no max-age, Expires, ETag or Last-Modified is dropped. A validator alone
        // is enough, because Last-Modified allows heuristic freshness and an ETag still allows
        // revalidation.
        return explicit || res.headers().containsKey("etag") || res.headers().containsKey("last-modified");
    }

    /** Commit the staged body, replacing any entry with the same key and vary set. */
    private void commit(Entry e, CacheStore.Writer copy) throws IOException {
        // commit() runs on the reader's thread from finish(), outside any synchronized method, so
        // it takes the cache lock itself.
        synchronized (this) {
            for (Entry o : List.copyOf(byKey.getOrDefault(e.key, List.of())))
                if (o.vary.equals(e.vary)) remove(o);
            // The body is committed before the metadata is written. If writeMeta throws, the
            // exception reaches finish(), which abandons the writer, and the entry is never
            // indexed.
            copy.commit();
            writeMeta(e);
            byId.put(e.id, e);
            byKey.computeIfAbsent(e.key, k -> new ArrayList<>()).add(e);
            totalBytes += e.length;
            // A new entry can push the total over the cap, in which case the least recently used
            // entries, possibly including others for this key, go first.
            evict();
        }
    }

    /**
     * Reconcile a 304 against its entry (RFC 9111 §4.3.4): the stored ETag must match the
     * 304's, or without an ETag its Last-Modified must; end-to-end fields of the 304 are
     * refreshed, others kept. Returns the freshened response, or null when there is no
     * matching entry or it could not be kept.
     */
    public synchronized Response update304(Request req, String partition, Response notModified, long requestTimeMs) {
        // The entry is chosen the same way lookup() chose it, by partition, URL and Vary values.
        Entry e = select(req, partition);
        if (e == null) return null;
        String etag = notModified.header("etag"), lm = notModified.header("last-modified");
        String storedEtag = first(e.headers, "etag");
        if (etag != null) {
            // A weak received ETag is compared by its opaque part, so W/"a" matches a stored "a"
            // or W/"a". A strong one needs the exact stored string.
            boolean weak = etag.startsWith("W/");
            if (storedEtag == null
                    || (weak ? !opaque(etag).equals(opaque(storedEtag)) : !etag.equals(storedEtag)))
                return null;
        } else if (lm != null && !lm.equals(first(e.headers, "last-modified"))) {
            return null;
        }
        // A stale stored Age is removed so that any Age on the 304 replaces it and currentAge() is
        // recomputed from the new times.
        e.headers.remove("age");
        notModified.headers().forEach((k, v) -> {
            String n = k.toLowerCase(Locale.ROOT);
            if (!HOP.contains(n) && !NO_UPDATE.contains(n)) e.headers.put(n, List.copyOf(v));
        });
        e.requestTime = requestTimeMs;
        // Resetting both times restarts the entry's age from this exchange.
        e.responseTime = clock.getAsLong();
        try {
            writeMeta(e);
            // The lookup refreshes the entry's LRU position.
            byId.get(e.id);
            return response(e);
        } catch (IOException io) {
            remove(e);
            return null;
        }
    }

    /** Unsafe methods that got a non-error response invalidate the URL they hit (and
     *  same-origin Location/Content-Location) — RFC 9111 §4.4. */
    public synchronized void invalidate(Request req, Response res) {
        String method = req.method();
        // These methods are treated as safe and never invalidate anything.
        if (method.equals("GET") || method.equals("HEAD")
                || method.equals("OPTIONS") || method.equals("TRACE")) return;
        // Only 2xx and 3xx responses count, so a failed POST leaves the cache intact.
        if (res.status() < 200 || res.status() >= 400) return;
        invalidateUrl(req.url());
        for (String f : new String[] { "location", "content-location" }) {
            String v = res.header(f);
            if (v == null) continue;
            Url u = Url.parse(v, req.url());
            // Location and Content-Location are resolved against the request URL, and only
            // same-origin targets are dropped.
            if (u != null && u.origin().equals(req.url().origin())) invalidateUrl(u);
        }
    }

    private void invalidateUrl(Url u) {
        String s = u.serialize(true);
        // Matching is by serialized URL alone, so every partition and every Vary variant of that
        // URL is removed.
        for (Entry e : List.copyOf(byId.values()))
            if (e.url.equals(s)) remove(e);
    }

    private long freshnessLifetime(Entry e) {
        Map<String, String> cc = directives(e.headers);
        String ma = cc.get("max-age");
        // An unparsable max-age yields a lifetime of 0, so the entry is stale at once.
        if (ma != null) { Long s = deltaSeconds(ma); return s == null ? 0 : s * 1000; }
        String exp = first(e.headers, "expires");
        long date = dateOf(e);
        // Expires is measured from the Date header, falling back to response time. An Expires
        // earlier than Date clamps to 0.
        if (exp != null) { Long x = parseHttpDate(exp); return x == null ? 0 : Math.max(0, x - date); }
        String lm = first(e.headers, "last-modified");
        Long l = lm == null ? null : parseHttpDate(lm);
        // Heuristic of one tenth of the time since modification. For example, with Last-Modified
        // 10 hours before Date, the entry stays fresh for 1 hour.
        return (l != null && l < date) ? (date - l) / 10 : 0;       // RFC 9111 §4.2.2 heuristic
    }

    private long dateOf(Entry e) {
        String dateHeader = first(e.headers, "date");
        Long t = dateHeader == null ? null : parseHttpDate(dateHeader);
        // Falls back to the local response time when Date is absent or unparsable.
        return t != null ? t : e.responseTime;
    }

    private long currentAge(Entry e) {
        String ageHeader = first(e.headers, "age");
        // Only the first value of a repeated Age is used, since first() joins repeats with ", ".
        Long ageValue = ageHeader == null ? null : deltaSeconds(ageHeader.split(",")[0].trim());
        long ageMs = ageValue != null ? ageValue * 1000 : 0;
        long apparent = Math.max(0, e.responseTime - dateOf(e));
        long delay = e.responseTime - e.requestTime;
        // Worked example: request at 1000 ms, response at 1500, Date at 1200 and Age "30". That
        // gives apparent 300, delay 500 and initial max(300, 30500) = 30500. At clock 11500 the
        // age is 40500 ms.
        long initial = Math.max(apparent, ageMs + delay);
        return initial + (clock.getAsLong() - e.responseTime);
    }

    private Entry select(Request req, String partition) {
        Entry best = null;
        for (Entry e : byKey.getOrDefault(key(partition, req.url()), List.of())) {
            boolean match = true;
            for (Map.Entry<String, String> v : e.vary.entrySet())
                if (!Objects.equals(requestValue(req.headers(), v.getKey()), v.getValue())) { match = false; break; }
            // When several variants match, the one with the latest Date (or response time) wins.
            if (match && (best == null || dateOf(e) > dateOf(best))) best = e;
        }
        return best;
    }

    private String key(String partition, Url url) { return partition + "\n" + url.serialize(true); }

    // ---- header plumbing -------------------------------------------------

    private static List<String> varyFields(Map<String, List<String>> h) {
        List<String> out = new ArrayList<>();
        List<String> v = h.get("vary");
        // Fields are lowercased and trimmed, so "Accept-Encoding , *" yields accept-encoding and
        // *.
        if (v != null) for (String line : v)
            for (String f : line.split(","))
                if (!f.isBlank()) out.add(f.trim().toLowerCase(Locale.ROOT));
        return out;
    }

    private static String requestValue(Map<String, List<String>> headers, String name) {
        List<String> parts = new ArrayList<>();
        for (var header : headers.entrySet())
            if (header.getKey().equalsIgnoreCase(name))
                for (String v : header.getValue())
                    parts.add(v.trim().replaceAll("\\s+", " "));
        // Repeated headers are joined and internal whitespace is collapsed, so different spacing
        // still matches. null means the header is absent, as opposed to present but empty.
        return parts.isEmpty() ? null : String.join(", ", parts);
    }

    private static boolean hasPrecondition(Request req) {
        for (String k : req.headers().keySet()) {
            String n = k.toLowerCase(Locale.ROOT);
            if (n.equals("if-modified-since") || n.equals("if-none-match")
                    || n.equals("if-unmodified-since") || n.equals("if-match")
                    || n.equals("if-range")) return true;
        }
        return false;
    }

    private static boolean pragmaNoCache(Request req) {
        String pragma = requestValue(req.headers(), "pragma");
        return pragma != null && pragma.toLowerCase(Locale.ROOT).contains("no-cache");
    }

    /** Cache-Control as a map, comma-splitting respecting quotes (RFC 9111 §5.2). */
    static Map<String, String> directives(Map<String, List<String>> headers) {
        Map<String, String> out = new TreeMap<>();
        for (var header : headers.entrySet()) {
            // Header names here may be in any case, because this is also applied to raw request
            // and response header maps.
            if (!header.getKey().equalsIgnoreCase("cache-control")) continue;
            for (String line : header.getValue()) {
                StringBuilder cur = new StringBuilder();
                boolean inQuotes = false;
                // The extra pass with a synthetic comma flushes the last directive without
                // separate code after the loop.
                for (int i = 0; i <= line.length(); i++) {
                    char c = i < line.length() ? line.charAt(i) : ',';
                    // The quote character is still appended, and addDirective() strips a pair that
                    // wraps the whole value. A comma inside quotes stays part of the value.
                    if (c == '"') inQuotes = !inQuotes;
                    if (c == ',' && !inQuotes) { addDirective(out, cur.toString().trim()); cur.setLength(0); }
                    else cur.append(c);
                }
            }
        }
        return out;
    }

    private static void addDirective(Map<String, String> out, String d) {
        if (d.isEmpty()) return;
        int eq = d.indexOf('=');
        String name = (eq < 0 ? d : d.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
        String val = eq < 0 ? "" : d.substring(eq + 1).trim();
        // Example: max-age="60" is stored as 60, while a bare quote character is left in place.
        if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) val = val.substring(1, val.length() - 1);
        out.putIfAbsent(name, val); // duplicate directives: first wins
    }

    /** delta-seconds (RFC 9111 §1.2.2), clamped to 2^31; invalid → null (lifetime 0). */
    static Long deltaSeconds(String s) {
        s = s.trim();
        // Signs, decimals and an empty string all return null.
        if (s.isEmpty() || !s.chars().allMatch(c -> c >= '0' && c <= '9')) return null;
        // More than ten digits could overflow parseLong, so those values clamp straight to 2^31
        // without parsing.
        if (s.length() > 10) return 2147483648L;
        return Math.min(Long.parseLong(s), 2147483648L);
    }

    private static final java.time.format.DateTimeFormatter RFC850 =
            java.time.format.DateTimeFormatter.ofPattern("EEEE, dd-MMM-yy HH:mm:ss 'GMT'", java.util.Locale.ENGLISH);
    /**
     * ppd pads the day to width two, matching asctime's space-padded day as in "Nov  6".
     */
    private static final java.time.format.DateTimeFormatter ASCTIME =
            java.time.format.DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy", java.util.Locale.ENGLISH);

    /** HTTP-date → epoch millis: IMF-fixdate, obsolete RFC 850, and asctime()
     *  (RFC 9110 §5.6.7). null = unparsable. */
    static Long parseHttpDate(String s) {
        s = s.trim();
        try {
            // IMF-fixdate has a comma, ends in GMT (in any case, normalized here) and has no
            // hyphen. A hyphen after the weekday comma marks RFC 850.
            if (s.contains(",") && s.regionMatches(true, s.length() - 3, "GMT", 0, 3) && s.indexOf('-') < 0)
                return java.time.ZonedDateTime.parse(s.substring(0, s.length() - 3) + "GMT",
                        java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            if (s.contains(",") && s.indexOf('-') > 0)
                return java.time.LocalDateTime.parse(s, RFC850)
                        .toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
            // A comma that fits neither branch is rejected instead of being tried as asctime,
            // which has none.
            if (s.contains(",")) return null;
            return java.time.LocalDateTime.parse(s, ASCTIME).toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
        } catch (java.time.format.DateTimeParseException bad) {
            return null;
        }
    }

    private static String opaque(String etag) { return etag.startsWith("W/") ? etag.substring(2) : etag; }

    private static String first(Map<String, List<String>> h, String name) {
        List<String> v = h.get(name);
        // Multiple values are joined with ", ". For example, two ETag headers yield one combined
        // string.
        return v == null || v.isEmpty() ? null : String.join(", ", v);
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    // ---- eviction ----------------------------------------------------------

    private void remove(Entry e) {
        // Removing an entry that is already gone is a no-op, which lets callers loop over copies
        // without checking.
        if (byId.remove(e.id) == null) return;
        totalBytes -= e.length;
        List<Entry> list = byKey.get(e.key);
        if (list != null) { list.remove(e); if (list.isEmpty()) byKey.remove(e.key); }
        store.remove(e.id);
    }

    private void evict() {
        // The head of the access-ordered map is the least recently touched entry. The loop stops
        // on an empty index, so a budget of 0 simply clears everything.
        while (totalBytes > maxBytes && !byId.isEmpty())
            remove(byId.values().iterator().next());   // oldest access first
    }

    // ---- metadata: a header line, then "tag\tvalue" lines — "vary\tname\tvalue" or
    // "vary-absent\tname", "h\tname\tvalue", "key/url/status/...\tvalue"; bodies are kept
    // separately by the store. Values escape '\\', '\n', '\r'.

    private void writeMeta(Entry e) throws IOException {
        store.writeMeta(e.id, () -> meta(e));
    }

    private static CharSequence meta(Entry e) {
        // The first line is a format marker, and readMeta() rejects any file without it.
        StringBuilder sb = new StringBuilder("ArmaWeaveCache1\n");
        line(sb, "key", e.key); line(sb, "url", e.url);
        line(sb, "status", Integer.toString(e.status));
        line(sb, "version", e.version == null ? "" : e.version);
        line(sb, "reason", e.reason);
        line(sb, "req", Long.toString(e.requestTime));
        line(sb, "res", Long.toString(e.responseTime));
        line(sb, "len", Long.toString(e.length));
        for (var v : e.vary.entrySet())
            line(sb, v.getValue() == null ? "vary-absent" : "vary",
                    v.getKey() + (v.getValue() == null ? "" : "\t" + v.getValue()));
        // Each value of a repeated header gets its own h line, and readMeta() merges them back in
        // order.
        e.headers.forEach((k, vs) -> vs.forEach(v -> line(sb, "h", k + "\t" + v)));
        return sb;
    }

    private static void line(StringBuilder sb, String tag, String v) {
        sb.append(tag).append('\t')
          .append(v.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"))
          .append('\n');
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash before any other character yields that character, and a trailing lone
            // backslash is kept.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else b.append(c);
        }
        return b.toString();
    }

    /** Reload the store's entries on startup, dropping any without valid metadata or a complete body. */
    private void load() {
        List<Entry> found = new ArrayList<>();
        for (String id : store.kept()) {
            Entry e = readMeta(id);
            // Entries with unreadable metadata or a body of the wrong length are deleted from the
            // store, not just skipped.
            if (e == null) { store.remove(id); continue; }
            found.add(e);
        }
        // Inserting oldest responses first seeds the access order, so evict() drops those first
        // until they are looked up again.
        found.sort((a, b) -> Long.compare(a.responseTime, b.responseTime)); // oldest first → LRU head
        for (Entry e : found) {
            byId.put(e.id, e);
            byKey.computeIfAbsent(e.key, k -> new ArrayList<>()).add(e);
            totalBytes += e.length;
        }
        evict();
    }

    private Entry readMeta(String id) {
        try {
            List<String> lines = store.readMeta(id);
            // An empty file, or one without the format marker, is treated as invalid.
            if (lines.isEmpty() || !lines.get(0).equals("ArmaWeaveCache1")) return null;
            Entry e = new Entry();
            e.id = id;
            for (String l : lines.subList(1, lines.size())) {
                int tabAt = l.indexOf('\t');
                // A line without a tab makes substring throw, and the catch below turns that into
                // a rejected entry.
                String tag = l.substring(0, tabAt), v = unescape(l.substring(tabAt + 1));
                switch (tag) {
                    case "key" -> e.key = v;
                    case "url" -> e.url = v;
                    case "status" -> e.status = Integer.parseInt(v);
                    case "reason" -> e.reason = v;
                    case "version" -> e.version = v;
                    case "req" -> e.requestTime = Long.parseLong(v);
                    case "res" -> e.responseTime = Long.parseLong(v);
                    case "len" -> e.length = Long.parseLong(v);
                    case "vary-absent" -> e.vary.put(v, null);
                    case "vary" -> e.vary.put(v.substring(0, v.indexOf('\t')), v.substring(v.indexOf('\t') + 1));
                    // Repeated h lines for one name append to a new list instead of overwriting
                    // the earlier value.
                    case "h" -> e.headers.merge(v.substring(0, v.indexOf('\t')),
                            List.of(v.substring(v.indexOf('\t') + 1)),
                            (a, m) -> { List<String> u = new ArrayList<>(a); u.addAll(m); return u; });
                    default -> { /* unknown field: ignored */ }
                }
            }
            // the body is only real if it is exactly as long as it was committed
            return e.key != null && store.bodyLength(id) == e.length ? e : null;
        } catch (IOException | RuntimeException bad) {
            // Any I/O failure or malformed field (number format, missing tab) marks the entry
            // invalid, so load() removes it.
            return null;
        }
    }
}
