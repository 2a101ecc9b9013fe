/*
 * Gathers the settings groups that add-ons register and turns their rows into sanitized Listed
 * records with clipped text and clamped values. It checks requested values against those records
 * and forwards changes and button presses to the owning add-on through Addons.call. listed()
 * rebuilds the whole list from the providers on every call, so find and rows query the providers
 * again each time. The expected order is find, then check, then change. RESULTS holds press
 * answers shown as notes, and PRESSING keeps a button from running twice at once.
 */
package com.callaza.soundstage.addon;

import com.callaza.soundstage.api.SettingRow;
import com.callaza.soundstage.api.SettingsProvider;
import com.callaza.soundstage.config.SettingChecks;
import com.callaza.soundstage.config.SettingIds;
import com.callaza.soundstage.core.Link;
import com.callaza.soundstage.core.PlayerText;

import dev.calbevel.armalib.core.config.SettingsView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/**
 * Settings that add-ons contribute: collects their groups of rows, sanitizes them for display,
 * checks requested values, and forwards changes and button presses to the owning add-on.
 */
public final class AddonSettings {

    /**
     * MAX_GROUPS is per add-on and MAX_ROWS is the total across all add-ons. MAX_LIST_ENTRIES caps
     * options, stored list values and requested lists alike. MAX_ENTRY caps help text and each
     * stored list entry.
     */
    public static final String PREFIX = SettingIds.id("addon.");
    public static final int MAX_GROUPS = 8;
    public static final int MAX_ROWS = 40;
    public static final int MAX_LIST_ENTRIES = 64;
    public static final int MAX_ENTRY = 512;
    /**
     * Keys are 1 to 32 lowercase letters, digits or underscores. For example, "my_key" passes
     * while "MyKey" and "a.b" do not, which keeps the dot in a path as a pure separator.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_]{1,32}");
    /**
     * Shown as a row's note while a press is waiting for its answer.
     */
    private static final String CHECKING = PlayerText.of("gui.soundstage.server_settings.status.checking").encode();

    private record Group(String addonId, SettingsProvider provider) {
    }

    /**
     * A row after sanitizing. Display text is already encoded as player text, value is normalized
     * for its kind, and maxLength is the clamped limit that later checks use.
     */
    public record Listed(String path,
                         String addonId,
                         SettingsProvider provider,
                         String key,
                         String group,
                         SettingRow.Kind kind,
                         String title,
                         String help,
                         Object value,
                         String note,
                         int min,
                         int max,
                         List<String> options,
                         int maxLength) {
    }

    /**
     * Copy-on-write lets listed() iterate while add appends. RESULTS and PRESSING are keyed by
     * full setting path.
     */
    private static final List<Group> GROUPS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> RESULTS = new ConcurrentHashMap<>();
    private static final Set<String> PRESSING = ConcurrentHashMap.newKeySet();

    private AddonSettings() {
    }

    /**
     * Synchronized so counting and appending happen as one step. An add-on's ninth group is warned
     * about and dropped.
     */
    static synchronized void add(String addonId, SettingsProvider provider) {
        long own = GROUPS.stream().filter(group -> group.addonId().equals(addonId)).count();
        if (own >= MAX_GROUPS) {
            Addons.warn(addonId, "settings", "an add-on may add up to " + MAX_GROUPS + " groups of settings");
            return;
        }
        GROUPS.add(new Group(addonId, provider));
    }

    /** Takes out the settings of an add-on that failed to load. */
    static synchronized void forget(String addonId) {
        GROUPS.removeIf(group -> group.addonId().equals(addonId));
    }

    public static boolean isAddonId(String id) {
        return id != null && id.startsWith(PREFIX);
    }

    /** The full setting id of an add-on's key. */
    public static String path(String addonId, String key) {
        return PREFIX + addonId + "." + key;
    }

    /** An add-on's text clipped to {@code most} characters and encoded as literal player text. */
    public static String words(String say, int most) {
        // A null text becomes empty. For example, a 150-character title with most at 100 keeps its
        // first 100 characters.
        String kept = say == null ? "" : say.length() <= most ? say : say.substring(0, most);
        return PlayerText.literal(kept).encode();
    }

