/*
 * Keeps each keyed scroller's offsets across frames and moves them in response to wheel,
 * drag-style and programmatic scrolls. Each frame, keepScrollers indexes the new layout and clamps
 * stored offsets, retain drops vanished keys, and applyRequests applies scrollTo targets. Input
 * then moves targets through wheel and scrollBy, tick carries live offsets toward those targets
 * and settles snap gestures, and takeMoved reports what changed. Every step shares the offsets
 * array, laid out as live x, live y, target x, target y, and the moved set. wheel, scrollBy,
 * target and applyRequests read the key and box indexes, so keepScrollers must run on the frame
 * first.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.HitTree;
import dev.calbevel.armaweave.data.ScrollState;
import dev.calbevel.armaweave.data.Snap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The scroll state that outlives a single frame: the live and target offset of every scroller,
 * wheel easing, the wheel latch and snap settling. Reconciled against each fresh frame so a key
 * that stops scrolling ages out.
 */
final class ScrollMotion {

    // A wheel notch, in scroll pixels.
    static final float NOTCH = 128f;
    // How long a wheel gesture keeps driving the scroller it latched onto.
    static final long LATCH_NANOS = 500_000_000L;
    // Smoothing rate (1/s) for easing a scroll offset toward its target.
    private static final float EASE_RATE = 18f;
    // Offsets per scroller key: [x, y] live now, then [x, y] the target.
    final Map<String, float[]> offsets = new HashMap<>();
    /**
     * Keys whose offsets changed since takeMoved last drained the set; the linked set keeps the
     * report in first-change order.
     */
    private final Set<String> moved = new LinkedHashSet<>();
    // Snap settling gestures, keyed by the snap container's scroller key.
    final Map<String, Gesture> settling = new HashMap<>();
    // Wheel easing per scroller key, one per axis (x, y).
    private final Map<String, WheelEase[]> wheelEases = new HashMap<>();
    // The scroller the current wheel gesture latched onto, and when the latch was last renewed.
    private String latchKey;
    /**
     * Renewed on every wheel event the latched scroller takes; wheel compares it against
     * LATCH_NANOS.
     */
    private long latchAt;
    // When scroll last advanced, so easing is frame-rate independent.
    long lastTick;
    // The scroller id of each key, this frame.
    private final Map<String, Integer> scrollerByKey = new HashMap<>();
    // The scroller ids this frame laid out, by content box - how routing finds the scroller under a hit.
    final Map<Integer, Integer> scrollerOfBox = new HashMap<>();
    // How long a snap gesture must go without input before it settles.
    static final long SETTLE_IDLE_NANOS = 120_000_000L;

    // A snap gesture: the target offsets it started from and when it last moved.
    static final class Gesture {
        /**
         * The target offsets before the gesture's first scroll; renewals keep this origin and only
         * update last.
         */
        final float originX;
        final float originY;
        /**
         * Nanosecond timestamp of the latest scroll in the gesture, compared with
         * SETTLE_IDLE_NANOS.
         */
        long last;

        Gesture(float originX, float originY, long last) {
            this.originX = originX;
            this.originY = originY;
            this.last = last;
        }
    }

    // Index this frame's scrollers by key and by content box, adopt the layout's offset for a
    // scroller seen the first time, clamp stored offsets to the new range, and return the keys of
    // scrollers that scroll on some axis.
    Set<String> keepScrollers(Frame next) {
        // Rebuilt from scratch so ids from the previous frame can never route input.
        scrollerByKey.clear();
        scrollerOfBox.clear();
        Set<String> present = new HashSet<>();
        for (Frame.Scroller s : next.scrollers()) {
            // A keyless scroller gets no index entry and no offsets, so no input or request can
            // ever reach it.
            if (s.key() == null) {
                continue;
            }
            scrollerByKey.put(s.key(), s.id());
            // Indexed even when it scrolls on neither axis, so the wheel walk can still meet its
            // wheel handler.
            int box = next.hits().scrollerBox(s.id());
            if (box >= 0) {
                scrollerOfBox.put(box, s.id());
            }
            if (!s.vertical() && !s.sideways()) {
                continue; // scrolls on neither axis
            }
            present.add(s.key());
            float minX = s.minX();
            float maxX = s.maxX();
            // Vertical range always starts at 0; for example content 1000 tall in a 400 box allows
            // 0..600, and shorter content allows only 0.
            float maxY = Math.max(0, s.contentHeight() - s.h());
            float[] stored = offsets.get(s.key());
            if (stored == null) {
                // On first sighting live and target both start at the layout's offset, so nothing
                // eases in.
                offsets.put(s.key(), new float[]{s.scrollX(), s.scrollY(), s.scrollX(), s.scrollY()});
                continue;
            }
            // Live and target offsets both adopt the (possibly changed) layout range.
            stored[0] = clamp(stored[0], minX, maxX);
            stored[1] = clamp(stored[1], maxY);
            stored[2] = clamp(stored[2], minX, maxX);
            stored[3] = clamp(stored[3], maxY);
            WheelEase[] es = wheelEases.get(s.key());
            if (es != null) { // drop an ease whose target the clamp moved
                for (int i = 0; i < 2; i++)
                    if (es[i] != null && es[i].target() != stored[i + 2]) {
                        es[i] = null;
                    }
            }
        }
        return present;
    }

