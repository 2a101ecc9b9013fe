/*
 * Places a receiver at a fixed spot and runs three steps against it in order: panelOpens asks for
 * a sync, queueIsEdited drives the queue through QueueOpC2SPacket edits, and panelCloses stops the
 * sync and checks that no more views arrive. The steps share played, level and one heard list, and
 * each starts from the queue and sync state that the step before it left. Queue state is read on
 * the server through AudioManagerState's TrackScheduler, with each entry named by the last path
 * segment of its track URI, and edit turns such a name into the entry id the packets need.
 */
package com.callaza.soundstage.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.core.view.ReceiverView;
import com.callaza.soundstage.network.NowPlayingS2CPacket;
import com.callaza.soundstage.network.QueueOpC2SPacket;
import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;
import com.callaza.soundstage.network.ReceiverViewS2CPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.registry.ModItems;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.nio.file.Path;
import java.util.List;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A receiver's queue edited from its panel, and the panel's view kept in step by the server. */
class ReceiverQueueTest {
    /**
     * This single position is used by every control, edit and scheduler lookup in the test.
     */
    static final BlockPos RECEIVER = new BlockPos(2, 64, 0);

    @Test
    void queueEditsAndThePanelsViewFollowThem(@TempDir Path dir) throws Throwable {
        InLauncher.run(Edits.class, dir);
    }

    static final class Edits implements InLauncher.Scenario {
        /**
         * These fields are set at the start of run and read by the step methods, which are called
         * only from inside run.
         */
        Played played;
        ServerLevel level;

        @Override
        public void run(Launcher launcher) throws Exception {
            try (Played played = new Played(launcher)) {
                this.played = played;
                level = launcher.server().overworld();
                played.place(ModItems.RECEIVER_ITEM.get(), RECEIVER);
                // One list serves all three steps, and the later steps count the views already in
                // it.
                List<Object> heard = played.heard();
                panelOpens(heard);
                queueIsEdited(heard);
                panelCloses(heard);
            }
        }

        /** Opening the panel sends the whole view; the player is in reach. */
        void panelOpens(List<Object> heard) throws Exception {
            // The first view must carry all five sections ORed into one mask.
            control(SpeakerControlC2SPacket.Action.REQUEST_SYNC, "");
            Played.await(() -> !views(heard).isEmpty());
            ReceiverViewS2CPacket first = views(heard).get(0);
            assertTrue(first.reachable());
            assertEquals(ReceiverView.CONTROLS | ReceiverView.TRACK | ReceiverView.QUEUE | ReceiverView.MEMBERS
                    | ReceiverView.DISPLAYS, first.sections());
        }

