/*
 * Sniffs the container magic, parses the header once in a static factory, then indexes packets
 * lazily into a single MediaTrack. `want` and `seek` drive a per-format stepper that advances
 * `scanAt` and appends offset, size and timestamp entries; `sample` reads those bytes back. FLAC
 * frame ends are found by scanning for sync codes and validating each candidate header through a
 * cached window of the file. WAV blocks are pure arithmetic. Ogg lacing is gathered into pending
 * byte ranges until a packet completes. All scan state is shared by the synchronized public
 * methods, and `seek` only repositions while nothing has been indexed yet.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.Demuxer;
import dev.calbevel.armaweave.media.container.MediaTrack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Demuxes multichannel FLAC, WAV (16- and 24-bit integer PCM) and Ogg Opus files into one audio track of
 * packets, indexing lazily as playback asks for more. FLAC and WAV seek by locating the frame at or before
 * the requested position; Opus is scanned from the start.
 */
public final class SoundFileDemuxer extends Demuxer {

	/**
	 * Selects which stepper `want` calls and how `seek` repositions the scan.
	 */
	private enum Kind {
		FLAC, WAV, OPUS
	}

	/** Codec names of 16- and 24-bit little-endian PCM tracks */
	public static final String PCM_S16 = "pcm_s16le", PCM_S24 = "pcm_s24le";
	/** Sliding window reads swap in and out of; large enough that streaming a frame-dense FLAC costs a
	 * handful of reads rather than one per frame */
	private static final int WINDOW = 64 * 1024;
	/** Uncompressed frames carry no structure to find, so they move as fixed blocks of this many frames */
	private static final int PCM_FRAMES = 4096;
	/** Opus decoders run at a fixed 48 kHz whatever the coded rate; the header granule is counted there too */
	private static final int OPUS_RATE = 48_000;
	/** The fixed part of an Ogg page header, through the segment count byte */
	private static final int OGG_HEADER = 27;
	/** Hostile-file backstop: no legitimate FLAC frame or Opus packet approaches this */
	static final int MAX_SAMPLE_BYTES = 4 * 1024 * 1024;
	/** One seek point inside a FLAC SEEKTABLE metadata block: first sample (8), file offset (8), frame size (2) */
	private static final int SEEK_POINT = 18;
	/** Mark for a placeholder seek point, which points to nothing */
	private static final long PLACEHOLDER = -1L;

	/** Recognizes one of the supported container magics - a cheap sniff that authorizes {@link #open} to parse */
	public static boolean looksLike(byte[] head) {
		// Twelve bytes cover the four-byte magic plus the "WAVE" form type at offset 8 of a RIFF
		// header.
		if (head.length < 12)
			return false;
		String magic = new String(head, 0, 4, StandardCharsets.US_ASCII);
		return magic.equals("fLaC")
			|| magic.equals("OggS")
			|| magic.equals("RIFF") && new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WAVE");
	}

	/** Opens a FLAC, Ogg Opus or WAV file read through {@code source}, or returns null when the file is not one
	 * of them or not a multichannel stream this demuxer takes */
	public static SoundFileDemuxer open(ByteSource source) throws IOException {
		byte[] head = source.read(0, 12);
		if (!looksLike(head))
			return null;
		// `looksLike` has already limited the magic to three values, so `default` can only be
		// RIFF/WAVE.
		return switch (new String(head, 0, 4, StandardCharsets.US_ASCII)) {
			case "fLaC" -> flac(source);
			case "OggS" -> opus(source);
			default -> wav(source);
		};
	}

	/** Builds the single audio track all three formats produce */
	private static MediaTrack track(Codec codec, String name, int rate, int channels, byte[] config, long durationUnits) {
		MediaTrack t = new MediaTrack();
		t.handler = "soun";
		t.codecId = codec;
		t.codec = name;
		t.id = 1;
		// Timescale equals the sample rate, so track units are sample frames: a dts of 48000 at 48
		// kHz is one second.
		t.timescale = rate;
		t.sampleRate = rate;
		t.channels = channels;
		t.config = config;
		t.durationUnits = Math.max(0, durationUnits);
		t.defaultTrack = true;
		return t;
	}

