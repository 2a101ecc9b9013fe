/*
 * Caches parsed pages per source so that several views of the same navigation share one parse, and
 * builds uncached parses for the plain-fresh, live and already-parsed cases. Every path produces a
 * Parsed record that bundles the page, a read plan built from its root, a lazily resolved font set
 * and an icon host that fetches SVG icons through the page's own source. Cached lookups build a
 * key from the parse flavour, the URL, a hash and length of the HTML, and the font-set id. Each
 * lookup then either returns the stored entry or parses outside the lock and inserts the result.
 * Hit and miss counters and the entry map are guarded by the instance monitor.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.data.ReadPlan;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.font.IconSet;
import dev.calbevel.armaweave.text.FontSet;
import dev.calbevel.armaweave.text.Fonts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memoizes the parse for one page shown across several views, together with its {@link ReadPlan}.
 * Entries key on the source URL, a hash and the length of the HTML, and the font set, so a cached page
 * matches one parsed fresh and reuse needs no freshness policy.
 */
public final class ParseCache {
    /** One shared parse of a source. */
    public record Parsed(String path, Page page, dev.calbevel.armaweave.data.ReadPlan plan, FontSet fonts,
                         long parseNanos, IconSet icons) {}

    /** The process-wide cache, shared by every view of the process ({@link #forget} evicts from it). */
    private static final ParseCache SHARED = new ParseCache(64);

    /** The process-wide cache all views share — so a navigation parsed once is warm for every twin. */
    public static ParseCache shared() {
        return SHARED;
    }

    private final int capacity;
    /**
     * Access-ordered, so a lookup moves its entry to the end and the eldest entry is always the
     * least recently used.
     */
    private final Map<String, Parsed> entries;
    private int hits;
    private int misses;

