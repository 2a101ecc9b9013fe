/*
 * Backs the display block's own menu, whose facts about size, link, fit mode and decoder are read
 * from the game on every getter call rather than stored. The linked receiver is looked up again
 * each time, so the visualizer tiles, the viewer choices and the embedded decoders model always
 * act on the current link. attached() builds a fresh embedded DecodersModel per view and closed()
 * releases it, so its server subscription never outlives the page. Fit changes are shown at once
 * and held for up to four seconds until the display confirms them.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.network.DisplayUnlinkC2SPacket;
import com.callaza.soundstage.network.ScreenFitModeC2SPacket;

import dev.calbevel.armaweave.bind.UiAction;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The display's own screen: its size, link, fit mode and tabs for the display, the visualizer,
 * subtitles and the linked receiver's decoders (an embedded {@link DecodersModel}).
 */
public class DisplayMenuModel {

    /**
     * Four seconds, the same hold the decoders page uses for encoder flips.
     */
    private static final long HELD_NANOS = 4_000_000_000L;

    private final ScreenBlockEntity screen;
    private final VisualizerTiles tiles;
    /** The viewer choices bound to this display, acting on the display's receiver. */
    @Getter
    private final ViewerChoices you;
    @Getter
    private DecodersModel dec;
    /**
     * Starts on the tab shown last, so reopening any display returns to it.
     */
    @Getter
    private String tab = lastTab;
    @Setter
    private PageHost host = PageHost.GAME;
    private final PageWorld game;

    /** The tab last shown, kept across closes. */
    private static String lastTab = "display";
    /** The tabs the page answers to. */
    private static final Set<String> TABS = Set.of("display", "visualizer", "subtitles", "decoders");

    public DisplayMenuModel(PageWorld game, ScreenBlockEntity screen) {
        this.game = game;
        this.screen = screen;
        this.tiles = new VisualizerTiles(game, this::receiver);
        // The caption style action opens from the display's anchor and returns to this display
        // when done.
        this.you = new ViewerChoices(game, this::receiver, () -> game.posOf(screen), game::send,
                () -> ArmaWeaveScreens.openCaptionStyle(host, display().anchor(), () -> ArmaWeaveScreens.openDisplay(host, screen)));
    }

    /** The linked receiver, or null when nothing is linked. */
    private PagePos receiver() {
        return game.receiverOf(screen);
    }

    private PageWorld.Display display() {
        return game.displayOf(screen);
    }

    public int getWidth() {
        return display().width();
    }

    public int getHeight() {
        return display().height();
    }

    public boolean isLinked() {
        return receiver() != null;
    }

    public String getLink() {
        PagePos to = receiver();
        return to == null ? game.text("gui.soundstage.speaker.not_linked")
                : game.text("gui.soundstage.speaker.linked_to", to.x(), to.y(), to.z());
    }

    public boolean isEditable() {
        PagePos to = receiver();
        // Editable only when linked and the game allows this player to control that receiver.
        return to != null && game.mayControl(game.receiver(to));
    }

    /** The fit mode last sent and when; shown until the display confirms it or the hold runs out. */
    private Boolean fillSent;
    private long fillSentAt;

    public String getFit() {
        boolean fill = display().fill();
        // Example: after sending Fill while the display still reports fit, "Fill" shows for up to
        // four seconds; once the display agrees or the time passes, the sent value is cleared.
        if (fillSent != null && fillSent.booleanValue() != fill && System.nanoTime() - fillSentAt < HELD_NANOS) {
            fill = fillSent;
        } else {
            fillSent = null;
        }
        return fill ? "Fill" : "Fit";
    }

    public String getDecoder() {
        return game.decoderName(receiver());
    }

    public boolean isSetupNeeded() {
        return game.needsSetup(receiver());
    }

    /** Whether the linked receiver's picture is stopped. */
    public boolean isStopped() {
        return game.pictureStopped(receiver());
    }

    public void attached(Shown view) {
        view.paint("menu-visualizer", tiles);

        // Release the previous decoders model before replacing it.
        if (dec != null) dec.release();
        // The back action reopens this display, so closing the embedded page returns here.
        dec = new DecodersModel(game, receiver(), () -> ArmaWeaveScreens.openDisplay(host, screen));
        dec.setHost(host);
        dec.setEmbedded(true);
        dec.attached(view);
    }

    /** Release what the tiles and the decoders model hold. */
    public void closed() {
        tiles.release();
        if (dec != null) dec.release();
    }

    @UiAction
    public void tab(String tab) {
        // Unknown tab names are ignored and leave the current tab and lastTab unchanged.
        if (!TABS.contains(tab)) return;
        // Leaving the decoders tab switches it back to the client view.
        if (!tab.equals("decoders") && dec != null) dec.view("computer");
        this.tab = tab;
        // Kept in a static field so the choice lasts across closes.
        lastTab = tab;
    }

    @UiAction
    public void openReceiver() {
        PagePos to = receiver();
        if (to == null) return;
        host.leave(null);
        // The menu is left before the receiver screen opens.
        ArmaWeaveScreens.openReceiver(to, false);
    }

    @UiAction
    public void fit(String mode) {
        if (!isEditable()) return;
        // Recorded before the packet is sent, so getFit shows the new mode at once.
        fillSent = "Fill".equals(mode);
        fillSentAt = System.nanoTime();
        // Sent only to an editable display, with the mode as the ordinal from PageGame.fitOrdinal.
        game.send(new ScreenFitModeC2SPacket(PageGame.block(game.posOf(screen)), PageGame.fitOrdinal(fillSent)));
    }

    @UiAction
    public void unlink() {
        if (!isEditable()) return;
        // The menu closes after the unlink is sent, without waiting for the display to report it.
        game.send(new DisplayUnlinkC2SPacket(PageGame.block(game.posOf(screen))));
        close();
    }

    @UiAction
    public void decoders() {
        // Opens the decoders page on its own screen, returning to this display on close.
        ArmaWeaveScreens.openDecoders(host, receiver(), () -> ArmaWeaveScreens.openDisplay(host, screen), false);
    }

    @UiAction
    public void close() {
        // Leaving runs closeScreen as the host's callback.
        host.leave(game::closeScreen);
    }
}
