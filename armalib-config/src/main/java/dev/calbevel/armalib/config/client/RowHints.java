/*
 * Indexes the rows of one server state by id and keeps one help note per shown group, so a page
 * can fill in choice labels, unit suffixes and group notes. add is called once per row in state
 * order; a repeated id keeps the last row. Every lookup falls back to the raw value or an empty
 * string when nothing matches.
 */
package dev.calbevel.armalib.config.client;

import dev.calbevel.armalib.core.config.SettingsView;

import java.util.HashMap;
import java.util.Map;

/**
 * What the server sent beside a row beyond its value: the help under its group, the names behind a
 * choice id, the suffix of a unit.
 */
final class RowHints {

    private final Map<String, SettingsView.Row> byId = new HashMap<>();
    private final Map<String, String> groupHelp = new HashMap<>();

    void add(SettingsView.Row row, String shownGroup) {
        byId.put(row.id(), row);
        var help = quiet(row.groupHelp(), row.groupHelpText());
        // putIfAbsent keeps the first non-empty help seen for a group; later rows in that group
        // cannot replace it.
        if (!help.isEmpty()) groupHelp.putIfAbsent(shownGroup, help);
    }

    /**
     * The name behind one of a choice row's stored ids, or the id when the row did not say.
     */
    String label(String path, String value) {
        var row = byId.get(path);
        if (row == null) return value;
        var choices = row.choices();
        // Labels are matched to choices by position, so an id not among the choices, or one past
        // the end of the label list, falls back to the raw id.
        int at = choices.indexOf(value);
        if (at >= 0 && at < row.choiceLabels().size())
            return ServerSettingsSource.text(row.choiceLabels().get(at), row.choiceLabelTexts().get(at));
        return value;
    }

    /**
     * The suffix a number row wears beside its value, empty when it had none.
     */
    String unit(String path) {
        var row = byId.get(path);
        return row == null ? "" : quiet(row.unit(), row.unit());
    }

    /**
     * The note under a group's heading, empty when the server sent none.
     */
    String groupHelp(String group) {
        return groupHelp.getOrDefault(group, "");
    }

    /**
     * A wire string's own words when its key is known here; its fallback when it names a key this
     * build does not have; empty when there is no string.
     */
    private static String quiet(String encoded, String fallback) {
        if (encoded == null || encoded.isEmpty()) return "";
        var words = SettingsView.words(encoded);
        // Unlike ServerSettingsSource.text, an unknown key yields the fallback or an empty string,
        // never the bare key.
        if (!words.key().isEmpty() && !net.minecraft.locale.Language.getInstance().has(words.key()))
            return fallback == null ? "" : fallback;
        return ServerSettingsSource.text(encoded, fallback);
    }
}
