/*
 * Loads the native bridge once on macOS and caches what it reports about itself. The cached values
 * are the decodable codecs as a bitmask and whether frames can be fitted, with a reason if not.
 * After the decoder ABI check passes, it also links the encoder side. Afterwards, codecs, fits and
 * fitWhy only read the cached fields, and codec maps a codec name to the index the native calls
 * expect.
 */
package dev.calbevel.armaweave.media.child.apple;

import dev.calbevel.armaweave.media.child.NativeLoader;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.Platform;

/**
 * The library itself — which codecs it can be asked for and whether the frames
 * it produces can be fitted, both known before a single decoder is opened.
 */
final class AppleLibrary {
    private static final String NAME = "armaweave_os";
    private static final int ABI = 4;
    /**
     * The position in this array is both the bit in mask and the native codec id, matching
     * AppleNative's H264 through AV1.
     */
    private static final String[] CODECS = {"AVC", "HEVC", "AAC", "VP9", "AV1"};

    private static boolean tried;
    private static boolean fits;
    private static int mask;
    /**
     * Until start succeeds, this reason stands and fits stays false.
     */
    private static String fitWhy = "the bridge is not loaded";

    private AppleLibrary() {
    }

    /** Load the library and hold what it says about itself. Cheap to call twice. */
    static synchronized void open(Msg.Bootstrap boot) {
        // Marked before any work, so a failed load is never retried and only the first Bootstrap
        // is used.
        if (tried) {
            return;
        } else {
            tried = true;
        }

        // Only loaded on macOS.
        String platform = Platform.key();

        if (platform == null || !platform.startsWith("macos")) {
            return;
        }

        // Returns a reason on failure, or null once the library is loaded.
        String why = NativeLoader.load(boot.nativesFolder(), NAME);

        if (why == null) {
            why = start();
        }

        if (why != null) {
            System.err.println("VideoToolbox: not available: " + why);
        }
    }

    private static String start() {
        try {
            if (AppleNative.abi0() != ABI) {
                return "the bridge's interface is version " + AppleNative.abi0()
                        + ", not " + ABI;
            }

            mask = AppleNative.codecs0();
            fitWhy = AppleNative.fitReady0();
            fits = fitWhy == null;

            // A bridge without encoders still counts as loaded; this only logs.
            String encoders = AppleEncoders.open();

            if (encoders != null) {
                System.err.println("VideoToolbox: no encoders: " + encoders);
            }

            return null;
        } catch (LinkageError e) {
            return e.toString();
        }
    }

    static synchronized boolean fits() {
        return fits;
    }

    /** Why frames could not be fitted; empty when they can. */
    static synchronized String fitWhy() {
        return fitWhy == null ? "" : fitWhy;
    }

    static synchronized String[] codecs() {
        // For example, mask 0b10011 gives three entries: AVC, HEVC and AV1, in the order of
        // CODECS.
        String[] out = new String[Integer.bitCount(mask)];

        for (int i = 0, n = 0; i < CODECS.length; i++) {
            if ((mask >> i & 1) != 0) {
                out[n++] = CODECS[i];
            }
        }

        return out;
    }

    /**
     * Does not depend on loading. An unknown name throws rather than returning an index.
     */
    static int codec(String id) {
        for (int i = 0; i < CODECS.length; i++) {
            if (CODECS[i].equals(id)) {
                return i;
            }
        }

        throw new IllegalArgumentException("VideoToolbox does not take " + id);
    }
}
