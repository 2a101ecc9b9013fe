/*
 * Judges a probed source against fixed format rules and then against the viewers' decoders and a
 * per-viewer bit budget, returning a Decision that either passes a VideoStream or refuses with a
 * Why code. decide runs the checks in a fixed order: picture present, known codec, source support,
 * pixel format and depth, colours, frame rate, size, bandwidth and viewers. The first failing
 * check wins. A refusal where only some viewers fail carries a passing fallback, which
 * Decision.passed returns. overTheCap and asIs rewrite an existing verdict afterwards, one into a
 * bandwidth refusal and the other into a forced pass.
 */
package com.callaza.soundstage.core.video;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether a source's picture can be sent to viewers as it is. A
 * verdict that refuses carries a {@link Why} value, so a caller can branch
 * on it without reading the wording, along with a detail text and a phrase
 * naming the picture.
 */
public final class Passthrough {

    /**
     * What a verdict that cannot let the picture through is about.
     */
    public static final class Why {
        /** The codec, pixel format or bit depth is not one that is passed through. */
        public static final String FORMAT = "format";
        /** The picture's codec is not passed through by this source. */
        public static final String SOURCE = "source";
        /** The picture is over 60 frames a second. */
        public static final String FRAME_RATE = "frame_rate";
        /**
         * Returned when unsuitable finds a colour range, gamut or Dolby Vision problem.
         */
        public static final String COLOURS = "colours";
        /**
         * Returned when either side is over 8192 pixels; exactly 8192 still passes.
         */
        public static final String TOO_LARGE = "too_large";
        /** No counted viewer decodes it. */
        public static final String NO_VIEWER = "no_viewer";
        /** Some counted viewers decode it and some do not. */
        public static final String SOME_VIEWERS = "some_viewers";
        public static final String PACKET = "packet";

        /**
         * The picture is over the rate each viewer may be sent; the verdict's
         * {@code fitHeight} names the height that would fit.
         */
        public static final String BANDWIDTH = "bandwidth";

        private Why() {
        }
    }

    /** Pixel formats taken as 4:2:0 in 8 and in 10 bits. */
    private static final Set<String> EIGHT_BIT_420 = Set.of("yuv420p", "yuvj420p");
    /**
     * asIs consults only this set, so there any pixel format outside it counts as 8 bits, even one
     * decide would refuse.
     */
    private static final Set<String> TEN_BIT_420 = Set.of("yuv420p10le", "yuv420p10be", "yuv420p10");

    /** The matrices an HDR picture may state. */
    private static final Set<String> HDR_MATRICES = Set.of("bt2020nc");

    /** The matrices of the wide BT.2020 gamut. */
    private static final Set<String> WIDE_MATRICES = Set.of("bt2020nc", "bt2020c");

    private Passthrough() {
    }

    /**
     * A verdict on the picture.
     *
     * <p>{@code stream} is what is sent as it is when {@link #pass} is true.
     * {@code fallback} is a passing verdict for the viewers that can take the
     * picture when this one refuses. {@code picture} describes the source and
     * {@code cantShow} counts the viewers that cannot take it. {@code why} is
     * a {@link Why} value, empty when the picture passes. {@code fitHeight}
     * is the height a bandwidth refusal names, zero otherwise.
     */
    public record Decision(boolean pass, String detail, VideoStream stream, String why, String picture, int cantShow,
            Decision fallback, int fitHeight) {

        /**
         * Null why and picture become empty, so forBandwidth, asIs's isEmpty check and callers
         * never see null there.
         */
        public Decision {
            why = why == null ? "" : why;
            picture = picture == null ? "" : picture;
        }

        /**
         * No fallback and a fitHeight of zero, as for every verdict that is not a bandwidth
         * refusal.
         */
        public Decision(boolean pass, String detail, VideoStream stream, String why, String picture, int cantShow) {
            this(pass, detail, stream, why, picture, cantShow, null, 0);
        }

        /**
         * A passing verdict sends H.264; a refusing one names no stream.
         */
        public Decision(boolean pass, String detail) {
            this(pass, detail, pass ? VideoStream.H264 : null);
        }

        public Decision(boolean pass, String detail, VideoStream stream) {
            // A refusal built here defaults to FORMAT with no picture described; a pass gets an
            // empty why.
            this(pass, detail, stream, pass ? "" : Why.FORMAT, "", 0);
        }

        /**
         * Copies every field and replaces only the fallback; decide uses it to attach the passing
         * verdict to a viewer refusal.
         */
        public Decision withFallback(Decision passing) {
            return new Decision(pass, detail, stream, why, picture, cantShow, passing, fitHeight);
        }

        /** This decision if it passes, otherwise its fallback, which may be null. */
        public Decision passed() {
            // Null when this refuses and no fallback was attached, as with every refusal made by
            // copy alone.
            return pass ? this : fallback;
        }

        /** True when the refusal is about bandwidth. */
        public boolean forBandwidth() {
            return Why.BANDWIDTH.equals(why);
        }

        /** A refusal over the format, with no picture described. */
        public static Decision copy(String reason) {
            return copy(Why.FORMAT, reason, "");
        }

        public static Decision copy(String why, String reason, String picture) {
            // Refusals made here count no viewers and have no fallback or fit height.
            return new Decision(false, reason, null, why, picture, 0);
        }
    }

