package com.callaza.soundstage.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.TrackScheduler;
import com.callaza.soundstage.audio.media.MediaFolder;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.client.armaweave.ReceiverModel;
import com.callaza.soundstage.client.armaweave.PageToasts;
import com.callaza.soundstage.client.armaweave.browse.Browser;
import com.callaza.soundstage.client.armaweave.map.NodeMap;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.registry.ModBlocks;

import dev.calbevel.armalib.ui.UiToast;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.FocusedElement;
import dev.calbevel.armaweave.embed.View;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The receiver's page, as the launcher's client opens it by using a receiver on the launcher's server. */
class ReceiverPageTest extends PageRun.Tests {

    /**
     * Using a receiver opens its page, which the receiver's view fills (its volume); play/pause, skip, the
     * volume slider and the loop button send their controls, and the server's receiver takes them.
     */
    @Test
    void usingAReceiverOpensItsPageWhoseControlsReachTheServer() throws Throwable {
        PageRun.in(getClass(), "receiverPage");
    }

    static void receiverPage(PageRun run) throws IOException {
        BlockPos at = new BlockPos(2, 64, 0);
        ReceiverBlockEntity receiver = receiverWithTone(run, at);
        run.server(() -> receiver.setVolume(80));
        run.use(at);
        ReceiverModel page = run.until(() -> ArmaWeaveScreens.currentModel() instanceof ReceiverModel model
                && model.getPlayer().getVolume().get() == 80 ? model : null, "the receiver's view on its page");
        run.type("add-input", "media:tone.wav");
        run.until(receiver::isPlaying, "one track playing");
        // the page shows the track, and with it the field cleared: the same link typed over the old text is no change
        run.box("seek");
        run.type("add-input", "media:tone.wav");
        run.until(() -> page.getPlayer().getQueue().size() == 1, "one track queued");
        TrackScheduler scheduler = AudioManagerState.scheduler(at, run.launcher.server().overworld());
        run.click("toggle");
        run.until(() -> !receiver.isPlaying(), "paused on the server");
        run.click("toggle");
        run.until(receiver::isPlaying, "playing again on the server");
        run.click("next");
        run.until(() -> receiver.isPlaying() && scheduler.getQueue().isEmpty(), "skipped to the queued track");
        run.click("volume", 0.75);
        run.click("loop");
        run.until(() -> receiver.getVolume() > 120 && receiver.getLoopMode() == 1, "the volume and loop on the server");
    }

    /**
     * The speakers tab lays the receiver's linked speakers out on the map; a drag pans it, a shift-drag
     * box-selects them all, and editing the selection opens one settings page for the several speakers.
     */
    @Test
    void theSpeakersMapPansAndBoxSelects() throws Throwable {
        PageRun.in(getClass(), "speakersMap");
    }