	/** STREAMINFO first - it carries the stream rate, the channel count and the length, and every FLAC file
	 * has it as its first block after the magic */
	private static SoundFileDemuxer flac(ByteSource source) throws IOException {
		// Bytes 4..41 are the 4-byte metadata block header plus the 34-byte STREAMINFO body; block
		// type 0 in the low seven bits means STREAMINFO.
		byte[] info = source.read(4, 38);
		if (info.length < 38 || (info[0] & 0x7F) != 0)
			return null; // unknown first block (or a truncated file) - not a spec stream
		// The rate is 20 bits starting at body byte 10; bytes 0x0B, 0xB8 and a top nibble of 0
		// give 0xB000 + 0xB80 = 48000.
		int rate = ((info[14] & 0xFF) << 12) | ((info[15] & 0xFF) << 4) | ((info[16] & 0xFF) >> 4);
		// The three bits after the rate hold channels minus one, so 0b101 means six channels.
		int channels = ((info[16] >> 1) & 0x7) + 1;
		// Total samples is 36 bits: the low nibble of info[17] and the next four big-endian bytes.
		long samples = ((long)(info[17] & 0x0F) << 32) | (ByteBuffer.wrap(info, 18, 4).getInt() & 0xFFFFFFFFL);
		if (channels <= 2 || rate <= 0)
			return null; // only multichannel streams are taken here
		// Walks every metadata block header from offset 4, STREAMINFO included, until the block
		// whose top bit marks it last; `at` then points at the first audio frame.
		long at = 4;
		byte[] seekTable = new byte[0];
		byte[] header;
		do {
			header = source.read(at, 4);
			if (header.length < 4)
				return null; // truncated metadata
			// 24-bit big-endian body length, not counting the 4-byte header.
			int size = ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
			// Type 3 is SEEKTABLE; if several appear, the last one read wins.
			if ((header[0] & 0x7F) == 3)
				seekTable = source.read(at + 4, size);
			at += 4 + size;
		} while ((header[0] & 0x80) == 0);
		// 4-byte magic + 4-byte block header + 34-byte STREAMINFO = 42 bytes.
		byte[] config = source.read(0, 42); // magic + STREAMINFO block as the codec config
		MediaTrack t = track(Codec.FLAC, "flac", rate, channels, config, samples);
		// Duration is samples·1e9/rate; 480000 samples at 48000 Hz give 10_000_000_000 ns.
		SoundFileDemuxer d = new SoundFileDemuxer(source, Kind.FLAC, t, at, samples * 1_000_000_000L / rate);
		// Info bytes 4-5 are the first two body bytes, the minimum block size.
		d.fixedBlock = ((info[4] & 0xFF) << 8) | (info[5] & 0xFF); // minimum block size from STREAMINFO
		d.firstFrameAt = at;
		d.seekPoints(seekTable);
		return d;
	}

