/*
 * Defines every message that passes between the host and the ramp media process. Each message is a
 * record whose write() frames it and whose static read() rebuilds it from a body. Every write()
 * chains typed field writers on an Out, started with the message type and a size figure, and
 * finish() yields the framed buffer. read() takes the same fields back in exactly the same order,
 * so the two lists must always change together. Nested pieces such as ProviderInfo, Stream and
 * Packet have package-private write(Out) and read helpers that their parent messages call in a
 * loop after a count. Bootstrap alone is also read straight off stdin at launch.
 */
package dev.calbevel.armaweave.media.wire;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Ramp messages. Little-endian on the wire, every message framed as <type:i32, length:i32, body>.
 */
public final class Msg {

	/**
	 * Both Bootstrap and Hello carry a version field. The two type ranges below do not overlap, 1
	 * to 20 for host to ramp and 64 to 81 for ramp to host, so a type number alone tells the
	 * direction.
	 */
	public static final int VERSION = 16;

	// host to ramp
	public static final int BOOTSTRAP = 1, CONFIGURE_VIDEO = 2, CONFIGURE_AUDIO = 3, DECODE = 4, FLUSH = 5, RESET = 6, CLOSE = 7,
			SLOTS = 8, RELEASE = 9, SHUTDOWN = 10, DOWNLOAD = 11,
			CONFIGURE_VIDEO_ENCODER = 12, CONFIGURE_AUDIO_ENCODER = 13, ENCODE = 14, ENCODE_AUDIO = 15,
			ENCODERS = 16,
			DEMUX_OPEN = 17, DEMUX_READ = 18, DEMUX_SEEK = 19, BYTES = 20;

	// ramp to host
	public static final int HELLO = 64, CONFIGURED = 65, NEED_SLOTS = 66, MAPPED = 67, FRAME = 68, AUDIO = 69, DECODED = 70, FLUSHED = 71, RESET_DONE = 72, FAILED = 73,
			LOG = 74, DOWNLOADED = 75,
			CHUNK = 76,
			ENCODER_REPORT = 77,
			TRACKS = 78, PACKETS = 79, READ_BYTES = 80, RESOURCES = 81;

	/** The command-line flag that marks the media process. */
	public static final String FLAG = "--armaweave-media";

	/**
	 * Only constants, records and static helpers live here, so no instance is ever made.
	 */
	private Msg() {}

	// what the ramp learns of its host at launch
	public record Bootstrap(int version, byte[] token, String socket, String nativesFolder, long hostPid,
			String gpuApi, byte[] gpuUuid, byte[] gpuLuid, String[] enabled, String[] disabled, String cardSocket,
			String ffmpegFolder) {

		public ByteBuffer write() {
			// The 256 passed to Out is a fixed figure that does not grow with the token, paths or
			// name lists. Fields go out in component order, and read() must take them in that same
			// sequence.
			return new Out(BOOTSTRAP, 256).i32(version).bytes(token).str(socket).str(nativesFolder)
					.i64(hostPid).str(gpuApi).bytes(gpuUuid).bytes(gpuLuid).strs(enabled).strs(disabled)
					.str(cardSocket)
					.str(ffmpegFolder)
					.finish();
		}

		public static Bootstrap read(In in) {
			// Java evaluates arguments left to right, so this single expression reads the fields
			// in exactly the order write() put them. Reordering the components without matching
			// write() would shift every later field.
			return new Bootstrap(in.i32(), in.bytes(), in.str(), in.str(), in.i64(), in.str(), in.bytes(),
					in.bytes(), in.strs(), in.strs(), in.str(), in.str());
		}

		/**
		 * The bootstrap off stdin, whole or not at all.
		 */
		public static Bootstrap readFrom(InputStream stdin) throws IOException {
			// readNBytes blocks until 8 bytes arrive or the stream ends, so a short result means
			// stdin closed before a full type and length header.
			var head = stdin.readNBytes(8);
			if (head.length < 8) throw new EOFException("no bootstrap on stdin");
			// The header is decoded little-endian, matching the wire format described above.
			var h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			int type = h.getInt(), length = h.getInt();
			// A negative length is refused here, before readNBytes, which would throw
			// IllegalArgumentException on a negative count. Any type other than BOOTSTRAP in first
			// place is an error rather than something to skip.
			if (type != BOOTSTRAP || length < 0) throw new IOException("stdin does not start with a bootstrap");
			var body = stdin.readNBytes(length);
			// Fewer than length bytes means stdin ended mid-body, and nothing partial is returned.
			// For example, if the header says 300 and the stream ends after 120, this throws
			// EOFException.
			if (body.length < length) throw new EOFException("bootstrap cut short");
			// Only the body, without the 8-byte header, is handed to read().
			return read(new In(ByteBuffer.wrap(body)));
		}
	}

