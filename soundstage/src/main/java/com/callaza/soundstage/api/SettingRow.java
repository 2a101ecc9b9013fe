/*
 * Describes one settings-editor row as immutable data: a key, a Kind, display text, a current
 * value whose Java type depends on the kind, and kind-specific extras such as a numeric range,
 * choice options and a length limit. Rows come either from the per-kind factory methods, which fix
 * the kind and the limit, or from a Builder. Both paths end in the private constructor, the single
 * place where null text becomes empty and options are copied. withNote and withMaxLength derive a
 * changed copy by going through toBuilder and build.
 */
package com.callaza.soundstage.api;

import java.util.List;
import java.util.Objects;

/**
 * One row in the settings editor, described as data.
 * <p>
 * This is a class rather than a record because most of a row is optional: a toggle has no range, a choice has
 * no numbers and a button has no options. A row is built with one of the factory methods or with a
 * {@link Builder}, whose values start blank, zero or empty, so only what a row actually expresses is set, by name.
 */
public final class SettingRow {

    /** The most characters a row key may be. */
    public static final int MAX_KEY = 32;
    /** The most characters a row title may be. */
    public static final int MAX_TITLE = 100;
    /** The most characters of help text a row may carry. */
    public static final int MAX_HELP = 512;
    /** The most characters of secondary note a row may carry. */
    public static final int MAX_NOTE = 200;
    /** The most selectable options a single choice may declare. */
    public static final int MAX_OPTIONS = 64;
    /** The most characters a single string value may carry. */
    public static final int MAX_LENGTH = 1024;
    /** The length limit the text-based factory methods give a row. */
    public static final int DEFAULT_LENGTH = 256;

    /**
     * The kinds of row the editor can render.
     */
    public enum Kind {
        /** A single line of text. */
        TEXT,
        /** A single line of text holding an address. */
        ADDRESS,
        /** An on or off toggle. */
        SWITCH,
        /** An integer within {@code min()} to {@code max()}. */
        NUMBER,
        /** One of the fixed {@code options()}. */
        CHOICE,
        /** A list of single-line items. */
        LIST,
        /** A secret value, of which the row carries only whether it is set. */
        SECRET,
        /** An action rather than a value. */
        BUTTON
    }

    /**
     * May be null: unlike the text fields, key is not defaulted, so equals compares it with
     * Objects.equals.
     */
    private final String key;
    private final Kind kind;
    private final String title;
    private final String help;
    /**
     * The factory methods decide the Java type: String for TEXT, ADDRESS and CHOICE, Boolean for
     * SWITCH and SECRET, Integer for NUMBER, an immutable List<String> for LIST, and an empty
     * String for BUTTON. A row from the Builder can hold any object, including null.
     */
    private final Object value;
    private final String note;
    /**
     * Both bounds are zero except on number rows. Nothing checks that min <= max or that the value
     * lies between them.
     */
    private final int min;
    private final int max;
    private final List<String> options;
    /**
     * The factories set DEFAULT_LENGTH (256) for text, address, list and secret rows, and zero for
     * toggle, number, choice and button rows.
     */
    private final int maxLength;

    /**
     * The one place that defaults the optional fields: null text becomes empty and null options an empty list.
     */
    private SettingRow(String key, Kind kind, String title, String help, Object value, String note,
                       int min, int max, List<String> options, int maxLength) {
        this.key = key;
        this.kind = kind;
        // Nulls become empty here rather than in the Builder, so title(null) on a builder still
        // yields an empty title.
        this.title = title == null ? "" : title;
        this.help = help == null ? "" : help;
        this.value = value;
        this.note = note == null ? "" : note;
        this.min = min;
        this.max = max;
        // List.copyOf detaches the row from the caller's list and throws NullPointerException if
        // any option is null.
        this.options = options == null ? List.of() : List.copyOf(options);
        this.maxLength = maxLength;
    }

    /**
     * An editable line of text.
     *
     * @param key   the addon-namespaced identifier
     * @param title the line the row is named by
     * @param help  the explanation, blank for none
     * @param value the current text
     * @return the row
     */
    public static SettingRow text(String key, String title, String help, String value) {
        // A null value becomes empty text; the note is empty and the range is 0..0.
        return new SettingRow(key, Kind.TEXT, title, help, value == null ? "" : value, "", 0, 0, List.of(), DEFAULT_LENGTH);
    }