    // Forget all state for scroller keys not in `present`.
    void retain(Set<String> present) {
        // Expects the set keepScrollers returned, so keys that stopped scrolling on both axes lose
        // their offsets too.
        offsets.keySet().retainAll(present);
        wheelEases.keySet().retainAll(present);
        moved.retainAll(present);
        settling.keySet().retainAll(present);
    }

    // A wheel scroll of `notches` vertically and `across` horizontally over `hit`: the innermost
    // scroller on the hit path that moves takes it, passing to ancestors at its limit. A recent
    // gesture stays latched on its scroller. A scroller with a wheel handler stops the walk; one
    // that contains the motion on the wheeled axis swallows it.
    boolean wheel(Frame frame, HitTree.HitBox hit, long now, float across, float notches) {
        // The latch expires 500 ms after its last renewal; latchAt at 1.0 s and now at 1.6 s gives
        // no latch.
        String latch = latchKey != null && now - latchAt < LATCH_NANOS ? latchKey : null;
        // While latched, scrollers below the latched one on the path are passed over until it is
        // reached.
        boolean reached = latch == null;
        // The walk climbs parent links until the root or a box for which has(WHEEL) holds.
        for (HitTree.HitBox b = hit; b != null && !b.has(HitTree.WHEEL); b = b.parent() < 0 ? null : frame.hits().boxes().get(b.parent())) {
            Integer id = scrollerOfBox.get(b.index());
            if (id == null) {
                continue;
            }
            Frame.Scroller s = frame.scrollers().get(id);
            if (s.wheelHandler()) {
                break; // a wheel handler takes the event; no scrolling
            }
            if (!reached) {
                if (!latch.equals(s.key())) {
                    continue; // still on the path up to the latched scroller
                }
                reached = true;
            }
            float[] o = offsets.get(s.key());
            if (o == null) {
                continue;
            }
            boolean done = false;
            // Targets captured before pushing, so a new snap gesture starts from where the
            // scroller stood.
            float ox = o[2];
            float oy = o[3];
            if (notches != 0f && s.vertical()) {
                // Vertical is tried first; the horizontal amount is only used when the vertical
                // push moved nothing.
                done = push(s, o, 3, notches, now);
            }
            if (!done && across != 0f && s.sideways()) {
                done = push(s, o, 2, across, now);
            }
            // A latched gesture stays on a scroller with room on the wheeled axis, even at its limit.
            boolean room = notches != 0f && s.vertical() && s.contentHeight() > s.h() || across != 0f && s.sideways() && s.spanX() > 0;
            // Unlatched, a scroller at its limit lets the event pass to ancestors; latched, a
            // scroller with any overflow on the wheeled axis keeps it even when nothing moved, so
            // a gesture at the end does not spill over.
            if (done || latch != null && room) {
                latchKey = s.key();
                latchAt = now;
                if (done) {
                    gesture(s, ox, oy, now);
                }
                return true;
            }
            // Bit 2 of contain() is checked for vertical motion and bit 1 for horizontal, and only
            // when the scroller overflows on that axis.
            if (notches != 0f && s.vertical() && (s.contain() & 2) != 0 && s.contentHeight() > s.h()) {
                return true;
            }
            if (across != 0f && s.sideways() && (s.contain() & 1) != 0 && s.spanX() > 0) {
                return true;
            }
        }
        // Reached only when no scroller took the event, so the latch is released.
        latchKey = null;
        // The latched scroller isn't on this path: retry unlatched.
        return !reached && wheel(frame, hit, now, across, notches);
    }

