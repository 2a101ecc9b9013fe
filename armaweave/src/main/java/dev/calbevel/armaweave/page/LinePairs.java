/*
 * Builds and caches deep copies of anonymous ruby pairs for line layout: one restyled for the
 * first line, and one whose trailing row has its final NBSP trimmed. Each copy is stored on the
 * source pair as a Copy holding the key list it was built from. A later call with equal keys
 * reuses the cached box after reuse clears its measurement state; different keys rebuild it.
 * Copies point back to their pair through rubyOf, and shown splices a copy into the ruby's
 * children after the pair while hiding the pair. treeCut maps per-child cuts from a copy back onto
 * the pair by key suffix.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/// Cached copies of anonymous ruby pairs: the first-line restyled copy and
/// the copy with a trailing NBSP trimmed, each kept on the pair with the keys
/// it was built under.
final class LinePairs {

    private LinePairs() {
    }

    /// One cached pair copy with the keys it was derived under;
    /// a null box records that no copy applies.
    record Copy(List<Object> from, Box box) {
    }

    /// The pair restyled for `::first-line`, or the pair itself when no
    /// copy applies; the copy is cached on the pair and reused while its
    /// keys match.
    static Box firstLine(Box pair, Box block, List<Box> chain) {
        // The key list starts from the pair's cut source and then gets refs to the block style and
        // to each chain element's style and first-line self, so a change in any of them makes the
        // cached copy stale.
        List<Object> from = InlineItems.RubyCut.source(pair);
        from.add(new InlineItems.Ref(block.style));
        for (var x : chain) {
            from.add(new InlineItems.Ref(x.style));
            from.add(new InlineItems.Ref(x.inst().firstLineSelf));
        }
        var k = pair.firstCopy;
        // A cached null box means no restyle applied under these keys, so the pair itself is
        // returned without rebuilding.
        if (k != null && k.from.equals(from)) {
            if (k.box != null) reuse(k.box);
            return k.box == null ? pair : k.box;
        }
        // A pair whose children fail the ruby text check is never copied, and the null is cached
        // so the check is skipped while the keys still match.
        var c = plain(pair) ? restyled(pair, block, chain) : null;
        k = pair.firstCopy = new Copy(from, c);
        return k.box == null ? pair : k.box;
    }

    /// The first-line-restyled copy, or null when no style changes.
    private static Box restyled(Box pair, Box block, List<Box> chain) {
        // The identity map restyles each distinct source style once and shares the result among
        // all boxes using it. The changed flag records whether any firstLineStyle result is a
        // different object.
        Map<Style, Style> seen = new IdentityHashMap<>();
        boolean[] changed = {false};
        var c = copy(pair, "/~f", st -> st == null ? null : seen.computeIfAbsent(st, s -> {
            var ns = LineBreaker.firstLineStyle(s, chain, block);
            changed[0] |= ns != s;
            return ns;
        }));
        // When every style comes back identical, the copy is dropped, so firstLine caches null and
        // keeps using the pair.
        if (!changed[0]) return null;
        sides(pair, c);
        return c;
    }

    /// A copy of the pair with the trailing NBSP of its trailing row trimmed,
    /// or null when the row does not end in one or the pair cannot be copied.
    /// The result is cached on the pair and reused while its keys match.
    static Box lineEnd(Box src) {
        // A negative row index leaves row null, which means no trim applies.
        int at = RubyRows.rowAt(src);
        var row = at < 0 ? null : src.kids.get(at);
        Box t = row != null && row.rubyTrail ? lastText(row) : null;
        if (t == null || !t.text.endsWith("\u00A0")) {
            // Clearing endCopy when no trim applies drops a copy cached for earlier content, so
            // endOf then returns null.
            src.endCopy = null;
            return null;
        }
        var from = InlineItems.RubyCut.source(src);
        var k = src.endCopy;
        if (k != null && k.from.equals(from)) {
            if (k.box != null) reuse(k.box);
            return k.box;
        }
        // The identity mapping keeps every style, so the copy differs from the source only in the
        // trimmed text and trail flag.
        var c = plain(src) ? copy(src, "/~e", UnaryOperator.<Style>identity()) : null;
        if (c != null) {
            // The same index at is valid in the copy because copy preserves child order. For
            // example, a last text of "x" followed by NBSP, length 2, becomes "x".
            var ct = lastText(c.kids.get(at));
            ct.text = ct.text.substring(0, ct.text.length() - 1);
            c.kids.get(at).rubyTrail = false; // the trimmed row no longer trails
        }
        src.endCopy = new Copy(from, c);
        return c;
    }

    /// The cached trailing-space copy, or null when none was built.
    static Box endOf(Box src) {
        return src.endCopy == null ? null : src.endCopy.box;
    }

    /// Marks an atom as shown; for a pair copy, hides its source pair, marks
    /// the ruby split and inserts the copy after the pair and its other copies
    /// when it is not already attached.
    static void shown(Box atom) {
        atom.clampedOut = false;
        // Only a pair copy carries rubyOf; its parent is taken as the ruby that holds the pair.
        if (atom.rubyOf == null) return;
        var pair = atom.rubyOf;
        var ruby = atom.parent;
        var copy = atom;
        pair.clampedOut = true;
        ruby.rubySplit = true;
        // A copy that is already attached only needs the pair hidden and the split flag set.
        if (ruby.kids.contains(copy)) return;
        int at = ruby.kids.indexOf(pair);
        while (at + 1 < ruby.kids.size() && ruby.kids.get(at + 1).rubyOf == pair) at++;
        ruby.kids.add(at < 0 ? ruby.kids.size() : at + 1, copy);
    }

    /// Whether the nearest anonymous pair above a box, reached through ruby
    /// or inline-level ancestors, has a cut or a cached copy.
    static boolean copied(Box b) {
        // The walk passes through ruby-role and inline-level ancestors. It stops with false at the
        // first other styled box or at a box with no style.
        for (var p = b; p != null && p.style != null; p = p.parent) {
            if (p.anonPair) return p.rubyCut != null ||
                    p.firstCopy != null && p.firstCopy.box != null ||
                    p.endCopy != null && p.endCopy.box != null;
            if (p.style.rubyRole != null || p.style.isInlineLevel()) continue;
            return false;
        }
        return false;
    }

    /// The pair a box is the first-line copy of, or null.
    static Box restyledFrom(Box b) {
        var p = b.rubyOf;
        // Only the first-line copy matches. An end copy also has rubyOf set, but it is never the
        // pair's firstCopy box.
        return p != null && p.firstCopy != null && p.firstCopy.box == b ? p : null;
    }

    /// Remaps per-child cuts from a first-line copy's children onto the
    /// pair's children by their `/~f` keys.
    static int[] treeCut(Box copy, Box pair, int[] cut) {
        // Each copy child's key is matched against pair child key plus "/~f", e.g. "k/~f" against
        // "k". Pair children with no match keep a cut of 0.
        int[] out = new int[cut.length];
        for (int j = 0; j < cut.length; j++) {
            String key = copy.kids.get(j).key;
            for (int i = 0; i < pair.kids.size(); i++)
                if (key.equals(pair.kids.get(i).key + "/~f")) out[i] = cut[j];
        }
        return out;
    }

    /// Clears a reused copy's pass inputs and measurement caches so it is
    /// measured afresh.
    static void reuse(Box b) {
        PassInputs.clear(b);
        fresh(b);
    }

    private static void fresh(Box b) {
        // Zeroing the epochs, kept widths and memo on every descendant forces the reused copy to
        // be measured again, not read from stale caches.
        b.minEpoch = 0;
        b.maxEpoch = 0;
        b.widthsKept = 0;
        b.memo = null;
        for (var k : b.kids) fresh(k);
    }

    /// Whether every child of a pair passes the ruby text check.
    private static boolean plain(Box pair) {
        var texts = new ArrayList<Box>();
        for (var k : pair.kids) if (!InlineItems.rubyTexts(k, texts)) return false;
        return true;
    }

    /// Deep-copies a subtree with keys suffixed by `suffix`, mapping each
    /// style through `restyle`.
    private static Box copy(Box b, String suffix, UnaryOperator<Style> restyle) {
        // Copying a copy keeps rubyOf pointing at the original pair, because an existing rubyOf
        // wins over the box itself.
        var c = BoxBuilder.copy(b, suffix);
        c.setStyle(restyle.apply(b.style));
        c.text = b.text;
        c.rubyBase = b.rubyBase;
        c.rubyTrail = b.rubyTrail;
        // Only pair copies trace back to their source pair; other copies trace nothing.
        c.rubyOf = b.anonPair ? b.rubyOf != null ? b.rubyOf : b : null;
        for (var k : b.kids) c.add(copy(k, suffix, restyle));
        return c;
    }

    private static Box lastText(Box b) {
        // This searches depth-first from the last child and skips empty text, so the result is the
        // deepest last non-empty text run.
        for (int i = b.kids.size() - 1; i >= 0; i--) {
            var k = b.kids.get(i);
            if (k.kind == Box.Kind.TEXT) {
                if (k.text != null && !k.text.isEmpty()) return k;
            } else {
                var t = lastText(k);
                if (t != null) return t;
            }
        }
        return null;
    }

    /// Reorders a copy's annotation rows around its base row when restyling
    /// moved any of them to the other side, keeping each side's order.
    private static void sides(Box pair, Box c) {
        int at = RubyRows.rowAt(pair);
        // In vertical-lr, rows before the base sit under it and rows after sit over it; every
        // other writing mode reverses this.
        boolean lr = pair.parent.style.get("writing-mode").equals("vertical-lr");
        boolean moved = false;
        List<Box> over = new ArrayList<>(), under = new ArrayList<>(),
                overIn = new ArrayList<>(), underIn = new ArrayList<>();
        for (int i = at - 1; i >= 0; i--) (lr ? underIn : overIn).add(c.kids.get(i));
        for (int i = at + 1; i < c.kids.size(); i++) (lr ? overIn : underIn).add(c.kids.get(i));
        for (int s = 0; s < 2; s++)
            for (var a : s == 0 ? overIn : underIn) {
                // A row's index in the copy equals its index in the pair, because copy keeps child
                // order.
                var src = pair.kids.get(c.kids.indexOf(a));
                // If restyling changed rubyUnder, its new value picks the side. Otherwise the row
                // stays on the side it was collected from.
                boolean u = a.style.rubyUnder != src.style.rubyUnder
                        ? a.style.rubyUnder : s == 1;
                moved |= u != (s == 1);
                (u ? under : over).add(a);
            }
        if (!moved) return;
        var row = c.kids.get(at);
        var before = lr ? under : over;
        var after = lr ? over : under;
        c.kids.clear();
        // Rows before the base were gathered outward from it, so adding them in reverse restores
        // the original order, with rows moved across placed outermost.
        for (int i = before.size() - 1; i >= 0; i--) c.kids.add(before.get(i));
        c.kids.add(row);
        c.kids.addAll(after);
    }

}
