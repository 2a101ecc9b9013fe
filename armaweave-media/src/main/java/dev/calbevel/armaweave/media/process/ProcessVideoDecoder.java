/*
 * Runs video decoding in a separate decoder process and turns its FRAME messages into DecodedFrame
 * objects, each backed by a slot of a shared host pool and, for graphics output, a pinned card
 * block. setup() creates the pool and packs the config and the output's preferences into a
 * VideoSetup message. frame() takes the named slot, builds the picture (image() waits for the card
 * block it names), records timing, then queues the frame and hands it to the callback. A frame's
 * download() sends a Download request and waits for downloaded() to complete the future kept for
 * its slot. close() gives back every slot and pin, and the decoder leaves its instance only once
 * its pool is idle.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.host.GpuImage;
import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.media.ColorInfo;
import dev.calbevel.armaweave.media.DecodedFrame;
import dev.calbevel.armaweave.media.DecoderResources;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.Fallback;
import dev.calbevel.armaweave.media.FrameOutput;
import dev.calbevel.armaweave.media.VideoDecoder;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.wire.FitRule;
import dev.calbevel.armaweave.media.wire.Msg;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class ProcessVideoDecoder extends RemoteDecoder implements VideoDecoder {

	private final VideoDecoderConfig config;
	private final FrameOutput output;
	/**
	 * Frames wait here until a callback is set or poll() takes them; both paths drain this same
	 * queue.
	 */
	private final ConcurrentLinkedQueue<DecodedFrame> frames = new ConcurrentLinkedQueue<>();
	/**
	 * Lock serializing delivery, so frames reach the callback one at a time, in queue order, and
	 * never race a callback swap in output().
	 */
	private final Object delivery = new Object();
	private volatile Consumer<DecodedFrame> sink;
	private static final System.Logger LOG = System.getLogger("armaweave.media");
	///send times of chunks by PTS, matched against the PTS of the decoded frame that comes back
	private final DecodeClock clock = new DecodeClock();
	private volatile HostPool pool;
	/**
	 * Pending downloads keyed by the frame's pool slot and completed by downloaded(); a second put
	 * for the same slot replaces the first future.
	 */
	private final Map<Integer, CompletableFuture<Msg.Downloaded>> downloads = new ConcurrentHashMap<>();

	ProcessVideoDecoder(DecoderProcess process, VideoDecoderConfig config,
		FrameOutput output, List<String> order,
		Supplier<DecoderProcess.Switches> list, Fallback fallback) {
		super(process, config.codec().name(), order, list, fallback);
		this.config = config;
		this.output = output;
	}

	@Override
	ByteBuffer setup(int id, String[] order) {
		// The pool exists before the setup message goes out, because later NeedSlots, Mapped and
		// FRAME messages all refer to it.
		pool = process.newPool(id);
		var c = config;
		// A missing colour is sent as ColorInfo.UNSPECIFIED, so every colour field is read from a
		// non-null value.
		var color = c.color() == null ? ColorInfo.UNSPECIFIED : c.color();
		var formats = new String[output.formats().size()];
		int n = 0;
		for (var f : output.formats())
			formats[n++] = f.name();
		var cards = new String[output.cards().size()];
		n = 0;
		for (var k : output.cards())
			cards[n++] = k.name();
		// Hardware preference and fit rule travel as enum ordinals, so the order of those enums is
		// part of the message format.
		return new Msg.VideoSetup(id, c.codec().name(), c.codecString(), c.description(),
			c.codedWidth(), c.codedHeight(), c.bitDepth(), color.primaries(), color.transfer(),
			color.matrix(), color.range(), hdr(color.hdr()), c.hardware().ordinal(), c.lowLatency(),
			formats, order, cards, process.packFiles(), cardFormats(output), fitRule(output.fit()))
			.write();
	}

	private static FitRule fitRule(FrameOutput.Fit fit) {
		// No fit is sent as FitRule.NONE; otherwise width, height and bit depth go as they are,
		// and hdrToSdr goes as its ordinal.
		return fit == null ? FitRule.NONE
			: new FitRule(fit.width(), fit.height(), fit.bitDepth(), fit.hdrToSdr().ordinal());
	}

	//per card format: kind, 1 for a P010 layout, the modifier count (-1 for none), then the modifiers
	private static long[] cardFormats(FrameOutput output) {
		// First pass sizes the array: 3 longs per format plus its modifiers, e.g. one format with
		// two modifiers and one with none gives 5 + 3 = 8.
		int n = 0;
		for (var f : output.cardFormats())
			n += 3 + (f.modifiers() == null ? 0 : f.modifiers().length);
		var out = new long[n];
		int at = 0;
		for (var f : output.cardFormats()) {
			out[at++] = f.kind().ordinal();
			out[at++] = f.layout() == VideoFrame.Format.P010 ? 1 : 0;
			out[at++] = f.modifiers() == null ? -1 : f.modifiers().length;
			if (f.modifiers() != null)
				for (long m : f.modifiers())
					out[at++] = m;
		}
		return out;
	}

	/**
	 * Twelve floats in fixed order: primaries, white point, mastering luminance, then content
	 * light levels; no metadata is sent as null.
	 */
	private static float[] hdr(ColorInfo.HdrMetadata h) {
		if (h == null)
			return null;
		return new float[] {
			h.redX(), h.redY(), h.greenX(), h.greenY(), h.blueX(), h.blueY(),
			h.whiteX(), h.whiteY(), h.maxLuminance(), h.minLuminance(), h.maxCll(), h.maxFall()
		};
	}

	@Override public long decoderWorkNanosAverage() { return workAverage(); }

	@Override public DecoderResources resources() { return resourcesHeld(); }

	/**
	 * Send time is keyed by PTS so frame() can time the decoded frame carrying the same PTS.
	 */
	@Override void sent(EncodedChunk chunk) { clock.sent(chunk.ptsNanos(), System.nanoTime()); }

	@Override public void reset() {
		// Stale send times are dropped so a frame after the reset is not timed against a chunk
		// sent before it.
		clock.clear();
		super.reset();
	}

	@Override public void flush() {
		super.flush();
		clock.clear();
	}

	@Override public void output(Consumer<DecodedFrame> callback) {
		// Setting a callback drains frames already queued at once, under the lock, so none sit
		// waiting for a later arrival.
		synchronized (delivery) {
			sink = callback;
			deliver();
		}
	}

	private void deliver() {
		// Unlocked check is a fast path; sink is read again under the lock because output() may
		// change it meanwhile.
		if (sink == null)
			return;
		synchronized (delivery) {
			var s = sink;
			if (s == null)
				return;
			DecodedFrame f;
			// The callback runs while the delivery lock is held, so a callback that blocks holds
			// up every other delivery and output().
			while ((f = frames.poll()) != null)
				hand(s, f);
		}
	}

	private static void hand(Consumer<DecodedFrame> s, DecodedFrame f) {
		try {
			s.accept(f);
		} catch (RuntimeException e) {
			//a throwing callback must not strand the frame with its slot held, and must not take the delivering thread down
			f.close();
			LOG.log(System.Logger.Level.WARNING, "a video output callback threw: " + e);
		}
	}

	@Override public DecodedFrame poll() {
		recoverBeforeOutput();
		return frames.poll();
	}

	@Override void dropOutput() {
		DecodedFrame f;
		// Frames are closed, not just dropped, so their pool slots and card pins go back.
		while ((f = frames.poll()) != null)
			f.close();
	}

	@Override void retire() {
		// Clears timing, retires the pool and removes this decoder's id from the instance's card
		// table; every step tolerates a missing pool or instance.
		clock.clear();
		var p = pool;
		if (p != null)
			p.retire();
		//drop this decoder's entries from the instance's card table
		var i = inst;
		var cards = i == null ? null : i.cards;
		if (cards != null)
			cards.retire(id);
	}

	//the instance is only left once no frame still holds a slot of this decoder's pool
	@Override void leave(DecoderProcess.Instance i) {
		var p = pool;
		if (p == null || p.idle())
			super.leave(i);
	}

	//this decoder's host mappings, not the whole process's
	int mappedSegments() {
		var p = pool;
		return p == null ? 0 : p.mappedSegments();
	}

	void needSlots(DecoderProcess.Instance from, Msg.NeedSlots n) {
		var p = pool;
		// The pool is read before the lambda, so the grow and the reply run on poolWork against
		// the pool that was current when the request came.
		process.poolWork( () -> from.link.send(p.grow(n.slotBytes(), n.count()).write()));
	}

	/**
	 * Assumes setup() has already created the pool.
	 */
	@Override void mapped(Msg.Mapped m) { pool.mapped(m.segment()); }

	void frame(DecoderProcess.Instance from, Msg.Frame f) {
		//taken before the wait for graphics memory in image(), which may block up to the watchdog
		var arrived = System.nanoTime();
		output();
		var p = pool;
		// take() checks the slot's generation; a stale slot gives null and is still released to
		// the instance so the child can reuse it.
		var s = p.take(f.slot(), f.generation());
		if (s == null) {
			p.release(f.slot(), from::tell);
			return;
		}
		// The frame exists before the picture so image() can attach its card pin to it.
		var frame = new Frame(this, from, f.id(), p, f.slot());
		try {
			frame.picture = p.picture(s, f.slot(), config, (block, kind, layout, objects, offsets,
				strides, modifier, fourcc, cw, ch) -> image(from, frame, block, kind, layout, objects,
				offsets, strides, modifier, fourcc, cw, ch));
		} catch (RuntimeException e) {
			//a frame that cannot be read gives its slot and any card pin back before the error goes on
			p.release(f.slot(), from::tell);
			if (frame.block != null)
				frame.cards.letGo(frame.block);
			throw e;
		}
		frame.decodeNanos = clock.took(frame.picture.ptsNanos(), arrived);
		//the child's own decode work for this frame
		frame.workNanos = f.workNanos();
		timedWork(f.workNanos());
		// The held count is updated from every frame that comes back.
		held = f.held();
		//the consumer may close the frame as soon as it is delivered, so nothing touches it after deliver()
		if (closed || resetting())
			frame.close();
		else {
			frames.add(frame);
			deliver();
		}
	}

	private GpuImage image(DecoderProcess.Instance from, Frame frame, long block, int kind,
		VideoFrame.Format layout, int[] objects, long[] offsets, int[] strides, long modifier,
		int[] fourcc, int codedWidth, int codedHeight) {
		var cards = from.cards;
		CardTable.Block b;
		try {
			// Waits up to the watchdog for the block the child names; an interrupt restores the
			// flag and is treated as a missing block, which faults below.
			b = cards == null ? null : cards.await(block, process.config().watchdog().toNanos());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			b = null;
		}
		var kinds = GpuImage.Kind.values();
		// A kind outside GpuImage.Kind's range faults the same way as a missing block.
		if (b == null || kind < 0 || kind >= kinds.length)
			throw new DecoderProcess.Fault(frame.id, "FRAME names graphics memory the host never got");
		//the frame pins the block until it is closed
		cards.hold(b);
		frame.cards = cards;
		frame.block = b;
		// The image's CPU read is wired to Frame.download, which fetches a copy through the child.
		return GpuImage.builder(kinds[kind], layout).memories(b.objects).planeMemory(objects)
			.offsets(offsets).strides(strides).modifier(modifier).fourcc(fourcc)
			.codedWidth(codedWidth).codedHeight(codedHeight).downloader(frame::download).build();
	}

	void downloaded(DecoderProcess.Instance from, Msg.Downloaded d) {
		// The entry is removed before completing, so a late or second reply for the slot finds
		// nothing and falls through to the slot release.
		var f = downloads.remove(d.from());
		if (f != null && f.complete(d))
			return;
		//a read nobody waits for any more still gives back the slot it was read into
		if (d.slot() < 0)
			return;
		var p = pool;
		// Generation-checked take before release, as in frame(), so the child gets the slot back.
		p.take(d.slot(), d.generation());
		p.release(d.slot(), from::tell);
	}

	///A decoded frame holding a pool slot, an optional downloaded copy and an optional pin on graphics memory

	static final class Frame implements DecodedFrame {

		private final ProcessVideoDecoder decoder;
		private final DecoderProcess.Instance from;
		private final int id;
		private final HostPool pool;
		private final int slot;
		VideoFrame picture;
		//time from sending the chunk with this frame's PTS to the frame's arrival
		long decodeNanos = -1;
		//how long the child spent on this frame
		long workNanos = -1;
		//the pin this frame holds on its block, so close() can let it go
		CardTable cards;
		CardTable.Block block;
		/**
		 * CPU copy fetched by download(), held in its own pool slot planesSlot, which is -1 until
		 * a copy arrives.
		 */
		private VideoFrame planes;
		private int planesSlot = -1;
		private boolean closed;

		Frame(ProcessVideoDecoder decoder, DecoderProcess.Instance from, int id, HostPool pool, int slot) {
			this.decoder = decoder;
			this.from = from;
			this.id = id;
			this.pool = pool;
			this.slot = slot;
		}

		@Override public int slot() { return slot; }

		@Override public VideoFrame frame() { return picture; }

		@Override public long decodeNanos() { return decodeNanos; }

		@Override public long decoderWorkNanos() { return workNanos; }

		/**
		 * Synchronized so concurrent callers share one request; once planes is set, or the frame
		 * is closed or its instance is dead, whatever planes holds is returned.
		 */
		synchronized VideoFrame download() {
			//a picture is downloaded once
			if (planes != null || closed || from.dead)
				return planes;
			var f = new CompletableFuture<Msg.Downloaded>();
			// The future is registered before the request is sent, so even an immediate reply
			// finds it.
			decoder.downloads.put(slot, f);
			from.link.send(new Msg.Download(id, slot).write());
			var d = answer(f);
			if (d == null || d.slot() < 0)
				//no picture this time, the next call asks again
				return null;
			try {
				var s = pool.take(d.slot(), d.generation());
				if (s == null) {
					//the slot is no longer valid
					pool.release(d.slot(), from::tell);
					return null;
				}
				// planesSlot is set before the read, so close() still releases the slot if
				// pool.picture faults.
				planesSlot = d.slot();
				planes = pool.picture(s, d.slot(), decoder.config, null);
			} catch (DecoderProcess.Fault e) {
				// A fault while reading is confined to the instance, and planes stays null so a
				// later call can ask again.
				DecoderProcess.confine(from, e);
			}
			return planes;
		}

		//waits up to the watchdog for the answer; a read given up on is removed from the pending downloads
		private Msg.Downloaded answer(CompletableFuture<Msg.Downloaded> f) {
			try {
				return f.get(decoder.process.config().watchdog().toMillis(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException | TimeoutException e) {
			}
			// Removes the entry only if it still maps to this future, leaving a newer request for
			// the same slot alone.
			decoder.downloads.remove(slot, f);

			//only our own entry is removed, and a read that completed meanwhile is still returned
			return f.getNow(null);
		}

		@Override public synchronized void close() {
			// Idempotent: a second close releases nothing twice.
			if (closed)
				return;
			closed = true;
			pool.release(slot, from::tell);
			if (planesSlot >= 0)
				pool.release(planesSlot, from::tell);
			if (block != null)
				cards.letGo(block);

			// Checked after the releases, so the last frame closed on a closed decoder unregisters
			// it from the instance.
			if (decoder.closed && pool.idle())
				decoder.process.unregister(from, id);
		}
	}
}
