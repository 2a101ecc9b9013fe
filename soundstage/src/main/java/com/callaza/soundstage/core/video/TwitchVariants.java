/*
 * Picks an HLS rendition from a Twitch master listing for a room. choose narrows the picture
 * renditions by codec preference, then by a height ceiling, then by bandwidth and smooth playback,
 * and takes the tallest left. soundOnly picks the cheapest audio rendition. codecOf turns a codecs
 * attribute into a VideoCodec and drives every codec decision here.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.hls.HlsVariant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Choosing a Twitch rendition out of the master's listing. */
public final class TwitchVariants {
    private TwitchVariants() {}

    /**
     * The best picture rendition at or under the ceiling that fits the room's
     * bandwidth, preferring ones the room plays smoothly.
     *
     * @param maxHeight the ceiling; never taken below the shortest offered rendition
     * @return the chosen rendition, or null when the listing has no picture
     */
    public static HlsVariant choose(List<HlsVariant> variants, int maxHeight, PictureRoom room) {
        List<HlsVariant> pictures = new ArrayList<>();
        List<HlsVariant> shown = new ArrayList<>();
        List<HlsVariant> h264 = new ArrayList<>();
        for (HlsVariant v : variants) {
            VideoCodec codec = codecOf(v.codecs());
            // Renditions with no stated height or no recognised video codec are not pictures and
            // take no part in choose.
            if (v.height() <= 0 || codec == null) continue;
            pictures.add(v);
            if (room.passable().contains(codec)) shown.add(v);
            if (codec == VideoCodec.H264) h264.add(v);
        }
        // Codecs the room passes first, then H.264, then any picture at all.
        List<HlsVariant> offered = !shown.isEmpty() ? shown
                : !h264.isEmpty() ? h264 : pictures;
        if (offered.isEmpty()) return null;
        // For example, with heights 1080, 720 and 480 and a ceiling of 360, shortest is 480, so
        // most becomes 480 and only the 480 rendition stays under.
        int shortest = Integer.MAX_VALUE;
        for (HlsVariant v : offered) shortest = Math.min(shortest, v.height());
        // A ceiling below every offered height falls to the shortest offered.
        int most = Math.max(maxHeight, shortest);
        List<HlsVariant> under = new ArrayList<>(); // the ceiling, bandwidth aside
        for (HlsVariant v : offered) if (v.height() <= most) under.add(v);
        // Within bandwidth, the smoothly playable first, else any that fits; if nothing
        // fits the bandwidth, the smallest under the ceiling.
        List<HlsVariant> fitting = new ArrayList<>();
        List<HlsVariant> smooth = new ArrayList<>();
        for (HlsVariant v : under) {
            if (!fits(v, room.maxBitsPerSecond())) continue;
            fitting.add(v);
            // Where the width is unstated it is taken from the height at 16:9, so the smoothness
            // test always gets a size.
            boolean playsSmoothly = room.smooth().plays(codecOf(v.codecs()),
                    v.width() > 0 ? v.width() : PictureSize.sixteenByNineWidth(v.height()),
                    v.height(), v.frameRate());
            if (playsSmoothly) smooth.add(v);
        }
        // Bandwidth is a preference, not a filter: with nothing fitting, the cheapest rendition
        // under the ceiling is still returned. under always holds the shortest offered rendition,
        // so this is never null.
        if (fitting.isEmpty()) return smallest(under);
        HlsVariant best = null;
        // Ties fall to better: tallest, then highest frame rate, then lowest bandwidth; the first
        // one met wins only on a full tie.
        for (HlsVariant v : (smooth.isEmpty() ? fitting : smooth)) if (best == null || better(v, best)) best = v;
        return best;
    }

    /**
     * The lightest rendition with no video codec, if the listing names one; otherwise
     * the lightest of all. Null for an empty listing.
     */
    public static HlsVariant soundOnly(List<HlsVariant> variants) {
        HlsVariant best = null;
        for (HlsVariant v : variants) {
            boolean bare = codecOf(v.codecs()) == null;
            boolean bestBare = best != null && codecOf(best.codecs()) == null;
            // A codec-less rendition always beats one with a codec; between two of the same kind,
            // the lower bandwidth wins, and the earlier one on a tie.
            if (best == null || (bare && !bestBare) || (bare == bestBare && v.bandwidth() < best.bandwidth()))
                best = v;
        }
        return best;
    }

    /**
     * The first video codec named in a rendition's codecs attribute, or null when
     * none is recognised.
     */
    public static VideoCodec codecOf(String codecs) {
        if (codecs == null) return null;
        // Entries are checked in order, so "mp4a.40.2,avc1.4d401f" returns H264: audio entries
        // match no prefix and are passed over.
        for (String codec : codecs.split(",")) {
            String c = codec.strip().toLowerCase(Locale.ROOT);
            if (c.startsWith("avc1") || c.startsWith("avc3")) return VideoCodec.H264;
            if (c.startsWith("hvc1") || c.startsWith("hev1")) return VideoCodec.HEVC;
            if (c.startsWith("av01")) return VideoCodec.AV1;
            if (c.startsWith("vp09")) return VideoCodec.VP9;
        }
        return null;
    }

    /** Higher first; at equal height the smoother frame rate, then the lighter on bandwidth. */
    private static boolean better(HlsVariant v, HlsVariant than) {
        if (v.height() != than.height()) return v.height() > than.height();
        if (v.frameRate() != than.frameRate()) return v.frameRate() > than.frameRate();
        return v.bandwidth() < than.bandwidth();
    }

    /** Fits the room's ceiling: none set, no bandwidth stated, or within it. */
    private static boolean fits(HlsVariant v, long maxBits) {
        // A non-positive ceiling or bandwidth means unknown, and unknown never rules a rendition
        // out.
        return maxBits <= 0 || v.bandwidth() <= 0 || v.bandwidth() <= maxBits;
    }

    /**
     * Returns the lowest stated bandwidth, the shorter rendition on a tie, so renditions stating 0
     * come first.
     */
    private static HlsVariant smallest(List<HlsVariant> variants) {
        HlsVariant best = null;
        for (HlsVariant v : variants) if (best == null || v.bandwidth() < best.bandwidth()
                || (v.bandwidth() == best.bandwidth() && v.height() < best.height())) best = v;
        return best;
    }
}
