/*
 * Turns WebCodecs-style codec strings into immutable CodecString values, and formats such strings
 * back from numbers. parse strips the input, splits it on dots and picks a codec-specific parser
 * by the lower-cased first part. Each parser returns either a value built through Builder or null.
 * Both null and any NumberFormatException end as an empty Optional. Bare codes go through simple,
 * which records only the codec and text. The static avc, av1, vp9 and aac formatters produce
 * strings in the shapes the matching parsers accept.
 */
package dev.calbevel.armaweave.media;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * A parsed WebCodecs / HTML-MIME codec string. Where the string carries detail (the AVC/HEVC level, the AV1/VP9 profile
 * and bit depth) it's decoded into the fields below; for bare fourccs we only know the codec. {@code 0} (or
 * {@code '\0'} / {@code null}) means "not in the string".
 */
public final class CodecString {
    private final Codec codec;
    /**
     * The stripped input with its original case kept; equals and hashCode include it, so
     * "avc1.64001f" and "avc1.64001F" are unequal values despite equal numbers.
     */
    private final String text;
    /**
     * Per codec: the AVC profile byte, the HEVC number after an optional A, B or C prefix, the AV1
     * or VP9 profile, or for mp4a.40 the decimal third part; 0 for anything built by simple.
     */
    private final int profile;
    private final int level;
    /**
     * Set only by the AV1 and VP9 parsers, where it is always 8, 10 or 12.
     */
    private final int bitDepth;
    private final char tier;
    private final ColorInfo color;

    /**
     * Private, so instances come only from Builder.build, which checks nothing; the documented
     * ranges hold only because parse enforces them.
     */
    private CodecString(Codec codec, String text, int profile, int level, int bitDepth, char tier, ColorInfo color) {
        this.codec = codec;
        this.text = text;
        this.profile = profile;
        this.level = level;
        this.bitDepth = bitDepth;
        this.tier = tier;
        this.color = color;
    }