    static void speakersMap(PageRun run) {
        BlockPos at = new BlockPos(-3, 64, 4);
        run.place(at, ModBlocks.RECEIVER_BLOCK.get());
        ReceiverBlockEntity receiver = (ReceiverBlockEntity) run.launcher.server().overworld().getBlockEntity(at);
        for (BlockPos speaker : List.of(at.offset(3, 0, 0), at.offset(-2, 0, 2), at.offset(0, 1, -3))) {
            run.place(speaker, ModBlocks.speaker(SpeakerKind.MAIN).get());
            SpeakerBlockEntity entity = (SpeakerBlockEntity) run.launcher.server().overworld().getBlockEntity(speaker);
            run.server(() -> {
                receiver.linkSpeaker(speaker);
                entity.setReceiverPos(at);
            });
        }
        run.use(at);
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof ReceiverModel, "the receiver's page");
        run.click("tab-speakers");
        NodeMap map = run.client(() -> ((ReceiverModel) ArmaWeaveScreens.currentModel()).getSpeakers().getMap());
        run.until(() -> map.getSpots().size() == 3, "three speakers on the map");
        run.box("node-map");
        run.drag("node-map", 0.5, 0.5, 0.7, 0.6, 0);
        run.until(() -> map.panX != 0, "the map panned");
        run.drag("node-map", 0.01, 0.01, 0.99, 0.99, 1);
        run.until(() -> map.getSelectedCount() == 3, "the three speakers box-selected, " + map.selected);
        run.click("edit-selected");
        run.box("channel");
        // aim is not edited across several speakers: the yaw slider takes no click
        run.click("yaw", 0.9);
        for (int i = 0; i < 25; i++, run.frame()) {
            assertNotEquals("yaw", run.client(() -> run.view().focusedElement() instanceof FocusedElement f ? f.id() : ""), "the yaw slider focused");
        }
    }

    /**
     * The library tab browses the server's media folder, a row's menu queues its file, and the folder's search
     * narrows the rows, and a row the All search found names its source; a search typed in the add row opens the
     * results page, whose field searches again for new words; a queue row's menu removes its track.
     */
    @Test
    void browseSearchAndTheMenus() throws Throwable {
        PageRun.in(getClass(), "browseAndSearch");
    }

    static void browseAndSearch(PageRun run) throws IOException {
        BlockPos at = new BlockPos(4, 64, -4);
        receiverWithTone(run, at);
        ReceiverModel page = libraryTab(run, at);
        run.type("library-search", "tone");
        run.shows("tone.wav Media folder"); // a row of the All search names its source
        run.click("clear-search");
        run.until(() -> run.view().elementBox("clear-search") == null, "the search cleared on the page");
        run.click("row-0");
        run.shows("tone");
        run.click("row-0", 0.5, 3);
        run.click("enqueue");
        run.until(() -> page.getPlayer().isLoaded(), "the file playing on the server");
        run.type("library-search", "zz");
        run.until(() -> page.getLibrary().getShown().isEmpty(), "the search narrowing the folder");

        run.click("tab-now");
        run.type("add-input", "rain");
        run.until(() -> page.getResults().isOpen(), "the results page");
        run.until(() -> page.getResults().isEmpty(), "nothing found"); // the answer moves the button down
        run.type("draft", "snow");
        run.until(() -> page.getResults().getHeading().endsWith(": snow") && page.getResults().isEmpty(), "the new words searched");
        run.click("close-results");
        for (int i = 1; i <= 2; i++) {
            int queued = i;
            run.type("add-input", "media:tone.wav");
            run.until(() -> page.getPlayer().getQueue().size() == queued, "queued " + queued);
            // the row laid out, and with it the field cleared before the same link is typed again
            run.box("queue-" + (queued - 1));
        }
        run.click("queue-0", 0.5, 3);
        run.click("remove");
        run.until(() -> page.getPlayer().getQueue().size() == 1, "the track removed on the server");
    }

    /** A receiver placed at {@code at}, with tone.wav in the media folder. */
    static ReceiverBlockEntity receiverWithTone(PageRun run, BlockPos at) throws IOException {
        Files.write(MediaFolder.folder().resolve("tone.wav"), Played.sine(440, 20));
        run.place(at, ModBlocks.RECEIVER_BLOCK.get());
        return (ReceiverBlockEntity) run.launcher.server().overworld().getBlockEntity(at);
    }

    /** The receiver's page, opened on its library tab: the media folder (row 0), the stations and the test add-on's shelf (row 2). */
    static ReceiverModel libraryTab(PageRun run, BlockPos at) {
        run.use(at);
        ReceiverModel page = run.until(() -> ArmaWeaveScreens.currentModel() instanceof ReceiverModel model
                && model.mayEdit() ? model : null, "the receiver's page");
        run.click("tab-library");
        run.until(() -> page.getLibrary() != null && page.getLibrary().getShown().size() == 3, "the libraries");
        return page;
    }

    /**
     * The library's controls: a click on a row enters the media folder, the clear control empties the search, a click
     * on a file selects it and Add to queue plays it on the server; in the shelf's folder the deep switch shows only
     * once there is a search, and turns deep search on.
     */
    @Test
    void theLibraryRowsSelectAndTheSearchClearsAndGoesDeep() throws Throwable {
        PageRun.in(getClass(), "libraryControls");
    }

    static void libraryControls(PageRun run) throws IOException {
        BlockPos at = new BlockPos(-4, 64, 6);
        receiverWithTone(run, at);
        ReceiverModel page = libraryTab(run, at);
        Browser library = page.getLibrary();
        run.click("row-0");
        run.until(() -> library.getShown().stream().anyMatch(row -> row.title().equals("tone.wav")), "the media folder");
        run.type("library-search", "zz");
        run.until(() -> library.getShown().isEmpty(), "the search narrowing the folder");
        run.click("clear-search");
        int tone = run.until(() -> library.query.isEmpty() ? library.getShown().stream()
                .filter(row -> row.title().equals("tone.wav")).findFirst().map(Browser.ShownRow::index).orElse(null) : null, "the search cleared");
        run.click("row-" + tone);
        run.until(() -> library.getSelectedIndex() == tone, "the file selected");
        run.click("add-selected");
        run.until(() -> page.getPlayer().isLoaded(), "the file playing on the server");

        run.client(() -> {
            run.client.setScreen(null);
            return null;
        });
        run.until(() -> ArmaWeaveScreens.currentModel() == null, "the page closed");
        Browser shelf = libraryTab(run, at).getLibrary();
        run.click("row-2");
        run.until(() -> shelf.getShown().size() == 2, "the shelf: its folder and its track");
        run.click("row-0");
        View view = run.view();
        run.until(() -> shelf.isNested() && view.elementBox("row-1") == null, "the shelf's folder on the page");
        assertNull(run.client(() -> view.elementBox("deep")), "no deep switch without a search");
        run.type("library-search", "on");
        run.click("deep");
        run.until(() -> shelf.deep, "deep search on");
    }

    /** A double-click on a folder row enters the folder and plays nothing there; one on a song plays it. */
    @Test
    void aDoubleClickEntersAFolderAndPlaysASong() throws Throwable {
        PageRun.in(getClass(), "doubleClicks");
    }

    static void doubleClicks(PageRun run) throws IOException {
        BlockPos at = new BlockPos(6, 64, 4);
        ReceiverBlockEntity receiver = receiverWithTone(run, at);
        Browser library = libraryTab(run, at).getLibrary();
        run.doubleClick("row-0");
        int tone = run.until(() -> library.getShown().stream()
                .filter(row -> row.title().equals("tone.wav")).findFirst().map(Browser.ShownRow::index).orElse(null), "the media folder");
        long second = System.nanoTime() + 1_000_000_000L;
        run.until(() -> receiver.isPlaying() || System.nanoTime() > second, "a second");
        assertFalse(receiver.isPlaying(), "nothing playing after the folder's double-click");
        // the double-click plays what its first click selected: the selection reaches the page a tick after the click
        run.click("row-" + tone);
        run.until(() -> library.getSelectedIndex() == tone, "the song selected");
        run.doubleClick("row-" + tone);
        run.until(receiver::isPlaying, "the song playing on the server");
    }

    /**
     * A track starting on a receiver whose page is closed shows the now-playing toast; on the page, the toasts
     * of added tracks let a right-click through to the queue row under them, whose menu removes it; Stop clears the
     * queue and raises a toast, within the page's panel, whose Undo brings the queue back on the server.
     */
    @Test
    void nowPlayingAndUndoToasts() throws Throwable {
        PageRun.in(getClass(), "toasts");
    }

    static void toasts(PageRun run) throws IOException {
        BlockPos at = new BlockPos(-6, 64, -6);
        receiverWithTone(run, at);
        run.client(() -> {
            run.client.setScreen(null);
            for (int i = 0; i < 2; i++)
                run.client.getConnection().send(new SpeakerControlC2SPacket(at, SpeakerControlC2SPacket.Action.QUEUE, "media:tone.wav", 0));
            return null;
        });
        run.until(() -> run.client.gui.toastManager().getToast(UiToast.class, at), "the now-playing toast");

        run.use(at);
        ReceiverModel page = run.until(() -> ArmaWeaveScreens.currentModel() instanceof ReceiverModel model
                && model.mayEdit() && model.getPlayer().getQueue().size() == 1 ? model : null, "the receiver's page, one track queued");
        for (int i = 2; i <= 3; i++) {
            int queued = i;
            Files.write(MediaFolder.folder().resolve("tone" + i + ".wav"), Played.sine(440, 20));
            run.type("add-input", "media:tone" + i + ".wav");
            run.until(() -> page.getPlayer().getQueue().size() == queued, "queued " + queued);
        }
        run.click("queue-2", 0.5, 3);
        run.click("remove");
        run.until(() -> page.getPlayer().getQueue().size() == 2, "the bottom row removed through its menu under the toasts");
        run.until(() -> run.view().elementBox("queue-2") == null, "two rows on the page");
        // the Stop's toast is the first offering an action after those shown before it (the remove's may have expired)
        int before = run.client(() -> ArmaWeaveScreens.toasts().getToasts().stream().mapToInt(PageToasts.Toast::id).max().orElse(0));
        run.click("stop");
        PageToasts.Toast undo = run.until(() -> ArmaWeaveScreens.toasts().getToasts().stream()
                .filter(toast -> !toast.action().isEmpty() && toast.id() > before).findFirst().orElse(null), "the Stop's toast offering Undo");
        run.until(() -> page.getPlayer().getQueue().isEmpty(), "the queue cleared");
        // the Undo lies within the page's panel, as PageToasts measures it: left, top, width, height
        String[] frame = run.client(() -> ArmaWeaveScreens.toasts().getFrame()).split("[^-0-9.]+");
        ElementBox box = run.box("toast-" + undo.id());
        assertTrue(frame.length == 5 && box.x() >= Float.parseFloat(frame[1]) && box.y() >= Float.parseFloat(frame[2])
                && box.x() + box.width() <= Float.parseFloat(frame[1]) + Float.parseFloat(frame[3])
                && box.y() + box.height() <= Float.parseFloat(frame[2]) + Float.parseFloat(frame[4]), "the toasts in the panel");
        run.click("toast-" + undo.id());
        run.until(() -> page.getPlayer().getQueue().size() == 2, "the queue back on the server");
    }
}
