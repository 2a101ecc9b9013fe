/*
 * Keeps named surfaces in a map and derives their stacking order by sorting on z, then on add
 * order. `input` dispatches each event by type to `move`, `press`, `release`, `wheel` or the
 * focused sink. These handlers share the name slots `hover`, `capture`, `latched` and `focus`,
 * plus the press count `down`. Every composition change (add, remove, place, raise, pass-through)
 * calls `follow`, which re-hit-tests the last cursor position and moves the hover slot without a
 * real pointer event. All delivery goes through `send`, which shifts located events into the
 * target surface's own origin. `Listener` hears placements and focus changes.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.input.InputEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Owns how several surfaces share one window: an ordered composition, the routing of every input event
 * to the surface it is aimed at, the region bindings that place surfaces, and focus.
 *
 * <p>Routes on what the event is:
 * <ul>
 *   <li><b>Pointer</b> hit-tests topmost-wins, is captured when it goes down and keeps the whole
 *       gesture on its target until every button is up, and moves the hover slot on every move.</li>
 *   <li><b>Wheel</b> stays latched to one surface while events keep coming within
 *       {@link #WHEEL_LATCH_NANOS}.</li>
 *   <li><b>Drops</b> go to the surface under the point; other events go to the focused surface, the
 *       last surface pressed.</li>
 * </ul>
 */
public final class SurfaceRouter {
    /** How long wheel events stay glued to one surface. */
    public static final long WHEEL_LATCH_NANOS = 300_000_000L;

    /** Where a surface sits in the window, top-left origin. */
    public record Rect(float x, float y, float w, float h) {
        /**
         * Returned by `rect` for names that are not in the window.
         */
        public static final Rect NONE = new Rect(0, 0, 0, 0);

        public boolean empty() {
            // Written as a negation so that NaN sizes also count as empty.
            return !(w > 0 && h > 0);
        }

