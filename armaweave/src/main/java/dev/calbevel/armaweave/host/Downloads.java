/*
 * Turns a finished resource response into a download the host may accept or refuse, then copies
 * its body to a file on a background pool and reports how it ended. offer registers a Transfer in
 * the engine's downloads and posts ask, which drops it if the view closed, reports an immediate
 * failure if the response is not ok, or hands the host an Offer. Accepting starts Transfer.write
 * on Blocking.pool, which streams the body through copy, updates a Running snapshot, posts
 * throttled progress and finally posts downloadDone. Every path that settles a transfer ends in
 * drop, which untracks it and closes the response.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.Download;
import dev.calbevel.armaweave.embed.DownloadRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.load.Blocking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The open-and-ask download flow: a finished response becomes a transfer the
 * host may accept and have written, and the host is told when it finishes.
 *
 * <p>Transfers are tracked in the engine's downloads so that an unmount can
 * still {@link Surfaces.Download#end() end} one.
 */
final class Downloads {

    /** The progress throttle: emit at most one progress event per window. */
    private static final long PROGRESS_NANOS = 100_000_000L;

    /** Bytes copied per write. */
    private static final int CHUNK = 64 * 1024;

    private final HostedView view;

    Downloads(HostedView view) {
        this.view = view;
    }

    /**
     * Track a transfer for a finished download and post the question about it
     * to the engine.
     */
    void offer(ResourceResponse response, String attribute) {
        // The name is worked out once here and shared by the Offer and by the Running built on
        // accept.
        String name = DownloadNames.suggest(response.header("content-disposition"), attribute, response.url());
        Transfer t = new Transfer(response, name);
        // Tracked before ask is posted, so an unmount that runs before the host is asked can still
        // end the transfer.
        view.engine().downloads.add(t);
        view.engine().post(() -> ask(t));
    }

    private void ask(Transfer t) {
        // If the view closed between offer and ask, the host is never asked and the response is
        // released.
        if (view.closed()) {
            t.drop();
            return;
        }
        if (!t.response.ok()) {
            // A failed response becomes a Running with totalBytes -1 and no target, so its
            // progress() reports -1.
            Running failed = new Running(view.top(), t.response.url(), t.response.mimeType(),
                    t.name, -1L, null);
            failed.finish(Download.State.FAILED, new java.io.IOException(t.response.failure()));
            // Dropped before downloadDone, so the host is told only after the response is closed
            // and untracked.
            t.drop();
            view.calls().downloadDone(failed);
            return;
        }
        // Until the host answers through the Offer, the transfer stays tracked and only end() can
        // release it.
        view.calls().beforeDownload(new Offer(view.top(), t));
    }

    /** The host's view of one offered transfer; only the first answer counts. */
    private static final class Offer implements DownloadRequest {

        private final View view;
        private final Transfer transfer;
        /**
         * compareAndSet makes the first answer win: accept after cancel returns null, and cancel
         * after accept does nothing.
         */
        private final AtomicBoolean answered = new AtomicBoolean();

        Offer(View view, Transfer transfer) {
            this.view = view;
            this.transfer = transfer;
        }

        @Override
        public View view() {
            return view;
        }

        @Override
        public String url() {
            return transfer.response.url();
        }

        @Override
        public String mimeType() {
            return transfer.response.mimeType();
        }

        @Override
        public String suggestedName() {
            return transfer.name;
        }

        @Override
        public long totalBytes() {
            return transfer.response.body().length();
        }

        @Override
        public Download accept(Path target) {
            // A second accept, or one after cancel, returns null and starts no write.
            return answered.compareAndSet(false, true) ? transfer.accept(target) : null;
        }

        @Override
        public void cancel() {
            if (answered.compareAndSet(false, true)) transfer.drop();
        }
    }

    /**
     * One in-flight (then finished) download, the snapshot a caller sees.
     */
    static final class Running implements Download {

        private final View view;
        private final String url;
        private final String mimeType;
        private final String suggestedName;
        private final long totalBytes;
        private final Path target;

        /**
         * Cancel is only a request; copy polls it between chunks, so it takes effect at the next
         * read.
         */
        private final AtomicBoolean cancel = new AtomicBoolean();
        /**
         * Written by the pool thread and read by the host, hence volatile.
         */
        private volatile long received;
        private volatile Download.State state = Download.State.RUNNING;
        private volatile IOException error;

        Running(View view, String url, String mimeType, String suggestedName, long totalBytes, Path target) {
            this.view = Objects.requireNonNull(view, "view");
            this.url = url;
            this.mimeType = mimeType;
            this.suggestedName = suggestedName;
            this.totalBytes = totalBytes;
            this.target = target;
        }

