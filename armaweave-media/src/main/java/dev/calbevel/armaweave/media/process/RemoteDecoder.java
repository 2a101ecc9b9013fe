/*
 * Decodes a stream in a provider process and, when that process's run is lost, reopens it on the
 * next provider through the shared configure path. Until the first output appears, chunks are kept
 * whenever a spare provider exists, so recover can replay them into the new run in their original
 * order. Once output exists, an ERROR fallback ends the stream and any other fallback waits for a
 * keyframe before rejoining. Every successful reopen adds the lost provider to excluded and to the
 * skipped log.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.Failure;
import dev.calbevel.armaweave.media.Fallback;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.ProviderAttempt;
import dev.calbevel.armaweave.media.wire.Msg;

/**
 * Decoder session with reopening: a run lost before the first output moves to the next provider
 * and replays the chunks sent so far; after the first output the fallback policy decides.
 */
abstract class RemoteDecoder extends RemoteSession {
    /** The fallback policy this stream opened with. */
    final Fallback fallback;
    /** Access units held for replay; filled only before the first output while a spare provider remains. */
    private final java.util.List<EncodedChunk> kept = new java.util.ArrayList<>();
    /**
     * True when the provider that opened the stream is not the last one in the order tried, so
     * another could still take over.
     */
    private boolean spare;
    private volatile int reopened;

    /** Times the stream was reopened on another decoder after its run was lost. */
    public int reopened() {
        return reopened;
    }

    RemoteDecoder(DecoderProcess process, String codec, java.util.List<String> order,
            java.util.function.Supplier<DecoderProcess.Switches> list, Fallback fallback) {
        super(process, codec, order, list);
        this.fallback = fallback;
    }

    @Override
    boolean reopens() {
        return !produced || fallback != Fallback.ERROR; // before any frame: spare takes over
    }

    @Override
    void opened(String[] tryOrder) {
        synchronized (this) {
            // Example: with tryOrder {a, b, c}, provider b gives true and provider c gives false,
            // so a stream with nothing left to fall back on keeps no chunks.
            spare = !tryOrder[tryOrder.length - 1].equals(provider);
        }
    }

    @Override
    boolean reopenLost() {
        // Used by flush: after output a lost run is not reopened here, so the flush returns and
        // decode waits for a keyframe instead.
        return !produced && recover(true);
    }

    /**
     * Decodes one encoded access unit. Blocks while the provider's limit of outstanding decode
     * requests is reached.
     */
    public void decode(EncodedChunk chunk) {
        if (closed || failure != null) {
            return;
        }
        // A false result drops this chunk: the session ended, reopening failed, or output already
        // exists and this chunk is not a keyframe.
        if (runLost() && !recover(chunk.key())) {
            return;
        }
        // Kept only after recover has run, so a replay sends the older chunks first and this one
        // last; once output exists or no spare remains, the list is emptied once and stays empty.
        if (!produced && spare) {
            kept.add(chunk);
        } else if (!kept.isEmpty()) {
            kept.clear();
        }
        send(chunk);
    }

    /**
     * Called when a decode request was accepted and is about to be sent; does nothing by default.
     */
    void sent(EncodedChunk chunk) {
    }

    private void send(EncodedChunk chunk) {
        // Null when the run stopped while waiting for window room; the chunk is then not sent.
        DecoderProcess.Instance i = room();
        if (i == null) {
            return;
        }
        sent(chunk);
        request(i, new Msg.Decode(id, nextSeq(), chunk.ptsNanos(), chunk.durationNanos(),
                chunk.key(), chunk.data(), chunk.discardEndNanos(), chunk.discardStartNanos()).write());
    }

    private boolean recover(boolean atKey) {
        // A process that died without a recorded failure still gets a CRASHED failure for the
        // attempt log and the final error.
        Failure f = lostWith;
        if (f == null) {
            f = Failure.of(Failure.Kind.CRASHED, provider, "the decoder process ended");
        }
        if (produced && fallback == Fallback.ERROR) {
            note(provider, ProviderAttempt.Outcome.FAILED_MID_STREAM, f.message());
            end(f); // already-shown output cannot be joined
            return false;
        }
        if (produced && !atKey) {
            return false; // wait for a keyframe to rejoin output
        }
        if (provider != null) {
            excluded.add(provider);
        }
        String lostRun = provider + ": " + f.message();
        note(provider, ProviderAttempt.Outcome.FAILED_MID_STREAM, f.message());
        try {
            configure();
        } catch (MediaException e) {
            end(Failure.of(f.kind(), f.provider(),
                    f.message() + "; reopening failed: " + e.getMessage()));
            return false;
        }
        // The lost run goes before the providers configure just recorded, giving "lost: message;
        // passed over: message".
        skipped = joined(lostRun, skipped);
        reopened++;
        // After output the kept list is already empty, so only a stream that never produced
        // replays anything.
        if (!produced) {
            for (EncodedChunk c : kept) {
                send(c);
            }
        }
        return true;
    }

    /**
     * Drops the kept chunks along with the pending output.
     */
    @Override
    public void reset() {
        // Cleared first so a later reopen cannot replay chunks from before the reset.
        kept.clear();
        super.reset();
    }

    /**
     * Reopens a lost run only while the stream has produced no output yet.
     */
    final void recoverBeforeOutput() {
        // Same guards as decode, with atKey true because nothing has been shown that a
        // non-keyframe could break.
        if (!produced && !closed && failure == null && runLost()) {
            recover(true);
        }
    }
}
