/*
 * Runs one test as a scenario inside a started launcher and one that drives Addons.call directly.
 * In the scenario, the add-on registered at start is checked first. Two receivers with linked
 * speakers are then built, and the test waits until the add-on's receiver directory lists both.
 * Next it plays an Opus live feed on the first receiver and checks that every audio packet names
 * that receiver. Last, it broadcasts a served tone to all receivers and waits for packets from
 * both positions.
 */
package com.callaza.soundstage.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.addon.TestAddon;
import com.callaza.soundstage.api.LiveEnd;
import com.callaza.soundstage.api.LiveFeed;
import com.callaza.soundstage.api.LiveStart;
import com.callaza.soundstage.api.Registrar;
import com.callaza.soundstage.api.receiver.ReceiverKey;
import com.callaza.soundstage.network.AudioPacket;

import dev.calbevel.armalib.audio.opus.OpusCodec;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The add-on found by ServiceLoader is admitted by its API version (the one needing a newer API is not), its
 * registrar's receivers API sees the receivers, its live feed plays on a receiver, and a broadcast plays on many.
 */
class AddonApiTest {

    @Test
    void anAddonsLiveFeedAndBroadcastPlayOnReceivers(@TempDir Path dir) throws Throwable {
        // Live.run holds the assertions; it runs within the launcher, which uses the temporary
        // folder.
        InLauncher.run(Live.class, dir);
    }

    @Test
    void callsCancelledBeforeTheyRanLeaveTheirAddonCallable() throws Exception {
        // four calls of two add-ons hold the pool's four threads, so the next calls wait in its queue
        CountDownLatch busy = new CountDownLatch(1);
        // i % 2 spreads the four calls over two ids, busy_0 and busy_1, two each; all of them
        // block on the latch until countDown below.
        for (int i = 0; i < 4; i++)
            Addons.call("busy_" + i % 2, "test", () -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return CompletableFuture.completedFuture("");
            });
        for (int i = 0; i < 3; i++)
            Addons.call("waiting", "test", () -> CompletableFuture.completedFuture("")).cancel(true);
        busy.countDown();
        // A later call under the same id must still complete with its own value within ten
        // seconds, so the cancelled calls may not leave that id stuck.
        assertEquals("ran", Addons.call("waiting", "test", () -> CompletableFuture.completedFuture("ran"))
                .get(10, TimeUnit.SECONDS));
    }

    static final class Live implements InLauncher.Scenario {
        public void run(Launcher launcher) throws Exception {
            // register sets this field only on the server side, so null means the add-on was not
            // admitted.
            Registrar addon = TestAddon.server;
            assertNotNull(addon, "the add-on was loaded");
            assertFalse(TestAddon.TooNew.registered, "an add-on needing API 1.2 is refused");
            try (Played played = new Played(launcher)) {
                // Starts the local HTTP server and turns on HTTP and private hosts; the tone is
                // reached later through testHostUrl.
                played.tone("440.wav", 30);
                // Attached before any receiver exists so no audio packet is missed; these payloads
                // no longer reach the client.
                List<AudioPacket> heard = played.heard(AudioPacket.class);
                BlockPos first = played.receiverWithSpeaker();
                BlockPos second = played.receiverWithSpeaker(new BlockPos(0, 64, 4), new BlockPos(0, 64, 6));
                assertTrue(addon.receivers().available());
                // a receiver joins the directory once it has loaded, on a later tick
                Played.await(() -> listed(launcher, addon).size() == 2);
                assertEquals(Set.of(key(first), key(second)), listed(launcher, addon));

                OpusCodec.Encoder encoder = new OpusCodec.Encoder();
                // One Opus frame of interleaved stereo, two shorts per sample: a 1000 Hz sine at
                // 48 kHz with amplitude 8000, the same on both channels.
                short[] tone = new short[OpusCodec.FRAME_SIZE * 2];
                for (int i = 0; i < OpusCodec.FRAME_SIZE; i++)
                    tone[2 * i] = tone[2 * i + 1] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 48_000.0));
                // Each pull encodes the same frame again, so the feed never runs dry.
                LiveFeed feed = () -> encoder.encode(tone);
                LiveStart live = launcher.server().submit(() -> addon.liveAudio()
                        .start(launcher.player().getUUID(), first.getX(), first.getY(), first.getZ(), "Live", feed)).get(10, TimeUnit.SECONDS);
                assertTrue(live.started(), "live: " + live.outcome());
                // Twenty packets show the feed is being pulled and relayed, not just a single
                // frame.
                Played.await(() -> heard.size() >= 20);
                assertTrue(heard.stream().allMatch(packet -> packet.receiverPos.equals(first)));
                live.share().end(LiveEnd.STOPPED);

                // Cleared so the broadcast check sees only packets sent after the live share
                // ended.
                heard.clear();
                launcher.server().submit(() -> addon.receivers().all().broadcast(played.testHostUrl("/440.wav"))).get(10, TimeUnit.SECONDS);
                Played.await(() -> heard.stream().map(packet -> packet.receiverPos).distinct().count() == 2);
            }
        }

        private static Set<ReceiverKey> listed(Launcher launcher, Registrar addon) {
            // Runs on the server thread and blocks until done; turned into a set so order doesn't
            // matter.
            return launcher.server().submit(() -> Set.copyOf(addon.receivers().all().receivers().stream()
                    .map(receiver -> receiver.key()).toList())).join();
        }

        private static ReceiverKey key(BlockPos pos) {
            // The dimension matches the player's level, where receiverWithSpeaker places its
            // blocks.
            return new ReceiverKey("minecraft:overworld", pos.getX(), pos.getY(), pos.getZ());
        }
    }
}
