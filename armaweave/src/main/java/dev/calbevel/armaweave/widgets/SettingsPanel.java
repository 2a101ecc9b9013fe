/*
 * Builds what the settings screen shows from a SettingsSource snapshot and turns the user's
 * actions back into changes sent to that source. The constructor reads the first State into
 * `shown`, and every getter rebuilds groups, sections, rows and status cards from it on each call,
 * filtered by `section` and `find`. Actions work out the new value from `shown` and pass it
 * through send, which clears that field's problem. The source answers later through received,
 * which replaces `shown`, records a refused change and drops drafts the new values now match.
 * Typed drafts, problem messages, saved-secret counts and the sign-out confirmation are kept by
 * the panel alone and survive across snapshots.
 */
package dev.calbevel.armaweave.widgets;

import dev.calbevel.armaweave.bind.UiAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The settings screen. */
public final class SettingsPanel {

    /**
     * A named block of rows in source order, with help text shown under its heading when its
     * section is open.
     */
    public record Group(String name, List<Row> entries, String help) {

        /**
         * Gives the group empty help.
         */
        public Group(String name, List<Row> entries) {
            this(name, entries, "");
        }
    }


    /**
     * Everything one widget needs, in one flat record: fields that don't apply to a row's kind
     * hold null, false or empty lists, as set by row.
     */
    public record Row(String path, String title, String kind, String help, String note, boolean pending,
            String problem, Object value, String text, List<String> choices, boolean typed, boolean ffmpeg,
            List<String> items, boolean ordered, List<String> options, List<String> remaining, String draft,
            String account, String accountNote, boolean signOutArmed, List<Choice> chips, List<Choice> addable,
            boolean browsable, List<Choice> actions, boolean secret, boolean secretSet, boolean button,
            List<Integer> secretBoxes, List<Choice> labelledChoices, String unit) {}

    /** An option the user picks: what is saved, and how the screen reads it. */
    public record Choice(String value, String label, String hint) {}

    public String title = "";

    /**
     * One item in the section list: count is the number of visible rows, pending and problem are
     * set when any row has them, and active is set only while no search is typed.
     */
    public record Section(String name, int count, boolean pending, boolean problem, boolean active) {}

    public record StatusCard(String label, String value, String kind, String detail) {

        /**
         * A null detail becomes "", so readers never get null.
         */
        public StatusCard {
            if (detail == null) { detail = ""; }
        }

        public StatusCard(String label, String value, String kind) {
            this(label, value, kind, "");
        }
    }

    private final SettingsSource server;
    private final Runnable signIn;
    private final Runnable onClose;
    public String section = "Sources";
    public String find = "";
    /**
     * Error text by path, set when a number won't parse or when received reports a refusal, and
     * cleared by send.
     */
    private final Map<String, String> problems = new HashMap<>();
    /**
     * Typed text by path, plus a list's add box under path + "#add"; a plain-path draft stays
     * until a snapshot shows the same value.
     */
    private final Map<String, String> drafts = new HashMap<>();
    /**
     * How many times each secret was saved from this panel; row hands the count out as the single
     * item of secretBoxes.
     */
    private final Map<String, Integer> secretsSent = new HashMap<>();
    /**
     * Last snapshot; the getters treat null as not loaded and return empty results.
     */
    private SettingsSource.State shown;

    public SettingsPanel(SettingsSource server, Runnable onClose, Runnable signIn) {
        this.server = server;
        this.onClose = onClose;
        this.signIn = signIn;
        // Only the first snapshot is read here; later ones arrive through received.
        this.shown = server.state();
    }

    public boolean isLoaded() { return shown != null; }

    public int getPendingCount() { return shown == null ? 0 : shown.pendingCount(); }

    public List<String> getStatus() { return shown == null ? List.of() : shown.status(); }

    /**
     * Cards added after the ones parsed from status lines, in the order they were added.
     */
    public final List<StatusCard> extraCards = new ArrayList<>();

