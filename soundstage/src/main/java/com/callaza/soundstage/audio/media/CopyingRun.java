/*
 * Wraps another run so each play also feeds a fresh picture copy. play() builds a PictureCopy
 * around the caller's listener and hands that copy to the wrapped run as its listener, so pictures
 * pass through the copy on their way out. The returned session forwards to the wrapped session,
 * finishes the copy after a flush and always closes it on close. The other members delegate to the
 * wrapped run, and cpuNanos adds the latest copy's work.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.core.video.PictureCopy;
import com.callaza.soundstage.core.video.RunListener;
import com.callaza.soundstage.core.video.SurroundTap;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioProcessingContext;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Wraps a run so that each play passes its pictures through a [PictureCopy].
final class CopyingRun implements CopyRun {

    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    private final CopyRun pass;
    private final PictureCopy.Input input;
    private final PictureCopy.Target target;
    private final PictureCopy.Opener opener;
    private final String name;

    /// The copy made by the latest play.
    private volatile PictureCopy copy;

    CopyingRun(final CopyRun pass, final PictureCopy.Input input, final PictureCopy.Target target,
               final PictureCopy.Opener opener, final String name) {

        this.pass = pass;
        this.input = input;
        this.target = target;
        this.opener = opener;
        this.name = name;
    }

    @Override
    public CopyRun.Playing play(final RunListener listener, final AudioProcessingContext context, final long startMillis,
                                final String describes, final LongSupplier madeMillis, final SurroundTap tap) throws IOException {

        // Every play gets a new copy, so the copy's state never spans two plays.
        final PictureCopy made = new PictureCopy(listener, input, target, opener,
                why -> LOGGER.debug("Soundstage: the copy of {} stopped making pictures: {}", name, why)
        );
        // Published before the wrapped play starts, so cpuNanos counts this copy even while
        // starting.
        this.copy = made;
        CopyRun.Playing playing;
        try {
            // The wrapped run reports to the copy, which passes on to the listener.
            playing = pass.play(made, context, startMillis, describes, madeMillis, tap);
        } catch (IOException | RuntimeException e) {
            // If the wrapped play fails to start, the copy is closed here, since no session will
            // exist to close it.
            made.close();
            throw e;
        }
        return new CopyRun.Playing() {

            @Override
            public void provide() throws Exception {

                playing.provide();
            }

            @Override
            public void flush() {

                playing.flush();
                // The copy is finished only after the wrapped session has flushed, so it sees
                // every picture first.
                made.finish();
            }

            @Override
            public void close() throws Exception {

                try {
                    playing.close();
                } finally {
                    // The copy is closed even if closing the wrapped session throws.
                    made.close();
                }
            }
        };
    }

    PictureCopy.Target target() {

        return target;
    }

    /// The copy of the latest play, or null before the first.
    PictureCopy copy() {

        return copy;
    }

    /// The wrapped run's CPU time plus the copy's work; only the copy's when the run's is
    /// unmeasured.
    @Override
    public long cpuNanos() {

        final PictureCopy made = copy;
        final long own = pass.cpuNanos();
        final long work = made == null ? 0 : made.workNanos();
        // If the run reports -1 and the copy 5,000 ns, the result is 5,000. If the run reports
        // 10,000 and the copy 5,000, the result is 15,000.
        return own < 0 ? work : own + work;
    }

    @Override
    public void abandon() {

        pass.abandon();
    }

    @Override
    public boolean isAbandoned() {

        return pass.isAbandoned();
    }

    @Override
    public CopyingRun owning(final Closeable input) {

        // Returns the wrapper, not the wrapped run, so chained calls keep the copying behaviour.
        pass.owning(input);
        return this;
    }

    @Override
    public int awaitExit() throws InterruptedException {

        return pass.awaitExit();
    }

    @Override
    public void close() {

        pass.close();
    }
}