    /**
     * What each viewer may be sent, in bits a second; zero sets no limit.
     */
    public record Budget(long bitsPerViewer, boolean capped) {
        /**
         * Zero bits makes limits false, so decide skips the bandwidth check.
         */
        public static final Budget NONE = new Budget(0, false);

        public boolean limits() {
            // Any positive rate limits; zero or a negative value sets no limit.
            return bitsPerViewer > 0;
        }
    }

    /**
     * With no budget this overload never returns a bandwidth refusal.
     */
    public static Decision decide(MediaProbe probe, Collection<VideoCapabilities> viewers, boolean outsideTs) {
        return decide(probe, viewers, outsideTs, Budget.NONE);
    }

    /**
     * Turns a passing verdict into a bandwidth refusal when the budget limits
     * what each viewer may be sent, naming the height the cap allows.
     */
    public static Decision overTheCap(Decision passing, Budget budget) {
        // Refusals and unlimited budgets pass through untouched; the picture's own rate is not
        // compared here.
        if (!passing.pass() || !budget.limits()) {
            return passing;
        }
        String detail = String.format(Locale.ROOT,
                "its picture sent as it is went over the %.1f Mbit/s each viewer may be sent",
                budget.bitsPerViewer() / 1e6);
        // The cap is handed over in kbit/s, so 8,000,000 bits a second becomes 8000. The picture
        // text is kept, while cantShow and any fallback are dropped.
        return new Decision(false, detail, null, Why.BANDWIDTH, passing.picture(), 0, null,
                BandwidthRule.capHeight(budget.bitsPerViewer() / 1_000));
    }

    /**
     * Turns a refusal into a verdict that sends the picture as it is anyway,
     * keeping the refusal's detail. Left as it is when there is no refusal,
     * no picture or no known codec.
     */
    public static Decision asIs(Decision refused, MediaProbe probe) {
        if (refused == null || refused.pass()) {
            return refused;
        }
        // Without a known codec no stream can be built, so the refusal stands.
        if (!probe.hasVideo() || probe.videoCodec() == null) {
            return refused;
        }
        String pixels = probe.format().pixelFormat();
        // 10 only for the ten-bit 4:2:0 formats; a null or other format falls to 8.
        int bitDepth = pixels != null && TEN_BIT_420.contains(pixels) ? 10 : 8;
        VideoStream stream = new VideoStream(
                probe.videoCodec(), bitDepth, transfer(probe.colour()));
        // A refusal that described no picture, such as one made by copy(String), is named from the
        // stream instead.
        String picture = refused.picture().isEmpty() ? stream.describe() : refused.picture();
        String detail = picture + ", sent as it is although " + refused.detail();
        // The refusal's viewer count is kept, but its why becomes empty and any fallback is lost.
        return new Decision(true, detail, stream, "", picture, refused.cantShow());
    }

