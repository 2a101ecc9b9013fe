/*
 * Parses Matroska and WebM structure, either from an EbmlReader or from byte arrays already in
 * memory. It reads segment info and SeekHead entries, turns TrackEntry elements into MediaTrack
 * objects, and splits Block headers and their lacing into frame ranges. A track is built in two
 * passes. First, entry walks every child into MediaTrack fields and local holders. Next it decodes
 * the codec private data, and only then does it derive the sample rate, handler, codec string and
 * display size. Bad input mostly gives null or an unplayable reason on the track; only info and
 * trackEntries throw IOException.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.CodecString;
import dev.calbevel.armaweave.media.ColorInfo;
import dev.calbevel.armaweave.media.PcmFormat;
import dev.calbevel.armaweave.media.wire.WaveFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Pure byte parsing for the Matroska family (WebM included). No player logic, no
 * service references.
 *
 * <p>Builds on {@link Ebml} (the generic EBML primitives) and adds what is specific to
 * Matroska: the element IDs, TrackEntry reading, and Block lacing.
 */
final class Matroska {

    /**
     * Holds only static constants and helpers, so no instance is ever made.
     */
    private Matroska() {}

    /** EBML header. */
    static final int ID_EBML = 0x1A45DFA3;
    /** Segment, the whole rest of the file. */
    static final int ID_SEGMENT = 0x18538067;

    /** Segment Info: timestamp scale and duration. */
    static final int ID_INFO = 0x1549A966;
    /** Track metadata: one TrackEntry per stream. */
    static final int ID_TRACKS = 0x1654AE6B;
    /** A cluster containing blocks with the media data. */
    static final int ID_CLUSTER = 0x1F43B675;
    /** Cues, the seek index. */
    static final int ID_CUES = 0x1C53BB6B;
    /** The index of the important top-level segment elements: Info/Tracks/Cues/Chapters positions. */
    static final int ID_SEEKHEAD = 0x114D9B74;

    /** Metadata for the whole file, such as Title/Artist. */
    static final int ID_TAGS = 0x1254C367;
    /** Chapters with their titles. */
    static final int ID_CHAPTERS = 0x1043A770;
    /** Attachments. */
    static final int ID_ATTACH = 0x1941A469;

    // Inside a Cluster/Block.

    /** The cluster's position, by the timecode unit. */
    static final int ID_TIMECODE = 0xE7;

    static final int ID_SIMPLEBLOCK = 0xA3;
    static final int ID_BLOCKGROUP = 0xA0;

    /** Inside BlockGroup. */
    static final int ID_BLOCK = 0xA1;
    static final int ID_REFERENCE = 0xFB;
    static final int ID_BLOCKDURATION = 0x9B;

    // --- Bounds ---

    /** How many tracks one file may declare. */
    static final int MAX_TRACKS = 1000;
    /**
     * The largest header {@link Ebml#head} reads: four ID bytes and an eight-byte size.
     */
    static final int HEADER_PEEK = 4 + 8;
    /** The largest block taken into memory whole. */
    static final int MAX_BLOCK = 1 << 30;
    /** One lace frame. */
    static final int MAX_FRAME = 1 << 28;

    /**
     * Walks the direct children of the element content in {@code b[from, to)}.
     * {@code each} receives {@code {id, contentOffset, size}}.
     *
     * <p>Iteration stops instead of failing at the first child that cannot be read or
     * runs past {@code to}; whatever was passed on by that point stays.
     */
    static void children(byte[] b, int from, int to, Consumer<int[]> each) {
        // p moves by header length plus size on each step. Example: a child at p=10 with a 2-byte
        // header and size 5 is passed as {id, 12, 5}, and the next header is read at 17.
        int p = from;
        while (p < to) {
            Ebml.Head h = Ebml.head(b, p);
            // A null head, a negative size or a child that overruns to ends the walk quietly; the
            // callbacks already made stand and the caller gets no error.
            if (h == null || h.size() < 0 || p + h.headerLen() + h.size() > to) {
                return;
            }
            // The size is narrowed to int safely, since it was just bounded by to, which is an
            // int.
            each.accept(new int[] {(int) h.id(), p + h.headerLen(), (int) h.size()});
            p += (int) (h.headerLen() + h.size());
        }
    }

    // --- Segment level ---

