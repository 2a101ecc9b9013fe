/*
 * Turns each 'trak' box of an in-memory 'moov' into a MediaTrack. read walks mdia, then mdhd and
 * hdlr for timescale, duration, language and handler, then tkhd, udta and edts for id, size, role
 * and edit offset. It then decodes the first 'stsd' sample entry through readVideo or readAudio,
 * which fill codec, format and config from child boxes. Last, it hands 'stbl' to Mp4Tables for the
 * sample tables. All offsets are indices into the shared moov array, and every Boxes read goes
 * through it. Colour, HDR and Opus helpers convert box bodies into the track's own forms.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.ColorInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.LongSupplier;

/** Parses the 'trak' boxes of a movie box into tracks. */
final class Mp4Tracks {
    /**
     * The whole 'moov' box; every Boxes.Box offset used here indexes into this array.
     */
    private final byte[] data;
    private final boolean allowEmpty;
    private final long length;
    /**
     * length and seen are only passed on to Mp4Tables, never read here.
     */
    private final LongSupplier seen;
    private final long movieTimescale;

    Mp4Tracks(byte[] moov, boolean allowEmpty, long length, LongSupplier seen, long movieTimescale) {
        this.data = moov;
        this.allowEmpty = allowEmpty;
        this.length = length;
        this.seen = seen;
        // Clamped to at least 1 so that rescale, which divides by this value, can never divide by
        // zero.
        this.movieTimescale = Math.max(1, movieTimescale);
    }
    /** Reads 'trak' into a track, or {@code null} when it holds no media. */
    MediaTrack read(Boxes.Box trak) throws IOException {
        MediaTrack t = new MediaTrack();
        Boxes.Box mdia = Boxes.child(data, trak, "mdia");
        // A trak missing mdia, mdhd, hdlr, minf or stsd yields null rather than an exception, so
        // the caller skips it.
        if (mdia == null) return null;
        Boxes.Box mdhd = Boxes.child(data, mdia, "mdhd"), hdlr = Boxes.child(data, mdia, "hdlr"),
                minf = Boxes.child(data, mdia, "minf");
        if (mdhd == null || hdlr == null || minf == null) return null;
        int v = Boxes.version(data, mdhd, 22, 34);
        // Skips version and flags (4 bytes) and the creation and modification times, 8 bytes each
        // in version 1 and 4 bytes each in version 0, to land on the timescale.
        int at = mdhd.body() + 4 + (v == 1 ? 16 : 8);
        t.timescale = Math.max(1, Boxes.u32(data, at));
        t.durationUnits = v == 1 ? Boxes.u64(data, at + 4) : Boxes.u32(data, at + 4);
        int lang = Boxes.u16(data, at + (v == 1 ? 12 : 8));
        // Three 5-bit fields, each plus 96, give lowercase letters; fields 5, 14, 7 give "eng".
        t.language = "" + (char) (((lang >> 10) & 0x1f) + 96) + (char) (((lang >> 5) & 0x1f) + 96) + (char) ((lang & 0x1f) + 96);
        Boxes.need(hdlr, 12);
        t.handler = new String(data, hdlr.body() + 8, 4, StandardCharsets.ISO_8859_1);
        readHeader(t, Boxes.child(data, trak, "tkhd"));
        readKind(t, Boxes.child(data, trak, "udta"));
        readEdits(t, Boxes.child(data, trak, "edts"));
        Boxes.Box stbl = Boxes.child(data, minf, "stbl");
        Boxes.Box stsd = stbl == null ? null : Boxes.child(data, stbl, "stsd");
        if (stsd == null) return null;
        readEntry(t, stsd);
        // The sample tables are read only for a playable track whose 'stsz'
        // counts at least one sample.
        Boxes.Box stsz = Boxes.child(data, stbl, "stsz");
        // The stsz body has version and flags, then sample size, then sample count at offset 8;
        // the 12-byte check keeps that count readable.
        boolean samples = t.playable() && stsz != null && stsz.end() - stsz.body() >= 12
                && Boxes.u32(data, stsz.body() + 8) > 0;
        if (samples) new Mp4Tables(data, length, seen).read(t, stbl);
        // A playable track with no samples is dropped unless the caller allowed empty tracks.
        if (t.count == 0 && !allowEmpty && t.playable()) return null;
        return t;
    }
    /** Sets the track id, default flag and display size from the 'tkhd' header. */
    private void readHeader(MediaTrack t, Boxes.Box tkhd) throws IOException {
        if (tkhd == null) return;
        int v = Boxes.version(data, tkhd, 16, 24);
        // The track id follows version and flags plus the two timestamps, which are 16 bytes in
        // version 1 and 8 in version 0.
        t.id = (int) Boxes.u32(data, tkhd.body() + 4 + (v == 1 ? 16 : 8));
        // Bit 0 of the track-header flags marks the track enabled/default.
        t.defaultTrack = (Boxes.u32(data, tkhd.body()) & 1) != 0;
        // Width and height are 16.16 fixed-point values, so only their 16-bit integer parts are
        // read, at wh and wh + 4. A header too short to hold them leaves the display size unset.
        int wh = tkhd.body() + (v == 1 ? 88 : 76);
        if (wh + 8 <= tkhd.end()) {
            t.displayWidth = Boxes.u16(data, wh);
            t.displayHeight = Boxes.u16(data, wh + 4);
        }
    }
    /** Reads the DASH role 'kind' of a {@code udta}. */
    private void readKind(MediaTrack t, Boxes.Box udta) throws IOException {
        Boxes.Box kind = udta == null ? null : Boxes.child(data, udta, "kind");
        if (kind == null) return;
        // The body after version and flags holds two NUL-terminated strings: the scheme URI, then
        // the value. split ends the first and valueEnd the second.
        int p = kind.body() + 4, end = kind.end(), split = p;
        while (split < end && data[split] != 0) split++;
        int valueEnd = split + 1;
        while (valueEnd < end && data[valueEnd] != 0) valueEnd++;
        // An empty value leaves kind unset.
        if (valueEnd <= split + 1) return;
        if (!new String(data, p, split - p, StandardCharsets.ISO_8859_1).equals("urn:mpeg:dash:role:2011")) return;
        t.kind = switch (new String(data, split + 1, valueEnd - split - 1, StandardCharsets.ISO_8859_1)) {
            case "main" -> "main";
            case "alternate" -> "alternative";
            case "dub" -> "translation";
            case "description" -> "descriptions";
            case "commentary" -> "commentary";
            // Any role outside this list sets kind to the empty string rather than leaving it
            // untouched.
            default -> "";
        };
    }
    /**
     * Scans an 'edts': empty edits (media time {@code -1}) before the first
     * media edit delay the presentation, and the first media edit's start,
     * less that delay, lands in {@link MediaTrack#editStartUnits} in the
     * track's own timescale. The empty edits' durations arrive in the movie
     * timescale and are rescaled here.
     */
    private void readEdits(MediaTrack t, Boxes.Box edts) throws IOException {
        Boxes.Box elst = edts == null ? null : Boxes.child(data, edts, "elst");
        if (elst == null) return;
        int ver = Boxes.version(data, elst, 8, 8);
        int p = elst.body() + 8, size = ver == 1 ? 20 : 12;
        // The count is capped by how many whole 12- or 20-byte entries fit in the box, so a count
        // larger than the box holds stops at its end.
        long n = Math.min(Boxes.u32(data, elst.body() + 4), (elst.end() - p) / size);
        long empty = 0;
        for (long i = 0; i < n; i++, p += size) {
            long duration = ver == 1 ? Boxes.u64(data, p) : Boxes.u32(data, p);
            // Version 0 reads the 32-bit media time as signed, so 0xFFFFFFFF becomes -1 and marks
            // an empty edit. Other negative times are skipped.
            long mediaTime = ver == 1 ? Boxes.u64(data, p + 8) : (int) Boxes.u32(data, p + 4);
            if (mediaTime == -1) empty = Nanos.add(empty, Math.max(0, duration));
            else if (mediaTime >= 0) {
                // With 1000 units of empty edits at movie timescale 1000, track timescale 48000
                // and media time 1024, the start is 1024 - 48000 = -46976. Only the first media
                // edit counts.
                t.editStartUnits = Nanos.add(mediaTime, -rescale(empty, t.timescale, movieTimescale));
                return;
            }
        }
    }
    /** Rescales units from one timescale to another, overflow-safe. */
    private static long rescale(long v, long to, long from) {
        long p = Nanos.multiply(v, to);
        // A saturated product means v * to overflowed, so the value goes through nanoseconds
        // instead, trading exactness for range.
        if (p == Long.MAX_VALUE) return Nanos.units(Nanos.of(v, from), to);
        // Rounds half up: 1000 * 48000 + 500, divided by 1000, gives 48000.
        return Nanos.add(p, from / 2) / from;
    }
    /** Decodes the first sample entry, carrying its decoder config record. */
    private void readEntry(MediaTrack t, Boxes.Box stsd) throws IOException {
        // Skips the stsd version, flags and entry count to reach the first entry's size and
        // four-cc.
        int p = stsd.body() + 8;
        if (p + 8 > stsd.end()) return;
        long size = Boxes.u32(data, p);
        String type = Boxes.fourcc(data, p + 4);
        // The entry's end is clamped to the stsd end, so an oversized entry size cannot reach past
        // its parent.
        int end = (int) Math.min(stsd.end(), p + size), minimum = switch (t.handler) {
            case "vide", "soun" -> 36;
            default -> 0;
        };
        // Video and audio entries must hold at least 36 bytes of fixed fields before their fields
        // are read.
        if (end - p < minimum) throw new IOException("sample entry " + type + " is cut short");
        switch (t.handler) {
            case "vide" -> readVideo(t, type, p, end);
            case "soun" -> readAudio(t, type, p, end);
            // Other handlers (timed text and the like) are identified by the
            // four-cc alone.
            default -> {
                t.codec = type;
                t.codecId = switch (type) {
                    case "tx3g" -> Codec.TX3G;
                    case "wvtt" -> Codec.WEBVTT;
                    case "stpp" -> Codec.TTML;
                    case "c608" -> Codec.CEA608;
                    default -> Codec.UNKNOWN;
                };
            }
        }
    }

