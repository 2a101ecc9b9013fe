/*
 * One value of a config: its path in the file, its default, the comment that explains it, and what
 * the settings page shows of it. Values are checked before they are taken, by the type's own
 * parse and range and by an optional check that returns a problem key. A value received from a
 * server is held apart from the local one and read in its place until it is cleared. The fluent
 * markers describe the setting to the page: who may edit it, its group, title, unit, choices and
 * labels, whether it is secret or left off the page, when a change applies, and which switch it
 * depends on. An alias reads an older key into this setting when the file lacks the new one.
 */
package dev.calbevel.armalib.core.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * A typed config value.
 */
public abstract class Setting<T> {

    /** When a changed value takes effect. */
    public enum Applies {
        /** At once. */
        NOW,
        /** After the server restarts. */
        AFTER_RESTART,
        /** Turning it on needs a restart; turning it off applies at once. */
        AFTER_RESTART_TO_ENABLE
    }

    /** The problem key for a value of the wrong type. */
    public static final String WRONG_KIND = "armalib_config.page.wrong_kind";
    /** The problem key for a number outside the range. */
    public static final String OUT_OF_RANGE = "armalib_config.page.out_of_range";
    /** The problem key for a value that is none of the allowed ones. */
    public static final String NOT_A_CHOICE = "armalib_config.page.not_a_choice";

    private final List<String> path;
    private final T defaultValue;
    private final List<String> comment;
    private volatile T value;
    private volatile T remote;
    ConfigSpec spec;

    private int editable = -1;
    private String group = "";
    private String title = "";
    private String unit = "";
    private Applies applies = Applies.NOW;
    private Setting<?> requires;
    private List<String> choices = List.of();
    private boolean ordered;
    private boolean secret;
    private boolean unlisted;
    private Function<? super T, String> check;
    private final Map<T, String> labels = new LinkedHashMap<>();
    private final Map<String, Function<Object, Object>> aliases = new LinkedHashMap<>();

    protected Setting(List<String> path, T defaultValue, List<String> comment) {
        this.path = List.copyOf(path);
        this.defaultValue = Objects.requireNonNull(defaultValue, () -> "default of " + path);
        this.comment = List.copyOf(comment);
        this.value = defaultValue;
    }

    /** Turns a stored or sent value into this type, or null when it is not one. */
    protected abstract T parse(Object raw);

    /** How the page edits this setting. */
    protected abstract SettingsView.Kind kind();

    /** This type's own limits on a parsed value: a problem key, or null. */
    protected String limits(T value) {
        return null;
    }

    /** The value as it is stored: a boolean, a whole or decimal number, a string or a list of strings. */
    protected Object raw(T value) {
        return value;
    }

    /** The current value: the server's while one is held, else the local one. */
    public T get() {
        T held = remote;
        return held != null ? held : value;
    }

    /** Sets the local value; a value that fails its checks is refused. */
    public void set(T value) {
        String problem = problem(value);
        if (problem != null) {
            throw new IllegalArgumentException(String.join(".", path) + ": " + problem);
        }
        this.value = value;
    }

    /** The default value. */
    public T defaultValue() {
        return defaultValue;
    }

    /** Whether {@code value} may be taken: a problem key, or null. */
    public String problem(T value) {
        if (value == null) {
            return WRONG_KIND;
        }
        String problem = limits(value);
        if (problem == null && check != null) {
            problem = check.apply(value);
        }
        return problem;
    }

    /** Reads {@code raw} and checks it: the value, or null when it is refused. */
    T accept(Object raw) {
        T parsed = raw == null ? null : parse(raw);
        return parsed != null && problem(parsed) == null ? parsed : null;
    }

    /** The local value as it is stored. */
    Object stored() {
        return raw(value);
    }

    void load(T loaded) {
        value = loaded;
    }

    void remote(T received) {
        remote = received;
    }

    /** The path of this setting in its config: its sections, then its key. */
    public List<String> path() {
        return path;
    }

    /** The key, the last part of the path. */
    public String key() {
        return path.get(path.size() - 1);
    }

    /** The comment lines written beside it. */
    public List<String> comment() {
        return comment;
    }

    /** The config this setting belongs to. */
    public ConfigSpec spec() {
        return spec;
    }

    /** Whether the settings page may edit it. */
    public boolean isEditable() {
        return editable >= 0;
    }

    /** The operator level needed to edit it, or -1 when it is not editable. */
    public int editableLevel() {
        return editable;
    }

    public String group() {
        return group;
    }

    public String title() {
        return title;
    }

    public String unit() {
        return unit;
    }

    public Applies applies() {
        return applies;
    }

    public Setting<?> requires() {
        return requires;
    }

    public List<String> choices() {
        return choices;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public boolean isSecret() {
        return secret;
    }

    public boolean isUnlisted() {
        return unlisted;
    }

    /** The label key of each labelled value. */
    public Map<T, String> labels() {
        return labels;
    }

    Map<String, Function<Object, Object>> aliases() {
        return aliases;
    }

    /** Lets operators of {@code level} and above edit it on the settings page. */
    public Setting<T> editable(int level) {
        this.editable = level;
        return this;
    }

    /** The page group, a translation key. */
    public Setting<T> group(String group) {
        this.group = group;
        return this;
    }

    /** The page title, a translation key. */
    public Setting<T> title(String title) {
        this.title = title;
        return this;
    }

    /** The unit shown beside the value. */
    public Setting<T> unit(String unit) {
        this.unit = unit;
        return this;
    }

    /** When a change takes effect. */
    public Setting<T> applies(Applies applies) {
        this.applies = Objects.requireNonNull(applies, "applies");
        return this;
    }

    /** The switch this setting means something only under. */
    public Setting<T> requires(Setting<?> other) {
        this.requires = other;
        return this;
    }

    /** The values the page offers. */
    public Setting<T> choices(List<String> choices) {
        this.choices = List.copyOf(choices);
        return this;
    }

    /** The order of a list's entries matters. */
    public Setting<T> ordered() {
        this.ordered = true;
        return this;
    }

    /** The value is never shown or sent to clients. */
    public Setting<T> secret() {
        this.secret = true;
        return this;
    }

    /** The value is left off the settings page. */
    public Setting<T> unlisted() {
        this.unlisted = true;
        return this;
    }

    /** An extra check: it returns a problem key, or null to accept. */
    public Setting<T> check(Function<? super T, String> check) {
        this.check = check;
        return this;
    }

    /** The label of one value, a translation key or the words themselves. */
    public Setting<T> label(T value, String label) {
        labels.put(value, label);
        return this;
    }

    /** Reads the older dotted key {@code oldPath}, converted, when the file lacks this one. */
    public Setting<T> alias(String oldPath, Function<Object, Object> convert) {
        aliases.put(oldPath, convert);
        return this;
    }

    /** The current value as the page shows it: a choice for a value among the choices. */
    Object shown() {
        T current = get();
        for (String choice : choices()) {
            if (current.equals(parse(choice))) {
                return choice;
            }
        }
        return raw(current);
    }

    /** A copy of a list of raw values, every entry as text, or null when {@code raw} is no list. */
    static List<String> strings(Object raw) {
        if (!(raw instanceof List<?> list)) {
            return null;
        }
        List<String> out = new ArrayList<>(list.size());
        for (Object item : list) {
            if (item == null) {
                return null;
            }
            out.add(item.toString());
        }
        return out;
    }
}
