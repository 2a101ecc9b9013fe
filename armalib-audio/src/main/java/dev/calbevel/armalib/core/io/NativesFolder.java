/*
 * A private folder under the temp directory for unpacked native libraries, held by one process.
 * create first prunes stale folders, then makes a fresh owner-only folder named with the
 * armalib-natives- prefix and the claim time, and holds a lock on its .in-use file for as long as
 * the folder is in use. A folder whose lock no live process holds, and that is older than a short
 * grace period, is stale: a crashed process left it behind. close releases the lock and deletes
 * the folder. Deletion is best effort and never throws.
 */
package dev.calbevel.armalib.core.io;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * A claimed natives folder; {@link #close()} gives it up.
 */
public final class NativesFolder implements AutoCloseable {

    static final String PREFIX = "armalib-natives-";
    static final String LOCK = ".in-use";
    /** A folder younger than this is never pruned: its owner may not hold the lock yet. */
    static final Duration GRACE = Duration.ofMinutes(10);

    private final Path path;
    private final FileChannel channel;
    private FileLock lock;

    private NativesFolder(Path path, FileChannel channel, FileLock lock) {
        this.path = path;
        this.channel = channel;
        this.lock = lock;
    }

    /** Prunes stale folders in {@code temp}, then claims a fresh one. */
    public static NativesFolder create(Path temp, Instant now) throws IOException {
        pruneStale(temp, now);
        Path folder = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
                ? Files.createTempDirectory(temp, PREFIX + now.toEpochMilli() + "-",
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
                : Files.createTempDirectory(temp, PREFIX + now.toEpochMilli() + "-");
        FileChannel channel = FileChannel.open(folder.resolve(LOCK), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            return new NativesFolder(folder, channel, channel.lock());
        } catch (IOException | RuntimeException e) {
            channel.close();
            deleteTree(folder);
            throw e;
        }
    }

    /** The folder. */
    public Path path() {
        return path;
    }

    /** Releases the lock and deletes the folder; later calls do nothing. */
    @Override
    public synchronized void close() {
        if (lock == null) {
            return;
        }
        try {
            lock.release();
            channel.close();
        } catch (IOException ignored) {
            // the folder is deleted either way
        }
        lock = null;
        deleteTree(path);
    }

    /** Deletes the natives folders in {@code temp} that no process holds and that are past the grace period. */
    public static void pruneStale(Path temp, Instant now) {
        List<Path> folders;
        try (Stream<Path> list = Files.list(temp)) {
            folders = list.filter(p -> p.getFileName().toString().startsWith(PREFIX) && Files.isDirectory(p)).toList();
        } catch (IOException | RuntimeException e) {
            return;
        }
        for (Path folder : folders) {
            try {
                Instant modified = Files.getLastModifiedTime(folder).toInstant();
                if (modified.isAfter(now.minus(GRACE)) || held(folder)) {
                    continue;
                }
                deleteTree(folder);
            } catch (IOException | RuntimeException ignored) {
                // left for a later prune
            }
        }
    }

    /** Whether a live process holds the folder's lock. */
    private static boolean held(Path folder) throws IOException {
        Path lockFile = folder.resolve(LOCK);
        if (!Files.exists(lockFile)) {
            return false;
        }
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.WRITE)) {
            FileLock probe = channel.tryLock();
            if (probe == null) {
                return true;
            }
            probe.release();
            return false;
        } catch (OverlappingFileLockException e) {
            // held by this very process
            return true;
        }
    }

    /** Deletes {@code root} and everything under it, as far as it can. */
    public static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                    // best effort
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // best effort
        }
    }
}
