/*
 * Turns movie fragments into one call per sample. trex reads per-track defaults from moov, and
 * parse walks each traf of a moof, resolves its base offset and start decode time, then hands each
 * trun to run. run reads per-sample fields, falling back to tfhd or trex defaults, and calls the
 * Sink with a file-absolute offset after count has bounded the sample count. The caller's nextDts
 * map carries each track's next decode time between calls, so fragments without a tfdt continue
 * the timeline.
 */
package dev.calbevel.armaweave.media.container;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** ISO BMFF movie fragments parsed from raw moov/moof bytes into samples with file-absolute offsets. */
final class Mp4Fragments {

    private Mp4Fragments() {}

    /** Sink of one resolved sample: dts, composition offset, duration, flags, file offset, and size. */
    interface Sink {
        /**
         * dts and offset are running sums within a run; cts is the raw composition offset as a
         * signed 32-bit value.
         */
        void sample(int trackId, long dts, int cts, int duration, int flags, long offset, int size);
    }

    /** {@code trex} defaults (duration, size, flags) of a moov, by track id. */
    static Map<Integer, int[]> trex(byte[] moov, Boxes.Box moovBox) throws IOException {
        // A moov without mvex yields an empty map, so every track falls back to zero defaults.
        var out = new HashMap<Integer, int[]>();
        var mvex = Boxes.child(moov, moovBox, "mvex");
        if (mvex == null)
            return out;
        for (var x : Boxes.boxes(moov, mvex.body(), mvex.end())) {
            if (!x.type().equals("trex"))
                continue;
            Boxes.need(x, 24);
            // Skips version and flags; track_ID is at p, default_sample_description_index at p + 4
            // is not kept, then come duration, size and flags.
            int p = x.body() + 4;
            out.put((int) Boxes.u32(moov, p), new int[]{(int) Boxes.u32(moov, p + 8),
                (int) Boxes.u32(moov, p + 12), (int) Boxes.u32(moov, p + 16)});
        }
        return out;
    }

    /** Parse one moof at [{@code moofAt}, {@code moofEnd}) of {@code in} into {@code sink}. */
    static void parse(byte[] in, int moofAt, int moofEnd, long origin, long limit, Map<Integer, int[]> trex,
        Map<Integer, Long> nextDts, Sink sink) throws IOException {
        // Sequential chaining of traf without default-base-is-moof; origin + moofAt keeps every offset file-absolute.
        long prevEnd = -1;
        // Children start after the moof's 8-byte header.
        for (var traf : Boxes.boxes(in, moofAt + 8, moofEnd)) {
            if (!traf.type().equals("traf"))
                continue;
            var tfhd = Boxes.child(in, traf, "tfhd");
            if (tfhd == null)
                continue;
            Boxes.need(tfhd, 8);
            int p = tfhd.body();
            // The low 24 bits are the tfhd flags: 0x01 base_data_offset, 0x02
            // sample_description_index, 0x08 duration, 0x10 size, 0x20 flags, 0x020000
            // default-base-is-moof; flags 0x020038, for example, require 8 + 12 = 20 bytes.
            int flags = (int) (Boxes.u32(in, p) & 0xFFFFFF);
            // The box must hold every field the flags announce.
            Boxes.need(tfhd, 8 + ((flags & 0x01) != 0 ? 8 : 0) + 4 * Integer.bitCount(flags & 0x3A));
            int id = (int) Boxes.u32(in, p + 4);
            long base = -1;
            p += 8;
            if ((flags & 0x01) != 0) {
                base = Boxes.u64(in, p);
                p += 8;
            }
            if ((flags & 0x02) != 0)
                p += 4; // sample_description_index, unused
            // A track without trex starts from zero defaults, which the tfhd fields can override.
            var def = trex.getOrDefault(id, new int[3]);
            int dDur = def[0], dSize = def[1], dFlags = def[2];
            if ((flags & 0x08) != 0) {
                dDur = (int) Boxes.u32(in, p);
                p += 4;
            }
            if ((flags & 0x10) != 0) {
                dSize = (int) Boxes.u32(in, p);
                p += 4;
            }
            if ((flags & 0x20) != 0) {
                dFlags = (int) Boxes.u32(in, p);
            }
            if (base < 0) {
                // Without an explicit base, a traf follows the previous traf's data when
                // default-base-is-moof is clear and one came before; otherwise the base is the
                // moof's own file offset.
                base = (flags & 0x020000) == 0 && prevEnd >= 0 ? prevEnd : origin + moofAt;
            }
            var tfdt = Boxes.child(in, traf, "tfdt");
            // Starts from where this track's last run ended; a tfdt replaces that with
            // baseMediaDecodeTime, 64-bit in version 1.
            long dts = nextDts.getOrDefault(id, 0L);
            if (tfdt != null) {
                int version = Boxes.version(in, tfdt, 8, 12);
                dts = version == 1 ? Boxes.u64(in, tfdt.body() + 4) : Boxes.u32(in, tfdt.body() + 4);
            }
            long runEnd = -1;
            for (var trun : Boxes.boxes(in, traf.body(), traf.end())) {
                if (!trun.type().equals("trun"))
                    continue;
                // Each run continues from the byte end and dts of the one before in this traf; the
                // first starts at the traf's base.
                long[] after = run(in, trun, base, runEnd, limit, id, dts, dDur, dSize, dFlags, sink);
                prevEnd = runEnd = after[0];
                dts = after[1];
            }
            // Stored per track for the next traf or moof without a tfdt.
            nextDts.put(id, dts);
        }
    }