    private void readVideo(MediaTrack t, String type, int p, int end) throws IOException {
        // Offsets are counted from the end of the 8-byte entry header, and width and height sit 24
        // and 26 bytes into the fields.
        t.width = Boxes.u16(data, p + 8 + 24);
        t.height = Boxes.u16(data, p + 8 + 26);
        CodecRecords.Parsed rec = null;
        boolean esds = false, nclx = false;
        // Child boxes start 78 bytes past the entry header, after the fixed visual fields. Each
        // body is copied out, so config keeps its own bytes.
        for (Boxes.Box c : Boxes.boxes(data, p + 8 + 78, end)) {
            byte[] body = Arrays.copyOfRange(data, c.body(), c.end());
            switch (c.type()) {
                case "avcC" -> { t.codecId = Codec.AVC; rec = CodecRecords.avcC(body); t.config = body; }
                case "hvcC" -> {
                    t.codecId = Codec.HEVC;
                    rec = CodecRecords.hvcC(body, type.equals("hev1") ? "hev1" : "hvc1");
                    t.config = body;
                }
                case "av1C" -> { t.codecId = Codec.AV1; rec = CodecRecords.av1C(body); t.config = body; }
                case "vpcC" -> {
                    t.codecId = type.equals("vp08") ? Codec.VP8 : Codec.VP9;
                    rec = CodecRecords.vpcC(body);
                    t.config = body;
                }
                case "colr" -> {
                    // A colr replaces the colour parameters but keeps any HDR
                    // metadata already read.
                    ColorInfo ci = colr(body);
                    if (ci != null) { t.color = merge(t.color, ci); nclx = true; }
                }
                // mdcv and clli may come in either order; each adds only its own part of the HDR
                // metadata.
                case "mdcv", "clli" -> t.color = withHdr(t.color,
                        c.type().equals("mdcv") ? mdcv(body) : null,
                        c.type().equals("clli") ? body : null);
                case "pasp" -> pasp(t, body);
                case "esds" -> { if (mpegVisual(t, body)) esds = true; }
                default -> {
                }
            }
        }
        // An MPEG visual esds has already set codec, codecId and config, so nothing below may
        // overwrite them.
        if (rec == null && esds) return;
        if (rec == null && (type.equals("s263") || type.equals("h263"))) {
            // An H.263 entry needs no config record.
            t.codecId = Codec.H263;
            t.codec = "h263";
            return;
        }
        // Without a config record the four-cc names the codec.
        if (rec == null) {
            t.codec = type;
            t.codecId = switch (type) {
                case "vp08" -> Codec.VP8;
                case "vp09" -> Codec.VP9;
                default -> Codec.UNKNOWN;
            };
            // The same four-cc becomes "vp08" without a record but "vp8" with one.
            if (t.codecId == Codec.VP8) t.codec = "vp08";
            return;
        }
        t.codec = type.equals("vp08") ? "vp8" : rec.codecString();
        t.bitDepth = rec.bitDepth();
        // A record reporting a NAL length of 0 falls back to 4 bytes.
        t.nalLength = rec.nalLength() == 0 ? 4 : rec.nalLength();
        // The colour block below runs after the child loop, so any colr box has already been read.
        t.parameterSets = rec.parameterSets();
        // Colour from a colr box wins; the record's colour is only a fallback.
        if (rec.color() != null && !nclx) t.color = merge(t.color, rec.color());
    }
    /** Applies a 'pasp' pixel aspect ratio to the display size. */
    private static void pasp(MediaTrack t, byte[] body) {
        long h = body.length < 8 ? 0 : Boxes.u32(body, 0), v = body.length < 8 ? 0 : Boxes.u32(body, 4);
        if (h == 0 || v == 0 || h == v) return;
        // Width 720 with h = 64 and v = 45 gives round(720 * 64 / 45) = 1024. Zero or square
        // ratios keep the size from tkhd.
        t.displayWidth = (int) Math.min(Integer.MAX_VALUE, Math.round((double) t.width * h / v));
        t.displayHeight = t.height;
    }

