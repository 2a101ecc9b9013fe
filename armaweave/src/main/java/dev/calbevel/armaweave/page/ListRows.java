/*
 * Turns per-option and per-group flags into an ordered list of rows and maps both ways between
 * option indices and rows. A row stores an option as its index and a group label as -1 - group. An
 * option with no row maps to -1. The window helpers turn option indices into rows before handing
 * the arithmetic to ListSelection.
 */
package dev.calbevel.armaweave.page;

import java.util.BitSet;

/// The rows a select's list lays out in: options and group labels in document
/// order, with those styled away (gone) left out.
final class ListRows {
    /// Per row, the option it holds, or `-1 - group` for a group label.
    private final int[] rowOption;
    /// Per row, whether it is not visible.
    private final boolean[] rowHidden;
    /// Per option, the row it holds, or `-1` for a gone one.
    private final int[] optionRow;

    /// Lays out the rows of one select's list.
    ///
    /// @param options the number of options
    /// @param groupAt per group, the option its label comes before
    /// @param optionGone per option, whether it has no row
    /// @param optionHidden per option, whether its row is not visible
    /// @param groupGone per group, whether its label has no row
    /// @param groupHidden per group, whether its label's row is not visible
    ListRows(int options, int[] groupAt, boolean[] optionGone, boolean[] optionHidden, boolean[] groupGone, boolean[] groupHidden) {
        // Hidden options and labels still take a row; only gone ones are not counted.
        int rows = 0;
        for (int i = 0; i < options; i++) if (!optionGone[i]) rows++;
        for (boolean g : groupGone) if (!g) rows++;
        rowOption = new int[rows];
        rowHidden = new boolean[rows];
        optionRow = new int[options];
        int row = 0;
        int g = 0;
        // a group label comes before the option it is at; labels at `options` follow the last option
        for (int i = 0; i <= options; i++) {
            // groupAt must ascend, with each value between 0 and options, since a group is placed
            // only when the walk reaches its index. For example, three options with groupAt [0, 2]
            // give the rows g0, o0, o1, g1, o2.
            for (; g < groupAt.length && groupAt[g] == i; g++) {
                if (groupGone[g]) continue;
                // Group 0 is stored as -1 and group 1 as -2, which keeps every option index
                // non-negative.
                rowOption[row] = -1 - g;
                rowHidden[row++] = groupHidden[g];
            }
            // The final pass only places trailing labels, since optionGone has no entry at index
            // options.
            if (i == options) break;
            optionRow[i] = optionGone[i] ? -1 : row;
            if (!optionGone[i]) {
                rowOption[row] = i;
                rowHidden[row++] = optionHidden[i];
            }
        }
    }

    /// The number of rows.
    int size() {
        return rowOption.length;
    }

    /// The option the row at `row` holds, or `-1` for a group label.
    int option(int row) {
        return rowOption[row] < 0 ? -1 : rowOption[row];
    }

    /// The group whose label the row at `row` holds, or `-1` for an option.
    int group(int row) {
        // Decodes the label encoding, so a stored -2 yields group 1.
        return rowOption[row] < 0 ? -1 - rowOption[row] : -1;
    }

    /// The row the option at `option` is in, or `-1` when it has none or is out
    /// of range.
    int row(int option) {
        return option >= 0 && option < optionRow.length ? optionRow[option] : -1;
    }

    /// Whether the row at `row` is not visible.
    boolean hidden(int row) {
        return rowHidden[row];
    }

    /// A copy of `disabled` with every option that has no row set as well.
    BitSet unchoosable(BitSet disabled) {
        var out = (BitSet) disabled.clone();
        // The bit indices are option indices; the caller's set is left as it is, and gone options
        // become unchoosable.
        for (int i = 0; i < optionRow.length; i++) if (optionRow[i] < 0) out.set(i);
        return out;
    }

    /// The top row of a window `shown` rows tall that brings the first chosen
    /// option's row into view.
    int defaultTop(BitSet chosen, int shown) {
        int first = chosen.nextSetBit(0);
        // With nothing chosen, or with the first chosen option gone, an empty set reaches
        // ListSelection, whose clamping then gives a top of 0.
        return ListSelection.defaultTop(first < 0 ? new BitSet() : one(row(first)), shown, size());
    }

    /// The top row of a window `shown` rows tall that keeps option `active`'s
    /// row in view, starting from `top`.
    int reveal(int top, int shown, int active) {
        // A gone or out-of-range option gives row -1, and for that row the top is only clamped to
        // the list.
        return ListSelection.reveal(top, shown, size(), row(active));
    }

    /// A set naming one row, and none when there is not one.
    private static BitSet one(int row) {
        var out = new BitSet();
        if (row >= 0) out.set(row);
        return out;
    }
}
