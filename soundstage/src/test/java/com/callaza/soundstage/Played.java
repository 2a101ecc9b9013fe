package com.callaza.soundstage;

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
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import launch.Launcher;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The server side as a player meets it, for the tests: actions on the server thread, clicks with an item, a receiver
 * with a speaker linked by the link tool, payloads as the client sends them, payloads the player is sent, and tones and
 * files served on 127.0.0.1 that the server's settings let an operator play.
 */
public final class Played implements AutoCloseable {
    public static final BlockPos RECEIVER = new BlockPos(2, 64, 0);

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

    /** The link tool as the player uses it on each block in turn. */
    public void link(BlockPos... clicked) throws Exception {
        on(() -> {
            ItemStack tool = new ItemStack(ModItems.SPEAKER_LINK.get());
            for (BlockPos pos : clicked)
                tool.getItem().useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, tool,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            return null;
        });
    }

    public BlockPos receiverWithSpeaker() throws Exception {
        return receiverWithSpeaker(RECEIVER, new BlockPos(-2, 64, 0));
    }

    /** A receiver near the player and a speaker linked to it with the link tool, as the player clicks them. */
    public BlockPos receiverWithSpeaker(BlockPos receiver, BlockPos speaker) throws Exception {
        on(() -> {
            player.level().setBlock(receiver, ModBlocks.RECEIVER_BLOCK.get().defaultBlockState(), 3);
            return player.level().setBlock(speaker, ModBlocks.speaker(SpeakerKind.MAIN).get().defaultBlockState(), 3);
        });
        link(receiver, speaker);
        return receiver;
    }

    /** A payload from the player's client. */
    public void send(CustomPacketPayload payload) {
        ServerPlayNetworking.receive(player, payload);
    }

    /** A receiver's control as the player's client sends it. */
    public void control(BlockPos receiver, SpeakerControlC2SPacket.Action action, String text, long number) {
        send(new SpeakerControlC2SPacket(receiver, action, text, (int) number, number));
    }

    /** The payloads, and other packets, the player is sent from now on; the payloads still reach the player's client. */
    public List<Object> heard() {
        List<Object> got = new CopyOnWriteArrayList<>();
        player.connection.attach(packet -> {
            got.add(packet instanceof ClientboundCustomPayloadPacket custom ? custom.payload() : packet);
            if (packet instanceof ClientboundCustomPayloadPacket custom) ClientPlayNetworking.receive(custom.payload());
        });
        return got;
    }

    /** The payloads of one type sent to the player from now on (the player's client no longer gets them). */
    public <T> List<T> heard(Class<T> type) {
        List<T> got = new CopyOnWriteArrayList<>();
        player.connection.attach(packet -> {
            if (packet instanceof ClientboundCustomPayloadPacket custom && type.isInstance(custom.payload()))
                got.add(type.cast(custom.payload()));
        });
        return got;
    }

    /** The first payload of this type among those heard, once one came. */
    public static <T> T first(List<?> got, Class<T> type) throws InterruptedException {
        await(() -> got.stream().anyMatch(type::isInstance));
        return got.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** The address of a WAV tone (440 Hz) of this many seconds, served on 127.0.0.1. */
    public String tone(String name, int seconds) throws IOException {
        return serve("/" + name, sine(440, seconds));
    }

    /** Serves the body at this path on 127.0.0.1, which HTTP links may now reach; its address. */
    public String serve(String path, byte[] body) throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.start();
            setting("enableHttp", true);
            setting("allowPrivateNetworkHosts", true);
        }
        http.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** A served path under a host of the test domain, which the engine's test hook sends to this machine for any requester. */
    public String testHostUrl(String path) {
        return "http://tones.test:" + http.getAddress().getPort() + path;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** The list's size once nothing came for half a second. */
    public static int settled(List<?> got) throws InterruptedException {
        int size;
        do {
            size = got.size();
            Thread.sleep(500);
        } while (size != got.size());
        return size;
    }

    /** A 48 kHz stereo 16-bit WAV of a sine. */
    public static byte[] sine(int hz, int seconds) {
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
        if (http != null) http.stop(0);
    }
}