    /** Decodes a 'colr' box of colour type {@code nclx}; other colour types give {@code null}. */
    static ColorInfo colr(byte[] b) {
        if (b.length < 11 || !Boxes.fourcc(b, 0).equals("nclx")) return null;
        return new ColorInfo(Boxes.u16(b, 4), Boxes.u16(b, 6), Boxes.u16(b, 8),
                (b[10] & 0x80) == 0 ? 1 : 2, null); // full_range_flag bit 0x80
    }

    private static ColorInfo merge(ColorInfo old, ColorInfo nclx) {
        // Only the HDR part of an earlier value survives a new colr.
        return old == null ? nclx : nclx.withHdr(old.hdr());
    }

    /** Decodes an 'mdcv' box: chromaticities in units of 0.00002, luminance in units of 0.0001. */
    static ColorInfo.HdrMetadata mdcv(byte[] b) {
        if (b.length < 24) return null;
        float[] c = new float[8]; // GBR then white point
        // The eight 16-bit values arrive as green, blue, red, then white point, and the
        // constructor takes red first; 34000 / 50000 gives 0.68. The two 32-bit luminances follow
        // at offsets 16 and 20.
        for (int i = 0; i < 8; i++) c[i] = Boxes.u16(b, i * 2) / 50000f;
        return new ColorInfo.HdrMetadata(c[4], c[5], c[0], c[1], c[2], c[3], c[6], c[7],
                Boxes.u32(b, 16) / 10000f, Boxes.u32(b, 20) / 10000f, 0, 0);
    }

