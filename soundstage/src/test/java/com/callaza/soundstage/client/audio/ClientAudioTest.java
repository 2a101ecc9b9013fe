/*
 * Launches a client and a server, checks that the engine's capabilities switch to HRTF once
 * directional audio is set and the sound manager reloaded, then links a receiver to one MAIN
 * speaker and streams two seconds of an Opus-encoded 440 Hz tone to the player in real time. It
 * then unlinks the speaker and waits for the client's receiver to drop its voices. After the
 * launcher stops, it reads the longest recorded live-stream WAV and measures, in 10 ms blocks, how
 * long the tone sounded and at what frequency. The JUnit method only hands main to the launcher.
 */
package com.callaza.soundstage.client.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.audio.SpeakerSettingsTold;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.core.link.MemberTable;
import com.callaza.soundstage.engine.EngineCaps;
import com.callaza.soundstage.network.AudioPacket;
import com.callaza.soundstage.registry.ModBlocks;

import dev.calbevel.armalib.audio.opus.OpusCodec;
import dev.calbevel.armalib.platform.network.Network;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import launch.Launcher;
import launch.MixinClassLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A receiver's Opus frames are decoded, buffered and played by its linked speaker's stream on the client; the
 * engine mixes through an HRTF once directional audio is turned on, and not before; once its last speaker is unlinked
 * the receiver voices none.
 */
public class ClientAudioTest {

    @Test
    void aReceiversToneIsPlayedByItsSpeaker(@TempDir Path dir) throws Throwable {
        // The temp directory is the only argument; main reads it back as args[0].
        MixinClassLoader.launch(ClientAudioTest.class.getName(), new String[] {dir.toString()});
    }

