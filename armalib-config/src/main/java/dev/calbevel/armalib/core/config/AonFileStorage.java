/*
 * The AON file of one config, named after the config in the config folder. Writes go to a
 * temporary file beside it that then replaces the file, so a failed write never leaves half a
 * file behind.
 */
package dev.calbevel.armalib.core.config;

import dev.calbevel.aon.AON;
import dev.calbevel.aon.AonLimits;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Where a config is kept.
 */
public final class AonFileStorage {

    /** A config file is the operator's own, so it may be larger than a synced one. */
    private static final AonLimits LIMITS = new AonLimits(1 << 20, 64 << 20, 64);

    private final Path file;

    private AonFileStorage(Path file) {
        this.file = file;
    }

    /** The file of {@code spec} in {@code configDirectory}. */
    public static AonFileStorage in(Path configDirectory, ConfigSpec spec) {
        return new AonFileStorage(configDirectory.resolve(spec.name() + ".aon"));
    }

    public Path file() {
        return file;
    }

    /** The tree in the file, or null when there is no file. */
    public Map<String, Object> read() throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        return AonTrees.toTree(AON.read(file, LIMITS));
    }

    /** Replaces the file with {@code tree}. */
    public void write(Map<String, Object> tree) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        AON.write(temp, AonTrees.toTag(tree));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