    /** One trun's samples, returning the byte end and next dts. */
    private static long[] run(byte[] in, Boxes.Box trun, long base, long prevEnd, long limit, int id, long dts,
        int dDur, int dSize, int dFlags, Sink sink) throws IOException {
        Boxes.need(trun, 8);
        int q = trun.body();
        // trun flags: 0x01 data_offset, 0x04 first_sample_flags, and 0x100, 0x200, 0x400 and 0x800
        // for per-sample duration, size, flags and composition offset.
        int flags = (int) (Boxes.u32(in, q) & 0xFFFFFF);
        // The box must hold data_offset and first_sample_flags when they are flagged.
        Boxes.need(trun, 8 + 4 * Integer.bitCount(flags & 0x005));
        long n = Boxes.u32(in, q + 4);
        long at = base;
        q += 8;
        if ((flags & 0x01) != 0) {
            // data_offset is signed, so the int cast lets it point before the base.
            at += (int) Boxes.u32(in, q);
            q += 4;
        } else if (prevEnd >= 0) {
            at = prevEnd; // no data_offset: the run follows the one before it
        }
        int first = 0;
        if ((flags & 0x04) != 0) {
            first = (int) Boxes.u32(in, q);
            q += 4;
        }
        // The count is checked before the loop so no entry read goes past the trun.
        n = count(n, flags, trun.end() - q, at, limit, dSize);
        for (long i = 0; i < n; i++) {
            int dur = dDur, size = dSize, fl = dFlags, cts = 0;
            if ((flags & 0x100) != 0) {
                dur = (int) Boxes.u32(in, q);
                q += 4;
            }
            if ((flags & 0x200) != 0) {
                size = (int) Boxes.u32(in, q);
                q += 4;
            }
            if ((flags & 0x400) != 0) {
                fl = (int) Boxes.u32(in, q);
                q += 4;
            } else if (i == 0 && (flags & 0x04) != 0)
                fl = first;
            if ((flags & 0x800) != 0) {
                cts = (int) Boxes.u32(in, q);
                q += 4;
            }
            sink.sample(id, dts, cts, dur, fl, at, size);
            // Each sample starts where the previous one ended, in time and in bytes.
            dts += dur;
            at += size;
        }
        return new long[]{at, dts};
    }

    /** Sample count of a trun against the body bytes and the declared sample size, a run without
     * per-sample entries clipped to the bytes up to {@code limit}. */
    private static long count(long n, int flags, int room, long at, long limit, int dSize) throws IOException {
        // Bytes per sample entry: 4 for each per-sample field flagged.
        int entry = 4 * Integer.bitCount(flags & 0xF00);
        // Without per-sample sizes the default size must be nonzero, which also keeps the later
        // division defined.
        if (n > 0 && dSize == 0 && (flags & 0x200) == 0)
            throw new java.io.IOException("a trun of samples with no size");
        // Written as a division so n * entry cannot overflow.
        if (entry > 0 && n > room / entry)
            throw new java.io.IOException("a trun holds fewer samples than it counts");
        // With no per-sample entries the count is clipped to how many default-size samples fit
        // between at and limit, with dSize read unsigned; n 100 with 5000 bytes left and dSize 100
        // gives 50.
        return entry <= 0 && n != 0 ? Math.min(n, Math.max(0, limit - at) / (dSize & 0xFFFFFFFFL)) : n;
    }
}