	// one provider as the ramp found it
	public record ProviderInfo(String id, int kind, boolean hardware, boolean on, boolean decodes, String[] codecs,
			String[] libraries, String[] limits, String[] encodes, String[] encodeLimits, boolean demuxes,
			boolean scalesOutput, boolean convertsOutput
	) {

		// without the demux and output facts, which default to false
		public ProviderInfo(String id, int kind, boolean hardware, boolean on, boolean decodes, String[] codecs,
				String[] libraries, String[] limits, String[] encodes, String[] encodeLimits) {
			// Delegates with demuxes, scalesOutput and convertsOutput all false, so those three
			// are still written and read back as false.
			this(id, kind, hardware, on, decodes, codecs, libraries, limits, encodes, encodeLimits, false, false,
					false);
		}

		void write(Out o) {
			// Field order here must match read() below. The three trailing booleans are always
			// written, even for records built through the shorter constructor.
			o.str(id).i32(kind).bool(hardware).bool(on).bool(decodes).strs(codecs).strs(libraries).strs(limits)
					.strs(encodes).strs(encodeLimits).bool(demuxes).bool(scalesOutput).bool(convertsOutput);
		}

		static ProviderInfo read(In in) {
			return new ProviderInfo(in.str(), in.i32(), in.bool(), in.bool(), in.bool(), in.strs(), in.strs(),
					in.strs(), in.strs(), in.strs(), in.bool(), in.bool(), in.bool());
		}

		/**
		 * Uses an exact, case-sensitive String.equals match against the listed names. The boolean
		 * fields on and decodes are not consulted here.
		 */
		public boolean decodes(String codec) { return listed(codecs, codec); }
		public boolean encodes(String codec) { return listed(encodes, codec); }

		/**
		 * Scans linearly and returns on the first equal entry; an empty list always gives false.
		 */
		private static boolean listed(String[] list, String codec) {
			for (var c: list) if (c.equals(codec)) return true;
			return false;
		}
	}

	// the ramp says it's alive; providers is its whole roster
	public record Hello(int version, byte[] token, long pid, ProviderInfo[] providers) {

		public ByteBuffer write() {
			// The roster goes after version, token and pid, as a count followed by each provider,
			// through the shared writeProviders.
			return writeProviders(new Out(HELLO, 128).i32(version).bytes(token).i64(pid), providers).finish();
		}

		public static Hello read(In in) {
			// The separate locals only name the fields; left-to-right argument evaluation would
			// read them in the same order.
			int version = in.i32();
			byte[] token = in.bytes();
			long pid = in.i64();
			return new Hello(version, token, pid, readProviders(in));
		}
	}

	// the encoding half of discovery
	public record EncoderReport(ProviderInfo[] providers) {

		public ByteBuffer write() {
			// Uses the same count-then-providers layout as Hello, with nothing before it.
			return writeProviders(new Out(ENCODER_REPORT, 128), providers).finish();
		}

		public static EncoderReport read(In in) {
			return new EncoderReport(readProviders(in));
		}
	}

	private static Out writeProviders(Out o, ProviderInfo[] providers) {
		// Writes the array length as an i32, then each provider in array order. readProviders
		// relies on that count to know how many to take.
		o.i32(providers.length);
		for (var p: providers) p.write(o);
		return o;
	}

	private static ProviderInfo[] readProviders(In in) {
		int n = in.i32();
		// Without this check, a negative count would fail as NegativeArraySizeException. A count
		// of 0 yields an empty array.
		if (n < 0) throw new java.lang.IllegalArgumentException("bad provider count " + n);
		var providers = new ProviderInfo[n];
		for (int i = 0; i < n; i++) providers[i] = ProviderInfo.read(in);
		return providers;
	}

