/*
 * Compares an old and a new computed style and ranks the difference as a Damage class, taking the
 * highest per-slot damage from Slots and then applying escalation rules. It raises damage for
 * viewport-unit slots when the viewport stamp differs, for any differing property without a slot,
 * and for any change while text-emphasis is in use. damage() ranks the change, same() tests full
 * equality, and kids() tells how a parent's change reaches its children through the parent token
 * held in the StyleCache.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Damage;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.PropMap;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Difference of two computed styles, folded into a {@link Damage} class.
 * Stateless; reads only the {@link Style} surface plus {@link LineFinisher#paints} for inline repaint detection.
 */
final class StyleDifference {

    private StyleDifference() {}

    /** Result of {@link #kids} when both styles map to the same parent token. */
    static final int READERS = 1 << 8;

    private static final int I_TEXT_EMPHASIS_STYLE = Slots.id("text-emphasis-style");
    private static final Damage[] CLASSES = Damage.values();

    /** Highest damage class separating the two styles ({@code NONE} when identical); a missing style rebuilds. */
    static Damage damage(Style old, Style now) {
        if (old == now) return Damage.NONE;
        if (old == null || now == null) return Damage.REBUILD;
        // d indexes CLASSES by ordinal, and every loop stops once d reaches 3, the highest value
        // this method produces.
        int d = 0;
        for (int id = 0, n = Slots.count(); id < n && d < 3; id++) {
            String x = old.get(id), y = now.get(id);
            // Identity is checked first because equal strings are often shared, so equals() runs
            // only when the references differ.
            if (x != y && (x == null || !x.equals(y))) d = Math.max(d, Slots.damage(id));
        }
        // Viewport-relative values may resolve differently when the viewport stamp differs.
        if (d < 3 && old.viewportAt != now.viewportAt) d = Math.max(d, viewportDamage(old, now));
        // Properties without a slot can affect anything, so any difference there rebuilds.
        if (d < 3 && untabled(old, now)) d = 3;
        // Layout flags are checked only when the slots gave less than 2, since they can only raise
        // damage to 2.
        if (d < 2 && !sameLayoutFlags(old, now)) d = 2;
        if (d < 1 && !sameTracks(old, now)) d = 1;
        // Any change while text-emphasis is in use rebuilds.
        if (d > 0 && (!"none".equals(old.get(I_TEXT_EMPHASIS_STYLE)) || !"none".equals(now.get(I_TEXT_EMPHASIS_STYLE)))) d = 3;
        return CLASSES[d];
    }

    /** Highest damage among the slots holding a viewport unit in either style. */
    private static int viewportDamage(Style old, Style now) {
        int d = 0;
        for (int id = 0, n = Slots.count(); id < n && d < 3; id++)
            if (viewportUnit(old.get(id)) || viewportUnit(now.get(id))) d = Math.max(d, Slots.damage(id));
        return d;
    }

    static boolean viewportUnit(String v) {
        if (v == null) return false;
        // A digit or '.', an optional s/l/d prefix, then 'v' followed by one of w, h, i, b, m.
        for (int i = v.indexOf('v', 1); i > 0 && i + 1 < v.length(); i = v.indexOf('v', i + 1)) {
            int j = i - 1, p = v.charAt(j);
            if ((p == 's' || p == 'l' || p == 'd') && j > 0) p = v.charAt(j - 1);
            if ((p >= '0' && p <= '9' || p == '.') && "whibm".indexOf(v.charAt(i + 1)) >= 0) return true;
        }
        return false;
    }

    /** True when a non-custom property without a slot differs between the two styles. */
    private static boolean untabled(Style a, Style b) {
        // Checked both ways: the first loop finds changed or removed keys, the second finds keys
        // only b has. Custom properties beginning with "--" are ignored.
        Map<String, String> ma = PropMap.ownOf(a.props), mb = PropMap.ownOf(b.props);
        for (var e : ma.entrySet()) {
            String k = e.getKey();
            if (!k.startsWith("--") && Slots.id(k) < 0 && !e.getValue().equals(mb.get(k))) return true;
        }
        for (String k : mb.keySet())
            if (!k.startsWith("--") && Slots.id(k) < 0 && !ma.containsKey(k)) return true;
        return false;
    }

    /** Container-query bases, inline painting and the compositing flags. */
    private static boolean sameLayoutFlags(Style a, Style b) {
        if (!Arrays.equals(a.cqBases, b.cqBases)) return false;
        // Inline painting is compared only when the old style is inline.
        if (a.display == Display.INLINE && LineFinisher.paints(a) != LineFinisher.paints(b)) return false;
        return (a.opacity < 1f) == (b.opacity < 1f)
            && a.effects == b.effects
            && a.transformed == b.transformed
            && (a.motion != null) == (b.motion != null);
    }

    /** The animated tracks riding beside the slots. */
    private static boolean sameTracks(Style a, Style b) {
        return Objects.equals(a.motion, b.motion)
            && Objects.equals(a.backgroundTrack, b.backgroundTrack);
    }

    /** Whether the two styles agree in viewport state, resolved values, tracks and every slot. */
    static boolean same(Style a, Style b) {
        if (a == b) return true;
        // Cheap whole-style checks run before the per-slot loop.
        if (!(a.viewportAt == b.viewportAt
            && Arrays.equals(a.cqBases, b.cqBases)
            && a.sameResolved(b)
            && a.sameValues(b)
            && sameTracks(a, b)
            && a.viewportX == b.viewportX && a.viewportY == b.viewportY)) return false;
        for (int id = 0, n = Slots.count(); id < n; id++) {
            String x = a.get(id), y = b.get(id);
            if (x != y && (x == null || !x.equals(y))) return false;
        }
        return true;
    }

    /**
     * How a parent style change reaches the children: 2 when there was no old style or its none/contents display kind changed,
     * 4 when the viewport stamp or the parent token differs, {@link #READERS} otherwise.
     */
    static int kids(BoxBuilder bb, Style old, Style now) {
        // A missing old style or a change in none or contents display changes which children
        // exist, so this returns 2 before the stamp check.
        if (old == null || old.isNone() != now.isNone()
            || (old.display == Display.CONTENTS) != (now.display == Display.CONTENTS)) return 2;
        if (old.viewportAt != now.viewportAt) return 4;
        // Tokens are canonical, so equal inherited inputs give the same object, and only the
        // children that read the parent need another look.
        return bb.styles.parentToken(old, bb.sheet) == bb.styles.parentToken(now, bb.sheet) ? StyleDifference.READERS : 4;
    }
}
