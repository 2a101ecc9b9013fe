/*
 * Checks the engine's own container readers on the test data files: Probe.read gives the tracks
 * and their fields, and a Demuxer from open is read row by row through chunks. Each test reads the
 * info first, then opens a demuxer over the same bytes. The mp4 and webm tests add hand-built byte
 * cases. The TS tests also seek, and splice raw 188-byte packets to repeat or drop one.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.EncodedChunk;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Probing and demuxing the containers the engine reads itself, on one-second files made by ffmpeg (src/test/data). */
class ContainersTest {

    private static byte[] file(String name) throws IOException {
        return Files.readAllBytes(Path.of("armaweave-media/src/test/data", name));
    }

    /** Opens with indexing on and waits until every unit is indexed. */
    private static Demuxer open(byte[] bytes) throws Exception {
        Demuxer d = Probe.open(new ByteSource.Memory(bytes), () -> 0L, ContainerReader.NONE);
        // Indexing finishes asynchronously, so this polls every 10 ms for at most 500 rounds,
        // about five seconds, and the assert then fails instead of hanging.
        for (int i = 0; i < 500 && !d.complete(); i++) Thread.sleep(10);
        assertTrue(d.complete(), "indexing finished");
        return d;
    }

    private static List<EncodedChunk> chunks(Demuxer d, MediaTrack t) {
        List<EncodedChunk> out = new ArrayList<>();
        // Starts at t.first() rather than 0, because after a seek the first kept row can be later.
        for (int i = t.first(); i < t.count; i++) out.add(d.chunk(t, i));
        return out;
    }

    /**
     * Passes anything from 0.85 s to 1.15 s.
     */
    private static void oneSecond(MediaInfo info) {
        assertTrue(Math.abs(info.durationNanos() - 1_000_000_000L) < 150_000_000L, "duration " + info.durationNanos());
    }

    @Test
    void wavGivesItsPcm() throws Exception {
        byte[] wav = file("a.wav");
        MediaInfo info = Probe.read(wav);
        MediaTrack a = info.firstAudio();
        assertEquals(Codec.PCM, a.codecId);
        assertEquals(8000, a.sampleRate);
        assertEquals(1, a.channels);
        try (Demuxer d = open(wav)) {
            int bytes = 0;
            for (EncodedChunk c : chunks(d, d.audio)) bytes += c.data().length;
            // 8000 Hz times 2 bytes per sample times 0.5 s is 8000 bytes.
            assertEquals(8000, bytes, "half a second of 16-bit mono");
        }
    }

