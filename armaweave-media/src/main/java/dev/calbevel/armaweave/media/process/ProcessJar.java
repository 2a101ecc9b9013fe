/*
 * Returns a path to the worker jar whose content hashes to the value in ProcessJarPin. A cached
 * copy is reused only if its hash matches. Otherwise the packed resource is read, checked against
 * the same hash, and written in.
 */
package dev.calbevel.armaweave.media.process;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Extracts the embedded worker jar to a pinned local file, so a corrupt or tampered
 * cache can never be executed.
 *
 * <p>Both the packed resource and any cached file are hashed against
 * {@link ProcessJarPin#SHA256} before they are used.
 */
final class ProcessJar {

    /** The packaged resource. */
    static final String RESOURCE =
            "/armaweave/media/process/armaweave-media-process.jar";

    private ProcessJar() {}

    /**
     * The jar on disk, extracting it to {@code folder} the first time.
     *
     * <p>A cached file is checked against the pin before it is used, so reuse is as
     * safe as re-extraction.
     */
    static Path extract(Path folder) throws IOException {
        String pin = ProcessJarPin.SHA256;
        // The first 16 hex characters of the pin go into the file name, so jars with different
        // pins do not share a cache path.
        Path target = folder.resolve("armaweave-media-process-" + pin.substring(0, 16) + ".jar");

        // Reads and hashes the whole cached file each time, so a partly written or changed file is
        // extracted again.
        if (Files.isRegularFile(target) && pin.equals(sha256(Files.readAllBytes(target)))) {
            return target;
        }

        byte[] bytes;
        try (InputStream in = ProcessJar.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IOException("the module jar has no " + RESOURCE);
            }
            bytes = in.readAllBytes();
        }
        if (!pin.equals(sha256(bytes))) {
            // The packed jar differs from the pin: never write or run it.
            throw new IOException("the packed process jar does not match its pin");
        }

        // The temp file is created in the target folder, so the move that follows stays within one
        // file system.
        Path tmp = Files.createTempFile(folder, "awm-jar", ".tmp");
        try {
            Files.write(tmp, bytes);
            // The atomic move means other readers see either the old file or the complete new one,
            // never a half-written jar.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            try {
                Files.deleteIfExists(tmp);
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        return target;
    }

    static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required MessageDigest algorithm on Java platforms, so this branch is
            // not expected to run.
            throw new IllegalStateException("every Java runtime has SHA-256", e);
        }
    }
}
