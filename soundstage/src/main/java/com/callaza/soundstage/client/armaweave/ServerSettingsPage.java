/*
 * Drives the server-settings page: it builds a settings panel, presents it through a page host and
 * remembers the single page now shown in a static field. Server states arrive through received().
 * They go to that page, which checks whether the last value it sent has been confirmed and shows a
 * toast if so. The same call also updates the static sign-in record, whether or not a page is
 * open. The page changes the media folder row so it keeps the reported path, and it handles the
 * decoder and media folder leaves itself before leaving every other action to the base source.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.core.AcceptedSignIn;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.network.ServerSettingsRows;

import dev.calbevel.armalib.config.SettingsPayloads;
import dev.calbevel.armalib.config.client.ServerSettingsSource;
import dev.calbevel.armalib.core.config.SettingsView;
import dev.calbevel.armalib.ui.UiLinks;
import dev.calbevel.armaweave.widgets.SettingsPanel;
import dev.calbevel.armaweave.widgets.SettingsSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/// ArmaWeave server-settings page, built on {@link ServerSettingsSource}. What is
/// added here is the decoder and media folder leaves and a toast once a sent
/// setting is reported back by the server.
public final class ServerSettingsPage extends ServerSettingsSource {

    /**
     * The one page currently presented. It is set only after the host has shown it, and the close
     * callback clears it only while it still points at that same instance, so closing an older
     * page never clears a newer one.
     */
    private static ServerSettingsPage open;

    /// The lang key behind the sources group title.
    private static final String SOURCES = "gui.soundstage.server_settings.group.sources";
    /// The path of the leaf that opens the decoder page.
    public static final String DECODERS = "soundstage/decoders";

    /// The position this page was opened for, passed on to the decoder page.
    private final PagePos pos;
    /**
     * Supplies text, screen closing, clipboard, operator and local-server checks for this page.
     */
    private final PageWorld game;
    /**
     * Replaced in open() before anything is presented.
     */
    private PageHost host = PageHost.GAME;
    /// Where leaving returns; null closes the screen instead.
    private Runnable back;
    /**
     * Built in open() and attached to this source before open() is called on it.
     */
    private SettingsPanel panel;
    /// The media folder the server reported, used by copy and open. Empty until
    /// the first answer.
    private String mediaFolder = "";
    /**
     * The latest path and value sent and not yet confirmed. Each send replaces it, so only the
     * most recent change can raise a toast.
     */
    private Sent sent;

    /**
     * Values are compared as text in answered(), so the boxed type held here does not need to
     * match the row's type.
     */
    private record Sent(String path, Object value) {
    }

    /// The sign-in the server offered, as far as this client accepts it.
    private static final AcceptedSignIn ACCEPTED = new AcceptedSignIn();

    /**
     * Private, so pages come only from open(), which also sets host, back and panel.
     */
    private ServerSettingsPage(PageWorld game, PagePos pos) {
        super("soundstage");
        this.game = game;
        this.pos = pos;
    }

    /// Opens the server-settings page on the given host and returns whether it
    /// was shown.
    /// @param back where leaving returns within a page host, null to close the screen
    public static boolean open(PageWorld game, PageHost host, PagePos pos, Runnable back) {
        // The host and back values are stored on the instance so that the decoder page's return
        // callback can rebuild an identical page.
        ServerSettingsPage source = new ServerSettingsPage(game, pos);
        source.host = host;
        source.back = back;
        // Leaving returns to back where there is one, else closes the screen.
        Runnable leave = back == null ? game::closeScreen : back;
        // The first callback leaves through the host, using either back or closeScreen. The second
        // callback does nothing.
        source.panel = new SettingsPanel(source, () -> host.leave(leave), () -> {
        });
        source.panel.section = game.text(SOURCES);
        // The panel must be attached before open() starts the source.
        source.attach(source.panel);
        source.open();
        // present() returns null when the host did not show the page. A non-null result counts as
        // shown.
        boolean shown = PageHost.present(host, game.text("gui.soundstage.page.server.title"), "server.html",
                source.panel, () -> {
                    // Runs when the host closes the page. It stops the source and clears the
                    // static field only if this page still owns it.
                    source.close();
                    if (open == source) open = null;
                }) != null;
        // On failure the source is closed right away, so an unshown page never stays open.
        if (shown) open = source;
        else source.close();
        return shown;
    }

    /**
     * True only while the static field points at this instance, so a replaced page reports false.
     */
    protected boolean isShowing() {
        return open == this;
    }

    /// Hands a settings state from the server to the open page, if any, and
    /// updates the sign-in this client accepts.
    public static void received(SettingsPayloads.State state) {
        // The open page gets its chance at a toast first. The sign-in update below still runs when
        // no page is open.
        if (open != null) open.answered(state);
        SettingsPayloads.SignIn signIn = state.signIn();
        // A state without a sign-in clears any sign-in accepted earlier.
        if (signIn == null) ACCEPTED.cleared();
        else ACCEPTED.received(signIn.code(), signIn.address(), PageGame.GAME::acceptsSignIn);
    }

    /// Whether the given sign-in is one this client accepted and shows.
    public static boolean shows(SettingsPayloads.SignIn signIn) {
        // A null sign-in is never shown.
        return signIn != null && ACCEPTED.shows(signIn.code(), signIn.address());
    }

    protected boolean showsSignIn(SettingsPayloads.SignIn signIn) {
        return shows(signIn);
    }

    @Override
    public void send(String path, Object value) {
        // The value is recorded before the base class sends it, so a later state can be matched
        // against it.
        sent = new Sent(path, value);
        super.send(path, value);
    }

    /// Shows a toast once the server reports back the value last sent; a refusal
    /// just drops it.
    private void answered(SettingsPayloads.State state) {
        // With nothing pending, a state never raises a toast.
        if (sent == null) return;
        // If the server refused exactly the pending path, the pending value is dropped silently.
        if (sent.path().equals(state.refused())) {
            sent = null;
            return;
        }
        for (SettingsView.Row row : state.rows()) {
            // Both sides go through String.valueOf, so an Integer 5 and a Long 5 both become "5"
            // and match. A row with the right id but another value is skipped, and the value stays
            // pending for a later state.
            boolean mine = row.id().equals(sent.path())
                    && String.valueOf(row.value()).equals(String.valueOf(sent.value()));
            if (!mine) continue;
            sent = null;
            // A row still flagged pending gets the restart variant of the saved message.
            host.toasts().show(game.text(row.pending()
                            ? "gui.soundstage.page.server.saved_restart"
                            : "gui.soundstage.page.server.saved"),
                    "info");
            return;
        }
    }

    @Override
    protected SettingsSource.Entry entry(SettingsView.Row row) {
        SettingsSource.Entry e = super.entry(row);
        // The media folder row keeps the reported path for copy and open and
        // shows its own note instead.
        if (ServerSettingsRows.MEDIA_FOLDER.equals(row.id()) && !row.note().isEmpty()) {
            // The note decodes into PlayerText arguments, and the first argument is taken as the
            // folder path. No arguments resets the stored path to empty, which disables copy and
            // open.
            List<String> args = PlayerText.decode(row.note()).args();
            mediaFolder = args.isEmpty() ? "" : args.get(0);
            // Every field of the base entry is copied unchanged except the note, which becomes
            // this page's own media folder text.
            return new SettingsSource.Entry(e.path(), e.title(), e.group(), e.kind(), e.help(), e.value(), e.min(),
                    e.max(), e.options(), e.ordered(), e.requires(),
                    game.text("gui.soundstage.page.server.media_folder_note"),
                    e.pending(), e.checkable(), e.account(), e.accountNote());
        }
        return e;
    }

    @Override
    public void act(String path, String action) {
        // Any other action on the decoder leaf, or an open by a non-operator, is swallowed here
        // and never reaches the base class.
        if (DECODERS.equals(path)) {
            // Only operators may open the decoder page.
            if (action.equals("open") && game.operator())
                openDecoders();
            return;
        }
        // The media folder leaf: copy its path, or open it when the server runs
        // locally and the folder exists.
        if (ServerSettingsRows.MEDIA_FOLDER.equals(path)) {
            // Before the server has reported a folder, both copy and open do nothing.
            if (mediaFolder.isEmpty()) return;
            if (action.equals("copy")) {
                game.copy(mediaFolder);
            } else if (action.equals("open") && game.localServer()) {
                // Files.isDirectory is false for a missing path and for a plain file, so opening a
                // folder the client cannot see does nothing.
                Path folder = Path.of(mediaFolder);
                if (Files.isDirectory(folder)) UiLinks.open(folder.toUri());
            }
            return;
        }
        // Paths other than the two leaves above go to the base source unchanged.
        super.act(path, action);
    }

    /**
     * Only values on the YouTube clients row are translated. For that row, value v looks up
     * gui.soundstage.page.server.client.v and falls back to v itself when the key is missing.
     */
    public String label(String path, String value) {
        if (!ServerSettingsRows.YOUTUBE_CLIENTS.equals(path)) return value;
        String key = "gui.soundstage.page.server.client." + value;
        return game.hasText(key) ? game.text(key) : value;
    }

    @Override
    public void signIn(String path) {
        // The game is told about the click before the base class handles the sign-in.
        game.signInClicked();
        super.signIn(path);
    }

    private void openDecoders() {
        // Returning from the decoder page calls open() again with the same game, host, position
        // and back, so the user gets a fresh settings page instead of this instance.
        ArmaWeaveScreens.openDecoders(host, pos, () -> open(game, host, pos, back), true);
    }
}
