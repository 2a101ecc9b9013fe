/*
 * Pure functions over an immutable State: each step clones the chosen set and returns a new State,
 * leaving its input untouched. move finds its target row and then passes it to click, so both
 * share the same anchor and range rules. The two window functions clamp the top row into the list.
 */
package dev.calbevel.armaweave.page;

import java.util.BitSet;
import java.util.List;

/// Selection steps for a select's listbox: clicks and arrow-key moves over
/// rows, skipping disabled ones, and the scrolling that keeps rows in view.
final class ListSelection {
    private ListSelection() {}

    /// A listbox's selection.
    ///
    /// @param chosen the chosen rows
    /// @param anchor where a shift range extends from, `-1` for nothing
    /// @param active the row last clicked or moved to, `-1` for nothing
    record State(BitSet chosen, int anchor, int active) {}

    /// The selection after a click on `row`. In a multiple select, shift selects
    /// the range from the anchor (added to the selection when ctrl is held too)
    /// and ctrl alone toggles the row; otherwise the row is selected alone. A
    /// click on no row or a disabled one changes nothing.
    static State click(State s, int row, boolean multiple, boolean ctrl, boolean shift, BitSet disabled) {
        // The very same State object comes back unchanged.
        if (row < 0 || disabled.get(row)) return s;
        var out = (BitSet) s.chosen().clone();
        if (multiple && (ctrl || shift)) {
            if (shift) {
                // With no anchor, the range is the clicked row alone.
                int from = s.anchor() < 0 ? row : s.anchor();
                if (!ctrl) out.clear();
                // For example, anchor 5, a click on 2 and row 3 disabled set rows 2, 4 and 5.
                for (int i = Math.min(from, row); i <= Math.max(from, row); i++) if (!disabled.get(i)) out.set(i);
                // The anchor stays put, so later shift-clicks extend from the same place.
                return new State(out, from, row);
            }
            // the anchor follows a ctrl-click, so the next range extends from it
            out.flip(row);
            return new State(out, row, row);
        }
        // A single select, or a plain click, replaces the whole selection and resets the anchor to
        // the clicked row.
        out.clear();
        out.set(row);
        return new State(out, row, row);
    }

    /// A move by `direction` rows from the active row, or to row `direction`
    /// when `absolute`, skipping disabled rows: forward for an absolute move to
    /// row `0`, backward for any other absolute move, and along the move
    /// otherwise. With no active row a relative move starts from the end it
    /// moves away from. A move that ends outside the list changes nothing.
    static State move(State s, int direction, boolean absolute, boolean multiple, boolean shift, BitSet disabled, int rows) {
        if (rows == 0) return s;
        // With no active row, a move of +1 starts at -1 + 1 = 0, and a move of -1 in 10 rows
        // starts at 10 - 1 = 9.
        int at = !absolute ? (s.active() < 0 ? (direction > 0 ? -1 : rows) + direction : s.active() + direction) : direction;
        int dir = absolute ? (direction == 0 ? 1 : -1) : Integer.signum(direction);
        // The empty body steps one row at a time in the move's direction, so a move of 5 stops at
        // the first enabled row at or past its target.
        for (; at >= 0 && at < rows && disabled.get(at); at += dir) {
        }
        if (at < 0 || at >= rows) return s;
        // Seeding a missing anchor with the target makes a first shift-move select that row alone;
        // ctrl never applies to moves.
        return click(new State(s.chosen(), s.anchor() < 0 ? at : s.anchor(), at), at, multiple, false, shift && multiple, disabled);
    }

    /// The options the markup selects: those marked selected in a multiple
    /// select, and otherwise those whose value is `value`.
    static BitSet fromMarkup(List<?> options, boolean multiple, String value) {
        var out = new BitSet();
        for (int i = 0; i < options.size(); i++) {
            // Entries that are not options are skipped but keep their index, and in a single
            // select every option with that value is set.
            if (options.get(i) instanceof BoxBuilder.Option o
                    && (multiple ? o.selected() : o.value().equals(value))) out.set(i);
        }
        return out;
    }

    /// The top row of a window `shown` rows tall that shows the first chosen
    /// row at its bottom, clamped to the list.
    ///
    /// @param shown rows the window shows of a list `rows` rows long
    static int defaultTop(BitSet chosen, int shown, int rows) {
        // For example, first chosen 12, shown 5 and rows 20 give min(8, 15) = 8, showing rows 8 to
        // 12. With nothing chosen, nextSetBit is -1 and the result clamps to 0.
        return Math.max(0, Math.min(chosen.nextSetBit(0) - shown + 1, rows - shown));
    }

    /// The top row nearest `top` of a window `shown` rows tall that keeps
    /// `active` in view, clamped so the window stays within the list.
    static int reveal(int top, int shown, int rows, int active) {
        if (active < 0) return Math.max(0, Math.min(top, Math.max(0, rows - shown)));
        if (active < top) top = active;
        else if (active >= top + shown) top = active - shown + 1;
        // The inner max keeps a list shorter than the window at a top of 0.
        return Math.max(0, Math.min(top, Math.max(0, rows - shown)));
    }
}
