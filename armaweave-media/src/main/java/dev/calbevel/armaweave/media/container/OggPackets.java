/*
 * Rebuilds one logical stream's packets from its pages without copying their bodies. page() walks
 * each page's lacing values and records each packet as file offset and length pairs. It keeps only
 * a short head of data packets, but header packets up to HEADER_CAP, and hands each finished
 * packet to a Sink. A separate parallel list records finished packets through ended() and is read
 * back by index.
 */
package dev.calbevel.armaweave.media.container;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Reassembles packets from pages, keeping their byte spans and a short
 *  head of each. */
final class OggPackets {
    /** This much of a data packet is kept; bodies stay in the pages. */
    private static final int HEAD = 16;
    /** Largest header packet kept whole. */
    static final int HEADER_CAP = 125829120;

    /**
     * One offset and length pair per page that the current packet spans.
     */
    private long[] parts = new long[8];
    private int partCount;
    private long size;
    private final ByteArrayOutputStream head = new ByteArrayOutputStream();
    /**
     * True while a packet is unfinished, possibly across a page boundary.
     */
    private boolean open;
    private long[] offsets = new long[64];
    private long[] samples = new long[64];
    private int[] sizes = new int[64];
    private long[][] splits = new long[64][];
    private int count;

    /** A finished packet arrives with its head and byte span. */
    interface Sink {
        void packet(OggLink link, byte[] first, long offset, long size, long[] split);
    }

    /** Feed one page to its stream's accumulator. */
    void page(OggPage page, OggLink link, Sink sink) {
        // A continued page with nothing open begins with the tail of a packet whose start was
        // never seen, and that tail is skipped. A fresh page while a packet is open means the open
        // one can never finish, so it is dropped.
        boolean skip = page.continued() && !open;
        if (!page.continued() && open) drop();
        long at = page.at() + page.bodyStart();
        byte[] data = page.bytes();
        int from = page.bodyStart();
        int run = 0;
        for (int i = 0; i < page.segments(); i++) {
            run += page.lacing(i);
            // Lacing 255 continues the packet, except on the page's last segment. There the piece
            // so far is added and the packet stays open for the next page. Lacings 255, 255, 10
            // make one 520-byte piece.
            if (page.lacing(i) == 255 && i + 1 < page.segments()) continue;
            boolean ends = page.lacing(i) < 255;
            // headersLeft of -1 also counts as header, so FLAC headers of unknown count are kept
            // whole.
            if (!skip) add(at, data, from, run, link.headersLeft != 0);
            if (ends) {
                if (!skip) finish(link, sink);
                skip = false;
            }
            at += run;
            from += run;
            run = 0;
        }
    }

    private void add(long at, byte[] data, int from, int length, boolean header) {
        if (partCount + 2 > parts.length) parts = Arrays.copyOf(parts, parts.length * 2);
        parts[partCount++] = at;
        parts[partCount++] = length;
        size += length;
        open = true;
        int cap = header ? HEADER_CAP : HEAD;
        int keep = Math.max(0, Math.min(length, cap - head.size()));
        head.write(data, from, keep);
    }

    private void finish(OggLink link, Sink sink) {
        // A split is passed only when the packet spans more than one page.
        long[] split = partCount > 2 ? Arrays.copyOf(parts, partCount) : null;
        long offset = parts[0];
        long length = size;
        byte[] header = head.toByteArray();
        drop();
        // Zero-length packets are never delivered.
        if (length > 0) sink.packet(link, header, offset, length, split);
    }

    /** The stream broke off mid-packet. */
    void abandon() {
        drop();
    }

    private void drop() {
        partCount = 0;
        size = 0;
        head.reset();
        open = false;
    }

    /** Records a finished packet's offset, size, split and sample count. */
    void ended(long offset, int bytes, long[] split, long length) {
        // The four parallel arrays grow together by doubling, so index i names the same packet in
        // each.
        if (count == offsets.length) {
            int cap = count * 2;
            offsets = Arrays.copyOf(offsets, cap);
            samples = Arrays.copyOf(samples, cap);
            sizes = Arrays.copyOf(sizes, cap);
            splits = Arrays.copyOf(splits, cap);
        }
        offsets[count] = offset;
        sizes[count] = bytes;
        splits[count] = split;
        samples[count] = length;
        total += length;
        count++;
    }

    int count() { return count; }
    long total() { return total; }
    long offset(int i) { return offsets[i]; }
    int size(int i) { return sizes[i]; }
    long[] split(int i) { return splits[i]; }
    long samples(int i) { return samples[i]; }

    /** Forgets the recorded packets. */
    void clear() {
        // Splits are nulled so cleared entries no longer hold their arrays.
        Arrays.fill(splits, 0, count, null);
        count = 0;
        total = 0;
    }

    void reset() {
        clear();
        drop();
    }

    private long total;
}
