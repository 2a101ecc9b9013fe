/*
 * Keeps CSS counter instances in a stack of frames that mirrors the open boxes. enter and
 * enterBoxless push a frame whose list starts as the parent's instances plus those the previous
 * sibling left open. enter then applies resets, increments and sets in that order, and leave pops
 * the frame and stores its list in the parent for the next sibling. Every enter or enterBoxless
 * must be paired with a leave, and barrier with unbarrier. Barriers compare instance creation
 * numbers against a stored mark to hide older instances. value and values read the top frame.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Content;
import dev.calbevel.armaweave.css.CounterStyle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * CSS counters: scoped instances created by resets, incremented, set and read through a stack
 * of frames.
 *
 * <p>A frame's set starts as a copy of its parent's, plus the counters the preceding sibling
 * left open that may still be seen. {@code list-item} is not inherited by siblings when an
 * instance is already visible. Counters created before a {@linkplain #barrier() barrier} are
 * hidden while it stands. Values are signed 32-bit.</p>
 */
final class Counters {

    /** A counter instance: its name, value and the frame that created it. */
    private static final class Inst {
        final String name;
        /**
         * Set from a reset's flag; it makes flagged increments count down.
         */
        final boolean reversed;
        /** A global creation sequence, comparable against a barrier mark. */
        final long seq;
        /** The frame that created it. */
        final Frame scope;
        /**
         * Kept within int range: enter ignores an increment that would leave it.
         */
        int value;

        Inst(String name, boolean reversed, long seq, Frame scope) {
            this.name = name; this.reversed = reversed; this.seq = seq; this.scope = scope;
        }
    }

    private static final class Frame {
        /** This frame's counters. */
        final List<Inst> set;
        /** The counters the last closed child left open, for the next sibling to inherit. */
        List<Inst> lastChild;
        /**
         * The frame an {@link #enterBoxless} frame was opened in, or {@code this} for a
         * real frame.
         */
        final Frame real;

        /**
         * A null real marks a real frame, which then refers to itself.
         */
        Frame(List<Inst> set, Frame real) { this.set = set; this.real = real == null ? this : real; }
    }

    /**
     * The root frame pushed by the constructor sits at the bottom.
     */
    private final Deque<Frame> frames = new ArrayDeque<>();
    /**
     * Creation-count marks; only the innermost, on top, is consulted.
     */
    private final Deque<Long> barriers = new ArrayDeque<>();
    /**
     * Instances created so far, which is also the seq the next instance gets.
     */
    private long made;

    Counters() {
        // the root scope
        frames.push(new Frame(new ArrayList<>(), null));
    }

    /**
     * Folds a value into signed 32-bit range, saturating rather than wrapping.
     */
    static int clamp(long v) {
        // Example: 3_000_000_000 becomes 2147483647, and -3_000_000_000 becomes -2147483648.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
    }

    /**
     * Opens a new frame and applies the node's resets, increments and sets in it. An
     * increment that would leave signed 32-bit range is ignored.
     *
     * @param resets {name, value, reversed}
     * @param incs   {name, amount} or {name, amount, reversed}, the third flag negating the
     *               amount on a reversed counter
     * @param sets   {name, value}
     */
    void enter(List<Object[]> resets, List<Object[]> incs, List<Object[]> sets) {
        var parent = open(false);
        var set = frames.peek().set;
        // Instances are owned by the nearest real frame, so a reset under a display:contents box
        // belongs to its enclosing box.
        parent = parent.real;
        for (var r : resets) {
            var name = (String) r[0];
            // a same-named instance created in the same scope is replaced
            var top = last(set, name);
            // A second reset of the same name in the same scope, as from an earlier sibling,
            // replaces that instance instead of nesting inside it.
            if (top != null && top.scope == parent) set.remove(top);
            var inst = create(set, parent, name, r.length > 2 && Boolean.TRUE.equals(r[2]));
            // Callers must have filled a null start first; this cast fails on null.
            inst.value = (int) r[1];
        }
        for (var i : incs) {
            var inst = find(set, parent, (String) i[0]);
            var n = (long) (int) i[1];
            // a flagged increment counts down on a reversed counter
            if (i.length > 2 && Boolean.TRUE.equals(i[2]) && inst.reversed) n = -n;
            var next = inst.value + n;
            // Out-of-range results leave the value unchanged: 2147483647 plus 1 stays 2147483647.
            if (next >= Integer.MIN_VALUE && next <= Integer.MAX_VALUE) inst.value = (int) next;
        }
        // Sets follow increments, so a set overrides an increment in the same element.
        for (var s : sets) find(set, parent, (String) s[0]).value = (int) s[1];
    }

    /**
     * Opens a frame for a {@code display:contents} box; counters created under it belong to
     * the enclosing real frame.
     */
    void enterBoxless() {
        open(true);
    }

