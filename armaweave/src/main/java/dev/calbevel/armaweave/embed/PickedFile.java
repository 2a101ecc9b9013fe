/*
 * Describes one chosen file and delays reading it: name, type and size are fixed at construction,
 * while the bytes come from an Opener called each time open runs. The of factory fills these in
 * from a path, reading the size at once but opening the file only later.
 */
package dev.calbevel.armaweave.embed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * One picked file: its name, its type, its size, and how to read it. Nothing is
 * read until {@link #open} runs.
 */
public final class PickedFile {

    /** How the bytes are reached. */
    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }

    private final String name;
    private final String type;
    private final long size;
    private final Opener opener;

    /**
     * @param name   the file name
     * @param type   the MIME type
     * @param size   the byte length; any negative value is stored as {@code -1}
     * @param opener how to read the bytes
     */
    public PickedFile(final String name, final String type, final long size, final Opener opener) {
        this.name = Objects.requireNonNull(name, "name");
        // type is not checked and may be null.
        this.type = type;
        // Every negative size becomes -1, the one marker for unknown; -5 is stored as -1, while 0
        // stays a real empty file.
        this.size = size < 0L ? -1L : size;
        this.opener = Objects.requireNonNull(opener, "opener");
    }

    /**
     * A file on disk, named by its file name. The size is {@code -1} when it cannot
     * be read; the file is opened only when {@link #open} runs.
     *
     * @param path the file
     * @param type the MIME type to claim
     */
    public static PickedFile of(final Path path, final String type) {
        long size;
        try {
            // The size is read now, so it describes the file when it was picked, not when it is
            // opened; an IOException gives -1 instead of failing the pick.
            size = Files.size(path);
        } catch (final IOException e) {
            size = -1L;
        }
        // The lambda opens a new stream on every call, and each stream is the caller's to close.
        return new PickedFile(
                path.getFileName().toString(), type, size, () -> Files.newInputStream(path));
    }

    /** The file name. */
    public String name() {
        return name;
    }

    /** The MIME type. */
    public String type() {
        return type;
    }

    /** The byte length, or {@code -1} when unknown. */
    public long size() {
        return size;
    }

    /** Opens the bytes through the opener. */
    public InputStream open() throws IOException {
        // Each call runs the opener again; for a file from of, this opens the file anew and throws
        // if it can no longer be read.
        return opener.open();
    }

    @Override
    public String toString() {
        return name;
    }
}
