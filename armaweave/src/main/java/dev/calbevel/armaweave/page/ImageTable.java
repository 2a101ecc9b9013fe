/*
 * Holds, per page actor, the last answer for each image key and the largest size layout has asked
 * of it, so fetches can be batched and coverage checked. need records or grows a reference in
 * wanted and unsent, takeNewlyNeeded drains unsent plus every wanted reference no answer covers,
 * and accept stores answers. A read log with per-key stamps lets a caller record the keys a
 * computation read between beginLog, mark and readsSince, then test with unchanged whether any
 * answer arrived for them since.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.ImageReady;
import dev.calbevel.armaweave.data.ImageRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A thread-confined store of decoded images plus the set of every
 * image reference layout has asked for, keyed by oracle key.  Calls
 * are checked against the owning {@link PageActor}; nothing is
 * synchronized.
 *
 * <p>Callers flush the needed references, {@link #accept} the answers,
 * and re-lay out.
 */
public final class ImageTable {

    private final PageActor actor;
    /**
     * The last answer per key, failed ones included; a later answer replaces it.
     */
    private final Map<String, ImageReady> ready = new HashMap<>();
    /** What layout references, by key. */
    private final Map<String, ImageRef> wanted = new HashMap<>();
    /** References new since the last flush. */
    private final Map<String, ImageRef> unsent = new HashMap<>();
    /**
     * Fluid keys asked again at a new size whose answer has not
     * arrived yet; cleared when any answer for the key arrives.
     */
    private final java.util.Set<String> resizing =
            new java.util.HashSet<>();
    /** Whether the document is hosted; volatile for reads off the page thread. */
    private volatile boolean hosted = true;

    /** @param actor the page thread this table is confined to */
    public ImageTable(PageActor actor) {
        this.actor = actor;
    }

    /** Sets whether the document is hosted. */
    public void hosted(boolean hosted) {
        // The volatile write makes the flag visible to threads other than the page thread.
        this.hosted = hosted;
    }

    // Read recording: while logging, every read logs its key.  Each
    // key carries a stamp (0 until first answered) that moves when an
    // answer for it arrives, so a recorded read can later be checked
    // for change.
    private final List<String> log = new ArrayList<>();
    /**
     * When false, asked and replay log nothing.
     */
    private boolean logging;
    /**
     * Keys absent here carry stamp 0.
     */
    private final Map<String, Integer> stamps = new HashMap<>();

    /**
     * A read's dependencies: keys plus the stamps they carried.
     */
    record Reads(String[] keys, int[] stamps) {
        /**
         * One shared empty value for reads that touched no key.
         */
        static final Reads NONE = new Reads(new String[0], new int[0]);
    }

    /** Opens a recording window (discarding any prior log). */
    void beginLog() {
        // A new window clears any earlier log, so marks from before it are no longer valid.
        log.clear();
        logging = true;
    }

    /** Closes the window and discards the log. */
    void endLog() {
        logging = false;
        log.clear();
    }

    /** The current end of the log, marking a read's start. */
    int mark() {
        // The log only grows inside a window, so a mark taken now bounds the reads that follow.
        return log.size();
    }

    /**
     * The reads since [mark], as keys with the stamps they carry.
     *
     * @param mark a prior [mark]
     * @return the deduplicated keys, or null when a null key was read
     */
    Reads readsSince(int mark) {
        // No reads since the mark gives NONE without building arrays.
        if (log.size() == mark) {
            return Reads.NONE;
        }
        // Repeats collapse in first-read order: a log of a, b, a gives keys a, b.
        Set<String> keys = new java.util.LinkedHashSet<>(
                log.subList(mark, log.size()));
        // A null key anywhere in the span makes the whole read unrecordable, signalled by null.
        if (keys.contains(null)) {
            return null;
        }
        String[] k = keys.toArray(new String[0]);
        int[] st = new int[k.length];
        for (int i = 0; i < k.length; i++) {
            // Snapshot of each key's stamp now; a key never answered carries 0.
            st[i] = stamps.getOrDefault(k[i], 0);
        }
        return new Reads(k, st);
    }

