/*
 * Turns changes of names, interaction state, rules, media state, :target, shadow hosts and
 * container sizes into style marks on a builder's instances. Which instances are marked follows
 * the sheet's invalidation dependencies (Selector.Deps): a key read in a subject position marks the
 * instance itself (bit 1), one read in an ancestor position marks its subtree (bit 2), one read in
 * a sibling position marks the later siblings, and one read inside :has() re-marks the anchors whose
 * recorded :has verdicts read it.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.html.Element;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Style marks for one builder's instances.
final class Invalidation {
    private final BoxBuilder bb;

    Invalidation(BoxBuilder bb) { this.bb = bb; }

    /// Marks `i` for the changed `keys` (null: any key) as the dependencies read them.
    private boolean mark(Instance i, Set<String> keys) {
        Selector.Deps d = bb.invalidation();
        boolean subject = keys == null || reads(d.subject, keys) || reads(d.wild, keys);
        boolean ancestor = keys == null || reads(d.ancestor, keys) || reads(d.wild, keys);
        boolean sibling = keys == null || reads(d.sibling, keys);
        if (!subject && !ancestor && !sibling) return false;
        i.markStyle(ancestor ? 3 : 1);
        if (sibling && i.parent != null) {
            List<Instance> sibs = i.parent.kids;
            // Earlier siblings too when a selector reads later ones (last-child, nth-last-*).
            int from = bb.readsLaterSiblings() ? 0 : sibs.indexOf(i) + 1;
            for (int n = Math.max(0, from); n < sibs.size(); n++)
                if (sibs.get(n) != i) sibs.get(n).markStyle(ancestor ? 3 : 1);
        }
        return true;
    }

    private static boolean reads(Set<String> read, Set<String> keys) {
        for (String k : keys) if (read.contains(k)) return true;
        return false;
    }

    /// The anchor's recorded :has() verdicts may have flipped: restyles the anchor and what its
    /// style reaches. True when anything was marked.
    boolean hasFlipped(Instance anchor, Map<Selector.HasTest, BoxBuilder.HasSeen> tests) {
        if (tests == null || tests.isEmpty()) return false;
        Selector.Deps d = bb.invalidation();
        // A :has() in an ancestor or sibling position styles the subtree or later siblings too.
        anchor.markStyle(d.above.isEmpty() ? 1 : 3);
        if (anchor.parent != null && !d.sibling.isEmpty())
            for (Instance k : anchor.parent.kids) if (k != anchor) k.markStyle(Instance.RESTYLE_SELF);
        return true;
    }

    /// Something changed at `i` for `keys` (null: anything): finds the :has() verdicts recorded on
    /// its ancestors (and earlier siblings, when verdicts read siblings) that read the keys and
    /// marks their anchors. `self` includes `i`'s own verdicts. True when anything was marked.
    boolean hasReached(Instance i, Set<String> keys, boolean self) {
        if (!bb.watchesHas()) return false;
        boolean any = false;
        if (self) any |= reached(i, keys, 1);
        for (Instance at = i, up = i.parent; up != null; at = up, up = up.parent) {
            any |= reached(up, keys, 1);
            if (bb.hasSiblingArgs)
                for (Instance s : up.kids) {
                    if (s == at) break;
                    any |= reached(s, keys, at == i ? 6 : 4);
                }
        }
        return any;
    }

    private boolean reached(Instance at, Set<String> keys, int scope) {
        if (at.hasSeen == null) return false;
        Map<Selector.HasTest, BoxBuilder.HasSeen> hit = null;
        for (var e : at.hasSeen.entrySet())
            if ((e.getKey().scope() & scope) != 0 && (keys == null || e.getKey().reads(keys))) {
                if (hit == null) hit = new IdentityHashMap<>();
                hit.put(e.getKey(), e.getValue());
            }
        return hit != null && hasFlipped(at, hit);
    }

    /// Classes, ids, attributes or states named by `keys` changed on `i`. `reach` bit 1 reaches
    /// the subtree and bit 2 the later siblings; `restyle` is 0 (nothing read), 1 (restyle),
    /// 2 (restyle the subtree) or 8 (only the inline style changed).
    void namesChanged(Instance i, Set<String> keys, int reach, int restyle) {
        if (restyle == 0) return;
        if (restyle == 8) { i.markStyle(Instance.RESTYLE_INLINE); return; }
        if (restyle == 2 || (reach & 1) != 0) i.markStyle(3);
        else if (!mark(i, keys)) i.markStyle(Instance.RESTYLE_SELF);
        if ((reach & 2) != 0 && i.parent != null) {
            List<Instance> sibs = i.parent.kids;
            for (int n = sibs.indexOf(i) + 1; n > 0 && n < sibs.size(); n++) sibs.get(n).markStyle(3);
        }
    }

    /// Rules of the sheet changed in place: every instance is matched again. Keyframe changes
    /// need the same, since animations read them through the cascade.
    void rulesChanged(Instance root, List<StyleSheet.Rule> rules, Set<?> keyframes) {
        if (!rules.isEmpty() || !keyframes.isEmpty()) root.markStyle(3);
    }

    /// The hover, focus or active box moved from `old` to `now` (keys, either may be null).
    Map<Box, Integer> stateChanged(PageView pv, PageView.Layer l, String old, String now) {
        return stateChanged(pv, l, new String[] {old, now});
    }

    /// Interaction state changed for boxes at these keys: re-reads the state of each box on their
    /// ancestor paths and marks the ones that changed. Returns each changed box with its changed
    /// state bits (as [Expansion#readState]).
    Map<Box, Integer> stateChanged(PageView pv, PageView.Layer l, String... paths) {
        Map<Box, Integer> out = new IdentityHashMap<>();
        for (String key : paths) {
            for (String k = key; k != null && l.owns(k); k = up(k)) {
                Box b = pv.byKey.get(k);
                if (b == null || b.inst == null || out.containsKey(b)) continue;
                int changed = bb.expansion.readState(b);
                if (changed == 0) continue;
                out.put(b, changed);
                if (!mark(b.inst, stateKeys(changed))) b.inst.markStyle(Instance.RESTYLE_SELF);
            }
        }
        return out;
    }

    private static String up(String key) {
        int cut = key.lastIndexOf('/');
        return cut <= 0 ? null : key.substring(0, cut);
    }

    private static final String[] STATES = {":hover", ":focus", ":focus-within", ":focus-visible", ":active",
        ":drag", ":drop", ":drop"};

    private static Set<String> stateKeys(int bits) {
        Set<String> keys = new java.util.HashSet<>();
        for (int n = 0; n < STATES.length; n++) if ((bits & 1 << n) != 0) keys.add(STATES[n]);
        return keys;
    }

    /// The :target element moved from `was` to `now` (either may be null).
    void targetChanged(Instance was, Instance now) {
        for (Instance i : new Instance[] {was, now}) {
            if (i == null || i.box == null) continue;
            i.target = i == now;
            for (Instance up = i; up != null; up = up.parent) up.targetWithin = now != null && within(now, up);
            if (!mark(i, Set.of(":target", ":target-within"))) i.markStyle(Instance.RESTYLE_SELF);
            for (Instance up = i.parent; up != null; up = up.parent) up.markStyle(Instance.RESTYLE_SELF);
        }
    }

    private static boolean within(Instance i, Instance up) {
        for (Instance a = i; a != null; a = a.parent) if (a == up) return true;
        return false;
    }

    /// Shadow hosts whose trees or slots changed: restyles each host's subtree.
    void hostsChanged(Instance root, Set<Element> hosts) {
        if (root.box != null && hosts.contains(root.box.source)) root.markStyle(3);
        for (Instance k : root.kids) hostsChanged(k, hosts);
    }

    /// A media element's state flags changed; true when its instance was marked.
    boolean mediaChanged(Instance i, int flags) {
        if (i.media == flags) return false;
        i.media = flags;
        if (!mark(i, Set.copyOf(BoxBuilder.MEDIA_STATES))) i.markStyle(Instance.RESTYLE_SELF);
        return true;
    }

    /// Query containers whose size flipped a container query: restyles what lies below them.
    static void containersFlipped(BoxBuilder bb, List<Box> flipped, Instance root) {
        for (Box b : flipped) {
            Instance i = b.inst;
            if (i == null) i = root;
            for (Instance k : i.kids) k.markStyle(3);
        }
    }
}