    /** Runs inside the launcher's class loader, where the mods' mixins apply. */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        // The launcher's log is written to an in-memory stream that is never read.
        Launcher launcher = Launcher.start(dir, new PrintStream(new ByteArrayOutputStream()));
        try {
            // caps() stays null until the engine has reported, so the first non-null value is the
            // baseline with HRTF off.
            Played.await(() -> SpeakerFormat.caps() != null);
            EngineCaps off = SpeakerFormat.caps();
            assertFalse(off.hrtf());
            launcher.client().options.directionalAudio().set(true);
            launcher.client().getSoundManager().reload();
            // The wait compares by reference: the reload is expected to publish a new caps object
            // rather than change the old one.
            Played.await(() -> SpeakerFormat.caps() != off);
            assertTrue(SpeakerFormat.caps().hrtf());

            MinecraftServer server = launcher.server();
            ServerPlayer player = launcher.player();
            BlockPos receiverPos = new BlockPos(3, 64, 0);
            BlockPos speakerPos = new BlockPos(3, 64, 3);
            // Placing and linking run on the server thread through submit, and the member snapshot
            // is taken there too; its revision tags every packet sent below.
            MemberTable.Snapshot members = server.submit(() -> {
                ServerLevel level = server.overworld();
                level.setBlock(receiverPos, ModBlocks.RECEIVER_BLOCK.get().defaultBlockState(), 3);
                level.setBlock(speakerPos, ModBlocks.speaker(SpeakerKind.MAIN).get().defaultBlockState(), 3);
                ReceiverBlockEntity receiver = (ReceiverBlockEntity) level.getBlockEntity(receiverPos);
                receiver.linkSpeaker(speakerPos);
                ((SpeakerBlockEntity) level.getBlockEntity(speakerPos)).setReceiverPos(receiverPos);
                return receiver.members().snapshot();
            }).get(10, TimeUnit.SECONDS);
            new SpeakerSettingsTold().tell(receiverPos, members, 50, 0, 1000, Set.of(player));
            // two seconds of a 440 Hz tone, a frame each 20 ms, sent as the server's encoder thread sends them
            try (OpusCodec.Encoder encoder = new OpusCodec.Encoder()) {
                long start = System.nanoTime();
                for (int sequence = 0; sequence < 100; sequence++) {
                    // Interleaved stereo: i / 2 is the sample index, so i = 0 and i = 1 carry the
                    // same value on left and right.
                    short[] pcm = new short[OpusCodec.FRAME_SIZE * 2];
                    for (int i = 0; i < pcm.length; i++) {
                        // The phase counts from sequence * FRAME_SIZE, so the sine runs on across
                        // frame boundaries without a jump; an amplitude of 12000 is about 0.37 of
                        // full scale.
                        pcm[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * (sequence * OpusCodec.FRAME_SIZE + i / 2) / 48000.0));
                    }
                    Network.sendToPlayer(player, new AudioPacket(receiverPos, members.revision(), sequence, encoder.encode(pcm),
                            false, sequence * 20L, null, AudioPacket.Stream.SERVER, null, 80));
                    // Each wake-up is timed from start rather than from the previous frame, so
                    // encode and send time does not pile up. Sequence 4 wakes 100 ms after start,
                    // and a late frame sleeps 0.
                    Thread.sleep(Math.max(0, (start + (sequence + 1) * 20_000_000L - System.nanoTime()) / 1_000_000L));
                }
                // the last speaker is unlinked: once the client holds the empty declaration, the receiver voices none
                Played.await(() -> AudioDecoder.getReceiver(receiverPos) != null
                        && !AudioDecoder.getReceiver(receiverPos).voices.ordered().isEmpty());
                // The client object is captured before the unlink, so the later waits watch this
                // same receiver.
                ClientAudioReceiver held = AudioDecoder.getReceiver(receiverPos);
                MemberTable.Snapshot none = server.submit(() -> {
                    ReceiverBlockEntity receiver = (ReceiverBlockEntity) server.overworld().getBlockEntity(receiverPos);
                    receiver.unlinkSpeaker(speakerPos);
                    return receiver.members().snapshot();
                }).get(10, TimeUnit.SECONDS);
                // A silent frame, with sequence 100 and timestamp 2000 ms following the tone,
                // carries the new revision to the client.
                Network.sendToPlayer(player, new AudioPacket(receiverPos, none.revision(), 100,
                        encoder.encode(new short[OpusCodec.FRAME_SIZE * 2]), false, 2000L, null, AudioPacket.Stream.SERVER, null, 80));
                // The empty settings are sent only after the client wants the new revision.
                Played.await(() -> held.wantedRevision == none.revision());
                new SpeakerSettingsTold().tell(receiverPos, none, 50, 0, 1000, Set.of(player));
                Played.await(() -> held.voices.ordered().isEmpty());
            }
            // Gives the client half a second to finish playing before the launcher stops.
            Thread.sleep(500);
        } finally {
            launcher.stop();
        }
        Path wav;
        try (Stream<Path> files = Files.list(dir.resolve("sounds"))) {
            // Picks the largest file with the prefix; orElseThrow fails the test when none was
            // written.
            wav = files.filter(f -> f.getFileName().toString().startsWith("soundstage_live_stream"))
                    .max(Comparator.comparingLong(f -> f.toFile().length())).orElseThrow();
        }
        // The offsets follow the canonical 44-byte WAV header: 20 is the format (3 means IEEE
        // float), 22 the channel count, 34 the bits per sample, and the data starts at 44.
        ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, pcm.getShort(22), "mono");
        boolean floats = pcm.getShort(20) == 3;
        int samples = (pcm.limit() - 44) / (pcm.getShort(34) / 8);
        // in 10 ms blocks: those that sound (a jitter gap is padded with silence) hold the tone's crossings
        int sounding = 0, crossings = 0;
        // 480 samples are 10 ms at 48 kHz. The rate is assumed, not read from the header, and a
        // trailing partial block is dropped.
        for (int block = 0; block + 480 <= samples; block += 480) {
            double energy = 0;
            int crossed = 0;
            float last = 0;
            for (int i = block; i < block + 480; i++) {
                float v = floats ? pcm.getFloat(44 + i * 4) : pcm.getShort(44 + i * 2) / 32768f;
                if (i > block && (v < 0) != (last < 0)) crossed++;
                energy += v * v;
                last = v;
            }
            // An RMS above 0.1 counts as sounding; the tone's own RMS is about 0.26, so silence
            // padding and near-silent blocks are left out.
            if (Math.sqrt(energy / 480) > 0.1) {
                sounding++;
                crossings += crossed;
            }
        }
        assertTrue(sounding >= 100, "a second or more of the tone was played: " + sounding * 10 + " ms");
        // Two crossings make one cycle. For example, 150 sounding blocks (1.5 s) with 1320
        // crossings give 660 / 1.5 = 440 Hz, with 10 Hz allowed.
        assertEquals(440, crossings / 2.0 / (sounding * 0.01), 10, "440 Hz");
    }
}
