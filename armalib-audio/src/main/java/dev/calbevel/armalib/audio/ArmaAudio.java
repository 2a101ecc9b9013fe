/*
 * Sets up the native audio libraries once per process. At startup it removes a leftover natives
 * folder in the game directory, claims a fresh folder under the system temp directory, unpacks the
 * libraries for the detected platform into its libs subfolder, and publishes both paths as system
 * properties. A shutdown hook releases that folder when the JVM exits, going through the shared
 * field held. nativeSupport answers separately whether the packed index has any entry for this
 * platform, without unpacking anything.
 */
package dev.calbevel.armalib.audio;

import com.sedmelluq.lava.common.natives.SystemNativeLibraryProperties;
import com.sedmelluq.lava.common.natives.architecture.SystemType;

import dev.calbevel.armalib.core.io.NativesFolder;
import dev.calbevel.armalib.lavaplayer.script.ScriptSandbox;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArmaAudio {

    /**
     * Set to the claimed temp folder before unpacking starts, so it is present even when no
     * library ends up unpacked.
     */
    public static final String EXTRACT_PATH = "lava.native.extractPath";

    /**
     * Set only once at least one library was unpacked; if it is already set, setUp skips all
     * native work.
     */
    public static final String NATIVE_DIR = "lava.native.dir";

    static final String PREFIX = "armalib-natives-";

    static final String LOCK = ".in-use";

    private static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib");

    private static boolean started;

    /**
     * The folder claimed by prepareNatives; release closes it rather than deleting the path
     * directly.
     */
    private static NativesFolder held;

    private ArmaAudio() {
    }

    /**
     * ScriptSandbox.install runs on every call, before the guard; the rest runs at most once per
     * process. The method is synchronized so two callers cannot both pass the started check.
     */
    public static synchronized void setUp(Path gameDir) {
        ScriptSandbox.install();

        if (started || System.getProperty(NATIVE_DIR) != null) {
            return;
        }

        started = true;
        prepareLibraries(gameDir);
    }

    static void prepareLibraries(Path gameDir) {
        removeOldFolder(gameDir.resolve("armalib"));

        try {
            Path natives = prepareNatives(Path.of(System.getProperty("java.io.tmpdir")), Instant.now());

            System.setProperty(EXTRACT_PATH, natives.toString());

            // The hook is registered before unpacking, so the folder is released even if unpacking
            // throws.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> release(natives), "ArmaLib-natives-cleanup"));

            unpackLibraries(natives);
        }
        catch (IOException | RuntimeException e) {
            // Failures are logged and swallowed, so mod start-up carries on without decoding
            // support; this includes a detectSystem failure thrown from unpackLibraries.
            LOGGER.warn("Could not set up the audio libraries; sound that needs decoding may not play: {}", e.toString());
        }
    }

    public static NativeSupport nativeSupport() {
        String system;

        try {
            system = detectSystem();
        }
        catch (RuntimeException e) {
            // When the platform can't be detected, the result is unsupported and named from the
            // JVM's own os.name and os.arch values.
            return new NativeSupport(false, PlatformNames.fromJava(System.getProperty("os.name"), System.getProperty("os.arch")));
        }

        try {
            byte[] index = resource(PackedNatives.INDEX);
            // A missing index becomes an empty string, which the overload below reports as
            // unsupported.
            return nativeSupport(system, index == null ? "" : PackedNatives.text(index));
        }
        catch (IOException e) {
            return nativeSupport(system, "");
        }
    }

    static NativeSupport nativeSupport(String system, String index) {
        boolean supported;

        try {
            // Supported only if the index parses and lists at least one entry under this system's
            // folder; a malformed index counts as unsupported rather than failing.
            supported = !index.isBlank() && !PackedNatives.parse(index).forSystem(system).isEmpty();
        }
        catch (RuntimeException e) {
            supported = false;
        }

        return new NativeSupport(supported, PlatformNames.plain(system));
    }

    private static String detectSystem() {
        return SystemType.detect(new SystemNativeLibraryProperties("connector", "lava.native.")).formatSystemName();
    }

    private static void unpackLibraries(Path natives) throws IOException {
        long start = System.nanoTime();
        String system = detectSystem();

        byte[] index = resource(PackedNatives.INDEX);
        byte[] stream = resource(PackedNatives.STREAM);

        // createDirectory fails if libs already exists, so this relies on the freshly claimed
        // folder.
        Path target = Files.createDirectory(natives.resolve("libs"));
        int count = 0;
        if (index != null && stream != null) {
            count = PackedNatives.unpack(PackedNatives.text(index), stream, system, target);
        }

        // Covers both a missing resource and an index with no entries for this system; in either
        // case NATIVE_DIR stays unset.
        if (count == 0) {
            LOGGER.warn("There are no audio libraries for this platform ({}), so sound that needs decoding won't play", PlatformNames.plain(system));
            return;
        }

        System.setProperty(NATIVE_DIR, target.toString());
        LOGGER.debug("Unpacked {} audio libraries in {} ms", count, (System.nanoTime() - start) / 1_000_000L);
    }

    private static byte[] resource(String name) throws IOException {
        // Resources are looked up through ScriptSandbox's class, and a missing one yields null
        // rather than an exception.
        try (InputStream in = ScriptSandbox.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    static Path prepareNatives(Path temp, Instant now) throws IOException {
        held = NativesFolder.create(temp, now);
        return held.path();
    }

    static void pruneStale(Path temp, Instant now) {
        NativesFolder.pruneStale(temp, now);
    }

    // removes the natives folder inside the game directory, and the parent too once it is empty
    private static void removeOldFolder(Path armalib) {
        deleteTree(armalib.resolve("natives"));
        try (Stream<Path> left = Files.list(armalib)) {
            if (left.findAny().isEmpty()) {
                Files.deleteIfExists(armalib);
            }
        }
        catch (IOException | RuntimeException ignored) {
            // best effort, a missing or unreadable folder is left as it is
        }
    }

    /**
     * Runs on the shutdown hook thread and shares the class lock with setUp. It deletes the path
     * itself only when no folder object is held.
     */
    private static synchronized void release(Path natives) {
        if (held != null) {
            held.close();
        }
        else {
            deleteTree(natives);
        }
    }

    private static void deleteTree(Path root) {
        NativesFolder.deleteTree(root);
    }
}
