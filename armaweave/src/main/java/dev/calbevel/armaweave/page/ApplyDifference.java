/*
 * Turns one restyle pass's records into box-tree updates. For each record, damage() works out how
 * much must be redone and, where the change can be applied in place, swaps the new style onto
 * text, anonymous, generated, first-letter and slice-piece boxes, logging each old/new pair in an
 * identity map. apply() then sends REBUILD records to ConstructionClimb and sorts the rest into
 * paint and layout lists. It does the same for list boxes taken from the restyle pass. Next it
 * rewrites cached frags through the shared pair map, and only then marks paint and layout and runs
 * the construction pass. letterChanged and rebuild are separate entry points that do not touch
 * this state.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Damage;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies one restyle pass's old/new style pairs to the existing box tree:
 * each restyled box gets its new style and is marked for repaint, relayout,
 * or a construction rebuild.
 */
final class ApplyDifference {
    private ApplyDifference() {
    }

    /**
     * Applies one pass and returns the worst damage found. {@code damageTally},
     * when non-null, counts how many restyled boxes landed on each damage kind.
     */
    static Damage apply(PageView pv, PageView.Layer layer, List<StyleRecalc.Restyled> changes, int[] damageTally) {
        // Damage values are compared with compareTo, so this relies on the enum being declared in
        // rising severity from NONE up to REBUILD; damageTally is indexed by ordinal and so needs
        // one slot per constant.
        Damage worst = Damage.NONE;
        // Old/new style pair per restyled box, used to restyle the frags that carry the old style.
        final Map<Box, Style[]> restyled = new IdentityHashMap<>();
        // Boxes whose own style or generated content changed.
        final List<Box> touched = new ArrayList<>();
        // Boxes are only collected here and marked after the loops, so every style swap and frag
        // rewrite is done before any paint or layout is requested.
        final List<Box> painters = new ArrayList<>();
        final List<Box> relayouters = new ArrayList<>();
        // Filled by the overflow transform hook with boxes whose scroll state must be refreshed;
        // usually empty, hence the zero capacity.
        final List<Box> autoPainters = new ArrayList<>(0);
        // Old styles that map to more than one new style in this pass.
        final Set<Style> shared = shared(changes);
        for (StyleRecalc.Restyled change : changes) {
            // Besides measuring, this call already swaps styles and adds to the restyled map for
            // boxes that can be changed in place.
            final Damage d = damage(layer.builder, change, restyled, shared);
            if (damageTally != null) {
                damageTally[d.ordinal()]++;
            }
            if (d.compareTo(worst) > 0) {
                worst = d;
            }
            if (d == Damage.REBUILD) {
                // On REBUILD nothing is applied in place; the box is handed to the construction
                // climb with both styles, and the construction pass is told to redo counters when
                // counter data moved.
                if (countsChanged(change)) {
                    layer.builder.constructionPass.countsChanged = true;
                }
                ConstructionClimb.mark(layer.builder, change.inst(), change.old(),
                        change.now());
            } else {
                final Box target = change.inst().box;
                // below a display:none ancestor only SVG content still needs a repaint
                final Damage dd = d != Damage.NONE && notShown(target)
                        ? BoxBuilder.inSvg(target) || "svg".equals(target.tag) ? Damage.PAINT : Damage.NONE : d;
                // Only changed boxes join the touched list, so records with the same style object
                // and no pseudo change never get their frags rewritten.
                final boolean changed = change.old() != change.now() || change.pseudo() != 0;
                // A transform change drops the cached extents and lets overflow recompute, which
                // may add scroll boxes to autoPainters.
                if (changed && dd == Damage.PAINT && TransformChange.differs(change.old(), change.now())) {
                    Extents.drop(target);
                    layer.layout().overflow.afterTransform(target, autoPainters);
                }
                // A split box spreads the same damage, and the touched flag, to each of its slice
                // pieces.
                if (target.slicePieces == null) {
                    applied(target, dd, changed, touched, painters, relayouters);
                } else {
                    for (final Box piece : target.slicePieces) {
                        applied(piece, dd, changed, touched, painters, relayouters);
                    }
                }
            }
        }
        for (final Box b : autoPainters) {
            pv.scrolling.laidOut(b);
        }
        // List boxes are given false for the changed flag, so they are never touched. On REBUILD
        // their current style is passed as both the old and the new style.
        for (final Box list : layer.builder.styleRecalc.takeLists()) {
            final Damage d = ListLooks.restyled(list);
            if (damageTally != null) {
                damageTally[d.ordinal()]++;
            }
            if (d.compareTo(worst) > 0) {
                worst = d;
            }
            if (d == Damage.REBUILD) {
                ConstructionClimb.mark(layer.builder, list.inst, list.style, list.style);
            } else {
                applied(list, d, false, touched, painters, relayouters);
            }
        }
        // Identity set shared by every climb: a climb stops at the first box already seen, because
        // that box's ancestors were handled by an earlier climb, so each frag list is rewritten at
        // most once.
        final Set<Box> climbed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final Box box : touched) {
            // restyle the frags of generated and anonymous boxes below, then of the box and
            // each ancestor once
            fragsBelow(box, restyled);
            // Frags that carry a restyled box's old style may sit in ancestor lists as well, so
            // every ancestor up to the root is scanned; restyledFor matches each frag by its owner
            // and old style.
            for (Box n = box; n != null && climbed.add(n); n = n.parent) {
                restyleFrags(n, restyled);
            }
        }
        for (final Box painter : painters) {
            painter.markPaint();
        }
        for (final Box relayouter : relayouters) {
            layer.needLayout(relayouter);
        }
        // Short-circuit: the paint list is only scanned for a recorded box when no box needs
        // layout.
        if (!relayouters.isEmpty() || anyRecorded(painters)) {
            pv.needRecord = true;
        }
        // A true result from the construction pass raises the returned damage to REBUILD, even
        // when no record asked for it.
        if (ConstructionPass.run(pv, layer) && worst != Damage.REBUILD) {
            worst = Damage.REBUILD;
        }
        return worst;
    }

    /** True when any of the boxes to repaint is part of the recording. */
    private static boolean anyRecorded(final List<Box> painters) {
        // Returns at the first box that is not out of the record; an empty list gives false.
        for (final Box painter : painters) {
            if (!painter.outOfRecord()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The boolean adds the box to the touched list (frag rewrite); the damage picks the paint or
     * layout list, and NONE adds it to neither.
     */
    private static void applied(final Box box, final Damage damage, final boolean changed,
                                final List<Box> touched, final List<Box> painters,
                                final List<Box> relayouters) {
        if (changed) {
            touched.add(box);
        }
        if (damage == Damage.PAINT) {
            painters.add(box);
        } else if (damage == Damage.LAYOUT) {
            relayouters.add(box);
        }
    }

    /**
     * True when the counter data of the element or its ::before/::after styles
     * changed, or the marker pseudo was restyled.
     */
    private static boolean countsChanged(final StyleRecalc.Restyled r) {
        // Counter data is compared by reference with !=, so a new but equal counter object still
        // counts as changed.
        if (ListCounts.countsOf(r.old()) != ListCounts.countsOf(r.now())
                || (r.pseudo() & StyleRecalc.OTHER) != 0) {
            return true;
        }
        // The record's before/after styles are the old pseudo styles; the instance's fields hold
        // the current ones.
        return ListCounts.countsOf(r.before()) != ListCounts.countsOf(r.inst().before)
                || ListCounts.countsOf(r.after()) != ListCounts.countsOf(r.inst().after);
    }

    /**
     * Marks every box of the layer's root instance, when the layer has a root box, then rebuilds
     * the whole layer.
     */
    static void rebuild(final PageView.Layer l) {
        if (l.box != null) {
            l.box.inst.markBoxes();
        }
        ConstructionPass.whole(l);
    }

    /**
     * Starts at the box itself; boxes with no style are passed over.
     */
    private static boolean notShown(final Box box) {
        for (Box b = box; b != null; b = b.parent) {
            if (b.style != null && b.style.isNone()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each old style to the first new style seen for it. Example: records S→A then S→B put S
     * in the result, while S→A twice does not. Records with no old style or an unchanged style are
     * skipped.
     */
    private static Set<Style> shared(final List<StyleRecalc.Restyled> changes) {
        final Map<Style, Style> to = new IdentityHashMap<>();
        final Set<Style> ambiguous = Collections.newSetFromMap(new IdentityHashMap<>());
        for (final StyleRecalc.Restyled r : changes) {
            if (r.old() != null && r.old() != r.now()) {
                final Style was = to.putIfAbsent(r.old(), r.now());
                if (was != null && was != r.now()) {
                    ambiguous.add(r.old());
                }
            }
        }
        return ambiguous;
    }

    private static Damage damage(final BoxBuilder builder, final StyleRecalc.Restyled r,
                                 final Map<Box, Style[]> restyled, final Set<Style> shared) {
        // Checks run from cheapest to most structural; any REBUILD returns at once, because
        // further in-place work would be discarded.
        final Box box = r.inst().box;
        Damage damage = generated(box, r, restyled);
        if (damage == Damage.REBUILD) {
            return damage;
        }
        final Style old = r.old();
        final Style now = r.now();
        damage = max(damage, StyleDifference.damage(old, now));
        // A value of 1 forces at least a repaint and 2 at least a relayout, on top of the style
        // difference.
        if (r.svg() == 1) {
            damage = max(damage, Damage.PAINT);
        }
        if (r.svg() == 2) {
            damage = max(damage, Damage.LAYOUT);
        }
        // Same style object: only pseudo or svg flags changed, so nothing below needs to be
        // restyled.
        if (old == now || damage == Damage.REBUILD) {
            return damage;
        }
        // These cases leave the box structure tied to the old style, so it can only be rebuilt: no
        // previous style, a box in a split or linked structure, display:contents on either side,
        // alt-text sizing, or a moved spanner cut.
        if (old == null || apart(box) || old.display == Display.CONTENTS
                || now.display == Display.CONTENTS || AltText.sizesDecide(box, old, now)
                || SpannerSplit.cutMoved(box, old, now)) {
            return Damage.REBUILD;
        }
        // With several new styles for one old style, a frag carrying it cannot be mapped to a
        // single new style, so no pair is logged and a relayout must recreate the frags.
        if (shared.contains(old)) {
            // the old style maps to several new ones, so frags cannot be restyled by it
            damage = max(damage, Damage.LAYOUT);
        } else {
            restyled.put(box, new Style[]{old, now});
        }
        damage = max(damage, kids(builder, box, box, old, now, restyled));
        if (box.slicePieces != null) {
            damage = max(damage, pieces(builder, box, old, now, restyled));
        }
        if (damage == Damage.REBUILD) {
            return damage;
        }
        // viewed() forces at least a relayout, but only for boxes not split into slice pieces.
        if (r.viewed() && box.slicePieces == null) {
            damage = max(damage, Damage.LAYOUT);
        }
        if (damage == Damage.PAINT && (paintsFromLayout(box) || paintedAbove(box)
                || LinePairs.copied(box))) {
            // paint data computed during layout would stay stale after a repaint alone
            damage = Damage.LAYOUT;
        }
        // Paint that moves to below table cells only after the change needs cell layout to be
        // redone.
        if (damage == Damage.PAINT && TableLayout.paintsUnderCells(now)
                && !TableLayout.paintsUnderCells(old)) {
            damage = Damage.LAYOUT;
        }
        return damage;
    }

    /**
     * el is the element whose style changed and box is the container being scanned: el itself, an
     * anonymous wrapper or a slice piece. Text kids must carry the old style and take the new one.
     * Anonymous kids are checked and rederived, then scanned recursively. Other element kids are
     * left alone.
     */
    private static Damage kids(final BoxBuilder builder, final Box el, final Box box,
                               final Style old, final Style now,
                               final Map<Box, Style[]> restyled) {
        Damage damage = Damage.NONE;
        for (final Box kid : box.kids) {
            if (kid.generated) {
                // ::before, ::after and ::marker are handled by their own records; ::first-letter
                // is restyled in place; any other generated kid forces a rebuild.
                if (!kid.tag.equals("::before") && !kid.tag.equals("::after") && !kid.tag.equals("::marker")) {
                    if (!kid.tag.equals("::first-letter")) {
                        return Damage.REBUILD;
                    }
                    damage = max(damage, letter(builder, el, kid, now, restyled));
                    if (damage == Damage.REBUILD) {
                        return damage;
                    }
                }
                continue;
            }
            if (kid.kind == Box.Kind.TEXT) {
                if (kid.style != old) return Damage.REBUILD;
                kid.setStyle(now);
                continue;
            }
            if (kid.kind == Box.Kind.ANONYMOUS) {
                final String inline = "display: " + BoxBuilder.anonDisplay(kid.tag);

                // Deriving the anonymous style from the old parent style must reproduce the kid's
                // current style; if not, the wrapper came from something else and is rebuilt.
                if (kid.style == null || !StyleDifference.same(builder.anonStyle(kid, old, inline), kid.style)) {
                    return Damage.REBUILD;
                }
                final Style wrapped = builder.anonStyle(kid, now, inline);
                damage = max(damage, StyleDifference.damage(kid.style, wrapped));
                if (kid.style != wrapped) {
                    restyled.put(kid, new Style[]{kid.style, wrapped});
                }
                kid.setStyle(wrapped);
                damage = max(damage, kids(builder, el, kid, old, now, restyled));
                if (damage == Damage.REBUILD) {
                    return damage;
                }
            }
        }
        return damage;
    }

    /**
     * Each piece other than the original box takes the new style, and its pair is logged under the
     * same old style. Every piece, the box included, gets a layout style built from its index, the
     * piece count and the parent's style.
     */
    private static Damage pieces(final BoxBuilder builder, final Box box, final Style old,
                                 final Style now, final Map<Box, Style[]> restyled) {
        final List<Box> pieces = box.slicePieces;
        final Style full = SpannerSplit.parentStyle(box);
        Damage damage = Damage.NONE;
        for (int i = 0; i < pieces.size(); i++) {
            final Box piece = pieces.get(i);
            if (piece != box) {
                piece.setStyle(now);
                restyled.put(piece, new Style[]{old, now});
                damage = max(damage, kids(builder, box, piece, old, now, restyled));
                if (damage == Damage.REBUILD) {
                    return damage;
                }
            }
            piece.layoutStyle(SpannerSplit.view(now, i, pieces.size(), full));
        }
        // a fixed height is divided among the pieces, so it needs a relayout
        return now.height.isAuto() ? damage : max(damage, Damage.LAYOUT);
    }

    private static Damage letter(final BoxBuilder builder, final Box el, final Box kid,
                                 final Style now, final Map<Box, Style[]> restyled) {
        // nearest element ancestor that holds the first letter
        Box block = el;
        while (block != null
                && (block.kind != Box.Kind.ELEMENT || block.style == null || !LetterReach.holds(block))) {
            block = block.parent;
        }
        if (kid.outerLetter || block == null) return Damage.REBUILD;
        // With no first-letter rules left, the letter box should no longer exist, so it is
        // rebuilt.
        final List<StyleSheet.Rule> letterRules = builder.letterRules(block);
        if (letterRules.isEmpty()) {
            return Damage.REBUILD;
        }
        final Style was = kid.style;
        final Style ls = builder.firstLetter.letterStyle(block, now, block == el, letterRules);
        // A none letter style also removes the box, so it is rebuilt too.
        if (was == null || ls.isNone()) {
            return Damage.REBUILD;
        }
        if (StyleDifference.same(was, ls)) {
            return Damage.NONE;
        }
        final Damage damage = StyleDifference.damage(was, ls);
        if (damage == Damage.REBUILD) {
            return damage;
        }
        // only plain text carrying the old letter style can be restyled in place
        for (final Box text : kid.kids) {
            if (text.kind != Box.Kind.TEXT || text.style != was) {
                return Damage.REBUILD;
            }
        }
        kid.setStyle(ls);
        for (final Box text : kid.kids) {
            text.setStyle(ls);
        }
        restyled.put(kid, new Style[]{was, ls});
        return damage;
    }

    /**
     * Reports whether the block's first-letter box no longer matches what its rules would produce
     * now. A letter not yet cut out changes only if rules now exist; no letter at all means no
     * change. When ownChanged is set and the letter sits directly in the block, it reports no change.
     * Otherwise the letter style is rebuilt from the owner's style and compared.
     */
    static boolean letterChanged(final BoxBuilder builder, final Box block,
                                 final boolean ownChanged) {
        final Box kid = letterOf(block, false);
        final List<StyleSheet.Rule> rules = builder.letterRules(block);
        if (kid == UNCUT) {
            return !rules.isEmpty();
        }
        if (kid == null) {
            return false;
        }
        Box owner = kid.parent;
        // Anonymous wrappers are skipped so the owner is the nearest non-anonymous ancestor.
        while (owner != null && owner.kind == Box.Kind.ANONYMOUS) {
            owner = owner.parent;
        }
        if (owner == null || kid.outerLetter || kid.style == null) {
            return true;
        }
        if (ownChanged && owner == block) {
            return false;
        }
        if (rules.isEmpty()) {
            return true;
        }
        // Takes the owner's instance style when the owner is its instance's primary box, else the
        // box's own style.
        final Style ps = owner.inst.box == owner && owner.inst.style != null
                ? owner.inst.style : owner.style;
        final Style ls = builder.firstLetter.letterStyle(block, ps, owner == block, rules);
        return ls.isNone() || !StyleDifference.same(kid.style, ls);
    }

    /** Marker for text that has a first letter but no ::first-letter box yet. */
    private static final Box UNCUT = new Box(Box.Kind.TEXT, "#text", "", null);

    /**
     * Walks kids in document order. The first ::first-letter found wins, but null is returned when
     * it is nested and not an outer letter. Non-blank text gives UNCUT; blank text, markers,
     * floats and absolutes are skipped. A kid with no style, an atomic inline or a generated box
     * other than ::before ends the search with null.
     */
    private static Box letterOf(final Box b, final boolean nested) {
        for (final Box kid : b.kids) {
            if (kid.generated && "::first-letter".equals(kid.tag)) {
                return nested && !kid.outerLetter ? null : kid;
            }
            if (kid.generated && "::marker".equals(kid.tag)) {
                continue;
            }
            if (kid.kind == Box.Kind.TEXT) {
                if (kid.text != null && !kid.text.isBlank()) {
                    return UNCUT;
                }
                continue;
            }
            if (kid.style == null || kid.atomicInline()
                    || kid.generated && !"::before".equals(kid.tag)) {
                return null;
            }
            if (!kid.generated && (kid.style.floating || kid.style.absolute)) {
                continue;
            }
            final boolean block = !kid.style.isInlineLevel();
            // Once the walk has gone into a block-level element, nested stays true for everything
            // below it.
            final Box k = letterOf(kid, nested || block && kid.kind == Box.Kind.ELEMENT);
            // A block-level kid ends the search even with no letter found; an empty inline lets
            // the scan go on to the next sibling.
            if (k != null || block) {
                return k;
            }
        }
        return null;
    }

    private static Damage generated(final Box box, final StyleRecalc.Restyled r,
                                    final Map<Box, Style[]> restyled) {
        // Bit 4 forces a rebuild; bit 1 handles ::before and bit 2 ::after, and ::after is skipped
        // once ::before already needs a rebuild.
        final int pseudo = r.pseudo();
        if (pseudo == 0) return Damage.NONE;
        if ((pseudo & StyleRecalc.OTHER) != 0) return Damage.REBUILD;
        Damage damage = Damage.NONE;
        if ((pseudo & StyleRecalc.BEFORE) != 0) {
            damage = generated(box, "::before", r.before(), r.inst().before, restyled);
        }
        if (damage != Damage.REBUILD && (pseudo & StyleRecalc.AFTER) != 0) {
            damage = max(damage, generated(box, "::after", r.after(), r.inst().after, restyled));
        }
        return damage;
    }

    private static Damage generated(final Box box, final String tag, final Style was,
                                    final Style now, final Map<Box, Style[]> restyled) {
        if (was == now) return Damage.NONE;
        // A generated box with no style on either side, or one that becomes a list item, changes
        // box structure.
        if (was == null || now == null || now.display == Display.LIST_ITEM) {
            return Damage.REBUILD;
        }
        Box g = null;
        for (final Box kid : box.kids) {
            // The loop keeps going, so the last matching generated kid is the one used.
            if (kid.generated && tag.equals(kid.tag)) g = kid;
        }
        if (g == null && box.slicePieces != null) {
            // for a split box the generated box may sit on its last piece
            final Box tail = box.slicePieces.get(box.slicePieces.size() - 1);
            for (final Box kid : tail.kids) {
                if (kid.generated && tag.equals(kid.tag)) g = kid;
            }
        }
        if (g == null || g.style != was) {
            return Damage.REBUILD;
        }
        for (final Box kid : g.kids) {
            // Only generated text carrying the old style can be switched in place; any other child
            // forces a rebuild.
            if (kid.kind != Box.Kind.TEXT || !kid.generated || kid.style != was) return Damage.REBUILD;
        }
        final Damage damage = StyleDifference.damage(was, now);
        if (damage == Damage.REBUILD) return damage;
        g.setStyle(now);
        for (final Box kid : g.kids) kid.setStyle(now);
        restyled.put(g, new Style[]{was, now});
        return damage;
    }

    /** True when {@code b} holds paint data computed during layout. */
    private static boolean paintsFromLayout(final Box b) {
        return b.collapsed != null || b.colRules != null || b.rowRules != null
                || b.gapTall != null;
    }

    /** True when an ancestor holds collapsed borders. */
    private static boolean paintedAbove(Box b) {
        for (Box up = b.parent; up != null; up = up.parent) {
            if (up.collapsed != null) {
                return true;
            }
        }
        return false;
    }

    /** True when {@code b} is part of a structure that cannot be restyled in place. */
    private static boolean apart(final Box b) {
        return b.pieces != null || b.splitIn != null || b.splitOut || b.contentsParent != null
                || b.rubyOf != null || b.rubyOrigin != null || b.scrollGroup != null
                || b.scrollButtons != null || b.backdropBox != null;
    }

    private static Damage max(final Damage a, final Damage b) {
        // On a tie the first argument is returned.
        return a.compareTo(b) >= 0 ? a : b;
    }

    /** Restyles the frags of every generated and anonymous box below {@code b}. */
    private static void fragsBelow(final Box b, final Map<Box, Style[]> restyled) {
        // Only goes down through anonymous kids; generated kids have their own frags rewritten,
        // but their children are not visited.
        for (final Box kid : b.kids) {
            if (kid.generated || kid.kind == Box.Kind.ANONYMOUS) {
                restyleFrags(kid, restyled);
                if (kid.kind == Box.Kind.ANONYMOUS) {
                    fragsBelow(kid, restyled);
                }
            }
        }
    }

    /**
     * The new style for {@code f}, looked up on its owner and through anonymous
     * ancestors; null when its style was not restyled.
     */
    private static Style restyledFor(final Box.Frag f, final Map<Box, Style[]> restyled) {
        // Stops at the first non-anonymous owner, so a style pair logged on an element never
        // applies to frags owned by a further ancestor. A pair only applies when the frag's style
        // is the very object logged as old.
        for (Box owner = f.owner(); owner != null; owner = owner.parent) {
            final Style[] pair = restyled.get(owner);
            if (pair != null && f.style() == pair[0]) {
                return pair[1];
            }
            if (owner.kind != Box.Kind.ANONYMOUS) {
                return null;
            }
        }
        return null;
    }

    /** Replaces {@code b}'s frags whose style was restyled with copies carrying the new style. */
    static void restyleFrags(final Box b, final Map<Box, Style[]> restyled) {
        // Copy-on-write: the current list is never changed, and a new list is made only on the
        // first replaced frag. When nothing matches, b.frags is given back the same list.
        List<Box.Frag> frags = b.frags;
        for (int i = 0; i < frags.size(); i++) {
            final Box.Frag f = frags.get(i);
            final Style now = restyledFor(f, restyled);
            if (now != null) {
                if (frags == b.frags) { // copy on first change
                    frags = new ArrayList<>(frags);
                }
                final Box.Frag g = f.withStyle(now);
                frags.set(i, g);
                // An elided entry keyed by the replaced frag is moved to its copy so the lookup
                // still works.
                if (b.elided != null && b.elided.containsKey(f)) {
                    b.elided.put(g, b.elided.remove(f));
                }
            }
        }
        b.frags = frags;
    }
}
