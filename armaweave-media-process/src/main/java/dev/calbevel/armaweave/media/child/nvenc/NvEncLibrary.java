/*
 * Sets up NVENC in two stages: open loads the shared bridge and negotiates an API revision with
 * the driver, and prepare later asks that revision which codecs, profiles, depths and sizes it
 * encodes. Both stages run at most once and are synchronized on the class, which holds all the
 * shared state. version stays -1 until negotiation succeeds, and encodes and limits stay empty
 * until prepare succeeds. Callers read that state through version, encodes and encodeLimits, the
 * last two as copies.
 */
package dev.calbevel.armaweave.media.child.nvenc;

import dev.calbevel.armaweave.media.child.NativeLoader;
import dev.calbevel.armaweave.media.child.nvdec.NvNative;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>NVENC over the vendor's own encoder, loaded through the same bridge NVDEC uses.</p>
 */
final class NvEncLibrary {

    static final String       ID        = "nvenc";
    private static final String NAME      = "armaweave_os";
    /** The bridge's NVENC interface revision. */
    private static final int    ABI       = 1;
    private static final String[] CODECS  = {"AVC", "HEVC", "AV1"};
    /** Profile numbers per codec, in the order of the bits of the driver's profile mask. */
    private static final int[][] PROFILES = {
            { 66 /*AVC_BASELINE*/, 77 /*MAIN*/, 100 /*HIGH*/ },
            {  1 /*HEVC_MAIN*/   ,  2 /*MAIN_10*/        },
            {  0 /*AV1_MAIN*/    }
    };
    /** The HEVC Main 10 profile. */
    private static final int HEVC_MAIN_10 = 2;

    /**
     * tried guards open and asked guards prepare; each is set before its work starts, so a failure
     * is logged once and never retried.
     */
    private static boolean tried;
    private static boolean asked;
    /** The negotiated API revision, or {@code -1} until the driver has been asked for it. */
    private static int version = -1;
    private static String[] encodes = {};
    private static Limit[]  limits  = {};

    private NvEncLibrary() {}


    /** Loads the bridge and negotiates an API revision with the driver, once. */
    static synchronized void open(Msg.Bootstrap boot) {
        if (tried) return;
        tried = true;
        if (!driverPresent(Platform.key())) return;
        // A provider disabled by id in the bootstrap is skipped before any native library is
        // loaded.
        if (Arrays.asList(boot.disabled()).contains(ID)) return;
        String why = NativeLoader.load(boot.nativesFolder(), NAME);
        if (why == null) why = start(boot);
        if (why != null) System.err.println("NVENC: not available: " + why);
    }

    /** Whether an NVIDIA driver may be present on the given platform. */
    static boolean driverPresent(String platform) {
        if (platform == null) return false;
        // A key starting with "windows" always counts as present. A "linux" key also needs the
        // /dev/nvidiactl device node, and any other key, or null, gives false.
        if (platform.startsWith("windows")) return true;
        return platform.startsWith("linux") && Files.exists(Path.of("/dev/nvidiactl"));
    }

    /** @return a sentence for why the negotiation failed, or {@code null} once it holds */
    private static String start(Msg.Bootstrap boot) {
        try {
            if (NvEncNative.abi0() != ABI) return "the bridge's NVENC interface is version " + NvEncNative.abi0() + ", not " + ABI;
            final String why = NvEncNative.init0();
            if (why != null) return why;
            final int driver = NvEncNative.driverVersion0();
            final int[] built = NvEncNative.versions0();
            final int v = pick(driver, built);
            // A negative pick means every built revision is newer than the driver's, so version
            // stays -1 and no encoder can open.
            if (v < 0) return "the driver speaks NVENC API " + name(driver) + ", older than " + name(built[0]);
            // The GPU preference goes through the NVDEC bridge's entry point, and only after a
            // usable revision was found.
            if (boot.gpuUuid() != null && boot.gpuUuid().length == 16) NvNative.prefer0(boot.gpuUuid());
            version = v;
            // name splits a packed revision into its high bits and its low four bits, so 194
            // prints as "12.2".
            System.err.println("NVENC: the driver speaks API " + name(driver) + ", used through " + name(v));
            return null;
        } catch (IOException e) {
            return e.toString();
        } catch (LinkageError e) {
            return e.toString();
        }
    }