	public record VideoSetup(int id, String codec, String codecString, byte[] description, int width, int height,
			int bitDepth, int primaries, int transfer, int matrix, int range, float[] hdr, int hardware, boolean lowLatency,
			String[] formats, String[] order, String[] cards, String[] packs,
			// what each handoff may be made of: kind, layout, a count and that many allowed modifiers, one group
			// after the other; a negative count allows any modifier
			long[] cardFormats, FitRule fit
	) {

		// pixel layouts
		public static final int LAYOUT_NV12 = 0, LAYOUT_P010 = 1;

		public ByteBuffer write() {
			// The size figure grows with the description, which may be null here and then counts
			// as 0.
			var o = new Out(CONFIGURE_VIDEO, 128 + (description == null ? 0 : description.length)).i32(id).str(codec)
					.str(codecString)
					.bytes(description).i32(width).i32(height).i32(bitDepth).i32(primaries).i32(transfer).i32(matrix)
					.i32(range).floats(hdr).i32(hardware).bool(lowLatency).strs(formats).strs(order).strs(cards)
					.strs(packs).longs(cardFormats);
			// FitRule writes its own fields and hands back the Out, so the fit rule always follows
			// cardFormats. read() takes FitRule.read in that same final place.
			return fit.write(o).finish();
		}

		public static VideoSetup read(In in) {
			return new VideoSetup(in.i32(), in.str(), in.str(), in.bytes(), in.i32(), in.i32(),
					in.i32(), in.i32(), in.i32(), in.i32(), in.i32(), in.floats(), in.i32(), in.bool(), in.strs(),
					in.strs(), in.strs(), in.strs(), in.longs(), FitRule.read(in));
		}

		/**
		 * True when a card named `w` is among the ones this setup may be handed to.
		 */
		public boolean takes(String w) {
			// A null cards list takes no card at all, and matching is exact and case-sensitive.
			if (cards != null) for (var c: cards) if (c.equals(w)) return true;
			return false;
		}

		/**
		 * True when this setup may hand over a frame in `layout` laid out as `modifier` to a card of `kind`. A kind
		 * and layout with no group in cardFormats is taken.
		 */
		public boolean takes(int kind, int layout, long modifier) {
			// Walks cardFormats group by group. Example with {1,0,2,5,9, 2,1,-1}: for kind 1,
			// layout 0, the first group lists modifiers 5 and 9, so 9 passes and 7 fails. For kind
			// 2, layout 1, the walk skips 3+2 entries to index 5, finds count -1, and any modifier
			// passes. Kind 3 matches no group and falls through to true.
			var f = cardFormats;
			for (int i = 0; f != null && i + 2 < f.length; ) {
				long k = f[i], l = f[i+1];
				// A negative count means any modifier and takes no modifier entries, so it is
				// clamped to 0 for the step to the next group.
				int mods = (int)Math.max(0, f[i+2]);
				if (k == kind && l == layout) {
					if (f[i+2] < 0) return true; // any modifier
					for (int j = 0; j < f[i+2]; j++) if (f[i+3+j] == modifier) return true;
					// Only the first group with this kind and layout is consulted; a later group
					// for the same pair is never reached.
					return false;
				}
				i += 3 + mods;
			}
			// No matching group, or a null cardFormats, means no restriction.
			return true;
		}
	}

	public record AudioSetup(int id, String codec, String codecString, byte[] description, int sampleRate,
			int channels, String[] order, String[] packs) {

		public ByteBuffer write() {
			// The size figure is 64 plus the description length, with a null description counted
			// as 0.
			return new Out(CONFIGURE_AUDIO, 64 + (description == null ? 0 : description.length)).i32(id).str(codec)
					.str(codecString).bytes(description).i32(sampleRate).i32(channels).strs(order).strs(packs).finish();
		}

		public static AudioSetup read(In in) {
			return new AudioSetup(in.i32(), in.str(), in.str(), in.bytes(), in.i32(), in.i32(), in.strs(),
					in.strs());
		}
	}

