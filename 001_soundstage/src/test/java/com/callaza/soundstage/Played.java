package com.callaza.soundstage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.BooleanSetting;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import launch.Launcher;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The server side as a player meets it, for the tests: actions on the server thread, clicks with an item, payloads as
 * the client sends them, payloads the player is sent, and a tone served on 127.0.0.1 that the server's settings let
 * an operator play.
 */
public final class Played implements AutoCloseable {
    public final Launcher launcher;
    public final ServerPlayer player;
    private HttpServer http;

    public Played(Launcher launcher) {
        this(launcher, launcher.player());
    }

    /** Another player joined to the same server. */
    public Played(Launcher launcher, ServerPlayer player) {
        this.launcher = launcher;
        this.player = player;
    }

    public static void setting(String key, boolean value) {
        ((BooleanSetting) Configs.byName("soundstage").find(List.of("sources", key))).set(value);
    }

    public <T> T on(Callable<T> task) throws Exception {
        return launcher.server().submit(() -> {
            try {
                return task.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).get(10, TimeUnit.SECONDS);
    }

    /** The player right-clicks a block's face holding a stack, sneaking or not, as the game's block use runs. */
    public InteractionResult click(ItemStack stack, BlockPos pos, Direction face, boolean sneak) throws Exception {
        return on(() -> {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            player.setShiftKeyDown(sneak);
            return player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
        });
    }

    /** The player places a block with its item into the free cell {@code pos}. */
    public void place(ItemLike item, BlockPos pos) throws Exception {
        click(new ItemStack(item), pos, Direction.UP, false);
    }

    /** A payload from the player's client. */
    public void send(CustomPacketPayload payload) {
        ServerPlayNetworking.receive(player, payload);
    }

    /** The payloads, and other packets, the player is sent from now on (the player's client no longer gets them). */
    public List<Object> heard() throws InterruptedException {
        await(() -> launcher.client().getConnection() != null); // the client joins on its own thread
        List<Object> got = new CopyOnWriteArrayList<>();
        player.connection.attach(packet -> got.add(packet instanceof ClientboundCustomPayloadPacket custom ? custom.payload() : packet));
        return got;
    }

    /** The address of a WAV tone of this many seconds, served on 127.0.0.1, which HTTP links may now reach. */
    public String tone(String name, int seconds) throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
            setting("enableHttp", true);
            setting("allowPrivateNetworkHosts", true);
        }
        byte[] wav = sine(seconds);
        http.createContext("/" + name, exchange -> {
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    private static byte[] sine(int seconds) {
        int frames = 48_000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(48_000).putInt(48_000 * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            short s = (short) (9000 * Math.sin(2 * Math.PI * 440 * i / 48_000.0));
            b.putShort(s).putShort(s);
        }
        return b.array();
    }

    @Override
    public void close() {
        if (http != null) http.stop(0);
    }
}
