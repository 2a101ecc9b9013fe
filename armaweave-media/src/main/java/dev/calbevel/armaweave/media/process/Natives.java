/*
 * Makes sure the native libraries pinned for the running platform are in a folder with their
 * pinned SHA-256 digests. Files already matching are left untouched. The rest are found through a
 * text index of offsets into one brotli stream. That stream is read forward once, skipping gaps
 * between the wanted slices. Each slice is written to a temp file, hashed as it streams, and moved
 * into place only if its digest matches.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.brotli.Brotli;
import dev.calbevel.armaweave.media.wire.NativePins;
import dev.calbevel.armaweave.media.wire.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/// Unpacks the module's native libraries into a folder, each checked against its pinned
/// SHA-256. The libraries travel as one brotli-compressed resource, natives.br, beside an
/// index, natives.index, inside the module jar.
final class Natives {

    /// Where the packed file and its index lie inside the module jar.
    private static final String DIR = "/armaweave/media/natives/";

    private Natives() {
    }

    /// Extracts the pinned libraries of this platform into the folder; nothing on a platform
    /// without a key, or from a module jar built without the native libraries (the process then
    /// offers only the providers whose libraries load).
    static void extract(Path folder) throws IOException {
        String key = Platform.key();
        if (key != null && Natives.class.getResource(DIR + "natives.index") != null) {
            // Supplies the real pins and the jar's resources; the four-argument form takes both as
            // parameters so other sources can be used.
            extract(folder, key, NativePins.LIBRARIES, Natives::resource);
        }
    }

    /// Opens a packed resource by name.
    interface Packed {

        InputStream open(String name) throws IOException;
    }

    /// Extracts every pinned library of the platform whose file in the folder misses its pin.
    /// A file already standing with the pinned digest is left as it is; the rest are located
    /// through the index and unpacked in pack order.
    static void extract(Path folder, String key, String[][] pins, Packed packed) throws IOException {
        List<String[]> stale = new ArrayList<>();
        for (String[] pin : pins) {
            // A pin is read as {platform key, ?, name in the pack, hex digest}, and only the
            // current platform's pins are considered.
            if (!pin[0].equals(key)) {
                continue;
            }
            Path target = folder.resolve(Platform.extractedName(pin));
            boolean fine = Files.isRegularFile(target)
                    && pin[3].equals(ProcessJar.sha256(Files.readAllBytes(target)));
            if (!fine) {
                stale.add(pin);
            }
        }
        // When every file already matches, neither the index nor the packed stream is opened.
        if (stale.isEmpty()) {
            return;
        }
        Map<String, long[]> index = new HashMap<>();
        try (InputStream in = packed.open("natives.index")) {
            index(in.readAllBytes(), index);
        }
        List<Slice> wanted = new ArrayList<>();
        for (String[] pin : stale) {
            // Index entries are keyed "platform/name", as the index lines spell them.
            long[] at = index.get(key + "/" + pin[2]);
            if (at == null) {
                throw new IOException("the module jar packs no " + pin[2] + " for " + key);
            }
            wanted.add(new Slice(pin, at[0], at[1]));
        }
        // the stream only reads forward: slices are taken in pack order and every gap skipped
        wanted.sort((a, b) -> Long.compare(a.offset, b.offset));
        var buf = new byte[1 << 16];
        try (var in = Brotli.decoding(packed.open("natives.br"))) {
            long at = 0;
            for (var w : wanted) {
                // unpack can return fewer bytes than asked, so skipping loops until the gap is
                // used up. With slices at 0 (length 100) and 300 (length 50), 200 bytes are
                // skipped between them.
                for (long skip = w.offset - at; skip > 0; ) {
                    skip -= unpack(in, buf, (int) Math.min(skip, buf.length));
                }
                write(folder, w.pin, in, w.length, buf);
                // Records where the stream now stands, which the next slice's gap is measured
                // from.
                at = w.offset + w.length;
            }
        }
    }

    private static final class Slice {
        final String[] pin;
        final long offset;
        final long length;

        Slice(String[] pin, long offset, long length) {
            this.pin = pin;
            this.offset = offset;
            this.length = length;
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = Natives.class.getResourceAsStream(DIR + name);
        if (in == null) {
            throw new IOException("the module jar has no " + DIR + name);
        }
        return in;
    }

    /// Parses the index -- one "offset length platform/name" line per slice, laid back to back
    /// with no gap -- into the map and returns the total unpacked length. A gap, an overlap or
    /// a length past the largest array is an error.
    static long index(byte[] text, Map<String, long[]> into) throws IOException {
        String s = new String(text, StandardCharsets.UTF_8);
        long at = 0;
        // Empty lines are skipped, and a last line without a newline is still read.
        for (int start = 0; start < s.length(); ) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            if (end != start) {
                String line = s.substring(start, end);
                int a = line.indexOf(' ');
                // The name is everything after the second space, so it may itself contain spaces.
                int b = a < 0 ? -1 : line.indexOf(' ', a + 1);
                if (b < 0) {
                    throw new IOException("natives.index has a malformed line: " + line);
                }
                long offset;
                long length;
                try {
                    offset = Long.parseLong(line.substring(0, a));
                    length = Long.parseLong(line.substring(a + 1, b));
                } catch (NumberFormatException e) {
                    throw new IOException("natives.index has a malformed line: " + line, e);
                }
                // Each offset must equal the sum of the lengths before it: "0 100 p/a" then "100
                // 40 p/b" returns 140, while "120 40 p/b" as the second line is rejected. The
                // running end may not pass Integer.MAX_VALUE - 8.
                if (offset != at || length < 0 || length > Integer.MAX_VALUE - 8 - at) {
                    throw new IOException("natives.index has a gap, an overlap or a length past an array at " + line);
                }
                // A repeated name replaces the earlier entry.
                into.put(line.substring(b + 1), new long[] {offset, length});
                at += length;
            }
            start = end + 1;
        }
        return at;
    }

    /// Reads up to n bytes of the unpacked stream into buf and returns how many; a stream that
    /// fails or ends early is an unpacking error.
    private static int unpack(InputStream in, byte[] buf, int n) throws IOException {
        int got;
        try {
            got = in.read(buf, 0, n);
        } catch (IOException e) {
            throw new IOException("the packed natives cannot be unpacked: " + e.getMessage(), e);
        }
        // A read of -1 means the stream ended before the index said it would, which counts as an
        // unpacking error rather than a short file.
        if (got < 0) {
            throw new IOException("the packed natives cannot be unpacked: they end before their index does");
        }
        return got;
    }

    /// Streams one slice through the digest into a temp file and, if it matches its pin, moves
    /// it over the library's file.
    private static void write(Path folder, String[] pin, InputStream in, long length, byte[] buf) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("every Java runtime has SHA-256", e);
        }
        // The temp file is in the target folder, so the final move stays within one file system
        // and can be atomic.
        var tmp = Files.createTempFile(folder, "awm-lib", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(tmp)) {
                for (long left = length; left > 0; ) {
                    int n = unpack(in, buf, (int) Math.min(left, buf.length));
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
            // The digest is compared as an exact string with HexFormat's lowercase output, and a
            // mismatch is thrown before the library's file is touched.
            if (!pin[3].equals(HexFormat.of().formatHex(md.digest()))) {
                throw new IOException("the packed " + pin[2] + " does not match its pin");
            }
            var target = folder.resolve(Platform.extractedName(pin));
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                // a failed move is fine if the file already standing carries the pinned digest
                boolean sibling = Files.isRegularFile(target)
                        && pin[3].equals(ProcessJar.sha256(Files.readAllBytes(target)));
                if (!sibling) {
                    throw e;
                }
            }
        } finally {
            // Runs whether the move succeeded or not, so no temp file is left behind; after a
            // successful move there is nothing left to delete.
            Files.deleteIfExists(tmp);
        }
    }
}
