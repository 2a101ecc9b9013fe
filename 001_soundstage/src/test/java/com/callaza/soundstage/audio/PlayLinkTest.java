package com.callaza.soundstage.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.network.AudioPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket.Action;

import dev.calbevel.armalib.audio.opus.OpusCodec;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S4: a link played on a receiver reaches the player in reach as Opus frames holding the tone; the controls act on it. */
class PlayLinkTest {

    @Test
    void aLinkPlaysToThePlayerInReachAndObeysTheControls(@TempDir Path dir) throws Throwable {
        InLauncher.run(Play.class, dir);
    }

    static final class Play implements InLauncher.Scenario {
        public void run(Launcher launcher) throws Exception {
            try (Stage stage = new Stage(launcher)) {
                ServerPlayer far = launcher.server().join(UUID.randomUUID(), "Far", 0);
                List<AudioPacket> away = stage.heard(far, AudioPacket.class);
                launcher.server().submit(() -> {
                    far.setPos(400.5, 64, 0.5);
                    return null;
                }).get();
                List<AudioPacket> near = stage.heard(launcher.player(), AudioPacket.class);
                BlockPos receiver = stage.receiverWithSpeaker();
                stage.control(receiver, Action.QUEUE, stage.url("/440.wav"), 0);
                stage.control(receiver, Action.QUEUE, stage.url("/880.wav"), 0);
                Stage.await(() -> near.size() >= 25);
                double loud = level(near);
                int crossings = crossings(decode(near));
                assertTrue(crossings >= 14 && crossings <= 22, "a 440 Hz tone: " + crossings + " crossings in 20 ms");
                assertTrue(away.isEmpty(), "nothing for the player out of reach");

                stage.control(receiver, Action.PLAY_PAUSE, "", 0);
                assertEquals(Stage.settled(near), near.size(), "paused");
                int paused = near.size();
                stage.control(receiver, Action.PLAY_PAUSE, "", 0);
                Stage.await(() -> near.size() > paused + 10);

                stage.control(receiver, Action.SEEK, "", 6_000);
                Stage.await(() -> near.getLast().timecodeMillis >= 6_000);

                stage.control(receiver, Action.SET_VOLUME, "", 5);
                Stage.await(() -> level(near) < loud / 3);

                stage.control(receiver, Action.SKIP, "", 0);
                Stage.await(() -> crossings(decode(near)) > 30);

                stage.control(receiver, Action.STOP, "", 0);
                assertEquals(Stage.settled(near), near.size(), "stopped");
            }
        }

        private static short[] decode(List<AudioPacket> frames) {
            try (OpusCodec.Decoder decoder = new OpusCodec.Decoder()) {
                short[] pcm = null;
                for (AudioPacket frame : List.copyOf(frames)) pcm = decoder.decode(frame.opusData);
                return pcm;
            }
        }

        private static double level(List<AudioPacket> frames) {
            double sum = 0;
            for (short s : decode(frames)) sum += Math.abs(s);
            return sum;
        }

        private static int crossings(short[] pcm) {
            int n = 0;
            for (int i = 2; i < pcm.length; i += 2) if ((pcm[i - 2] < 0) != (pcm[i] < 0)) n++;
            return n;
        }
    }
}
