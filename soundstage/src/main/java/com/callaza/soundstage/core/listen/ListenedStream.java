/*
 * Runs a reconnecting player for one station URL on a daemon thread: run loops over opening the
 * URL through the Opener, play decodes the response with a shared lavaplayer manager and pushes
 * paced PCM frames to the Sink, and after each failure or end the worker reports to the Sink,
 * sleeps and tries again. close sets the volatile flag and interrupts the thread, and every loop
 * and sleep checks that flag or returns on interruption. The Sink is called only from the worker
 * thread.
 */
package com.callaza.soundstage.core.listen;

import com.callaza.soundstage.core.Resampling;
import com.sedmelluq.discord.lavaplayer.container.adts.AdtsAudioTrack;
import com.sedmelluq.discord.lavaplayer.container.mp3.Mp3AudioTrack;
import com.sedmelluq.discord.lavaplayer.format.StandardAudioDataFormats;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.event.TrackExceptionEvent;
import com.sedmelluq.discord.lavaplayer.tools.io.NonSeekableInputStream;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.net.ScreenedHttp;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

/**
 * Plays one listened stream on its own daemon thread: opens the source, decodes it, and pushes
 * its frames paced in real time into a {@link Sink}. When the stream fails or ends it backs off
 * and reopens it, until closed. The connection comes from an {@link Opener}.
 */
public final class ListenedStream implements AutoCloseable {

	/** One audio frame — the pacing grain. */
	static final long FRAME_NANOS = 20_000_000L;

	/** Reconnect backoff floor. */
	static final long FIRST_RETRY_MILLIS = 1_000L;

	/** Reconnect backoff ceiling. */
	static final long MAX_RETRY_MILLIS = 60_000L;

	/** How far pacing may run ahead of the wall clock after a (re)start. */
	private static final long PREFILL_NANOS = 500_000_000L;

	private final String url;
	private final Opener opener;
	private final Sink sink;
	private final Thread thread;
	/**
	 * Set by close from any thread and checked by every loop in the worker.
	 */
	private volatile boolean closed;

	/** A track error is reported by the player, not thrown — it is kept as the failure reason. */
	private volatile String trackFailure;

	/**
	 * Touched only by the worker thread and never reset, so frame sequence numbers keep rising
	 * across reconnects.
	 */
	private long sequence;

	private ListenedStream(String name, String url, Opener opener, Sink sink) {
		this.url = url;
		this.opener = opener;
		this.sink = sink;
		this.thread = DaemonThreads.create("Soundstage-Listen-" + name, this::run);
	}

	/** Starts the worker that opens and plays the stream. */
	public static ListenedStream start(String key, String url, Opener opener, Sink sink) {
		ListenedStream stream = new ListenedStream(key, url, opener, sink);
		stream.thread.start();
		return stream;
	}

	/** Stops the worker and drops the connection. */
	@Override
	public void close() {
		this.closed = true;
		this.thread.interrupt();
	}

	/** Whether this stream has stopped for good rather than being mid-reconnect. */
	public boolean isClosed() {
		return closed;
	}