    /**
     * An editable line of text holding an address.
     *
     * @param key   the addon-namespaced identifier
     * @param title the line the row is named by
     * @param help  the explanation, blank for none
     * @param value the current text
     * @return the row
     */
    public static SettingRow address(String key, String title, String help, String value) {
        return new SettingRow(key, Kind.ADDRESS, title, help, value == null ? "" : value, "", 0, 0, List.of(), DEFAULT_LENGTH);
    }

    /**
     * An on or off toggle.
     *
     * @param key   the addon-namespaced identifier
     * @param title the line the row is named by
     * @param help  the explanation, blank for none
     * @param on    the current state
     * @return the row
     */
    public static SettingRow toggle(String key, String title, String help, boolean on) {
        // The boolean is boxed, so value() returns a Boolean.
        return new SettingRow(key, Kind.SWITCH, title, help, on, "", 0, 0, List.of(), 0);
    }

    /**
     * An integer kept within a range.
     *
     * @param key   the addon-namespaced identifier
     * @param title the line the row is named by
     * @param help  the explanation, blank for none
     * @param value the current value
     * @param min   the lower bound
     * @param max   the upper bound
     * @return the row
     */
    public static SettingRow number(String key, String title, String help, int value, int min, int max) {
        // The value and bounds are stored as given, so number(k, t, h, 150, 0, 100) builds a row
        // whose value is above max.
        return new SettingRow(key, Kind.NUMBER, title, help, value, "", min, max, List.of(), 0);
    }

    /**
     * A pick from a fixed set of options, referred to by id.
     *
     * @param key     the addon-namespaced identifier
     * @param title   the line the row is named by
     * @param help    the explanation, blank for none
     * @param current the id of the selected option
     * @param options the selectable ids, in display order
     * @return the row
     */
    public static SettingRow choice(String key, String title, String help, String current, List<String> options) {
        // The current id is not checked against options, so an id missing from the list is kept as
        // it is.
        return new SettingRow(key, Kind.CHOICE, title, help, current == null ? "" : current, "", 0, 0, options, 0);
    }

    /**
     * A list of single-line items.
     *
     * @param key    the addon-namespaced identifier
     * @param title  the line the row is named by
     * @param help   the explanation, blank for none
     * @param values the current items
     * @return the row
     */
    public static SettingRow list(String key, String title, String help, List<String> values) {
        // The list is copied into an immutable one, so later changes to the caller's list do not
        // alter value().
        return new SettingRow(key, Kind.LIST, title, help, values == null ? List.of() : List.copyOf(values), "", 0, 0, List.of(), DEFAULT_LENGTH);
    }

    /**
     * A secret value. The row carries only whether one is set, which is what {@link #value()} holds.
     *
     * @param key   the addon-namespaced identifier
     * @param title the line the row is named by
     * @param help  the explanation, blank for none
     * @param isSet whether the value is present
     * @return the row
     */
    public static SettingRow secret(String key, String title, String help, boolean isSet) {
        // Only a Boolean is stored, so the secret's text is never part of the row, its equals or
        // its toString.
        return new SettingRow(key, Kind.SECRET, title, help, isSet, "", 0, 0, List.of(), DEFAULT_LENGTH);
    }

    /**
     * An action rather than a value.
     *
     * @param key   the addon-namespaced identifier
     * @param title the line the row is named by
     * @param help  the explanation of what the button does, blank for none
     * @return the row
     */
    public static SettingRow button(String key, String title, String help) {
        // The value is an empty String rather than null, so equals and toString treat it like any
        // other row's value.
        return new SettingRow(key, Kind.BUTTON, title, help, "", "", 0, 0, List.of(), 0);
    }

    /**
     * The addon-namespaced identifier of the row.
     *
     * @return the key
     */
    public String key() {
        return key;
    }

    /**
     * How the row is edited.
     *
     * @return the kind
     */
    public Kind kind() {
        return kind;
    }

    /**
     * The line the option is named by.
     *
     * @return the title
     */
    public String title() {
        return title;
    }

    /**
     * The explanation for the option.
     *
     * @return the help
     */
    public String help() {
        return help;
    }

    /**
     * The current value, whose type follows {@link #kind()}.
     *
     * @return the value
     */
    public Object value() {
        return value;
    }

    /**
     * The secondary text.
     *
     * @return the note
     */
    public String note() {
        return note;
    }

    /**
     * The lower bound for a number row.
     *
     * @return the minimum
     */
    public int min() {
        return min;
    }

    /**
     * The upper bound for a number row.
     *
     * @return the maximum
     */
    public int max() {
        return max;
    }

