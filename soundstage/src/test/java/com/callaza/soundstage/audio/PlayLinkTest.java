/*
 * Queues two served tones on a receiver with a speaker, then checks the Opus audio packets the
 * near player collects against a far player moved 400 blocks away, who must hear nothing. The same
 * near packet list then measures each control: pause, resume and stop by packet counts, seek by
 * the newest timecode, volume and levelling by the summed amplitude of the last decoded frame, and
 * skip by zero crossings rising from the 440 Hz tone to the 880 Hz one. Shuffle is checked on the
 * server's TrackScheduler queue, and stop must also end the dance that mobsDance started.
 */
package com.callaza.soundstage.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.network.AudioPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket.Action;

import dev.calbevel.armalib.audio.opus.OpusCodec;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A link played on a receiver reaches the player in reach as Opus frames holding the tone, and none reach one out
 * of reach; the controls act on it (pause, seek, volume, levelling, skip, shuffle, stop). An allay and a parrot near its
 * speaker dance while it plays.
 */
class PlayLinkTest {

    @Test
    void aLinkPlaysToThePlayerInReachAndObeysTheControls(@TempDir Path dir) throws Throwable {
        InLauncher.run(Play.class, dir);
    }

    static final class Play implements InLauncher.Scenario {
        public void run(Launcher launcher) throws Exception {
            try (Played played = new Played(launcher)) {
                // The second track's pitch is twice the first's, which is what lets the skip check
                // tell the two apart by counting crossings.
                String low = played.tone("440.wav", 30), high = played.serve("/880.wav", Played.sine(880, 30));
                ServerPlayer far = launcher.server().join(UUID.randomUUID(), "Far", 0);
                List<AudioPacket> away = new Played(launcher, far).heard(AudioPacket.class);
                // The far player is moved on the server thread, and get() blocks until that is
                // done, so it is out of reach before anything is queued.
                launcher.server().submit(() -> {
                    far.setPos(400.5, 64, 0.5);
                    return null;
                }).get();
                List<AudioPacket> near = played.heard(AudioPacket.class);
                BlockPos receiver = played.receiverWithSpeaker();
                played.control(receiver, Action.QUEUE, low, 0);
                played.control(receiver, Action.QUEUE, high, 0);
                // The test waits for 25 packets before measuring, so the decoded last frame lies
                // inside the tone.
                Played.await(() -> near.size() >= 25);
                // loud is the reference for the volume check: after SET_VOLUME 5 the level must
                // fall below a third of it.
                double loud = level(near);
                int crossings = crossings(decode(near));
                // For 440 Hz over 20 ms there are 440 × 0.02 = 8.8 cycles, so about 17.6 sign
                // changes, which the 14 to 22 window allows for.
                assertTrue(crossings >= 14 && crossings <= 22, "a 440 Hz tone: " + crossings + " crossings in 20 ms");
                assertTrue(away.isEmpty(), "nothing for the player out of reach");
                Allay allay = mobsDance(played);

                played.control(receiver, Action.PLAY_PAUSE, "", 0);
                // settled(near) must equal the size taken right after the toggle, meaning no
                // packet follows a pause.
                assertEquals(Played.settled(near), near.size(), "paused");
                int paused = near.size();
                played.control(receiver, Action.PLAY_PAUSE, "", 0);
                // More than ten new packets after the second toggle shows that playback resumed.
                Played.await(() -> near.size() > paused + 10);

                played.control(receiver, Action.SEEK, "", 6_000);
                Played.await(() -> near.getLast().timecodeMillis >= 6_000);

                played.control(receiver, Action.SET_VOLUME, "", 5);
                Played.await(() -> level(near) < loud / 3);
                double quiet = level(near);
                played.control(receiver, Action.TOGGLE_LEVELLING, "", 0);
                // Turning levelling on must at least double the level that the lowered volume
                // left.
                Played.await(() -> level(near) > quiet * 2);

                played.control(receiver, Action.SKIP, "", 0);
                // After the skip the last frame holds the 880 Hz tone, about 880 × 0.02 × 2 = 35
                // crossings in 20 ms, so above 30.
                Played.await(() -> crossings(decode(near)) > 30);

                played.control(receiver, Action.TOGGLE_SHUFFLE, "", 0);
                for (int i = 0; i < 8; i++) played.control(receiver, Action.QUEUE, low, 0);
                TrackScheduler scheduler = played.on(() -> AudioManagerState.scheduler(receiver, launcher.server().overworld()));
                // The high track plays after the skip, so only the eight low copies are queued,
                // and waiting for a size of 8 makes sure all of them have arrived.
                Played.await(() -> scheduler.getQueue().size() == 8);
                // shuffled, a skip draws the next track from the whole queue: the head each time by a 1 in 8! chance
                boolean drawn = false;
                // Each skip removes one entry. If the old head is still in the queue afterwards,
                // the skip took a different entry, so the loop stops at the first such draw, with
                // at most seven skips.
                for (int left = 7; left > 0 && !drawn; left--) {
                    long head = scheduler.getQueue().getFirst().id();
                    int after = left;
                    played.control(receiver, Action.SKIP, "", 0);
                    Played.await(() -> scheduler.getQueue().size() == after);
                    drawn = scheduler.getQueue().stream().anyMatch(entry -> entry.id() == head);
                }
                assertTrue(drawn, "shuffle takes the next track from anywhere in the queue");

                played.control(receiver, Action.STOP, "", 0);
                // As with pause, no packet may arrive once stopped.
                assertEquals(Played.settled(near), near.size(), "stopped");
                Played.await(() -> !allay.isDancing());
            }
        }