	// `error` why it was rejected; `skipped` the providers passed over on the way
	public record Configured(int id, String provider, String implementation, boolean onCard, int maxDecodeRequests,
			String error, String skipped,
			boolean fitted,
			boolean converted) {

		// without the fitted and converted facts, which default to false
		public Configured(int id, String provider, String implementation, boolean onCard, int maxDecodeRequests,
				String error, String skipped) {
			// fitted and converted are still written, as false.
			this(id, provider, implementation, onCard, maxDecodeRequests, error, skipped, false, false);
		}

		public ByteBuffer write() {
			// fitted and converted come last, after error and skipped, and read() takes them in
			// that same tail position.
			return new Out(CONFIGURED, 64).i32(id).str(provider).str(implementation).bool(onCard)
					.i32(maxDecodeRequests).str(error).str(skipped).bool(fitted).bool(converted).finish();
		}

		public static Configured read(In in) {
			return new Configured(in.i32(), in.str(), in.str(), in.bool(), in.i32(), in.str(), in.str(),
					in.bool(), in.bool());
		}
	}

	// one encoded access unit to decode; seq is the submission order
	public record Decode(int id, long seq, long ptsNanos, long durationNanos, boolean key, byte[] data,
			long discardEndNanos,
			long discardStartNanos) {

		public Decode(int id, long seq, long ptsNanos, long durationNanos, boolean key, byte[] data) {
			// Both discard times default to 0 through this shorter constructor.
			this(id, seq, ptsNanos, durationNanos, key, data, 0, 0);
		}

		public ByteBuffer write() {
			// The size figure adds the payload length to 56. The two discard times are written
			// after data, so read() must take them last.
			return new Out(DECODE, 56 + data.length).i32(id).i64(seq).i64(ptsNanos).i64(durationNanos).bool(key)
					.bytes(data).i64(discardEndNanos).i64(discardStartNanos).finish();
		}

		public static Decode read(In in) {
			return new Decode(in.i32(), in.i64(), in.i64(), in.i64(), in.bool(), in.bytes(), in.i64(), in.i64());
		}
	}

	// the ramp asks the host for slots
	public record NeedSlots(int id, int slotBytes, int count) {

		public ByteBuffer write() {
			// The body is three i32 fields, which matches the 12 passed to Out.
			return new Out(NEED_SLOTS, 12).i32(id).i32(slotBytes).i32(count).finish();
		}

		public static NeedSlots read(In in) {
			return new NeedSlots(in.i32(), in.i32(), in.i32());
		}
	}

	// a segment of slots at `path`
	public record Slots(int id, int segment, String path, int slotBytes, int count, int firstSlot) {

		public ByteBuffer write() {
			return new Out(SLOTS, 64).i32(id).i32(segment).str(path).i32(slotBytes)
					.i32(count).i32(firstSlot).finish();
		}

		public static Slots read(In in) {
			return new Slots(in.i32(), in.i32(), in.str(), in.i32(), in.i32(), in.i32());
		}
	}

	public record Mapped(int id, int segment) {

		public ByteBuffer write() {
			return new Out(MAPPED, 8).i32(id).i32(segment).finish();
		}

		public static Mapped read(In in) {
			return new Mapped(in.i32(), in.i32());
		}
	}

	public record Frame(int id, int slot, long generation, int held, long workNanos) {

		public ByteBuffer write() {
			// The 28 is 4+4+8+4+8, for id, slot, generation, held and workNanos.
			return new Out(FRAME, 28).i32(id).i32(slot).i64(generation).i32(held).i64(workNanos).finish();
		}

		public static Frame read(In in) {
			return new Frame(in.i32(), in.i32(), in.i64(), in.i32(), in.i64());
		}
	}

	public record Release(int id, int slot) {

		public ByteBuffer write() {
			return new Out(RELEASE, 8).i32(id).i32(slot).finish();
		}

		public static Release read(In in) {
			return new Release(in.i32(), in.i32());
		}
	}

	public record Download(int id, int slot) {

		public ByteBuffer write() {
			return new Out(DOWNLOAD, 8).i32(id).i32(slot).finish();
		}

		public static Download read(In in) {
			return new Download(in.i32(), in.i32());
		}
	}

	public record Downloaded(int id, int from, int slot, long generation) {

		public ByteBuffer write() {
			// The 20 is 4+4+4+8, for id, from, slot and generation.
			return new Out(DOWNLOADED, 20).i32(id).i32(from).i32(slot).i64(generation).finish();
		}

