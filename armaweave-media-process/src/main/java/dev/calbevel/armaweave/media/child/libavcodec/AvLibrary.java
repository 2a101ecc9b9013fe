/*
 * Opens libavcodec contexts through the bridge library and caches them in static fields guarded by
 * the class lock. The bridge must load before any context opens: system loads it itself, while
 * pack refuses unless it has already run and succeeded. system tries the FFmpeg folder first and,
 * on Linux, the system search. Each context records masks of the codecs that decode in software
 * and, when a DRM render node exists, through VA-API. cardFailed can later clear the hardware
 * mask, and the synchronized getters then report the change.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.child.NativeLoader;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.Platform;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An open libavcodec and what it can do.
 *
 * <p>Two can be open: the SYSTEM library, from the FFmpeg folder or, on Linux, the system
 * search; and the CODEC PACK, opened from the pack's files. They are kept apart.
 */
final class AvLibrary {

    /** The bridge library's name stem. */
    private static final String NAME = "armaweave_os";
    /** The bridge's interface version, probed so a mismatch is a clean error. */
    private static final int ABI = 7;

    /**
     * Null once the bridge has loaded and its version has matched, otherwise the reason; this
     * means something only after bridgeTried is set.
     */
    private static String bridge;
    private static boolean bridgeTried;
    /**
     * Set on the first system call whether or not it opened anything, so a failure is not retried.
     */
    private static boolean systemTried;
    private static AvLibrary system;
    private static AvLibrary pack;
    /** The key of the codec pack files opened, so the same files reopen nothing. */
    private static String packKey;

    /** The open context inside the bridge. */
    final long handle;

    /** What this context is, for the log line. */
    private final String label;

    /** Bit masks of the codecs that decode here in software and on the card; hardware is guarded by this. */
    private final int software;
    private int hardware;

    private AvLibrary(long handle, String label, int software, int hardware) {
        this.handle = handle;
        this.label = label;
        this.software = software;
        this.hardware = hardware;
    }

    /**
     * Loads the bridge and probes its version, once. Null when it works; a reason when not.
     */
    static synchronized String bridge(Msg.Bootstrap boot) {
        // The first result sticks, including a failure; later calls never load again.
        if (bridgeTried) return bridge;
        bridgeTried = true;
        bridge = Platform.key() == null
                ? "no natives for this system"
                : NativeLoader.load(boot.nativesFolder(), NAME);
        try {
            // abi0 is reached only when the loader reported no error, because a native method
            // called before its library is bound throws.
            if (bridge == null && AvNative.abi0() != ABI) {
                bridge = "the bridge's interface is version " + AvNative.abi0() + ", not " + ABI;
            }
        } catch (LinkageError e) {
            // UnsatisfiedLinkError is a LinkageError, so a bridge that lacks abi0 becomes a reason
            // string instead of an uncaught error.
            bridge = e.toString();
        }
        return bridge;
    }

    /** Whether the bridge loaded for this process. */
    static synchronized boolean bridgeLoaded() {
        // False before the first bridge call, even though bridge is also null then.
        return bridgeTried && bridge == null;
    }

    /**
     * Opens and probes the system libavcodec, once, or null. The FFmpeg folder wins; Linux
     * additionally falls back to the system library search.
     */
    static synchronized AvLibrary system(Msg.Bootstrap boot) {
        if (systemTried) return system;
        systemTried = true;
        String key = Platform.key();
        String folder = boot.ffmpegFolder();
        boolean linux = key != null && key.startsWith("linux");
        // With no platform key, or with neither a folder nor Linux, nothing is tried and nothing
        // is logged, and system stays null.
        if (key != null && (folder != null || linux)) {
            String why = bridge(boot);
            if (why == null && folder != null) {
                try {
                    // A successful folder open returns at once, so Linux never also opens the
                    // system search.
                    system = opened(openFolder(Path.of(folder)), "FFmpeg folder");
                    System.err.println("FFmpeg folder: " + system.describe());
                    return system;
                } catch (IOException | LinkageError | RuntimeException e) {
                    // Any failure here leaves the Linux fallback still to try.
                    System.err.println("FFmpeg folder " + folder + ": not usable: " + e.getMessage());
                    // Off Linux a failed folder is final; on Linux the flow falls through to
                    // system0 below.
                    if (!linux) return null;
                }
            }
            if (why == null) {
                try {
                    // Reached on Linux with no folder, or after the folder failed; a failure's
                    // message becomes why and is logged below.
                    system = opened(AvNative.system0(), "system libavcodec");
                } catch (IOException | LinkageError e) {
                    why = e.getMessage();
                }
            }
            if (why != null) System.err.println("system libavcodec: not available: " + why);
        }
        return system;
    }

