/*
 * Puts a least-recently-used cache of fixed-size blocks, keyed by block index, in front of another
 * ByteSource. read clips a request to the source's length and sends reads of four or more blocks
 * straight through. Smaller reads get their covering blocks from blocksOf, which looks blocks up
 * under the lock, reads each run of missing blocks from the source outside it, and stores them
 * through remember. Eviction happens inside the map's put, so held stays correct only because
 * every put goes through the synchronized remember. Length, fetch progress, release and close pass
 * straight to the wrapped source.
 */
package dev.calbevel.armaweave.media.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A block cache in front of another source. Small reads are served from fixed-size blocks kept in
 * least-recently-used order; missing blocks next to each other are fetched in one read.
 */
public final class BufferedSource implements ByteSource {
    /**
     * With these defaults the cache keeps 16 MiB / 32 KiB = 512 blocks.
     */
    static final int BLOCK = 32 << 10;

    /** How many bytes of blocks are kept by default before the least recently used are evicted. */
    public static final long DEFAULT_KEPT_BYTES = 16L << 20;

    private final ByteSource source;
    private final int block;
    private final Map<Long, byte[]> blocks;
    /** Bytes the map retains. Changed only under this object's lock, eviction included. */
    private long held;

    private BufferedSource(ByteSource source, int block, long keptBytes) {
        this.source = source;
        this.block = block;
        // The byte budget becomes a block count, clamped to at least one and at most
        // Integer.MAX_VALUE. A budget smaller than one block still keeps one.
        int kept = (int) Math.max(1, Math.min(Integer.MAX_VALUE, keptBytes / block));
        // With access order set to true, a get moves a block to the young end, so the eldest entry
        // is the least recently used.
        this.blocks = new LinkedHashMap<>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
                boolean oust = size() > kept;
                // This runs inside put, which means inside remember's lock. The ousted block's
                // bytes leave [held] here.
                if (oust) held -= eldest.getValue().length;
                return oust;
            }
        };
    }

    /** Caches [source] unless it is already a memory image or already cached. */
    public static ByteSource of(ByteSource source) {
        return of(source, BLOCK);
    }

    public static ByteSource of(ByteSource source, int blockBytes) {
        return of(source, blockBytes, DEFAULT_KEPT_BYTES);
    }

    /** [keptBytes] sets how many bytes of blocks are kept. */
    public static ByteSource of(ByteSource source, int blockBytes, long keptBytes) {
        // A Memory source or an existing cache comes back unwrapped, so wrapping twice adds no
        // second layer. Block and budget sizes of zero or less are clamped to 1.
        boolean memory = source instanceof ByteSource.Memory || source instanceof BufferedSource;
        return memory ? source : new BufferedSource(source, Math.max(1, blockBytes), Math.max(1, keptBytes));
    }

    /** Bytes the cache is holding. */
    public synchronized long heldBytes() { return held; }

    @Override public long length() { return source.length(); }
    @Override public long fetchedEnd(long offset) { return source.fetchedEnd(offset); }
    @Override public void release(long offset) { source.release(offset); }
    @Override public long fetchedBytes() { return source.fetchedBytes(); }
    @Override public void close() { source.close(); }

    @Override
    public byte[] read(long offset, int len) {
        long length = source.length();
        if (offset < 0 || offset >= length || len <= 0) return new byte[0];
        int n = (int) Math.min(len, length - offset);
        // With 32 KiB blocks, any read of 128 KiB or more goes straight to the source and leaves
        // the cache untouched.
        if (n >= 4 * block) return source.read(offset, n); // Large reads bypass the cache.
        long first = offset / block;
        // For offset 40000, n 30000 and block 32768, first is 1 and last is 69999/32768 = 2, so
        // two blocks are gathered.
        long last = (offset + n - 1) / block;
        byte[][] have = blocksOf(first, last, length);
        byte[] out = new byte[n];
        int got = 0;
        for (int i = 0; i < have.length && have[i] != null && got < n; i++) {
            // [at] is the request's position within block first+i. It is positive only for the
            // first block, and every later block is copied from its start.
            long at = offset - (first + i) * block;
            int from = (int) Math.max(0, at), take = Math.min(have[i].length - from, n - got);
            // When the source returned less than asked, copying stops and the result is cut to the
            // bytes gathered.
            if (take <= 0) break;
            System.arraycopy(have[i], from, out, got, take);
            got += take;
        }
        return got == n ? out : Arrays.copyOf(out, got);
    }

    /** Every block of [first..last], fetching each run of missing blocks with one read. */
    private byte[][] blocksOf(long first, long last, long length) {
        byte[][] have = new byte[(int) (last - first + 1)][];
        List<int[]> runs = new ArrayList<>(); // Missing runs as [from,to] indexes into [have].
        // Only the lookup is locked. Two threads may fetch the same block, and the later remember
        // replaces the earlier one while held changes by the difference.
        synchronized (this) {
            for (int i = 0; i < have.length; i++) {
                byte[] b = blocks.get(first + i);
                have[i] = b;
                if (b == null) {
                    int[] run = runs.isEmpty() ? null : runs.get(runs.size() - 1);
                    // A missing index right after the last run extends that run. The pattern miss,
                    // miss, hit, miss gives runs [0,1] and [3,3].
                    if (run != null && run[1] == i - 1) run[1] = i; else runs.add(new int[]{i, i});
                }
            }
        }
        for (int[] run : runs) {
            long from = (first + run[0]) * block;
            // The read stops at the source's length, so the final run never asks past the end.
            byte[] data = source.read(from, (int) Math.min((long) (run[1] - run[0] + 1) * block, length - from));
            for (int i = run[0], at = 0; i <= run[1] && at < data.length; i++, at += block) {
                // A short block can come from the end of the source or from a short read. It
                // serves this call either way, but only the first kind is kept, so a later read
                // fetches the other again.
                int len = Math.min(block, data.length - at);
                have[i] = Arrays.copyOfRange(data, at, at + len);
                // A short block is cached only when it ends at the source's length.
                if (len == block || (first + i) * block + len == length) remember(first + i, have[i]);
            }
        }
        return have;
    }

    /** Records one block and updates [held] by the change in retained bytes. */
    private synchronized void remember(long index, byte[] data) {
        byte[] old = blocks.put(index, data);
        // Replacing a block changes held by the size difference only.
        held += data.length - (old == null ? 0 : old.length);
    }
}
