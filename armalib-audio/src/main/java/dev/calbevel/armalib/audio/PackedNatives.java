/*
 * Unpacks the platform's native libraries from one packed resource, guided by a text index. The
 * index's first non-blank line is the total decoded size, and each later line holds a path, an
 * offset, a length and a SHA-256 hex digest separated by single spaces. unpack parses the index
 * and picks the entries under the system's folder. It decodes the whole stream once with
 * Brotli.decode, then slices and checks every entry before writing any file.
 */
package dev.calbevel.armalib.audio;

import dev.calbevel.armaweave.brotli.Brotli;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PackedNatives {

    static final String STREAM = "/armalib-natives/natives.br";

    static final String INDEX = "/armalib-natives/index.txt";

    /**
     * offset and length locate a file in the decoded data, not in the compressed resource.
     */
    record Entry(String path, int offset, int length, String sha256) {
    }

    record Index(int size, List<Entry> entries) {
        /**
         * Matching on system plus a slash keeps a system name from matching a longer one that
         * merely shares its prefix.
         */
        List<Entry> forSystem(String system) {
            return entries.stream().filter(e -> e.path().startsWith(system + "/")).toList();
        }
    }

    private PackedNatives() {
    }

    static Index parse(String text) {
        List<String> lines = text.lines().filter(line -> !line.isBlank()).toList();

        if (lines.isEmpty()) {
            throw new IllegalArgumentException("the natives index is empty");
        }

        List<Entry> entries = new ArrayList<>();
        // The first line is skipped because it is the size, parsed at the end. A non-numeric field
        // throws NumberFormatException, which callers catch as a RuntimeException.
        for (String line : lines.subList(1, lines.size())) {
            String[] fields = line.split(" ");

            if (fields.length != 4) {
                throw new IllegalArgumentException("bad natives index line: " + line);
            }

            entries.add(new Entry(fields[0], Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), fields[3]));
        }

        return new Index(Integer.parseInt(lines.get(0).trim()), entries);
    }

    static int unpack(String index, byte[] stream, String system, Path target) throws IOException {
        Index parsed = parse(index);
        List<Entry> mine = parsed.forSystem(system);

        // Returns before decoding anything when no entry belongs to this system.
        if (mine.isEmpty()) {
            return 0;
        }

        byte[] whole = Brotli.decode(stream, 0, stream.length, parsed.size());

        if (whole.length != parsed.size()) {
            throw new IOException("the audio libraries unpacked to an unexpected size");
        }

        // we check and verify all the libraries against their index entries before writing any of them to the temporary directory
        Map<String, byte[]> checked = new LinkedHashMap<>();
        for (Entry entry : mine) {
            // Example: system linux-x86-64 with path linux-x86-64/libx.so gives the name libx.so.
            // A nested path keeps a slash and is rejected below.
            String name = entry.path().substring(system.length() + 1);
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
                throw new IOException("an audio library has an unusable name: " + entry.path());
            }

            // The check is written as offset greater than data length minus entry length so that
            // offset plus length cannot overflow. With 100 bytes, offset 90 and length 20 give 90
            // > 80, and the entry is rejected.
            if (entry.offset() < 0 || entry.length() < 0 || entry.offset() > whole.length - entry.length()) {
                throw new IOException("an audio library lies outside its data: " + entry.path());
            }

            byte[] bytes = Arrays.copyOfRange(whole, entry.offset(), entry.offset() + entry.length());
            // Compared ignoring case, because HexFormat.of() produces lowercase digits while the
            // index may not.
            if (!sha256(bytes).equalsIgnoreCase(entry.sha256())) {
                throw new IOException("the audio library " + entry.path() + " does not match its checksum");
            }

            checked.put(name, bytes);
        }

        for (Map.Entry<String, byte[]> file : checked.entrySet()) {
            write(target.resolve(file.getKey()), file.getValue());
        }

        // Counts distinct names. A name repeated in the index is written once, with the bytes of
        // its last entry, at the position of its first.
        return checked.size();
    }

    private static void write(Path file, byte[] bytes) throws IOException {
        Files.write(file, bytes);

        try {
            // Owner-only read, write and execute.
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwx------"));
        }
        catch (UnsupportedOperationException ignored) {
            // file systems without posix permissions keep their defaults
        }
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        }
        catch (NoSuchAlgorithmException e) {
            // every java implementation ships sha-256
            throw new IllegalStateException(e);
        }
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

}
