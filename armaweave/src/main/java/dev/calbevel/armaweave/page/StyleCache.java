/*
 * Memoizes computed styles so that elements with the same matched rules, tag, inline text, hints
 * and environment can reuse a style instead of computing it again. A caller builds a Key with
 * key(), asks find() for a usable Entry under a given parent, and on a miss computes the style and
 * files it with add(). Each hash maps to one Bucket holding the key's kept copy and its entries,
 * and a colliding key evicts that bucket. Buckets whose inline string has been collected reach the
 * reference queue and are removed by expunge() at the start of every find() and add().
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.ShareKey;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Cache of computed styles keyed by matched rules and element inputs.
 *
 * <p>Entries are bucketed by key hash with full-field equality verification; a
 * hash match with mismatched fields becomes a miss, never a wrong style.
 * Parents are matched by identity, plus a cross-parent fast path for free
 * entries whose parents reduce to the same inherited inputs
 * ({@link ShareKey#parentInputs}). Inline-style entries die with their string:
 * buckets hold it weakly, and expunged buckets drop all their entries.
 */
final class StyleCache {
    /** Lookup key: the matched rules by identity plus the element's share-relevant inputs. */
    static final class Key {
        /**
         * Precomputed once and used as the bucket map key; correspondsTo() then settles real
         * equality.
         */
        final long hash;
        final List<StyleSheet.Rule> rules;
        final String tag, inline;
        final List<String> hints;
        final boolean quirks, self;
        final long env;
        /** Signature and element-position bits for self keys, xored with the frame. */
        final long own;

        Key(List<StyleSheet.Rule> rules, String tag, String inline, List<String> hints,
            boolean quirks, boolean self, long env, long own) {
            this.rules = rules; this.tag = tag; this.inline = inline; this.hints = hints;
            this.quirks = quirks; this.self = self; this.env = env; this.own = own;
            // Each field is folded in through Hash64.mix, and quirks and self add 1 and 2, so all
            // four flag combinations give distinct inputs. The inline text counts by its String
            // hash, and a null inline contributes 0.
            long h = Hash64.mix(StyleCache.ruleHash(rules) ^ Hash64.of(tag));
            h = Hash64.mix(h * 31 + (inline == null ? 0 : inline.hashCode()));
            h = Hash64.mix(h * 31 + hints.hashCode() + (quirks ? 1 : 0) + (self ? 2 : 0));
            this.hash = Hash64.mix(h ^ Hash64.mix(env * 31 + own));
        }

        boolean correspondsTo(Key k) {
            // Inline is compared here only by null-ness; the text itself is checked against the
            // bucket's weak referent in Bucket.holds().
            if (k.quirks != quirks || k.self != self || k.env != env || k.own != own
                || !k.tag.equals(tag) || k.rules.size() != rules.size() || (k.inline == null) != (inline == null))
                return false;
            // Rules are compared by identity, matching ruleHash(), which hashes identity rather
            // than content.
            for (int i = 0; i < rules.size(); i++) if (k.rules.get(i) != rules.get(i)) return false;
            return k.hints.equals(hints);
        }

        /** The copy a bucket keeps: snapshots the rules, drops the inline text. */
        Key kept() { return new Key(List.copyOf(rules), tag, inline == null ? null : "", hints, quirks, self, env, own, hash); }

        /**
         * Reuses the caller's hash so the kept key still lands in the same bucket after its inline
         * text has been replaced.
         */
        private Key(List<StyleSheet.Rule> rules, String tag, String inline, List<String> hints,
                    boolean quirks, boolean self, long env, long own, long hash) {
            this.rules = rules; this.tag = tag; this.inline = inline; this.hints = hints;
            this.quirks = quirks; this.self = self; this.env = env; this.own = own; this.hash = hash;
        }
    }

    /** One memoized style: free entries match other parents via {@code token} (resolved parent inputs), self entries only their exact parent. */
    static final class Entry {
        final Style style, parent;
        /**
         * Compared by identity against the lookup parent's token; null marks an entry that only
         * its own parent can hit.
         */
        final Object token;
        /** What the style reads off its parent, compared on cross-parent hits; {@code null} when there is nothing to compare. */
        final List<String> reads;
        Entry(Style style, Style parent, Object token, List<String> reads) {
            this.style = style; this.parent = parent; this.token = token; this.reads = reads;
        }
    }

