/*
 * Collects glyph-atlas uploads and page retirements into one ordered log, and lets each surface's
 * Reader replay that log into a RasterBackend within a FrameBudget. A new Reader starts at the
 * log's end and first uploads the atlas's existing pages whole, and pump then walks the log from
 * its position. Every read calls collect first, so the log keeps up with the atlas's queues.
 * Positions are absolute indexes: base is the first one still held, and trim drops the prefix that
 * every live reader has passed. Retired pages move from the log to kept, and go back to the atlas
 * only once no reader lists them in retiring, which free clears after the backend copy is gone.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.text.GlyphAtlas;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The log of glyph-atlas changes to upload, shared by all surfaces: each surface keeps a
 *  reader at a position in it, the log drops entries once every reader has passed them, and
 *  a retired page is released to the atlas only once no reader still reads it. */
final class GlyphUploads {
    /**
     * One log over GlyphAtlas.shared(), so the readers of every surface on that atlas are counted
     * together when trimming and releasing.
     */
    private static final GlyphUploads SHARED = new GlyphUploads(GlyphAtlas.shared());

    private final GlyphAtlas atlas;

    /**
     * Holds GlyphAtlas.Upload entries mixed with Integer page ids that mark a retirement; the
     * entry at absolute index i sits at i - base.
     */
    private final ArrayList<Object> log = new ArrayList<>();
    /**
     * Weak references, so a Reader its surface has dropped stops holding back trimming and stops
     * keeping pages; trim prunes the cleared ones.
     */
    private final List<WeakReference<Reader>> readers
            = new ArrayList<>();
    /** Retired pages already dropped from the log, released once no reader still reads them. */
    private final Set<Integer> kept = new HashSet<>();
    /** Index of the first entry {@code log} holds. */
    private long base;
    /** Highest upload sequence collected; a new reader is current up to it once its pages are uploaded. */
    private long lastSeq;

    GlyphUploads(GlyphAtlas atlas) {
        this.atlas = atlas;
    }

    /** The instance over the shared atlas. */
    static GlyphUploads shared() {
        return SHARED;
    }

    /**
     * Drains the atlas's retired queue before its upload queue, so every upload queued by the time
     * of that check is also collected and logged ahead of the markers, and a reader meets a
     * retirement only after those uploads.
     */
    private synchronized void collect() {
        List<Integer> retired = null;
        Integer page;
        while ((page = atlas.nextRetired()) != null) {
            if (retired == null) retired = new ArrayList<>();
            retired.add(page);
        }
        GlyphAtlas.Upload u;
        while ((u = atlas.nextUpload()) != null) {
            log.add(u);
            // Taken as the maximum seen, so lastSeq never moves backwards.
            lastSeq = Math.max(lastSeq, u.seq());
        }
        /* Retired pages are logged after the uploads collected with them. */
        if (retired != null) log.addAll(retired);
    }

    /**
     * An index at or past the end gives null, which tells a reader it has caught up; callers keep
     * the index at or above base, which trim keeps true by never moving base past a live reader's
     * position.
     */
    private synchronized Object entry(long index) {
        long at = index - base;
        return at < log.size() ? log.get((int) at) : null;
    }

    /** A reader positioned at the end of the log, which first uploads the atlas's current
     *  pages whole; unless {@code withRetired} is set, pages already retired are left out. */
    synchronized Reader reader(boolean withRetired) {
        collect();
        Set<Integer> passed = new HashSet<>(kept);
        /* Retired pages: those kept after trimming plus those the log still names. */
        for (Object e : log) if (e instanceof Integer page) passed.add(page);
        // removeIf filters the list from pageIds in place, so unless withRetired is set the reader
        // gets only pages not yet retired.
        List<Integer> pages = atlas.pageIds();
        if (!withRetired) pages.removeIf(passed::contains);
        // The reader starts at the log's end with wholeSeq = lastSeq, because uploading the pages
        // whole covers every upload collected so far.
        Reader r = new Reader(base + log.size(), lastSeq, pages, passed);
        readers.add(new WeakReference<>(r));
        return r;
    }

    /** Drops the entries every reader has passed, keeping the retired pages they name until
     *  no reader still reads them. */
    private synchronized void trim() {
        // The log's end is the upper bound, so with no live readers everything is dropped.
        // Example: base 100, log size 50, readers at 120 and 135 give min 120, drop 20, and base
        // becomes 120.
        long min = base + log.size();
        for (var it = readers.iterator(); it.hasNext(); ) {
            Reader r = it.next().get();
            if (r == null) { it.remove(); continue; }
            min = Math.min(min, r.position);
        }
        int drop = (int) (min - base);
        if (drop <= 0) return;
        for (int i = 0; i < drop; i++) {
            // Retirement markers leaving the log move to kept, so they are not lost before every
            // reader has freed them.
            if (log.get(i) instanceof Integer page) kept.add(page);
        }
        log.subList(0, drop).clear();
        base = min;
        release();
    }