    /** Folds mastering metadata and content light levels into the colour info. */
    private static ColorInfo withHdr(ColorInfo c, ColorInfo.HdrMetadata mastering, byte[] clli) {
        ColorInfo base = c == null ? ColorInfo.UNSPECIFIED : c;
        ColorInfo.HdrMetadata h = base.hdr() == null
                ? new ColorInfo.HdrMetadata(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) : base.hdr();
        if (mastering != null) h = h.withMastering(mastering);
        if (clli != null && clli.length >= 4) h = h.withLight(Boxes.u16(clli, 0), Boxes.u16(clli, 2));
        return base.withHdr(h);
    }

    /** Fills in the sample rate, channel count, codec and decoder config of an audio entry. */
    private void readAudio(MediaTrack t, String type, int p, int end) throws IOException {
        // The entry version sits after 6 reserved bytes and the data reference index, and it
        // selects how many extra fields come before the child boxes.
        int ver = Boxes.u16(data, p + 8 + 8);
        t.channels = Boxes.u16(data, p + 8 + 16);
        t.bitDepth = Boxes.u16(data, p + 8 + 18);
        // The 16.16 fixed-point sample rate is read as its integer part only.
        t.sampleRate = Boxes.u16(data, p + 8 + 24);
        // Children start after the 28 fixed bytes, plus 16 for version 1 or 36 for version 2.
        int body = p + 8 + 28 + (ver == 1 ? 16 : ver == 2 ? 36 : 0);
        switch (type) {
            // "mp4a.40.2" is a default that a later esds can refine to the real audio object type
            // or change to MP3.
            case "mp4a" -> { t.codecId = Codec.AAC; t.codec = "mp4a.40.2"; }
            case "ac-3" -> { t.codecId = Codec.AC3; t.codec = "ac-3"; }
            // DTS entries use their four-cc as the codec string
            case "dtsc", "dtsh", "dtsl", "dtse" -> { t.codecId = Codec.DTS; t.codec = type; }
            case "mlpa" -> { t.codecId = Codec.TRUEHD; t.codec = "mlpa"; }
            case "ec-3" -> { t.codecId = Codec.EAC3; t.codec = "ec-3"; }
            case "alac" -> { t.codecId = Codec.ALAC; t.codec = "alac"; }
            case ".mp3", "mp3 " -> { t.codecId = Codec.MP3; t.codec = "mp3"; }
            // any other four-cc may be a PCM entry; otherwise it names the codec
            default -> { if (!Mp4Pcm.entry(t, type, data, p, end, ver)) t.codec = type; }
        }
        for (Boxes.Box c : Boxes.boxes(data, body, end)) {
            byte[] b = Arrays.copyOfRange(data, c.body(), c.end());
            switch (c.type()) {
                case "esds" -> esds(t, b);
                case "dOps" -> opus(t, b);
                case "pcmC" -> Mp4Pcm.pcmC(t, type, b);
                case "wave" -> Mp4Pcm.wave(t, b);
                // the bare config record (dfLa is a full box: strip its version and flags)
                case "dfLa", "dac3", "dec3" -> t.config = b.length > 4
                        && c.type().equals("dfLa") ? Arrays.copyOfRange(b, 4, b.length) : b;
                // An 'alac' box inside an ALAC entry is its config, kept verbatim.
                case "alac" -> { if (t.codecId == Codec.ALAC) t.config = b; }
            }
        }
    }