    // Push `s`'s target on `axis` (2 = x, 3 = y) by `notches` wheel notches. A whole-notch push
    // eases the live offset there; a fractional one moves the live offset directly, re-aiming a
    // running ease. Returns whether the target moved.
    private boolean push(Frame.Scroller s, float[] o, int axis, float notches, long now) {
        // Vertical range is 0..content overflow; horizontal uses the scroller's own minX..maxX.
        float min = axis == 3 ? 0 : s.minX();
        float max = axis == 3 ? Math.max(0, s.contentHeight() - s.h()) : s.maxX();
        // For example a target of 100 with 1.5 notches becomes 292, then clamped to the range.
        float next = clamp(o[axis] + notches * NOTCH, min, max);
        if (next == o[axis]) {
            return false;
        }
        int i = axis - 2;
        WheelEase[] es = wheelEases.computeIfAbsent(s.key(), k -> new WheelEase[2]);
        o[axis] = next;
        moved.add(s.key());
        // rint equality tests for a whole count: 1 or -2 notches start an ease, 0.25 moves the
        // live offset directly.
        if (notches == Math.rint(notches)) {
            if (es[i] == null) {
                es[i] = new WheelEase();
            }
            // Index i is the live slot matching this target axis; aiming from the current live
            // value lets a new notch mid-ease start from where the content is now.
            es[i].aim(now, o[i], o[axis]);
            return true;
        }
        // The live offset moves by the same amount rather than jumping to the target, so any gap
        // left by an earlier push remains for tick to close.
        o[i] = clamp(o[i] + notches * NOTCH, min, max);
        // A finished ease is left alone here; tick drops it once it stops running.
        if (es[i] != null && es[i].running(now)) {
            es[i].aim(now, o[i], o[axis]);
        }
        return true;
    }

    // A scroll over a snap container starts or renews its settling gesture.
    private void gesture(Frame.Scroller s, float originX, float originY, long now) {
        // Only scrollers with a snap ever enter settling.
        if (s.snap() == null) {
            return;
        }
        // computeIfAbsent keeps the first origin of an ongoing gesture; only the timestamp is
        // renewed.
        settling.computeIfAbsent(s.key(), k -> new Gesture(originX, originY, 0)).last = now;
    }

    // Scroll the nearest ancestor of `hit` that moves by (dx, dy) pixels, down/right positive;
    // the live offset jumps to the new target. False when no scroller takes it.
    boolean scrollBy(Frame frame, HitTree.HitBox hit, long now, float dx, float dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        // Returns -1 both when nothing can move and when a containing scroller eats the motion.
        int id = target(frame, hit, dx, dy);
        if (id < 0) {
            return false;
        }
        Frame.Scroller s = frame.scrollers().get(id);
        // Non-null because target only returns scrollers that have stored offsets.
        float[] o = offsets.get(s.key());
        float ox = o[2];
        float oy = o[3];
        if (dy != 0 && s.vertical()) {
            aim(s, o, 3, dy);
        }
        if (dx != 0 && s.sideways()) {
            aim(s, o, 2, dx);
        }
        gesture(s, ox, oy, now);
        // Dropped so tick does not overwrite the jump with an ease value.
        wheelEases.remove(s.key());
        // Both live axes jump, so an approach still running on the untouched axis also ends here.
        o[0] = o[2];
        o[1] = o[3];
        return true;
    }

    // The scroller id that takes a (dx, dy) scroll from `hit`: the nearest ancestor that moves on
    // a requested axis, or -1 when none does or a scroller containing the motion comes first.
    // With no delta, the nearest ancestor that overflows at all.
    int target(Frame frame, HitTree.HitBox hit, float dx, float dy) {
        // Unlike wheel, this walk neither stops at has(WHEEL) boxes nor at wheel handlers, and ignores
        // the latch.
        for (HitTree.HitBox b = hit; b != null; b = b.parent() < 0 ? null : frame.hits().boxes().get(b.parent())) {
            Integer id = scrollerOfBox.get(b.index());
            if (id == null) {
                continue;
            }
            Frame.Scroller s = frame.scrollers().get(id);
            float[] o = offsets.get(s.key());
            if (o == null) {
                continue;
            }
            boolean roomY = s.vertical() && s.contentHeight() > s.h();
            boolean roomX = s.sideways() && s.spanX() > 0;
            if (dx == 0 && dy == 0) {
                if (roomY || roomX) {
                    return id; // a pure capability probe - any overflow qualifies
                }
            } else if (dy != 0 && s.vertical() && moves(s, o, 3, dy) || dx != 0 && s.sideways() && moves(s, o, 2, dx)) {
                return id;
            } else if (dy != 0 && roomY && (s.contain() & 2) != 0 || dx != 0 && roomX && (s.contain() & 1) != 0) {
                return -1; // this box contains the motion and eats it
            }
        }
        return -1;
    }

