/*
 * Builds a MediaTrack's per-sample arrays (size, offset, decode time, composition offset, sync)
 * from the boxes of a moov's stbl. read takes one of two paths: PCM whose samples are single
 * fixed-size frames goes to PcmChunks a chunk at a time, and everything else gets one row per
 * sample. Chunks walks stsc against stco or co64 and serves counting, offsets and the PCM path.
 * The seen supplier bounds fixed-size rows by the bytes available so far, and keepInFile finally
 * drops rows that fall outside length.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.PcmFormat;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.LongSupplier;

/**
 * What the sample tables say. Evenly-sized PCM is counted one chunk at a time rather than
 * sample by sample, and table counts are checked against the room their boxes have.
 */
final class Mp4Tables {

    /** Upper bound on a table's sample count; larger counts yield no rows. */
    private static final int MAX_ROWS = 178_956_970;

    private final byte[] data;
    private final long length;
    /**
     * Called each time it is needed, so every count reflects the bytes seen at that moment.
     */
    private final LongSupplier seen;

    Mp4Tables(byte[] moov, long length, LongSupplier seen) {
        this.data = moov;
        this.length = length;
        this.seen = seen;
    }

    /** Fills one track's rows from its sample table boxes. */
    void read(MediaTrack t, Boxes.Box stbl) throws IOException {
        Boxes.Box stts = Boxes.child(data, stbl, "stts");
        Boxes.Box ctts = Boxes.child(data, stbl, "ctts");
        Boxes.Box stss = Boxes.child(data, stbl, "stss");
        Boxes.Box stsc = Boxes.child(data, stbl, "stsc");
        Boxes.Box stsz = Boxes.child(data, stbl, "stsz");
        Boxes.Box stco = Boxes.child(data, stbl, "stco");
        Boxes.Box co64 = Boxes.child(data, stbl, "co64");
        // && binds tighter than ||, so this fails only when stco and co64 are both absent.
        if (stts == null || stsc == null || stsz == null || stco == null && co64 == null) {
            throw new IOException("incomplete sample table");
        }
        // Twelve bytes cover version and flags, the fixed size and the count.
        Boxes.need(stsz, 12);
        long fixed = Boxes.u32(data, stsz.body() + 4);
        long count = Boxes.u32(data, stsz.body() + 8);
        // co64 is used only when stco is absent, and its offsets are 8 bytes wide.
        Chunks chunks = new Chunks(stsc, stco != null ? stco : co64, stco == null);
        if (pcmFrames(t, stts, fixed)) {
            // Frame duration is the delta of the single stts entry, which sits after version and
            // flags, entry count and sample count.
            pcm(t, chunks, (int) fixed, (int) Boxes.u32(data, stts.body() + 12));
            return;
        }
        // n can be below count, being capped by the chunk table and by the bytes seen.
        int n = rows(stsz, fixed, count, chunks);
        t.size = new int[n];
        for (int i = 0; i < n; i++) {
            // With a fixed size of 0, sizes come from the per-sample table at body+12; rows
            // already checked that it has room for them.
            t.size[i] = fixed != 0 ? (int) fixed : (int) Boxes.u32(data, stsz.body() + 12 + 4 * i);
        }
        times(t, stts, n);
        if (ctts != null) {
            composition(t, ctts, n);
        } else {
            // Without a ctts box, every composition offset stays 0.
            t.ctsOffset = new int[n]; // no ctts means no composition offsets
        }
        t.sync = new boolean[n];
        if (stss != null) { // absent when every sample is sync
            int entries = entries(stss, 4);
            for (int e = 0; e < entries; e++) {
                // Read as a long, so an entry of 0 becomes -1 and fails the bounds check instead
                // of wrapping.
                long s = Boxes.u32(data, stss.body() + 8 + 4 * e) - 1; // table is 1-based
                if (s >= 0 && s < n) {
                    t.sync[(int) s] = true;
                }
            }
        } else {
            Arrays.fill(t.sync, true);
        }
        // Offsets come after sizes because each offset adds up the sizes of the earlier samples in
        // its chunk.
        offsets(t, chunks, n);
        // count can end up below the array lengths; only the first count rows are valid.
        t.count = keepInFile(t, n, length);
    }