    private Frame open(boolean boxless) {
        var parent = frames.peek();
        // The list is copied but the Inst objects are shared, so a value change made in a child is
        // seen by every frame holding that instance.
        var set = new ArrayList<>(parent.set);
        // carry forward the preceding sibling's counters, except a name siblings don't
        // inherit that is already visible here
        if (parent.lastChild != null) {
            for (var s : parent.lastChild) {
                // Inst does not override equals, so contains matches the same instance only.
                if (set.contains(s) || (!siblingsInherit(s.name)
                        && visible(set, s.name))) continue;
                set.add(s);
            }
        }
        // A boxless frame passes its own real frame along, so nested boxless frames all point to
        // the same real frame.
        frames.push(new Frame(set, boxless ? parent.real : null));
        return parent;
    }

    /**
     * Reduces a value-less reset's gathered counter touches to its start value. Touches are
     * negated and summed up to the first set, whose value is added instead; the last non-zero
     * negated increment is added once more. The result saturates.
     */
    static int reversedStart(List<long[]> trail) {
        long num = 0;
        var last = 0L;
        for (var t : trail) {
            var neg = -t[0];
            if (neg != 0) last = neg;
            if (t[1] != Long.MIN_VALUE) {
                num += t[1];
                break;
            }
            // Two items with -1 increments followed by a set of 7 give 1 + 1 + 7 = 8, plus last 1,
            // which is 9.
            num += neg;
        }
        return clamp(num + last);
    }

    /**
     * Whether following siblings inherit a counter name; false only for {@code list-item}.
     */
    static boolean siblingsInherit(String name) {
        return !LIST_ITEM.equals(name);
    }

    /** Whether any instance of a name is visible in the current scope. */
    boolean inherits(String name) {
        return visible(frames.peek().set, name);
    }

    /** Hides every counter created so far until {@link #unbarrier()}. */
    void barrier() {
        // Instances whose seq is below the mark are hidden until the matching unbarrier.
        barriers.push(made);
    }

    void unbarrier() {
        barriers.pop();
    }

    /**
     * Closes the current frame, leaving its counters for the next sibling to inherit.
     */
    void leave() {
        var f = frames.pop();
        // For a boxless frame with a closed child, what that child left open is passed on, so
        // counters reset inside a display:contents box reach the box's following siblings.
        frames.peek().lastChild = f.real != f && f.lastChild != null ? f.lastChild : f.set;
    }

    /** Whether an instance of a name in the set is not hidden by a barrier. */
    private boolean visible(List<Inst> set, String name) {
        for (var i : set) {
            // Only the innermost barrier is checked.
            if (i.name.equals(name) && (barriers.isEmpty()
                    || i.seq >= barriers.peek())) return true;
        }
        return false;
    }

    private static Inst last(List<Inst> set, String name) {
        // Searches from the end, so it finds the most recently added instance of the name.
        for (var k = set.size() - 1; k >= 0; k--) if (set.get(k).name.equals(name)) return set.get(k);
        return null;
    }

    private Inst create(List<Inst> set, Frame parent, String name, boolean reversed) {
        var inst = new Inst(name, reversed, made++, parent);
        set.add(inst);
        return inst;
    }

    /** An in-scope instance to apply a change to, creating a zero-valued one when none is in scope. */
    private Inst find(List<Inst> set, Frame parent, String name) {
        var top = last(set, name);
        // When the nearest instance is hidden by a barrier, a fresh zero-valued one is created in
        // this frame instead.
        return top != null && (barriers.isEmpty() || top.seq >= barriers.peek())
                ? top : create(set, parent, name, false);
    }

    int value(String name) {
        var i = last(frames.peek().set, name);
        // Reads the nearest instance without a barrier check, and gives 0 when none exists.
        return i == null ? 0 : i.value;
    }

    /** Every instance's value, outermost first—the {@code counters()} operand. */
    List<Integer> values(String name) {
        var out = new ArrayList<Integer>();
        for (var i : frames.peek().set) if (i.name.equals(name)) out.add(i.value);
        // A name with no instance reads as a single 0.
        if (out.isEmpty()) out.add(0);
        return out;
    }

    static final String LIST_ITEM = "list-item";

    /**
     * The marker string for a counter value in a named counter style, or the unquoted text
     * when {@code type} is a quoted string.
     */
    static String marker(int n, String type, Map<String, CounterStyle> user, byte wmode, boolean rtl) {
        // A type quoted with either quote mark and at least two characters is literal text;
        // anything else is looked up as a counter style name.
        if (type.length() >= 2 && (type.charAt(0) == '"' || type.charAt(0) == '\'')) return Content.unquote(type);
        return CounterStyle.marker(n, type, user, wmode, rtl);
    }
}
