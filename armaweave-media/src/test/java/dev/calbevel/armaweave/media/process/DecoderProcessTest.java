package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.codec.Decoders;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The decoder child process as the library starts it: the jar the build packs (checked against its pin), the
 * bootstrap, the hello with the providers the child could create, and a clean stop. Without the product's own
 * native libraries no provider decodes a compressed codec, and the child says why.
 */
class DecoderProcessTest {

    @Test
    void startsReportsItsProvidersAndStops(@TempDir Path dir) throws Exception {
        DecoderProcess process = new DecoderProcess(DecoderProcess.Config.of(dir.resolve("natives"), dir.resolve("logs"))
                .withTimeouts(Duration.ofSeconds(15), Duration.ofSeconds(30)).withSwitches(Set.of("ffmpeg-pack"), Set.of()));
        long pid;
        try {
            Decoders decoders = Decoders.of(process);
            assertEquals(DecoderProcess.State.READY, process.status().state());
            pid = process.status().pid();
            assertTrue(decoders.providers().stream().map(DecoderProvider::id).toList().containsAll(List.of("bundled", "ffmpeg-pack")));

            // Opus would need the bundled library: no provider offers it.
            assertThrows(MediaException.class, () -> decoders.openAudio(AudioDecoderConfig.builder()
                    .codec(Codec.OPUS).codecString("opus").sampleRate(48000).channels(2).build()));
            // The switched-on FFmpeg pack offers AAC, but the child finds no pack installed and says why.
            MediaException e = assertThrows(MediaException.class, () -> decoders.openAudio(AudioDecoderConfig.builder()
                    .codec(Codec.AAC).codecString("mp4a.40.2").description(new byte[] {0x15, (byte) 0x88}).sampleRate(8000).channels(1).build()));
            assertTrue(e.getMessage().contains("ffmpeg-pack"), e.getMessage());
        } finally {
            process.close();
        }
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false), "the child stopped");
        assertTrue(Files.readString(dir.resolve("logs/decoder-process.log")).contains("bundled decoders"));
    }

    @Test
    void aCachedJarThatDiffersFromThePinIsReplaced(@TempDir Path dir) throws Exception {
        Path jar = ProcessJar.extract(dir);
        byte[] good = Files.readAllBytes(jar);
        Files.write(jar, new byte[] {'P', 'K', 3, 4});
        assertEquals(jar, ProcessJar.extract(dir));
        assertArrayEquals(good, Files.readAllBytes(jar));
        assertEquals(ProcessJarPin.SHA256, ProcessJar.sha256(good));
    }
}
