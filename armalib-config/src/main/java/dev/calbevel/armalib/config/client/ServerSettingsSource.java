/*
 * Mirrors one mod's settings page held by the server. The constructor seeds from the latest state
 * SettingsPages has; open registers with SettingsPages and requests the page, after which each new
 * state reaches received, and close reverses both. Each state replaces the shown state and its
 * RowHints, redraws the panel's status cards, and is turned into the panel's own types by state
 * and entry. Edits and actions go straight back as Change and Action payloads tagged with modId,
 * and the asked field keeps every sign-in but the clicked row's hidden.
 */
package dev.calbevel.armalib.config.client;

import dev.calbevel.armalib.config.SettingsPayloads;
import dev.calbevel.armalib.core.config.SettingsView;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.ui.UiLinks;
import dev.calbevel.armaweave.widgets.SettingsPanel;
import dev.calbevel.armaweave.widgets.SettingsSource;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * A settings source that has no configuration of its own — everything it shows arrives from a server.
 * It asks the server for the page, shows the states and cards the server sends, resolves the words
 * the server sent and passes the user's changes and actions back.
 */
public class ServerSettingsSource implements SettingsSource {

    protected final String modId;

    public ServerSettingsSource(String modId) {
        this.modId = modId;
        // Seeding from the cached state lets a reopened page show the last known values before the
        // server answers, when SettingsPages holds one.
        shown = SettingsPages.latest(modId);
        hints = hintsOf(shown);
    }

    public final String modId() {
        return modId;
    }

    /**
     * The panel that shows this source, once attached.
     */
    private SettingsPanel panel;

    /**
     * The last state received from the server.
     */
    private SettingsPayloads.State shown;

    /**
     * What the server sent beside a row beyond its value.
     */
    private RowHints hints = new RowHints();

    /**
     * The row the user last asked to sign in on; only a sign-in for it is shown.
     */
    private volatile String asked;

    /** Whether the last state carried a sign-in. */
    private boolean sawSignIn;

    /**
     * Attach the panel; a state already received may need to reach it.
     */
    public final void attach(SettingsPanel panel) {
        this.panel = panel;
        // A state can arrive before the panel exists; received then stores it without drawing, so
        // its cards are drawn here.
        if (shown != null) showCards(shown);
    }

    /**
     * Ask the server for this page.
     */
    public final void open() {
        SettingsPages.opened(this);
        // The flag true asks to open the page; close sends the same request with false.
        ClientNetwork.sendToServer(new SettingsPayloads.Request(modId, true));
    }

    /**
     * Tell the server this page is closed.
     */
    public final void close() {
        ClientNetwork.sendToServer(new SettingsPayloads.Request(modId, false));
        SettingsPages.closed(this);
    }

    /**
     * Whether this source is still on screen; a state received while it is not closes the page.
     */
    protected boolean isShowing() {
        // Subclasses override this; the base source always counts as showing.
        return true;
    }

    /**
     * Whether {@code signIn} should be shown: only the one the user asked for.
     */
    protected boolean showsSignIn(SettingsPayloads.SignIn signIn) {
        return signIn.id().equals(asked);
    }

    /**
     * The last state received, or {@code null} when none has arrived.
     */
    public final SettingsPayloads.State shown() {
        return shown;
    }

    /**
     * A state the server sent, shown if this source is still on screen.
     */
    final void received(SettingsPayloads.State state) {
        // A state reaching a source that is off screen triggers close, which tells the server to
        // stop and unregisters the source from SettingsPages.
        if (!isShowing()) {
            close();
            return;
        }
        var first = shown == null;
        // A sign-in that has ended clears the request that asked for it.
        if (state.signIn() == null && sawSignIn) asked = null;
        sawSignIn = state.signIn() != null;
        shown = state;
        hints = hintsOf(state);
        // Without a panel only shown and hints change; attach draws the cards later and the
        // entries are built on demand through state.
        if (panel == null) {
            return;
        }
        showCards(state);
        var view = state();
        panel.received(view);
        // On the first state, open the first group.
        if (first && view != null && !view.entries().isEmpty())
            panel.section = view.entries().get(0).group();
    }

    /**
     * Every hint a state arrived with, read into the words this client shows.
     */
    private RowHints hintsOf(SettingsPayloads.State state) {
        var out = new RowHints();
        if (state != null)
            for (var row : state.rows()) out.add(row, text(row.group(), row.groupText()));
        return out;
    }

    private void showCards(SettingsPayloads.State state) {
        // The cards are rebuilt from scratch, so a card the server stopped sending disappears.
        panel.extraCards.clear();
        for (var card : state.cards())
            panel.extraCards.add(new SettingsPanel.StatusCard(text(card.label(), ""), text(card.value(), ""),
                    card.kind(), text(card.detail(), "")));
    }

    /**
     * Resolves a wire string on this side: a literal as it is, a known translation key translated with
     * its arguments, an unknown key as the fallback (or the key itself when there is no fallback), and
     * a missing string as the fallback or empty.
     *
     * @see SettingsView#words
     */
    public static String text(String encoded, String fallback) {
        if (encoded == null || encoded.isEmpty()) return fallback == null ? "" : fallback;
        var words = SettingsView.words(encoded);
        if (words.key().isEmpty()) return words.literal();
        if (!net.minecraft.locale.Language.getInstance().has(words.key()))
            return fallback == null || fallback.isEmpty() ? words.key() : fallback;
        return Component.translatable(words.key(), words.args().toArray()).getString();
    }

