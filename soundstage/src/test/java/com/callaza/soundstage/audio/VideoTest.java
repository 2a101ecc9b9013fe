package com.callaza.soundstage.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.addon.TestAddon;
import com.callaza.soundstage.audio.video.ViewerCapabilities;
import com.callaza.soundstage.command.SoundstageCommand;
import com.callaza.soundstage.core.video.PictureWire;
import com.callaza.soundstage.core.video.SubtitleCue;
import com.callaza.soundstage.core.video.VideoCapabilities;
import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.Watching;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;
import com.callaza.soundstage.network.SpeakerControlC2SPacket.Action;
import com.callaza.soundstage.network.SubtitleChoiceC2SPacket;
import com.callaza.soundstage.network.SubtitlePacket;
import com.callaza.soundstage.network.SubtitlePicturePacket;
import com.callaza.soundstage.network.VideoCapabilitiesC2SPacket;
import com.callaza.soundstage.network.VideoPacket;
import com.callaza.soundstage.network.VideoServerStatsRequestC2SPacket;
import com.callaza.soundstage.network.VideoServerStatsS2CPacket;
import com.callaza.soundstage.network.VideoWatchC2SPacket;
import com.callaza.soundstage.registry.ModBlocks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An add-on's video link is passed through to a watcher of the receiver's screen (its start names the
 * stream and size, and the operator's stats show it passing and counted passed on), with the cues of its default WebVTT subtitles; choosing
 * its SRT subtitles sends theirs, and choosing a PGS or VobSub track of the Matroska file sends that track's picture.
 */
class VideoTest {

    @Test
    void aVideoAndItsSubtitlesReachTheScreensWatcher(@TempDir Path dir) throws Throwable {
        InLauncher.run(Watch.class, dir);
    }

    static final class Watch implements InLauncher.Scenario {
        public void run(Launcher launcher) throws Exception {
            try (Played played = new Played(launcher)) {
                played.serve("/a.mkv", Files.readAllBytes(Path.of("soundstage/src/test/data/pictures.mkv")));
                played.serve("/a.vtt", "WEBVTT\n\n00:00.000 --> 00:05.000\nHello\n".getBytes(StandardCharsets.UTF_8));
                played.serve("/a.srt", "1\n00:00:00,000 --> 00:00:05,000\nWorld\n".getBytes(StandardCharsets.UTF_8));
                TestAddon.clip = played.testHostUrl("/a.mkv");
                TestAddon.pictures = List.of(1, 2);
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
                // it passes through as it is: its start names the stream and the picture's size, and the operator's stats show it passing, its row passed through
                VideoPacket first = got.stream().filter(p -> p instanceof VideoPacket v && v.kind == VideoPacket.Kind.START)
                        .map(VideoPacket.class::cast).findFirst().orElseThrow();
                assertEquals(List.of(true, VideoCodec.H264, 32, 32), List.of(first.flag, first.stream().codec(), first.width, first.height));
                launcher.client().getConnection().send(new VideoServerStatsRequestC2SPacket(receiver, true));
                Played.await(() -> got.stream().anyMatch(p -> p instanceof VideoServerStatsS2CPacket stats && stats.receiver().passing()
                        && stats.receiver().picture() != null && stats.receiver().picture().way() == ServerVideoStats.Way.PASSED_THROUGH));
                // the stats since start count it passed on and no copy at once, and its row and /soundstage status read a decoders reason
                Played.await(() -> got.stream().anyMatch(p -> p instanceof VideoServerStatsS2CPacket stats
                        && stats.stats().activity().since().passes() >= 1 && stats.stats().activity().since().mostAtOnce() == 0
                        && stats.receiver().picture() != null && stats.receiver().picture().reason().startsWith("gui.soundstage.page.decoders.reason_")));
                Played.await(() -> launcher.server().submit(() -> SoundstageCommand.videoStatus().toString().contains("status.why.waiting")).join());
                Played.await(() -> cues(got).contains("Hello"));
                launcher.client().getConnection().send(new SubtitleChoiceC2SPacket(receiver, "x:1"));
                Played.await(() -> cues(got).contains("World"));
                // the file's PGS track, then its VobSub track made from the same picture a tenth of a second later:
                // one 16x8 part at (8, 20) of a 32x32 canvas, until the PGS track's clearing set at 0.9 s, or for the
                // VobSub picture's own 70 ticks of 1024/90 ms
                long[] ends = {900, 996};
                for (int track = 1; track <= 2; track++) {
                    got.clear();
                    launcher.client().getConnection().send(new SubtitleChoiceC2SPacket(receiver, "g:" + track));
                    long start = 100L * track;
                    // the screen's client tells again that it watches, as it does on each start of the looped clip
                    Played.await(() -> {
                        launcher.client().getConnection().send(new VideoWatchC2SPacket(receiver, Watching.VIEWING));
                        return pictures(got).anyMatch(w -> w.startMs() == start);
                    });
                    PictureWire wire = pictures(got).filter(w -> w.startMs() == start).findFirst().orElseThrow();
                    assertEquals(List.of(ends[track - 1], 32L, 32L), List.of(wire.endMs(), (long) wire.canvasWidth(), (long) wire.canvasHeight()));
                    assertArrayEquals(new int[] {8, 20, 16, 8}, wire.boxes());
                }
            }
        }

        private static Stream<PictureWire> pictures(List<CustomPacketPayload> got) {
            return got.stream().filter(SubtitlePicturePacket.class::isInstance).map(p -> ((SubtitlePicturePacket) p).wire);
        }

        private static List<String> cues(List<CustomPacketPayload> got) {
            return got.stream().filter(SubtitlePacket.class::isInstance)
                    .flatMap(p -> ((SubtitlePacket) p).cues.stream()).map(SubtitleCue::text).toList();
        }
    }
}