    @Test
    void mp4GivesAvcAndAac() throws Exception {
        byte[] mp4 = file("a.mp4");
        MediaInfo info = Probe.read(mp4);
        oneSecond(info);
        assertTrue(info.firstVideo().codec.startsWith("avc1."));
        assertEquals(32, info.firstVideo().width);
        assertEquals(Codec.AAC, info.firstAudio().codecId);
        try (Demuxer d = open(mp4)) {
            List<EncodedChunk> video = chunks(d, d.video);
            assertEquals(10, video.size());
            assertTrue(video.get(0).key() && video.get(5).key() && !video.get(1).key());
            // length-prefixed samples go out as Annex B, parameter sets first on a key frame
            byte[] first = video.get(0).data();
            // A four-byte start code, then 0x67, the header byte of a sequence parameter set, so
            // the SPS comes first.
            assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67}, java.util.Arrays.copyOf(first, 5));
        }
        // the same moov, the last box, with its size in the 64-bit largesize form
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(mp4);
        // Walks the top-level boxes by their 32-bit sizes until the type reads moov.
        int moov = 0;
        while (in.getInt(moov + 4) != 0x6d6f6f76) moov += in.getInt(moov);
        // Because moov is last, mp4.length - moov is its old size. The new header is size 1, the
        // type, then a 64-bit size 8 bytes larger. The body is copied on from moov + 8.
        byte[] large = java.nio.ByteBuffer.allocate(mp4.length + 8).put(mp4, 0, moov).putInt(1).putInt(0x6d6f6f76)
                .putLong(mp4.length + 8 - moov).put(mp4, moov + 8, mp4.length - moov - 8).array();
        assertEquals(info.tracks().size(), Probe.read(large).tracks().size());
    }

    @Test
    void webmGivesVp8AndOpus() throws Exception {
        MediaInfo info = Probe.read(file("a.webm"));
        oneSecond(info);
        assertEquals(Codec.VP8, info.firstVideo().codecId);
        assertEquals(Codec.OPUS, info.firstAudio().codecId);
        try (Demuxer d = open(file("a.webm"))) {
            assertEquals(10, chunks(d, d.video).size());
            assertTrue(d.chunk(d.video, 0).key());
        }
        // an EBML-laced block of one frame has no lace sizes: the frame is the rest of the block
        Matroska.Block one = Matroska.block(new byte[] {(byte) 0x81, 0, 0, 0x06, 0, 1, 2, 3}, 8);
        // Track 0x81, a zero timecode, flags 0x06 for EBML lacing, a lace count of 0 meaning one
        // frame, then three data bytes. So the frame starts at 5 and is 3 long.
        assertArrayEquals(new int[] {5, 3}, new int[] {one.offsets()[0], one.sizes()[0]});
    }

    @Test
    void oggGivesVorbis() throws Exception {
        MediaInfo info = Probe.read(file("a.ogg"));
        oneSecond(info);
        assertEquals(Codec.VORBIS, info.firstAudio().codecId);
        assertEquals(8000, info.firstAudio().sampleRate);
        try (Demuxer d = open(file("a.ogg"))) {
            assertFalse(chunks(d, d.audio).isEmpty());
        }
    }

    @Test
    void tsGivesAvcAndAdtsAacAndSeeksToKeyFrames() throws Exception {
        byte[] ts = file("a.ts");
        MediaInfo info = Probe.read(ts);
        assertEquals("mpegts", info.container());
        oneSecond(info);
        MediaTrack v = info.firstVideo(), a = info.firstAudio();
        assertEquals("avc1.42C00A", v.codec, "profile, constraints and level from the SPS");
        assertEquals("mp4a.40.2", a.codec);
        assertEquals(8000, a.sampleRate);
        assertEquals(1, a.channels);
        try (Demuxer d = open(ts)) {
            List<EncodedChunk> video = chunks(d, d.video);
            assertEquals(10, video.size());
            assertTrue(video.get(0).key() && video.get(5).key() && !video.get(1).key());
            assertEquals(100_000_000L, video.get(1).ptsNanos() - video.get(0).ptsNanos());
            // ADTS headers are stripped: the units are raw AAC frames of 1024 samples at 8 kHz
            List<EncodedChunk> audio = chunks(d, d.audio);
            assertTrue(audio.size() >= 7, "audio frames " + audio.size());
            // 1024 samples at 8000 Hz is 0.128 s, checked to within 1 ms. About 7.8 such frames
            // fit in the second, hence the check for at least 7.
            assertEquals(128_000_000L, audio.get(0).durationNanos(), 1_000_000L);
            // An ADTS header begins with the 0xFF sync byte, so a leading 0xFF would mean the
            // header was kept.
            assertNotEquals((byte) 0xff, audio.get(0).data()[0]);

            // between the key frames at rows 0 and 5, a seek lands on the one before
            long landed = d.seek(video.get(7).ptsNanos());
            // Row 7 lies after key row 5, so the seek lands on row 5's time.
            assertEquals(video.get(5).ptsNanos(), landed);
            // Waits until indexing is complete with at least one video row, then checks that the
            // first row is the key frame the seek landed on.
            for (int i = 0; i < 500 && !(d.complete() && d.video.count > 0); i++) Thread.sleep(10);
            assertTrue(d.video.keyAt(d.video.first()));
            assertEquals(landed, d.video.ptsNanos(d.video.first()));
        }
    }

    @Test
    void tsSkipsARepeatedPacketAndDropsTheUnitALostPacketCut() throws Exception {
        byte[] ts = file("a.ts");
        int pid;
        try (Demuxer d = open(ts)) {
            pid = d.video.id;
        }
        // The second packet of the first picture after the first that spans more than two packets.
        int at = -1;
        // The PID is the low 5 bits of byte 1 plus byte 2. The 0x40 bit of byte 1 marks a packet
        // that starts a picture and resets seen to 1.
        for (int p = 0, seen = 0, pictures = 0; p + 188 <= ts.length && at < 0; p += 188) {
            if (((ts[p + 1] & 0x1f) << 8 | (ts[p + 2] & 0xff)) != pid) continue;
            if ((ts[p + 1] & 0x40) != 0) pictures++;
            seen = (ts[p + 1] & 0x40) != 0 ? 1 : seen + 1;
            // At the third packet of a later picture, the packet before it, its second, is chosen.
            if (seen == 3 && pictures > 1) at = p - 188;
        }
        assertTrue(at > 0);
        // Copies up to and including packet at, then everything from at again, so that packet
        // appears twice in a row.
        byte[] repeated = new byte[ts.length + 188];
        System.arraycopy(ts, 0, repeated, 0, at + 188);
        System.arraycopy(ts, at, repeated, at + 188, ts.length - at);
        try (Demuxer d = open(repeated)) {
            assertEquals(10, d.video.count, "a repeated packet is read once");
        }
        // Copies what lies before and after packet at, leaving it out.
        byte[] lost = new byte[ts.length - 188];
        System.arraycopy(ts, 0, lost, 0, at);
        System.arraycopy(ts, at + 188, lost, at, ts.length - at - 188);
        try (Demuxer d = open(lost)) {
            assertEquals(9, d.video.count, "the picture a lost packet cut is dropped");
        }
    }
}