        @Override
        public View view() {
            return view;
        }

        @Override
        public String url() {
            return url;
        }

        @Override
        public String mimeType() {
            return mimeType;
        }

        @Override
        public String suggestedName() {
            return suggestedName;
        }

        @Override
        public long totalBytes() {
            return totalBytes;
        }

        @Override
        public Path target() {
            return target;
        }

        @Override
        public long bytesReceived() {
            return received;
        }

        @Override
        public double progress() {
            // DONE always reads 1; otherwise received over total capped at 1, e.g. 3 MB of 4 MB
            // gives 0.75, and -1 when the total is not positive.
            if (state == State.DONE) return 1;
            return totalBytes > 0 ? Math.min(1, received / (double) totalBytes) : -1;
        }

        @Override
        public Download.State state() {
            return state;
        }

        @Override
        public IOException error() {
            return error;
        }

        @Override
        public void cancel() {
            cancel.set(true);
        }

        boolean cancelRequested() {
            return cancel.get();
        }

        void received(long bytes) {
            received = bytes;
        }

        void finish(Download.State end, IOException why) {
            // error is written before state, so a reader that sees the final state also sees its
            // error.
            error = why;
            state = end;
        }
    }

    /**
     * A finished response seen as a transfer. {@link #accept} writes it to a
     * target in the background; {@link #end} drops an unanswered one or cancels
     * an accepted one.
     */
    private final class Transfer implements Surfaces.Download {

        private final ResourceResponse response;
        private final String name;
        /** Set by {@link #accept}. */
        private volatile Running running;

        Transfer(ResourceResponse response, String name) {
            this.response = response;
            this.name = name;
        }

        Download accept(Path target) {
            Running d = new Running(view.top(), response.url(), response.mimeType(), name,
                    response.body().length(), target);
            // Set before the write task starts, so from here end() cancels the write instead of
            // dropping the transfer.
            running = d;
            Blocking.pool().execute(() -> write(d));
            return d;
        }

        /** Release the response and stop tracking this transfer. */
        void drop() {
            view.engine().downloads.remove(this);
            response.close();
        }

        @Override
        public void end() {
            // An unanswered transfer is released at once; an accepted one is asked to cancel and
            // its writer then drops it.
            if (running == null) {
                drop();
            } else {
                running.cancel();
            }
        }

        private void write(Running d) {
            Download.State end = Download.State.DONE;
            IOException why = null;
            // Both streams are closed by try-with-resources before the finally block runs drop.
            try (InputStream in = response.body().open();
                    OutputStream out = Files.newOutputStream(d.target())) {
                end = copy(in, out, d);
            } catch (IOException e) {
                end = Download.State.FAILED;
                why = e;
            } catch (RuntimeException e) {
                // A runtime failure while reading still settles the download.
                end = d.cancelRequested() ? Download.State.CANCELED : Download.State.FAILED;
                // String.valueOf turns a null message into the text "null" rather than passing
                // null on.
                why = new IOException(String.valueOf(e.getMessage()), e);
            } finally {
                // Runs on every outcome, so the response is closed and untracked before the host
                // hears.
                drop();
            }
            // FAILED and CANCELED both remove the partial file; a DONE file is kept.
            if (end != Download.State.DONE) deletePartial(d.target());
            // finish before the post, so downloadDone always sees the final state and error.
            d.finish(end, why);
            view.engine().post(() -> view.calls().downloadDone(d));
        }

        private Download.State copy(InputStream in, OutputStream out, Running d) throws IOException {
            byte[] chunk = new byte[CHUNK];
            long total = 0;
            long last = System.nanoTime();
            for (int n; (n = in.read(chunk)) >= 0; ) {
                // Checked after a read and before the write, so the chunk just read is not written
                // once cancel is requested.
                if (d.cancelRequested()) return Download.State.CANCELED;
                out.write(chunk, 0, n);
                total += n;
                d.received(total);
                long now = System.nanoTime();
                // With 64 KB chunks arriving every 10 ms, about every tenth chunk posts a progress
                // event; received is still updated on every chunk.
                if (now - last >= PROGRESS_NANOS) {
                    last = now;
                    view.engine().post(() -> view.calls().downloadProgress(d));
                }
            }
            // A cancel that lands after the last read still counts as CANCELED; an empty body with
            // no cancel gives DONE and an empty file.
            return d.cancelRequested() ? Download.State.CANCELED : Download.State.DONE;
        }

        private void deletePartial(Path target) {
            try {
                Files.deleteIfExists(target);
            } catch (IOException ignored) {
                // Best effort; the download's own state already reports the failure.
            }
        }
    }
}
