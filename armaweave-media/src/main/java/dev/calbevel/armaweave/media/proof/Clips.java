/*
 * Builds the clip library by reading a text manifest from the class path, turning each usable line
 * into a Clip and loading that clip's .amv bundle by name. all drives the work: it splits the
 * manifest into whitespace-separated fields and sends video lines to video and every other line to
 * audio. Both of those call stream, which decodes the bundle it gets through bytes. Everything is
 * read fresh on each call with no caching, and any missing resource surfaces as
 * UncheckedIOException.
 */
package dev.calbevel.armaweave.media.proof;

import dev.calbevel.armaweave.media.Codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the bundled clip library from the module jar.
 *
 * <p>The clips are read from the module resources — a manifest plus one little-endian .amv
 * bundle per stream ([4-byte header][u32 desc-len][desc][u32 packet-count][per packet:
 * [u32 len][bytes]]).</p>
 */
public final class Clips {

    /**
     * The leading slash makes getResourceAsStream resolve from the class-path root rather than
     * from this class's package.
     */
    private static final String BASE = "/armaweave/media/clips/";

    private Clips() {}

    /**
     * Loads every clip the module bundles, in manifest order.
     *
     * @return the clip library
     * @throws UncheckedIOException when a bundled resource is missing or unreadable
     * @see #text(String)
     * @see #bytes(String)
     */
    public static List<Clip> all() {
        // Splitting on newline alone leaves any carriage return at the end of a line; the trim
        // below removes it, along with other leading and trailing whitespace.
        String[] lines = text("manifest.txt").split("\n");
        List<Clip> clips = new ArrayList<>();
        for (String line : lines) {
            String[] f = line.trim().split("\\s+");
            // Lines with fewer than three fields, blank ones included, are skipped; any other line
            // must carry the full field count for its kind, or the parsing below throws.
            if (f.length < 3) continue;
            // Only an exact video tag goes to video; any other first field, not just audio, is
            // parsed as an audio line.
            clips.add(f[0].equals("video") ? video(f) : audio(f));
        }
        return clips;
    }

    /**
     * Needs at least seven fields, and f[6] is parsed as hex, so a trailing field 1a2b gives crc
     * 0x1a2b; the speed flag comes from a -speed suffix on the name, not from a field.
     */
    private static Clip video(String[] f) {
        // video <name> <codec> <bit-depth> <width> <height> <crc-hex>
        Stream s = stream(f[1]);
        return Clip.builder()
            .name(f[1])
            .codec(Codec.valueOf(f[2]))
            .bitDepth(Integer.parseInt(f[3]))
            .width(Integer.parseInt(f[4]))
            .height(Integer.parseInt(f[5]))
            .speed(f[1].endsWith("-speed"))
            .crc(Long.parseLong(f[6], 16))
            .description(s.description).packets(s.packets)
            .build();
    }

    private static Clip audio(String[] f) {
        // audio <name> <codec> <sample-rate> <channels> <frames> <per-channel rms...>
        Stream s = stream(f[1]);
        // Every field after the sixth is one channel's RMS, so a line with eight fields gives a
        // two-entry array; nothing checks that count against the channels field.
        int[] rms = new int[f.length - 6];
        for (int i = 0; i < rms.length; i++) rms[i] = Integer.parseInt(f[6 + i]);
        return Clip.builder()
            .name(f[1])
            .codec(Codec.valueOf(f[2]))
            .sampleRate(Integer.parseInt(f[3]))
            .channels(Integer.parseInt(f[4]))
            .frames(Integer.parseInt(f[5]))
            .rms(rms)
            .description(s.description).packets(s.packets)
            .build();
    }

    /**
     * One parsed .amv bundle: the codec description payload and the packets.
     *
     * @param description the description block (null when empty)
     * @param packets     the packet payloads, in bundle order
     */
    private record Stream(byte[] description, List<byte[]> packets) {}

    /**
     * Reads and parses one .amv bundle via {@link #bytes(String)}.
     *
     * @param name the clip name (no extension)
     * @return the parsed description and packet list
     * @throws java.nio.BufferUnderflowException when the bundle is truncated
     */
    private static Stream stream(String name) {
        // The whole bundle is read into memory before parsing, and little-endian order applies to
        // every length and count read below.
        ByteBuffer b = ByteBuffer.wrap(bytes(name + ".amv")).order(ByteOrder.LITTLE_ENDIAN);
        b.position(4);                                 // skip the 4-byte header
        // A declared length longer than the remaining bytes makes get throw
        // BufferUnderflowException rather than return a short array.
        byte[] description = new byte[b.getInt()];
        b.get(description);
        int count = b.getInt();
        List<byte[]> packets = new ArrayList<>(count);
        // Counts down from the declared packet count, so a count of zero yields an empty list and
        // the packets keep bundle order.
        for (int n = count; n > 0; n--) {
            byte[] p = new byte[b.getInt()];
            b.get(p);
            packets.add(p);
        }
        // An empty description block is stored as null, so callers test for null rather than for
        // zero length.
        return new Stream(description.length == 0 ? null : description, packets);
    }

    /**
     * Reads a bundled resource as ASCII text.
     *
     * @param file the resource name under {@value #BASE}
     * @return the resource contents
     * @throws UncheckedIOException when the resource is missing or unreadable
     * @see #bytes(String)
     */
    private static String text(String file) {
        // Decoding as US-ASCII replaces any byte outside that range with a replacement character
        // instead of throwing.
        return new String(bytes(file), StandardCharsets.US_ASCII);
    }

    /**
     * Reads a bundled resource's raw bytes.
     *
     * @param file the resource name under {@value #BASE}
     * @return the resource contents
     * @throws UncheckedIOException when the resource is missing or unreadable
     */
    private static byte[] bytes(String file) {
        // try-with-resources closes the stream afterwards and accepts the null that
        // getResourceAsStream returns for a missing resource, skipping the close in that case.
        try (InputStream in = Clips.class.getResourceAsStream(BASE + file)) {
            // Turning a missing resource into an IOException sends it through the same catch, so
            // callers see it wrapped exactly like a read failure.
            if (in == null) throw new IOException("the module jar has no " + BASE + file);
            return in.readAllBytes();
        } catch (IOException missing) {
            throw new UncheckedIOException(missing);
        }
    }
}
