/*
 * Builds, caches and compares the data a select's listbox is drawn from. The of method builds a
 * Model once per select box and keeps it in the box's listModel. build reads the option and
 * optgroup lists from the box's values. When the source boxes pair up one to one, it styles each
 * option and group from its source box. It then marks rows gone (styled to none) or hidden and
 * hands those flags to ListRows. After a restyle, restyled clears the cached model, rebuilds it
 * and reports through damage how far the new styles differ.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Damage;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.Visibility;

import java.util.List;

/// The looks a select's listbox is sized and painted from: a style per option
/// and per `optgroup`, the rows they lay out into, and the scale the rows'
/// text is drawn at.
final class ListLooks {
    /**
     * Only the static helpers and the nested records are used; the class is never instantiated.
     */
    private ListLooks() {}

    /// The looks one select's list is drawn from.
    ///
    /// @param options the select's options in document order
    /// @param groups  the select's `optgroup`s in document order; a group's
    ///                label comes before the row at its [BoxBuilder.Group#at]
    /// @param rows the select's laid-out rows
    /// @param optionStyles one style per option, in [#options] order
    /// @param groupStyles one style per group, in [#groups] order
    /// @param optionGroup per option, the group it sits in, or `-1`
    /// @param scale the factor the rows' text is scaled by
    record Model(List<BoxBuilder.Option> options, List<BoxBuilder.Group> groups, ListRows rows,
            Style[] optionStyles, Style[] groupStyles, int[] optionGroup, float scale) {
        /// One row's height: the select's line scaled, plus two units of padding.
        float rowHeight(float selectLine) {
            // For example, a select line of 16 at scale 1.5 gives 16 * 1.5 + 2 = 26.
            return selectLine * scale + 2;
        }

        /// A row's line height: the select's line scaled by the row's font size
        /// against the select's, or the select's own line where the select has
        /// no font size.
        static float line(Style select, Style row) {
            return select.fontSize > 0
                    ? select.lineHeight * row.fontSize / select.fontSize : select.lineHeight;
        }

        /// The fill one row is cleared with: a group label's own, and an option's
        /// own unless it is fully transparent and the option is in a group, in
        /// which case the group's.
        int background(int row) {
            // A negative option index marks a group label row, and for such a row the group index
            // is valid.
            int o = rows.option(row);
            if (o < 0) return groupStyles[rows.group(row)].background;
            int own = optionStyles[o].background;
            // optionGroup is -1 for an ungrouped option, or for every option when the styles did
            // not pair up, so such an option keeps its own fill even when that fill is
            // transparent.
            return Colors.alpha(own) <= 0 && optionGroup[o] >= 0 ? groupStyles[optionGroup[o]].background : own;
        }

        /// The style of the row at `row`: its option's, or its group's when the
        /// row is a group label.
        Style styleOf(int row) {
            int o = rows.option(row);
            return o >= 0 ? optionStyles[o] : groupStyles[rows.group(row)];
        }
    }

    /// The boxes a select's options and groups were built as, in document order.
    record Sources(List<Box> options, List<Box> groups) {}

    /// The model for `select`'s listbox, built on first use and kept on the box.
    static Model of(Box select) {
        // A cached model is returned as it is, so a style change shows only after listModel is
        // cleared, as restyled does.
        if (select.listModel == null) select.listModel = build(select);
        return select.listModel;
    }

    private static Model build(Box select) {
        // A missing or non-list value yields an empty list; the elements are cast unchecked and
        // taken to be options.
        @SuppressWarnings("unchecked")
        List<BoxBuilder.Option> options =
                select.values.get("options") instanceof List<?> list
                        ? (List<BoxBuilder.Option>) list : List.of();
        @SuppressWarnings("unchecked")
        List<BoxBuilder.Group> groups =
                select.values.get("optgroups") instanceof List<?> list
                        ? (List<BoxBuilder.Group>) list : List.of();
        // With no builder the list is unstyled, and every row uses the select's own style.
        var bb = select.inst().builder;
        // No recorded sources stand in as empty lists, which pair up only when the select has no
        // options and no groups.
        Sources src = select.listSources == null ? new Sources(List.of(), List.of()) : select.listSources;
        // the boxes' own styles are used only when they pair up with the options and groups
        boolean styled = bb != null
                && src.options().size() == options.size() && src.groups().size() == groups.size();
        // at[g] is the option index that group g's label comes before.
        var at = new int[groups.size()];
        var groupGone = new boolean[at.length];
        var groupHidden = new boolean[at.length];
        var groupStyles = new Style[at.length];
        for (int g = 0; g < at.length; g++) {
            at[g] = groups.get(g).at();
            // Unstyled, each group takes the select's own style.
            groupStyles[g] = !styled ? select.style : bb.hiddenStyle(src.groups().get(g));
            groupGone[g] = groupStyles[g].isNone();
            // A hidden row still counts among the rows; only a gone one is left out.
            groupHidden[g] = groupStyles[g].visibility != Visibility.VISIBLE;
        }
        var gone = new boolean[options.size()];
        var hidden = new boolean[gone.length];
        var optionStyles = new Style[gone.length];
        var optionGroup = new int[gone.length];
        for (int i = 0; i < gone.length; i++) {
            var o = options.get(i);
            // The style is stored and also kept in s for the flags below.
            Style s = optionStyles[i] = !styled ? select.style : bb.hiddenStyle(src.options().get(i));
            // an option is gone when it or its group is styled to none
            gone[i] = styled && (s.isNone() || o.grouped() && groupGone[groupOf(src.groups(), src.options().get(i))]);
            // Hidden comes from the option's own visibility only, not from its group's.
            hidden[i] = s.visibility != Visibility.VISIBLE;
            // groupOf answers 0 when the option's parent is none of the groups, so such an option
            // counts as being in group 0.
            optionGroup[i] = styled && o.grouped() ? groupOf(src.groups(), src.options().get(i)) : -1;
        }
        // a size-contained select keeps its rows at the select's own size
        float scale = ReplacedSizing.sizeContained(select) ? 1
                : scale(select.style, optionStyles, gone, groupStyles, groupGone);
        // The rows are laid out from the gone and hidden flags, while the model keeps the styles
        // for painting and damage checks.
        return new Model(options, groups,
                new ListRows(gone.length, at, gone, hidden, groupGone, groupHidden), optionStyles, groupStyles, optionGroup, scale);
    }

    /// The factor the rows are scaled by: the largest font size among the rows
    /// not gone against the select's own, or `1` where either is not positive.
    private static float scale(Style select, Style[] optionStyles, boolean[] gone, Style[] groupStyles, boolean[] groupGone) {
        // For example, select size 16 with options at 12 and 20 and a gone group at 24 gives most
        // 20 and a scale of 20 / 16 = 1.25.
        float most = 0;
        for (int i = 0; i < gone.length; i++) if (!gone[i]) most = Math.max(most, optionStyles[i].fontSize);
        for (int g = 0; g < groupGone.length; g++) if (!groupGone[g]) most = Math.max(most, groupStyles[g].fontSize);
        // When every row is gone, most stays 0 and the scale is 1.
        return most > 0 && select.fontSize > 0 ? most / select.fontSize : 1;
    }

    /// Drops `select`'s model and rebuilds it, returning how much the restyle
    /// changed it, or [Damage#NONE] when no model had been built.
    static Damage restyled(Box select) {
        // With no model built there is nothing to compare, and the next call to of builds one
        // fresh.
        var old = select.listModel;
        if (old == null) return Damage.NONE;
        // Clearing the model first makes of rebuild it rather than return the old one.
        select.listModel = null;
        return damage(old, of(select));
    }

    /// The worst damage between two models' styles, or [Damage#REBUILD] when
    /// their option or group counts differ.
    static Damage damage(Model old, Model now) {
        // Styles are compared index by index, so lists of different counts cannot be paired.
        if (old.optionStyles().length != now.optionStyles().length
                || old.groupStyles().length != now.groupStyles().length) return Damage.REBUILD;
        var most = Damage.NONE;
        // Each loop stops once the result is REBUILD, leaving any later styles uncompared.
        for (int i = 0; i < old.optionStyles().length && most != Damage.REBUILD; i++) {
            most = max(most, StyleDifference.damage(old.optionStyles()[i], now.optionStyles()[i]));
        }
        for (int g = 0; g < old.groupStyles().length && most != Damage.REBUILD; g++) {
            most = max(most, StyleDifference.damage(old.groupStyles()[g], now.groupStyles()[g]));
        }
        return most;
    }

    private static Damage max(Damage a, Damage b) {
        // Enum compareTo follows declaration order, so the later-declared constant wins; on a tie
        // a is kept.
        return b.compareTo(a) > 0 ? b : a;
    }

    /// The index of the group `option` sits in, or `0` when its parent is none
    /// of them.
    private static int groupOf(List<Box> groups, Box option) {
        // The match is by identity against the option box's parent.
        for (int g = 0; g < groups.size(); g++) if (groups.get(g) == option.parent) return g;
        return 0;
    }
}
