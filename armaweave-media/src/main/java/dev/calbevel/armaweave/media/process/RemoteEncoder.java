/*
 * Encodes a stream in a provider process without any recovery, so a lost run ends the session.
 * reopen is the only way to change settings: it flushes and closes the current run, then opens a
 * fresh one under the new configuration.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.MediaException;

/**
 * Encoder session. Encoders do not reopen: a failed encoder fails the encode. Reconfiguring
 * rebuilds the stream through a full {@code setup}.
 */
abstract class RemoteEncoder extends RemoteSession {
    RemoteEncoder(DecoderProcess process, String codec, java.util.List<String> preference,
            java.util.function.Supplier<DecoderProcess.Switches> list) {
        super(process, mark(codec), preference, list);
    }

    /** The offering mark for selecting an encoder for this codec. */
    static String mark(String codec) {
        // Used as the session's codec, so configure orders providers by this mark and names it in
        // its no-provider error.
        return codec + " encoding";
    }

    @Override
    final boolean reopens() {
        return false; // an encode stream cannot rejoin mid-sequence
    }

    /**
     * The smoothed average of the measured encode work in nanoseconds, or -1 before any
     * measurement.
     */
    public final long encodeNanosAverage() {
        return workAverage();
    }

    /**
     * Rebuilds the stream with a new configuration: the current stream is flushed and its run
     * ended, the new configuration applied, and a full setup re-run — any provider may serve it,
     * including one excluded before.
     */
    final void reopen(Runnable setConfig) throws MediaException {
        if (closed) {
            throw new MediaException("the encoder is closed");
        }
        if (failure != null) {
            throw new MediaException("the encoder failed: " + failure.message());
        }
        // Flushing first lets output made under the old settings arrive before endRun unregisters
        // and closes the run.
        flush();
        endRun();
        setConfig.run();
        forgetWork(); // new settings restart the effort measurement
        // Clearing excluded lets providers that failed under the old settings be tried again.
        excluded.clear();
        configure();
    }
}