    /** Segment Info: the {@code TimestampScale} in nanoseconds and the duration in its units. */
    record Info(long scaleNanos, long durationUnits) {}

    /**
     * Starts from a scale of 1,000,000 ns and a duration of 0, and overwrites them with any
     * matching children the reader yields; a repeated child means the last one wins.
     */
    static Info info(EbmlReader r, EbmlReader.Element info) throws IOException {
        long scale = 1_000_000L;
        double duration = 0;
        for (EbmlReader.Element c : r.children(info)) {
            if (c.id() == 0x2AD7B1) {
                // The current scale is passed as the default, so a child that cannot be read
                // leaves the scale unchanged, and a zero is ignored just below.
                long v = r.uint(c, scale);
                if (v != 0) {
                    scale = v;
                }
            } else if (c.id() == 0x4489) {
                duration = r.floating(c, 0);
            }
        }
        // A scale past UINT_MAX is a hostile file, rejected; a zero one is an
        // unset value, read as the default above.
        if (scale < 0 || scale > 0xFFFFFFFFL) {
            // A value with its top bit set is negative as a Java long, so the first test catches
            // it too; the message prints it unsigned.
            throw new IOException("TimestampScale " + Long.toUnsignedString(scale) + " is past UINT_MAX");
        }
        // Duration is in timestamp units; NaN, infinite or out-of-range values
        // count as unknown.
        boolean known = duration > 0 && duration < (double) Long.MAX_VALUE / (double) scale;
        // An unknown duration becomes 0, and a known one is truncated to whole units, e.g.
        // 3500000.7 becomes 3500000.
        return new Info(scale, known ? (long) duration : 0);
    }

    /** A SeekHead entry: an element ID and its position. */
    record Seek(long id, long position) {}

    /**
     * Reads each entry child of the SeekHead for an ID and a position, and returns them in file
     * order with the positions as read. An entry with no readable position keeps -1 and is
     * dropped. One with no ID stays listed, with id 0.
     */
    static List<Seek> seekHead(EbmlReader r, EbmlReader.Element head) {
        List<Seek> out = new ArrayList<>();
        for (EbmlReader.Element e : r.children(head)) {
            if (e.id() != 0x4DBB) {
                continue;
            }
            long id = 0;
            long pos = -1;
            for (EbmlReader.Element c : r.children(e)) {
                if (c.id() == 0x53AB) {
                    id = r.uint(c, 0);
                } else if (c.id() == 0x53AC) {
                    pos = r.uint(c, -1);
                }
            }
            if (pos >= 0) {
                out.add(new Seek(id, pos));
            }
        }
        return out;
    }

    // -------- TrackEntry --------

    /** Turn the Tracks element into track descriptions. */
    static List<MediaTrack> trackEntries(EbmlReader r, EbmlReader.Element tracks) throws IOException {
        // Only TrackEntry children are read; the output holds one MediaTrack per entry, in file
        // order.
        List<MediaTrack> out = new ArrayList<>();
        for (EbmlReader.Element c : r.children(tracks)) {
            if (c.id() != 0xAE) {
                continue;
            }
            // Checked before each add, so exactly MAX_TRACKS entries are accepted and the next one
            // throws.
            if (out.size() >= MAX_TRACKS) {
                throw new IOException("more than " + MAX_TRACKS + " tracks");
            }
            // A TrackEntry is a handful of short fields; a cut off or oversized one
            // fails the whole read.
            byte[] b = r.body(c, 16777216);
            if (b == null) {
                throw new IOException("a TrackEntry is cut off or larger than 16777216 bytes");
            }
            // The entry is parsed over the whole returned buffer, so its child offsets start at 0.
            out.add(entry(b, 0, b.length));
        }
        return out;
    }