		public static Downloaded read(In in) {
			return new Downloaded(in.i32(), in.i32(), in.i32(), in.i64());
		}
	}

	public record Audio(int id, long ptsNanos, int sampleRate, int channels, int format, byte[] pcm) {

		public ByteBuffer write() {
			// pcm goes last, after the format number, and its length is added to the size figure
			// of 32.
			return new Out(AUDIO, 32 + pcm.length).i32(id).i64(ptsNanos).i32(sampleRate).i32(channels)
					.i32(format).bytes(pcm).finish();
		}

		public static Audio read(In in) {
			return new Audio(in.i32(), in.i64(), in.i32(), in.i32(), in.i32(), in.bytes());
		}
	}

	public record VideoEncodeSetup(int id, String codec, String codecString, int profile, int level, boolean highTier,
			int bitDepth, int width, int height, long bitrate, double framerate, int latency, int bitrateMode,
			boolean annexB, int hardware, int hdrToSdr, String[] order, String[] packs) {

		public ByteBuffer write() {
			// framerate crosses as its 64-bit pattern through i64 and is rebuilt with
			// longBitsToDouble, so the value round-trips exactly. doubleToLongBits collapses every
			// NaN to one pattern.
			return new Out(CONFIGURE_VIDEO_ENCODER, 128).i32(id).str(codec).str(codecString).i32(profile)
					.i32(level).bool(highTier).i32(bitDepth).i32(width).i32(height).i64(bitrate)
					.i64(Double.doubleToLongBits(framerate)).i32(latency).i32(bitrateMode).bool(annexB).i32(hardware)
					.i32(hdrToSdr).strs(order).strs(packs).finish();
		}

		public static VideoEncodeSetup read(In in) {
			return new VideoEncodeSetup(in.i32(), in.str(), in.str(), in.i32(), in.i32(), in.bool(), in.i32(),
					in.i32(), in.i32(), in.i64(), Double.longBitsToDouble(in.i64()), in.i32(), in.i32(), in.bool(),
					in.i32(), in.i32(), in.strs(), in.strs());
		}
	}

	public record AudioEncodeSetup(int id, String codec, String codecString, int profile, int sampleRate, int channels,
			long bitrate, String[] order, String[] packs) {

		public ByteBuffer write() {
			return new Out(CONFIGURE_AUDIO_ENCODER, 64).i32(id).str(codec).str(codecString).i32(profile)
					.i32(sampleRate).i32(channels).i64(bitrate).strs(order).strs(packs).finish();
		}

		public static AudioEncodeSetup read(In in) {
			return new AudioEncodeSetup(in.i32(), in.str(), in.str(), in.i32(), in.i32(), in.i32(), in.i64(),
					in.strs(), in.strs());
		}
	}

	public record Encode(int id, long seq, int slot, long generation, boolean keyFrame) {

		public ByteBuffer write() {
			// The frame is named by slot and generation rather than sent inline, while EncodeAudio
			// carries its pcm bytes in the message.
			return new Out(ENCODE, 32).i32(id).i64(seq).i32(slot).i64(generation).bool(keyFrame).finish();
		}

		public static Encode read(In in) {
			return new Encode(in.i32(), in.i64(), in.i32(), in.i64(), in.bool());
		}
	}

	public record EncodeAudio(int id, long seq, long ptsNanos, int sampleRate, int channels, int format, byte[] pcm) {

		public ByteBuffer write() {
			return new Out(ENCODE_AUDIO, 40 + pcm.length).i32(id).i64(seq).i64(ptsNanos).i32(sampleRate)
					.i32(channels).i32(format).bytes(pcm).finish();
		}

		public static EncodeAudio read(In in) {
			return new EncodeAudio(in.i32(), in.i64(), in.i64(), in.i32(), in.i32(), in.i32(), in.bytes());
		}
	}

