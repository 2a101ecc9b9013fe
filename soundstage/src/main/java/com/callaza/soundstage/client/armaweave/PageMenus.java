/*
 * Builds the models for the receiver's right-click menus. Each subclass holds the entry it was
 * opened for and exposes @UiAction methods the page can call. Every action goes through Menu.done,
 * which runs the chosen operation and then the closer set by whoever shows the menu, so the menu
 * shuts after one item. open hands a model to a Shown pane and skips it when there is none.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.client.armaweave.browse.Browser;
import com.callaza.soundstage.client.armaweave.browse.MediaSource;
import com.callaza.soundstage.network.QueueOpC2SPacket;

import dev.calbevel.armaweave.bind.UiAction;

import lombok.Getter;

/**
 * Right-click action menus handed to {@link Shown#menu}.
 */
public final class PageMenus {

    private PageMenus() {}

    /**
     * Puts {@code model} on the pane; does nothing when there is no pane.
     */
    static void open(Shown shown, String page, Menu model) {
        if (shown != null) {
            shown.menu(page, model);
        }
    }

    /** A titled set of items; public because the served pages read its getters. */
    public static abstract class Menu {
        @Getter private final String title;

        /**
         * Starts as a no-op, so done still works when no closer was ever set.
         */
        private Runnable closer = () -> {};

        Menu(String title) {
            this.title = title;
        }

        /** Sets what closes the menu once an item has run. */
        void closer(Runnable closer) {
            this.closer = closer;
        }

        /**
         * Runs the item before the closer; if the item throws, the closer is not reached and the
         * menu stays open.
         */
        void done(Runnable item) {
            item.run();
            closer.run();
        }
    }

    /** Actions for one queued entry. */
    public static final class QueueMenu extends Menu {
        private final ReceiverModel.PlayerPart player;
        private final long id;
        private final int index;
        private final int size;

        QueueMenu(ReceiverModel.PlayerPart player, long id, int index, int size, String title) {
            super(title);
            this.player = player;
            this.id = id;
            this.index = index;
            this.size = size;
        }

        /** Whether the entry is at the top of the queue. */
        public boolean isFirst() {
            return index == 0;
        }

        /** Whether the entry is at the bottom of the queue. */
        public boolean isLast() {
            // Uses >= so an index past the end, or any index when size is 0, also counts as last;
            // index 4 of size 5 is last.
            return index >= size - 1;
        }

        @UiAction public void playNow() {
            done(() -> player.queued(id, QueueOpC2SPacket.Action.PLAY_NOW, at -> 0));
        }

        @UiAction public void top() {
            done(() -> player.queued(id, QueueOpC2SPacket.Action.MOVE, at -> 0));
        }

        @UiAction public void up() {
            // The last argument maps the entry's current position at to a new one: from 3, up
            // gives 2 and down gives 4, while top always gives 0.
            done(() -> player.queued(id, QueueOpC2SPacket.Action.MOVE, at -> at - 1));
        }

        @UiAction public void down() {
            done(() -> player.queued(id, QueueOpC2SPacket.Action.MOVE, at -> at + 1));
        }

        @UiAction public void remove() {
            done(() -> player.queued(id, QueueOpC2SPacket.Action.REMOVE, at -> 0));
        }
    }

    /** Actions for one browse entry: where it goes. */
    public static final class EntryMenu extends Menu {
        private final Browser.Sink sink;
        private final MediaSource source;
        private final MediaSource.Entry entry;

        EntryMenu(Browser.Sink sink, MediaSource source, MediaSource.Entry entry) {
            super(entry.title());
            this.sink = sink;
            this.source = source;
            this.entry = entry;
        }

        @UiAction public void playNow() {
            done(() -> sink.playNow(source, entry));
        }

        @UiAction public void playNext() {
            done(() -> sink.playNext(source, entry));
        }

        @UiAction public void enqueue() {
            done(() -> sink.enqueue(source, entry));
        }
    }
}