    public static Decision decide(MediaProbe probe, Collection<VideoCapabilities> viewers,
            boolean outsideTs, Budget budget) {
        if (!probe.hasVideo()) {
            // Checked first, since every later step reads the probe's video format.
            return Decision.copy("it has no picture");
        }

        VideoCodec codec = probe.videoCodec();
        MediaProbe.VideoFormat format = probe.format();
        String pixels = format.pixelFormat();
        // The label is the codec's own, else the probed codec name upper-cased, else empty;
        // picture drops whatever is empty.
        String picture = picture(codec != null ? codec.label()
                : format.codecName() == null ? "" : format.codecName().toUpperCase(Locale.ROOT), pixels,
                probe.pictureWidth(), probe.videoHeight());
        if (codec == null) {
            String what = format.codecName() == null ? "of an unknown kind" : format.codecName().toUpperCase(Locale.ROOT);
            return Decision.copy(Why.FORMAT,
                    "its picture is " + what + ", which is not passed through yet", picture);
        }
        // Codecs flagged outsideTs pass only when the caller says the source allows them.
        if (codec.outsideTs() && !outsideTs) {
            return Decision.copy(Why.SOURCE,
                    "its picture is " + codec.label() + ", which this source does not pass through yet", picture);
        }

        // Anything but the listed 4:2:0 formats, including a missing one, maps to 0 and is refused
        // just below.
        int depth = pixels == null ? 0
                : EIGHT_BIT_420.contains(pixels) ? 8
                : TEN_BIT_420.contains(pixels) ? 10
                : 0;
        if (depth == 0) {
            return Decision.copy(Why.FORMAT, "its picture is "
                    + (pixels == null ? "of an unknown pixel format" : pixels)
                    + ", not 4:2:0 in 8 or 10 bits", picture);
        }

        VideoColour colour = probe.colour();
        VideoStream.Transfer transfer = transfer(colour);
        // HLG and PQ both need 10 bits; an 8-bit HDR picture is refused before its colours are
        // examined.
        if (transfer != VideoStream.Transfer.SDR && depth < 10) {
            return Decision.copy(Why.FORMAT, "its HDR picture has 8 bits", picture);
        }

        // The stream exists only once codec, depth and transfer are settled, because unsuitable
        // and the viewers both judge it.
        VideoStream stream = new VideoStream(codec, depth, transfer);
        String unsuitable = unsuitable(stream, colour);
        if (unsuitable != null) {
            return Decision.copy(Why.COLOURS, unsuitable, picture);
        }
        // Allows a little over 60 frames a second before refusing.
        if (probe.videoFrameRate() > 61) {
            return Decision.copy(Why.FRAME_RATE, "its picture is over 60 frames a second", picture);
        }
        int width = probe.pictureWidth();
        int height = probe.videoHeight();
        // Each side is tested on its own, so 8193x100 is refused.
        if (width > VideoCapabilities.MAX_SIDE || height > VideoCapabilities.MAX_SIDE) {
            return Decision.copy(Why.TOO_LARGE,
                    "its picture is " + width + "x" + height
                            + ", more than a client can take",
                    picture);
        }

        // Only viewers that count are asked whether they decode the stream.
        int cantShow = 0;
        // Viewers whose counts() is false add to neither tally; with none counting, both stay zero
        // and the picture passes.
        int able = 0;
        for (VideoCapabilities viewer : viewers) {
            if (!viewer.counts()) {
                continue;
            }
            if (viewer.decodes(stream, width, height)) {
                able++;
            } else {
                cantShow++;
            }
        }
        // Legacy streams are named by codec label alone, newer ones by the stream's fuller
        // description.
        String kind = stream.legacy() ? codec.label() : stream.describe();
        long bitsPerSecond = format.bitsPerSecond();
        // The rate is shown only when the probe knows it, so a zero rate leaves the size last.
        String sent = String.format(Locale.ROOT, "%s %dx%d%s", kind, width, height,
                bitsPerSecond > 0
                        ? String.format(Locale.ROOT, ", %.1f Mbit/s", bitsPerSecond / 1e6) : "");
        // With one able viewer and two failing, the text ends "to 1 viewer, 2 more can't show it".
        String detail = String.format(Locale.ROOT, "%s to %d %s%s", sent,
                able, able == 1 ? "viewer" : "viewers",
                cantShow == 0 ? "" : ", " + cantShow + " more can't show it");
        // Built before the bandwidth and viewer checks so a viewer refusal can carry it as its
        // fallback.
        Decision passing = new Decision(true, detail, stream, "", sent, cantShow);
        // An unknown rate of zero never exceeds the budget. The bandwidth check runs before
        // viewers are weighed, so it wins over them.
        if (budget.limits() && bitsPerSecond > budget.bitsPerViewer()) {
            // A capped budget takes the height from the cap, otherwise from
            // the rate each viewer may be sent.
            int fit = budget.capped() ? BandwidthRule.capHeight(budget.bitsPerViewer() / 1_000)
                    : BandwidthRule.heightFor((int) Math.min(Integer.MAX_VALUE, budget.bitsPerViewer() / 1_000));
            // No fallback here, even when every viewer decodes it. The kbit/s value is clamped to
            // Integer.MAX_VALUE before the cast.
            return new Decision(false, String.format(Locale.ROOT,
                    "its picture is %.1f Mbit/s, more than the %.1f Mbit/s each viewer may be sent",
                    bitsPerSecond / 1e6, budget.bitsPerViewer() / 1e6),
                    null, Why.BANDWIDTH, picture, 0, null, fit);
        }
        // Reached also when no viewer counts, because cantShow is then zero.
        if (cantShow == 0) {
            return passing;
        }
        // For a newer codec that no viewer decodes there is nothing to fall back on, so the
        // refusal stands alone.
        if (able == 0 && !stream.legacy()) {
            return Decision.copy(Why.NO_VIEWER, String.format(Locale.ROOT,
                    "no viewer's computer can decode %s at %dx%d",
                    kind, width, height), picture);
        }
        // A legacy stream no one decodes still gets NO_VIEWER with the pass attached. A mixed
        // result gets SOME_VIEWERS, and its fallback keeps the cantShow count.
        return Decision.copy(able == 0 ? Why.NO_VIEWER : Why.SOME_VIEWERS, String.format(Locale.ROOT,
                "%d %s can't decode %s at %dx%d", cantShow,
                cantShow == 1 ? "viewer" : "viewers", kind, width, height), picture).withFallback(passing);
    }

