/*
 * Serves random reads of a loaded resource in one of two modes, chosen once by open. In ranged
 * mode each miss issues a ranged request of at least BLOCK bytes and keeps the latest answer as
 * the single cached block, so nearby reads are copied from it; resources read whole also sit in
 * that block. In stream mode a response held open is pulled sixteen KiB at a time into a window
 * that grows at its end and shrinks from its front under release. Both modes count received bytes
 * in fetched, and close stops further reads.
 */
package dev.calbevel.armaweave.media.container;

import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * The {@link ByteSource} a {@link ResourceLoader} stands behind: reads become ranged
 * fetches through the loader already in charge of the resource, so a container's random
 * access costs the bytes it touches.
 *
 * <p>Answers are memoised a block at a time, so small metadata reads close together share
 * one round trip. The total size {@link #open} learned from the first response's
 * {@code Content-Range} bounds every read.
 *
 * <p>A resource with no ranges still serves: an answer with a known length, or one held
 * whole, is read into the block; an Ogg stream of unknown length is kept open and read as
 * far as the reader asks; anything else is read whole.
 */
public final class FetchedSource implements ByteSource {

    /** Read-ahead granularity. */
    static final int BLOCK = 256 * 1024;

    /** The request every ranged fetch is derived from. */
    private final ResourceRequest request;
    private final ResourceLoader loader;
    /**
     * The total size every read is clamped to; Long.MAX_VALUE in stream mode, where no total is
     * known.
     */
    private final long length;
    /** The URL the first response answered from, or the request's own. */
    private final String url;
    /** Non-null in ranged mode. Replaced whole, never edited, so a reader holds it stable. */
    private byte[] block;
    /**
     * Absolute offset of the block's first byte.
     */
    private long blockStart;
    /**
     * Running count of bytes received in either mode, reported by fetchedBytes.
     */
    private long fetched;
    /** Set by {@link #close}. */
    private volatile boolean closed;

    /* stream mode: the answer held open, read as far as the reads have reached.
     * The window holds those bytes, released as the reader moves past them. */

    private final ResourceResponse streamed;
    private final InputStream stream;
    /**
     * Held while pulling from the stream, so one reader pulls at a time while others can still
     * copy from the window under this object's lock.
     */
    private final Object pulling = new Object();
    /**
     * Bytes from windowStart to windowEnd sit at the window's front; slots past them are spare
     * room for append.
     */
    private byte[] window = new byte[0];
    private long windowStart;
    private long windowEnd;
    /**
     * Set once the stream reports its end or fails; reads after that serve only what the window
     * holds.
     */
    private volatile boolean ended;

    private FetchedSource(ResourceLoader loader, ResourceRequest request, long length,
                          byte[] firstBlock, String requestedUrl) {
        this.loader = loader;
        this.request = request;
        this.length = length;
        // An empty or absent response URL falls back to the request's.
        url = requestedUrl == null || requestedUrl.isEmpty() ? request.url() : requestedUrl;
        block = firstBlock;
        // The first block counts toward fetched from the start.
        fetched = firstBlock.length;
        streamed = null;
        stream = null;
    }

    private FetchedSource(ResourceLoader loader, ResourceRequest request,
                          ResourceResponse r, InputStream in, byte[] head) {
        this.loader = loader;
        this.request = request;
        // Long.MAX_VALUE lets read's offset check pass for any offset, leaving streamRead to stop
        // at what the stream actually held.
        length = Long.MAX_VALUE;
        url = r.url() != null && !r.url().isEmpty() ? r.url() : request.url();
        streamed = r;
        stream = in;
        // The bytes already read to sniff the format go in first, so the window starts at offset
        // zero.
        append(head, head.length);
    }

    /**
     * Asks whether {@code request} can be read at random, paying for the first block either
     * way. A resource that cannot answer ranges serves its whole body instead, or is kept
     * open as a stream when it is Ogg of unknown length.
     *
     * @throws IOException if the load fails, the response is not ok, or a partial answer
     *                     carries no usable {@code Content-Range}.
     */
    public static FetchedSource open(ResourceLoader loader, ResourceRequest request) throws IOException {
        // Asking for bytes=0- lets one request both probe range support and return the start of
        // the body.
        ResourceResponse r = get(loader, request.header("range", "bytes=0-"));
        boolean kept = false;
        try {
            // 206 means the server honours ranges; the total comes from Content-Range, so bytes
            // 0-1023/50000 gives 50000.
            if (r.status() == 206) {
                long total = total(r.header("content-range"));
                if (total < 0) {
                    throw new IOException("No usable Content-Range from " + r.url()
                            + ": " + r.header("content-range"));
                }
                // Only the first BLOCK bytes of the answer are kept; later reads fetch ranges of
                // their own.
                return new FetchedSource(loader, request, total, r.body().read(0, BLOCK), r.url());
            }
            if (!r.ok()) throw new IOException(r.failure());
            long size = r.body().length();
            // A plain answer of known length is served in ranged mode too. Its first block is
            // kept, and misses re-request and pick their part out by offset in fetch.
            if (size >= 0) return new FetchedSource(loader, request, size, r.body().read(0, BLOCK), r.url());
            // size unknown: a body held in memory or reopenable is read whole
            if (r.body().isHeld() || r.body().reopenable()) {
                byte[] all = r.bytes();
                return new FetchedSource(loader, request, all.length, all, r.url());
            }
            InputStream in = r.body().open();
            // Five bytes are enough for OggDemuxer.looksLikeOgg to judge; readNBytes may return
            // fewer if the stream is that short.
            byte[] head = in.readNBytes(5);
            if (OggDemuxer.looksLikeOgg(head)) {
                // Marking the response kept stops the finally block from closing the stream, which
                // the new source now owns.
                kept = true;
                return new FetchedSource(loader, request, r, in, head);
            }
            // Anything else of unknown length is read to its end and joined after the sniffed
            // head.
            byte[] rest = in.readAllBytes();
            byte[] all = new byte[head.length + rest.length];
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(rest, 0, all, head.length, rest.length);
            return new FetchedSource(loader, request, all.length, all, r.url());
        } finally {
            // Every path but the Ogg stream closes the response here, including those that throw.
            if (!kept) r.close();
        }
    }

    /** The resolved identity the container parse started from. */
    public String url() {
        return url;
    }

    public boolean whole() {
        // a block earned by ranged reads is window-sized and ends short of the file; only a
        // file that fit in it is really one, and that much is knowable from the block itself.
        return stream == null && block != null && blockStart == 0 && block.length >= length;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public byte[] read(long offset, int len) {
        // Reads at or past the end, negative offsets, non-positive lengths and reads after close
        // all answer empty.
        if (closed || offset < 0 || offset >= length || len <= 0) return new byte[0];
        if (stream != null) return streamRead(offset, len);
        // end is clamped to the length, so a read running past the end is served short.
        long end = Math.min(length, offset + len);
        synchronized (this) {
            // A hit only when the whole requested range lies inside the block; a read straddling
            // its end refetches from offset.
            if (block != null && offset >= blockStart && end <= blockStart + block.length) {
                return Arrays.copyOfRange(block, (int) (offset - blockStart), (int) (end - blockStart));
            }
        }
        // Reads arrive a metadata piece at a time - an EBML header is tens of bytes - and
        // each one would be a ranged request, so every fetch takes at least a block.
        long to = Math.min(length, offset + Math.max(end - offset, (long) BLOCK));
        // With length 10,000,000, a 40-byte read at 1,000 that misses asks for bytes=1000-263143,
        // one BLOCK past offset. A read longer than BLOCK asks for just its own length.
        byte[] got = fetch(offset, to);
        synchronized (this) {
            fetched += got.length;
            // An empty fetch leaves the old block in place, so a failed request does not discard
            // cached bytes.
            if (got.length > 0) {
                block = got;
                blockStart = offset;
            }
        }
        // the fetch may carry further ahead than this piece asked for; the piece is what the
        // caller reads against its size, a short answer to a long read being how EBML learns
        // what it needs.
        return got.length > end - offset ? Arrays.copyOf(got, (int) (end - offset)) : got;
    }

    /** A failed range read is empty, not an exception: the reader it ends up in fails on
     * what it needed, which is where that question is asked usefully. */
    private byte[] fetch(long offset, long to) {
        // to is exclusive while a Range header's end is inclusive, hence to - 1.
        try (ResourceResponse r = get(loader, request.header(
                "range", "bytes=" + offset + "-" + (to - 1)))) {
            // a server that ignores ranges answers whole; the wanted part is read out of it
            return r.status() == 206 || r.ok() ? r.body().read(r.status() == 206 ? 0 : offset, (int) (to - offset)) : new byte[0];
        } catch (IOException e) {
            // A failed load gives an empty answer, which read passes on without replacing the
            // block.
            return new byte[0];
        }
    }

    /**
     * Stream mode: bytes come from the held response as they are asked for, pulled from it
     * only while the reader is waiting on them.
     */
    private byte[] streamRead(long offset, int len) {
        // want is the exclusive end the caller needs. The loop pulls until the window reaches it,
        // the stream ends or the source closes.
        long want = offset + len;
        synchronized (pulling) {
            // pull runs under pulling but not under this object's lock, so another thread can copy
            // from the window during a slow network read; append takes that lock once per chunk.
            while (!ended && !closed && windowEnd() < want && pull()) {
            }
        }
        synchronized (this) {
            // An offset already released, or one the stream never reached, answers empty; a read
            // past the stream's end is cut at windowEnd.
            if (offset < windowStart || offset >= windowEnd) return new byte[0];
            long end = Math.min(windowEnd, want);
            return Arrays.copyOfRange(window, (int) (offset - windowStart), (int) (end - windowStart));
        }
    }

    private synchronized long windowEnd() {
        return windowEnd;
    }

    /** Appends one pull from the response; true while there was anything to have. */
    private boolean pull() {
        // Each pull reads at most sixteen KiB, whatever the stream could give at once.
        byte[] b = new byte[16 * 1024];
        int n;
        try {
            n = stream.read(b);
        } catch (IOException e) {
            // A read failure is treated as the stream's end, so readers get what the window holds
            // instead of an exception.
            n = -1;
        }
        if (n < 0) {
            ended = true;
            return false;
        }
        append(b, n);
        return true;
    }

    private synchronized void append(byte[] b, int n) {
        int held = (int) (windowEnd - windowStart);
        if (held + n > window.length) {
            // Growth at least doubles the array, with a 64 KiB floor, and never gives less than is
            // needed. Held bytes are copied to the new array's front.
            byte[] w = new byte[Math.max(held + n, Math.max(64 * 1024, window.length * 2))];
            System.arraycopy(window, 0, w, 0, held);
            window = w;
        }
        System.arraycopy(b, 0, window, held, n);
        windowEnd += n;
        // Stream bytes count toward fetched as they arrive, the sniffed head included.
        fetched += n;
    }

    @Override
    public synchronized void release(long offset) {
        // Only stream mode releases, and only forward of the window's current start.
        if (stream == null || offset <= windowStart) return;
        // An offset past windowEnd drops everything held. With windowStart 0 and windowEnd
        // 100,000, release(60,000) moves the last 40,000 bytes to the front and sets windowStart
        // to 60,000.
        long drop = Math.min(offset, windowEnd) - windowStart;
        int held = (int) (windowEnd - windowStart - drop);
        System.arraycopy(window, (int) drop, window, 0, held);
        windowStart += drop;
    }

    @Override
    public synchronized long fetchedEnd(long offset) {
        // The answer is the end of the contiguous bytes already held from offset, or offset itself
        // when none are.
        if (stream != null) return offset >= windowStart && offset < windowEnd ? windowEnd : offset;
        return block != null && offset >= blockStart && offset < blockStart + block.length
                ? blockStart + block.length : offset;
    }

    @Override
    public synchronized long fetchedBytes() {
        return fetched;
    }

    @Override
    public void close() {
        // closed is set first, so streamRead's loop stops pulling and later reads answer empty.
        closed = true;
        // Ranged mode holds no response between reads, so only stream mode has one to close.
        if (streamed != null) streamed.close();
    }

    private static ResourceResponse get(ResourceLoader loader, ResourceRequest request) throws IOException {
        try {
            CompletableFuture<ResourceResponse> f = loader.load(request);
            if (f == null) throw new IOException("No answer for " + request.url());
            // join blocks until the load completes.
            return f.join();
        } catch (CompletionException e) {
            // The CompletionException's cause is rewrapped as an IOException, the one failure type
            // open and fetch handle.
            throw new IOException(String.valueOf(e.getCause()), e);
        }
    }

    /** The total out of {@code Content-Range}'s {@code bytes 0-1/1234}, or -1 when it is
     * missing or not a number: an unsized range is no range. */
    static long total(String contentRange) {
        if (contentRange == null) return -1;
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0) return -1;
        String t = contentRange.substring(slash + 1).strip();
        if (t.isEmpty()) return -1;
        long n = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c < '0' || c > '9') return -1;
            n = n * 10 + (c - '0');
        }
        return n;
    }
}
