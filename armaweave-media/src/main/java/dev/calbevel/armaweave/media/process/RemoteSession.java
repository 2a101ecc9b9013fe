/*
 * Runs one remote stream over a provider process. configure registers a fresh run ID, sends the
 * setup message and blocks until the Configured answer; it walks the provider order and excludes
 * each provider that dies or times out before answering. Every request passes through a window of
 * at most maxRequests unanswered messages. room and flush wait on this object's monitor, and
 * answers, loss, failure and close all call notifyAll to wake them. A lost process either parks
 * the run in lostWith until a subclass reopens it with configure, or ends the session through end
 * when the subclass does not reopen. Messages carry the run ID and sending instance, so those of a
 * replaced run are ignored.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.Failure;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.wire.Msg;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * The shared session machinery of every remotely served stream: run registration, configuration
 * handshake, request window, loss of the serving process, and close. Demuxer, decoder and encoder
 * sessions differ in setup and policy.
 */
abstract class RemoteSession {
    final DecoderProcess process;
    final String codec;
    /**
     * Copied, so later changes to the caller's list do not alter the preferred order.
     */
    final java.util.List<String> order;
    /**
     * Read anew on every tryOrder, so each reopen sees the current switches.
     */
    final java.util.function.Supplier<DecoderProcess.Switches> list;
    /**
     * The process instance of the current run; compared with the sender of a message so that
     * messages from a run already replaced are ignored.
     */
    volatile DecoderProcess.Instance inst;
    /**
     * Assigned by register in every configure pass, so it changes with each reopen; failed and
     * broke compare against it.
     */
    volatile int id;
    volatile String provider;
    volatile String implementation;
    /** Providers passed over before the one that took the stream. */
    volatile String skipped;
    volatile boolean onCard;
    volatile boolean fitted;
    volatile boolean converted;
    volatile int held;
    volatile boolean closed;
    /**
     * Set only by end, and only the first failure is kept.
     */
    volatile Failure failure;
    private volatile long workAverage = -1;
    /**
     * Replaced by a new unmodifiable list on every append, so readers get a consistent snapshot
     * without locking.
     */
    private volatile java.util.List<dev.calbevel.armaweave.media.ProviderAttempt> attempts =
            java.util.List.of();

    /** Appends provider attempts; an empty list changes nothing. */
    final void note(java.util.List<dev.calbevel.armaweave.media.ProviderAttempt> more) {
        if (more.isEmpty()) {
            return;
        }
        java.util.List<dev.calbevel.armaweave.media.ProviderAttempt> all =
                new java.util.ArrayList<>(attempts);
        all.addAll(more);
        attempts = java.util.List.copyOf(all);
    }

    final void note(String provider, dev.calbevel.armaweave.media.ProviderAttempt.Outcome outcome,
            String message) {
        note(java.util.List.of(new dev.calbevel.armaweave.media.ProviderAttempt(
                provider, outcome, message)));
    }

    /** The provider attempts recorded so far: passed-over and lost providers. */
    public final java.util.List<dev.calbevel.armaweave.media.ProviderAttempt> attempts() {
        return attempts;
    }

    /**
     * Folds one measured work time into the running average, weighting it by 1/8; negative
     * times are ignored.
     */
    final void timedWork(long nanos) {
        if (nanos < 0) {
            return;
        }
        long a = workAverage;
        // Example: an average of 800 and a new time of 1600 give 800 + 800/8 = 900; with integer
        // division, a time within 7 of the average leaves it unchanged.
        workAverage = a < 0 ? nanos : a + (nanos - a) / 8;
    }

    final long workAverage() {
        return workAverage;
    }

    /**
     * What the provider reports as reserved for this stream; cleared by a fresh handshake.
     */
    private volatile dev.calbevel.armaweave.media.DecoderResources resources =
            dev.calbevel.armaweave.media.DecoderResources.NONE;