    /**
     * Names the picture by codec, pixel format and size, leaving out what is
     * not known.
     */
    private static String picture(String codec, String pixels, int width, int height) {
        // A null codec starts the text empty, as does the empty label decide passes.
        StringBuilder out = new StringBuilder(codec == null ? "" : codec);
        if (pixels != null && !pixels.isEmpty()) {
            // A space goes in only when something already precedes it.
            out.append(out.length() > 0 ? " " : "").append(pixels);
        }
        // The size is added only when both sides are positive, so a probe with no size leaves it
        // out.
        if (width > 0 && height > 0) {
            out.append(out.length() > 0 ? " " : "").append(width).append('x').append(height);
        }
        return out.toString();
    }

    /**
     * SDR for a picture that is not HDR, HLG when its effective transfer is
     * arib-std-b67, PQ otherwise.
     */
    public static VideoStream.Transfer transfer(VideoColour colour) {
        // Any picture the colour data does not mark as HDR is SDR, whatever its transfer says.
        if (!colour.isHdr()) {
            return VideoStream.Transfer.SDR;
        }
        // Every other HDR transfer, stated or not, becomes PQ.
        return "arib-std-b67".equals(colour.effectiveTransfer())
                ? VideoStream.Transfer.HLG : VideoStream.Transfer.PQ;
    }

    /**
     * Why a client would not show the picture's colours as meant, or null
     * when it would.
     */
    private static String unsuitable(VideoStream stream, VideoColour colour) {
        // Full range and wide-gamut SDR are judged only for streams that are not legacy.
        boolean newer = !stream.legacy();
        String range = stated(colour.range());

        // Profile 5 is checked before primaries, so it is refused even when its stated colours are
        // BT.2020.
        if (stream.hdr()) {
            // Dolby Vision profile 5 colours come out wrong without Dolby's
            // own handling.
            if (colour.colourWillBeOff()) {
                return "its Dolby Vision profile 5 picture needs Dolby's own colour handling";
            }
            String primaries = stated(colour.primaries());
            String matrix = stated(colour.matrix());
            // A missing or unspecified value is never refused. Primaries of bt709 fail, while
            // unspecified primaries with a bt2020nc matrix pass; a bt2020c matrix fails because
            // HDR allows only bt2020nc.
            if (primaries != null && !primaries.equals("bt2020") || matrix != null && !HDR_MATRICES.contains(matrix)) {
                return "its HDR picture is not in the BT.2020 colours a client shows";
            }
        } else if (newer && stated(colour.matrix()) != null && WIDE_MATRICES.contains(stated(colour.matrix()))) {
            // SDR in BT.2020 is wide gamut too.
            return "its SDR picture is in the wide BT.2020 colours, which a client does not show";
        }

        // A legacy SDR stream in full range still passes; an HDR or newer one is refused.
        if ((stream.hdr() || newer) && "pc".equals(range)) {
            return "its picture uses the full range of values, which a client does not show";
        }

        // Null tells decide the colours are fine, and checking continues.
        return null;
    }

    /**
     * The value stripped and lower-cased, or null when it is missing, empty,
     * "unknown" or "unspecified".
     */
    private static String stated(String value) {
        if (value == null) {
            return null;
        }
        // " Unspecified " becomes "unspecified" and then null, so padding and case never make a
        // value count as stated.
        String key = value.strip().toLowerCase(Locale.ROOT);
        return key.isEmpty() || key.equals("unknown") || key.equals("unspecified") ? null : key;
    }
}
