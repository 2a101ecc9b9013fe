/*
 * Builds the FFmpeg option list a video encoder is opened with, as alternating key and value
 * strings. The video entry point sets the common GOP, B-frame and bitrate entries, then picks one
 * branch by the software flag or the encoder name's suffix, and that branch appends its own keys.
 * The profile, level and qsvLevel helpers turn wire profile and level numbers into the text or
 * numbers each encoder takes. rate turns a frame rate into a numerator and denominator.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.wire.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * The FFmpeg options each real-time video encoder is opened with, as a flat list of key/value
 * pairs.
 */
final class EncoderOptions {

    /** Narrowest width a VP9 tile column is given. */
    private static final int VP9_MIN_TILE = 256;

    /**
     * Upper bound on the software encoders' thread count, however many processors the machine
     * reports.
     */
    private static final int MAX_THREADS = 8;

    private EncoderOptions() {
    }

    // Key frames come only when forced, and no B-frames are used.
    static List<String> video(String name, Msg.VideoEncodeSetup s,
            boolean software, boolean lowPowerOnly) {
        // Entries go in pairs, key then value, in the order set is called; nothing here removes or
        // replaces a key.
        List<String> o = new ArrayList<>();
        set(o, "g", Integer.toString(10_000));
        set(o, "bf", "0");
        // A bitrate of zero or less leaves "b" unset, so the encoder's default rate control
        // applies.
        if (s.bitrate() > 0) {
            set(o, "b", Long.toString(s.bitrate()));
        }
        // The software flag outranks the name; any hardware name that matches none of the suffixes
        // below goes to the NVENC branch.
        if (software) {
            software(name, s, o);
        } else if (name.endsWith("_vaapi")) {
            vaapi(s, lowPowerOnly, o);
        } else if (name.endsWith("_videotoolbox")) {
            apple(s, o);
        } else if (name.endsWith("_qsv")) {
            qsv(s, o);
        } else if (name.endsWith("_amf")) {
            amf(s, o);
        } else {
            nvenc(s, o);
        }
        return o;
    }

    /**
     * Every software encoder gets a thread count of min(processors, MAX_THREADS): 16 cores give 8
     * threads, 4 cores give 4.
     */
    private static void software(String name, Msg.VideoEncodeSetup s, List<String> o) {
        set(o, "threads", Integer.toString(
                Math.min(Runtime.getRuntime().availableProcessors(), MAX_THREADS)));
        // Latency 1 selects the faster presets below, such as cpu-used 8 instead of 7 for
        // libaom-av1.
        boolean realtime = s.latency() == 1;
        // Constant rate needs both a positive bitrate and mode 0; a positive bitrate with any
        // other mode is variable.
        boolean constant = s.bitrate() > 0 && s.bitrateMode() == 0;
        switch (name) {
            case "libopenh264" -> {
                // Anything but main or high falls back to baseline.
                set(o, "profile", Integer.toString(
                        s.profile() != 100 && s.profile() != 77 ? 66 : s.profile()));
                set(o, "allow_skip_frames", "0");
                set(o, "rc_mode", constant ? "bitrate" : "quality");
            }
            // VP8 and VP9 share one helper and differ only in cpu-used and the VP9-only row and
            // tile options.
            case "libvpx" -> vpx(o, "-6", false, s);
            case "libvpx-vp9" -> vpx(o, "7", true, s);
            case "libaom-av1" -> {
                set(o, "usage", "realtime");
                set(o, "cpu-used", realtime ? "8" : "7");
                set(o, "lag-in-frames", "0");
                set(o, "row-mt", "1");
                if (constant) {
                    set(o, "end-usage", "cbr");
                }
            }
            case "libsvtav1" -> {
                // No lookahead; a constant rate also takes low-delay prediction and CBR.
                set(o, "preset", realtime ? "10" : "8");
                set(o, "svtav1-params", "lookahead=0" + (constant ? ":pred-struct=1:rc=2" : ""));
            }
            // Any other software name gets only the thread count.
            default -> {
            }
        }
    }