    public static CodecString.Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field into a fresh Builder, so a changed copy can be made, e.g.
     * toBuilder().color(c).build(), without touching this value.
     */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.codec = this.codec;
        b.text = this.text;
        b.profile = this.profile;
        b.level = this.level;
        b.bitDepth = this.bitDepth;
        b.tier = this.tier;
        b.color = this.color;
        return b;
    }

    public Codec codec() {
        return this.codec;
    }

    public String text() {
        return this.text;
    }

    public int profile() {
        return this.profile;
    }

    /** Decoded codec level when known, as written in the string; 0 otherwise. */
    public int level() {
        return this.level;
    }

    public int bitDepth() {
        return this.bitDepth;
    }

    /** HEVC tier ('L'/'H'), AV1 tier ('M'/'H'); '\0' when unstated. */
    public char tier() {
        return this.tier;
    }

    /** CICP colour parameters when carried in the string (AV1/VP9); null otherwise. */
    public ColorInfo color() {
        return this.color;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the same seven fields that hashCode mixes; a new field must be added to both.
        return o instanceof CodecString x && (Objects.equals(codec, x.codec) && Objects.equals(text, x.text)
                && profile == x.profile && level == x.level && bitDepth == x.bitDepth && tier == x.tier
                && Objects.equals(color, x.color));
    }

    @Override
    public int hashCode() {
        int h = 1;

        h = 31 * h + Objects.hashCode(codec);
        h = 31 * h + Objects.hashCode(text);
        h = 31 * h + Integer.hashCode(profile);
        h = 31 * h + Integer.hashCode(level);
        h = 31 * h + Integer.hashCode(bitDepth);
        h = 31 * h + Character.hashCode(tier);
        h = 31 * h + Objects.hashCode(color);

        return h;
    }

    @Override
    public String toString() {
        return "CodecString[" +
                "codec=" + codec +
                ", " + "text=" + text +
                ", " + "profile=" + profile +
                ", " + "level=" + level +
                ", " + "bitDepth=" + bitDepth +
                ", " + "tier=" + tier +
                ", " + "color=" + color + "]";
    }

    /** Parses the ({@code VideoDecoderConfig.codec}) string, or empty if it can't be handled. */
    public static Optional<CodecString> parse(String code) {
        if (code == null) {
            return Optional.empty();
        } else {
            // Surrounding whitespace is removed before matching, and this stripped form is what
            // every parser stores as text.
            String s = code.strip();
            // The -1 limit keeps trailing empty parts, so "avc1.64001F." yields three parts and
            // fails the avc length check.
            String[] p = s.split("\\.", -1);

            CodecString parsed;
            try {
                // Only the prefix is lower-cased, with Locale.ROOT so matching doesn't follow the
                // default locale; later parts keep their case, so the HEVC A/B/C prefix and the
                // L/H and M/H tier letters must be upper case.
                parsed = switch (p[0].toLowerCase(Locale.ROOT)) {
                    case "avc1", "avc3" -> avc(s, p);
                    case "hvc1", "hev1" -> hevc(s, p);
                    case "av01" -> av1(s, p);
                    case "vp09" -> vp9(s, p);
                    case "mp4v" -> mp4v(s, p);
                    case "wmv1" -> simple(Codec.WMV1, s);
                    case "wmv2" -> simple(Codec.WMV2, s);
                    case "wmv3" -> simple(Codec.WMV3, s);
                    case "vc-1" -> simple(Codec.VC1, s);
                    case "mp41" -> simple(Codec.MSMPEG4V1, s);
                    case "mp42" -> simple(Codec.MSMPEG4V2, s);
                    case "mp43" -> simple(Codec.MSMPEG4V3, s);
                    case "h263", "s263" -> simple(Codec.H263, s);
                    case "flv1" -> simple(Codec.FLV1, s);
                    case "mp2" -> simple(Codec.MP2, s);
                    case "wmav1" -> simple(Codec.WMA1, s);
                    case "wmav2" -> simple(Codec.WMA2, s);
                    case "wmapro" -> simple(Codec.WMAPRO, s);
                    // A bare vp8 or vp08 is accepted; with dotted parts, only a prefix spelled
                    // exactly "vp08" is, because equals checks the original-case part.
                    case "vp08", "vp8" -> p.length == 1 || p[0].equals("vp08") ? simple(Codec.VP8, s) : null;
                    case "mp4a" -> aac(s, p);
                    case "opus" -> simple(Codec.OPUS, s);
                    case "vorbis" -> simple(Codec.VORBIS, s);
                    case "flac" -> simple(Codec.FLAC, s);
                    case "mp3" -> simple(Codec.MP3, s);
                    case "ac-3" -> simple(Codec.AC3, s);
                    case "ec-3" -> simple(Codec.EAC3, s);
                    case "dtsc", "dtsh", "dtsl", "dtse" -> simple(Codec.DTS, s);
                    case "mlpa" -> simple(Codec.TRUEHD, s);
                    case "alac" -> simple(Codec.ALAC, s);
                    case "wvtt" -> simple(Codec.WEBVTT, s);
                    case "stpp" -> simple(Codec.TTML, s);
                    case "tx3g" -> simple(Codec.TX3G, s);
                    // Any other prefix is PCM only when PcmFormat.of returns non-null for the
                    // whole stripped string.
                    default -> PcmFormat.of(s) != null ? simple(Codec.PCM, s) : null;
                };
            } catch (NumberFormatException e) {
                return Optional.empty();
            }

            return Optional.ofNullable(parsed);
        }
    }

    private static CodecString simple(Codec c, String t) {
        return builder().codec(c).text(t).profile(0).level(0).bitDepth(0).tier('\0').color(null).build();
    }

    private static int hex(String s) {
        return Integer.parseInt(s, 16);
    }

    private static CodecString avc(String t, String[] p) {
        // Needs exactly one six-character hex part: "avc1.64001F" gives v = 0x64001F, profile v >>
        // 16 = 100 and level v & 255 = 31; the middle byte is parsed but not kept.
        if (p.length == 2 && p[1].length() == 6) {
            int v = hex(p[1]);
            return builder()
                    .codec(Codec.AVC)
                    .text(t)
                    .profile(v >> 16)
                    .level(v & 255)
                    .bitDepth(0)
                    .tier('\0')
                    .color(null)
                    .build();
        } else {
            return null;
        }
    }

    private static CodecString hevc(String t, String[] p) {
        // At least profile, compatibility flags and tier-plus-level parts are needed;
        // "hvc1.1.6.L93.B0" splits into five.
        if (p.length < 4) {
            return null;
        } else {
            String prof = p[1];
            // A leading A, B or C is dropped, so "B1" and "1" both give profile 1.
            if (!prof.isEmpty() && "ABC".indexOf(prof.charAt(0)) >= 0) {
                prof = prof.substring(1);
            }

            int profile = Integer.parseInt(prof);
            // Only validated: the compatibility flags must be hex.
            hex(p[2]);
            String lv = p[3];
            // The first letter is the tier and the rest the decimal level: "L93" gives tier 'L',
            // level 93; a lone letter or another first letter rejects the string.
            if (lv.length() >= 2 && (lv.charAt(0) == 'L' || lv.charAt(0) == 'H')) {
                int level = Integer.parseInt(lv.substring(1));

                // Each further part must be one or two hex digits, such as "B0"; they are checked,
                // never stored.
                for (int i = 4; i < p.length; i++) {
                    if (p[i].isEmpty() || p[i].length() > 2) {
                        return null;
                    }

                    hex(p[i]);
                }

                return builder()
                        .codec(Codec.HEVC)
                        .text(t)
                        .profile(profile)
                        .level(level)
                        .bitDepth(0)
                        .tier(lv.charAt(0))
                        .color(null)
                        .build();
            } else {
                return null;
            }
        }
    }

    private static CodecString av1(String t, String[] p) {
        // Only the four-part form or the ten-part form with colour fields is accepted.
        if (p.length != 4 && p.length != 10) {
            return null;
        } else {
            int profile = Integer.parseInt(p[1]);
            // parseInt has already run, so a non-numeric profile leaves through parse's catch;
            // here the profile must also be one digit from 0 to 2 and the next part exactly three
            // characters.
            if (profile >= 0 && profile <= 2 && p[1].length() == 1 && p[2].length() == 3) {
                char tier = p[2].charAt(2);
                if (tier != 'M' && tier != 'H') {
                    return null;
                } else {
                    // "04M" gives level 4 with tier 'M'; the depth must be written with two
                    // digits, so "08" passes and "8" fails.
                    int level = Integer.parseInt(p[2].substring(0, 2));
                    int depth = Integer.parseInt(p[3]);
                    if (p[3].length() == 2 && (depth == 8 || depth == 10 || depth == 12)) {
                        ColorInfo color = null;
                        // Parts 4 and 5 are only length-checked; parts 6 to 8 become primaries,
                        // transfer and matrix, and part 9 is a 0/1 full-range flag.
                        if (p.length == 10) {
                            int cp = Integer.parseInt(p[6]);
                            int tc = Integer.parseInt(p[7]);
                            int mc = Integer.parseInt(p[8]);
                            int full = Integer.parseInt(p[9]);
                            if (p[5].length() != 3 || p[4].length() != 1 || full > 1) {
                                return null;
                            }

                            // The flag maps onto ColorInfo range codes, 0 to 1 (limited) and 1 to
                            // 2 (full); hdr stays null because the string carries none.
                            color = new ColorInfo(cp, tc, mc, full == 1 ? 2 : 1, null);
                        }

                        return builder()
                                .codec(Codec.AV1)
                                .text(t)
                                .profile(profile)
                                .level(level)
                                .bitDepth(depth)
                                .tier(tier)
                                .color(color)
                                .build();
                    } else {
                        return null;
                    }
                }
            } else {
                return null;
            }
        }
    }

    private static CodecString vp9(String t, String[] p) {
        if (p.length != 4 && p.length != 9) {
            return null;
        } else {
            for (int i = 1; i < p.length; i++) {
                if (p[i].length() != 2) {
                    return null;
                }
            }

            int profile = Integer.parseInt(p[1]);
            int level = Integer.parseInt(p[2]);
            int depth = Integer.parseInt(p[3]);
            if (profile <= 3 && (depth == 8 || depth == 10 || depth == 12)) {
                ColorInfo color = null;
                // Part 4 is only length-checked, parts 5 to 7 are primaries, transfer and matrix,
                // and part 8 is the full-range flag, mapped as in av1.
                if (p.length == 9) {
                    int full = Integer.parseInt(p[8]);
                    if (full > 1) {
                        return null;
                    }

                    color = new ColorInfo(Integer.parseInt(p[5]), Integer.parseInt(p[6]), Integer.parseInt(p[7]), full == 1 ? 2 : 1, null);
                }

                return builder().codec(Codec.VP9).text(t).profile(profile).level(level).bitDepth(depth).tier('\0').color(color).build();
            } else {
                return null;
            }
        }
    }

    private static CodecString mp4v(String t, String[] p) {
        // The object type is hex and an optional third part is only validated: "mp4v.20.9" gives
        // 0x20 = 32, hence MPEG4.
        if (p.length >= 2 && p.length <= 3) {
            int ot = hex(p[1]);
            if (p.length == 3) {
                hex(p[2]);
            }

            // The MPEG2 types 96 to 101 and MPEG1 type 106 are accepted only without the third
            // part.
            return switch (ot) {
                case 32 -> simple(Codec.MPEG4, t);
                case 96, 97, 98, 99, 100, 101 -> p.length == 2 ? simple(Codec.MPEG2, t) : null;
                case 106 -> p.length == 2 ? simple(Codec.MPEG1, t) : null;
                default -> null;
            };
        } else {
            return null;
        }
    }

    private static CodecString aac(String t, String[] p) {
        if (p.length < 2) {
            return null;
        } else {
            int ot = hex(p[1]);
            // Object type 0x40 (64) is AAC and needs exactly one more part, read as decimal:
            // "mp4a.40.2" gives profile 2.
            if (ot == 64) {
                if (p.length != 3) {
                    return null;
                } else {
                    return builder().codec(Codec.AAC).text(t).profile(Integer.parseInt(p[2])).level(0).bitDepth(0).tier('\0').color(null).build();
                }
            } else {
                // The other object types ignore any further parts.
                return switch (ot) {
                    case 105, 107 -> simple(Codec.MP3, t);
                    case 165 -> simple(Codec.AC3, t);
                    case 166 -> simple(Codec.EAC3, t);
                    case 169, 170, 171, 172 -> simple(Codec.DTS, t);
                    default -> null;
                };
            }
        }
    }

    /**
     * Each value becomes two upper-case hex digits: avc(100, 0, 31) gives "avc1.64001F", which
     * parse reads back.
     */
    public static String avc(int profile, int constraints, int level) {
        return String.format("avc1.%02X%02X%02X", profile, constraints, level);
    }

    /**
     * av1(0, 4, false, 8) gives "av01.0.04M.08".
     */
    public static String av1(int profile, int level, boolean high, int bitDepth) {
        return String.format("av01.%d.%02d%c.%02d", profile, level, high ? 'H' : 'M', bitDepth);
    }

    public static String vp9(int profile, int level, int bitDepth) {
        return String.format("vp09.%02d.%02d.%02d", profile, level, bitDepth);
    }

    /**
     * Parallel to VP9_LEVEL: entry i is the largest width × height that maps to VP9_LEVEL[i], so
     * both must stay the same length and ascending.
     */
    private static final long[] VP9_PICTURE_SIZE = new long[]{36864L, 73728L, 122880L, 245760L, 552960L, 983040L, 2228224L, 8912896L, 35651584L};
    private static final int[] VP9_LEVEL = new int[]{10, 11, 20, 21, 30, 31, 40, 50, 60};

    public static int vp9Level(int width, int height) {
        // Multiplying as long keeps sizes like 65536 × 65536 from overflowing int.
        long area = (long)width * (long)height;

        // The first bound not exceeded wins: 1920 × 1080 = 2073600 exceeds 983040 but fits
        // 2228224, giving 40; anything above the last bound gets 62.
        for (int i = 0; i < VP9_PICTURE_SIZE.length; i++) {
            if (area <= VP9_PICTURE_SIZE[i]) {
                return VP9_LEVEL[i];
            }
        }

        return 62;
    }

    public static String aac(int audioObjectType) {
        return "mp4a.40." + audioObjectType;
    }

    /**
     * Every field starts at its "not in the string" value, so setters left uncalled give 0, '\0'
     * or null.
     */
    public static final class Builder {
        private Codec codec = null;
        private String text = null;
        private int profile = 0;
        private int level = 0;
        private int bitDepth = 0;
        private char tier = '\0';
        private ColorInfo color = null;

        private Builder() {
        }

        public CodecString.Builder codec(Codec v) {
            this.codec = v;
            return this;
        }

        public CodecString.Builder text(String v) {
            this.text = v;
            return this;
        }

        public CodecString.Builder profile(int v) {
            this.profile = v;
            return this;
        }

        public CodecString.Builder level(int v) {
            this.level = v;
            return this;
        }

        public CodecString.Builder bitDepth(int v) {
            this.bitDepth = v;
            return this;
        }

        public CodecString.Builder tier(char v) {
            this.tier = v;
            return this;
        }

        public CodecString.Builder color(ColorInfo v) {
            this.color = v;
            return this;
        }

        public CodecString build() {
            return new CodecString(codec, text, profile, level, bitDepth, tier, color);
        }
    }
}