    /**
     * Rows counted before sizing the arrays: a count the per-sample table has no room for,
     * or one at {@link #MAX_ROWS} or past it, gives none. With a fixed sample size the rows
     * are also capped by the bytes seen so far.
     */
    private int rows(Boxes.Box stsz, long fixed, long count, Chunks chunks) {
        // With fixed 0 and a 112-byte stsz body, there is room for (112-12)/4 = 25 sizes, so a
        // count of 30 gives no rows.
        if (fixed == 0 && count > (stsz.end() - stsz.body() - 12) / 4 || count >= MAX_ROWS) {
            return 0;
        }
        long n = chunks.samples(count);
        if (fixed != 0) {
            // With a fixed size of 4 and 1000 bytes seen, at most 250 rows are kept.
            n = Math.min(n, seen.getAsLong() / fixed);
        }
        return (int) n;
    }

    /** The entries of a full box's table, room-checked rather than trusted. */
    private int entries(Boxes.Box b, int rowBytes) throws IOException {
        Boxes.need(b, 8);
        // A count of 100 in a 408-byte body of 8-byte rows gives min(100, 50) = 50.
        return (int) Math.min(Boxes.u32(data, b.body() + 4), (b.end() - b.body() - 8) / rowBytes);
    }

    private void times(MediaTrack t, Boxes.Box stts, int n) throws IOException {
        t.dtsUnits = new long[n];
        int entries = entries(stts, 8);
        int p = stts.body() + 8;
        long dts = 0;
        // If the stts runs total fewer than n samples, the remaining rows keep a decode time of 0.
        for (int e = 0, i = 0; e < entries && i < n; e++, p += 8) {
            long cnt = Boxes.u32(data, p), delta = Boxes.u32(data, p + 4);
            for (long k = 0; k < cnt && i < n; k++) {
                t.dtsUnits[i++] = dts;
                dts += delta;
            }
        }
    }

    private void composition(MediaTrack t, Boxes.Box ctts, int n) throws IOException {
        t.ctsOffset = new int[n];
        int entries = entries(ctts, 8);
        int p = ctts.body() + 8;
        for (int e = 0, i = 0; e < entries && i < n; e++, p += 8) {
            long cnt = Boxes.u32(data, p);
            // Only the low 32 bits are kept, so a stored 0xFFFFFFFF reads as -1, which keeps
            // signed offsets.
            int off = (int) Boxes.u32(data, p + 4);
            for (long k = 0; k < cnt && i < n; k++) {
                t.ctsOffset[i++] = off;
            }
        }
    }

    /** Whether the track is PCM with a single stts run and each sample exactly one frame. */
    private boolean pcmFrames(MediaTrack t, Boxes.Box stts, long fixed) throws IOException {
        if (t.codecId != Codec.PCM || entries(stts, 8) != 1) {
            return false;
        }
        PcmFormat f = PcmFormat.of(t.codec);
        // For 16-bit stereo, fixed must be 2 × 2 = 4; a channel count of 0 counts as 1.
        return f != null && fixed == (long) f.bytesPerSample() * Math.max(1, t.channels);
    }

    /** PCM rows a chunk at a time, keeping only the whole frames within the bytes seen so far. */
    private void pcm(MediaTrack t, Chunks chunks, int frameBytes, int unitsPerFrame) {
        long end = seen.getAsLong();
        // Arrays let the lambda update the running frame index and the byte budget.
        long[] at = {0, end}; // first frame index, bytes still to count
        chunks.each((offset, frames) -> {
            // A chunk that starts outside the bytes seen keeps nothing, and room also shrinks with
            // the budget spent by earlier chunks.
            long room = offset < 0 || offset >= end ? 0 : Math.min(end - offset, at[1]);
            // With frameBytes 4, 1000 frames and 2002 bytes of room, 500 whole frames are kept.
            long kept = Math.min(frames, room / frameBytes);
            PcmChunks.append(t, offset, kept, frameBytes, at[0], unitsPerFrame);
            // The frame index advances by every listed frame, even those not kept, so later chunks
            // keep their place in time.
            at[0] += frames;
            at[1] -= kept * frameBytes;
        });
    }