    /**
     * Groups entries by group name in first-seen order and skips entries that visible hides, so a
     * group with no visible rows never appears; groupHelp is asked once per new group and null
     * help becomes "".
     */
    public List<Group> getGroups() {
        var groups = new LinkedHashMap<String, Group>();
        if (shown == null) { return List.of(); }
        for (var e : shown.entries()) {
            if (!visible(e)) { continue; }
            groups.computeIfAbsent(e.group(),
                    name -> new Group(name, new ArrayList<>(), orEmpty(server.groupHelp(name))))
                  .entries().add(row(e));
        }
        return new ArrayList<>(groups.values());
    }

    public List<Section> getSections() {
        var out = new ArrayList<Section>();
        for (var g : getGroups()) {
            boolean pending = false;
            boolean problem = false;
            for (var r : g.entries()) {
                pending |= r.pending();
                problem |= r.problem() != null;
            }
            out.add(new Section(g.name(), g.entries().size(), pending, problem,
                    find.isEmpty() && g.name().equals(section)));
        }
        // Status always comes last, counted by status lines and never marked pending or with a
        // problem.
        out.add(new Section("Status", getStatus().size(), false, false,
                find.isEmpty() && section.equals("Status")));
        return out;
    }

    /**
     * With no search, lists the rows of the group named by section; otherwise any row whose title,
     * help, group name or group help contains the query, ignoring case. For example, a search of "
     * Port " becomes "port" and matches a row titled "Server port".
     */
    public List<Row> getRows() {
        var out = new ArrayList<Row>();
        var q = find.toLowerCase().strip();
        for (var g : getGroups()) {
            for (var r : g.entries()) {
                boolean match = q.isEmpty()
                        ? g.name().equals(section)
                        : (r.title() + " " + r.help() + " " + g.name() + " " + g.help())
                                .toLowerCase().contains(q);
                if (match) { out.add(r); }
            }
        }
        return out;
    }

    public boolean isStatusShown() { return find.isEmpty() && section.equals("Status"); }

    public String getHeading() {
        // The heading shows the search text without its surrounding spaces.
        return find.isEmpty() ? section : "Results for \"" + find.strip() + "\"";
    }

    public String getHelp() {
        if (!find.isEmpty()) { return ""; }
        for (var g : getGroups()) {
            if (g.name().equals(section)) { return g.help(); }
        }
        return "";
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }

    /**
     * Splits each status line at its first colon into label and value; with no colon, or a colon
     * first, the label is "Note" and the whole line is the value. For example, "Server: found 3"
     * gives label "Server", value "found 3" and kind "good", since the value contains "found".
     */
    public List<StatusCard> getStatusCards() {
        var out = new ArrayList<StatusCard>();
        for (var line : getStatus()) {
            int colon = colonAt(line);
            String label = colon > 0 ? line.substring(0, colon) : "Note";
            String value = colon > 0 ? line.substring(colon + 1).strip() : line;
            var kind = value.contains("found") || value.contains("playing") ? "good" : "plain";
            out.add(new StatusCard(label, value, kind));
        }
        out.addAll(extraCards);
        return out;
    }

    // Accept either colon, the ASCII one or the full-width "：".
    private static int colonAt(String line) {
        int ascii = line.indexOf(':');
        int wide = line.indexOf('：');
        // Returns the earlier of the two colons, or -1 when neither appears; for "a：b:c" it
        // returns 1.
        return ascii < 0 ? wide : (wide < 0 ? ascii : Math.min(ascii, wide));
    }

    @UiAction
    public void section(String name) { section = name; find = ""; }

    @UiAction
    public void find(String text) { find = text; }

    public boolean isSignInOffered() { return signIn != null; }

    @UiAction
    public void signIn() { if (signIn != null) { signIn.run(); } }

    /**
     * An entry with a requires path shows only while that entry's value is Boolean TRUE; if the
     * required path isn't in the snapshot, the entry shows anyway.
     */
    private boolean visible(SettingsSource.Entry e) {
        if (e.requires().isEmpty()) { return true; }
        var required = shown.entry(e.requires());
        return required == null || Boolean.TRUE.equals(required.value());
    }

