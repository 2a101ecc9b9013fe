/*
 * Keeps what the process knows about the bridge's VideoToolbox encoders. open checks that the
 * interface is linked at the expected ABI, prepare then reads per-codec capabilities once, and
 * encodes and encodeLimits answer from that. assume sets the same state directly without any
 * native call. All state is static, and every entry point is synchronized on the class.
 */
package dev.calbevel.armaweave.media.child.apple;

import dev.calbevel.armaweave.media.wire.Limit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the bridge's encoders offer. If the bridge has no encoders, none are
 * reported.
 */
final class AppleEncoders {
    private static final int ABI = 1;

    // Profiles claimed for VideoToolbox output: baseline, main and high for
    // AVC; main for HEVC, and main10 only where ten bits are available.
    private static final int[] AVC_PROFILES = {66, 77, 100};
    /**
     * HEVC profile ids: 1 is Main, and 2 is Main 10.
     */
    private static final int[] HEVC_PROFILES = {1};
    private static final int[] HEVC_10_PROFILES = {1, 2};

    /**
     * Set by open or assume; prepare does nothing until it is true.
     */
    private static boolean linked;
    /**
     * Set before the native query so that a failed query is never retried. supported answers false
     * until it is set.
     */
    private static boolean asked;
    /**
     * Six slots, two codecs times CAPS. All zeros means no codec is supported.
     */
    private static int[] caps = new int[6];     // per codec: supported, depth, hardware

    private AppleEncoders() {
    }

    /**
     * Checks that the encoder interface is linked.
     *
     * @return Why not, or null on a bridge that has them
     */
    static synchronized String open() {
        try {
            // abi0 is called a second time only to build the message.
            if (AppleEncNative.abi0() != ABI) {
                return "the bridge's encoder interface is version " + AppleEncNative.abi0()
                        + ", not " + ABI;
            }

            linked = true;
            return null;
        } catch (LinkageError e) {
            return "this bridge has no encoders: " + e;
        }
    }

    /** Asks the bridge once, if the encoders are linked. */
    static synchronized void prepare() {
        if (asked || !linked) {
            return;
        }

        asked = true;

        try {
            // On failure the previous array stays, which is all zeros unless assume ran earlier.
            caps = AppleEncNative.caps0();
        } catch (IOException | LinkageError e) {
            // The answer stays at no codecs.
            System.err.println("VideoToolbox: the encoders could not be asked: " + e);
        }
    }

    /**
     * Takes a given answer without touching the bridge. Pass null for
     * 'absent'.
     */
    static synchronized void assume(int[] encoderCaps) {
        linked = encoderCaps != null;
        asked = linked;
        // Copied, so later changes to the caller's array do not reach this state. An absent answer
        // resets to all zeros.
        caps = linked ? encoderCaps.clone() : new int[6];
    }

    static synchronized String[] encodes() {
        List<String> out = new ArrayList<>(2);

        if (supported(AppleEncNative.H264)) {
            out.add("AVC");
        }

        if (supported(AppleEncNative.HEVC)) {
            out.add("HEVC");
        }

        return out.toArray(new String[0]);
    }

    static synchronized Limit[] encodeLimits() {
        List<Limit> out = new ArrayList<>(2);

        if (supported(AppleEncNative.H264)) {
            out.add(new Limit("AVC", AVC_PROFILES, 8, true));
        }

        if (supported(AppleEncNative.HEVC)) {
            // HEVC: ten bits adds main10.
            boolean deep = caps[AppleEncNative.CAPS + AppleEncNative.DEPTH] > 8;
            out.add(new Limit("HEVC", deep ? HEVC_10_PROFILES : HEVC_PROFILES,
                    deep ? 10 : 8, true));
        }

        return out.toArray(new Limit[0]);
    }

    private static boolean supported(int codec) {
        // Index example: H264 reads slot 0 and HEVC reads slot 3. Before prepare or assume this is
        // always false.
        return asked && caps[codec * AppleEncNative.CAPS + AppleEncNative.SUPPORTED] != 0;
    }
}
