/*
 * Decoding runs through decode(): each access unit is copied, or converted through annexB, into
 * one direct buffer, its duration is recorded under its PTS, and it goes to send(), after which
 * drain() hands every frame pull() yields to the output. drain() restamps each frame's PTS with
 * PictureTimes against the recorded durations, and fetches card handles only for frames
 * NativePicture reports as on the card. Pixels move later, when the consumer calls write() on this
 * object as the picture's filler. Whether this decoder converts is settled once, on the first of
 * convertsOutput(), write() or close().
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base for video decoders backed by a native library: sends access units in, pulls decoded
 * frames back, restamps them and hands them to the output. Where the decoder converts the
 * output itself, converted pictures can be checked against the decoder's own read-back.
 */
public abstract class NativeVideo implements ChildProvider.Video, Picture.Filler {
	/**
	 * Length of the array pull() fills; PTS is the slot in it that drain() overwrites with the
	 * restamped time.
	 */
	private static final int INFO = 18;
	private static final int PTS = 9;
	/** frame description filled by pull(), reused for every frame */
	private final long[] info = new long[INFO];
	/** card handles of the current frame, filled by card() */
	private final long[] card = new long[NativePicture.CARD_INFO];
	private final Durations durations = new Durations();
	private final PictureTimes times = new PictureTimes();
	private final LengthPrefixed annexB;
	/** plans the conversion for the consumer; null without a setup */
	private final CardPlanner planner;
	/** decoder name, used in messages */
	private final String decoder;
	/** signalling reported by source() */
	private final int[] signal = new int[5];
	/** access unit handed to send(), grown as needed and kept */
	private ByteBuffer in = ByteBuffer.allocateDirect(64 * 1024);
	/** -1 until decided, then 1 when this decoder converts the output itself, 0 otherwise */
	private int converts = -1;
	/** compares converted pictures when checking is on; null otherwise */
	private FitCheck check;

	protected NativeVideo() {
		this(null);
	}

	protected NativeVideo(LengthPrefixed annexB) {
		this(null, annexB, null);
	}

	protected NativeVideo(String decoder, LengthPrefixed annexB, Msg.VideoSetup setup) {
		this.decoder = decoder;
		this.annexB = annexB;
		planner = setup == null ? null : CardPlanner.of(setup);
	}

	/** send one access unit */
	protected abstract void send(ByteBuffer data, int length, long pts) throws IOException;

	/** no more packets */
	protected abstract void finish() throws IOException;

	/** next frame's description into {@code info}, or false once drained */
	protected abstract boolean pull(long[] info) throws IOException;

	/** discard pending frames on reset */
	protected abstract void drop();

	/** the card handles of the frame {@code pull} last returned, when it says it has some. */
	protected void card(long[] desc) throws IOException {
		throw new IOException("this decoder keeps no pictures on the card");
	}

	/** write the frame's pixels into the destination */
	protected abstract void fill(ByteBuffer dst, int[] offsets, int[] strides) throws IOException;

	/** release the native decoder */
	protected abstract void closeDecoder();

	/** the plan for this stream, null without a setup */
	protected final CardPlanner planner() {
		return planner;
	}

	/** whether converted pictures are checked */
	protected final boolean checking() {
		return planner != null && FitCheck.ON;
	}

	/** whether this decoder can do the conversion itself; false by default, and
	 * {@link #fitWhy} then says why. */
	protected boolean fitsCard() {
		return false;
	}

	/**
	 * Reads the current picture back without the conversion into {@code dst}, along with its
	 * signalling. False where this decoder cannot.
	 */
	protected boolean source(ByteBuffer dst, int[] offsets, int[] strides, int[] signal) throws IOException {
		return false;
	}

	/** why {@link #fitsCard} refused, printed once when the stream stays unconverted */
	protected String fitWhy() {
		return "this decoder has no fit kernel";
	}

