/*
 * Sends a bounded word list from client to server and an answer back through codecs built by
 * Payload.of, then checks that decoding refuses a forged count. The server handler replies to the
 * sender with its name and the number of words it received, and the client handler completes a
 * future the test waits on.
 */
package dev.calbevel.armalib.platform.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.calbevel.armalib.core.network.HandlerThread;
import dev.calbevel.armalib.platform.client.ClientNetwork;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkTest {

    /** A list of words, at most four, as a payload in either direction. */
    record Words(Type<Words> kind, List<String> words) implements CustomPacketPayload {
        static final int MAX = 4;

        /**
         * At most MAX words of at most 32 characters each are written; the round trip below shows
         * six words arriving as four.
         */
        void write(FriendlyByteBuf buf) {
            Bounded.writeList(buf, words, MAX, (b, w) -> b.writeUtf(w, 32));
        }

        @Override
        public Type<Words> type() {
            return kind;
        }
    }

    /**
     * The decoder names ASK inside its own initializer; this works because the lambda runs only at
     * decode time, after ASK has been assigned.
     */
    static final Payload<FriendlyByteBuf, Words> ASK = Payload.of("armalib_test", "ask", Words::write,
            buf -> new Words(NetworkTest.ASK.type(), Bounded.readList(buf, Words.MAX, "words", b -> b.readUtf(32))));
    static final Payload<FriendlyByteBuf, Words> ANSWER = Payload.of("armalib_test", "answer", Words::write,
            buf -> new Words(NetworkTest.ANSWER.type(), Bounded.readList(buf, Words.MAX, "words", b -> b.readUtf(32))));

    @Test
    void payloadsCrossFromClientToServerAndBackThroughTheirCodecs(@TempDir Path dir) throws Exception {
        Network.playToServer(ASK.type(), ASK.codec(), HandlerThread.MAIN,
                (payload, context) -> Network.sendToPlayer(context.player(),
                        new Words(ANSWER.type(), List.of(context.player().getScoreboardName(), String.valueOf(payload.words().size())))));
        Network.playToClient(ANSWER.type(), ANSWER.codec(), HandlerThread.MAIN);
        CompletableFuture<List<String>> answered = new CompletableFuture<>();
        ClientNetwork.handle(ANSWER.type(), (payload, context) -> answered.complete(payload.words()));

        MinecraftServer server = new MinecraftServer(dir);
        server.start();
        Minecraft client = new Minecraft(dir);
        client.start(() -> {});
        try {
            ServerPlayer player = server.join(UUID.randomUUID(), "Alex", 0);
            client.join(server, player);
            // Sending is done on the client's own thread through execute rather than from the test
            // thread.
            client.execute(() -> ClientNetwork.sendToServer(new Words(ASK.type(), List.of("a", "b", "c", "d", "e", "f"))));
            assertEquals(List.of("Alex", "4"), answered.get(10, TimeUnit.SECONDS), "the list was cut to its bound on the way");
        } finally {
            client.stop();
            server.halt(true);
        }

        FriendlyByteBuf forged = new FriendlyByteBuf(Unpooled.buffer());
        // Only a count of five is written, one past MAX, with no words behind it, so readList
        // throws on the count before reading any element.
        forged.writeVarInt(Words.MAX + 1);
        assertThrows(DecoderException.class, () -> ASK.codec().decode(forged), "a count past the bound is refused");
    }
}