    /**
     * Swallows any Throwable, errors included, and returns null. The caller skips a group whose
     * rows come back null and falls back to the add-on id for a null title.
     */
    private static <T> T safe(Supplier<T> ask) {
        try {
            return ask.get();
        } catch (Throwable failed) {
            return null;
        }
    }

    /** Every valid row of every group, up to {@link #MAX_ROWS}; a provider that throws is skipped. */
    public static List<Listed> listed() {
        // Stops at MAX_ROWS overall, so groups registered later can be cut off entirely. Null
        // rows, invalid rows and repeated paths do not count toward the cap, and the first row
        // with a given path wins.
        List<Listed> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Group group : GROUPS) {
            String title = safe(group.provider()::title);
            List<SettingRow> rows = safe(group.provider()::rows);
            if (rows == null) continue;
            for (SettingRow row : rows) {
                if (out.size() >= MAX_ROWS) return out;
                Listed listed = row == null ? null : sanitized(group, title, row);
                if (listed != null && seen.add(listed.path())) out.add(listed);
            }
        }
        return out;
    }

    public static Listed find(String path) {
        for (Listed row : listed()) if (row.path().equals(path)) return row;
        return null;
    }

    /** Every listed row in the shared settings view shape. */
    public static List<SettingsView.Row> rows() {
        List<SettingsView.Row> out = new ArrayList<>();
        for (Listed row : listed()) out.add(row(row));
        return out;
    }

    /**
     * TEXT and ADDRESS both display as TEXT. A secret's value is never put in the view, only
     * whether one is set, and a button carries an empty value.
     */
    static SettingsView.Row row(Listed row) {
        var kind = switch (row.kind()) {
            case SWITCH -> SettingsView.Kind.SWITCH;
            case NUMBER -> SettingsView.Kind.NUMBER;
            case LIST -> SettingsView.Kind.LIST;
            case SECRET -> SettingsView.Kind.SECRET;
            case BUTTON -> SettingsView.Kind.BUTTON;
            case CHOICE -> SettingsView.Kind.CHOICE;
            case TEXT, ADDRESS -> SettingsView.Kind.TEXT;
        };
        Object value = switch (kind) {
            case SECRET -> null;
            case BUTTON -> "";
            default -> row.value();
        };
        // sanitized always encodes help, even when it is empty. Comparing against the encoded
        // empty string turns absent help back into "".
        String help = row.help().equals(words("", MAX_ENTRY)) ? "" : row.help();
        return SettingsView.Row.builder(row.path(), kind).value(value)
                .secretSet(kind == SettingsView.Kind.SECRET && Boolean.TRUE.equals(row.value())).title(row.title(), "")
                .help(help, "").group(row.group(), "").range(row.min(), row.max())
                .choices(row.kind() == SettingRow.Kind.CHOICE || row.kind() == SettingRow.Kind.LIST
                        ? row.options() : List.of())
                .note(noteOf(row)).build();
    }

    /**
     * Turns a provider's row into a listed one with clipped text and clamped values; returns null
     * when the key or kind is invalid.
     */
    private static Listed sanitized(Group group, String title, SettingRow row) {
        if (row.key() == null || !KEY.matcher(row.key()).matches() || row.kind() == null) return null;
        // A maxLength of 0 means 256, and the result is clamped to 1..1024. For example, 5000
        // becomes 1024 and -3 becomes 1.
        int limit = Math.max(1, Math.min(row.maxLength() == 0 ? 256 : row.maxLength(), 1024));
        List<String> options = new ArrayList<>();
        // Null and blank options are skipped, each option is clipped to 100 characters, and at
        // most 64 are kept.
        for (String option : row.options()) {
            if (option != null && !option.isBlank() && options.size() < MAX_LIST_ENTRIES)
                options.add(clean(option, 100));
        }
        int min = row.min();
        // An inverted range collapses to one value. For example, min 10 with max 5 becomes 10..10.
        int max = Math.max(row.min(), row.max());
        Object value = switch (row.kind()) {
            case SWITCH -> Boolean.TRUE.equals(row.value());
            // An out-of-range number is clamped. For example, 15 in 0..10 becomes 10, and a
            // non-Integer value becomes min.
            case NUMBER -> row.value() instanceof Integer number ? Math.max(min, Math.min(max, number)) : min;
            case LIST -> cleanList(row.value());
            // Reduces a secret to whether one is set. A Boolean is kept as given, and any other
            // non-null, non-empty value counts as set.
            case SECRET -> row.value() instanceof Boolean set ? set
                    : row.value() != null && !row.value().equals("");
            case BUTTON -> "";
            // TEXT, CHOICE and ADDRESS take the string form of the value, with null as "", clipped
            // to the row's limit.
            default -> clean(String.valueOf(row.value() == null ? "" : row.value()), limit);
        };
        return new Listed(path(group.addonId(), row.key()), group.addonId(), group.provider(), row.key(),
                words(title == null || title.isBlank() ? group.addonId() : title, 100), row.kind(),
                words(row.title(), 100), words(row.help(), MAX_ENTRY), value,
                words(row.note(), 200), min, max, options, limit);
    }

    /**
     * Clips first, then replaces each ISO control character with a space, so the length does not
     * change. For example, "a\nb" becomes "a b".
     */
    private static String clean(String on, int limit) {
        String trimmed = on.length() <= limit ? on : on.substring(0, limit);
        StringBuilder out = new StringBuilder(trimmed.length());
        for (int i = 0; i < trimmed.length(); i++) {
            char character = trimmed.charAt(i);
            out.append(Character.isISOControl(character) ? ' ' : character);
        }
        return out.toString();
    }

    /**
     * A value that is not a List yields an empty list. Entries are stringified, so a null entry
     * becomes "null", and each entry is clipped to MAX_ENTRY.
     */
    private static List<String> cleanList(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> given) {
            for (Object entry : given) if (out.size() < MAX_LIST_ENTRIES) out.add(clean(String.valueOf(entry), MAX_ENTRY));
        }
        return out;
    }

    /** A request answered before it reaches anyone: what would be stored, or the reason it wouldn't be. */
    public record Answer(Object value, String problem) {
        public boolean accepted() {
            return problem == null;
        }
    }

    /**
     * Validates against the sanitized row only and never contacts the add-on. Buttons are always
     * refused here because they go through press instead.
     */
    public static Answer check(Listed row, Object requested) {
        if (requested == null) return refused("no_value");
        return switch (row.kind()) {
            case SWITCH -> requested instanceof Boolean ? accepted(requested) : refused("kind");
            case NUMBER -> numberAnswer(row, requested);
            case LIST -> requested instanceof List<?> list ? listAnswer(row, list) : refused("kind");
            case SECRET -> requested instanceof String text ? secretAnswer(row, text) : refused("kind");
            case BUTTON -> refused("kind");
            case CHOICE -> requested instanceof String text ? choiceAnswer(row, text) : refused("kind");
            case TEXT -> requested instanceof String text ? textAnswer(row, text) : refused("kind");
            case ADDRESS -> requested instanceof String text ? addressAnswer(row, text) : refused("kind");
        };
    }

    private static Answer accepted(Object value) {
        return new Answer(value, null);
    }

    private static Answer refused(String reason, Object... arguments) {
        return new Answer(null, SettingChecks.problem(reason, arguments));
    }

    private static Answer numberAnswer(Listed row, Object requested) {
        // A whole number arrives as an Integer, or as a Long from the settings page.
        if (!(requested instanceof Integer || requested instanceof Long)) return refused("kind");
        long number = ((Number) requested).longValue();
        // Both bounds are inclusive. For example, with a range of 0..10, 10 is accepted and 11 is
        // refused.
        if (number < row.min() || number > row.max()) return refused("range", row.min(), row.max());
        return accepted((int) number);
    }

    private static boolean hasControl(String text) {
        return text.chars().anyMatch(Character::isISOControl);
    }

    private static Answer textAnswer(Listed row, String text) {
        if (text.length() > row.maxLength()) return refused("too_long", row.maxLength());
        if (hasControl(text)) return refused("control");
        return accepted(text);
    }

    private static Answer secretAnswer(Listed row, String text) {
        if (text.length() > row.maxLength()) return refused("too_long", row.maxLength());
        if (hasControl(text)) return refused("control");
        return accepted(text);
    }

    private static Answer choiceAnswer(Listed row, String text) {
        // The text must exactly match one sanitized option, which is case-sensitive and compared
        // after options were clipped to 100 characters.
        if (!row.options().contains(text)) return refused("choose", String.join(", ", row.options()));
        return accepted(text);
    }

    /**
     * Length and control checks run on the raw text, and then the text is stripped. Blank input is
     * accepted as "", which clears the value. Otherwise the text must parse as a Link without user
     * info and start with "http" in any case, which also admits https. The stripped form is what
     * gets stored.
     */
    private static Answer addressAnswer(Listed row, String requested) {
        Answer text = textAnswer(row, requested);
        if (!text.accepted()) return text;
        String out = requested.strip();
        if (out.isEmpty()) return accepted("");
        Link link = Link.parse(out);
        if (link != null && !link.hasUserInfo() && out.regionMatches(true, 0, "http", 0, 4)) return accepted(out);
        return refused("address");
    }

    /**
     * The whole request is refused at the first bad entry. An empty option list means entries are
     * free-form. The accepted value is an immutable copy.
     */
    private static Answer listAnswer(Listed row, List<?> items) {
        if (items.size() > MAX_LIST_ENTRIES) return refused("too_many", MAX_LIST_ENTRIES);
        List<String> out = new ArrayList<>();
        for (Object item : items) {
            if (!(item instanceof String entry)) return refused("kind");
            if (entry.isBlank()) return refused("entry_empty");
            if (hasControl(entry)) return refused("entry_control");
            if (entry.length() > row.maxLength()) return refused("too_long", row.maxLength());
            if (!row.options().isEmpty() && !row.options().contains(entry))
                return refused("choose", String.join(", ", row.options()));
            out.add(entry);
        }
        return accepted(List.copyOf(out));
    }

    /** Whether the owning add-on applied a change, or the problem it answered with. */
    public record Outcome(boolean applied, String problem) {
    }

    /**
     * Passes the value as given, with no checking here. A provider's null answer is mapped to "",
     * meaning success, so a null reaching thenApply comes from Addons.call itself. A non-blank
     * answer is shown as the problem. On success, every press note of that add-on is cleared, so
     * its rows show their own notes again.
     */
    public static CompletableFuture<Outcome> change(Listed row, Object value) {
        return Addons.call(row.addonId(), "settings", () -> {
            String answer = row.provider().change(row.key(), value);
            return CompletableFuture.completedFuture(answer == null ? "" : answer);
        }).thenApply(answer -> {
            if (answer == null) return new Outcome(false, SettingChecks.problem("addon_no_answer"));
            if (!answer.isBlank()) return new Outcome(false, words(answer, 200));
            RESULTS.keySet().removeIf(path -> path.startsWith(PREFIX + row.addonId() + "."));
            return new Outcome(true, null);
        });
    }

    /**
     * Sends a button press to the owning add-on unless one is already running; its answer becomes the
     * row's note and {@code preview} runs once it arrives.
     */
    public static boolean press(Listed row, Runnable preview) {
        // PRESSING.add fails when the path is already pending, so a second press returns false
        // without calling the add-on. The note shows CHECKING until the answer or failure is
        // recorded. The path is then released and preview runs in either case.
        if (row.kind() != SettingRow.Kind.BUTTON || !PRESSING.add(row.path())) return false;
        RESULTS.put(row.path(), CHECKING);
        var pressed = Addons.call(row.addonId(), "settings", () -> row.provider().press(row.key()));
        pressed.whenComplete((answer, failure) -> {
            RESULTS.put(row.path(), answer == null || failure != null
                    ? SettingChecks.problem("addon_no_answer") : words(answer, 200));
            PRESSING.remove(row.path());
            preview.run();
        });
        return true;
    }

    /** The line under a row: an honest answer to what a press did, else what the row says for itself. */
    public static String noteOf(Listed row) {
        // A stored press result takes precedence over the row's own note until a successful change
        // from the same add-on or forgetAll removes it.
        String result = RESULTS.get(row.path());
        return result != null ? result : row.note();
    }

    public static boolean pressing(String path) {
        return PRESSING.contains(path);
    }

    /**
     * Also clears the registered groups, so nothing is listed until add-ons add their settings
     * again.
     */
    static void forgetAll() {
        GROUPS.clear();
        RESULTS.clear();
        PRESSING.clear();
    }
}