	// one encoded access unit
	public record Chunk(int id, long ptsNanos, long durationNanos, boolean key, byte[] data,
			boolean newConfig, byte[] description, int width, int height, int sampleRate, int channels, int primaries,
			int transfer, int matrix, int range, long encodeNanos
	) {

		public ByteBuffer write() {
			// The size figure counts both data and description, with a null description counted as
			// 0. description sits between newConfig and the dimension fields.
			return new Out(CHUNK, 104 + data.length + (description == null ? 0 : description.length)).i32(id)
					.i64(ptsNanos).i64(durationNanos).bool(key).bytes(data).bool(newConfig).bytes(description)
					.i32(width).i32(height).i32(sampleRate).i32(channels).i32(primaries).i32(transfer).i32(matrix)
					.i32(range).i64(encodeNanos).finish();
		}

		public static Chunk read(In in) {
			return new Chunk(in.i32(), in.i64(), in.i64(), in.bool(), in.bytes(), in.bool(), in.bytes(), in.i32(),
					in.i32(), in.i32(), in.i32(), in.i32(), in.i32(), in.i32(), in.i32(), in.i64());
		}
	}

	public record Decoded(int id, long seq, int held) {

		public ByteBuffer write() {
			// The 16 is 4+8+4, for id, seq and held.
			return new Out(DECODED, 16).i32(id).i64(seq).i32(held).finish();
		}

		public static Decoded read(In in) {
			return new Decoded(in.i32(), in.i64(), in.i32());
		}
	}

	// the decode's own account of what it costs
	public record Resources(int id, long pinned, long refused, long device, long blocks) {

		public ByteBuffer write() {
			// The 36 is 4 for id plus four 8-byte counters.
			return new Out(RESOURCES, 36).i32(id).i64(pinned).i64(refused).i64(device).i64(blocks).finish();
		}

		public static Resources read(In in) {
			return new Resources(in.i32(), in.i64(), in.i64(), in.i64(), in.i64());
		}
	}

	public record Failed(int id, String message) {

		public ByteBuffer write() {
			return new Out(FAILED, 64).i32(id).str(message).finish();
		}

		public static Failed read(In in) {
			return new Failed(in.i32(), in.str());
		}
	}

	public record DemuxSetup(int id, long length, String[] order, String[] packs) {

		public ByteBuffer write() {
			return new Out(DEMUX_OPEN, 64).i32(id).i64(length).strs(order).strs(packs).finish();
		}

		public static DemuxSetup read(In in) {
			return new DemuxSetup(in.i32(), in.i64(), in.strs(), in.strs());
		}
	}

	public record DemuxRead(int id, int max) {

		public ByteBuffer write() {
			return new Out(DEMUX_READ, 8).i32(id).i32(max).finish();
		}

		public static DemuxRead read(In in) {
			return new DemuxRead(in.i32(), in.i32());
		}
	}

	public record DemuxSeek(int id, long micros) {

		public ByteBuffer write() {
			// The 12 is 4+8, for id and micros.
			return new Out(DEMUX_SEEK, 12).i32(id).i64(micros).finish();
		}

		public static DemuxSeek read(In in) {
			return new DemuxSeek(in.i32(), in.i64());
		}
	}

	/** One elementary stream. The numbers in `facts` are indexed by the constants below. */
	public record Stream(String codec, byte[] extradata, long[] facts, String language, String title) {

		/**
		 * COUNT is one past the last index, covering 21 slots numbered 0 to 20. Type value 2 has
		 * no name below.
		 */
		public static final int TYPE = 0, WIDTH = 1, HEIGHT = 2, RATE = 3, CHANNELS = 4, DEPTH = 5, PROFILE = 6,
				LEVEL = 7, PRIMARIES = 8, TRANSFER = 9, MATRIX = 10, RANGE = 11,
				SAR_NUM = 12, SAR_DEN = 13, FPS_NUM = 14, FPS_DEN = 15, DURATION = 16, START = 17,
				DISPOSITION = 18, BLOCK_ALIGN = 19, BIT_RATE = 20, COUNT = 21;
		/** The value "no such time" is, so that 0 can be a real one. */
		public static final long NO_TIME = Long.MIN_VALUE;
		// type values
		public static final int VIDEO = 0, AUDIO = 1, SUBTITLE = 3;
		// disposition bits
		public static final int DEFAULT = 1 << 0, COMMENT = 1 << 3, HEARING_IMPAIRED = 1 << 7,
				VISUAL_IMPAIRED = 1 << 8, FORCED = 1 << 6;

		/**
		 * The facts travel as one long array in index order, with language and title after it.
		 */
		void write(Out o) { o.str(codec).bytes(extradata).longs(facts).str(language).str(title); }