    /**
     * The failure that lost the current run while the session may still reopen; null while the
     * run is intact.
     */
    volatile Failure lostWith;
    /**
     * Whether the stream has produced output. Once true a lost run fails or reopens only at the
     * next keyframe.
     */
    volatile boolean produced;

    /**
     * Records the resources the provider reports for this stream.
     */
    final void resources(dev.calbevel.armaweave.media.DecoderResources r) {
        resources = r;
    }

    /**
     * What the provider keeps reserved for this stream; nothing once the session is closed.
     */
    final dev.calbevel.armaweave.media.DecoderResources resourcesHeld() {
        return closed ? dev.calbevel.armaweave.media.DecoderResources.NONE : resources;
    }

    /**
     * Forgets the measured work average.
     */
    final void forgetWork() {
        workAverage = -1;
    }

    /**
     * Providers no configure pass may choose: filled by failed opens and lost runs, and cleared by
     * the encoder's reopen.
     */
    final java.util.Set<String> excluded = new java.util.HashSet<>();
    /**
     * Guarded by this; stays 1 until a handshake reports the provider's limit.
     */
    private int maxRequests = 1;
    /**
     * Requests sent minus answers received, counting setup, flush and reset messages as well as
     * decode and read requests.
     */
    private int outstanding;
    /**
     * The instant of the last answer, or of the request that started the current in-flight
     * episode; only that start arms the watchdog.
     */
    private long lastAnswer;
    private int flushesPending;
    /** Like the flushes, an own count, lowered by resetDone. */
    private int resetsPending;
    private CompletableFuture<Msg.Configured> configured;
    /**
     * Not reset by configure, so sequence numbers keep rising across reopened runs.
     */
    private long seq;

    RemoteSession(DecoderProcess process, String codec, java.util.List<String> order,
            java.util.function.Supplier<DecoderProcess.Switches> list) {
        this.process = process;
        this.codec = codec;
        this.order = java.util.List.copyOf(order);
        this.list = list;
    }

    /**
     * The session-specific setup message.
     */
    abstract ByteBuffer setup(int id, String[] tryOrder);

    /**
     * Drops the session's pending output.
     */
    abstract void dropOutput();

    /**
     * Releases what the current run still holds; called whenever a run ends.
     */
    abstract void retire();

    /**
     * Whether a lost process may reopen this session.
     */
    abstract boolean reopens();

    /**
     * Called after a successful open with the provider order that was tried.
     */
    void opened(String[] tryOrder) {
    }

    /**
     * Tries to reopen a lost run before a flush; true if the run may go on.
     */
    boolean reopenLost() {
        return false;
    }

    /**
     * Removes the handler from the run's former process.
     */
    void leave(DecoderProcess.Instance i) {
        process.unregister(i, id);
    }

    /* —— run machinery —— */