	/** decided once, off the first call; synchronized because {@code write} and {@code close}
	 * can be called from different threads. */
	private synchronized boolean converts() {
		if (converts < 0) {
			// Without a planner there is nothing to convert for, so fitsCard() is not asked and no
			// reason is printed; an empty fitWhy() also stays silent.
			boolean c = planner != null && fitsCard();
			String why = planner != null && !c ? fitWhy() : "";
			if (!why.isEmpty()) {
				System.err.println(decoder + ": depth and tone map stay with the encoder's input pass: " + why);
			}
			// The checker exists only while converting with checking on, which is why write()
			// tests check for null.
			check = c && checking() ? planner.check() : null;
			converts = c ? 1 : 0;
		}
		return converts == 1;
	}

	@Override
	public final boolean convertsOutput() {
		return converts();
	}

	@Override
	public final void write(ByteBuffer slot, int[] offsets, int[] strides) throws IOException {
		fill(slot, offsets, strides);
		if (converts() && check != null) {
			checkPicture(slot, offsets, strides);
		}
	}

	@Override
	public final void close() {
		// a decoder closed before deciding never converts
		synchronized (this) {
			// Forcing 0 stops a later converts() from asking fitsCard() or creating a checker once
			// the decoder is released; check then stays null.
			if (converts < 0) {
				converts = 0;
			}
		}
		closeDecoder();
		if (check != null) {
			check.close();
		}
	}

	/** reads the source back and compares the written picture with it, using the conversion
	 * the planner states for the source's signalling. */
	private void checkPicture(ByteBuffer slot, int[] offsets, int[] strides) throws IOException {
		// Width, height and bit depth are read from info as the latest pull() left it.
		int w = (int) info[NativePicture.WIDTH];
		int h = (int) info[NativePicture.HEIGHT];
		int[] so = FitCheck.offsets(w, h);
		int[] ss = FitCheck.strides(w);
		if (!source(check.buffer(w, h), so, ss, signal)) {
			return;
		}
		// signal[0] goes to compare() as is; signal[1] to signal[4] are what the planner turns
		// into the four stated conversion values.
		int[] c = planner.stated(signal[1], signal[2], signal[3], signal[4]);
		check.compare(slot, offsets, strides, w, h, (int) info[NativePicture.BIT_DEPTH], signal[0], c[0], c[1], c[2], c[3]);
	}

	@Override
	public final void decode(Msg.Decode m, ChildProvider.Output out) throws Exception {
		byte[] data = m.data();
		int room = annexB == null ? data.length : annexB.capacity(data.length);
		// Grows to at least double: with 64 KiB held and a 100 KiB unit the new buffer is 128 KiB;
		// old contents are dropped, as clear() follows anyway.
		if (in.capacity() < room) {
			in = ByteBuffer.allocateDirect(Math.max(room, in.capacity() * 2));
		}
		in.clear();
		int length = data.length;
		if (annexB == null) {
			in.put(data);
		} else {
			// convert() writes into in and returns the written length, which can differ from
			// data.length, hence room comes from capacity().
			length = annexB.convert(data, data.length, in);
		}
		// Recorded before send(), so the duration is already pending when drain() stamps a frame
		// this unit yields at once.
		durations.put(m.ptsNanos(), m.durationNanos());
		send(in, length, m.ptsNanos());
		drain(out);
	}

	@Override
	public final void flush(ChildProvider.Output out) throws Exception {
		finish();
		drain(out);
	}

	@Override
	public final void reset() {
		if (annexB != null) {
			annexB.reset();
		}
		drop();
		durations.clear();
		times.reset();
	}

	private void drain(ChildProvider.Output out) throws Exception {
		while (pull(info)) {
			// The library's timestamp is replaced in place, so NativePicture.of receives the
			// restamped PTS.
			info[PTS] = times.stamp(info[PTS], durations);
			Picture.Card c = null;
			if (NativePicture.onCard(info)) {
				// The default card() throws, so a decoder whose frames can be on the card must
				// override it to fill this reused array.
				card(card);
				c = NativePicture.card(card);
			}
			out.picture(NativePicture.of(info, durations, this, c));
		}
	}
}