    /** Asks the driver what it encodes, once and on demand rather than at open. */
    static synchronized void prepare() {
        // Nothing is asked before open has negotiated a revision. A failed caps0 leaves encodes
        // and limits empty, and asked keeps it from being asked again.
        if (asked || version < 0) return;
        asked = true;
        try {
            final int[] caps = NvEncNative.caps0(version);
            encodes = codecs(caps);
            limits  = limits(caps);
            System.err.println("NVENC: encodes " + String.join(" ", encodes));
        } catch (IOException e) {
            System.err.println("NVENC: not available: " + e);
        } catch (LinkageError e) {
            System.err.println("NVENC: not available: " + e);
        }
    }

    /**
     * Chooses the highest revision this build supports that is no newer than the driver's, or {@code -1}.
     */
    static int pick(int driver, int[] built) {
        int best = -1;
        // For example, driver 194 with built {192, 193, 196} gives 193, because 196 is newer than
        // the driver; if every entry is newer, the result stays -1.
        for (int v : built) if (v <= driver && v > best) best = v;
        return best;
    }

    /** Renders a packed major.minor API revision for the log. */
    static String name(int version) { return (version >> 4) + "." + (version & 0xF); }

    /** @return the codecs the driver encodes, by our name */
    static String[] codecs(int[] caps) {
        final List<String> out = new ArrayList<>(CODECS.length);
        // Row c of the flat array starts at c * CAPS, so HEVC's supported flag is caps[7]. The
        // result keeps CODECS order and drops unsupported codecs.
        for (int c = 0; c < CODECS.length; c++) if (caps[c * NvEncNative.CAPS + NvEncNative.SUPPORTED] != 0) out.add(CODECS[c]);
        return out.toArray(new String[0]);
    }

    /** @return the profiles and limits the driver will encode, one entry per codec it encodes at all */
    static Limit[] limits(int[] caps) {
        final List<Limit> out = new ArrayList<>(CODECS.length);
        for (int c = 0; c < CODECS.length; c++) {
            final int at = c * NvEncNative.CAPS;
            // Unsupported codecs get no Limit at all, so the array can be shorter than CODECS and
            // its positions need not match codec indices.
            if (caps[at + NvEncNative.SUPPORTED] == 0) continue;

            final int depth   = caps[at + NvEncNative.DEPTH];
            final int mask    = caps[at + NvEncNative.PROFILES];
            final List<Integer> profiles = new ArrayList<>(3);
            for (int b = 0; b < PROFILES[c].length; b++) {
                /* The ten-bit HEVC profile is only claimed when the driver encodes more than 8 bits. */
                final boolean deep = c == 1 && PROFILES[c][b] == HEVC_MAIN_10;
                // Bit b of the mask selects PROFILES[c][b]. For HEVC, a mask of 3 with depth 10
                // gives {1, 2}, while depth 8 drops Main 10 and gives {1}.
                if ((mask & (1 << b)) != 0 && (!deep || depth > 8)) profiles.add(PROFILES[c][b]);
            }
            final int[] p = new int[profiles.size()];
            for (int i = 0; i < p.length; i++) p[i] = profiles.get(i);

            out.add(new Limit(CODECS[c], p, depth, true, caps[at + NvEncNative.MIN_WIDTH], caps[at + NvEncNative.MIN_HEIGHT],
                    caps[at + NvEncNative.MAX_WIDTH], caps[at + NvEncNative.MAX_HEIGHT]));
        }
        return out.toArray(new Limit[0]);
    }

    /** @return the negotiated revision, or {@code -1} */
    static synchronized int version() { return version; }

    /** @return the codecs the driver encodes */
    static synchronized String[] encodes() { return encodes.clone(); }

    /** @return what the driver encodes, when it answered at all */
    static synchronized Limit[] encodeLimits() { return limits.clone(); }

    /** @return the index the bridge passes for the codec */
    static int codec(String name) {
        // The CODECS position is the bridge's index, matching NvEncNative's codec constants: "AVC"
        // is 0, "HEVC" 1 and "AV1" 2; any other name throws.
        for (int c = 0; c < CODECS.length; c++) if (CODECS[c].equals(name)) return c;
        throw new IllegalArgumentException("NVENC does not take " + name);
    }
}