        public boolean contains(float px, float py) {
            // Half-open: Rect(0,0,10,10) contains x = 9.9 but not x = 10.
            return !empty() && px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /** Where {@link #input} sends the events it decides a surface should see. */
    public interface Sink {
        void input(InputEvent event);
    }

    /** Window-level notifications, kept separate from input. */
    public interface Listener {
        /** A surface was added or moved. */
        default void placed(String name, Rect rect) {}
        /** Keyboard focus moved, from null when nothing had it, to null when nothing has it. */
        default void focused(String before, String now) {}
    }

    private static final class Entry {
        final String name;
        final Sink sink;
        /**
         * Fixed at add time from `added`. Only `rect`, `z` and `passThrough` change later.
         */
        final long order;
        Rect rect;
        int z;
        /** Skipped by hit-testing, so pointer events fall through to what lies below. */
        boolean passThrough;

        Entry(String name, Sink sink, Rect rect, int z, long order) {
            this.name = name;
            this.sink = sink;
            this.rect = rect;
            this.z = z;
            this.order = order;
        }
    }

    /**
     * A HashMap keeps no order, which is why `order()` sorts on each call.
     */
    private final Map<String, Entry> entries = new HashMap<>();
    /** Region key to surface name. */
    private final Map<String, String> regionKeys = new HashMap<>();
    private final LongSupplier clock;
    private Listener listener = new Listener() {};

    /** Adds get an increasing tie-breaker so equal z-index keeps insertion order: the later surface is
     *  the one on top. */
    private long added;
    /**
     * `focus`, `hover`, `capture` and `latched` hold surface names, or null when the slot is
     * empty.
     */
    private String focus;
    private String hover;
    private String capture;
    private String latched;
    /**
     * Presses delivered to the captured surface. Each release decrements it, and capture ends at
     * zero.
     */
    private int down;
    /** The pointer left the window while a gesture held it; the exit is sent at release. */
    private boolean exitPending;

    /** The last cursor position seen with nobody captured, kept so adds and moves of surfaces can
     *  recompute the hover target with no pointer event of their own. */
    private boolean pointer;
    private float pointerX;
    private float pointerY;
    private int modifiers;

    /**
     * Clock time of the most recent wheel event, set even when no surface received it.
     */
    private long wheelAt;

    public SurfaceRouter() {
        this(System::nanoTime);
    }

    /** The clock is injected so the wheel latch is exercisable without sleeping in a test. */
    public SurfaceRouter(LongSupplier clock) {
        this.clock = clock;
    }

    public void listener(Listener listener) {
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    // --- composition ---------------------------------------------------------------------------

    public void add(String name, Sink sink, Rect rect, int z) {
        if (entries.containsKey(name)) {
            // A duplicate is rejected before any listener call or state change.
            throw new IllegalArgumentException("surface '" + name + "' is already in the window");
        }
        entries.put(name, new Entry(name, sink, rect, z, added++));
        listener.placed(name, rect);
        follow();
    }

    public void remove(String name) {
        if (entries.remove(name) == null) {
            return;
        }
        // Drops every region binding that targets this surface, so `region` reports it unbound
        // afterwards.
        regionKeys.values().removeIf(name::equals);
        if (name.equals(hover)) {
            hover = null;
        }
        if (name.equals(latched)) {
            latched = null;
        }
        // Clearing the capture also zeroes `down`, so later releases of that gesture are ignored.
        if (name.equals(capture)) {
            capture = null;
            down = 0;
            if (exitPending) {
                exitPending = false;
                pointer = false;
                exit();
            }
        }
        if (name.equals(focus)) {
            focus(null);
        }
        // A surface can vanish under a still cursor with no move to prompt the page, so re-find.
        follow();
    }

    /** Set a surface's rect. No-op when unchanged, so a relayout is free. */
    public void place(String name, Rect rect) {
        Entry e = entries.get(name);
        // Records compare field by field, so an equal rect causes no listener call and no
        // re-hit-test.
        if (e == null || e.rect.equals(rect)) {
            return;
        }
        e.rect = rect;
        listener.placed(name, rect);
        follow();
    }

    public void raise(String name, int z) {
        Entry e = entries.get(name);
        if (e == null || e.z == z) {
            return;
        }
        // Changing z sends no listener notice; only the hover target is recomputed.
        e.z = z;
        follow();
    }

    public void passThrough(String name, boolean through) {
        Entry e = entries.get(name);
        if (e == null || e.passThrough == through) {
            return;
        }
        e.passThrough = through;
        // The target just changed under a still cursor, so re-find it like a move.
        follow();
    }

    public boolean passesThrough(String name) {
        Entry e = entries.get(name);
        return e != null && e.passThrough;
    }

    public Rect rect(String name) {
        Entry e = entries.get(name);
        return e == null ? Rect.NONE : e.rect;
    }

    /** The composition bottom to top. */
    public List<String> order() {
        List<Entry> all = new ArrayList<>(entries.values());
        // Equal z falls back to add order. A(z=1,#0), B(z=1,#1), C(z=0,#2) sorts to C, A, B, with
        // B on top.
        all.sort((a, b) -> a.z != b.z ? Integer.compare(a.z, b.z) : Long.compare(a.order, b.order));
        List<String> out = new ArrayList<>(all.size());
        for (Entry e : all) {
            out.add(e.name);
        }
        return out;
    }

    /** The topmost surface whose rect holds the point, or null. Ignores latch and capture. */
    public String surfaceAt(float x, float y) {
        List<String> order = order();
        // Walks top to bottom, skipping pass-through surfaces, so the first rect that holds the
        // point wins.
        for (int i = order.size() - 1; i >= 0; i--) {
            Entry e = entries.get(order.get(i));
            if (!e.passThrough && e.rect.contains(x, y)) {
                return e.name;
            }
        }
        return null;
    }

    // --- host regions --------------------------------------------------------------------------

    /** Bind a region key to a surface name. */
    public void bindRegion(String regionId, String surfaceName) {
        // The surface may not exist yet. Rebinding a key overwrites it.
        regionKeys.put(regionId, surfaceName);
    }

    /**
     * A region sized itself: move the surface bound to it. Returns whether the region is bound to an
     * existing surface.
     */
    public boolean region(String regionId, float x, float y, float w, float h) {
        String name = regionKeys.get(regionId);
        if (name == null || !entries.containsKey(name)) {
            return false;
        }
        // Through `place`, so an unchanged size is free.
        place(name, new Rect(x, y, w, h));
        return true;
    }

    // --- focus ---------------------------------------------------------------------------------

    /** The surface on which keys and other non-pointer events land. */
    public String focused() {
        return focus;
    }

    public void focus(String name) {
        // An unknown name is treated as clearing focus.
        String now = name == null || !entries.containsKey(name) ? null : name;
        if (Objects.equals(focus, now)) {
            return;
        }
        String before = focus;
        focus = now;
        listener.focused(before, now);
    }

    // --- routing -------------------------------------------------------------------------------

    /** Route one input event. */
    public void input(InputEvent event) {
        if (event instanceof InputEvent.Pointer p) {
            switch (p.type()) {
                case MOVE -> move(p);
                case DOWN -> press(p);
                case UP -> release(p);
                // With a captured gesture in progress, defer the exit to release.
                case LEAVE -> {
                    if (capture != null) {
                        exitPending = true;
                    } else {
                        pointer = false;
                        exit();
                    }
                }
                // Other pointer types are ignored.
                default -> {
                }
            }
        } else if (event instanceof InputEvent.Wheel w) {
            wheel(w);
        } else if (event instanceof InputEvent.Drop d) {
            // Drops ignore capture and focus and go only by position.
            String under = surfaceAt(d.x(), d.y());
            if (under != null) {
                send(under, d);
            }
        } else {
            // Keys and any other event types are dropped when nothing has focus.
            Entry f = focus == null ? null : entries.get(focus);
            if (f != null) {
                f.sink.input(event);
            }
        }
    }

    /** Plain move: keeps reporting the drag on the surface that went down. */
    private void move(InputEvent.Pointer p) {
        // During a capture, the hover slot and the stored cursor position are left untouched until
        // release.
        if (capture != null) {
            send(capture, p);
            return;
        }
        hoverAt(p);
    }

    /** Recompute who sits under the last known cursor, for when the surfaces change rather than the
     *  pointer: the old hover gets a leave and the new one a move with no buttons held. */
    private void follow() {
        // Does nothing once the cursor has left the window, or while a gesture is captured.
        if (!pointer || capture != null) {
            return;
        }
        String under = surfaceAt(pointerX, pointerY);
        if (Objects.equals(under, hover)) {
            return;
        }
        exit();
        hover = under;
        if (under != null) {
            send(under, InputEvent.Pointer.move(pointerX, pointerY, 0, modifiers));
        }
    }

    /** Move the hover slot to wherever the cursor is now and tell the surface under it.
     *
     *  <p>A move is sent as is. Any other pointer event is sent as a move at its position; for a press
     *  the pressed button is left out of the held buttons, so the move arrives before its press. */
    private void hoverAt(InputEvent.Pointer p) {
        pointer = true;
        pointerX = p.x();
        pointerY = p.y();
        modifiers = p.modifiers();
        String under = surfaceAt(p.x(), p.y());
        // `exit` runs before `hover` is reassigned, so the leave goes to the old surface.
        if (!Objects.equals(under, hover)) {
            exit();
            hover = under;
        }
        if (under == null) {
            return;
        }
        if (p.type() == InputEvent.Pointer.Type.MOVE) {
            send(under, p);
            return;
        }
        // For a press, button bit 1 with buttons 3 sends a move holding 2. For a release, the
        // event's buttons are sent as they are.
        int held = p.type() == InputEvent.Pointer.Type.DOWN
                ? p.buttons() & ~InputEvent.Pointer.buttonBit(p.button())
                : p.buttons();
        send(under, InputEvent.Pointer.move(p.x(), p.y(), held, p.modifiers()));
    }

    /** The cursor left the surface it was over. */
    private void exit() {
        if (hover != null) {
            send(hover, InputEvent.Pointer.leave());
        }
        hover = null;
    }

    private void press(InputEvent.Pointer p) {
        // A further press during a gesture goes to the captured surface and only raises the count.
        String target = capture;
        if (target == null) {
            target = surfaceAt(p.x(), p.y());
            if (target == null) {
                // A press outside every surface is dropped.
                return;
            }
            // Skipped when the surface is already hovered, since it has already received a move
            // there.
            if (!target.equals(hover)) {
                hoverAt(p); // the move the surface never got, delivered before its press
            }
            capture = target;
            // The pressed surface takes focus, which notifies the listener when focus changes.
            focus(target);
        }
        down++;
        send(target, p);
    }

    private void release(InputEvent.Pointer r) {
        if (capture == null) {
            return;
        }
        String target = capture;
        send(target, r);
        // Two presses need two releases before the capture ends.
        if (--down > 0) {
            return;
        }
        down = 0;
        capture = null;
        // If the pointer left the window during the gesture, send the deferred exit now; otherwise
        // re-find the hover at the release point.
        if (exitPending) {
            exitPending = false;
            pointer = false;
            exit();
        } else {
            // Re-hit-tests at the release point, sending the surface below a move and the old
            // hover a leave if they differ.
            hoverAt(r);
        }
    }

    private void wheel(InputEvent.Wheel w) {
        long now = clock.getAsLong();
        // A capture outranks the latch, and the latch outranks the surface under the cursor.
        String target = capture;
        // The window is measured from the previous wheel event, so a steady stream stays latched
        // indefinitely. Gaps of 0.25 s each keep the latch.
        if (target == null && latched != null && entries.containsKey(latched) && (now - wheelAt) <= WHEEL_LATCH_NANOS) {
            target = latched;
        }
        if (target == null) {
            target = surfaceAt(w.x(), w.y());
        }
        wheelAt = now;
        // The latch is reset even to null, so the next event outside the window hit-tests afresh.
        latched = target;
        if (target != null) {
            send(target, w);
        }
    }

    /**
     * Deliver, translating a located event into the surface's own frame. A leave is left untouched,
     * since it carries no position to translate. An unknown name is dropped.
     */
    private void send(String name, InputEvent event) {
        Entry e = entries.get(name);
        if (e == null) {
            return;
        }
        boolean leave = event instanceof InputEvent.Pointer p && p.type() == InputEvent.Pointer.Type.LEAVE;
        if (event instanceof InputEvent.Located l && !leave) {
            // Located events are shifted by the rect's origin: with x = 100, an event at 130
            // arrives at 30.
            event = l.at(l.x() - e.rect.x(), l.y() - e.rect.y());
        }
        e.sink.input(event);
    }
}