    /**
     * Reads an MPEG visual stream from an 'esds': object type 0x20 is MPEG-4
     * Part 2, 0x60 to 0x65 MPEG-2 and 0x6A MPEG-1, and the decoder-specific
     * info becomes the config. Returns {@code false} for any other object type.
     */
    private static boolean mpegVisual(MediaTrack t, byte[] b) {
        int p = 4, ot = -1;
        byte[] info = new byte[0];
        while (p < b.length) {
            int tag = b[p++] & 0xFF, len = 0;
            // Descriptor lengths use 7 bits per byte with the top bit as a continuation flag, at
            // most four bytes.
            for (int i = 0; i < 4 && p < b.length; i++) {
                int x = b[p++] & 0xFF;
                len = (len << 7) | (x & 0x7F);
                if ((x & 0x80) == 0) break;
            }
            // The ES descriptor's 3 bytes of id and flags are skipped so that the loop next reads
            // its nested DecoderConfig.
            if (tag == 3) p += 3;
            else if (tag == 4 && p < b.length) { ot = b[p] & 0xFF; p += 13; }
            else if (tag == 5) { info = Arrays.copyOfRange(b, p, p + Math.min(len, b.length - p)); break; }
            else if (len > b.length - p) break;
            else p += len;
        }
        Codec codec = ot == 0x20 ? Codec.MPEG4
                : ot >= 0x60 && ot <= 0x65 ? Codec.MPEG2
                : ot == 0x6A ? Codec.MPEG1 : null;
        if (codec == null) return false;
        t.codecId = codec;
        // the codec string names the object type indication
        t.codec = "mp4v." + Integer.toHexString(ot).toUpperCase();
        t.config = info;
        return true;
    }