    private static MediaTrack entry(byte[] b, int from, int to) {
        MediaTrack t = new MediaTrack();
        // The timescale is fixed at 1,000,000,000 for every track, whatever the segment's scale.
        t.timescale = 1_000_000_000;
        t.defaultTrack = true; // FlagDefault defaults to 1.

        // TrackType, AudioChannels
        long[] type = {0}, channels = {1};
        // CodecID
        String[] codecId = {""};
        // SamplingFrequency
        double[] rate = {8000};
        // BitsPerChannel
        int[] depth = {0};

        // Single-element arrays carry values out of the lambdas, since a lambda cannot assign
        // local variables. They are used only after the walk. A repeated child overwrites the
        // earlier one, so the last one wins.
        children(b, from, to, c -> {
            switch (c[0]) {
                case 0xD7 -> t.id = (int) Ebml.uint(b, c[1], c[2]);
                case 0x83 -> type[0] = Ebml.uint(b, c[1], c[2]);
                case 0x86 -> codecId[0] = Ebml.str(b, c[1], c[2]);
                // video may write into depth through its Colour child; codec reads that value
                // later.
                case 0xE0 -> video(b, c[1], c[1] + c[2], t, depth);
                // The audio child is walked in place. The bit depth goes straight onto the track,
                // while the rate and channel count wait for audio to check them.
                case 0xE1 -> children(b, c[1], c[1] + c[2], a -> {
                    if (a[0] == 0xB5) {
                        // rate starts at 8000, so a track with no rate child reads as 8000.
                        rate[0] = Ebml.flt(b, a[1], a[2]);
                    } else if (a[0] == 0x9F) {
                        channels[0] = Ebml.uint(b, a[1], a[2]);
                    } else if (a[0] == 0x6264) {
                        t.bitDepth = (int) Ebml.uint(b, a[1], a[2]);
                    }
                });
                case 0x536E -> t.name = Ebml.str(b, c[1], c[2]);
                case 0x22B59C -> t.language = Ebml.str(b, c[1], c[2]);
                case 0x23E383 -> t.defaultDurationNanos = Ebml.uint(b, c[1], c[2]);
                // 0x88: zero means not default.
                case 0x88 -> t.defaultTrack = Ebml.uint(b, c[1], c[2]) != 0;
                // 0x55AA: zero means not forced.
                case 0x55AA -> t.forced = Ebml.uint(b, c[1], c[2]) != 0;
                // The track's roles: FlagVisualImpaired marks an audio description,
                // FlagCommentary a commentary track.
                case 0x55AC -> {
                    if (Ebml.uint(b, c[1], c[2]) != 0) {
                        t.kind = "descriptions"; // audio description
                    }
                }
                // When both role flags are non-zero, the one that comes later in the entry decides
                // kind.
                case 0x55AF -> {
                    if (Ebml.uint(b, c[1], c[2]) != 0) {
                        t.kind = "commentary";
                    }
                }
                case 0x6D80 -> contentEncodings(b, c[1], c[1] + c[2], t);
                // Copied out of b so that it outlives the entry buffer; decodePrivateData may
                // replace it later.
                case 0x63A2 -> t.config = Arrays.copyOfRange(b, c[1], c[1] + c[2]);
                default -> {}
            }
        });

        // Decode the private data first; the codec parsing below reads it.
        decodePrivateData(t);

        // Runs for every track type, so a video track with no audio child still gets sampleRate
        // 8000 and channels 1.
        audio(t, rate[0], channels[0]);
        // MP4-style handler names for the track type.
        t.handler = type[0] == 1 ? "vide" : type[0] == 2 ? "soun" : type[0] == 17 ? "text" : "data";
        // Must run after decodePrivateData and the Video walk. It reads the decoded config, width,
        // height and the Colour depth, and for PCM the bit depth from the audio child.
        codec(t, codecId[0], depth[0]);

        // A file lacking display dimensions means the stored size IS the flat one
        // (Matroska's default).
        if (t.displayWidth == 0) {
            // Example: a 1920x1080 track with no display size gets a display size of 1920x1080.
            t.displayWidth = t.width;
            t.displayHeight = t.height;
        }
        return t;
    }

    /**
     * Sample rate and channel count. SamplingFrequency is a float field; NaN, negative,
     * or above INT_MAX fall back to 8000.
     */
    private static void audio(MediaTrack t, double rate, long channels) {
        // A fractional rate is truncated, e.g. 44100.5 becomes 44100. Positive infinity fails the
        // upper bound and falls back to 8000.
        t.sampleRate = (!Double.isNaN(rate) && rate >= 0 && rate <= Integer.MAX_VALUE) ? (int) rate : 8000;
        // A count with its top bit set arrives as a negative long and is refused here.
        if (channels >= 0 && channels <= Integer.MAX_VALUE) {
            t.channels = (int) channels;
        } else {
            // The parse does not fail; the channel count is left unset and the track carries a
            // reason instead.
            t.unplayable = "its channel count " + Long.toUnsignedString(channels) + " is past INT32_MAX";
        }
    }

