/*
 * Backs a receiver's displays panel by turning the server's display walls into rows with localized
 * facing text and exposing them with the count of unloaded displays. It also handles the video
 * toggle, fit-mode and unlink actions. Reads go through a PerChange holder built around build().
 * The actions look a wall up by id in that same list before sending a packet through send. Every
 * action is gated on editable, so a view that is not editable sends nothing.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.core.view.ReceiverView;
import com.callaza.soundstage.network.DisplayUnlinkC2SPacket;
import com.callaza.soundstage.network.ScreenFitModeC2SPacket;

import dev.calbevel.armaweave.bind.UiAction;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class DisplaysPart {

    private record Built(List<Wall> walls, int unloaded) {}

    private final Supplier<ReceiverView> server;
    private final Consumer<Object> send;
    private final BooleanSupplier editable;
    private final BooleanSupplier picture;
    private final Runnable togglePicture;
    private final PerChange<Built> built = new PerChange<>(this::build);
    private final PageWorld game;

    public record Wall(String id, PagePos anchor, int width, int height,
                       String facing, String position, String fit) {
    }

    DisplaysPart(PageWorld game, Supplier<ReceiverView> server, Consumer<Object> send,
                 BooleanSupplier editable, BooleanSupplier picture, Runnable togglePicture) {
        this.game = game;
        this.server = server;
        this.send = send;
        this.editable = editable;
        this.picture = picture;
        this.togglePicture = togglePicture;
    }

    private Wall wall(ReceiverView.Wall shown) {
        PagePos anchor = PageGame.unpack(shown.anchor());
        String face = game.text("gui.soundstage.receiver.facing." + shown.facingName());
        return new Wall(anchor.id(), anchor, shown.width(), shown.height(),
                face, anchor.toString(), shown.fill() ? "Fill" : "Fit");
    }

    public boolean isVideo() {
        return picture.getAsBoolean();
    }

    public List<Wall> getWalls() {
        return built().walls();
    }

    public int getUnloaded() {
        return built().unloaded();
    }

    /**
     * Hands the current displays and the language to the PerChange holder, so both are inputs to
     * the cached result; build() then reads the displays again by itself.
     */
    private Built built() {
        return built.get(server.get().displays(), game.language());
    }

    private Built build() {
        ReceiverView.Displays displays = server.get().displays();
        List<Wall> walls = new ArrayList<>();
        for (ReceiverView.Wall shown : displays.walls()) walls.add(wall(shown));
        return new Built(StableList.frozen(walls), displays.unloaded());
    }

    @UiAction
    public void video(boolean on) {
        // Only toggles when the requested state differs from the current one, so calling
        // video(true) while video is already on does nothing.
        if (on != picture.getAsBoolean() && editable.getAsBoolean()) togglePicture.run();
    }

    @UiAction
    public void fit(String wall, String mode) {
        PagePos anchor = anchor(wall);
        if (anchor == null || !editable.getAsBoolean()) return;
        // Any mode other than exactly "Fill", null included, is sent as fit; for example fit(id,
        // "Fit") sends the ordinal for false.
        send.accept(new ScreenFitModeC2SPacket(PageGame.block(anchor), PageGame.fitOrdinal("Fill".equals(mode))));
    }

    @UiAction
    public void unlink(String wall) {
        PagePos anchor = anchor(wall);
        if (anchor == null || !editable.getAsBoolean()) return;
        send.accept(new DisplayUnlinkC2SPacket(PageGame.block(anchor)));
    }

    /**
     * Returns the anchor of the first wall whose id matches, or null when the wall is no longer
     * listed, which makes fit and unlink return without sending.
     */
    private PagePos anchor(String id) {
        for (Wall wall : getWalls()) if (wall.id().equals(id)) return wall.anchor();
        return null;
    }
}
