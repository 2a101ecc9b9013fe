/*
 * Runs a demux-side feeder on its own thread that reads encoded chunks of the selected video track
 * and pushes them to a `VideoPresenter`. It sleeps on a `Poke` that the presenter wakes through
 * its room listener. Each pass compares the player's video generation with the last one seen. On a
 * change, it resets the presenter for the new track or seek and repositions the cursor at a sync
 * sample. Between changes, it tops up the presenter's queue and signals the end of input once the
 * demuxer is complete.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.container.MediaTrack;

/// The video pipeline: read chunks, push them to the presenter, park.
///
/// Drives the [VideoPresenter] on a [Poke]; the presenter owns the decoder and
/// the frame queue, this owns only the demuxing-side cursor.
final class VideoLoop implements Runnable {
    /// Compressed chunks queued ahead of the decoder.
    private static final int READ_AHEAD = 32;

    /**
     * Supplies the generation, the selected track, the seek target, the demuxer and the failure
     * sink.
     */
    private final MediaPlayer player;
    private final VideoPresenter presenter;
    /**
     * Woken by `wake`, and through it by the presenter whenever queue space opens.
     */
    private final Poke poke = new Poke();

    VideoLoop(MediaPlayer player, VideoPresenter presenter) {
        this.player = player;
        this.presenter = presenter;
        // The presenter calls this listener after taking a chunk or failing, so the loop refills
        // or notices the failure without polling.
        presenter.onRoom(this::wake);
    }

    /// Wakes the loop.
    void wake() {
        poke.wake();
    }

    private boolean stopped() {
        // A presenter failure stops this loop too, as well as a player stop.
        return player.stopped() || presenter.failed();
    }

    private void sleep() {
        // Waits until poked, with `stopped` as the exit condition for the wait.
        poke.await(this::stopped);
    }

    @Override
    public void run() {
        MediaTrack track = null;
        /// The format last handed to the presenter.
        MediaTrack format = null;
        // Starts at -1 so the first pass always treats the current generation as new.
        int seen = -1;
        int cursor = 0;
        boolean ended = false;
        // Called once on the loop's own thread, before any wait.
        poke.bind();
        try {
            while (!stopped()) {
                // Clears the poke before reading state, so a wake arriving during this pass makes
                // the next `sleep` return at once instead of being lost.
                poke.clear();
                int g = player.videoGeneration();
                if (g != seen) {
                    MediaTrack wanted = player.videoTrack();
                    // The presenter gets a new configuration only when the track object itself
                    // changed; a seek within the same track keeps the decoder and passes the new
                    // target as the pre-roll floor.
                    presenter.reset(wanted != track,
                            wanted == null ? null : Tracks.video(wanted), player.seekTarget(), g);
                    track = wanted;
                    if (track == null) {
                        // With no track, this generation is recorded as handled, so the loop
                        // sleeps instead of resetting again.
                        seen = g;
                        sleep();
                        continue;
                    }
                    // Leaves `seen` unchanged when indexing is not ready, so the next pass repeats
                    // the reset and tries again.
                    if (!player.awaitIndexed(g, player::videoGeneration, poke)) continue;
                    // Starts reading from the sync sample at or before the seek target, so
                    // decoding begins on a decodable chunk.
                    cursor = track.syncAtOrBefore(player.seekTarget());
                    // Cleared so the first chunk pushed after a reset always carries a
                    // configuration.
                    format = null;
                    ended = false;
                    seen = g;
                }
                if (track == null) {
                    sleep();
                    continue;
                }
                /// Keeps the presenter's chunk queue filled up to the read-ahead while the
                /// generation holds.
                while (presenter.queued() < READ_AHEAD && cursor < track.count
                        && player.videoGeneration() == seen) {
                    /// A configuration goes along only where the chunk's format changes.
                    MediaTrack f = player.demuxer().format(track, cursor);
                    // The cursor advances only after the format is read for the same index.
                    EncodedChunk c = player.demuxer().chunk(track, cursor++);
                    // Compares the format by reference; a new `MediaTrack` object for the format
                    // counts as a change even if its contents match.
                    presenter.push(c, f == format ? null : Tracks.video(f));
                    format = f;
                }
                // Reports the end at most once per generation, and only when the demuxer will add
                // no more chunks, since `track.count` may still grow before that.
                if (!ended && cursor >= track.count && player.demuxer().complete()) {
                    ended = true;
                    presenter.end();
                }
                sleep();
            }
        } catch (RuntimeException e) {
            // Any runtime failure ends the loop and is reported to the player with code 3 and the
            // exception text.
            player.failed(3, e.toString());
        }
    }
}