		static Stream read(In in) {
			return new Stream(in.str(), in.bytes(), in.longs(), in.str(), in.str());
		}
	}

	public record Tracks(int id, String format, long durationMicros, long startMicros, int refused,
			Stream[] streams) {

		public ByteBuffer write() {
			// The stream count is written right after refused, then each stream in order. read()
			// uses that count to size its array.
			var o = new Out(TRACKS, 256).i32(id).str(format).i64(durationMicros).i64(startMicros).i32(refused)
					.i32(streams.length);
			for (var s: streams) s.write(o);
			return o.finish();
		}

		public static Tracks read(In in) {
			int id = in.i32();
			var format = in.str();
			var duration = in.i64();
			var start = in.i64();
			int refused = in.i32(), n = in.i32();
			// The count is checked before allocation, so a negative value fails with its own
			// message; zero streams is allowed.
			if (n < 0) throw new IllegalArgumentException("bad stream count " + n);
			var streams = new Stream[n];
			for (int i = 0; i < n; i++) streams[i] = Stream.read(in);
			return new Tracks(id, format, duration, start, refused, streams);
		}
	}

	/** One packet as it comes off the demuxer. */
	public record Packet(int stream, long pts, long dts, long duration, boolean key, long pos, byte[] data) {
		/**
		 * data travels last, after pos, and read takes the fields back in the same order.
		 */
		void write(Out o) { o.i32(stream).i64(pts).i64(dts).i64(duration).bool(key).i64(pos).bytes(data); }
		static Packet read(In in) {
			return new Packet(in.i32(), in.i64(), in.i64(), in.i64(), in.bool(), in.i64(), in.bytes());
		}
	}

	/** A batch of packets off the demuxer. */
	public record Packets(int id, boolean end, String error, Packet[] packets) {

		public ByteBuffer write() {
			// The size figure is 64 for the header fields plus, per packet, 48 and the payload
			// length. Example: packets of 1000 and 500 bytes give 64 + 1048 + 548 = 1660.
			int size = 64;
			for (var p: packets) size += 48 + p.data().length;
			var o = new Out(PACKETS, size).i32(id).bool(end).str(error).i32(packets.length);
			for (var p: packets) p.write(o);
			return o.finish();
		}

		public static Packets read(In in) {
			int id = in.i32();
			boolean end = in.bool();
			var error = in.str();
			int n = in.i32();
			// A negative count is rejected before allocation. An empty batch is valid and may
			// still carry end or error.
			if (n < 0) throw new IllegalArgumentException("bad packet count " + n);
			var packets = new Packet[n];
			for (int i = 0; i < n; i++) packets[i] = Packet.read(in);
			return new Packets(id, end, error, packets);
		}
	}

	// the ramp asking for `length` bytes of the source at `offset`
	public record ReadBytes(int id, long offset, int length) {

		public ByteBuffer write() {
			// The 16 is 4+8+4, for id, offset and length. length is an int, so one request asks
			// for at most Integer.MAX_VALUE bytes.
			return new Out(READ_BYTES, 16).i32(id).i64(offset).i32(length).finish();
		}

		public static ReadBytes read(In in) {
			return new ReadBytes(in.i32(), in.i64(), in.i32());
		}
	}

	/** The answer to READ_BYTES. */
	public record Bytes(int id, byte[] data) {

		public ByteBuffer write() {
			// The size figure is the payload length plus 16.
			return new Out(BYTES, 16 + data.length).i32(id).bytes(data).finish();
		}

		public static Bytes read(In in) {
			return new Bytes(in.i32(), in.bytes());
		}
	}

	public record Log(String text) {

		public ByteBuffer write() {
			// The body is only the text, with no id field.
			return new Out(LOG, 64).str(text).finish();
		}

		public static Log read(In in) {
			return new Log(in.str());
		}
	}

	/** A message of the given type carrying only an id. */
	public static ByteBuffer id(int type, int id) { return new Out(type, 4).i32(id).finish(); }

	/** A SHUTDOWN message, with no body. */
	public static ByteBuffer shutdown() { return new Out(SHUTDOWN, 0).finish(); }

	/** An ENCODERS message carrying the given names. */
	public static ByteBuffer encoders(String[] providers) { return new Out(ENCODERS, 64).strs(providers).finish(); }
}
