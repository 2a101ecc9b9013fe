/*
 * Keeps fetched fonts as files named by the SHA-256 hex of their URL, each holding a count byte,
 * that many name and value pairs of kept headers, then the body. get() reads an entry back and
 * touches its modified time, put() writes through a temporary file and then trims, and trim() uses
 * those modified times as a least recently used order. Both public methods are synchronized on the
 * cache, so through one instance a trim never runs alongside a read or a write.
 */
package dev.calbevel.armalib.ui.fonts;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/// Fetched fonts kept on disk.
///
/// A font is fetched once and kept until room is needed; the least recently used
/// are dropped first once the total budget is exceeded.
public final class FontCache {
    /// The only response headers kept with a font.
    public static final List<String> KEPT_HEADERS = List.of("content-type", "access-control-allow-origin");

    /// The largest font that is kept; larger ones are not stored.
    public static final int MAX_FILE = 4 * 1024 * 1024;

    /// The most all kept fonts may weigh together.
    public static final long MAX_TOTAL = 64L * 1024 * 1024;

    /**
     * Created on the first put; before that, get() finds no file and returns null.
     */
    private final Path folder;
    private final int maxFile;
    private final long maxTotal;

    public FontCache(Path folder) {
        this(folder, MAX_FILE, MAX_TOTAL);
    }

    public FontCache(Path folder, int maxFile, long maxTotal) {
        this.folder = folder;
        this.maxFile = maxFile;
        this.maxTotal = maxTotal;
    }

    /// What is kept for `url`, or null. An unreadable entry is deleted; a read one
    /// is marked as recently used.
    public synchronized FontFetch.Fetched get(String url) {
        Path file = fileFor(url);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(raw)) {
            Map<String, String> headers = new HashMap<>();
            // At most the two kept headers are ever written, so one unsigned byte is enough for
            // the count.
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                headers.put(in.readUTF(), in.readUTF());
            }
            byte[] body = in.readAllBytes();
            // Touching the file on read is what marks it as recently used for trim().
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
            return new FontFetch.Fetched(Map.copyOf(headers), body);
        } catch (IOException | RuntimeException e) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    /// Keeps the answer to `url` unless it is over the per-file limit, then trims the
    /// cache to its budget.
    public synchronized void put(String url, FontFetch.Fetched fetched) throws IOException {
        // Example: with the default limit, a 5 MiB body is dropped without error and nothing on
        // disk changes.
        if (fetched.body().length > maxFile) {
            return;
        }
        Files.createDirectories(folder);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(fetched.body().length + 128);
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> kept = new ArrayList<>();
        for (String name : KEPT_HEADERS) {
            if (fetched.headers().containsKey(name)) {
                kept.add(name);
            }
        }
        // Only the KEPT_HEADERS that are present are written, in that list's order.
        out.writeByte(kept.size());
        for (String name : kept) {
            out.writeUTF(name);
            out.writeUTF(fetched.headers().get(name));
        }
        out.write(fetched.body());

        // Written to a temporary file and moved into place, so a reader never sees a
        // half-written entry.
        Path temporary = Files.createTempFile(folder, "font", ".tmp");
        try {
            try (OutputStream file = Files.newOutputStream(temporary)) {
                bytes.writeTo(file);
            }
            // REPLACE_EXISTING lets a refetch of the same URL overwrite its entry.
            Files.move(temporary, fileFor(url), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path is gone and this does nothing; after a
            // failure it removes the leftover.
            Files.deleteIfExists(temporary);
        }
        // Trimming after every stored font brings the folder back under budget each time.
        trim();
    }

    /// Deletes the least recently used fonts until the total fits the budget.
    private void trim() throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            // Only .font entries count toward the budget; the temporary .tmp files are not listed.
            files = new ArrayList<>(list
                    .filter(p -> p.getFileName().toString().endsWith(".font"))
                    .toList());
        }
        // Oldest modified time first, so the fonts least recently read or written are deleted
        // first.
        files.sort(Comparator.comparing(FontCache::modified)
                // Ties broken by name, so the order doesn't depend on the file system.
                .thenComparing(Path::getFileName));
        long total = 0;
        for (Path file : files) {
            total += Files.size(file);
        }
        // Example: three 30 MiB fonts total 90 MiB against a 64 MiB budget; deleting the oldest
        // leaves 60 MiB and the loop stops.
        for (Path file : files) {
            if (total <= maxTotal) {
                break;
            }
            total -= Files.size(file);
            Files.deleteIfExists(file);
        }
    }

    private static FileTime modified(Path file) {
        try {
            return Files.getLastModifiedTime(file);
        } catch (IOException e) {
            // A file whose time can't be read sorts as the oldest, so it is deleted first.
            return FileTime.fromMillis(0);
        }
    }

    private Path fileFor(String url) {
        try {
            // The same URL always maps to the same name, and the name carries no characters taken
            // from the URL.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder(68);
            for (byte b : hash) {
                // Each byte becomes two lowercase hex digits, giving 64 characters before .font.
                name.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return folder.resolve(name.append(".font").toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