	/** Walks the RIFF chunks to "fmt " and "data"; only multichannel 16- and 24-bit integer PCM is taken */
	private static SoundFileDemuxer wav(ByteSource source) throws IOException {
		// The 12-byte RIFF header (magic, size, "WAVE") comes first; chunks follow it.
		long at = 12;
		// These stay zero until "fmt " is seen, so a "data" chunk before it fails the channel
		// check below.
		int channels = 0, rate = 0, bits = 0, align = 0;
		while (true) {
			byte[] chunk = source.read(at, 8);
			if (chunk.length < 8)
				return null; // no data chunk before the end of the file
			String id = new String(chunk, 0, 4, StandardCharsets.US_ASCII);
			long size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
			if (id.equals("fmt ")) {
				// At most 40 bytes: the 16 base fields plus the extensible extension.
				ByteBuffer f = ByteBuffer.wrap(source.read(at + 8, (int)Math.min(size, 40)))
					.order(ByteOrder.LITTLE_ENDIAN);
				if (f.remaining() < 16)
					return null;
				int tag = f.getShort() & 0xFFFF;
				channels = f.getShort() & 0xFFFF;
				rate = f.getInt();
				f.getInt(); // byte rate
				align = f.getShort() & 0xFFFF;
				bits = f.getShort() & 0xFFFF;
				if (tag == 0xFFFE && f.remaining() >= 10) { // WAVE_FORMAT_EXTENSIBLE: the real tag opens the sub-format GUID
					// Skips the extension size, valid bits and channel mask (2 + 2 + 4 bytes) to
					// reach the GUID's leading tag.
					f.position(f.position() + 8);
					tag = f.getShort() & 0xFFFF;
				}
				if (tag != 1)
					return null; // integer PCM only
			} else if (id.equals("data")) {
				// `align` must equal the frame size implied by the format; 6 channels at 24 bits
				// need 18 bytes.
				if (channels <= 2 || rate <= 0 || bits != 16 && bits != 24 || align != channels * bits / 8)
					return null;
				// a zero or all-ones size marks a data chunk running to the end of the file
				long end = size != 0 && size != 0xFFFFFFFFL ? Math.min(at + 8 + size, source.length())
					: source.length();
				// Only whole frames count: 1000 data bytes of 6-channel 16-bit audio (12-byte
				// frames) give 83 frames.
				long frames = (end - at - 8) / align;
				MediaTrack t = track(Codec.UNKNOWN, bits == 16 ? PCM_S16 : PCM_S24, rate, channels, new byte[0], frames);
				t.bitDepth = bits;
				SoundFileDemuxer d = new SoundFileDemuxer(source, Kind.WAV, t, at + 8, frames * 1_000_000_000L / rate);
				d.bytesPerFrame = align;
				// Rounding the end down to whole frames keeps `nextPcm` from ever emitting a
				// partial frame.
				d.dataEnd = at + 8 + frames * align;
				return d;
			}
			// Odd sizes get a pad byte, so a 13-byte chunk advances 8 + 13 + 1 = 22 bytes.
			at += 8 + size + (size & 1); // chunks are padded to an even length
		}
	}

	private final ByteSource source;
	private final Kind kind;

	/** Reads OpusHead from the first page; the length comes from the granule of the last page */
	private static SoundFileDemuxer opus(ByteSource source) throws IOException {
		// Fixed page header plus the largest possible lacing table of 255 bytes.
		byte[] page = source.read(0, OGG_HEADER + 255);
		if (page.length < 28)
			return null;
		int segments = page[26] & 0xFF;
		if (page.length < OGG_HEADER + segments)
			return null;
		// Payload starts right after the lacing table.
		long at = OGG_HEADER + segments;
		int size = 0;
		// The lacing values sum to the first page's payload, which is read whole as OpusHead.
		for (int i = 0; i < segments; i++)
			size += page[OGG_HEADER + i] & 0xFF;
		byte[] head = source.read(at, size);
		if (head.length < 19 || !new String(head, 0, 8, StandardCharsets.US_ASCII).equals("OpusHead"))
			return null;
		// OpusHead keeps the channel count at byte 9 and a little-endian pre-skip at bytes 10-11.
		int channels = head[9] & 0xFF;
		int preSkip = ((head[11] & 0xFF) << 8) | (head[10] & 0xFF);
		if (channels <= 2)
			return null; // only multichannel streams are taken here
		// Content length: the last page's absolute granule minus the pre-skip, in 48 kHz samples
		long lastGranule = lastGranule(source);
		// A last granule of 480312 with a pre-skip of 312 gives 480000 samples, ten seconds at 48
		// kHz.
		long samples = Math.max(0, lastGranule - preSkip);
		MediaTrack t = track(Codec.OPUS, "opus", OPUS_RATE, channels, head, samples);
		// Scanning resumes at the page after OpusHead.
		SoundFileDemuxer d = new SoundFileDemuxer(source, Kind.OPUS, t, at + size, samples * 1_000_000_000L / OPUS_RATE);
		d.nextUnits = PLACEHOLDER; // negative until the first packet after OpusHead, so OpusTags can be skipped
		return d;
	}