    // Whether adding `by` to the target on `axis` (2 = x, 3 = y) changes it.
    private static boolean moves(Frame.Scroller s, float[] o, int axis, float by) {
        // Exact comparison: any clamped change, however small, counts as movement.
        return aimed(s, o, axis, by) != o[axis];
    }

    // What `aim` would set the target to: the target plus `by`, clamped to the scroller's range.
    private static float aimed(Frame.Scroller s, float[] o, int axis, float by) {
        float min = axis == 3 ? 0 : s.minX();
        float max = axis == 3 ? Math.max(0, s.contentHeight() - s.h()) : s.maxX();
        return clamp(o[axis] + by, min, max);
    }

    // Add `by` to `o`'s target along `axis` (3 = y, else x), clamped, and flag the scroller as moved.
    private void aim(Frame.Scroller s, float[] o, int axis, float by) {
        float next = aimed(s, o, axis, by);
        // An unchanged target leaves moved untouched, so takeMoved does not report it.
        if (next == o[axis]) {
            return;
        }
        o[axis] = next;
        moved.add(s.key());
    }

    // The largest offset on `axis` (0 = x, else y) for the scroller at `key`, or MAX_VALUE when
    // the key has no scroller this frame.
    private float roomOf(Frame frame, String key, int axis) {
        Integer id = scrollerByKey.get(key);
        if (id == null) {
            // MAX_VALUE leaves the tick clamp open at the top when the scroller is missing from
            // this frame.
            return Float.MAX_VALUE;
        }
        Frame.Scroller s = frame.scrollers().get(id);
        return axis == 0 ? s.maxX() : Math.max(0, s.contentHeight() - s.h());
    }

    // The smallest offset on `axis` (0 = x, else y): the scroller's minX for x, 0 otherwise.
    private float floorOf(Frame frame, String key, int axis) {
        Integer id = scrollerByKey.get(key);
        // A missing key falls back to 0 on both axes.
        return id != null && axis == 0 ? frame.scrollers().get(id).minX() : 0;
    }

    // Clamp `v` to [0, max].
    private static float clamp(float v, float max) {
        return clamp(v, 0, max);
    }

