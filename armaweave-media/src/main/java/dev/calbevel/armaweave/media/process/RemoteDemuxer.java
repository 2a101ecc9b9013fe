/*
 * Reads a container inside a decoder process. open runs the shared handshake and returns the
 * Tracks message, which must arrive before it completes. read and seek each send one request and
 * block on a single pending future until the Packets answer comes, or until a retired run
 * completes it with null. While a request is pending the worker may send ReadBytes; each is
 * answered from the byte source on a separate I/O thread with a Bytes message that counts as a new
 * request in the window. Counters record how many reads were served and their total size.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Container reader of the process tier: opens the container in a decoder-process worker and
 * serves {@code FormatDemuxer}. The worker asks for bytes with {@code ReadBytes} messages, which
 * are answered from the byte source; tracks and packets come back as whole messages.
 */
final class RemoteDemuxer extends RemoteSession implements FormatDemuxer.Source {
    /** The demuxing mark offered to the list — a different one than for decoders. */
    static final String MARK = "container";
    private final ByteSource file;
    /**
     * A single daemon thread, so readBytes returns at once and byte requests are served one at a
     * time in arrival order.
     */
    private final ExecutorService io;
    private final AtomicInteger reads = new AtomicInteger();
    private final AtomicLong bytes = new AtomicLong();
    private volatile Msg.Tracks tracks;
    /**
     * The one pending read or seek answer; replaced by each call and taken by packets or retire.
     */
    private CompletableFuture<Msg.Packets> answer;

    RemoteDemuxer(DecoderProcess process, ByteSource file, java.util.List<String> order,
            java.util.function.Supplier<DecoderProcess.Switches> list) {
        super(process, MARK, order, list);
        this.file = file;
        this.io = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "aw-media-format-io");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    ByteBuffer setup(int id, String[] order) {
        // The worker learns the whole file length up front and then reads ranges of it through
        // ReadBytes.
        return new Msg.DemuxSetup(id, file.length(), order, process.packFiles()).write();
    }

    @Override
    String[] tryOrder(Set<String> excluded) {
        // Only providers accepted by Msg.ProviderInfo::demuxes are offered, under the container
        // mark rather than a codec.
        return process.order(MARK, order, excluded, Msg.ProviderInfo::demuxes, list.get());
    }

    @Override
    void dropOutput() {
        // the source stays open
    }

    @Override
    synchronized void retire() {
        if (answer != null) {
            answer.complete(null); // a reader blocked on the dying run ends
        }
        answer = null;
    }

    @Override
    boolean reopens() {
        return true; // a lost container reader always reopens
    }

    @Override
    public Msg.Tracks open() throws IOException {
        try {
            configure();
        } catch (MediaException e) {
            throw new IOException(e.getMessage(), e);
        }
        Msg.Tracks t = tracks;
        // Tracks are stored by the tracks message, so they must arrive before the handshake lets
        // configure return.
        if (t == null) {
            throw new IOException("the decoder process opened the container but sent no streams");
        }
        return t;
    }

    @Override
    public Msg.Packets read(int max) {
        return call(new Msg.DemuxRead(id, max).write());
    }

    @Override
    public Msg.Packets seek(long micros) {
        return call(new Msg.DemuxSeek(id, micros).write());
    }

    private Msg.Packets call(java.nio.ByteBuffer message) {
        // null when the run is not running or the answer never comes
        DecoderProcess.Instance i = room();
        if (i == null) {
            return null;
        }
        // Installed before the request goes out so that a fast Packets answer finds it.
        CompletableFuture<Msg.Packets> f = new CompletableFuture<>();
        synchronized (this) {
            answer = f;
        }
        request(i, message);
        try {
            // Blocks until packets delivers the answer or retire completes it with null, which the
            // reader sees as no answer.
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            return null;
        }
    }

    @Override
    public void close() {
        super.close();
        // super.close runs first, so a serve still queued sees closed and sends nothing;
        // shutdownNow also interrupts one in progress.
        io.shutdownNow();
    }

    int reads() {
        return reads.get();
    }

    long bytesRead() {
        return bytes.get();
    }

    /* —— messages from the reader —— */

    void tracks(Msg.Tracks t) {
        tracks = t;
    }

    void packets(Msg.Packets p) {
        CompletableFuture<Msg.Packets> f;
        synchronized (this) {
            f = answer;
            answer = null;
        }
        // Frees the window slot of the DemuxRead or DemuxSeek before the waiting reader wakes.
        answered();
        if (f != null) {
            f.complete(p);
        }
    }

    void readBytes(DecoderProcess.Instance from, Msg.ReadBytes r) {
        // The ReadBytes message counts as the answer to the outstanding request, and the Bytes
        // reply counts as a new one, so the window stays balanced across the exchange.
        answered();
        io.execute(() -> serve(from, r));
    }

    private void serve(DecoderProcess.Instance from, Msg.ReadBytes r) {
        // A zero or negative length, or a closed session, yields an empty array without touching
        // the file, yet still counts as a read.
        byte[] data = (r.length() > 0 && !closed) ? file.read(r.offset(), r.length()) : new byte[0];
        reads.incrementAndGet();
        bytes.addAndGet(data.length);
        // Bytes read for a run that has since been replaced or lost are dropped rather than sent
        // to the new run.
        if (from == inst && !runLost() && !closed) {
            request(from, new Msg.Bytes(r.id(), data).write());
        }
    }
}