    /**
     * ContentEncodings: compression or encryption applied to the frames or the codec
     * private data. A track whose encoding cannot be read is marked unplayable.
     */
    private static void contentEncodings(byte[] b, int from, int to, MediaTrack t) {
        // ContentEncoding may repeat, but applying several in sequence is not
        // read: only the first is kept, and more than one makes the track
        // unplayable.
        int[] count = {0};
        // count rises for every encoding child, but the test is made before the increment, so only
        // the first child reaches contentEncoding.
        children(b, from, to, c -> {
            if (c[0] != 0x6240 || count[0]++ > 0) {
                return;
            }
            t.encoding = contentEncoding(b, c[1], c[1] + c[2]);
        });
        // Example: two encoding children leave count at 2, so the track is unplayable even though
        // the first one was parsed.
        if (count[0] > 1) {
            t.unplayable = "its frames have more than one ContentEncoding, which is not read";
        } else if (t.encoding != null && !t.encoding.readable()
                && (t.encoding.appliesToFrames() || t.encoding.appliesToPrivateData())) {
            // An unreadable encoding marks the track only when it covers frames or private data;
            // one with neither scope bit set is ignored.
            t.unplayable = "its frames use " + t.encoding.describe() + ", which is not read";
        }
    }

    /**
     * The scope is a bit field: bit 0 means frames and bit 1 means private data, as the last two
     * constructor arguments show. Example: scope 3 sets both, and scope 0 sets neither.
     */
    private static ContentEncoding contentEncoding(byte[] b, int from, int to) {
        // encodingScope, encodingType, compAlgo; defaults are "frames",
        // compression and zlib.
        long[] v = {1, 0, 0};

        // The compression's settings: header stripping's bytes.
        byte[][] settings = {new byte[0]};
        children(b, from, to, c -> {
            switch (c[0]) {
                case 0x5032 -> v[0] = Ebml.uint(b, c[1], c[2]);
                case 0x5033 -> v[1] = Ebml.uint(b, c[1], c[2]);
                case 0x5034 -> children(b, c[1], c[1] + c[2], q -> {
                    if (q[0] == 0x4254) {
                        v[2] = Ebml.uint(b, q[1], q[2]);
                    } else if (q[0] == 0x4255) {
                        settings[0] = Arrays.copyOfRange(b, q[1], q[1] + q[2]);
                    }
                });
                default -> {}
            }
        });
        ContentEncoding.Method m;
        // A type of 1 means encryption whatever algorithm was given; any other type is treated as
        // compression.
        if (v[1] == 1) {
            m = ContentEncoding.Method.ENCRYPTION;
        } else {
            // Algorithm values 0 to 3 map to the four named methods; every other value maps to
            // OTHER.
            m = switch ((int) v[2]) {
                case 0 -> ContentEncoding.Method.ZLIB;
                case 1 -> ContentEncoding.Method.BZLIB;
                case 2 -> ContentEncoding.Method.LZO;
                case 3 -> ContentEncoding.Method.HEADER_STRIPPING;
                default -> ContentEncoding.Method.OTHER;
            };
        }
        // settings stays an empty array when the compression has no settings child.
        return new ContentEncoding(
                m, settings[0], (v[0] & 1) != 0, (v[0] & 2) != 0);
    }

    /**
     * Unwrap the codec private data when its encoding demands it.
     *
     * <p>Runs only after the whole TrackEntry is read, since CodecPrivate and
     * ContentEncodings may come in either order.
     */
    private static void decodePrivateData(MediaTrack t) {
        // Does nothing without an encoding, when it does not cover private data, or when the
        // config is empty. It also does nothing when the encoding is unreadable, in which case
        // contentEncodings has already marked the track.
        ContentEncoding e = t.encoding;
        if (e == null || !e.appliesToPrivateData() || !e.readable() || t.config.length == 0) {
            return;
        }
        byte[] plain = e.decode(t.config);
        // On failure, the encoded config stays in place, and only the unplayable reason records
        // the problem.
        if (plain == null) {
            t.unplayable = "its codec private data cannot be decoded";
        } else {
            t.config = plain;
        }
    }

