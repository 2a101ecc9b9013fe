/*
 * Turns navigation keys into scroll moves. press throws out modifier combinations and keys the
 * focused control keeps, then climbs from the focus to the first ancestor that scrolls on the
 * asked axis and can still move. move works out the target from the key, and place clamps it and
 * hands it to the page's scrolling with the other axis left unchanged. If a container is already
 * at its limit, the key passes to the next one out.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Snap;
import dev.calbevel.armaweave.input.InputEvent;
import dev.calbevel.armaweave.input.KeyChords;

// Keyboard scrolling of scrollable containers, for keys the focused control does not use itself.
final class KeyScroll {
    static final float LINE = 40;               // one arrow step
    // A page step keeps at most this much of the previous view.
    static final float MAX_OVERLAP = LINE;
    // A page step is at least this fraction of the viewport.
    static final float MIN_PAGE_FRACTION = 0.875f;

    private final PageView pv;

    KeyScroll(PageView pv) { this.pv = pv; }

    // Whether the key was used to scroll: climbs from the focus (or the root layer) to the first
    // ancestor that scrolls in the asked direction and can still move.
    boolean press(Box focus, KeyChords.Action action, InputEvent.Key k) {
        // Alt or meta, or a focus that uses the keys itself, always leaves the key alone.
        if (action == null || k.alt() || k.meta() || usesKeys(focus)) return false;
        boolean home = action == KeyChords.Action.HOME || action == KeyChords.Action.END;
        // Ctrl works only with Home and End, and Shift only with Space, where it turns the page
        // step upward.
        if (k.ctrl() && !home) return false;
        boolean space = action == KeyChords.Action.SPACE;
        if (k.shift() && !space) return false;
        boolean sideways = action == KeyChords.Action.LEFT || action == KeyChords.Action.RIGHT;
        if (!sideways && !home && !space
                && action != KeyChords.Action.UP && action != KeyChords.Action.DOWN
                && action != KeyChords.Action.PAGE_UP && action != KeyChords.Action.PAGE_DOWN) return false;
        // With no focus, the search starts at the box of the first layer, so the layer list must
        // not be empty.
        Box from = focus != null ? focus : pv.layers.get(0).box;
        for (Box b = from; b != null; b = b.parent)
            if (sideways ? b.style.scrollsX() : b.style.scrolls())
                if (move(b, action, k.shift(), sideways))
                    return true;
        return false;
    }

    // The controls that keep the navigation keys for themselves.
    private static boolean usesKeys(Box f) {
        return f != null && (f.isTextInput() || f.isEditingHost() || f.isListBox() || f.isRange()
                || f.tag.equals("select"));
    }

    private boolean move(Box b, KeyChords.Action action, boolean shift, boolean sideways) {
        // scrollRoom gives the horizontal limit at index 0 and the vertical limit at index 1.
        float[] room = Scrolling.scrollRoom(b);
        float at = sideways ? b.scrollX : b.scrollY;
        float max = sideways ? room[0] : room[1];
        // Horizontal scrolling may start below zero at scrollMin; vertical scrolling starts at 0.
        float min = sideways ? b.scrollMin : 0;
        // The visible length is the box size less its insets on that axis.
        float length = sideways ? b.w - b.insetX() : b.h - b.insetY();
        float to = switch (action) {
            case LEFT, UP -> at - LINE;
            case RIGHT, DOWN -> at + LINE;
            case PAGE_UP -> at - page(length);
            case PAGE_DOWN -> at + page(length);
            case SPACE -> at + (shift ? -page(length) : page(length));
            case HOME -> min;
            default -> max;        // END
        };
        return place(b, to, at, min, max, sideways);
    }

    private boolean place(Box b, float to, float at, float min, float max, boolean sideways) {
        // A target clamped back onto the current position means this container cannot move, so
        // false lets an outer one take the key.
        to = Math.max(min, Math.min(max, to));
        if (to == at) return false;
        pv.scrolling.setScroll(b, sideways ? to : b.scrollX, sideways ? b.scrollY : to, true,
                Snap.Kind.RELATIVE);
        return true;
    }

    // The page step: the larger of a fraction of the viewport and the viewport less the overlap,
    // and never less than one.
    static float page(float length) { return Math.max(1, Math.max(length * MIN_PAGE_FRACTION, length - MAX_OVERLAP)); }
}