    private Row row(SettingsSource.Entry e) {
        // The kind and options decide the widget: LIST gets items, a non-switch, non-secret,
        // non-button field with options gets choices, and such a field without options is typed
        // text.
        boolean list = e.kind() == SettingsSource.Kind.LIST;
        boolean choice = !list && e.kind() != SettingsSource.Kind.SWITCH && e.kind() != SettingsSource.Kind.SECRET
                && e.kind() != SettingsSource.Kind.BUTTON && !e.options().isEmpty();
        List<String> choices = null;
        if (choice) {
            choices = new ArrayList<>();
            var value = String.valueOf(e.value());
            // A current value that isn't one of the options goes first so the picker can still
            // show it; value "7" with options ["5","10"] gives ["7","5","10"].
            if (!e.options().contains(value)) { choices.add(value); }
            choices.addAll(e.options());
        }
        List<String> items = list ? listOf(e) : List.<String>of();
        // Options not yet in the list, offered for adding; a non-list row has no items, so every
        // option remains.
        var remaining = new ArrayList<>(e.options());
        remaining.removeAll(items);
        boolean secret = e.kind() == SettingsSource.Kind.SECRET;
        boolean button = e.kind() == SettingsSource.Kind.BUTTON;
        boolean typed = !list && !secret && !button
                && e.kind() != SettingsSource.Kind.SWITCH && e.options().isEmpty();
        return new Row(e.path(), e.title(), e.kind().name(), String.join(" ", e.help()),
                e.note(), e.pending(), problems.get(e.path()), e.value(),
                drafts.getOrDefault(e.path(), String.valueOf(e.value())),
                choices, typed, e.checkable(),
                items, e.ordered(), list ? e.options() : List.of(), remaining,
                drafts.getOrDefault(e.path() + "#add", ""),
                e.account(), e.accountNote(),
                e.path().equals(armedSignOut) && System.currentTimeMillis() < armedUntil,
                labelled(e.path(), items), labelled(e.path(), remaining),
                typed && server.browsable(e.path()), server.actions(e.path()),
                secret, secret && Boolean.TRUE.equals(e.value()),
                button, secret ? List.<Integer>of(secretsSent.getOrDefault(e.path(), 0)) : List.<Integer>of(),
                choice ? labelled(e.path(), choices) : List.<Choice>of(),
                orEmpty(server.unit(e.path())));
    }

    /**
     * Pairs each value with the source's label; a null or blank label falls back to the value, and
     * the hint carries the raw value only when the label differs from it.
     */
    private List<Choice> labelled(String path, List<String> values) {
        var out = new ArrayList<Choice>();
        for (var value : values) {
            var label = server.label(path, value);
            if (label == null || label.isBlank()) { label = value; }
            out.add(new Choice(value, label, label.equals(value) ? "" : value));
        }
        return out;
    }

    private List<String> listOf(String path) { return listOf(shown.entry(path)); }

    /**
     * Copies a list value as strings into a new list that the list actions then change; any value
     * that isn't a List gives an empty list.
     */
    private static List<String> listOf(SettingsSource.Entry e) {
        var out = new ArrayList<String>();
        if (e.value() instanceof List<?> list) {
            for (var item : list) { out.add(String.valueOf(item)); }
        }
        return out;
    }

    @UiAction
    public void toggle(String path) {
        // A value that isn't Boolean TRUE counts as off, so the toggle sends true.
        send(path, !Boolean.TRUE.equals(shown.entry(path).value()));
    }

    @UiAction
    public void choose(String path, String choice) {
        send(path, shown.entry(path).kind() == SettingsSource.Kind.NUMBER ? Integer.valueOf(choice) : choice);
    }

    @UiAction
    public void commit(String path, String text) {
        // The draft is stored first so the field keeps showing the typed text until a snapshot
        // matches it; a number that won't parse records a problem and nothing is sent.
        drafts.put(path, text);
        if (shown.entry(path).kind() == SettingsSource.Kind.NUMBER) {
            try { send(path, Integer.parseInt(text.strip())); }
            catch (NumberFormatException e) { problems.put(path, "Type a whole number."); }
        } else {
            send(path, text);
        }
    }

    @UiAction
    public void browse(String path) {
        // Text chosen in the dialog is handled exactly as if it had been typed and committed.
        server.browse(path, chosen -> commit(path, chosen));
    }