    /** Opens a folder's libraries through the bridge. */
    private static long openFolder(Path folder) throws IOException {
        // PackFiles sorts the folder's files into the same support, library and format groups that
        // open0 takes for the pack.
        PackFiles files = PackFiles.inFolder(folder);
        return AvNative.open0(files.support(), files.libraries(), files.format(),
                "FFmpeg folder " + folder);
    }

    /** Wraps an opened context, counting its software decoders and VA-API decoders. */
    private static AvLibrary opened(long h, String label) {
        // The hardware mask is probed only for VA-API and only when hasRenderNode finds a node, so
        // without /dev/dri it is 0.
        return new AvLibrary(h, label, AvNative.decoders0(h),
                hasRenderNode() ? AvNative.hardware0(h, AvNative.DEVICE_VAAPI) : 0);
    }

    /** The system library, or null. */
    static synchronized AvLibrary system() {
        // Returns the cached result without opening anything, so it is null until system(boot) has
        // run.
        return system;
    }

    /**
     * Opens and probes the codec pack's libraries; once open, a different pack needs a restart.
     */
    static synchronized AvLibrary pack(String[] entries) throws IOException {
        PackFiles files = PackFiles.of(entries);
        // A second call with the same files gets the pack already opened.
        if (files.key().equals(packKey)) return pack;
        // The first call passes the key test because packKey is still null; after that only one
        // pack opens per process, and a different key is refused, not swapped in.
        if (pack != null) {
            throw new IOException("the pack changed; restart to use the new files");
        }
        // A bridge that failed and one never tried are both refused; pack never loads the bridge
        // itself.
        if (bridge != null || !bridgeTried) {
            throw new IOException("the FFmpeg bridge is not loaded: " + bridge);
        }
        long h = AvNative.open0(files.support(), files.libraries(), files.format(), "codec pack");
        // The pack's hardware mask is always 0, so cardFailed never logs for it.
        pack = new AvLibrary(h, "codec pack", AvNative.decoders0(h), 0);
        packKey = files.key();
        System.err.println("codec pack: " + pack.describe());
        return pack;
    }

    /** Whether a DRM render node exists, so the card is worth probing. */
    private static boolean hasRenderNode() {
        // A missing /dev/dri, as off Linux, raises an IOException and counts as no node.
        try (DirectoryStream<Path> nodes = Files.newDirectoryStream(Path.of("/dev/dri"), "renderD*")) {
            return nodes.iterator().hasNext();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The card's opens were refused after the probe passed, so it offers nothing from here on.
     */
    synchronized void cardFailed(String why) {
        // Once cleared, hardware stays 0 for the process, so the card provider's codec list comes
        // back empty.
        if (hardware == 0) return;               // the notice is per library, logged once
        hardware = 0;
        System.err.println(label + " on the card: not available: " + why);
    }

    /** The codecs that decode here in software. */
    synchronized int software() {
        return software;
    }

    /** The codecs that decode here on the card. */
    synchronized int hardware() {
        return hardware;
    }

    /** Whether this context can encode {@code name}. */
    boolean hasEncoder(String name) {
        // Unsynchronized, like formatMissing and describe: these read only the final handle.
        return AvNative.hasEncoder0(handle, name);
    }

    /** What container reading lacks here, or null. */
    String formatMissing() {
        return AvNative.formatReady0(handle);
    }

    /** The probed identity line for the log. */
    String describe() {
        return AvNative.describe0(handle);
    }
}