	/** Granule position of the last Ogg page found in the final window of the file */
	private static long lastGranule(ByteSource source) {
		long end = source.length();
		if (end <= 0)
			return 0;
		// Only the final WINDOW bytes are searched, so the last page must start within them.
		long from = Math.max(0, end - WINDOW);
		byte[] tail = source.read(from, (int)(end - from));
		// Searches backwards from the last offset where a 27-byte header fits; the first "OggS"
		// hit is the last page, and its granule is the little-endian long at byte 6.
		for (int i = tail.length - OGG_HEADER; i >= 0; i--) {
			if (tail[i] == 'O' && tail[i + 1] == 'g' && tail[i + 2] == 'g' && tail[i + 3] == 'S')
				return ByteBuffer.wrap(tail, i + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
		}
		return 0; // no page in the tail
	}

	private final MediaTrack track;
	private final long length;
	private final long durationNanos;
	/** Next byte to scan - a frame header (FLAC), an Ogg page (Opus) or the next PCM block (WAV) */
	private long scanAt;
	/** Timestamp in track units of the next packet; negative for Opus until the first packet after OpusHead */
	private long nextUnits;
	/**
	 * Set by a stepper at the end of the stream; it stops `want` and makes `indexedNanos` report
	 * Long.MAX_VALUE.
	 */
	private boolean done;
	/** Minimum block size from STREAMINFO; frame numbers of fixed-blocksize streams are scaled by it */
	private int fixedBlock;

	// WAV state: frame alignment the channel count and bit depth imply, and the end of the data chunk

	private int bytesPerFrame;
	private long dataEnd;

	private SoundFileDemuxer(ByteSource source, Kind kind, MediaTrack t, long dataStart, long durationNanos) {
		super();

		this.source = source;
		this.kind = kind;
		this.track = t;
		this.length = source.length();
		this.scanAt = dataStart;
		this.durationNanos = durationNanos;
		this.audio = t;
		addTrack(t);
	}

	@Override public long durationNanos() {
		return durationNanos;
	}

	@Override public synchronized boolean complete() {
		return done;
	}

	@Override public synchronized long indexedNanos() {
		// Long.MAX_VALUE once done, 0 before any packet, else the last indexed packet's timestamp.
		return done ? Long.MAX_VALUE : track.count == 0 ? 0 : track.lastPtsNanos();
	}

	/** Indexes packets until the last indexed one lies past {@code nanos}, or the stream ends */
	@Override public synchronized void want(long nanos) {
		// Splits off whole seconds so nanos·timescale cannot overflow; 2_500_000_000 ns at 48000
		// Hz gives 96000 + 24000 = 120000 units.
		long units = nanos <= 0 ? 0 : nanos / 1_000_000_000L * track.timescale
			+ (nanos % 1_000_000_000L) * track.timescale / 1_000_000_000L;
		// Runs until the last indexed dts lies strictly past the target; each step either advances
		// `scanAt` or sets `done`, so the loop ends.
		while (!done && (track.count == 0 || track.dtsAt(track.count - 1) <= units)) {
			switch (kind) {
				case FLAC -> nextFlac();
				case WAV -> nextPcm();
				case OPUS -> nextOggPage();
			}
		}
	}

	/** Before anything is indexed, moves the scan to the frame at or before the requested position, then
	 * indexes up to it */
	@Override public synchronized long seek(long nanos) {
		if (track.count == 0) { // no open scan to disturb: translate to the frame at or before the request
			long units = nanos <= 0 ? 0 : nanos / 1_000_000_000L * track.timescale
				+ (nanos % 1_000_000_000L) * track.timescale / 1_000_000_000L;
			if (kind == Kind.FLAC)
				scanAt = flacFrameBefore(units);
			else if (kind == Kind.WAV)
				pcmFrom(units);
			// Opus is scanned from the start
		}

		// Indexes from the possibly moved scan position up past the target.
		want(nanos);
		return 0;
	}

	/** The FLAC frame to start from: the SEEKTABLE point at or before {@code units} bounds a bisect of the
	 * file for the last frame starting at or before it */
	private long flacFrameBefore(long units) {
		// Lower bound starts at the first frame and rises to the latest seek point at or before
		// `units` whose offset lies inside the file.
		long low = firstFrameAt;
		for (int i = seekSamples.length - 1; i >= 0; i--) {
			if (seekSamples[i] <= units && firstFrameAt + seekOffsets[i] < length) {
				low = firstFrameAt + seekOffsets[i];
				break;
			}
		}
		long best = low, high = length;
		// Bisects [low, high) until it is at most one window wide; each probe takes the first
		// valid frame at or after `middle`.
		while (high - low > WINDOW) {
			long middle = low + (high - low) / 2;
			long[] found = flacFrameFrom(middle, high);
			if (found == null || found[1] > units)
				high = middle; // frame found at or after middle starts too late: search earlier
			else {
				best = found[0]; // early start in this bracket: a later frame may still fit
				// The next probe looks past the frame just accepted.
				low = found[0] + 1;
			}
		}
		// The last frame confirmed at or before `units`, or the seek-table bound when no probe
		// found one.
		return best;
	}

	/** First compressed frame header's file offset */
	private long firstFrameAt;
	/** Seek points from the SEEKTABLE; offsets are relative to {@code firstFrameAt} */
	private long[] seekSamples = new long[0], seekOffsets = new long[0];

	/** The frame to start a WAV from - arithmetic, nothing on disk to read: the frame index covering
	 * {@code units} at block granularity, never past the end of the data */
	private void pcmFrom(long units) {
		// Rounds down to a block multiple so seeks land on the block boundaries `nextPcm` produces
		// from the data start, capped at the frames left; 10000 units become 8192 frames.
		long frames = Math.min(units / PCM_FRAMES * PCM_FRAMES, Math.max(0, dataEnd - scanAt) / bytesPerFrame);
		scanAt += frames * bytesPerFrame;
		nextUnits = frames;
	}

	/** Keeps the non-placeholder seek points with non-negative offsets and ascending sample numbers */
	private void seekPoints(byte[] table) {
		// A trailing partial seek point is ignored.
		int points = table.length / SEEK_POINT;
		long[] samples = new long[points], offsets = new long[points];
		int kept = 0;
		ByteBuffer b = ByteBuffer.wrap(table);
		for (int i = 0; i < points; i++) {
			// ByteBuffer reads big-endian by default; the 2-byte frame size of each point is not
			// read.
			long sample = b.getLong(i * SEEK_POINT), offset = b.getLong(i * SEEK_POINT + 8);
			if (sample == PLACEHOLDER || offset < 0)
				continue;
			// Points not strictly after the last kept one are dropped, keeping samples ascending
			// for the reverse search in `flacFrameBefore`.
			if (kept <= 0 || sample > samples[kept - 1]) {
				samples[kept] = sample;
				offsets[kept++] = offset;
			}
		}
		seekSamples = Arrays.copyOf(samples, kept);
		seekOffsets = Arrays.copyOf(offsets, kept);
	}

	/** Cached bytes of the file starting at {@link #windowAt}; {@code windowAt} is negative while nothing is cached */
	private byte[] window = new byte[0];
	private long windowAt = -1L;

	private byte[] bytes(long at, int n) {
		// Refills when nothing is cached or the range is not wholly inside; reading at least
		// WINDOW bytes lets the following header parses hit the cache.
		if (windowAt < 0 || at < windowAt || at + n > windowAt + window.length) {
			windowAt = at;
			window = source.read(at, (int)Math.min(Math.max(n, WINDOW), length - at)); // at least a full window
		}
		int from = (int)(at - windowAt);
		// The copy may be shorter than `n` near the end of the file.
		return Arrays.copyOfRange(window, from, Math.min(window.length, from + n));
	}

	private byte[] windowFrom(long at, long end) {
		// A refill is needed only when fewer than two bytes, one sync pair, are cached at `at`.
		if (windowAt < 0 || at < windowAt || at + 2 > windowAt + window.length) {
			windowAt = at;
			window = source.read(at, (int)Math.min(WINDOW, length - at));
		}
		int from = (int)(at - windowAt);
		// Clipped to `end` and to the cached bytes; Math.max yields an empty slice rather than a
		// negative range when `end` lies before `at`.
		return Arrays.copyOfRange(window, from, (int)Math.max(from, Math.min(window.length, end - windowAt)));
	}

	/** Byte ranges of each Opus packet as (offset, length) pairs, by sample index */
	private final List<long[]> pieces = new ArrayList<>();

	/** Bytes of sample {@code i}; Opus packets are stitched together from their page-spanning pieces */
	@Override public synchronized byte[] sample(MediaTrack t, int i) {
		if (t != track || i < 0 || i >= track.count)
			return new byte[0]; // unknown track or index
		if (kind != Kind.OPUS)
			return source.read(track.offsetAt(i), track.sizeAt(i));
		// Only `packet` appends Opus samples, and it adds to `pieces` alongside, so index `i`
		// matches.
		long[] parts = pieces.get(i);
		byte[] out = new byte[track.sizeAt(i)];
		int at = 0;
		for (int p = 0; p < parts.length; p += 2) {
			byte[] part = source.read(parts[p], (int)parts[p + 1]);
			System.arraycopy(part, 0, out, at, part.length);
			at += part.length;
		}
		return out;
	}

	/** Appends the next block of up to {@link #PCM_FRAMES} PCM frames */
	private void nextPcm() {
		// The last block may be short: 5000 frames leave 904 after the first block.
		long bytes = Math.min((long)PCM_FRAMES * bytesPerFrame, dataEnd - scanAt);
		if (bytes <= 0) {
			done = true;
			return;
		}
		// nextUnits counts frames from the start of the data chunk
		track.append(scanAt, (int)bytes, nextUnits, (byte)0, true);
		nextUnits += bytes / bytesPerFrame;
		scanAt += bytes;
	}

	/** Appends the FLAC frame at {@link #scanAt}, ending it at the next frame whose number follows on; with
	 * none inside {@link #MAX_SAMPLE_BYTES}, it ends at the first later-numbered frame, or the stream ends at
	 * the bound */
	private void nextFlac() {
		long[] here = flacHeaderAt(scanAt);
		if (here == null) {
			done = true; // unparseable at the scan position - end the stream rather than loop on it
			return;
		}
		// `following` is the first sample the next frame must carry; frame 10 with a fixed block
		// of 4096 starts at 40960 and expects 45056.
		long first = firstSample(here);
		long following = first + here[1];
		// The search starts past this header; sync-like bytes inside frame data fail validation or
		// numbering and are skipped.
		long at = scanAt + here[0];
		long bound = Math.min(length, scanAt + MAX_SAMPLE_BYTES);
		long resync = PLACEHOLDER; // first valid frame whose number ran ahead of the expectation...
		long[] next;
		while ((next = flacFrameFrom(at, bound)) != null) {
			if (next[1] > following && resync < 0) // ...offered as the fallback end only, so a later
				resync = next[0]; // same-number frame still overrules it
			if (next[1] == following) {
				track.append(scanAt, (int)(next[0] - scanAt), first, (byte)0, true);
				scanAt = next[0];
				return;
			}
			at = next[0] + 1; // keep searching one byte past the candidate
		}
		// Falls back to the first ahead-numbered frame if one was seen, otherwise to the bound.
		long end = resync >= 0 ? resync : bound;
		track.append(scanAt, (int)(end - scanAt), first, (byte)0, true);
		scanAt = end;
		// The stream ends only when neither a following nor a resync frame was found.
		done = resync < 0;
	}

	/** The first valid FLAC frame header in [{@code at}, {@code end}) as its offset and first sample, or null */
	private long[] flacFrameFrom(long at, long end) {
		byte[] read;
		// Successive windows overlap by one byte, so a sync pair split across them is still seen.
		for (; at < end; at += Math.max(1, read.length - 1)) {
			read = windowFrom(at, end);
			if (read.length < 2)
				return null; // fewer than two bytes left to scan
			for (int i = 0; i + 1 < read.length; i++) {
				// 0xFFF8 or 0xFFF9: the 14-bit sync code, a zero reserved bit and the blocking
				// strategy bit.
				if ((read[i] & 0xFF) == 0xFF && (read[i + 1] & 0xFE) == 0xF8) {
					long[] header = flacHeaderAt(at + i);
					if (header != null)
						return new long[] { at + i, firstSample(header) };
				}
			}
		}
		return null;
	}

	/** First sample of a frame: fixed-blocksize headers carry a frame number, scaled by the block size;
	 * variable-blocksize headers carry the sample number itself */
	private long firstSample(long[] header) {
		// `header[3]` is the strategy bit, 0 for fixed blocks; frame number 3 with a 4096 block
		// starts at sample 12288.
		return fixedBlock > 0 && header[3] == 0 ? header[2] * fixedBlock : header[2];
	}

	/** Parses a FLAC frame header at {@code at}: sync, field checks, the UTF-8 coded number and the CRC-8.
	 * Returns header length, block size, number and blocking strategy bit, or null */
	private long[] flacHeaderAt(long at) {
		// 16 bytes cover the longest header: 4 fixed, up to 7 number bytes, 2 block-size bytes, 2
		// rate bytes and the CRC.
		byte[] h = bytes(at, 16);
		if (h.length < 6 || (h[0] & 0xFF) != 0xFF || (h[1] & 0xFE) != 0xF8)
			return null;
		int sizeCode = (h[2] & 0xFF) >> 4, rateCode = h[2] & 0xF;
		int assignment = (h[3] & 0xFF) >> 4;
		// Size code 0 and rate code 15 are invalid. Assignments 0-7 mean assignment + 1
		// independent channels, so a frame must match the stream's channel count.
		if (sizeCode == 0 || rateCode == 15
			|| assignment + 1 != track.channels // independent channels matching the stream's channel count
			|| (h[3] & 1) != 0 // reserved bit
			|| ((h[3] >> 1) & 7) == 3) // reserved sample-size code
			return null;
		int i = 4, lead = h[i] & 0xFF; // first byte of the UTF-8 coded frame or sample number
		// Continuation bytes 0x80-0xBF and 0xFF cannot start a coded number.
		if ((lead >= 0x80 && lead < 0xC0) || lead == 0xFF)
			return null;
		// Extra bytes come from the count of leading one bits: 0xC3 has two, so one extra byte
		// follows; 0xFE takes six.
		int extra = lead < 0x80 ? 0 : lead == 0xFE ? 6 : Integer.numberOfLeadingZeros(~(lead << 24)) - 1;
		if (i + 1 + extra + 3 > h.length)
			return null;
		// Masks the lead byte's payload bits: with one extra byte, 0x3F >> 1 = 0x1F; with six,
		// nothing remains.
		long number = extra == 0 ? lead : (lead & (0x3F >> extra));
		for (int k = 1; k <= extra; k++) {
			int c = h[i + k] & 0xFF;
			if ((c & 0xC0) != 0x80)
				return null;
			number = (number << 6) | (c & 0x3F);
		}
		i += 1 + extra;
		int block;
		// Codes 2-5 give 576·2^(n-2); codes 6 and 7 read an 8- or 16-bit value plus one; codes
		// 8-15 give 256·2^(n-8), so code 12 gives 4096.
		if (sizeCode == 1)
			block = 192;
		else if (sizeCode <= 5)
			block = 576 << (sizeCode - 2);
		else if (sizeCode == 6)
			block = (h[i++] & 0xFF) + 1;
		else if (sizeCode == 7)
			block = ((h[i++] & 0xFF) << 8 | (h[i++] & 0xFF)) + 1;
		else
			block = 256 << (sizeCode - 8);
		// Rate code 12 adds one trailing byte and codes 13-14 add two, both before the CRC.
		if (rateCode == 12)
			i++;
		else if (rateCode == 13 || rateCode == 14)
			i += 2;
		// The CRC-8 covers every header byte before the CRC byte at `i`.
		if (i >= h.length || crc8(h, i) != (h[i] & 0xFF))
			return null;
		// The header length includes the CRC byte.
		return new long[] { i + 1, block, number, h[1] & 1 }; // header length, samples, number, numbering strategy
	}

	/** CRC-8, polynomial {@code x8 + x2 + x + 1} (FLAC frames) */
	static int crc8(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int b = 0; b < 8; b++)
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
		}
		return crc;
	}

	/** Reads the Ogg page at {@link #scanAt}, gathers its lacing into packet byte ranges and appends every
	 * packet that completes on it */
	private void nextOggPage() {
		// Near the end of the file the read can be shorter than the fixed header, which ends the
		// stream below.
		byte[] header = scanAt + OGG_HEADER <= length ? source.read(scanAt, OGG_HEADER + 255) : new byte[0];
		if (header.length < OGG_HEADER || header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
			done = true; // no page here: the stream ends
			return;
		}
		// Byte 26 is the segment count.
		int segments = header[OGG_HEADER - 1] & 0xFF;
		if (header.length < OGG_HEADER + segments) {
			done = true;
			return;
		}
		long at = scanAt + OGG_HEADER + segments;
		int run = 0;
		long runStart = at;
		for (int s = 0; s < segments; s++) {
			int lace = header[OGG_HEADER + s] & 0xFF;
			run += lace;
			// A 255 lace continues the packet; at the page's last segment the run is still
			// recorded, since the packet carries on into the next page.
			if (lace == 255 && s < segments - 1)
				continue;
			// Zero-length runs add no range.
			if (run > 0) {
				pending.add(runStart);
				pending.add((long)run);
			}

			// A lace below 255 closes the packet; a trailing 255 leaves `pending` to be continued
			// by the next page.
			if (lace < 255)
				packet();
			runStart += run;
			run = 0;
		}
		// The next page starts right after this page's last payload byte.
		scanAt = runStart + run;
	}

	/** Byte ranges of the packet being gathered, as offset and length pairs; a packet may span pages */
	private final List<Long> pending = new ArrayList<>();

	/** Turns the gathered byte ranges into one packet and appends it; OpusTags is skipped */
	private void packet() {
		// Flattens the pending pairs and sums the lengths; [1000, 255, 2000, 10] totals 265.
		long[] parts = new long[pending.size()];
		int total = 0;
		for (int p = 0; p < parts.length; p++)
			parts[p] = pending.get(p);
		for (int p = 1; p < parts.length; p += 2)
			total += parts[p];
		pending.clear();
		if (total == 0)
			return;
		if (total > MAX_SAMPLE_BYTES) {
			done = true; // a hostile file must not pin a multi-megabyte allocation per packet
			return;
		}

		// Only the first piece's first two bytes are read: the TOC byte, and for code 3 the frame
		// count.
		byte[] toc = source.read(parts[0], (int)Math.min(2, parts[1])); // TOC byte + frame count byte
		// OpusTags returns before `append` and before `pieces.add`, so the two stay index-aligned.
		if (nextUnits < 0) { // first packet after OpusHead
			nextUnits = 0;
			// the comment header carries no audio
			if (total >= 8 && new String(source.read(parts[0], 8), StandardCharsets.US_ASCII).equals("OpusTags"))
				return;
		}

		// Timestamps count 48 kHz samples from zero at the first audio packet.
		track.append(parts[0], total, nextUnits, (byte)0, true);
		pieces.add(parts);
		nextUnits += opusSamples(toc);
	}

	/** Samples this packet spans at 48 kHz, from its TOC byte and frame count */
	static int opusSamples(byte[] packet) {
		if (packet.length == 0)
			return 0; // empty packet
		// The TOC's top five bits give config 0-31; the tables below are frame sizes at 48 kHz
		// (480 = 10 ms).
		int config = (packet[0] & 0xFF) >> 3;
		int frame;
		if (config < 12)
			frame = new int[] { 480, 960, 1920, 2880 }[config & 3]; // SILK NB/MB/WB
		else if (config < 16)
			frame = (config & 1) == 0 ? 480 : 960; // Hybrid SWB/FB
		else
			frame = new int[] { 120, 240, 480, 960 }[config & 3]; // CELT
		int code = packet[0] & 3;
		// Code 0 is one frame, codes 1-2 are two, and code 3 takes the low six bits of the second
		// byte; TOC 0xF8 is config 31, code 0, so 960 samples.
		int frames = code == 0 ? 1 : code < 3 ? 2 : packet.length > 1 ? packet[1] & 0x3F : 0;
		return frame * frames;
	}

	@Override public void close() {
		source.close();
	}
}