    @UiAction
    public void saveSecret(String path, String text) {
        var entry = shown.entry(path);

        // Unknown or non-secret paths, and blank text, are ignored, so an empty box can't wipe a
        // secret; clearing goes through clearSecret.
        if (entry == null || entry.kind() != SettingsSource.Kind.SECRET) { return; }
        if (text == null || text.isBlank()) { return; }

        secretsSent.merge(path, 1, Integer::sum);
        send(path, text);
    }

    @UiAction
    public void clearSecret(String path) {
        var entry = shown.entry(path);

        if (entry == null || entry.kind() != SettingsSource.Kind.SECRET) { return; }
        send(path, "");
    }

    @UiAction
    public void act(String path, String action) {
        // Only actions the source offers for this path right now are passed on; any other name is
        // dropped.
        for (var offered : server.actions(path)) {
            if (offered.value().equals(action)) { server.act(path, action); return; }
        }
    }

    @UiAction
    public void check(String path) { server.check(path); }

    @UiAction
    public void remove(String path, int index) {
        var next = listOf(path);
        next.remove(index);
        send(path, next);
    }

    @UiAction
    public void moveUp(String path, int index) {
        var next = listOf(path);
        // Takes the item out and puts it back one place earlier; [a, b, c] with index 2 becomes
        // [a, c, b].
        next.add(index - 1, next.remove(index));
        send(path, next);
    }

    @UiAction
    public void moveDown(String path, int index) {
        var next = listOf(path);
        // [a, b, c] with index 0 becomes [b, a, c].
        next.add(index + 1, next.remove(index));
        send(path, next);
    }

    @UiAction
    public void draft(String path, String text) { drafts.put(path + "#add", text); }

    @UiAction
    public void add(String path, String text) {
        // Blank text is ignored; stripped text is appended even if it is already in the list, and
        // the add box's draft is cleared.
        if (text == null || text.isBlank()) { return; }
        var next = listOf(path);
        next.add(text.strip());
        drafts.remove(path + "#add");
        send(path, next);
    }

    public SettingsSource.SignIn getSigningIn() { return shown == null ? null : shown.signIn(); }

    /**
     * The path awaiting a sign-out confirmation and the clock time when that wait ends.
     */
    private String armedSignOut;
    private long armedUntil;

    @UiAction
    public void accountSignIn(String path) { server.signIn(path); }

    @UiAction
    public void cancelSignIn(String path) { server.cancelSignIn(path); }

    @UiAction
    public void accountSignOut(String path) {
        // A first press arms the path for 4000 ms; a second press on the same path within that
        // time signs out, while a press on another path or after the time runs out arms again.
        if (path.equals(armedSignOut) && System.currentTimeMillis() < armedUntil) {
            armedSignOut = null;
            server.signOut(path);
        } else {
            armedSignOut = path;
            armedUntil = System.currentTimeMillis() + 4000;
        }
    }

    @UiAction
    public void copyCode() { if (getSigningIn() != null) { server.copy(getSigningIn().code()); } }

    @UiAction
    public void openAddress() { if (getSigningIn() != null) { server.open(getSigningIn().address()); } }

    @UiAction
    public void close() { onClose.run(); }

    private void send(String path, Object value) {
        // An old problem message is removed so it doesn't stay on show while the new value is
        // pending.
        problems.remove(path);
        server.send(path, value);
    }

    /**
     * Replaces the snapshot and records a refused change; then, for each entry, drops a draft
     * equal to the new value and clears the problems of entries other than the refused one that
     * had no draft, so a field still holding typed text keeps its message, such as "Type a whole
     * number.".
     */
    public void received(SettingsSource.State state) {
        shown = state;
        // An empty refusedPath means nothing was refused.
        if (!state.refusedPath().isEmpty()) {
            problems.put(state.refusedPath(), state.problem());
        }
        for (var e : state.entries()) {
            var draft = drafts.get(e.path());
            if (draft != null && draft.equals(String.valueOf(e.value()))) {
                drafts.remove(e.path());
            }
            if (!e.path().equals(state.refusedPath()) && draft == null) {
                problems.remove(e.path());
            }
        }
    }
}