	private void run() {
		long backoff = FIRST_RETRY_MILLIS;
		while (!closed) {
			boolean played = false;
			String failure;
			try (ScreenedHttp.Response response = opener.open(url)) {
				// A null response ends the worker for good rather than counting as a failure;
				// try-with-resources still closes a non-null response on this return.
				if (closed || response == null) {
					return;
				}
				// A non-200 answer is turned into an exception so it joins the common failure path
				// below.
				if (response.status() != 200) {
					throw new IOException("the station answered " + response.status());
				}
				played = play(response);
				// Reached once play returns, when the track ended or the stream was closed; a
				// reported track error takes precedence over the generic wording.
				failure = trackFailure != null ? trackFailure : "the station closed the stream";
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				failure = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			if (closed) {
				return;
			}
			if (played) {
				backoff = FIRST_RETRY_MILLIS; // audio was played, so the backoff starts over
			}
			// Because the reset happens first, a stream that played before dropping reports a
			// 1-second retry.
			sink.failed(failure, backoff);
			try {
				Thread.sleep(backoff);
			} catch (InterruptedException e) {
				return;
			}
			// Example: consecutive failures without audio wait 1, 2, 4, 8, 16 and 32 seconds, then
			// 60 from then on; after a reset the next wait is 1 second and the one after that 2.
			backoff = Math.min(MAX_RETRY_MILLIS, backoff * 2);
		}
	}

	/**
	 * Decodes the open response and hands each frame to the sink, paced one frame period apart
	 * with a lead of {@link #PREFILL_NANOS} over the wall clock. Returns whether any audio reached
	 * the sink.
	 */
	private boolean play(ScreenedHttp.Response response) throws InterruptedException {
		// Cleared per attempt so an earlier connection's error is not reported for this one.
		trackFailure = null;
		AudioPlayer player = Decoders.MANAGER.createPlayer();
		player.addListener(event -> {
			// The player reports track failures as events rather than throwing them.
			if (event instanceof TrackExceptionEvent failure) {
				trackFailure = failure.exception.getMessage();
			}
		});
		boolean played = false;
		try {
			player.playTrack(track(response));
			// Starting the deadline half a second in the past lets the first 25 frames (500 ms at
			// 20 ms each) go out without waiting, building the sink's lead before pacing begins.
			long deadline = System.nanoTime() - PREFILL_NANOS;
			long lastFrameAt = 0;
			while (!closed) {
				AudioFrame frame = next(player);
				if (frame == null) {
					if (player.getPlayingTrack() == null) {
						return played; // the track ended or failed
					}
					// No frame yet: restart the lead rather than bursting frames to catch up.
					deadline = System.nanoTime() - PREFILL_NANOS;
					continue;
				}
				long now = System.nanoTime();
				// A gap above ten frame periods, 200 ms, marks the frame as following a gap; the
				// first frame of an attempt never counts because lastFrameAt starts at 0.
				boolean resumed = lastFrameAt != 0 && now - lastFrameAt > 10 * FRAME_NANOS;
				lastFrameAt = now;
				sink.frame(sequence++, frame.getData(), resumed);
				if (!played) {
					played = true;
					sink.playing();
				}
				deadline += FRAME_NANOS;
				// The deadline is absolute, so an early wake from parkNanos is made up on later
				// frames instead of drifting.
				long wait = deadline - System.nanoTime();
				if (wait > 0) {
					LockSupport.parkNanos(wait);
				}
			}
			return played;
		} finally {
			// Destroying the player in finally releases it on every exit, including interruption.
			player.destroy();
		}
	}

	// Null when no frame arrived within one frame period.
	private static AudioFrame next(AudioPlayer player) throws InterruptedException {
		try {
			// Waits at most one frame period, so the loop re-checks closed and the track's state
			// about every 20 ms even when no audio arrives.
			return player.provide(FRAME_NANOS, TimeUnit.NANOSECONDS);
		} catch (TimeoutException blocked) {
			return null;
		}
	}

	// The response's content type decides the container: AAC is read as ADTS, anything else as
	// a non-seekable MP3 stream.
	private AudioTrack track(ScreenedHttp.Response response) {
		AudioTrackInfo info = new AudioTrackInfo("", "", Long.MAX_VALUE, url, true, url);
		return aac(response.headers())
				? new AdtsAudioTrack(info, response.body())
				: new Mp3AudioTrack(info, new NonSeekableInputStream(response.body()));
	}

	/** Whether the first content-type header with a value says AAC. */
	static boolean aac(Map<String, String> headers) {
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// Header names are matched case-insensitively and null values skipped; the first
			// usable content-type decides, and a response without one is read as MP3.
			if (!"content-type".equalsIgnoreCase(header.getKey()) || header.getValue() == null) {
				continue;
			}
			String type = header.getValue().toLowerCase(Locale.ROOT);
			// A prefix test, so parameters after the type, such as a charset, still match.
			return type.startsWith("audio/aac") || type.startsWith("audio/x-aac");
		}
		return false;
	}

	/** Opens the stream at a URL. */
	public interface Opener {
		ScreenedHttp.Response open(String url) throws IOException, InterruptedException;
	}

	/** Where the stream's audio and status go. */
	public interface Sink {

		/** One frame at its stream sequence; {@code unpredictable} marks the first frame after a gap. */
		void frame(long sequence, byte[] pcm, boolean unpredictable);

		/** The first audio after the stream was (re)opened. */
		void playing();

		/** A failed open or a dropped stream; it is reopened after {@code retryInMillis}. */
		void failed(String why, long retryInMillis);
	}

	// One decoder manager shared by every stream, built on first use.
	private static final class Decoders {

		/**
		 * Built when Decoders is first touched, which the JVM's class initialization does once for
		 * all threads.
		 */
		static final AudioPlayerManager MANAGER = make();

		private static AudioPlayerManager make() {
			DefaultAudioPlayerManager manager = new DefaultAudioPlayerManager();
			// Decoded frames come out as 16-bit little-endian PCM in lavaplayer's Discord format,
			// which is what the sink receives.
			manager.getConfiguration().setOutputFormat(StandardAudioDataFormats.DISCORD_PCM_S16_LE);
			manager.getConfiguration().setResamplingQuality(Resampling.DEFAULT);
			return manager;
		}
	}
}
