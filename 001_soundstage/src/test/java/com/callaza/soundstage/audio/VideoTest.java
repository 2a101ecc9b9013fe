package com.callaza.soundstage.audio;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.callaza.soundstage.registry.ModItems;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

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
            try (Stage stage = new Stage(launcher)) {
                serve(stage, "/a.mp4", Files.readAllBytes(Path.of("011_media/src/test/data/a.mp4")));
                serve(stage, "/a.vtt", "WEBVTT\n\n00:00.000 --> 00:05.000\nHello\n".getBytes(StandardCharsets.UTF_8));
                serve(stage, "/a.srt", "1\n00:00:00,000 --> 00:00:05,000\nWorld\n".getBytes(StandardCharsets.UTF_8));
                TestAddon.clip = stage.testHostUrl("/a.mp4");
                TestAddon.subtitles = List.of(stage.testHostUrl("/a.vtt"), stage.testHostUrl("/a.srt"));
                List<CustomPacketPayload> got = stage.heard(launcher.player(), CustomPacketPayload.class);
                BlockPos receiver = stage.receiverWithSpeaker();
                BlockPos screen = new BlockPos(0, 65, -3);
                launcher.server().submit(() -> {
                    ServerLevel level = launcher.server().overworld();
                    level.setBlock(screen, ModBlocks.SCREEN_BLOCK.get().defaultBlockState(), 3);
                    ItemStack tool = new ItemStack(ModItems.SPEAKER_LINK.get());
                    for (BlockPos clicked : List.of(receiver, screen))
                        tool.getItem().useOn(new UseOnContext(level, launcher.player(), InteractionHand.MAIN_HAND, tool,
                                new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false)));
                    return null;
                }).get(10, TimeUnit.SECONDS);
                // the player's own client reports that it decodes nothing here; the test then reports as a client that decodes H.264
                Stage.await(() -> launcher.server().submit(() -> ViewerCapabilities.of(launcher.player()) != VideoCapabilities.LEGACY).join());
                var h264 = new VideoCapabilities.Support(true, 1920, 1080, false, false);
                launcher.client().getConnection().send(new VideoCapabilitiesC2SPacket(VideoCapabilities.of(Map.of(VideoCodec.H264, h264))));
                stage.control(receiver, Action.TOGGLE_LOOP, "", 0);
                stage.control(receiver, Action.QUEUE, "test:clip", 0);
                // the screen's client says it watches once the picture starts
                Stage.await(() -> got.stream().anyMatch(p -> p instanceof VideoPacket v && v.kind == VideoPacket.Kind.START));
                launcher.client().getConnection().send(new VideoWatchC2SPacket(receiver, Watching.VIEWING));
                Stage.await(() -> got.stream().anyMatch(p -> p instanceof VideoPacket v && v.kind == VideoPacket.Kind.FRAME));
                Stage.await(() -> cues(got).contains("Hello"));
                launcher.client().getConnection().send(new SubtitleChoiceC2SPacket(receiver, "x:1"));
                Stage.await(() -> cues(got).contains("World"));
            }
        }

        private static List<String> cues(List<CustomPacketPayload> got) {
            return got.stream().filter(SubtitlePacket.class::isInstance)
                    .flatMap(p -> ((SubtitlePacket) p).cues.stream()).map(SubtitleCue::text).toList();
        }

        private static void serve(Stage stage, String path, byte[] body) {
            stage.http.createContext(path, exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
    }
}
