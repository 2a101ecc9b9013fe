/*
 * Turns settings into the rows of a settings page and takes changes back from it. A row carries
 * what the page needs: the id (the config's name, a slash and the dotted path), how the value is
 * edited, the value (never a secret's, only whether one is set), title, help and group as a
 * translation key with fallback words, the range, choices and their labels, the unit, the switch
 * it depends on, whether a change waits for a restart, whether the viewer's level is too low, a
 * note, buttons and the account it signs in to. Texts on the wire are encoded words: a plain
 * translation key, a JSON array of a key and its arguments, or a JSON object of literal words. A
 * note's kind travels as a mark before it.
 */
package dev.calbevel.armalib.core.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Settings as page rows.
 */
public final class SettingsView {

    /** The group of a setting that names none. */
    public static final String GENERAL = "armalib_config.group.general";
    /** The problem key of a row the viewer's level may not change. */
    public static final String LOCKED = "armalib_config.page.locked";

    /** Marks a warning note. */
    static final char WARNING_MARK = '\u0003';

    private SettingsView() {
    }

    /** How a row is edited. */
    public enum Kind { SWITCH, NUMBER, TEXT, DECIMAL, CHOICE, LIST, SECRET, BUTTON }

    /** How a row's note is shown. */
    public enum NoteKind { INFO, WARNING }

    /** One button of a row: the action it sends and its label. */
    public record Action(String value, String label) {
    }

    /** Decoded words: a key with its arguments, or literal words with an empty key. */
    public record Words(String key, List<String> args, String literal) {
    }

    /** One line of a settings page. */
    public record Row(String id, Kind kind, Object value, boolean secretSet, String title, String titleText,
                      String help, String helpText, String group, String groupText, double min, double max,
                      List<String> choices, boolean ordered, String requires, boolean pending, boolean locked,
                      String note, List<Action> actions, boolean checkable, String account, String accountNote,
                      NoteKind noteKind, List<String> choiceLabels, List<String> choiceLabelTexts, String unit,
                      String groupHelp, String groupHelpText) {

        /** A row with nothing but its id and kind. */
        public static Builder builder(String id, Kind kind) {
            return new Builder(id, kind);
        }

        /** A builder holding every value of this row. */
        public Builder toBuilder() {
            Builder b = new Builder(id, kind);
            b.value = value;
            b.secretSet = secretSet;
            b.title = title;
            b.titleText = titleText;
            b.help = help;
            b.helpText = helpText;
            b.group = group;
            b.groupText = groupText;
            b.min = min;
            b.max = max;
            b.choices = choices;
            b.ordered = ordered;
            b.requires = requires;
            b.pending = pending;
            b.locked = locked;
            b.note = note;
            b.actions = actions;
            b.checkable = checkable;
            b.account = account;
            b.accountNote = accountNote;
            b.noteKind = noteKind;
            b.choiceLabels = choiceLabels;
            b.choiceLabelTexts = choiceLabelTexts;
            b.unit = unit;
            b.groupHelp = groupHelp;
            b.groupHelpText = groupHelpText;
            return b;
        }

        /** This row with other choices. */
        public Row withChoices(List<String> choices) {
            return toBuilder().choices(choices).build();
        }

        /** This row with another note. */
        public Row withNote(String note, NoteKind kind) {
            return toBuilder().note(note).noteKind(kind).build();
        }
    }

    /** Builds a {@link Row}; texts start empty, lists empty, numbers zero. */
    public static final class Builder {
        private final String id;
        private final Kind kind;
        private Object value;
        private boolean secretSet;
        private String title = "";
        private String titleText = "";
        private String help = "";
        private String helpText = "";
        private String group = "";
        private String groupText = "";
        private double min;
        private double max;
        private List<String> choices = List.of();
        private boolean ordered;
        private String requires = "";
        private boolean pending;
        private boolean locked;
        private String note = "";
        private List<Action> actions = List.of();
        private boolean checkable;
        private String account = "";
        private String accountNote = "";
        private NoteKind noteKind = NoteKind.INFO;
        private List<String> choiceLabels = List.of();
        private List<String> choiceLabelTexts = List.of();
        private String unit = "";
        private String groupHelp = "";
        private String groupHelpText = "";

        private Builder(String id, Kind kind) {
            this.id = id;
            this.kind = kind;
        }

        public Builder value(Object value) {
            this.value = value;
            return this;
        }

        public Builder secretSet(boolean secretSet) {
            this.secretSet = secretSet;
            return this;
        }

        /** The title as a key, with the words shown when the key is unknown. */
        public Builder title(String key, String text) {
            this.title = key;
            this.titleText = text;
            return this;
        }

        public Builder help(String key, String text) {
            this.help = key;
            this.helpText = text;
            return this;
        }

        public Builder group(String key, String text) {
            this.group = key;
            this.groupText = text;
            return this;
        }

        public Builder range(double min, double max) {
            this.min = min;
            this.max = max;
            return this;
        }

        public Builder choices(List<String> choices) {
            this.choices = List.copyOf(choices);
            return this;
        }

        /** The label key of each choice, with the words shown when a key is unknown. */
        public Builder choiceLabels(List<String> keys, List<String> texts) {
            this.choiceLabels = List.copyOf(keys);
            this.choiceLabelTexts = List.copyOf(texts);
            return this;
        }

        public Builder ordered(boolean ordered) {
            this.ordered = ordered;
            return this;
        }

        public Builder requires(String requires) {
            this.requires = requires == null ? "" : requires;
            return this;
        }

        public Builder pending(boolean pending) {
            this.pending = pending;
            return this;
        }

        public Builder locked(boolean locked) {
            this.locked = locked;
            return this;
        }

        public Builder note(String note) {
            this.note = note == null ? "" : note;
            return this;
        }