    public ParseCache(int capacity) {
        this.capacity = capacity;
        // After each insert, removeEldestEntry drops the least recently used entry once size
        // exceeds capacity; with the shared capacity of 64, inserting a 65th distinct key evicts
        // one.
        entries = new LinkedHashMap<String, Parsed>(16, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, Parsed> eldest) {
                return size() > ParseCache.this.capacity;
            }
        };
    }

    public Parsed get(Page.Source source, String html, Fonts fonts) {
        // The default flavour, neither plain nor view, so its key carries no prefix.
        return get(source, html, fonts, false, false);
    }

    /** The plain parse of a source; a different parse of the same bytes, so it keys apart from {@link #get}. */
    public Parsed getPlain(Page.Source source, String html, Fonts fonts) {
        return get(source, html, fonts, true, false);
    }

    /** The view parse of a source, plain or not; it keys apart from {@link #get} and {@link #getPlain}. */
    public Parsed forView(Page.Source source, String html, Fonts fonts, boolean plain) {
        return get(source, html, fonts, plain, true);
    }

    /** A fresh plain view parse that never goes into the cache. */
    public Parsed plainFresh(Page.Source source, String html, Fonts fonts) {
        // Timing is recorded to the same phase slot 0 as a cached miss, so fresh plain parses
        // count toward parse time too.
        long t0 = System.nanoTime(), cpuT0 = dev.calbevel.armaweave.Phases.cpuStart();
        Page page = Page.parseForView(html, source, Page.Limits.DEFAULT, true);
        dev.calbevel.armaweave.Phases.add(dev.calbevel.armaweave.Phases.PARSE, t0);
        dev.calbevel.armaweave.Phases.addCpu(dev.calbevel.armaweave.Phases.PARSE, cpuT0);
        // The read plan and font set are built the same way as in the cached path, so a fresh
        // result has the same shape as a cached one.
        return new Parsed(source.url(), page, ReadPlans.of(page.root()), FontSet.lazy(page.declaredFaces(), fonts),
                System.nanoTime() - t0, IconSet.withHost(n -> icon(source, n)));
    }

    /** A live parse of a source; it is never cached. */
    public Parsed live(Page.Source source, String html, Fonts fonts) {
        long t0 = System.nanoTime();
        Page page = Page.parseLive(html, source, Page.Limits.DEFAULT);
        return new Parsed(source.url(), page, ReadPlans.of(page.root()), FontSet.lazy(page.declaredFaces(), fonts),
                System.nanoTime() - t0, IconSet.withHost(n -> icon(source, n)));
    }

    /** Wrap an already-parsed page as a read parse — the live tree, so its reads see every mutation. */
    public Parsed liveOf(Page page, dev.calbevel.armaweave.data.ReadPlan plan, Fonts fonts) {
        Page.Source source = page.source();
        // Parse time is reported as 0 because no parse happens here.
        return new Parsed(source.url(), page, plan, FontSet.lazy(page.declaredFaces(), fonts), 0, IconSet.withHost(n -> icon(source, n)));
    }

    /**
     * One icon by name, as its SVG text, fetched from {@code icons/} as an image. Syntax-checked so a
     * hostile name cannot steer the fetch path. A name that fails the check or a failed fetch is null.
     */
    private static String icon(Page.Source source, String name) {
        // Only lowercase letters, digits, underscore and hyphen, 1 to 64 of them, are allowed, so
        // a name like "../x" is rejected before it reaches the request path.
        if (!name.matches("[a-z0-9_-]{1,64}")) return null;
        ResourceResponse r = source.get(source.request("icons/" + name + ".svg", ResourceRequest.Destination.IMAGE));
        // A non-ok response yields null, as a failed name check does.
        return r.ok() ? Page.documentText(r, source.profile().settings().primaryLocale()) : null;
    }

    /** A read parse of one already-parsed page — the read page's own tree, not a re-parse that diverges from it. */
    public Parsed of(Page page, Fonts fonts) {
        // Keyed by the page's own key rather than a URL, with no icon host and zero parse time.
        return new Parsed(page.key(), page, ReadPlans.of(page.root()), FontSet.lazy(page.declaredFaces(), fonts), 0, null);
    }

    private Parsed get(Page.Source source, String html, Fonts fonts, boolean plain, boolean viewFrames) {
        String path = source.url();
        // For example, a view plain parse yields "view:plain:" + url + NUL + hex hash + "/" +
        // length + "/" + font id; the NUL separates the URL from the content part so forget can
        // match a whole URL.
        String key = (viewFrames ? "view:" : "") + (plain ? "plain:" : "") + path + '\0'
                + Long.toHexString(Hash64.of(html)) + '/' + html.length() + '/' + fonts.id();
        // Only the lookup and counters are locked; the parse itself runs outside the monitor so
        // one slow parse does not block other views' lookups.
        synchronized (this) {
            Parsed hit = entries.get(key);
            if (hit != null) { hits++; return hit; }
            misses++;
        }
        long t0 = System.nanoTime(), cpuT0 = dev.calbevel.armaweave.Phases.cpuStart();
        // View parses take the plain flag as a parameter; otherwise the flag chooses between the
        // plain and normal parsers.
        Page page = viewFrames ? Page.parseForView(html, source, Page.Limits.DEFAULT, plain)
            : plain ? Page.parsePlain(html, source, Page.Limits.DEFAULT)
            : Page.parse(html, source, Page.Limits.DEFAULT);
        dev.calbevel.armaweave.Phases.add(dev.calbevel.armaweave.Phases.PARSE, t0);
        dev.calbevel.armaweave.Phases.addCpu(dev.calbevel.armaweave.Phases.PARSE, cpuT0);
        Parsed parsed = new Parsed(path, page, ReadPlans.of(page.root()),
                FontSet.lazy(page.declaredFaces(), fonts), System.nanoTime() - t0,
                IconSet.withHost(n -> icon(source, n)));
        synchronized (this) {
            // If another thread inserted the same key while this one parsed, its entry is returned
            // and this parse is discarded, so all callers share one Parsed.
            Parsed raced = entries.putIfAbsent(key, parsed); // two views racing in: first parse wins
            return raced != null ? raced : parsed;
        }
    }

    public synchronized void forget(String path) {
        // Strips the optional "view:" then "plain:" prefixes and matches the path followed by NUL,
        // so forgetting "a" evicts every flavour of "a" but never an entry for "ab".
        entries.keySet().removeIf(k -> {
            String rest = k.startsWith("view:") ? k.substring(5) : k;
            if (rest.startsWith("plain:")) rest = rest.substring(6);
            return rest.startsWith(path + '\0');
        });
    }

    public synchronized void clear() { entries.clear(); }

    /**
     * Order is hits, misses, then current entry count.
     */
    public synchronized int[] stats() { return new int[]{hits, misses, entries.size()}; }
}