    /**
     * Whether every read still carries the stamp it had.
     *
     * @param r the storing read's dependencies
     */
    boolean unchanged(Reads r) {
        // Any accept or changed for a read key moves its stamp. A key read at 0 is 1 after its
        // first answer, so unchanged returns false.
        for (int i = 0; i < r.keys().length; i++) {
            if (stamps.getOrDefault(r.keys()[i], 0)
                    != r.stamps()[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Credits a cache hit's reads to an open recording window.
     *
     * @param r the hit's dependencies
     */
    void replay(Reads r) {
        // Only keys are logged, so a later readsSince snapshots their current stamps, not the
        // hit's.
        if (logging) {
            java.util.Collections.addAll(log, r.keys());
        }
    }

    /** Logs a read of a key while recording. */
    private void asked(String key) {
        // Every lookup method logs its key through here, whatever it returns.
        if (logging) {
            log.add(key);
        }
    }

    /**
     * Notes a read by key.
     *
     * @param key an oracle key
     */
    void read(String key) {
        asked(key);
    }

    /**
     * Moves a key's stamp, so every recorded read of it counts as
     * changed.
     *
     * @param key the changed key
     */
    void changed(String key) {
        // An absent key goes to 1, the same as a first accept.
        stamps.merge(key, 1, Integer::sum);
    }

    /** @return whether the document is hosted */
    public boolean hosted() {
        return hosted;
    }

    /**
     * Records a reference and returns the decode if it is ready.  The
     * ref joins the needed set whenever it is new or larger than any
     * earlier reference; a fluid decode asked at a new size is asked
     * again at that size.
     *
     * @param ref what a layout pass needs resolved
     * @return the ready decode, or null while pending or failed
     */
    public ImageReady need(ImageRef ref) {
        actor.check("ImageTable.need");
        // The key is logged even when need returns null.
        asked(ref.key());
        ImageRef known = wanted.get(ref.key());
        ImageReady have = ready.get(ref.key());
        // A fluid decode asked at a new explicit size: ask again at
        // exactly that size, serving the decode only if it already
        // matches.
        if (known != null && have != null && have.fluid()
                && ref.width() > 0 && ref.height() > 0
                && (ref.width() != known.width()
                        || ref.height() != known.height())) {
            // The fluid path replaces the reference rather than taking the larger size. With known
            // 100 by 50, a fluid decode at 100 by 50 and an ask of 200 by 100, the ask becomes
            // wanted and unsent, the decode does not match, and the key is marked resizing.
            wanted.put(ref.key(), ref);
            unsent.put(ref.key(), ref);
            if (have.width() == ref.width()
                    && have.height() == ref.height()) {
                return have;
            }
            resizing.add(ref.key());
            return null;
        }
        // While a resize is pending, decodes at another size are not
        // served.
        if (have != null && have.fluid()
                && resizing.contains(ref.key())
                && (have.width() != ref.width()
                        || have.height() != ref.height())) {
            // During a resize, decodes at any size other than the one asked give null until accept
            // clears the key; a decode already matching still passes.
            return null;
        }
        // Grows when either dimension is larger, keeping the larger of each: known 100 by 0 and an
        // ask of 50 by 80 give 100 by 80. Smaller asks change nothing.
        if (known == null || ref.width() > known.width()
                || ref.height() > known.height()) {
            // Larger wins: keep the larger of each dimension.
            ImageRef grown = known == null ? ref :
                    ImageRef.of(ref.key(),
                            Math.max(ref.width(), known.width()),
                            Math.max(ref.height(), known.height()));
            wanted.put(ref.key(), grown);
            unsent.put(ref.key(), grown);
        }
        ImageReady r = ready.get(ref.key());
        // A failed answer returns null like a pending one; callers use failed to tell them apart.
        return (r != null && !r.failed()) ? r : null;
    }

    /**
     * The decode for a key if it is ready, else null; the reference
     * is not added to the needed set.
     *
     * @param ref the key to look up
     * @return the ready decode, or null while pending or failed
     */
    public ImageReady peek(ImageRef ref) {
        actor.check("ImageTable.peek");
        asked(ref.key());
        ImageReady r = ready.get(ref.key());
        return (r != null && !r.failed()) ? r : null;
    }

    /**
     * The answer a key has, if any, failed or not, without recording
     * a reference.
     */
    public ImageReady answered(String key) {
        // Unlike need and peek, failed answers are returned here.
        actor.check("ImageTable.answered");
        asked(key);
        return ready.get(key);
    }

    /**
     * Whether a non-failed decode is on hand for this key; records no
     * reference.
     */
    public boolean isReady(ImageRef ref) {
        actor.check("ImageTable.isReady");
        asked(ref.key());
        ImageReady r = ready.get(ref.key());
        return r != null && !r.failed();
    }

    /** A failed answer arrived for this key; records no reference. */
    public boolean failed(ImageRef ref) {
        actor.check("ImageTable.failed");
        asked(ref.key());
        ImageReady r = ready.get(ref.key());
        return r != null && r.failed();
    }

    /**
     * Stores an arriving decode, answered or failed, moves its key's
     * stamp and ends any pending resize for it.
     *
     * @param message the arriving answer
     */
    public void accept(ImageReady message) {
        actor.check("ImageTable.accept");
        // A second answer for the same key replaces the first and still moves the stamp.
        ready.put(message.ref().key(), message);
        stamps.merge(message.ref().key(), 1, Integer::sum);
        // Any answer ends the resize, even one at another size.
        resizing.remove(message.ref().key());
    }

    /**
     * References to ask for: those new since the last call, plus every
     * needed reference the stored answers do not yet cover.
     */
    public List<ImageRef> takeNewlyNeeded() {
        actor.check("ImageTable.takeNewlyNeeded");
        // Unsent references come first; wanted references no answer covers are asked again on
        // every call until one does.
        List<ImageRef> out = new ArrayList<>(unsent.values());
        unsent.clear();
        for (ImageRef ref : wanted.values()) {
            // This calls the static overload, not answered(String), so no key is logged.
            if (!answered(ref, ready.get(ref.key()))
                    && !out.contains(ref)) {
                out.add(ref);
            }
        }
        return out;
    }

    /**
     * Whether a stored answer covers the reference.  Failed answers
     * and answers without a source size count as final; fluid answers
     * must match an explicit asked size; others must reach the asked
     * scale.
     */
    private static boolean answered(ImageRef ref, ImageReady r) {
        if (r == null) {
            return false;
        }
        if (r.failed()) {
            return true;
        }
        // Without a source size no scale can be checked, so the answer is final.
        if (r.srcWidth() <= 0 || r.srcHeight() <= 0) {
            return true;
        }
        // A fluid answer to an explicit size must match it exactly.
        if (r.fluid() && ref.width() > 0 && ref.height() > 0) {
            return r.width() == ref.width() && r.height() == ref.height();
        }
        // Vector decodes scale to fit the ask; pixel decodes never
        // upscale.
        boolean vector = r.vector();
        // Vector scale starts unbounded, pixel scale at 1. A pixel source of 400 by 200 asked at
        // 100 by 0 gets scale 0.25, needing a decode of at least 100 by 50.
        double scale = vector ? Double.MAX_VALUE : 1;
        if (ref.width() > 0) {
            scale = Math.min(scale, (double) ref.width()
                    / r.srcWidth());
        }
        if (ref.height() > 0) {
            scale = Math.min(scale, (double) ref.height()
                    / r.srcHeight());
        }
        if (vector) {
            // A vector ask with no explicit size accepts any decode.
            if (scale == Double.MAX_VALUE) {
                return true;
            }
            // Accept a decode one pixel short of the rounded-up size.
            return r.width() >= Math.ceil(
                        r.srcWidth() * scale - 1e-6) - 1
                    && r.height() >= Math.ceil(
                        r.srcHeight() * scale - 1e-6) - 1;
        }
        // Asked at 800 by 0, a 400 by 200 pixel source keeps scale 1, so a 400 by 200 decode
        // covers it; each side needs at least 1.
        return r.width() >= Math.max(1, Math.round(r.srcWidth() * scale))
                && r.height() >= Math.max(1, Math.round(r.srcHeight() * scale));
    }

    /**
     * Every reference layout has made so far, answered or not.
     */
    public List<ImageRef> allNeeded() {
        actor.check("ImageTable.allNeeded");
        // A copy, so callers cannot change the needed set.
        return new ArrayList<>(wanted.values());
    }
}