    /**
     * Opens a run with a fresh ID and waits for the handshake, walking the provider ordering.
     * Startup and hot reopening use the same logic.
     */
    final void configure() throws MediaException {
        // Holds only the latest open failure, which is appended to the no-provider error.
        String lastError = "";
        String passedOver = null;
        while (true) {
            DecoderProcess.Instance i = process.instance();
            String[] tryOrder = tryOrder(excluded);
            if (tryOrder.length == 0) {
                throw new MediaException(
                        "no provider in the decoder process may take " + codec + lastError);
            }
            CompletableFuture<Msg.Configured> f = new CompletableFuture<>();
            // Reset under the lock before the run registers, so counts left by the old run cannot
            // block the new window and waiters stop seeing the run as lost.
            synchronized (this) {
                this.inst = i;
                this.configured = f;
                this.outstanding = 0;
                this.flushesPending = 0;
                this.resetsPending = 0;
                this.held = 0;
                this.lostWith = null; // events of the old run no longer apply
            }
            // A close before this point found no handshake of this run to fail.
            if (closed) {
                throw new MediaException("the stream was closed");
            }
            int newId = process.register(i, this);
            this.id = newId;
            // The dead instance's providers are not excluded; the loop simply routes again.
            if (i.dead) { // died between routing and registration
                process.unregister(i, newId);
                continue;
            }
            ByteBuffer m = setup(newId, tryOrder);
            // The setup counts as a request that configured later balances, and being first in the
            // episode it arms the watchdog.
            sent();
            i.link.send(m);
            Msg.Configured c;
            try {
                // Completed by configured, or completed exceptionally by interrupted or end when
                // the run is lost or the session ends.
                c = f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.unregister(i, newId);
                throw new MediaException("interrupted while the stream opened", e);
            } catch (ExecutionException e) {
                // A session closed or ended during the handshake opens no further provider.
                if (closed || failure != null) {
                    if (!closed) {
                        process.unregister(i, newId);
                    }
                    throw new MediaException("the stream ended while it opened", e.getCause());
                }
                // Died or timed out before the handshake — try the next provider.
                excluded.add(tryOrder[0]);
                // The failed provider is taken to be the head of the order this run was offered,
                // and its message goes to lastError, the passed-over log and the attempts.
                lastError = "; " + tryOrder[0] + ": " + e.getCause().getMessage();
                passedOver = joined(passedOver, tryOrder[0] + ": " + e.getCause().getMessage());
                note(tryOrder[0],
                        dev.calbevel.armaweave.media.ProviderAttempt.Outcome.FAILED_TO_OPEN,
                        e.getCause().getMessage());
                continue;
            }
            // An error in the handshake ends the open at once, without trying other providers.
            if (c.error() != null) {
                process.unregister(i, newId);
                retire();
                throw new MediaException(c.error());
            }
            this.provider = c.provider();
            this.implementation = c.implementation();
            // Providers passed over here come before those the process skipped.
            this.skipped = joined(passedOver, c.skipped());
            note(dev.calbevel.armaweave.media.ProviderAttempt.parse(c.skipped(),
                    dev.calbevel.armaweave.media.ProviderAttempt.Outcome.FAILED_TO_OPEN));
            this.onCard = c.onCard();
            this.fitted = c.fitted();
            this.converted = c.converted();
            synchronized (this) {
                // A reported limit of 0 or less still allows one request in flight.
                this.maxRequests = Math.max(1, c.maxDecodeRequests());
            }
            opened(tryOrder);
            return;
        }
    }

    /**
     * Appends to the log of passed-over providers (null: nothing passed over).
     */
    static String joined(String first, String then) {
        // Null counts as empty: joined(null, "b") is "b", joined("a", null) is "a", and
        // joined("a", "b") is "a; b"; configure uses it to put its own passed-over providers
        // before those the process reports.
        return first == null ? then : then == null ? first : first + "; " + then;
    }

    /**
     * The provider ordering for the next run; the demuxer session overrides it.
     */
    String[] tryOrder(java.util.Set<String> excluded) {
        return process.order(codec, order, excluded, list.get());
    }

    /* —— availability —— */

    private void sent() {
        boolean arm;
        synchronized (this) {
            // Only the first request of an in-flight episode stamps lastAnswer and arms the
            // watchdog, and the arming happens outside the lock.
            arm = outstanding++ == 0;
            if (arm) {
                lastAnswer = System.nanoTime();
            }
        }
        if (arm) {
            process.armWatchdog();
        }
    }

