/*
 * Describes one server-side play of a copy. A run is configured with owning(), started with
 * play(), which returns a Playing session the caller drives with provide(), flush() and close().
 * The run itself can be told to stop with abandon(), awaited with awaitExit() and closed.
 * cpuNanos() reports cost, with a negative value meaning unmeasured.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.RunListener;
import com.callaza.soundstage.core.video.SurroundTap;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioProcessingContext;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.LongSupplier;

/// One server-side play of a copy.
interface CopyRun {

    /// Where the run begins when asked to begin at `askedMillis`; by default, there.
    default long startsAt(final long askedMillis) {

        // Implementations may move the start, for example to a seekable point. Callers should use
        // the returned value rather than the one they asked for.
        return askedMillis;
    }

    /// Starts the run.
    Playing play(RunListener listener, AudioProcessingContext context, long startMillis, String describes,
                 LongSupplier madeMillis, SurroundTap tap) throws IOException;

    /// CPU time this run has used; negative when unmeasured.
    long cpuNanos();

    /// Tells the run to stop.
    void abandon();

    /// Whether this run was told to stop.
    boolean isAbandoned();

    /// Hands the run something to own. Returns the run.
    CopyRun owning(Closeable input);

    /// Waits until the run has exited.
    int awaitExit() throws InterruptedException;

    /// Ends the run.
    void close();

    /// One session of a run: providing, flushing and closing.
    interface Playing extends AutoCloseable {

        /**
         * Produces the session's next output, and may throw any failure to the caller.
         */
        void provide() throws Exception;

        /**
         * Ends output for the session. CopyingRun finishes its picture copy right after this.
         */
        void flush();

        @Override
        void close() throws Exception;
    }
}
