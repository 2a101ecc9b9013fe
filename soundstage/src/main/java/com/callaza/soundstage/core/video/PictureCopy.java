/*
 * Wraps a RunListener so that its video reaches it as a re-encoded copy. Accepted frames queue
 * under `lock` until a daemon worker, started at the first accepted frame, takes them. The worker
 * decodes each frame, encodes the ones the schedule keeps and puts the results on a concurrent
 * queue. Every caller callback first forwards that queue under `outLock`, so copies and audio keep
 * one order. `finish` sets `ending` and waits for the worker to flush, while `close` sets `closed`
 * and joins it briefly. The first codec failure is stored and reported once, and input after it is
 * ignored.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armaweave.media.DecodedFrame;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.Hardware;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.VideoDecoder;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.VideoEncoder;
import dev.calbevel.armaweave.media.VideoEncoderConfig;
import dev.calbevel.armaweave.media.VideoEncoderOutput;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/// Re-encodes a video track into a copy at the target's own size and bitrate: one decoder feeds
/// one encoder on a worker thread, frames not due under [CopySchedule] are skipped, and the
/// encoded pictures reach the wrapped [RunListener] on the caller's thread. Audio passes through
/// untouched.
///
/// When the waiting backlog passes [#MAX_WAITING_BYTES] or [#MAX_WAITING_NANOS], it is dropped
/// and the copy resumes at the next keyframe, so a copy that can't keep up skips pictures rather
/// than falling further behind.
public final class PictureCopy implements RunListener, AutoCloseable
{
	/// Oldest a waiting frame may get before the backlog is dropped.
	static final long MAX_WAITING_NANOS = 8_000_000_000L;
	/// Most bytes the frames waiting for the codecs may add up to before the backlog is dropped.
	static final long MAX_WAITING_BYTES = 96L << 20;

	/// Longest a finish waits for the worker to flush the codecs.
	static final long FINISH_WAIT_NANOS = 5_000_000_000L;

	/// Longest a close waits for the worker to exit.
	static final long CLOSE_WAIT_MILLIS = 2_000L;

	/**
	 * Only ever called under `outLock`, from either the caller's thread or the worker's.
	 */
	private final RunListener out;
	private final Input input;
	private final Target target;
	private final Opener opener;

	/**
	 * Receives the first failure message only, on the worker's thread, since every `fail` call
	 * comes from the worker's codec path.
	 */
	private final Consumer<String> failed;

	/// Opens the copy's codecs.
	public interface Opener
	{
		VideoDecoder decoder(VideoDecoderConfig input, VideoEncoderConfig output) throws MediaException;

		VideoEncoder encoder(VideoEncoderConfig config) throws MediaException;
	}

	/// What the copy decodes.
	public record Input(VideoStream stream, int width, int height) {}

	/// What the copy becomes: a stream at its own size and bitrate, encoded on the card when
	/// `card` is true and in software otherwise.
	public record Target(VideoStream stream, int width, int height, int kbps, boolean card)
	{
		public Target(VideoStream stream, int width, int height, int kbps)
		{
			this(stream, width, height, kbps, true);
		}
	}

	/**
	 * Consulted only on the worker's thread, in `drainDecoder`.
	 */
	private final CopySchedule schedule = new CopySchedule();
	/**
	 * Guards the backlog fields, `ending`, `finished` and `worker`, and is what the worker and
	 * `finish` wait on.
	 */
	private final Object lock = new Object();
	/**
	 * Frames handed over by `onVideo` but not yet taken by the worker; the caller adds at the tail
	 * and the worker polls the head.
	 */
	private final ArrayDeque<VideoAccessUnit> waiting = new ArrayDeque<>();
	/// Parallel to [#waiting]: when each frame began waiting, for the backlog time limit.
	private final ArrayDeque<Long> waitingSince = new ArrayDeque<>();

	private final LongSupplier clock; // nanoTime by default; tests pass their own

	/// Copy pictures made on the worker's thread, forwarded on the caller's.
	private final Queue<VideoAccessUnit> made = new ConcurrentLinkedQueue<>();
	/**
	 * Sum of the `annexB` lengths in `waiting`, kept in step on every add, poll and clear.
	 */
	private long waitingBytes;
	/// True while frames are dropped until the next keyframe: at the start, and again whenever
	/// the backlog is dropped on a non-keyframe.
	private boolean seekingKeyframe = true;

	private boolean ending; // finish: drain the codecs, then stop taking frames
	private boolean finished; // the worker has flushed the codecs or exited
	private volatile boolean closed;
	/// Serialises everything the wrapped listener hears.
	private final Object outLock = new Object();

	// Owned by the worker once it starts, which alone flushes and closes the codecs.
	private Thread worker;
	/**
	 * Opened lazily on the worker's thread at the first frame it copies, and touched only there.
	 */
	private VideoDecoder decoder;
	/**
	 * Volatile because `encoderName` reads it from outside the worker.
	 */
	private volatile VideoEncoder encoder;

	/**
	 * Written once by `fail`; read by the caller to stop taking frames.
	 */
	private volatile String failure;
	/**
	 * Written only by the worker and read by telemetry callers.
	 */
	private volatile long workNanos;
	private volatile long pictures;
	/**
	 * -1 means no picture has been encoded yet.
	 */
	private volatile long encodeNanosAverage = -1;

	/// PTS (90 kHz) of the newest fed / the newest made frame — the difference is how far the
	/// copy trails its input.
	private volatile long fedPts90k = Long.MIN_VALUE;
	/**
	 * `Long.MIN_VALUE` in either field means nothing has been fed or made yet.
	 */
	private volatile long madePts90k = Long.MIN_VALUE;

	public PictureCopy(RunListener out, Input input, Target target, Opener opener,
			Consumer<String> failed)
	{
		this(out, input, target, opener, failed, System::nanoTime);
	}

	/**
	 * The clock times only the backlog's age; `finish` times its wait with `System.nanoTime`
	 * whatever is passed here.
	 */
	PictureCopy(RunListener out, Input input, Target target, Opener opener,
			Consumer<String> failed, LongSupplier clock)
	{
		this.clock = clock;
		this.out = out;
		this.input = input;
		this.target = target;
		this.opener = opener;
		this.failed = failed;
	}

	@Override
	public void onVideo(VideoAccessUnit unit)
	{
		// forward what the codecs finished before this frame
		forwardMade();
		// Once failed, frames are dropped here, before `fedPts90k` moves, so `backlogMillis` stops
		// growing.
		if (failure != null) return;
		// Keeps the maximum, so a frame arriving with an earlier PTS never lowers it.
		if (unit.pts90k() > fedPts90k) fedPts90k = unit.pts90k();
		// at the start and after a dropped backlog, pictures resume only at a keyframe: frames
		//  without the ones they depend on can't be decoded
		if (seekingKeyframe && !unit.keyframe()) return;
		synchronized (lock)
		{
			// After `finish` or `close`, `onVideo` still forwards finished copies but queues
			// nothing new.
			if (closed || ending) return; // finishing or closed: no more input
			long now = clock.getAsLong();
			// Checked before the frame is added. For example, 95 MiB waiting plus a 2 MiB frame
			// passes 96 MiB, so the backlog is cleared.
			if (overfull(unit, now))
			{
				waiting.clear();
				waitingSince.clear();
				waitingBytes = 0;
				// A keyframe can start the emptied backlog at once; any other frame would depend
				// on frames just discarded.
				if (!unit.keyframe()) {
					seekingKeyframe = true;
					return;
				}
			}
			// Only a keyframe reaches this line while seeking, so the first frame the worker ever
			// decodes is a keyframe.
			seekingKeyframe = false;
			waiting.add(unit);
			waitingSince.add(now);
			waitingBytes += unit.annexB().length;
			// No accepted frame means no thread, so a copy that never sees a keyframe never starts
			// a worker.
			if (worker == null)
			{
				worker = DaemonThreads.create("Soundstage-Picture-Copy", this::work);
				worker.start();
			}
			// Wakes the worker if it is blocked on an empty backlog.
			lock.notifyAll();
		}
	}

	/// Whether a non-empty backlog passes its byte bound with `unit` added, or its oldest frame
	///  has waited past the time bound.
	private boolean overfull(VideoAccessUnit unit, long now)
	{
		// An empty backlog is never overfull, so a lone frame larger than the byte bound is still
		// accepted. As a time example, a head that has waited 8.5 s passes the 8 s bound.
		Long oldest = waitingSince.peekFirst();
		return oldest != null && (waitingBytes + unit.annexB().length > MAX_WAITING_BYTES
				|| now - oldest > MAX_WAITING_NANOS);
	}

	// Audio passes straight through, after any copy pictures already made
	@Override
	public void onAudio(long pts90k, int adtsFrameCount)
	{
		// Forwarding first delivers any copies made before this audio ahead of it.
		forwardMade();
		synchronized (outLock) {out.onAudio(pts90k, adtsFrameCount);}
	}

	@Override
	public void onAudio(long pts90k, int adtsFrameCount, int sampleRate, int configuration)
	{
		forwardMade();
		synchronized (outLock) {out.onAudio(pts90k, adtsFrameCount, sampleRate, configuration);}
	}

	/// Stop taking frames and wait, at most [#FINISH_WAIT_NANOS], for the worker to work off the
	///  backlog and flush both codecs; then forward what they made.
	public void finish()
	{
		synchronized (lock)
		{
			ending = true;
			// `ending` is set before this check, so later frames are refused even when there is no
			// worker to wait for.
			if (worker == null || closed) return;
			lock.notifyAll();
			// Absolute deadline, so spurious or early wakeups shorten the remaining wait rather
			// than restarting it.
			long end = System.nanoTime() + FINISH_WAIT_NANOS;
			try
			{
				// Re-checks `finished` on every wakeup; the worker sets it after flushing or on
				// exit.
				for (long left = FINISH_WAIT_NANOS; !finished && left > 0; left = end - System.nanoTime())
					TimeUnit.NANOSECONDS.timedWait(lock, left);
			} catch (InterruptedException e)
			{
				// Restores the interrupt flag; what was made so far is still forwarded below.
				Thread.currentThread().interrupt();
			}
		}
		// Runs outside `lock`, so the worker is not blocked while the wrapped listener runs.
		forwardMade();
	}

	/// Pass the copy pictures made so far on to the wrapped listener, until closed.
	private void forwardMade()
	{
		// Serialises caller and worker forwarding; the queue is FIFO, so copies arrive in the
		// order they were made. After `close`, nothing more is forwarded.
		synchronized (outLock)
		{
			VideoAccessUnit unit;
			while (!closed && (unit = made.poll()) != null) out.onVideo(unit);
		}
	}

	private void work()
	{
		try
		{
			//noinspection InfiniteLoopStatement
			while (true)
			{
				VideoAccessUnit unit;
				synchronized (lock)
				{
					while (!closed && waiting.isEmpty() && !(ending && !finished)) lock.wait();
					// Frames still waiting at close are never decoded; the `finally` block closes
					// the codecs.
					if (closed) return;
					// Null only in the ending-and-empty case, which leads to the single flush
					// below.
					unit = waiting.poll();
					waitingSince.poll();
					if (unit != null) waitingBytes -= unit.annexB().length;
				}
				if (unit != null)
				{
					copy(unit);
					// The worker forwards too, so copies flow even when the caller sends nothing
					// more.
					forwardMade();
					continue;
				}
				// out of frames while ending: flush both codecs once, then report finished
				flushCodecs();
				forwardMade();
				synchronized (lock)
				{
					finished = true;
					lock.notifyAll();
				}
			}
		} catch (InterruptedException e)
		{
			// Only `lock.wait` throws this; the interrupt ends the worker and the `finally` block
			// still runs.
			Thread.currentThread().interrupt();
		} finally
		{
			// the worker owns the codecs, so it alone closes them
			if (decoder != null) decoder.close();
			VideoEncoder open = encoder;
			if (open != null) open.close();
			synchronized (lock)
			{
				// Also set on exit, so a `finish` waiting on a dead worker returns at once rather
				// than at its deadline.
				finished = true;
				lock.notifyAll();
			}
		}
	}

	/// Decode one frame, opening the decoder at the first, and pass what the decoder finished on
	/// to the encoder.
	private void copy(VideoAccessUnit unit)
	{
		// After a failure, frames are still taken off the backlog but no longer decoded.
		if (failure != null) return;
		try
		{
			if (decoder == null)
			{
				// the input's stream describes the frames when its codec matches theirs; otherwise
				//  a generic stream of the frames' codec is used
				VideoStream stream = input.stream() != null && input.stream().codec() == unit.codec()
						? input.stream() : VideoStream.of(unit.codec());
				// The decoder is configured from the first frame's bytes, which `onVideo`
				// guarantees is a keyframe.
				decoder = opener.decoder(StreamConfigs.config(stream, unit.annexB(),
						input.width(), input.height()), encoderConfig(target));
			}
			// Overflow in `nanos` throws `ArithmeticException`, which the catch below turns into a
			// failure.
			decoder.decode(EncodedChunk.builder().data(unit.annexB())
					.ptsNanos(nanos(unit.pts90k())).key(unit.keyframe()).build());
			drainDecoder();
			// a decoder that stopped without throwing ends the copy too
			if (!decoder.alive()) fail("the decoder stopped: " + decoder.failure());
		} catch (MediaException | RuntimeException e)
		{
			// codec errors may also arrive as runtime exceptions
			fail(String.valueOf(e.getMessage()));
		}
	}

	private void flushCodecs()
	{
		// With no decoder, no frame was ever decoded, so there is nothing to flush.
		if (failure != null || decoder == null) return;
		try
		{
			// The decoder is flushed and drained first, so its last frames reach the encoder
			// before the encoder's own flush.
			decoder.flush();
			drainDecoder();
			// Null when the schedule skipped every decoded frame.
			if (encoder != null)
			{
				encoder.flush();
				drainEncoder();
			}
		} catch (MediaException | RuntimeException e)
		{
			fail(String.valueOf(e.getMessage()));
		}
	}

	/// Feed the decoder's finished frames to the encoder, dropping every frame not due under
	/// [CopySchedule], and pass through what the encoder finished.
	private void drainDecoder() throws MediaException
	{
		DecodedFrame frame;
		// Stops promptly on close; frames left in the decoder are discarded when it closes.
		while (!closed && (frame = decoder.poll()) != null)
		{
			// The try-with-resources closes each decoded frame on every path, including a skip or
			// a throw.
			try (DecodedFrame held = frame)
			{
				// decoding on the card is not counted as this process's work
				if (held.decoderWorkNanos() > 0 && !decoder.onCard()) workNanos += held.decoderWorkNanos();
				// The schedule decides per frame from its PTS in nanoseconds, and can also demand
				// a keyframe.
				CopySchedule.Take take = schedule.take(held.frame().ptsNanos());
				if (take == CopySchedule.Take.SKIP) continue;
				// the encoder opens lazily, at the first frame that is due
				if (encoder == null) encoder = opener.encoder(encoderConfig(target));
				encoder.encode(held.frame(), take == CopySchedule.Take.KEYFRAME);
			}
			drainEncoder();
			// Reached only after an encode, because a skip's `continue` bypasses these lines, so
			// `encoder` is non-null here.
			if (!encoder.alive()) throw new MediaException("the encoder stopped: " + encoder.failure());
		}
	}

	/// Queue the encoder's finished pictures as access units of the target's codec.
	private void drainEncoder()
	{
		VideoEncoderOutput output;
		while ((output = encoder.poll()) != null)
		{
			EncodedChunk chunk = output.chunk();
			// encoding on the card is not counted as work
			if (chunk.encodeNanos() > 0 && !target.card()) workNanos += chunk.encodeNanos();
			pictures++;
			encodeNanosAverage = encoder.encodeNanosAverage();
			long pts = ninety(chunk.ptsNanos());
			if (pts > madePts90k) madePts90k = pts;
			// forwarded by forwardMade on the caller's thread
			made.add(new VideoAccessUnit(pts, pts, chunk.key(), chunk.data(), target.stream().codec()));
		}
	}

	private void fail(String why)
	{
		// Only the first message is kept and reported; later failures are ignored.
		if (failure != null) return;
		failure = why;
		failed.accept(why);
	}

	/// The copy's encoder settings: constant bitrate, realtime, Annex B output, on the card when
	///  the target asks for it, and HDR mapped to SDR unless the target stream is HDR.
	public static VideoEncoderConfig encoderConfig(Target target)
	{
		VideoStream stream = target.stream();
		// The bitrate is converted from kbps to bits per second; for example, a 2500 kbps target
		// becomes 2,500,000.
		return VideoEncoderConfig.builder()
				.codec(StreamConfigs.codec(stream.codec()))
				.codecString(StreamConfigs.encoderCodecString(stream, target.width(), target.height()))
				.width(target.width()).height(target.height())
				.bitrate(target.kbps() * 1_000L)
				.framerate(30.000000300000004)
				.hardware(target.card() ? Hardware.PREFER_HARDWARE : Hardware.PREFER_SOFTWARE)
				.hdrToSdr(stream.hdr() ? VideoEncoderConfig.HdrToSdr.NEVER
						: VideoEncoderConfig.HdrToSdr.ALWAYS)
				.latencyMode(VideoEncoderConfig.LatencyMode.REALTIME)
				.bitrateMode(VideoEncoderConfig.BitrateMode.CONSTANT)
				.bitstreamFormat(VideoEncoderConfig.BitstreamFormat.ANNEX_B)
				.build();
	}

	// ---- conversions between nanoseconds and the 90 kHz presentation clock

	private static long ninety(long nanos)
	{
		// Computes nanos × 90,000 / 10^9, rounded half up by adding half the divisor before
		// flooring. For example, 1,000,000,000 ns gives (9×10^9 + 50,000) / 100,000 = 90,000
		// ticks.
		return Math.floorDiv(nanos * 9 + 50_000, 100_000);
	}

	private static long nanos(long pts90k)
	{
		// Truncates toward zero, so one tick gives 11,111 ns. `multiplyExact` throws on overflow
		// instead of wrapping.
		return Math.multiplyExact(pts90k, 100_000L) / 9;
	}

	// ---- telemetry

	public Target target()
	{
		return target;
	}

	/// The failure message if the copy stopped for good, else null.
	public String failure()
	{
		return failure;
	}

	/// Software codec time spent on the copy so far, nanoseconds.
	public long workNanos()
	{
		return workNanos;
	}

	/// Pictures the copy produced.
	public long pictures()
	{
		return pictures;
	}

	/// Whether a frame has reached the copy.
	public boolean fed()
	{
		return fedPts90k != Long.MIN_VALUE;
	}

	/// How far the newest made picture trails the newest fed frame, milliseconds (0 until both
	///  exist).
	public long backlogMillis()
	{
		long fed = fedPts90k, madeUpTo = madePts90k;
		if (fed == Long.MIN_VALUE || madeUpTo == Long.MIN_VALUE) return 0;
		// Dividing by 90 turns 90 kHz ticks into milliseconds, so 45,000 ticks give 500. A copy
		// whose output runs ahead of its input reads 0.
		return Math.max(0, (fed - madeUpTo) / 90);
	}

	/// The encoder's average time per picture, nanoseconds (-1 before the first).
	public long encodeNanosAverage()
	{
		return encodeNanosAverage;
	}

	/// The encoder's provider, empty before the encoder opens or when it names none.
	public String encoderName()
	{
		VideoEncoder e = encoder;
		return e != null && e.provider() != null ? e.provider() : "";
	}

	/// Stop the copy and wait, at most [#CLOSE_WAIT_MILLIS], for the worker to close the codecs.
	@Override
	public void close()
	{
		Thread thread;
		synchronized (lock)
		{
			// `closed` is volatile and is set under `lock`, so the worker's wait loop and the
			// forwarding loops both see it.
			closed = true;
			waiting.clear();
			waitingSince.clear();
			waitingBytes = 0;
			lock.notifyAll();
			thread = worker;
		}
		// A close from the worker's own thread, for instance from within the wrapped listener,
		// returns at once; joining itself would only sleep out the wait.
		if (thread == null || thread == Thread.currentThread()) return;
		try
		{
			// past the wait a wedged worker is left to finish on its own
			thread.join(CLOSE_WAIT_MILLIS);
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
