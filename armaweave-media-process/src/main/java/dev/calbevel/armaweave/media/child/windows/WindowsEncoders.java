/*
 * Decides which Media Foundation encoders are advertised, from the bridge's ABI and codec mask
 * plus the card's capability answer. open records the codec mask, or zero for another ABI. prepare
 * asks the card once for its capabilities when any video bit is set, and assume sets mask and
 * answer without touching the natives. encodes and encodeLimits read that state. The card side
 * lists video codecs the mask, the answer and its support flag all allow, and the other side lists
 * only AAC. All shared state is read and written under the class lock.
 */
package dev.calbevel.armaweave.media.child.windows;

import dev.calbevel.armaweave.media.wire.Limit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

/**
 * Which Media Foundation encoders the bridge and the card offer, and what is advertised for them.
 * A bridge with another encoder ABI offers nothing.
 */
final class WindowsEncoders {

    /** The encoder ABI this class was written against. Anything else is a refusal. */
    static final int ABI = 2;
    /**
     * VIDEO and BITS run in parallel: slot i is named VIDEO[i] and has codec id BITS[i], so VP9 is
     * slot 2 but id 3.
     */
    private static final String[] VIDEO = {"AVC", "HEVC", "VP9", "AV1", "VP8"};
    private static final int[] BITS = {
        WindowsEncNative.H264, WindowsEncNative.HEVC, WindowsEncNative.VP9, WindowsEncNative.AV1, WindowsEncNative.VP8,
    };

    /** The profiles advertised at 8 bits, one row per slot in {@link #VIDEO}. */
    private static final int[][] PROFILES = {
        {66, 77, 100},
        {1},
        {0},
        {0},
        {0},
    };

    /** The profiles advertised when the card can do 10 bits. */
    private static final int[][] DEEP_PROFILES = {
        {66, 77, 100, 110},
        {1, 2},
        {0, 2},
        {0},
        null,     // VP8 has no deep profile
    };

    private static final int VIDEO_MASK;   // the bits of the video codecs

    static {
        // Bits 0, 1, 3, 4 and 5 give 59; the AAC bit is left out.
        int m = 0;
        for (int s : new int[] {WindowsEncNative.H264, WindowsEncNative.HEVC, WindowsEncNative.VP9, WindowsEncNative.AV1, WindowsEncNative.VP8}) {
            m |= 1 << s;
        }
        VIDEO_MASK = m;
    }

    private WindowsEncoders() {}

    /** What the AAC encoder offers. */
    private static final Limit AAC = new Limit("AAC", new int[] {2}, 16, false);

    // what was asked, guarded by the class lock
    private static int mask;
    /**
     * Set once an answer was requested or assumed; no video codec is offered before that.
     */
    private static boolean asked;
    /**
     * Two ints per video slot, all zero, so nothing is supported until an answer arrives.
     */
    private static int[] caps = new int[10];

    static String open() {
        try {
            // A bridge without abi0 or codecs0 is reported, and the mask is left as it was.
            return open(WindowsEncNative.abi0(), WindowsEncNative::codecs0);
        } catch (LinkageError e) {
            return "this bridge has no encoders: " + e;
        }
    }

    /** The decision without touching {@code native}; null when the encoders may be offered. */
    static synchronized String open(int abi, IntSupplier codecs) {
        // Another ABI clears the mask, so nothing is offered; ABI 3 gives the message "version 3,
        // not 2".
        mask = abi == ABI ? codecs.getAsInt() : 0;
        return abi == ABI ? null
                : "the bridge's encoder interface is version " + abi + ", not " + ABI;
    }

    static int codec(String codec) {
        // Returns the codec id, not the slot; names outside VIDEO, AAC included, give -1.
        for (int i = 0; i < VIDEO.length; i++) if (VIDEO[i].equals(codec)) return BITS[i];
        return -1;
    }

    /**
     * Ask the card once what it encodes, if the bridge offers any video encoder. A failure is
     * reported and leaves the card offering nothing.
     */
    static synchronized void prepare() {
        // asked is set before asking, so a failure is not retried and the zeroed answer keeps
        // every video codec off.
        if (asked || (mask & VIDEO_MASK) == 0) return;
        asked = true;
        try {
            caps = WindowsEncNative.caps0();
        } catch (IOException | LinkageError e) {
            System.err.println("Media Foundation: the card's encoders could not be asked: " + e);
        }
    }

    /** Set the card's answer directly instead of asking it. */
    static synchronized void assume(int codecMask, int[] cardCaps) {
        mask = codecMask;
        // Passing null clears asked and the answer, so no video codec is offered.
        asked = cardCaps != null;
        // Copied, so the caller's array can change later without affecting this answer.
        caps = cardCaps != null ? cardCaps.clone() : new int[10];
    }

    static synchronized String[] encodes(boolean card) {
        List<String> out = new ArrayList<>(VIDEO.length);
        // With card false the loop never runs; AAC is listed only for the non-card side.
        for (int i = 0; card && i < VIDEO.length; i++) if (supported(i)) out.add(VIDEO[i]);
        if (!card && (mask & 1 << WindowsEncNative.AAC) != 0) out.add("AAC");
        return out.toArray(new String[0]);
    }

    static synchronized Limit[] encodeLimits(boolean card) {
        if (!card) return (mask & 1 << WindowsEncNative.AAC) != 0 ? new Limit[] {AAC} : new Limit[0];
        List<Limit> out = new ArrayList<>(VIDEO.length);
        for (int i = 0; i < VIDEO.length; i++) {
            if (!supported(i)) continue;
            // For example, HEVC on a card reporting depth 10 advertises profiles 1 and 2 at 10
            // bits, while VP8 always stays at 8 bits.
            boolean deep = DEEP_PROFILES[i] != null && caps[i * WindowsEncNative.CAPS + WindowsEncNative.DEPTH] > 8;   // the card reports more than 8 bits
            out.add(new Limit(VIDEO[i], deep ? DEEP_PROFILES[i] : PROFILES[i], deep ? 10 : 8, true));
        }
        return out.toArray(new Limit[0]);
    }

    private static boolean supported(int slot) {
        // The bridge must encode the codec, the card must have been asked, and its support slot
        // must be non-zero.
        return (mask & 1 << BITS[slot]) != 0 && asked && caps[slot * WindowsEncNative.CAPS + WindowsEncNative.SUPPORTED] != 0;
    }
}