    /** Hands back the kept pages no reader still reads. */
    private synchronized void release() {
        // A page goes back to the atlas only when no live reader still holds it in retiring;
        // cleared readers count for nothing in keeps.
        for (var it = kept.iterator(); it.hasNext(); ) {
            int page = it.next();
            if (keeps(page)) continue;
            atlas.release(page);
            it.remove();
        }
    }

    /**
     * Runs only inside the synchronized release, whose lock guards readers.
     */
    private boolean keeps(int page) {
        for (var ref : readers) {
            Reader r = ref.get();
            if (r != null && r.retiring.contains(page)) return true;
        }
        return false;
    }

    /** One surface's read of the shared glyph log. */
    final class Reader {
        /**
         * Absolute log index of the next entry to read; volatile because trim reads it from
         * whichever thread triggers trimming.
         */
        private volatile long position;
        /** The highest upload sequence this reader has uploaded through. */
        private long through;
        /**
         * Position at this reader's last trim; pump trims again once the reader has moved 256
         * entries past it.
         */
        private long trimmedAt;
        /**
         * Upload sequence that the whole pages cover; reaching the end of whole makes the reader
         * current through it.
         */
        private final long wholeSeq;
        private final ArrayDeque<Integer> whole;
        /** Retired pages this reader may still draw from; it frees them in {@link #free}. */
        private final Set<Integer> retiring
                = ConcurrentHashMap.newKeySet();

        private Reader(long position, long wholeSeq, List<Integer> pages,
                       Set<Integer> passed) {
            this.position = position;
            this.wholeSeq = wholeSeq;
            this.whole = new ArrayDeque<>(pages);
            /* Pages already retired are still this reader's to free. */
            for (int page : pages) if (passed.contains(page)) retiring.add(page);
            /* With no pages to upload, the reader is current at once. */
            if (whole.isEmpty()) through = wholeSeq;
        }

        long through() {
            return through;
        }

        /** Uploads the pending whole pages, then the logged uploads in order, until
         *  {@code through} reaches {@code need}, the log runs out or the budget does;
         *  returns whether {@code need} was reached. */
        boolean pump(RasterBackend backend, FrameBudget budget, long need) {
            // Refreshes the log first, so entries the atlas queued since the last call are
            // visible.
            collect();
            /* A page the atlas no longer has spends no budget and is skipped. */
            while (!whole.isEmpty()) {
                GlyphAtlas.Page page =
                        atlas.page(whole.peek());
                if (page != null) {
                    // The budget is charged the page's area, size × size; a refusal leaves the
                    // page at the head of whole, so the next pump retries it.
                    if (!budget.upload((long) page.size() * page.size())) return through >= need;
                    backend.glyphs(page, 0, 0, page.size(), page.size());
                }
                whole.poll();
                // The reader counts as current through wholeSeq only after its last whole page.
                if (whole.isEmpty()) through = Math.max(through, wholeSeq);
            }
            // Log entries are read only while need is unmet, so markers past that point wait for a
            // later pump. Example: through 7, need 10, then entries upload seq 8, marker for page
            // 3, upload seq 10: page 3 joins retiring and through ends at 10.
            while (through < need) {
                Object e = entry(position);
                if (e == null) break;
                if (e instanceof Integer page) retiring.add(page);
                else {
                    GlyphAtlas.Upload u =
                            (GlyphAtlas.Upload) e;
                    GlyphAtlas.Page page = atlas.page(u.page());
                    if (page != null) {
                        // Breaking before position++ keeps the refused entry, so it is retried
                        // next time.
                        if (!budget.upload(u.bytes())) break;
                        backend.glyphs(page, u.x(), u.y(), u.width(), u.height());
                    }
                    /* An upload to a page the atlas no longer has still counts as passed. */
                    through = Math.max(through, u.seq());
                }
                position++;
            }
            // Trims only after this reader has advanced 256 entries since its last trim, which
            // keeps the scan over all readers off most pumps.
            if (position - trimmedAt >= 256) {
                trimmedAt = position;
                GlyphUploads.this.trim();
            }
            return through >= need;
        }

        /** Frees the retired pages that neither this reader's pending whole pages nor any of
         *  the given surfaces still draw from, then lets the log release them. */
        void free(RasterBackend backend, List<HostedSurface> surfaces) {
            if (retiring.isEmpty()) return;
            boolean freed = false;
            for (var it = retiring.iterator(); it.hasNext(); ) {
                int page = it.next();
                // A page still waiting for its whole upload counts as used, so it is not freed
                // before that upload.
                boolean used = whole.contains(page);
                for (HostedSurface s : surfaces) used |= s.drawsFrom(page);
                if (used) continue;
                backend.freeGlyphs(page);
                it.remove();
                freed = true;
            }
            // release hands back only pages already trimmed into kept; pages whose markers are
            // still in the log wait for a later trim.
            if (freed) GlyphUploads.this.release();
        }
    }
}