        public Builder noteKind(NoteKind noteKind) {
            this.noteKind = noteKind;
            return this;
        }

        public Builder actions(List<Action> actions) {
            this.actions = List.copyOf(actions);
            return this;
        }

        public Builder checkable(boolean checkable) {
            this.checkable = checkable;
            return this;
        }

        /** The account the row signs in to, and a note on it. */
        public Builder account(String account, String note) {
            this.account = account == null ? "" : account;
            this.accountNote = note == null ? "" : note;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder groupHelp(String key, String text) {
            this.groupHelp = key;
            this.groupHelpText = text;
            return this;
        }

        public Row build() {
            return new Row(id, kind, value, secretSet, title, titleText, help, helpText, group, groupText, min, max,
                    choices, ordered, requires, pending, locked, note, actions, checkable, account, accountNote,
                    noteKind, choiceLabels, choiceLabelTexts, unit, groupHelp, groupHelpText);
        }
    }

    /** The id of a setting on a page: its config's name, a slash, and its dotted path. */
    public static String id(Setting<?> setting) {
        return setting.spec().name() + "/" + String.join(".", setting.path());
    }

    /** The rows of a config's editable, listed settings as operators of {@code level} see them. */
    public static List<Row> rows(String modId, ConfigSpec spec, int level, Predicate<Setting<?>> pending) {
        List<Row> rows = new ArrayList<>();
        for (Setting<?> setting : spec.settings()) {
            if (setting.isEditable() && !setting.isUnlisted()) {
                rows.add(row(setting, level < setting.editableLevel(), pending.test(setting)));
            }
        }
        return rows;
    }

    /** The rows of a config's listed settings as a player sees their own: locked when {@code readOnly}. */
    public static List<Row> local(String modId, ConfigSpec spec, boolean readOnly) {
        List<Row> rows = new ArrayList<>();
        for (Setting<?> setting : spec.settings()) {
            if (!setting.isUnlisted()) {
                rows.add(row(setting, readOnly, false));
            }
        }
        return rows;
    }

    private static <T> Row row(Setting<T> setting, boolean locked, boolean pending) {
        String dotted = String.join(".", setting.path());
        String help = String.join("\n", setting.comment());
        String group = setting.group().isEmpty() ? GENERAL : setting.group();
        Builder b = Row.builder(id(setting), setting.isSecret() ? Kind.SECRET : setting.kind())
                .title(setting.title(), setting.title().isEmpty() ? dotted : setting.key())
                .help(setting.title().isEmpty() ? "" : setting.title() + ".help", help)
                .group(group, setting.group().isEmpty() ? "General" : group)
                .groupHelp(setting.spec().groupHelp(group), "")
                .choices(setting.choices())
                .ordered(setting.isOrdered())
                .requires(setting.requires() == null ? "" : id(setting.requires()))
                .unit(setting.unit())
                .locked(locked)
                .pending(pending);
        if (setting.isSecret()) {
            b.secretSet(!String.valueOf(setting.get()).isEmpty());
        } else {
            b.value(setting.shown());
        }
        if (setting instanceof IntSetting i) {
            b.range(i.min(), i.max());
        } else if (setting instanceof DoubleSetting d) {
            b.range(d.min(), d.max());
        }
        List<String> keys = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (String choice : setting.choices()) {
            T value = setting.parse(choice);
            String label = value == null ? null : setting.labels().get(value);
            keys.add(label == null ? "" : label);
            texts.add(label == null ? choice : label);
        }
        return b.choiceLabels(keys, texts).build();
    }

    /**
     * Sets a setting from a page value, for a viewer of {@code level}: a problem key, or null when the
     * value was taken.
     */
    public static String change(Setting<?> setting, Object value, int level) {
        if (level < setting.editableLevel()) {
            return LOCKED;
        }
        return take(setting, value);
    }

    private static <T> String take(Setting<T> setting, Object value) {
        T parsed = value == null ? null : setting.parse(value);
        String problem = setting.problem(parsed);
        if (problem == null) {
            setting.set(parsed);
        }
        return problem;
    }

    /**
     * Decodes wire words: a JSON object {"literal": words}, a JSON array [key, args...], or else a key
     * alone.
     */
    public static Words words(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return new Words("", List.of(), "");
        }
        if (encoded.startsWith("[") || encoded.startsWith("{")) {
            try {
                JsonElement element = JsonParser.parseString(encoded);
                if (element.isJsonObject() && element.getAsJsonObject().has("literal")) {
                    return new Words("", List.of(), element.getAsJsonObject().get("literal").getAsString());
                }
                if (element.isJsonArray() && !element.getAsJsonArray().isEmpty()) {
                    JsonArray array = element.getAsJsonArray();
                    List<String> args = new ArrayList<>();
                    for (int i = 1; i < array.size(); i++) {
                        args.add(array.get(i).getAsString());
                    }
                    return new Words(array.get(0).getAsString(), List.copyOf(args), "");
                }
            } catch (RuntimeException ignored) {
                // not an encoding after all: the text is a key
            }
        }
        return new Words(encoded, List.of(), "");
    }

    /** A note with its kind marked on it, for the wire. */
    public static String marked(String note, NoteKind kind) {
        String text = note == null ? "" : note;
        return kind == NoteKind.WARNING ? WARNING_MARK + text : text;
    }

    /** The note of a marked one. */
    public static String unmarked(String marked) {
        return kindOf(marked) == NoteKind.WARNING ? marked.substring(1) : marked;
    }

    /** The kind of a marked note. */
    public static NoteKind kindOf(String marked) {
        return marked != null && !marked.isEmpty() && marked.charAt(0) == WARNING_MARK ? NoteKind.WARNING : NoteKind.INFO;
    }
}
