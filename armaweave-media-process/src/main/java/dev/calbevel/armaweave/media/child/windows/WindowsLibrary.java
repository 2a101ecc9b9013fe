/*
 * Loads the native bridge once, starts Media Foundation and caches what it reports, so providers
 * can answer without further native calls. open does the load, the version check and the startup
 * in that order, and the codec mask and card flag are filled only if all of them succeed. fits and
 * scales each ask the bridge lazily and only once, and the assume methods overwrite these cached
 * answers. All shared state is static, and every method that reads or writes it is synchronized on
 * the class.
 */
package dev.calbevel.armaweave.media.child.windows;

import dev.calbevel.armaweave.media.child.NativeLoader;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.Platform;

import java.io.IOException;

/** Loads the Media Foundation bridge once per child and keeps what it
 *  reported: the codec mask, whether a card decoder is possible, and the
 *  cached answers about fitting and scaling on the card. */
final class WindowsLibrary {
    /**
     * Must equal abi0 before start0 runs; on a mismatch the mask stays zero, so both codec lists
     * come back empty.
     */
    private static final int ABI = 4;

    /** Bit {@code i} of the codec mask stands for {@code CODECS[i]}. */
    private static final String[] CODECS = {"AVC", "HEVC", "AAC", "VP9", "AV1"};

    /** The codecs decoded in software: AVC and AAC. */
    private static final int SOFTWARE = 1 | 1 << 2;

    /** Everything but AAC, which the card does not decode. */
    private static final int VIDEO = ~(1 << 2);

    /**
     * Set before any check, so a non-Windows machine or a failed load is never retried; assume
     * also sets it, so open then does nothing.
     */
    private static boolean tried;
    private static int mask;
    /** Whether a card decoder can be made on this machine. */
    private static boolean card;
    private static Boolean scaler;
    /** Why a stream cannot be fitted on the card, empty when it can; null
     *  until asked. */
    private static String noFit;

    private WindowsLibrary() {}

    /** Loads and starts the bridge on Windows; any failure is only reported. */
    static synchronized void open(Msg.Bootstrap boot) {
        if (tried) return;
        tried = true;
        String key = Platform.key();
        if (key == null || !key.startsWith("windows")) return;
        String why = NativeLoader.load(boot.nativesFolder(), NAME);
        if (why == null) why = start();
        if (why != null) System.err.println("Media Foundation: not available: " + why);
    }

    /** Null when Media Foundation is running, otherwise why it is not. */
    private static String start() {
        try {
            if (WindowsNative.abi0() != ABI)
                return "the bridge's interface is version "
                        + WindowsNative.abi0() + ", not " + ABI;
            WindowsNative.start0();
            mask = WindowsNative.codecs0();
            card = WindowsNative.cardPossible0();
            // The decoders stay usable even when no encoder starts.
            String encoders = WindowsEncoders.open();
            if (encoders != null)
                System.err.println("Media Foundation: no encoders: " + encoders);
            return null;
        } catch (IOException | LinkageError e) {
            // Some exceptions carry no message, so the exception's own text is reported instead.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /** Stands in for the machine's answers, resetting the cached ones. */
    static synchronized void assume(int codecMask, boolean cardPossible) {
        tried = true;
        mask = codecMask;
        card = cardPossible;
        // Cleared so that the next fits or scales call recomputes its answer against the assumed
        // card flag.
        scaler = null;
        noFit = null;
    }

    /** Stands in for the fit answer; null means it fits. */
    static synchronized void assumeFit(String why) {
        noFit = why == null ? "" : why;
    }

    /** Whether the card can fit a stream's output, asked once. */
    static synchronized boolean fits() {
        // Three states: null means not yet asked, empty means it fits, and any other text is the
        // reason; without a card the bridge is never asked.
        if (noFit == null) noFit = card ? fitReady() : "the card does not decode here";
        return noFit.isEmpty();
    }

    private static String fitReady() {
        try {
            String why = WindowsNative.fitReady0();
            return why == null ? "" : why;
        } catch (LinkageError e) {
            return e.toString();
        }
    }

    /** The same for the scaler. */
    static synchronized void assumeScaler(boolean can) {
        scaler = can;
    }

    static synchronized boolean scales() {
        // The && short-circuits, so probe never runs when no card decoder is possible, and that
        // false is cached all the same.
        if (scaler == null) scaler = card && probe();
        return scaler;
    }

    private static boolean probe() {
        try {
            return WindowsNative.scaler0();
        } catch (LinkageError e) {
            return false;
        }
    }

    static synchronized String[] codecs(boolean onCard) {
        // The card offers every reported codec but AAC, and nothing when no
        // card decoder is possible; software offers AVC and AAC.
        int m = onCard ? (card ? mask & VIDEO : 0)
                : mask & SOFTWARE;
        // Example with mask 0b01111: on the card, mask & VIDEO gives 0b01011, which is AVC, HEVC
        // and VP9; in software, mask & SOFTWARE (1 | 4 = 5) gives 0b00101, which is AVC and AAC,
        // filled in bit order.
        String[] out = new String[Integer.bitCount(m)];
        int at = 0;
        for (int i = 0; i < CODECS.length; i++)
            if ((m >> i & 1) != 0) out[at++] = CODECS[i];
        return out;
    }

    /** The bridge's number for a codec name. */
    static int codec(String name) {
        // The index matches the codec numbers in WindowsNative, so HEVC gives 1; names must match
        // exactly, and any other name throws.
        for (int i = 0; i < CODECS.length; i++)
            if (CODECS[i].equals(name)) return i;
        throw new IllegalArgumentException("Media Foundation does not take " + name);
    }

    private static final String NAME = "armaweave_os";
}
