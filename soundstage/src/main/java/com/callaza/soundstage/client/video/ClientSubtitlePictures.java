/*
 * Receives bitmap subtitle cues for each receiver, keeps them within byte and count budgets, and
 * turns the cue due at the track position into a texture. handle stores incoming cues in start
 * order. shown, called once per render frame, picks the active and next cue. It queues their
 * expansion to RGBA on a single background worker through ask and make. It then uploads finished
 * RGBA to one reusable texture per receiver, within a per-frame upload allowance and shared memory
 * budgets. A generation number on each receiver lets results from an older cue set be thrown away.
 * Idle receivers lose their textures in a periodic sweep, and lose everything when the global cue
 * budget runs short.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.core.video.PictureExpander;
import com.callaza.soundstage.core.video.PictureWire;
import com.callaza.soundstage.core.video.VideoMemoryBudget;
import com.callaza.soundstage.network.SubtitlePicturePacket;

import dev.calbevel.armalib.core.thread.DaemonThreads;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public final class ClientSubtitlePictures {
	/** Wire bytes retained per receiver. */
	static final long RECEIVER_BYTES = 4L << 20;
	/** Wire buffers retained across all receivers. */
	static final long ALL_BYTES = 32L << 20;
	/** Retained cue ceiling per receiver, beside the byte budget. */
	static final int MAX_CUES = 500;
	/** Texture memory shared by all receivers' uploads. */
	static final long TEXTURE_BYTES = 64L << 20;
	/** Upload throughput per frame, RGBA bytes, all surfaces together. */
	static final long UPLOAD_BYTES_PER_FRAME = 8L << 20;

	/** A receiver not asked for this long counts as idle. */
	private static final long IDLE_NANOS = 10_000_000_000L;
	/** How often idle receivers' textures are swept. */
	private static final long SWEEP_NANOS = 1_000_000_000L;

	/** The texture budget every receiver's uploads share. */
	private static final VideoMemoryBudget TEXTURES = new VideoMemoryBudget(TEXTURE_BYTES);

	private static final Map<BlockPos, Receiver> receivers = new HashMap<>();
	private static final ThreadPoolExecutor WORKER = worker();
	/**
	 * The sum of every receiver's bytes. handle, drop, forgetCues and clear keep it equal to that
	 * sum.
	 */
	private static long held;

	/** The frame uploads are counted for, and the bytes uploaded in it. */
	private static long uploadFrame = -1;
	private static long uploadedBytes;
	/**
	 * Nanotime of the last sweep, compared in shown.
	 */
	private static long lastSweep;

	/**
	 * Only ever incremented, so each new texture gets an identifier that was never registered
	 * before.
	 */
	private static int nextTexture;

	/** A picture on its texture. */
	public record Shown(Identifier texture, PictureWire wire) {
	}

	/** CPU-side rgba waiting for its upload slot. */
	private record Made(int generation, PictureWire wire, ByteBuffer rgba) {
	}

	private ClientSubtitlePictures() {
	}

	/**
	 * With one thread and a 16-slot queue, execute throws RejectedExecutionException when the
	 * queue is full. ask catches it, and the cue is asked again on a later frame. Because core
	 * timeout is allowed, the idle thread ends after 30 s.
	 */
	private static ThreadPoolExecutor worker() {
		// A single daemon worker with a bounded queue expands pictures off the render thread.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(16), DaemonThreads.factory("Soundstage-Subtitle-Pictures"));
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}

	private static final class Receiver {
		final BlockPos pos;
		/**
		 * Volatile because make reads it on the worker thread to discard stale work. Starting at
		 * MIN_VALUE means a first packet with any other generation resets the receiver.
		 */
		volatile int generation = Integer.MIN_VALUE;
		/**
		 * Sorted by start time: handle inserts in order, and shown and base rely on that order.
		 */
		final List<PictureWire> cues = new ArrayList<>();
		long bytes;

		/** Finished rgba keyed by the cue it was built for. */
		final Map<PictureWire, Made> made = new ConcurrentHashMap<>();
		/**
		 * Cues whose job the worker accepted; this stops the same cue from being queued twice.
		 */
		final Map<PictureWire, Boolean> asked = new HashMap<>();

		/** The cue showing now and the one coming next. */
		PictureWire active;
		PictureWire next;
		/**
		 * The last keyframe inflated and its index bytes, so several fades over one keyframe
		 * inflate it only once.
		 */
		PictureWire inflatedFor;
		byte[] inflated;

		@Nullable VideoTexture texture;
		@Nullable Identifier textureId;
		final VideoMemoryBudget.Share memory = ClientVideoReceivers.MEMORY.share();
		final VideoMemoryBudget.Share textures = TEXTURES.share();
		/** What the texture is showing now. */
		@Nullable PictureWire onTexture;
		@Nullable Shown shown;
		/** Memoised frame-local pick. */
		@Nullable Shown frameShown;
		long frame = -1;
		/** Whether {@link #frameShown} was picked in view. */
		boolean frameInView;
		long lastAsked;
		/**
		 * The track position from the latest shown call. handle only drops cues ending at or
		 * before it, so MIN_VALUE drops nothing until shown has run.
		 */
		long lastMillis = Long.MIN_VALUE;

		Receiver(BlockPos pos) {
			this.pos = pos;
		}
	}

	public static void handle(SubtitlePicturePacket packet) {
		if (Minecraft.getInstance().level == null) {
			return;
		}
		Receiver receiver = receivers.computeIfAbsent(packet.receiverPos, Receiver::new);
		// A new receiver counts as asked now, so dropIdleOthers does not treat it as idle before
		// shown has ever seen it.
		if (receiver.lastAsked == 0) {
			receiver.lastAsked = System.nanoTime();
		}
		if (packet.generation != receiver.generation) {
			forgetCues(receiver);
			// A new generation replaces the old cues, texture included.
			releaseTexture(receiver);
			receiver.generation = packet.generation;
		}
		PictureWire wire = packet.wire;
		long size = wire.bytes();
		// Drop cues that already played, oldest first, until the new one fits; the
		// cue on the texture stays.
		Iterator<PictureWire> held = receiver.cues.iterator();
		// Cues are sorted by start, so only a leading run of finished cues is removed. The first
		// cue still to play, or the one on the texture, ends the loop.
		while ((receiver.bytes + size > RECEIVER_BYTES
				|| ClientSubtitlePictures.held + size > ALL_BYTES
				|| receiver.cues.size() >= MAX_CUES) && held.hasNext()) {
			PictureWire old = held.next();
			if (old.endMs() <= receiver.lastMillis && old != receiver.onTexture) {
				held.remove();
				drop(receiver, old);
			} else {
				break;
			}
		}
		// When the global budget is still short, drop other idle receivers before
		// declining this cue.
		if (ClientSubtitlePictures.held + size > ALL_BYTES) {
			dropIdleOthers(receiver, System.nanoTime());
		}
		// Declined silently if any budget still fails. Example: a receiver holding 3.5 MiB refuses
		// a 1 MiB cue unless at least 0.5 MiB of played cues was dropped first.
		if (receiver.bytes + size > RECEIVER_BYTES
				|| ClientSubtitlePictures.held + size > ALL_BYTES
				|| receiver.cues.size() >= MAX_CUES) {
			return;
		}
		// Insert keeping the cues sorted by start time.
		int at = receiver.cues.size();
		// Walks back only past cues that start later, so a cue with the same start as an existing
		// one goes after it.
		while (at > 0 && receiver.cues.get(at - 1).startMs() > wire.startMs()) {
			at--;
		}
		receiver.cues.add(at, wire);
		receiver.bytes += size;
		ClientSubtitlePictures.held += size;
	}

	/** Drop a receiver's cues and move it to the given generation. */
	public static void reset(BlockPos pos, int generation) {
		Receiver receiver = receivers.get(pos);
		if (receiver == null) {
			return;
		}
		forgetCues(receiver);
		// The same generation keeps its texture; a new one releases it.
		if (receiver.generation != generation) {
			releaseTexture(receiver);
		}
		receiver.generation = generation;
	}

	/** Source gone: forget it and give up its memory. */
	public static void stop(BlockPos pos) {
		Receiver receiver = receivers.remove(pos);
		if (receiver == null) {
			return;
		}
		forgetCues(receiver);
		releaseTexture(receiver);
	}

	public static void clear() {
		for (Receiver receiver : receivers.values()) {
			forgetCues(receiver);
			releaseTexture(receiver);
		}
		receivers.clear();
		held = 0;
	}

	/**
	 * What to show at this receiver now, or null. The pick is memoised per frame; work
	 * (decoding and uploading) is only done when the caller reports the receiver in view.
	 */
	public static @Nullable Shown shown(BlockPos pos, long trackMillis, boolean inView) {
		Receiver receiver = receivers.get(pos);
		if (receiver == null) {
			return null;
		}
		long frame = ClientAudioReceiver.renderFrame();
		// Reuse this frame's pick unless it was made out of view and this call is in view.
		if (receiver.frame == frame && (receiver.frameInView || !inView)) {
			return receiver.frameShown;
		}
		receiver.frame = frame;
		receiver.frameInView = inView;
		long nowNanos = System.nanoTime();
		receiver.lastAsked = nowNanos;
		receiver.lastMillis = trackMillis;
		// The sweep runs from here, at most once per SWEEP_NANOS; there is no timer.
		if (nowNanos - lastSweep > SWEEP_NANOS) {
			sweep(nowNanos);
		}
		// The cue covering this instant and the first one starting after it.
		PictureWire active = null;
		PictureWire next = null;
		// active ends up as the last started cue that is still running, so overlaps favour the
		// later start. Example: with cues 0–2000, 1500–3000 and 4000–5000 at 1800 ms, active is
		// 1500–3000 and next is 4000–5000.
		for (PictureWire wire : receiver.cues) {
			if (wire.startMs() > trackMillis) {
				next = wire;
				break;
			}
			if (wire.endMs() > trackMillis) {
				active = wire;
			}
		}
		// Only the active and next cues keep built or requested work.
		if (active != receiver.active || next != receiver.next) {
			receiver.active = active;
			receiver.next = next;
			// Pruning to the two current cues frees RGBA for cues that have passed, and lets a cue
			// that comes back be asked again.
			receiver.made.keySet().removeIf(wire -> wire != receiver.active && wire != receiver.next);
			receiver.asked.keySet().removeIf(wire -> wire != receiver.active && wire != receiver.next);
		}
		if (inView) {
			// The live cue is asked first on the single worker.
			ask(receiver, active);
			ask(receiver, next);
		}
		// A cue already on the texture is not uploaded again. Until the upload happens, null is
		// returned, not the previous picture.
		if (active != null && active != receiver.onTexture && inView) {
			upload(receiver, active, frame);
		}
		receiver.frameShown = active != null && active == receiver.onTexture ? receiver.shown : null;
		return receiver.frameShown;
	}

	private static void ask(Receiver receiver, @Nullable PictureWire wire) {
		if (wire == null || receiver.asked.containsKey(wire) || wire == receiver.onTexture) {
			return;
		}
		// A palette-only cue reuses a keyframe's pixels, so the job expands the base cue's indexes
		// with the fade's palette.
		PictureWire base = wire.paletteOnly() ? base(receiver, wire) : wire;
		if (base == null) {
			// The keyframe this cue paints over has not arrived yet; not marked as asked.
			return;
		}
		// Captured now so make can discard the result if the generation changes while the job
		// waits in the queue.
		int generation = receiver.generation;
		try {
			WORKER.execute(() -> make(receiver, generation, wire, base));
			// Only an accepted job is marked as asked.
			receiver.asked.put(wire, Boolean.TRUE);
		} catch (RejectedExecutionException full) {
			receiver.asked.remove(wire);
		}
	}

	/** The keyframe a paletted fade paints over: same boxes, starting where the fade's pixels come from. */
	private static @Nullable PictureWire base(Receiver receiver, PictureWire fade) {
		for (PictureWire wire : receiver.cues) {
			if (wire.startMs() == fade.pixelsFrom() && !wire.paletteOnly()
					&& Arrays.equals(wire.boxes(), fade.boxes())) {
				return wire;
			}
		}
		return null;
	}

	/**
	 * Runs on the worker. The generation is checked before and after expanding, so a reset in
	 * between leaves nothing in made. Only this method touches inflatedFor and inflated, and it
	 * runs on the single worker thread.
	 */
	private static void make(Receiver receiver, int generation, PictureWire wire, PictureWire base) {
		if (receiver.generation != generation) {
			return;
		}
		byte[] indexes = receiver.inflatedFor == base ? receiver.inflated : base.inflate();
		if (indexes == null) {
			return;
		}
		receiver.inflatedFor = base;
		receiver.inflated = indexes;
		// Sized from base, because the fade uses its keyframe's atlas.
		ByteBuffer rgba = ByteBuffer.allocateDirect(PictureExpander.rgbaBytes(base));
		if (!PictureExpander.expand(base, indexes, wire.palette(), rgba)) {
			return;
		}
		// flip makes the buffer readable from its start up to what expand wrote.
		rgba.flip();
		if (receiver.generation == generation) {
			receiver.made.put(wire, new Made(generation, wire, rgba));
		}
	}

	private static void upload(Receiver receiver, PictureWire active, long frame) {
		Made made = receiver.made.get(active);
		// The generation check catches a job that finished just before a reset.
		if (made == null || made.generation != receiver.generation) {
			return;
		}
		if (uploadFrame != frame) {
			uploadFrame = frame;
			uploadedBytes = 0;
		}
		int width = active.atlasWidth();
		int height = active.atlasHeight();
		// Example: a 1024 × 512 atlas is 2,097,152 bytes, and with mips it reserves 2,796,202. If
		// 7 MiB were already uploaded this frame, it waits for the next frame.
		long bytes = (long) width * height * 4;
		// The first upload of a frame always goes, even if it exceeds the per-frame
		// allowance on its own.
		if (uploadedBytes > 0 && uploadedBytes + bytes > UPLOAD_BYTES_PER_FRAME) {
			return;
		}
		// Level 0 plus a full mip chain (about a third more).
		long levels = bytes + bytes / 3;
		long before = receiver.textures.held();
		// The texture share is asked first. If the video memory share then refuses, the texture
		// share is held at its earlier amount again.
		if (!receiver.textures.hold(levels)) {
			return;
		}
		if (!receiver.memory.hold(levels)) {
			receiver.textures.hold(before);
			return;
		}
		if (receiver.texture == null) {
			receiver.texture = VideoTexture.subtitle();
			// One texture per receiver, reused for every picture it shows.
			receiver.textureId = Identifier.fromNamespaceAndPath("soundstage", "subtitle_picture/" + nextTexture++);
			Minecraft.getInstance().getTextureManager().register(receiver.textureId, receiver.texture);
		}
		// The upload replaces the previous picture on the same texture. The RGBA is then dropped
		// from made, and onTexture marks the cue so later calls skip it.
		receiver.texture.upload(made.rgba(), width, height);
		uploadedBytes += bytes;
		receiver.made.remove(active);
		receiver.onTexture = active;
		receiver.shown = new Shown(receiver.textureId, active);
	}

	/** Forget every other receiver that has not been asked for within {@link #IDLE_NANOS}. */
	private static void dropIdleOthers(Receiver keep, long nowNanos) {
		Iterator<Receiver> it = receivers.values().iterator();
		while (it.hasNext()) {
			Receiver other = it.next();
			// Removing through the iterator keeps the iteration valid, and the receiver taking the
			// new cue is never removed.
			if (other != keep && nowNanos - other.lastAsked > IDLE_NANOS) {
				it.remove();
				forgetCues(other);
				releaseTexture(other);
			}
		}
	}

	/**
	 * Release the textures of receivers that have not been asked for within {@link #IDLE_NANOS}.
	 */
	private static void sweep(long nowNanos) {
		lastSweep = nowNanos;
		for (Receiver receiver : receivers.values()) {
			// Unlike dropIdleOthers, this keeps the cues, so a receiver seen again expands and
			// uploads again from its retained cues.
			if (receiver.texture != null && nowNanos - receiver.lastAsked > IDLE_NANOS) {
				receiver.asked.remove(receiver.onTexture);
				releaseTexture(receiver);
			}
		}
	}

	private static void drop(Receiver receiver, PictureWire wire) {
		// Both counters fall by the cue's size; the caller has already taken the cue out of the
		// list.
		receiver.bytes -= wire.bytes();
		held -= wire.bytes();
		receiver.made.remove(wire);
		receiver.asked.remove(wire);
	}

	private static void forgetCues(Receiver receiver) {
		// Subtracting the receiver's whole total keeps held equal to the sum over the remaining
		// receivers.
		held -= receiver.bytes;
		receiver.bytes = 0;
		receiver.cues.clear();
		receiver.made.clear();
		receiver.asked.clear();
		receiver.active = null;
		receiver.next = null;
		receiver.onTexture = null;
		receiver.shown = null;
		receiver.frameShown = null;
		receiver.frame = -1;
	}

	/**
	 * Clears everything that points at the texture, and releases both budget shares whether or not
	 * a texture was ever created.
	 */
	private static void releaseTexture(Receiver receiver) {
		receiver.onTexture = null;
		receiver.shown = null;
		receiver.frameShown = null;
		receiver.frame = -1;
		receiver.memory.release();
		receiver.textures.release();
		if (receiver.texture == null) {
			return;
		}
		VideoTexture.unregister(receiver.textureId, receiver.texture);
		receiver.texture = null;
		receiver.textureId = null;
	}
}