    /** Holds the inline string weakly; queued on {@code gone} once it dies. */
    private static final class Bucket extends WeakReference<String> {
        final Key key;
        final List<Entry> entries;
        /**
         * The inline string is the weak referent, so the bucket keeps the text alive for as long
         * as a live key, not the bucket itself, holds it.
         */
        Bucket(Key key, String inline, List<Entry> entries, ReferenceQueue<String> q) {
            super(inline, q); this.key = key; this.entries = entries;
        }
        boolean holds(Key k) {
            if (!key.correspondsTo(k)) return false;
            if (k.inline == null) return true;
            String text = get();
            // A collected referent counts as a miss, so a dead inline bucket is never matched even
            // before expunge() has seen it.
            return text != null && (text == k.inline || text.equals(k.inline));
        }
    }

    private final Map<Long, Bucket> buckets = new HashMap<>();
    private final ReferenceQueue<String> gone = new ReferenceQueue<>();
    /** Memoized token per parent Style. */
    private final Map<Style, Object> parentTokens = new WeakHashMap<>();
    /** Canonical token per distinct parent inputs, so equal inputs share one token. */
    private final Map<Object, WeakReference<Object>> tokens = new WeakHashMap<>();
    /** Memoized {@link ShareKey#readsElement} per declarations map, by identity. */
    private final Map<Map<String, String>, Boolean> readsElement = new IdentityHashMap<>();

    /** Build the lookup key for the child described by {@code box} under {@code frame}. */
    Key key(Box box, Style parent, List<StyleSheet.Rule> rules, String inline,
            long env, long signature, long frame) {
        // The key is self (bound to its exact parent) when the rules or inline style read the element,
        // or when the box can't share its style across parents.
        boolean reads = readsElement(rules);
        // Any of these makes the style depend on this exact element or parent, so the key gets the
        // signature mixed into own and cannot share across parents.
        boolean self = reads || parent == null || box.inst().root || box.kind != Box.Kind.ELEMENT
            || !ShareKey.elementFree(box.inst) || ShareKey.readsElement(inline);
        long own = 0;
        if (self) {
            own = signature;
            // For example, index 3 with 5 siblings adds 3 * 65537 + 5 = 196616 before mixing, so
            // different positions give different keys.
            if (reads) own = Hash64.mix(own * 31 + box.inst().index * 65537L + box.inst().siblings);
        }
        // The frame is xored in for every key, so a free key (own 0) carries just the frame.
        return new Key(rules, box.tag, inline, ShareKey.hints(box.inst), box.quirksMode(), self, env, own ^ frame);
    }

    /** The cached style for {@code key} under {@code parent}, or {@code null}. */
    Entry find(Key key, Style parent, StyleSheet sheet) {
        expunge();
        Bucket b = buckets.get(key.hash);
        if (b == null) return null;
        // A bucket that fails to match is dropped now, because add() would replace it with a fresh
        // bucket anyway.
        if (!b.holds(key)) { drop(b); return null; }
        // Resolved lazily, only when a free entry for another parent is met.
        Object token = null;
        // Newest entries first.
        for (int i = b.entries.size() - 1; i >= 0; i--) {
            Entry e = b.entries.get(i);
            // An exact parent hit is taken for both free and self keys.
            if (e.parent == parent) { refreshKey(b, key); return e; }
            // Self keys and exact-only entries never cross parents.
            if (e.token == null || key.self) continue;
            if (token == null) token = parentToken(parent, sheet);
            // Identity comparison works because tokens are canonical per distinct parent inputs.
            // The reads check confirms that whatever the style takes from its parent agrees
            // between the two parents.
            if (e.token == token && (e.reads == null || ShareKey.sameReads(e.reads, e.parent, parent))) {
                refreshKey(b, key); return e;
            }
        }
        return null;
    }

    /** Files a fresh entry, replacing entries for the same parent or holding {@code stale}. */
    void add(Key key, Style parent, Style style, Style stale, StyleSheet sheet) {
        expunge();
        Bucket b = buckets.get(key.hash);
        if (b != null && !b.holds(key)) { drop(b); b = null; }
        if (b == null) {
            // The kept key snapshots the rule list, so later changes to the caller's list cannot
            // change what the bucket compares against.
            b = new Bucket(key.kept(), key.inline, new ArrayList<>(2), gone);
            buckets.put(key.hash, b);
        }
        // A null token makes the entry reachable only from this exact parent.
        Object token = key.self || parent == null ? null : parentToken(parent, sheet);
        for (int i = b.entries.size() - 1; i >= 0; i--) {
            Entry e = b.entries.get(i);
            // Iterating backwards lets removal by index proceed without skipping entries. This
            // keeps at most one entry per parent and evicts an entry whose style is being
            // replaced.
            if (e.parent == parent || e.style == stale) b.entries.remove(i);
        }
        b.entries.add(new Entry(style, parent, token, ShareKey.parentReads(style)));
    }

