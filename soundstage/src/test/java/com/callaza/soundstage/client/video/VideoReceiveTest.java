package com.callaza.soundstage.client.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.callaza.soundstage.core.video.VideoCodec;
import com.callaza.soundstage.core.video.VideoStream;
import com.callaza.soundstage.network.VideoPacket;

import dev.calbevel.armalib.platform.network.Network;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import launch.Launcher;
import launch.MixinClassLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A receiver's video run reaches the client, which opens a presenter on its keyframe; with none of the product's
 * native decoders here, the display shows why it has no picture.
 */
public class VideoReceiveTest {

    @Test
    void videoWithNoDecoderHereAsksForSetup(@TempDir Path dir) throws Throwable {
        MixinClassLoader.launch(VideoReceiveTest.class.getName(), new String[] {dir.toString()});
    }

    /** Runs inside the launcher's class loader, where the mods' mixins apply. */
    public static void main(String[] args) throws Exception {
        Launcher launcher = Launcher.start(Path.of(args[0]), new PrintStream(new ByteArrayOutputStream()));
        try {
            BlockPos receiver = new BlockPos(2, 64, 0);
            // what this computer decodes is known once the media runtime's child process has answered
            for (long ready = System.currentTimeMillis() + 10_000; VideoBackends.capabilities() == null
                    && System.currentTimeMillis() < ready; ) Thread.sleep(50);
            // an H.264 run: its start, then a keyframe (an IDR slice in Annex B form)
            Network.sendToPlayer(launcher.player(), VideoPacket.start(receiver, 1, 640, 360, VideoStream.of(VideoCodec.H264)));
            for (VideoPacket frame : VideoPacket.frames(receiver, 1, 0, true, new byte[] {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0}))
                Network.sendToPlayer(launcher.player(), frame);
            String notice = "";
            long end = System.currentTimeMillis() + 10_000;
            while (notice.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                notice = CompletableFuture.supplyAsync(() -> ClientVideoReceivers.notice(receiver), launcher.client()).get(10, TimeUnit.SECONDS);
            }
            // the screen shows no picture but the reason: a decoder is to be set up
            assertEquals(Component.translatable("gui.soundstage.card.setup").getString(), notice);
            assertNull(CompletableFuture.supplyAsync(() -> ClientVideoReceivers.present(receiver, true, 2, 1), launcher.client())
                    .get(10, TimeUnit.SECONDS));
        } finally {
            launcher.stop();
        }
    }
}
