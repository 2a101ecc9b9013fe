package com.callaza.soundstage.audio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.registry.ModBlocks;
import com.callaza.soundstage.registry.ModItems;
import com.sun.net.httpserver.HttpServer;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.BooleanSetting;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What the receiver tests share: a web server on 127.0.0.1 serving tones (/440.wav, /880.wav), HTTP links allowed to it by the server's
 * settings, a receiver with a speaker linked by the link tool, and the payloads a player is sent.
 */
final class Stage implements AutoCloseable {
    static final BlockPos RECEIVER = new BlockPos(2, 64, 0);

    final Launcher launcher;
    final HttpServer http;

    Stage(Launcher launcher) throws IOException {
        this.launcher = launcher;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int hz : new int[] {440, 880}) {
            byte[] wav = sine(hz, 30);
            http.createContext("/" + hz + ".wav", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, wav.length);
                exchange.getResponseBody().write(wav);
                exchange.close();
            });
        }
        http.start();
        for (String key : List.of("enableHttp", "allowPrivateNetworkHosts"))
            ((BooleanSetting) Configs.byName("soundstage").find(List.of("sources", key))).set(true);
    }

    String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** The same under a host of the test domain, which the engine's test hook sends to this machine for any requester. */
    String testHostUrl(String path) {
        return "http://tones.test:" + http.getAddress().getPort() + path;
    }

    /** The payloads of one type sent to the player from now on (the player's client no longer gets them). */
    <T> List<T> heard(ServerPlayer player, Class<T> type) {
        List<T> got = new CopyOnWriteArrayList<>();
        player.connection.attach(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom && type.isInstance(custom.payload()))
                got.add(type.cast(custom.payload()));
        });
        return got;
    }

    BlockPos receiverWithSpeaker() throws Exception {
        return receiverWithSpeaker(RECEIVER, new BlockPos(-2, 64, 0));
    }

    /** A receiver near the player and a speaker linked to it with the link tool, as the player clicks them. */
    BlockPos receiverWithSpeaker(BlockPos receiver, BlockPos speaker) throws Exception {
        return launcher.server().submit(() -> {
            ServerLevel level = launcher.server().overworld();
            level.setBlock(receiver, ModBlocks.RECEIVER_BLOCK.get().defaultBlockState(), 3);
            level.setBlock(speaker, ModBlocks.speaker(SpeakerKind.MAIN).get().defaultBlockState(), 3);
            ItemStack tool = new ItemStack(ModItems.SPEAKER_LINK.get());
            for (BlockPos clicked : List.of(receiver, speaker))
                tool.getItem().useOn(new UseOnContext(level, launcher.player(), InteractionHand.MAIN_HAND, tool,
                        new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false)));
            return receiver;
        }).get(10, TimeUnit.SECONDS);
    }

    /** Sends a control as the player's client does. */
    void control(BlockPos receiver, SpeakerControlC2SPacket.Action action, String text, long number) {
        launcher.client().getConnection().send(new SpeakerControlC2SPacket(receiver, action, text, (int) number, number));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** The list's size once nothing came for half a second. */
    static int settled(List<?> got) throws InterruptedException {
        int size;
        do {
            size = got.size();
            Thread.sleep(500);
        } while (size != got.size());
        return size;
    }

    /** A 48 kHz stereo 16-bit WAV of a sine. */
    static byte[] sine(int hz, int seconds) {
        int frames = 48_000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(48_000).putInt(48_000 * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            short s = (short) (12_000 * Math.sin(2 * Math.PI * hz * i / 48_000.0));
            b.putShort(s).putShort(s);
        }
        return b.array();
    }

    @Override
    public void close() {
        http.stop(0);
    }
}