    private boolean await() {
        try {
            // Callers hold the monitor; wait releases it until answered, close, interrupted or end
            // calls notifyAll.
            this.wait();
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean running(DecoderProcess.Instance i) {
        return failure == null && lostWith == null && !closed && !i.dead;
    }

    /**
     * Whether the current run was lost: marked lost or its process died.
     */
    final boolean runLost() {
        DecoderProcess.Instance i = inst;
        // With no run opened yet, only lostWith can mark the run lost.
        return lostWith != null || (i != null && i.dead);
    }

    /**
     * Waits for room in the request window; null if the run stops running or the wait is
     * interrupted.
     */
    final DecoderProcess.Instance room() {
        DecoderProcess.Instance i = inst;
        synchronized (this) {
            // Example: with maxRequests 4 and 4 outstanding, the caller waits until an answer
            // brings the count to 3, or returns null if the run stops first.
            while (outstanding >= maxRequests && running(i)) {
                if (!await()) {
                    return null;
                }
            }
            return running(i) ? i : null;
        }
    }

    /**
     * A new request sequence number.
     */
    final long nextSeq() {
        return ++seq;
    }

    /**
     * Counts the request and sends it to the provider process.
     */
    final void request(DecoderProcess.Instance i, java.nio.ByteBuffer message) {
        sent();
        i.link.send(message);
    }

    /* —— lifecycle —— */

    /**
     * Waits until the process has answered a flush. A lost run is reopened first where the
     * session can; a run lost during the flush is flushed again after reopening.
     */
    public void flush() {
        while (!closed && failure == null) {
            if (runLost() && !reopenLost()) {
                return;
            }
            DecoderProcess.Instance i = inst;
            synchronized (this) {
                // Counted before the send, so the wait below still sees a flushed answer that
                // arrives at once.
                flushesPending++;
            }
            sent();
            i.link.send(Msg.id(5, id)); // flush
            synchronized (this) {
                while (flushesPending > 0 && running(i)) {
                    if (!await()) {
                        return;
                    }
                }
            }
            // A run lost during the wait loops back to reopen and flush again; otherwise the flush
            // is done.
            if (!runLost()) {
                return;
            }
        }
    }

    /**
     * Drops pending output and asks the process to reset the run, without waiting for the
     * answer.
     */
    public void reset() {
        dropOutput();
        // Zeroed even when no reset is sent because the run is not running.
        held = 0;
        DecoderProcess.Instance i = inst;
        if (i != null && running(i)) {
            synchronized (this) {
                resetsPending++;
            }
            sent();
            // Dropped again right before the reset goes out, so output that arrived since the
            // first drop is discarded too.
            dropOutput();
            i.link.send(Msg.id(6, id)); // reset
        }
    }

    /* —— shared accessors —— */

    /**
     * The count the provider last reported as held; 0 after a reset or a lost run.
     */
    public int held() {
        return held;
    }

    public boolean alive() {
        return failure == null && !closed;
    }

    public Failure failure() {
        return failure;
    }

    public boolean onCard() {
        return onCard;
    }

    public boolean fitsOutput() {
        return fitted;
    }

    public boolean convertsOutput() {
        return converted;
    }

    public String provider() {
        return provider;
    }

    public String implementation() {
        return implementation;
    }

    /**
     * Providers passed over before the one that took the stream (null: nothing passed over).
     */
    public String skipped() {
        return skipped;
    }

    /** Closes the stream and releases the provider's handles. */
    public void close() {
        if (closed) {
            return;
        }
        // Set before the run ends, so running() is false for every waiter woken below.
        closed = true;
        endRun();
        CompletableFuture<Msg.Configured> c;
        synchronized (this) {
            c = configured;
            notifyAll();
        }
        // Unblocks a configure still waiting on the handshake.
        if (c != null && !c.isDone()) {
            c.completeExceptionally(new MediaException("the stream was closed"));
        }
        dropOutput();
        retire();
    }

    /**
     * Ends the current run without closing the session.
     */
    final void endRun() {
        DecoderProcess.Instance i = inst;
        if (i == null) {
            return;
        }
        leave(i);
        // A dead process gets no close message; unregistering is enough.
        if (!i.dead) {
            i.link.send(Msg.id(7, id)); // close
        }
        retire();
    }

    /**
     * A mapped-memory notice; ignored by default.
     */
    void mapped(Msg.Mapped m) {
    }

    /**
     * The current request limit, at least 1.
     */
    final synchronized int maxRequests() {
        return maxRequests;
    }

    /* —— messages from the reader —— */

    final void configured(Msg.Configured c) {
        resources = dev.calbevel.armaweave.media.DecoderResources.NONE; // a fresh handshake clears
        // Answers the setup request that configure counted.
        answered();
        CompletableFuture<Msg.Configured> f;
        synchronized (this) {
            f = configured;
        }
        if (f != null) {
            f.complete(c);
        }
    }

    final synchronized void answered() {
        outstanding--;
        lastAnswer = System.nanoTime();
        // Wakes room and flush waiters to recheck the window and pending flushes.
        this.notifyAll();
    }

    /**
     * Any output stamps the answer time and marks the stream as having produced.
     */
    final void output() {
        synchronized (this) {
            // Stamps lastAnswer without freeing a window slot, so a stream that keeps producing
            // counts as answering for waitingSince.
            lastAnswer = System.nanoTime();
        }
        produced = true;
    }

    /**
     * Records the held count of a decode answer.
     */
    void decoded(Msg.Decoded d) {
        held = d.held();
        answered();
    }

    /**
     * Ends a flush wait.
     */
    final void flushed() {
        synchronized (this) {
            flushesPending--;
        }
        answered();
    }

    final void resetDone() {
        synchronized (this) {
            resetsPending--;
        }
        answered(); // the window releases as if this were an answer
    }

    /**
     * Whether a reset is still unanswered.
     */
    final synchronized boolean resetting() {
        return resetsPending > 0;
    }

    /**
     * The instant of the last answer while something is in flight, or -1 if nothing is.
     */
    final synchronized long waitingSince() {
        // Measured from the start of the in-flight episode or from the latest answer or output,
        // whichever is later.
        return outstanding > 0 ? lastAnswer : -1;
    }

    final void failed(DecoderProcess.Instance from, Msg.Failed m) {
        // A failure reported for a replaced run's ID is ignored.
        if (m.id() == id) {
            closeRun(from, Failure.of(Failure.Kind.DECODE, provider, m.message()));
        }
    }

    final void broke(DecoderProcess.Instance from, int run, String why) {
        if (run == id) { // a malformed message failed — finish the run and wake waiters
            closeRun(from, Failure.of(Failure.Kind.PROTOCOL, provider, why));
        }
    }

    private void closeRun(DecoderProcess.Instance from, Failure f) {
        process.unregister(from, id);
        from.tell(Msg.id(7, id)); // close — the child finishes this run, not the process
        // With over false, a session that reopens parks rather than ends.
        interrupted(from, f, false);
    }

    /**
     * The process of the run died or stalled: the session ends, or parks until reopened where
     * it may reopen.
     */
    final void lost(DecoderProcess.Instance from, Failure f, boolean expected) {
        // An expected loss ends the session even where it could otherwise reopen.
        interrupted(from, f, expected);
    }

    private void interrupted(DecoderProcess.Instance from, Failure f, boolean over) {
        if (closed) {
            return;
        }
        // A decoder's reopens depends on whether output was produced, so the same loss parks one
        // stream and ends another.
        boolean dies = over || !reopens();
        CompletableFuture<Msg.Configured> c;
        synchronized (this) {
            if (from != inst) {
                return; // a message of an already replaced run
            }
            c = configured;
            if (!dies) {
                lostWith = f; // parked until reopened
                held = 0;
                // retire and notifyAll release readers and window waiters, who then see runLost.
                retire();
                notifyAll();
            }
        }
        if (dies) {
            end(f);
        } else if (c != null && !c.isDone()) {
            // A loss during the handshake fails that open, so configure excludes the provider and
            // tries the next one.
            c.completeExceptionally(new MediaException(f.message()));
        }
    }

    /**
     * Terminates the session for good.
     */
    final void end(Failure f) {
        CompletableFuture<Msg.Configured> c;
        synchronized (this) {
            // A later end keeps the first failure.
            if (failure == null) {
                failure = f;
            }
            c = configured;
            notifyAll();
        }
        // Unblocks a configure still waiting on the handshake.
        if (c != null && !c.isDone()) {
            c.completeExceptionally(new MediaException(f.message()));
        }
        held = 0;
        retire(); // the run progresses no more on either side
    }
}