        /**
         * An allay 6 blocks and a parrot 2 blocks from the playing speaker (at -2, 64, 0) dance, over the next ticks
         * too; a parrot told of a record at a stone block does not. The allay, for the stop.
         */
        private static Allay mobsDance(Played played) throws Exception {
            BlockPos stone = new BlockPos(-2, 64, 40);
            ServerLevel level = played.launcher.server().overworld();
            ClientLevel client = played.launcher.client().level;
            // The allay lives in the server level and both parrots in the client level, so each is
            // created and placed on its own side's thread.
            Allay allay = new Allay(level);
            Parrot parrot = new Parrot(client), byStone = new Parrot(client);
            played.on(() -> {
                // Flag 3 makes setBlock both update the neighbours and send the change to clients.
                level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
                allay.setPos(-7.5, 64, 0.5);
                level.addFreshEntity(allay);
                return null;
            });
            played.launcher.client().execute(() -> {
                parrot.setPos(-1.5, 64, 2.5);
                byStone.setPos(-1.5, 64, 42.5);
                client.addFreshEntity(parrot);
                client.addFreshEntity(byStone);
                // byStone is told a record plays at a stone block, which is no speaker, so the
                // assertFalse below checks that this does not make it dance.
                byStone.setRecordPlayingNearby(stone, true);
            });
            keepsDancing(allay::isDancing);
            keepsDancing(parrot::isPartyParrot);
            assertFalse(byStone.isPartyParrot());
            return allay;
        }

        /**
         * Waits until the mob dances, then samples it ten times 50 ms apart, about ten ticks at 20
         * per second, and fails if it ever stops.
         */
        private static void keepsDancing(BooleanSupplier dancing) throws InterruptedException {
            Played.await(dancing);
            for (int tick = 0; tick < 10; tick++) {
                Thread.sleep(50);
                assertTrue(dancing.getAsBoolean(), "stopped dancing");
            }
        }

        private static short[] decode(List<AudioPacket> frames) {
            // Feeds every frame in order through one decoder, because an Opus decoder carries
            // state from frame to frame, and returns only the last frame's PCM, or null for an
            // empty list. List.copyOf takes a snapshot, since the packet list keeps growing while
            // this runs.
            try (OpusCodec.Decoder decoder = new OpusCodec.Decoder()) {
                short[] pcm = null;
                for (AudioPacket frame : List.copyOf(frames)) pcm = decoder.decode(frame.opusData);
                return pcm;
            }
        }

        private static double level(List<AudioPacket> frames) {
            // Sums the absolute sample values of the newest frame only, so a level can be compared
            // only with others taken from frames of the same length.
            double sum = 0;
            for (short s : decode(frames)) sum += Math.abs(s);
            return sum;
        }

        private static int crossings(short[] pcm) {
            int n = 0;
            // Compares samples two apart, starting from i = 2, and counts one crossing each time
            // their signs differ, with zero counted as non-negative.
            for (int i = 2; i < pcm.length; i += 2) if ((pcm[i - 2] < 0) != (pcm[i] < 0)) n++;
            return n;
        }
    }
}