    /** A sample's offset is its chunk's offset plus its earlier chunk-mates' sizes. */
    private void offsets(MediaTrack t, Chunks chunks, int n) {
        t.offset = new long[n];
        int[] sample = {0};
        chunks.each((start, per) -> {
            long at = start;
            // Stops once n rows are placed; rows that no chunk reaches keep offset 0, and
            // keepInFile judges them later.
            for (long k = 0; k < per && sample[0] < n; k++) {
                t.offset[sample[0]] = at;
                // The size is masked as unsigned so it adds as a positive byte count.
                at += t.size[sample[0]] & 0xFFFFFFFFL;
                sample[0]++;
            }
        });
    }

    /**
     * Drops samples that are not kept or whose bytes lie outside the file, compacting the
     * remaining rows in order; returns how many remain.
     */
    private static int keepInFile(MediaTrack t, int n, long length) {
        int w = 0;
        for (int i = 0; i < n; i++) {
            long at = t.offset[i];
            int size = t.size[i];
            // at <= length - size keeps the sample's whole byte range inside the file.
            if (MediaTrack.kept(size) && at >= 0 && at <= length - size) {
                if (w != i) {
                    t.offset[w] = at;
                    t.size[w] = size;
                    t.dtsUnits[w] = t.dtsUnits[i];
                    t.ctsOffset[w] = t.ctsOffset[i];
                    t.sync[w] = t.sync[i];
                }
                w++;
            }
        }
        return w;
    }

    /** Receives each chunk's offset and sample count. */
    private interface ChunkVisitor {

        void chunk(long offset, long frames);
    }

    /** The stsc/stco or co64 walk, shared by counting and locating. */
    private final class Chunks {

        private final Boxes.Box stsc, offsets;
        private final boolean wide;
        private final int runs, chunks;

        Chunks(Boxes.Box stsc, Boxes.Box offsets, boolean wide) throws IOException {
            Boxes.need(stsc, 8);
            long n = Boxes.u32(data, stsc.body() + 4);
            // Each stsc row is 12 bytes: first chunk, samples per chunk and description index.
            if (n > (stsc.end() - stsc.body() - 8) / 12) {
                throw new IOException("stsc is shorter than its count");
            }
            this.stsc = stsc;
            this.offsets = offsets;
            this.wide = wide;
            this.runs = (int) n;
            this.chunks = entries(offsets, wide ? 8 : 4);
        }

        private long offset(int c) {
            return wide ? Boxes.u64(data, offsets.body() + 8 + 8 * c) : Boxes.u32(data, offsets.body() + 8 + 4 * c);
        }

        /** Each chunk's offset and sample count, bounded by the offset table's rows, in order. */
        void each(ChunkVisitor out) {
            long done = 0;
            for (int r = 0; r < runs; r++) {
                int at = stsc.body() + 8 + 12 * r;
                // stsc chunk numbers start at 1; taking the max with done means overlapping or
                // backward runs never revisit a chunk.
                long first = Math.max(done, Boxes.u32(data, at) - 1);
                long per = Boxes.u32(data, at + 4);
                // A run ends where the next one begins, and the last runs to the table's end,
                // always capped by the offset rows; runs (1,10) and (3,5) over 4 chunks give
                // chunks 0–1 ten samples each and chunks 2–3 five.
                long last = Math.min(chunks, r + 1 < runs ? Boxes.u32(data, at + 12) - 1 : chunks);
                for (long c = first; c < last; c++) {
                    out.chunk(offset((int) c), per);
                }
                done = Math.max(done, last);
            }
        }

        /** The samples the table lists, counting no further than {@code cap}. */
        long samples(long cap) {
            long[] total = {0};
            // Clamped at every step, so the total never passes cap even when the runs list more
            // samples.
            each((offset, per) -> total[0] = Math.min(cap, total[0] + per));
            return total[0];
        }
    }
}