    protected SettingsSource.Entry entry(SettingsView.Row row) {
        var kind = switch (row.kind()) {
            case SWITCH -> SettingsSource.Kind.SWITCH;
            // A number row with choices becomes a text field that holds the choice id.
            case NUMBER -> row.choices().isEmpty() ? SettingsSource.Kind.NUMBER : SettingsSource.Kind.TEXT;
            case LIST -> SettingsSource.Kind.LIST;
            case SECRET -> SettingsSource.Kind.SECRET;
            case BUTTON -> SettingsSource.Kind.BUTTON;
            default -> SettingsSource.Kind.TEXT;  // everything else is edited as text
        };
        var value = switch (row.kind()) {
            case SWITCH -> row.value() == null ? false : row.value();
            case NUMBER -> row.value() == null ? (row.choices().isEmpty() ? 0 : "")
                    : row.value() instanceof Number n ? (row.choices().isEmpty() ? (int) n.longValue() : String.valueOf(n.longValue())) : row.value();
            case LIST -> row.value() == null ? List.of() : row.value();
            case SECRET -> row.secretSet();     // WHETHER it is set — never the secret itself
            case TEXT, DECIMAL, CHOICE -> row.value() == null ? "" : String.valueOf(row.value());
            default -> row.value();
        };
        // Warnings get a marker so they stand out from ordinary notes.
        var note = text(row.note(), row.note());
        if (row.noteKind() == SettingsView.NoteKind.WARNING && !note.isEmpty()) note = "⚠ " + note;
        // A locked row's note is replaced outright, a warning included.
        if (row.locked())
            note = text("armalib_config.page.locked", "Only an operator of a higher level can change this.");
        return new SettingsSource.Entry(row.id(), text(row.title(), row.titleText()),
                text(row.group(), row.groupText()), kind, List.of(text(row.help(), row.helpText())), value,
                (int) Math.max(Integer.MIN_VALUE, row.min()), (int) Math.min(Integer.MAX_VALUE, row.max()),
                row.choices(), row.ordered(), row.requires(), note, row.pending(),
                row.checkable(), row.account(), text(row.accountNote(), row.accountNote()));
    }

    @Override
    public SettingsSource.State state() {
        // Read once into a local, so a state arriving meanwhile cannot mix rows from two states
        // into one result.
        var s = shown;
        if (s == null) return null;
        var entries = new ArrayList<SettingsSource.Entry>();
        for (var row : s.rows()) entries.add(entry(row));
        var status = new ArrayList<String>();
        // The problem becomes a status line only when the server disallows the page.
        if (!s.allowed()) status.add(text(s.problem(), s.problem()));
        var in = s.signIn();
        // Only the sign-in the user asked for is shown.
        var signIn = in != null && showsSignIn(in)
                ? new SettingsSource.SignIn(in.id(), in.code(), in.address()) : null;
        return new SettingsSource.State(entries, status, s.pending(), s.refused(),
                text(s.problem(), s.problem()), signIn);
    }

    // --- Completing a settings page from the wire ---

    /**
     * The label the server sent for a choice value, or the value itself when it sent none.
     */
    public String label(String path, String value) {
        return hints.label(path, value);
    }

    public String unit(String path) {
        return hints.unit(path);
    }

    public String groupHelp(String group) {
        return hints.groupHelp(group);
    }

    public void send(String path, Object value) {
        ClientNetwork.sendToServer(new SettingsPayloads.Change(modId, path, value));
    }

    public void check(String path) {
        ClientNetwork.sendToServer(new SettingsPayloads.Action(modId, path, ""));
    }

    public void signIn(String path) {
        // Remember what was asked, so only the sign-in for this row is shown.
        asked = path;
        ClientNetwork.sendToServer(new SettingsPayloads.Action(modId, path, "sign_in"));
    }

    public void cancelSignIn(String path) {
        // Forgetting the request keeps hidden any sign-in the server still sends for that row.
        asked = null;
        ClientNetwork.sendToServer(new SettingsPayloads.Action(modId, path, "cancel_sign_in"));
    }

    public void signOut(String path) {
        asked = null;
        ClientNetwork.sendToServer(new SettingsPayloads.Action(modId, path, "sign_out"));
    }

    public void copy(String text) {
        Minecraft.getInstance().keyboardHandler.setClipboard(text);
    }

    /**
     * Passes an http or https address to {@link UiLinks#confirm}; anything else is ignored.
     */
    public void open(String address) {
        URI uri;
        try {
            // URI.create throws IllegalArgumentException on malformed text; such an address is
            // dropped without notice.
            uri = URI.create(address);
        } catch (IllegalArgumentException e) {
            return;
        }
        // The scheme is compared in lower case, so "HTTPS" passes too; a relative address has no
        // scheme and is ignored.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("https") || scheme.equals("http")) UiLinks.confirm(uri);
    }

    public List<SettingsPanel.Choice> actions(String path) {
        var s = shown;
        if (s == null) return List.of();
        for (var row : s.rows()) {
            if (!row.id().equals(path)) continue;
            var out = new ArrayList<SettingsPanel.Choice>();
            // Each label is resolved with itself as fallback, so an unknown key shows the raw wire
            // string rather than an empty entry.
            for (var a : row.actions()) out.add(new SettingsPanel.Choice(a.value(), text(a.label(), a.label()), ""));
            // Only the first row whose id matches is used.
            return out;
        }
        return List.of();
    }

    public void act(String path, String action) {
        ClientNetwork.sendToServer(new SettingsPayloads.Action(modId, path, action));
    }

    /**
     * The full wire row behind an id in the last state, or {@code null} when there is none.
     */
    public final SettingsView.Row row(String id) {
        var s = shown;
        if (s == null) return null;
        for (var row : s.rows()) if (row.id().equals(id)) return row;
        return null;
    }
}