    /** Reads an audio 'esds': the object type and decoder config. */
    private static void esds(MediaTrack t, byte[] b) {
        int p = 4; // version + flags
        while (p < b.length) {
            int tag = b[p++] & 0xFF, len = 0;
            // MPEG-4 descriptors carry a 7-bit-per-byte length, at most four
            // bytes; the fourth byte's continuation flag must not read past it
            for (int i = 0; i < 4 && p < b.length; i++) {
                int x = b[p++] & 0xFF;
                len = (len << 7) | (x & 0x7F);
                if ((x & 0x80) == 0) break;
            }
            if (tag == 3) p += 3; // ES id + flags
            else if (tag == 4) { // DecoderConfig: object type, then 12 more bytes
                if (p >= b.length) return;
                int ot = b[p] & 0xFF;
                // Object types 0x69 and 0x6B switch the track to MP3 before any
                // DecoderSpecificInfo arrives.
                if (ot == 0x69 || ot == 0x6B) { t.codecId = Codec.MP3; t.codec = "mp3"; }
                p += 13;
            } else if (tag == 5) { // DecoderSpecificInfo: now we know the object type
                t.config = Arrays.copyOfRange(b, p, p + Math.min(len, b.length - p));
                // The codec string is only rebuilt while the codec is still AAC, so an MP3 track
                // keeps "mp3".
                if (t.codecId == Codec.AAC) t.codec = "mp4a.40." + CodecRecords.audioObjectType(t.config);
                return;
            } else {
                if (len > b.length - p) return; // descriptor runs past the box
                p += len;
            }
        }
    }

    /** Decodes a 'dOps' config into the equivalent OpusHead. */
    private static void opus(MediaTrack t, byte[] b) {
        if (b.length < 11) return;
        // dOps is big-endian; OpusHead stores the same fields little-endian.
        int channels = b[1] & 0xFF, preSkip = Boxes.u16(b, 2), gain = (short) Boxes.u16(b, 8);
        long rate = Boxes.u32(b, 4);
        int family = b[10] & 0xFF;
        // The channel-mapping table follows only when the family is not 0.
        byte[] mapping = family == 0 ? new byte[0] : Arrays.copyOfRange(b, 11, b.length);
        byte[] h = new byte[19 + mapping.length];
        System.arraycopy("OpusHead".getBytes(StandardCharsets.US_ASCII), 0, h, 0, 8);
        // Byte 8 is the OpusHead version. A pre-skip of 312 (0x0138) is stored as 0x38, 0x01.
        h[8] = 1; h[9] = (byte) channels; h[10] = (byte) preSkip; h[11] = (byte) (preSkip >> 8);
        for (int i = 0; i < 4; i++) h[12 + i] = (byte) (rate >> (8 * i)); // little-endian
        h[16] = (byte) gain; h[17] = (byte) (gain >> 8); h[18] = (byte) family;
        System.arraycopy(mapping, 0, h, 19, mapping.length);
        t.config = h;
        // A zero-channel OpusHead cannot be decoded.
        if (channels == 0) t.unplayable = "its OpusHead states no channels";
        // A channel count already taken from the sample entry wins; the rate is taken only when it
        // fits a positive int.
        if (t.channels == 0) t.channels = channels;
        if (rate > 0 && rate <= Integer.MAX_VALUE) t.sampleRate = (int) rate;
    }

}