    /** The Video element: pixel size, display size and colour. */
    private static void video(byte[] b, int from, int to, MediaTrack t, int[] depth) {
        // A display size of 0, or a missing one, is filled from the pixel size afterwards in
        // entry.
        children(b, from, to, c -> {
            switch (c[0]) {
                case 0xB0 -> t.width = (int)  Ebml.uint(b, c[1], c[2]);
                case 0xBA -> t.height = (int) Ebml.uint(b, c[1], c[2]);
                case 0x54B0 -> t.displayWidth = (int) Ebml.uint(b, c[1], c[2]);
                case 0x54BA -> t.displayHeight = (int) Ebml.uint(b, c[1], c[2]);
                // colour writes the shared depth holder that codec reads later.
                case 0x55B0 -> t.color = colour(b, c[1], c[1] + c[2], depth);
                default -> {}
            }
        });
    }

    /** The Colour element: the CICP codes, HDR's static mastering metadata. */
    private static ColorInfo colour(byte[] b, int from, int to, int[] depth) {
        // Defaults are "unspecified", so leaving anything absent means the same
        // as saying so.
        int[] v = {2, 2, 2, 0, 0, 0};
        // v's first four slots are the four leading ColorInfo arguments, and slots 4 and 5 hold
        // MaxCLL and MaxFALL, so the child IDs fill them out of order. m holds the ten mastering
        // floats in ID order.
        float[] m = new float[10];
        boolean[] mastering = {false};
        children(b, from, to, c -> {
            switch (c[0]) {
                case 0x55B1 -> v[2] = (int) Ebml.uint(b, c[1], c[2]);
                case 0x55B9 -> v[3] = (int) Ebml.uint(b, c[1], c[2]);
                case 0x55BA -> v[1] = (int) Ebml.uint(b, c[1], c[2]);
                case 0x55BB -> v[0] = (int) Ebml.uint(b, c[1], c[2]);
                case 0x55BC -> v[4] = (int) Ebml.uint(b, c[1], c[2]);
                case 0x55BD -> v[5] = (int) Ebml.uint(b, c[1], c[2]);
                case 0x55D0 -> {
                    mastering[0] = true;
                    children(b, c[1], c[1] + c[2], q -> {
                        // A mastering child is placed by its offset from 0x55D1, so 0x55D1 through
                        // 0x55DA fill m[0] through m[9]. Other IDs are skipped, and missing values
                        // stay 0.
                        int i = q[0] - 0x55D1;
                        if (i >= 0 && i < m.length) {
                            m[i] = (float) Ebml.flt(b, q[1], q[2]);
                        }
                    });
                }
                case 0x55B2 -> depth[0] = (int) Ebml.uint(b, c[1], c[2]);
                default -> {}
            }
        });
        // A mastering metadata element, MaxCLL or MaxFALL each count as HDR
        // metadata.
        ColorInfo.HdrMetadata hdr = (mastering[0] || v[4] > 0 || v[5] > 0)
                ? new ColorInfo.HdrMetadata(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9], v[4], v[5])
                : null;
        // hdr is null unless one of the three is present; an empty mastering element still gives
        // an HdrMetadata of zeros.
        return new ColorInfo(v[0], v[1], v[2], v[3], hdr);
    }

    /** Maps the CodecID to the codec and its codec string, reading CodecPrivate where needed. */
    private static void codec(MediaTrack t, String id, int colourDepth) {
        // CodecPrivate: the avcC / hvcC / av1C record for those codecs.
        byte[] cp = t.config;
        // rec is set only for AVC, HEVC and AV1. Those three take their codec string and details
        // from CodecPrivate after the switch, while the others set t.codec directly.
        CodecRecords.Parsed rec = null;
        switch (id) {
            case "V_MPEG4/ISO/AVC" -> {
                t.codecId = Codec.AVC;
                rec = CodecRecords.avcC(cp);
            }
            case "V_MPEGH/ISO/HEVC" -> {
                t.codecId = Codec.HEVC;
                // HEVC always gets the hvc1 name, whatever the record holds.
                rec = CodecRecords.hvcC(cp, "hvc1");
            }
            case "V_AV1" -> {
                t.codecId = Codec.AV1;
                rec = CodecRecords.av1C(cp);
            }
            case "V_VP9" -> {
                t.codecId = Codec.VP9;
                // Example: with no BitsPerChannel the depth is 8 and the profile argument is 0; a
                // depth of 10 gives a profile argument of 2.
                t.bitDepth = colourDepth == 0 ? 8 : colourDepth; // BitsPerChannel isn't required
                t.codec = CodecString.vp9(t.bitDepth > 8 ? 2 : 0,
                        CodecString.vp9Level(t.width, t.height), t.bitDepth);
            }
            case "V_VP8" -> {
                t.codecId = Codec.VP8;
                t.codec = "vp8";
            }
            case "A_AAC" -> {
                t.codecId = Codec.AAC;
                // The AAC codec string depends on the audio object type read from the private
                // data.
                t.codec = CodecString.aac(CodecRecords.audioObjectType(cp));
            }
            case "A_OPUS" -> {
                t.codecId = Codec.OPUS;
                t.codec = "opus";
            }
            case "A_VORBIS" -> {
                t.codecId = Codec.VORBIS;
                t.codec = "vorbis";
            }
            case "A_FLAC" -> {
                t.codecId = Codec.FLAC;
                t.codec = "flac";
            }
            case "A_AC3" -> {
                t.codecId = Codec.AC3;
                t.codec = "ac-3";
            }
            case "A_DTS", "A_DTS/EXPRESS", "A_DTS/LOSSLESS" -> {
                t.codecId = Codec.DTS;
                t.codec = "dtsc";
            }
            case "A_TRUEHD" -> {
                t.codecId = Codec.TRUEHD;
                t.codec = "mlpa";
            }
            case "A_EAC3" -> {
                t.codecId = Codec.EAC3;
                t.codec = "ec-3";
            }
            case "A_MPEG/L2" -> {
                t.codecId = Codec.MP2;
                t.codec = "mp2";
            }
            case "A_MS/ACM" -> acm(t, cp);
            // 8-bit little-endian PCM is unsigned, wider depths signed.
            case "A_PCM/INT/LIT" -> pcm(t, id, t.bitDepth == 8 ? PcmFormat.Kind.UNSIGNED : PcmFormat.Kind.SIGNED, false);
            // Big-endian integer PCM is signed at every depth. All three PCM cases use the depth
            // that came from the audio child.
            case "A_PCM/INT/BIG" -> pcm(t, id, PcmFormat.Kind.SIGNED, true);
            case "A_PCM/FLOAT/IEEE" -> pcm(t, id, PcmFormat.Kind.FLOAT, false);
            case "V_MPEG1" -> {
                t.codecId = Codec.MPEG1;
                t.codec = "mp4v.6A";
            }
            case "V_MPEG2" -> {
                t.codecId = Codec.MPEG2;
                t.codec = "mp4v.61";
            }
            case "V_MPEG4/ISO/SP", "V_MPEG4/ISO/ASP", "V_MPEG4/ISO/AP" -> {
                t.codecId = Codec.MPEG4;
                t.codec = "mp4v.20";
            }
            case "A_MPEG/L3" -> {
                t.codecId = Codec.MP3;
                t.codec = "mp3";
            }
            case "S_TEXT/UTF8" -> {
                t.codecId = Codec.SUBRIP;
                t.codec = "subrip";
            }
            case "S_TEXT/ASS", "S_TEXT/SSA" -> {
                t.codecId = Codec.ASS;
                t.codec = "ass";
            }
            case "S_TEXT/WEBVTT", "D_WEBVTT/SUBTITLES", "D_WEBVTT/CAPTIONS", "D_WEBVTT/DESCRIPTIONS",
                 "D_WEBVTT/METADATA" -> {
                t.codecId = Codec.WEBVTT;
                t.codec = "wvtt";
            }
            // codecId is left unset here, so an unknown CodecID is carried only as the codec
            // string.
            default -> t.codec = id; // Unknown codecs keep their CodecID.
        }
        if (rec != null) {
            t.codec = rec.codecString();
            // Colour's BitsPerChannel wins over the record's depth.
            t.bitDepth = colourDepth != 0 ? colourDepth : rec.bitDepth();
            // A record that reports a NAL length of 0 gets 4 instead.
            t.nalLength = rec.nalLength() == 0 ? 4 : rec.nalLength();
            t.parameterSets = rec.parameterSets();
        }
    }

    /** Raw PCM: the coded kind and depth are the codec. */
    private static void pcm(MediaTrack t, String id, PcmFormat.Kind kind, boolean big) {
        // When PcmFormat.of rejects the kind and depth, the raw CodecID becomes the codec string
        // and codecId is not set.
        PcmFormat f = PcmFormat.of(kind, t.bitDepth, big);
        if (f == null) {
            t.codec = id;
            return;
        }
        t.codecId = Codec.PCM;
        t.codec = f.codecString();
    }

    /**
     * A_MS/ACM audio: the real codec is given by the format tag of the WAVEFORMATEX in
     * CodecPrivate.
     */
    private static void acm(MediaTrack t, byte[] cp) {
        WaveFormat w = WaveFormat.parse(cp);
        // Missing or short CodecPrivate keeps the codec as A_MS/ACM.
        if (w == null) {
            t.codec = "A_MS/ACM";
            return;
        }

        // Only four tags are mapped. Any other tag keeps the A_MS/ACM string, and the WAVEFORMATEX
        // stays as the config.
        switch (w.tag()) {
            case WaveFormat.MP2 -> {
                t.codecId = Codec.MP2;
                t.codec = "mp2";
                // The WAVEFORMATEX is no MP2 config; drop it.
                t.config = new byte[0];
            }
            case WaveFormat.WMA_V1 -> {
                t.codecId = Codec.WMA1;
                t.codec = "wmav1";
            }
            case WaveFormat.WMA_V2 -> {
                t.codecId = Codec.WMA2;
                t.codec = "wmav2";
            }
            case WaveFormat.WMA_PRO -> {
                t.codecId = Codec.WMAPRO;
                t.codec = "wmapro";
            }
            default -> t.codec = "A_MS/ACM";
        }
    }

    /**
     * A frame's duration: the track's default when the block gives none, else the block
     * duration split evenly over its frames (at least one), multiplied without overflow
     * through {@link Nanos#multiply}.
     */
    static long frameNanos(MediaTrack t, long blockDurationUnits, long scaleNanos, int frames) {
        // Example: a block duration of 40 units at scale 1,000,000 over 2 frames gives 40,000,000
        // / 2 = 20,000,000 ns. A zero or negative block duration returns the track default as it
        // is, not divided by the frame count.
        if (blockDurationUnits <= 0) {
            return t.defaultDurationNanos;
        }
        return Nanos.multiply(blockDurationUnits, scaleNanos) / Math.max(1, frames);
    }

    // -------- Block --------

    /**
     * One Block/SimpleBlock: its track, relative timecode, flags, and the offsets and
     * sizes of its frames.
     */
    record Block(long track, int relative, int flags, int[] offsets, int[] sizes) {}

    /** Whether the block spans several frames. */
    static boolean laced(byte[] b) {
        // Reads only the lacing bits of the flags byte, which follows the track vint and the two
        // timecode bytes. A buffer too short to hold them reports false.
        int n = b.length < 1 ? 0 : Ebml.vintLength(b[0]);
        return n > 0 && b.length >= n + 3 && (b[n + 2] & 0x06) != 0;
    }

    /**
     * Parse one block's flags and split its frames to ranges, decoding all lacing forms:
     * Xiph, EBML and fixed-size lacing.
     */
    static Block block(byte[] b, int blockSize) {
        // The track number is an EBML vint.
        int n = b.length < 1 ? 0 : Ebml.vintLength(b[0]);
        // b may hold just the start of the block: an unlaced block needs only its header bytes
        // here, because its frame is taken as the rest of blockSize.
        if (n == 0 || b.length < n + 3) {
            return null;
        }
        long track = Ebml.vint(b, 0, n);
        // Example: bytes 0xFF 0xFE give -2, through the short cast.
        int rel = (short) (((b[n] & 0xFF) << 8) | (b[n + 1] & 0xFF)); // signed 16-bit
        int flags = b[n + 2] & 0xFF;
        // Bits 1 and 2 of the flags pick the lacing: 0 is none, 1 is Xiph, 3 is EBML and 2 is
        // fixed-size, by the branches below.
        int lacing = (flags >> 1) & 3;
        int p = n + 3;
        if (lacing == 0 && blockSize - p > MAX_FRAME) {
            return null;
        }
        if (lacing == 0) {
            // The single frame starts right after the three header bytes and runs to blockSize,
            // even when b holds less.
            return new Block(track, rel, flags, new int[] {p}, new int[] {blockSize - p});
        }
        // The whole block and its frame-count byte must be in the buffer.
        if (b.length < blockSize || p >= blockSize) {
            return null;
        }
        // The lace byte stores the frame count minus one, so 0 means one frame and 255 means 256.
        int count = (b[p] & 0xFF) + 1;
        int[] sizes = new int[count];
        int at;
        if (lacing == 1) {
            at = xiph(b, p + 1, blockSize, sizes);
        } else if (lacing == 3) {
            at = ebml(b, p + 1, blockSize, sizes);
        } else {
            at = fixed(p + 1, blockSize, sizes);
        }
        if (at < 0) {
            return null;
        }
        // Each lacing helper keeps the sizes within blockSize, and this loop also caps every frame
        // at MAX_FRAME.
        for (int z : sizes) {
            if (z > MAX_FRAME) {
                return null;
            }
        }
        // The frames follow the lace header back to back.
        int[] offsets = new int[count];
        // Example: a lace header that ends at 10 with sizes 100 and 50 gives offsets 10 and 110.
        for (int i = 0; i < count; i++) {
            offsets[i] = at;
            at += sizes[i];
        }
        return new Block(track, rel, flags, offsets, sizes);
    }

    /** Xiph lacing: sizes are runs of bytes summed until one below 255. */
    private static int xiph(byte[] b, int p, int blockSize, int[] sizes) {
        // Each of the first count-1 sizes is a run of 255 bytes ended by a byte below 255, e.g.
        // 255, 255, 10 is 520. The last frame takes whatever remains. Returns the first frame's
        // offset, or -1 when the header runs past blockSize or the sizes outgrow the bytes left.
        int count = sizes.length;
        long used = 0;
        for (int i = 0; i < count - 1; i++) {
            long s = 0;
            int x;
            do {
                if (p >= blockSize) {
                    return -1;
                }
                x = b[p++] & 0xFF;
                s += x;
            } while (x == 255);
            used += s;
            // Checking against the bytes left after the header read so far keeps the last frame's
            // remainder from going negative.
            if (used > blockSize - p) {
                return -1;
            }
            sizes[i] = (int) s;
        }
        sizes[count - 1] = (int) (blockSize - p - used);
        return p;
    }

    /** EBML lacing: first size is a size-prefixed integer, the rest are signed deltas. */
    private static int ebml(byte[] b, int p, int blockSize, int[] sizes) {
        // The first size is an unsigned vint, and each later size adds a signed delta to the one
        // before; the last frame takes the remainder. Returns the first frame's offset, or -1 on
        // any overrun.
        int count = sizes.length;
        if (count == 1) {
            sizes[0] = blockSize - p;
            return p;
        }
        int len;
        len = p < blockSize ? Ebml.vintLength(b[p]) : 0;
        if (len == 0 || len > blockSize - p) {
            return -1;
        }
        long s = Ebml.vint(b, p, len);
        long used = s;
        p += len;
        if (used > blockSize - p) {
            return -1;
        }
        sizes[0] = (int) s;
        for (int i = 1; i < count - 1; i++) {
            len = p < blockSize ? Ebml.vintLength(b[p]) : 0;
            if (len == 0 || len > blockSize - p) {
                return -1;
            }
            // Signed delta: the unsigned vint minus its bias (63 for a one-byte vint).
            s += Ebml.vint(b, p, len) - ((1L << (7 * len - 1)) - 1);
            // For a two-byte delta, the bias is (1 << 13) - 1 = 8191.
            p += len;
            // A delta may be negative, but a size may not.
            used += s;
            if (s < 0 || used > blockSize - p) {
                return -1;
            }
            sizes[i] = (int) s;
        }
        // Every earlier check kept used within blockSize - p, so this remainder is never negative.
        sizes[count - 1] = (int) (blockSize - p - used);
        return p;
    }

    /** Fixed size lacing: the block's rest divides evenly into the frames. */
    private static int fixed(int p, int blockSize, int[] sizes) {
        // count is at least 1 here, as block always allocates count + 1 slots. Example: 300 bytes
        // over 3 frames gives three frames of 100, while 301 bytes returns -1.
        int count = sizes.length;
        if ((blockSize - p) % count != 0) {
            return -1;
        }
        Arrays.fill(sizes, (blockSize - p) / count);
        return p;
    }
}
