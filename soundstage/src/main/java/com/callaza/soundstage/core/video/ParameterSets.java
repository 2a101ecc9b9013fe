/*
 * Remembers the latest H.264 or H.265 parameter-set NAL units seen in Annex-B frames. On a
 * keyframe that lacks one, it returns a new array with the cached units prepended, each behind a
 * four-byte start code. complete scans the frame once and passes each NAL unit's byte range to
 * remember, which counts the tracked types present and caches copies of up to 4096 bytes; only
 * slots counted as zero are filled. AV1 and VP9 frames pass through unchanged, and the methods are
 * synchronized, so one instance can be shared across threads.
 */
package com.callaza.soundstage.core.video;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Caches {@code SPS}/{@code PPS} (and HEVC {@code VPS}) parameter sets so keyframes stay
 * decodable even when the stream sends those sets separately rather than with each keyframe.
 *
 * <p>{@link #complete(byte[], VideoCodec, boolean)} scans an Annex-B frame for those NAL units,
 * refreshes the cache, and — on a keyframe missing one of them — prepends the cached copy so the
 * keyframe is self-contained. Only applied for H.264 and H.265.
 */
public final class ParameterSets
{
    /** A parameter set beyond this is not a real SPS/PPS — refuse to cache it rather than grow. */
    private static final int MAX_SET_BYTES = 4096;

    /** Cached parameter sets keyed by NAL unit type (SPS/PPS for H.264; VPS/SPS/PPS for H.265). */
    private final Map<Integer, byte[]> latest = new LinkedHashMap<>();

    /** Forgets the cached sets so a stale set is never re-prepended. */
    public synchronized void clear()
    {
        latest.clear();
    }

    /** Returns {@code annexB} completed with any parameter set it omits on a keyframe. */
    public synchronized byte[] complete(byte[] annexB, VideoCodec codec, boolean keyframe)
    {
        if (codec == VideoCodec.AV1 || codec == VideoCodec.VP9) {
            return annexB;
        }
        // Indexed by slot: SPS and PPS for H.264; VPS, SPS and PPS for H.265.
        var seen = new int[3]; // counts of the tracked set types found in this frame
        int nalStart = -1;
        int startType = -1;
        int i = 0;
        while (i + 3 <= annexB.length) {
            // A start code counts only if a header byte follows it; a four-byte start code matches
            // at its last three bytes, and its extra zero is trimmed from the previous unit.
            if (annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1 && i + 3 < annexB.length) {
                if (nalStart >= 0) {
                    remember(annexB, nalStart, i, startType, codec, seen);
                }
                nalStart = i + 3;
                startType = type(annexB[nalStart] & 0xFF, codec);
                i += 3;
                continue;
            }
            i++;
        }
        if (nalStart >= 0) {
            // The last NAL unit runs to the end of the frame.
            remember(annexB, nalStart, annexB.length, startType, codec, seen);
        }
        if (!keyframe) {
            return annexB;
        }
        // (On a keyframe) prepend any parameter set the frame is missing but we have cached.
        var missing = codec == VideoCodec.HEVC ? new int[] { 32, 33, 34 } : new int[] { 7, 8 };
        ByteArrayOutputStream out = null;
        for (int k = 0; k < missing.length; k++) {
            if (seen[k] <= 0) {
                byte[] cached = latest.get(missing[k]);
                if (cached != null) {
                    if (out == null) {
                        out = new ByteArrayOutputStream();
                    }
                    out.write(0);
                    out.write(0);
                    out.write(0);
                    out.write(1);
                    out.writeBytes(cached);
                }
            }
        }
        if (out == null) {
            return annexB;
        }
        out.writeBytes(annexB);
        return out.toByteArray();
    }

    private void remember(byte[] annexB, int from, int to, int type, VideoCodec codec, int[] seen)
    {
        int end = to;
        // Trailing zeros are trimmed, so a unit ending in a zero byte is cut short too.
        while (end > from && annexB[end - 1] == 0) {
            end--; // strip the next NAL's leading zeros and trailing zero padding
        }
        int slot = slot(type, codec);
        if (slot < 0) {
            return;
        }
        seen[slot]++;
        // The set is counted as seen before the size check, so an oversized or empty set blocks a
        // prepend without being cached.
        if (end - from <= 0 || end - from > MAX_SET_BYTES) {
            return;
        }
        var copy = new byte[end - from];
        System.arraycopy(annexB, from, copy, 0, copy.length);
        // A newer set of the same type replaces the older one.
        latest.put(type, copy);
    }

    private static int type(int firstByte, VideoCodec codec)
    {
        // Reads the NAL unit type from the header byte: six bits after the first bit for H.265,
        // five low bits for H.264.
        return codec == VideoCodec.HEVC ? (firstByte >> 1) & 0x3F : firstByte & 0x1F;
    }

    private static int slot(int type, VideoCodec codec)
    {
        if (codec == VideoCodec.HEVC) {
            return type >= 32 && type <= 34 ? type - 32 : -1;
        }
        return type == 7 ? 0 : type == 8 ? 1 : -1;
    }
}