    // Clamp `v` to [min, max].
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(v, max));
    }

    // Advance each live offset toward its target: a running wheel ease sets it directly,
    // otherwise it closes in exponentially, snapping once within half a pixel. Then settle idle
    // snap gestures.
    void tick(Frame frame, long now) {
        // Elapsed seconds clamped to 0..0.1: a 2 s stall counts as 0.1 s, a clock that went
        // backwards as 0.
        float dt = Math.min(0.1f, Math.max(0, (now - lastTick) / 1_000_000_000f));
        lastTick = now;
        // Fraction of the remaining gap closed this tick; at 60 fps dt is about 0.0167 s, so k is
        // about 0.26.
        float k = 1f - (float) Math.exp(-dt * EASE_RATE);
        for (Map.Entry<String, float[]> e : offsets.entrySet()) {
            float[] o = e.getValue();
            // Entries at rest are skipped so they are not flagged as moved.
            if (o[0] == o[2] && o[1] == o[3]) {
                continue; // already at its target
            }
            WheelEase[] es = wheelEases.get(e.getKey());
            for (int axis = 0; axis < 2; axis++) {
                WheelEase ease = es == null ? null : es[axis];
                if (ease != null) {
                    boolean flying = ease.running(now);
                    // Live axis 0 pairs with target slot 2; a running ease sets the live value
                    // within the scroller's range, a finished one lands exactly on the target and
                    // is removed.
                    o[axis] = flying ? clamp(ease.value(now), floorOf(frame, e.getKey(), axis), roomOf(frame, e.getKey(), axis)) : o[axis + 2];
                    if (!flying) {
                        es[axis] = null;
                    }
                } else {
                    float next = o[axis] + (o[axis + 2] - o[axis]) * k;
                    // Without this the exponential approach would never reach the target; a
                    // remaining gap of 0.4 px ends it at once.
                    if (Math.abs(o[axis + 2] - next) < 0.5f) {
                        next = o[axis + 2];
                    }
                    o[axis] = next;
                }
            }
            // Every entry not at rest is reported, however small its step.
            moved.add(e.getKey());
        }
        if (!settling.isEmpty()) {
            // Runs after easing so the rest check sees this tick's offsets.
            settleSnaps(frame, now);
        }
    }

    // Once a snap gesture has had no input for SETTLE_IDLE_NANOS and its offsets rest, aim the
    // scroller at the snap point chosen from where the gesture started.
    private void settleSnaps(Frame frame, long now) {
        Iterator<Map.Entry<String, Gesture>> it = settling.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Gesture> e = it.next();
            Integer id = scrollerByKey.get(e.getKey());
            float[] o = offsets.get(e.getKey());
            // The scroller is gone: drop its gesture.
            if (id == null || o == null) {
                it.remove();
                continue;
            }
            // Needs both 120 ms without input and live equal to target on both axes.
            if (now - e.getValue().last < SETTLE_IDLE_NANOS || o[0] != o[2] || o[1] != o[3]) {
                continue; // not idle or not at rest yet
            }
            // Removed before re-aiming, so later ticks carry the live offset to the snap point
            // without settling again.
            it.remove();
            moved.add(e.getKey());
            Frame.Scroller s = frame.scrollers().get(id);
            Snap snap = s.snap();
            // The snap is given the gesture's origin and where the offset came to rest, and picks
            // the new target from them.
            Snap.Pick to = snap.choose(Snap.Kind.RELATIVE, e.getValue().originX, e.getValue().originY, o[0], o[1], null, null);
            // An axis the snap does not use keeps its current target.
            if (snap.useX()) {
                o[2] = to.x();
            }
            if (snap.useY()) {
                o[3] = to.y();
            }
        }
    }

    // The offsets of scrollers that moved since the last call, clearing the set; null when none.
    ScrollState takeMoved(Frame frame, int[] scrollerView) {
        // Null rather than an empty state when nothing changed.
        if (moved.isEmpty()) {
            return null;
        }
        List<ScrollState.Offset> out = new ArrayList<>(moved.size());
        for (String key : moved) {
            float[] o = offsets.get(key);
            Integer id = scrollerByKey.get(key);
            // Keys gone from the offsets or this frame are skipped, yet still cleared with the
            // rest.
            if (o == null || id == null) {
                continue;
            }
            // A key mid-settle is not yet at rest.
            boolean moving = o[0] != o[2] || o[1] != o[3] || settling.containsKey(key);
            // scrollerView maps a scroller id to its index in frame.views(), so it must cover
            // every id of this frame.
            out.add(new ScrollState.Offset(frame.views().get(scrollerView[id]).id(), key, o[0], o[1], moving));
        }
        moved.clear();
        // Also null when every moved key was skipped.
        return out.isEmpty() ? null : new ScrollState(out);
    }

    // The live offset of one scroller, or null.
    float[] offset(String key) {
        float[] o = offsets.get(key);
        // Returns a fresh two-element array, so callers cannot alter stored state.
        return o == null ? null : new float[]{o[0], o[1]};
    }

    // Apply this frame's `scrollTo` requests as clamped targets; a smooth one is eased toward by
    // the next tick, an instant one moves the live offset too.
    void applyRequests(Frame next) {
        for (ScrollState.Offset o : next.scrollTo()) {
            float[] at = offsets.get(o.key());
            if (at == null) {
                // Requests for keys without stored offsets are ignored.
                continue;
            }
            // Relies on keepScrollers having indexed this frame, since the key lookup is unboxed
            // directly.
            Frame.Scroller s = next.scrollers().get(scrollerByKey.get(o.key()));
            at[2] = clamp(o.x(), s.minX(), s.maxX());
            at[3] = clamp(o.y(), Math.max(0, s.contentHeight() - s.h()));
            // A smooth request leaves the live offset for tick, which eases toward it
            // exponentially because the wheel ease is removed below.
            if (!o.smooth()) {
                at[0] = at[2];
                at[1] = at[3];
                // Report the jump only if the layout placed the scroller elsewhere.
                boolean elsewhere = (s.sideways() && Math.abs(at[0] - s.scrollX()) > 0.5f) || (s.vertical() && Math.abs(at[1] - s.scrollY()) > 0.5f);
                if (elsewhere) {
                    moved.add(o.key());
                } else {
                    // Removing the key also withdraws an earlier report this frame, since the
                    // layout already shows this offset.
                    moved.remove(o.key());
                }
            }
            // A request cancels snap settling and wheel easing, so neither re-aims the scroller
            // afterwards.
            settling.remove(o.key());
            wheelEases.remove(o.key());
        }
    }

    // A copy of the live offsets by key.
    Map<String, float[]> offsetsCopy() {
        // Only the live pair is copied, into fresh arrays, so the map is independent of stored
        // state.
        Map<String, float[]> out = new HashMap<>();
        for (Map.Entry<String, float[]> e : offsets.entrySet()) {
            out.put(e.getKey(), new float[]{e.getValue()[0], e.getValue()[1]});
        }
        return out;
    }
}