    /** A hit through an equal-but-distinct inline key transfers the bucket's text to it, so the old text can die. */
    private void refreshKey(Bucket b, Key key) {
        // Nothing to do for keys without inline text or when the bucket already holds this very
        // string.
        if (key.inline == null || b.get() == key.inline) return;
        // The old bucket is left to be queued later; expunge() ignores it because the map no
        // longer points to it.
        buckets.put(key.hash, new Bucket(b.key, key.inline, b.entries, gone));
    }

    /**
     * Hash of the child's tag, hints, quirks mode and {@code env}, for grouping children before keys are built;
     * also mixes in the signature, and the element position when the rules read the element, whenever the key would be self.
     */
    long pseudoOwn(Box box, List<StyleSheet.Rule> rules, String inline, long signature, long env) {
        // Same self decision as key(), minus the null-parent case, which this method has no parent
        // to test.
        boolean reads = readsElement(rules);
        boolean self = reads || box.kind != Box.Kind.ELEMENT
            || box.inst().root || !ShareKey.elementFree(box.inst) || ShareKey.readsElement(inline);
        long own = Hash64.mix(env * 31 + Hash64.of(box.tag));
        own = Hash64.mix(own * 31 + ShareKey.hints(box.inst).hashCode() * 2L + (box.quirksMode() ? 1 : 0));
        // Free children group by tag, hints, quirks mode and env alone, and the frame is never
        // mixed in here.
        if (!self) return own;
        own = Hash64.mix(own * 31 + signature);
        return reads ? Hash64.mix(own * 31 + box.inst().index * 65537L + box.inst().siblings) : own;
    }

    /** Whether any rule's declarations read the element. */
    private boolean readsElement(List<StyleSheet.Rule> rules) {
        for (StyleSheet.Rule r : rules)
            if (readsElement(r.declarations()) || readsElement(r.important())) return true;
        return false;
    }

    /**
     * Null and empty maps answer false without being cached, and other maps are memoized by
     * identity, so a mutated map keeps its first answer.
     */
    private boolean readsElement(Map<String, String> declarations) {
        if (declarations == null || declarations.isEmpty()) return false;
        Boolean r = readsElement.get(declarations);
        if (r == null) readsElement.put(declarations, r = ShareKey.readsElement(declarations));
        return r;
    }

    /** The parent's token: one canonical object per distinct inherited inputs, memoized per parent. */
    Object parentToken(Style parent, StyleSheet sheet) {
        Object token = parentTokens.get(parent);
        if (token != null) return token;
        Object inputs = ShareKey.parentInputs(parent, sheet);
        WeakReference<Object> known = tokens.get(inputs);
        token = known == null ? null : known.get();
        if (token == null) tokens.put(token = inputs, new WeakReference<>(inputs));
        parentTokens.put(parent, token);
        return token;
    }

    // ── housekeeping ────────────────────────────────────────────────────────

    void clear() { buckets.clear(); parentTokens.clear(); tokens.clear(); readsElement.clear(); expunge(); }

    /**
     * The identity check skips buckets that have already been replaced or dropped, so a newer
     * bucket filed under the same hash survives.
     */
    private void expunge() {
        Bucket b;
        while ((b = (Bucket) gone.poll()) != null) if (buckets.get(b.key.hash) == b) drop(b);
    }

    private void drop(Bucket b) {
        buckets.remove(b.key.hash);
    }

    /** Hashes rules by the identity of their declaration maps plus order, origin and layer. */
    static long ruleHash(List<StyleSheet.Rule> rules) {
        // Starting from the size separates lists that differ only in length, and each rule adds
        // its map identities, order, origin bit and layer.
        long h = rules.size();
        for (StyleSheet.Rule r : rules) {
            h = Hash64.mix(h * 31 + System.identityHashCode(r.declarations()));
            h = Hash64.mix(h * 31 + System.identityHashCode(r.important()));
            h = Hash64.mix(h * 31 + r.order() * 2L + (r.userAgent() ? 1 : 0));
            h = Hash64.mix(h * 31 + Objects.hashCode(r.layer()));
        }
        return h;
    }
}