    private static void vpx(List<String> o, String cpuUsed, boolean vp9, Msg.VideoEncodeSetup s) {
        // Constant rate pins minrate and maxrate to the same bitrate.
        if (s.bitrate() > 0 && s.bitrateMode() == 0) {
            set(o, "minrate", Long.toString(s.bitrate()));
            set(o, "maxrate", Long.toString(s.bitrate()));
        }
        set(o, "deadline", "realtime");
        set(o, "cpu-used", cpuUsed);
        set(o, "lag-in-frames", "0");
        // VP8 stops here, without row-mt or tile columns.
        if (!vp9) {
            return;
        }
        set(o, "row-mt", "1");
        // Up to four tile columns, each at least VP9_MIN_TILE wide.
        int log2 = 0;
        // The value is log2 of the column count, at most 2. Width 1920: 960 and then 480 are both
        // at least 256, so 2 (four columns). Width 640: 320 passes and 160 fails, so 1. Width 400
        // gives 0.
        while (s.width() >> (log2 + 1) >= VP9_MIN_TILE && log2 < 2) {
            log2++;
        }
        set(o, "tile-columns", Integer.toString(log2));
    }

    private static void nvenc(Msg.VideoEncodeSetup s, List<String> o) {
        set(o, "forced-idr", "1");
        if (s.bitrate() > 0) {
            set(o, "rc", s.bitrateMode() == 0 ? "cbr" : "vbr");
        }
        // maxrate is set only for constant rate; variable rate leaves the peak to the encoder.
        if (s.bitrate() > 0 && s.bitrateMode() == 0) {
            set(o, "maxrate", Long.toString(s.bitrate()));
        }
        // Profiles that profile() does not map, and every codec other than AVC and HEVC, leave the
        // key unset.
        String profile = profile(s.codec(), s.profile());
        if (profile != null) {
            set(o, "profile", profile);
        }
        String level = level(s.codec(), s.level());
        if (level != null) {
            set(o, "level", level);
        }
        if (s.highTier() && s.codec().equals("HEVC")) {
            set(o, "tier", "high");
        }
        if (s.latency() == 1) {
            set(o, "tune", "ll");
            set(o, "zerolatency", "1");
            set(o, "delay", "0");
        }
    }

    private static void apple(Msg.VideoEncodeSetup s, List<String> o) {
        set(o, "allow_sw", "0");
        String profile = profile(s.codec(), s.profile());
        if (profile != null) {
            set(o, "profile", profile);
        }
        if (s.latency() == 1) {
            set(o, "realtime", "1");
        }
        if (s.bitrate() > 0 && s.bitrateMode() == 0) {
            set(o, "constant_bit_rate", "1");
            set(o, "maxrate", Long.toString(s.bitrate()));
        }
    }

    private static void vaapi(Msg.VideoEncodeSetup s, boolean lowPowerOnly, List<String> o) {
        // VAAPI takes its profile name from VaapiCaps, not from profile() here.
        String profile = VaapiCaps.profileName(s.codec(), s.profile());
        if (profile != null) {
            set(o, "profile", profile);
        }
        // level() only checks that the level applies; the raw wire number is what gets passed, so
        // AVC 31 gives "31" and not "3.1".
        if (level(s.codec(), s.level()) != null) {
            set(o, "level", Integer.toString(s.level()));
        }
        if (s.highTier() && s.codec().equals("HEVC")) {
            set(o, "tier", "high");
        }
        if (s.bitrate() > 0) {
            set(o, "rc_mode", s.bitrateMode() == 0 ? "CBR" : "VBR");
        }
        if (s.bitrate() > 0 && s.bitrateMode() == 0) {
            set(o, "maxrate", Long.toString(s.bitrate()));
        }
        if (s.latency() == 1) {
            set(o, "async_depth", "1");
        }
        // The caller's lowPowerOnly flag is what forces the low-power entry point.
        if (lowPowerOnly) {
            set(o, "low_power", "1");
        }
    }

    private static void qsv(Msg.VideoEncodeSetup s, List<String> o) {
        set(o, "forced_idr", "1");
        if (s.bitrate() > 0 && s.bitrateMode() == 0) {
            set(o, "maxrate", Long.toString(s.bitrate()));
        }
        // QSV always gets "main" for AV1, whatever profile was asked for.
        String profile = s.codec().equals("AV1") ? "main" : profile(s.codec(), s.profile());
        if (profile != null) {
            set(o, "profile", profile);
        }
        int level = qsvLevel(s.codec(), s.level());
        if (level > 0) {
            set(o, "level", Integer.toString(level));
        }
        if (s.codec().equals("HEVC")) {
            set(o, "tier", s.highTier() ? "high" : "main");
        }
        if (s.latency() == 1) {
            set(o, "async_depth", "1");
            // VP9 still gets async_depth 1, but not low_delay_brc.
            if (!s.codec().equals("VP9")) {
                set(o, "low_delay_brc", "1");
            }
        }
    }

