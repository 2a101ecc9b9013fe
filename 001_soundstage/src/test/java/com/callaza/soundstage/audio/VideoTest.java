package com.callaza.soundstage.audio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.addon.TestAddon;
import com.callaza.soundstage.audio.video.ViewerCapabilities;
import com.callaza.soundstage.core.video.SubtitleCue;
import com.callaza.soundstage.core.video.VideoCapabilities;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.Watching;
import com.callaza.soundstage.network.SpeakerControlC2SPacket.Action;
import com.callaza.soundstage.network.SubtitleChoiceC2SPacket;
import com.callaza.soundstage.network.SubtitlePacket;
import com.callaza.soundstage.network.VideoCapabilitiesC2SPacket;
import com.callaza.soundstage.network.VideoPacket;
import com.callaza.soundstage.network.VideoWatchC2SPacket;
import com.callaza.soundstage.registry.ModBlocks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * S12, S13: an add-on's video link is passed through to a watcher of the receiver's screen, with the cues of its
 * default WebVTT subtitles; choosing its SRT subtitles sends theirs.
 */
class VideoTest {

    @Test
    void aVideoAndItsSubtitlesReachTheScreensWatcher(@TempDir Path dir) throws Throwable {
        InLauncher.run(Watch.class, dir);
    }

    static final class Watch implements InLauncher.Scenario {
        public void run(Launcher launcher) throws Exception {
            try (Played played = new Played(launcher)) {
                played.serve("/a.mp4", Files.readAllBytes(Path.of("011_media/src/test/data/a.mp4")));
                played.serve("/a.vtt", "WEBVTT\n\n00:00.000 --> 00:05.000\nHello\n".getBytes(StandardCharsets.UTF_8));
                played.serve("/a.srt", "1\n00:00:00,000 --> 00:00:05,000\nWorld\n".getBytes(StandardCharsets.UTF_8));
                TestAddon.clip = played.testHostUrl("/a.mp4");
                TestAddon.subtitles = List.of(played.testHostUrl("/a.vtt"), played.testHostUrl("/a.srt"));
                List<CustomPacketPayload> got = played.heard(CustomPacketPayload.class);
                BlockPos receiver = played.receiverWithSpeaker();
                BlockPos screen = new BlockPos(0, 65, -3);
                played.on(() -> launcher.server().overworld().setBlock(screen, ModBlocks.SCREEN_BLOCK.get().defaultBlockState(), 3));
                played.link(receiver, screen);
                // the player's own client reports that it decodes nothing here; the test then reports as a client that decodes H.264
                Played.await(() -> launcher.server().submit(() -> ViewerCapabilities.of(launcher.player()) != VideoCapabilities.LEGACY).join());
                var h264 = new VideoCapabilities.Support(true, 1920, 1080, false, false);
                launcher.client().getConnection().send(new VideoCapabilitiesC2SPacket(VideoCapabilities.of(Map.of(VideoCodec.H264, h264))));
                played.control(receiver, Action.TOGGLE_LOOP, "", 0);
                played.control(receiver, Action.QUEUE, "test:clip", 0);
                // the screen's client says it watches once the picture starts
                Played.await(() -> got.stream().anyMatch(p -> p instanceof VideoPacket v && v.kind == VideoPacket.Kind.START));
                launcher.client().getConnection().send(new VideoWatchC2SPacket(receiver, Watching.VIEWING));
                Played.await(() -> got.stream().anyMatch(p -> p instanceof VideoPacket v && v.kind == VideoPacket.Kind.FRAME));
                Played.await(() -> cues(got).contains("Hello"));
                launcher.client().getConnection().send(new SubtitleChoiceC2SPacket(receiver, "x:1"));
                Played.await(() -> cues(got).contains("World"));
            }
        }

        private static List<String> cues(List<CustomPacketPayload> got) {
            return got.stream().filter(SubtitlePacket.class::isInstance)
                    .flatMap(p -> ((SubtitlePacket) p).cues.stream()).map(SubtitleCue::text).toList();
        }
    }
}
