/*
 * Drives MediaPlayer over an in-memory half-second WAV with a recording sink. After metadata
 * arrives, play, pause, seek and play-to-end are each checked through the listener's callbacks,
 * currentTime and the sink's records. The player calls back and writes from other threads, so the
 * test polls or waits on latches, with five-second limits. A second test opens at the end time and
 * expects ended with nothing to decode.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.AudioData;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.media.container.ByteSource;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** A player playing half a second of PCM from a WAV file to a sink: play, pause, seek and the end. */
class MediaPlayerTest {

    /** Keeps what it is given and plays it out by the wall clock, as a device would. */
    static final class Recording implements AudioSink {
        /**
         * NullAudioSink keeps the wall-clock timing; every call is forwarded to it, and Recording
         * only adds its own records.
         */
        final NullAudioSink clock = new NullAudioSink();
        /**
         * Copy-on-write because the player adds from its own thread while the test reads. started
         * is volatile for the same reason.
         */
        final List<AudioData> got = new CopyOnWriteArrayList<>();
        volatile boolean started;

        @Override public void open(int sampleRate, int channels) { clock.open(sampleRate, channels); }
        @Override public void write(AudioData data) { got.add(data); clock.write(data); }
        @Override public long playedNanos() { return clock.playedNanos(); }
        @Override public long bufferedNanos() { return clock.bufferedNanos(); }
        @Override public void start() { started = true; clock.start(); }
        @Override public void pause() { started = false; clock.pause(); }
        @Override public void flush() { clock.flush(); }
        @Override public void volume(float level) { clock.volume(level); }
        @Override public void close() { clock.close(); }
    }

    /**
     * Polls every 10 ms for about five seconds, then asserts once more, so a timeout fails with
     * the given name.
     */
    private static void await(BooleanSupplier what, String name) throws InterruptedException {
        for (int i = 0; i < 500 && !what.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(what.getAsBoolean(), name);
    }

    @Test
    void playsPausesSeeksAndEnds() throws Exception {
        Recording sink = new Recording();
        CountDownLatch metadata = new CountDownLatch(1), seeked = new CountDownLatch(1), ended = new CountDownLatch(1);
        MediaPlayer player = new MediaPlayer(new Decoders(List.of()), () -> sink, new MediaPlayer.Listener() {
            @Override public void metadata(double duration, int w, int h, boolean audio, boolean video) {
                // Counts down only for sound with no picture lasting 0.5 s within 0.01 s. Any
                // other metadata leaves the await below to time out.
                if (audio && !video && Math.abs(duration - 0.5) < 0.01) metadata.countDown();
            }
            @Override public void seeked(double seconds) { seeked.countDown(); }
            @Override public void ended(double seconds) { ended.countDown(); }
        });
        try {
            player.open(new ByteSource.Memory(Files.readAllBytes(Path.of("armaweave-media/src/test/data/a.wav"))));
            assertTrue(metadata.await(5, TimeUnit.SECONDS), "metadata: half a second of sound, no picture");

            player.play();
            // currentTime above 0.05 shows the clock has advanced, not only that data was written.
            await(() -> sink.started && !sink.got.isEmpty() && player.currentTime() > 0.05, "playing");
            assertEquals(8000, sink.got.get(0).sampleRate());

            player.pause();
            await(() -> !sink.started, "the sink paused");
            double at = player.currentTime();
            Thread.sleep(150);
            // Over 150 ms of pause, the time may move at most 0.02 s.
            assertEquals(at, player.currentTime(), 0.02, "time stands while paused");

            player.seek(0.1);
            assertTrue(seeked.await(5, TimeUnit.SECONDS), "seeked");
            // The reported time must be within 0.03 s of the seek target.
            assertEquals(0.1, player.currentTime(), 0.03);

            player.play();
            assertTrue(ended.await(5, TimeUnit.SECONDS), "ended");
            assertTrue(player.ended());
            // Playing on from 0.1 stops at the 0.5-second duration.
            assertEquals(0.5, player.currentTime(), 0.03);
        } finally {
            player.close();
        }
    }

    @Test
    void startedAtItsEndEnds() throws Exception {
        CountDownLatch ended = new CountDownLatch(1);
        // Recording::new gives each sink request a fresh sink. The listener overrides only ended.
        MediaPlayer player = new MediaPlayer(new Decoders(List.of()), Recording::new, new MediaPlayer.Listener() {
            @Override public void ended(double seconds) { ended.countDown(); }
        });
        try {
            // Opening at 0.5, the file's duration, leaves no chunk to decode, yet play must still
            // reach ended.
            player.open(new ByteSource.Memory(Files.readAllBytes(Path.of("armaweave-media/src/test/data/a.wav"))), 0.5);
            player.play();
            assertTrue(ended.await(5, TimeUnit.SECONDS), "ended with no chunk left to decode");
        } finally {
            player.close();
        }
    }
}