    /** The level as QSV takes it, major*10 + minor; 0 where none applies. */
    static int qsvLevel(String codec, int level) {
        // Worked examples: AVC 31 stays 31, HEVC 93 (3*30 + 1*3) gives 31, AV1 index 5 gives (2 +
        // 1)*10 + 1 = 31. All three mean level 3.1.
        return switch (codec) {
            case "AVC" -> level >= 10 ? level : 0;
            case "HEVC" -> level >= 30 ? level / 3 : 0;
            case "AV1" -> level >= 0 && level < 24 ? (2 + level / 4) * 10 + level % 4 : 0;
            default -> 0;
        };
    }

    private static void amf(Msg.VideoEncodeSetup s, List<String> o) {
        set(o, "forced_idr", "1");
        if (s.bitrate() > 0) {
            set(o, "rc", s.bitrateMode() == 0 ? "cbr" : "vbr_peak");
        }
        if (s.bitrate() > 0 && s.bitrateMode() == 0) {
            set(o, "maxrate", Long.toString(s.bitrate()));
        }
        // AV1 is always "main". AVC profile 66 becomes "constrained_baseline" here instead of
        // "baseline". Everything else goes through profile().
        String profile = s.codec().equals("AV1") ? "main"
                : s.codec().equals("AVC") && s.profile() == 66 ? "constrained_baseline"
                : profile(s.codec(), s.profile());
        if (profile != null) {
            set(o, "profile", profile);
        }
        String level = level(s.codec(), s.level());
        if (level != null) {
            set(o, "level", level);
        }
        if (s.codec().equals("HEVC")) {
            set(o, "profile_tier", s.highTier() ? "high" : "main");
        }
        if (s.latency() == 1) {
            set(o, "usage", "lowlatency");
        }
    }

    /** The FFmpeg profile name for an AVC or HEVC profile; null for anything else. */
    static String profile(String codec, int profile) {
        return switch (codec) {
            case "AVC" -> profile == 66 ? "baseline" : profile == 77 ? "main"
                    : profile == 100 ? "high" : null;
            case "HEVC" -> profile == 1 ? "main" : profile == 2 ? "main10" : null;
            default -> null;
        };
    }

    /**
     * The level as {@code major.minor}. AVC carries it as {@code major*10 + minor}, HEVC as
     * {@code major*30 + minor*3}, and AV1 as an index from 0 (level 2.0) in steps of one minor
     * level; null where none applies.
     */
    static String level(String codec, int level) {
        return switch (codec) {
            // AVC 31 gives "3.1" and 50 gives "5.0"; anything under 10 is null.
            case "AVC" -> level >= 10 ? (level / 10) + "." + (level % 10) : null;
            // HEVC 93 gives 93/30 = 3 and 93%30/3 = 1, so "3.1"; 120 gives "4.0".
            case "HEVC" -> level >= 30 ? (level / 30) + "." + (level % 30 / 3) : null;
            // AV1 index 5 gives "3.1" and 23 gives "7.3"; indexes outside 0..23 are null.
            case "AV1" -> level >= 0 && level < 24
                    ? (2 + level / 4) + "." + (level % 4)
                    : null;
            default -> null;
        };
    }

    /**
     * The frame rate as a numerator and denominator, found by continued fractions with the
     * denominator kept to at most a million.
     */
    static long[] rate(double fps) {
        // n1/d1 starts at 1/0 and n0/d0 at 0/1, the usual seeds for the convergent recurrence.
        final long max = 1_000_000;
        long n0 = 0;
        long d0 = 1;
        long n1 = 1;
        long d1 = 0;
        double x = fps;
        // Each pass takes the integer part a and forms the next convergent. 29.97 runs 29/1, 30/1,
        // 989/33 and stops at 2997/100. A whole rate such as 30.0 ends on the first pass with
        // 30/1.
        for (int i = 0; i < 64; i++) {
            long a = (long) Math.floor(x);
            long n2 = a * n1 + n0;
            long d2 = a * d1 + d0;
            // A convergent whose denominator passes a million is thrown away, so the last one that
            // fits is returned.
            if (d2 > max) {
                break;
            }
            n0 = n1;
            d0 = d1;
            n1 = n2;
            d1 = d2;
            // Stop once the remainder is nearly zero or the fraction matches fps, before 1/(x - a)
            // would blow up.
            if (x - a < 1e-9 || Math.abs((double) n1 / d1 - fps) < 1e-12) {
                break;
            }
            x = 1.0 / (x - a);
        }
        return new long[]{n1, d1};
    }

    private static void set(List<String> o, String key, String value) {
        o.add(key);
        o.add(value);
    }
}