        /** Move, remove, undo, play now and clear, each as the panel sends it. */
        void queueIsEdited(List<Object> heard) throws Exception {
            // Track a starts playing at once, so the rest wait behind it and the queue later lists
            // only b, c and d.
            control(SpeakerControlC2SPacket.Action.QUEUE, played.tone("a", 30));
            Played.await(() -> heard.stream().anyMatch(NowPlayingS2CPacket.class::isInstance));
            for (String name : List.of("b", "c", "d")) {
                // each is loaded before the next is asked for, so they queue in this order
                long told = heard.stream().filter(ReceiverNoticeS2CPacket.class::isInstance).count();
                control(SpeakerControlC2SPacket.Action.QUEUE, played.tone(name, 30));
                Played.await(() -> heard.stream().filter(ReceiverNoticeS2CPacket.class::isInstance).count() > told);
            }
            Played.await(() -> queue().equals(List.of("b", "c", "d")));
            // the panel is told of the new queue alone, as a diff of the view it holds
            Played.await(() -> views(heard).stream().anyMatch(view -> view.sections() == ReceiverView.QUEUE
                    && view.view().queue().size() == 3));
            // MOVE with target 0 puts d first: b, c, d becomes d, b, c.
            edit(QueueOpC2SPacket.Action.MOVE, "d", 0);
            Played.await(() -> queue().equals(List.of("d", "b", "c")));
            edit(QueueOpC2SPacket.Action.REMOVE, "b", 0);
            Played.await(() -> queue().equals(List.of("d", "c")));
            // Takes the first notice that carries a nonzero undo token and sends that token back,
            // which must put b back in its old place.
            ReceiverNoticeS2CPacket offer = (ReceiverNoticeS2CPacket) heard.stream()
                    .filter(p -> p instanceof ReceiverNoticeS2CPacket notice && notice.undo() != 0).findFirst().orElseThrow();
            played.send(new QueueOpC2SPacket(RECEIVER, QueueOpC2SPacket.Action.UNDO, offer.undo(), 0));
            Played.await(() -> queue().equals(List.of("d", "b", "c")));
            // a queue restored with a cut-off track at its head keeps that track first when another is moved to the top
            played.on(() -> {
                TrackScheduler scheduler = AudioManagerState.scheduler(RECEIVER, level);
                // makeClone gives fresh track objects, so the restored queue does not reuse the
                // tracks that the cleared queue held.
                List<AudioTrack> saved = scheduler.getQueue().stream().map(entry -> entry.track().makeClone()).toList();
                scheduler.clearQueue();
                scheduler.restore(null, 0, saved, false, true);
                return null;
            });
            // With d kept first, moving c to 0 gives d, c, b rather than c, d, b. The wait is for
            // any change, and the assert then names the exact order.
            edit(QueueOpC2SPacket.Action.MOVE, "c", 0);
            Played.await(() -> !queue().equals(List.of("d", "b", "c")));
            assertEquals(List.of("d", "c", "b"), queue());
            // PLAY_NOW takes c out of the queue, leaving d and b.
            edit(QueueOpC2SPacket.Action.PLAY_NOW, "c", 0);
            Played.await(() -> queue().equals(List.of("d", "b")));
            // CLEAR also needs an entry id; d's is used, and the whole queue must empty.
            edit(QueueOpC2SPacket.Action.CLEAR, "d", 0);
            Played.await(() -> queue().isEmpty());
        }

        /** Once the panel is closed, changes are no longer sent to it. */
        void panelCloses(List<Object> heard) throws Exception {
            control(SpeakerControlC2SPacket.Action.CLOSE_SYNC, "");
            // The pause lets any view already on its way arrive before counting. The later 300 ms
            // sleep gives any further view time to come, and the count must stay unchanged.
            Thread.sleep(200);
            int sent = views(heard).size();
            control(SpeakerControlC2SPacket.Action.QUEUE, played.tone("e", 30));
            Played.await(() -> queue().size() == 1);
            Thread.sleep(300);
            assertEquals(sent, views(heard).size());
        }

        void control(SpeakerControlC2SPacket.Action action, String text) {
            played.control(RECEIVER, action, text, 0);
        }

        void edit(QueueOpC2SPacket.Action action, String name, int target) throws Exception {
            // Looks up, on the server thread, the first entry whose URI ends in "/" + name.
            // orElseThrow fails the test if the name is not queued.
            long id = played.on(() -> AudioManagerState.scheduler(RECEIVER, level).getQueue().stream()
                    .filter(entry -> entry.track().getInfo().uri.endsWith("/" + name)).findFirst().orElseThrow().id());
            played.send(new QueueOpC2SPacket(RECEIVER, action, id, target));
        }

        /** The queued tones' names, in order. */
        List<String> queue() {
            try {
                // played.on can throw a checked exception, which is rethrown unchecked so that
                // queue() can be called inside the await lambdas.
                return played.on(() -> AudioManagerState.scheduler(RECEIVER, level).getQueue().stream()
                        .map(entry -> entry.track().getInfo().uri.substring(entry.track().getInfo().uri.lastIndexOf('/') + 1)).toList());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        static List<ReceiverViewS2CPacket> views(List<Object> heard) {
            // Keeps only the receiver view packets, in the order they were heard.
            return heard.stream().filter(ReceiverViewS2CPacket.class::isInstance).map(ReceiverViewS2CPacket.class::cast).toList();
        }
    }
}