    /**
     * The selectable ids of a choice row, in display order.
     *
     * @return the option ids, empty if none were given
     */
    public List<String> options() {
        return options;
    }

    /**
     * The longest string the editor will accept, in characters.
     *
     * @return the limit, zero for rows built without one
     */
    public int maxLength() {
        return maxLength;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field. key and value go through Objects.equals because they are the two
        // fields the constructor may leave null.
        return o instanceof SettingRow r && min == r.min && max == r.max && maxLength == r.maxLength
                && Objects.equals(key, r.key) && kind == r.kind && title.equals(r.title)
                && help.equals(r.help) && Objects.equals(value, r.value) && note.equals(r.note)
                && options.equals(r.options);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal rows hash equally.
        return Objects.hash(key, kind, title, help, value, note, min, max, options, maxLength);
    }

    @Override
    public String toString() {
        // Prints the value as it is, which for a secret row is only its Boolean.
        return "SettingRow[" + key + ", " + kind + ", " + title + ", " + value + "]";
    }

    /**
     * Returns this row carrying a different secondary note; every other value is unchanged.
     *
     * @param text the note to carry
     * @return a row identical to this one but for the note
     */
    public SettingRow withNote(String text) {
        // For example, withNote("saved") on a text row with an empty note returns a new row with
        // note "saved" and the same key, kind, value and limit of 256. This row itself is not
        // changed.
        return toBuilder().note(text).build();
    }

    /**
     * Returns this row carrying a different length limit; every other value is unchanged.
     *
     * @param chars the longest a value may be, in characters
     * @return a row identical to this one but for the limit
     */
    public SettingRow withMaxLength(int chars) {
        // withMaxLength(0) on a text row gives a row whose limit reads zero, the same as a row
        // built without one.
        return toBuilder().maxLength(chars).build();
    }

    /**
     * A builder for a row, started from a blank row so that it says only what it means.
     *
     * @param key  the addon-namespaced identifier
     * @param kind how the row is edited
     * @return a builder holding nothing else
     */
    public static Builder builder(String key, Kind kind) {
        return new Builder(key, kind);
    }

    /**
     * A builder holding this exact row, to change some of its details.
     *
     * @return a builder to refine
     */
    public Builder toBuilder() {
        // Carries every field across, so toBuilder().build() equals this row.
        return new Builder(key, kind).title(title).help(help).value(value)
                .note(note).range(min, max).options(options).maxLength(maxLength);
    }

    /**
     * The builder of a row, filled by name and finished with {@link #build()}. Every value it holds begins blank,
     * zero or empty.
     */
    public static final class Builder {

        private final String key;
        private final Kind kind;
        private String title = "";
        private String help = "";
        /**
         * Starts as an empty String, not null, matching what the button factory stores.
         */
        private Object value = "";
        private String note = "";
        private int min;
        private int max;
        private List<String> options = List.of();
        /**
         * Stays zero unless set, and maxLength() reports zero for a row built without a limit.
         */
        private int maxLength;

        private Builder(String key, Kind kind) {
            this.key = key;
            this.kind = kind;
        }

        /** Names the row. */
        public Builder title(String text) {
            // A null is stored as it is here and only replaced by an empty string in build().
            this.title = text;
            return this;
        }

        /** Sets the explanation of the row. */
        public Builder help(String text) {
            this.help = text;
            return this;
        }

        /** Gives the current value, whose type follows the kind of the row. */
        public Builder value(Object v) {
            this.value = v;
            return this;
        }

        /** Sets the secondary note. */
        public Builder note(String text) {
            this.note = text;
            return this;
        }

        /** Sets the bounds of a {@link Kind#NUMBER} row. */
        public Builder range(int low, int high) {
            this.min = low;
            this.max = high;
            return this;
        }

        /** Sets the selectable ids of a {@link Kind#CHOICE} row, in display order. */
        public Builder options(List<String> values) {
            // The list is kept by reference until build(), so changes made to it before build()
            // appear in the row; build() then takes a copy.
            this.options = values;
            return this;
        }

        /** Sets the longest string the editor will accept. */
        public Builder maxLength(int chars) {
            this.maxLength = chars;
            return this;
        }

        /** Builds the row; null text becomes empty and null options an empty list. */
        public SettingRow build() {
            // Each call makes a new row from the builder's current state, so the builder can be
            // changed and built again.
            return new SettingRow(key, kind, title, help, value, note, min, max, options, maxLength);
        }
    }
}
