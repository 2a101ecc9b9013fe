/*
 * Loads the native bridge at most once per process and records whether NVDEC can be used. It then
 * reports which codecs NVDEC decodes and maps a codec name to the index the bridge expects. codecs
 * reports nothing until open has succeeded, and after any failed step it returns an empty array.
 */
package dev.calbevel.armaweave.media.child.nvdec;

import dev.calbevel.armaweave.media.child.NativeLoader;
import dev.calbevel.armaweave.media.wire.Msg;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * <p>NVDEC over the vendor's stock GPU driver.</p>
 */
final class NvLibrary {

    private static final String NAME         = "armaweave_os";
    private static final int    ABI          = 5;
    private static final String[] CODECS     = {"AVC", "HEVC", "VP9", "AV1"};

    /**
     * tried is set before any check, so a failed load is never retried; available stays false on
     * every failure path.
     */
    private static boolean tried;
    private static boolean available;

    private NvLibrary() {}

    static synchronized void open(Msg.Bootstrap boot) {
        if (tried) return;
        tried = true;
        if (!Files.exists(Path.of("/dev/nvidiactl"))) return; // no vendor module, nothing to bind
        String why = NativeLoader.load(boot.nativesFolder(), NAME);
        // A null reason from the loader means the library loaded, so the bridge's interface
        // version and driver init are checked next; a non-null reason skips them.
        if (why == null) why = libraries();
        if (why != null) System.err.println("NVDEC: not available: " + why);
        else available = true;
        /* The preferred GPU is only passed on once the bridge is usable. */
        if (available && boot.gpuUuid() != null && boot.gpuUuid().length == 16)
            NvNative.prefer0(boot.gpuUuid());
    }

    /** @return a sentence for why NVDEC cannot be used, or {@code null} */
    private static String libraries() {
        try {
            if (NvNative.abi0() != ABI) return "the bridge's NVDEC interface is version " + NvNative.abi0() + ", not " + ABI;
            return NvNative.init0();
        } catch (LinkageError e) {
            return e.toString();
        }
    }

    static synchronized String[] codecs() { return available ? CODECS.clone() : new String[0]; }

    /** @return the index {@code NvNative} passes for the codec */
    static int codec(String name) {
        // The position in CODECS is the index, so "AVC" gives 0 and "AV1" gives 3, matching the
        // codec constants in NvNative; any other name throws.
        for (int c = 0; c < CODECS.length; c++) if (CODECS[c].equals(name)) return c;
        throw new IllegalArgumentException("NVDEC does not take " + name);
    }
}
