/*
 * Sends video frames through shared pool slots to a separate process for encoding and turns its
 * CHUNK replies into queued VideoEncoderOutput. encode() picks a slot format code, lends a slot
 * (growing the pool and telling the process when none is free), writes header, HDR data and planes
 * between beginWrite and endWrite stamped with the sequence number, then sends Encode naming that
 * slot. The slot stays in lent until the DECODED reply for that sequence gives it back. chunk()
 * queues the encoded data and derives a decoder config whenever the child reports a new one.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.media.CodecString;
import dev.calbevel.armaweave.media.ColorInfo;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.Failure;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.VideoEncoder;
import dev.calbevel.armaweave.media.VideoEncoderConfig;
import dev.calbevel.armaweave.media.VideoEncoderOutput;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.SlotLayout;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

final class ProcessVideoEncoder extends RemoteEncoder implements VideoEncoder {

	private volatile VideoEncoderConfig config;
	private final ConcurrentLinkedQueue<VideoEncoderOutput> chunks = new ConcurrentLinkedQueue<>();
	//input slots lent to ENCODE requests, by sequence number, given back on the DECODED reply
	private final Map<Long, Integer> lent = new ConcurrentHashMap<>();
	private volatile HostPool pool;

	ProcessVideoEncoder(DecoderProcess process, VideoEncoderConfig config,
		List<String> order, Supplier<DecoderProcess.Switches> list) {
		super(process, config.codec().name(), order, list);
		this.config = config;
	}

	@Override String[] tryOrder(Set<String> excluded) {
		// Config is read once, so every provider is judged against the same config; only providers
		// EncoderRules does not rule out are tried.
		var c = config;
		return process.encoderOrder(codec, order, excluded,
			p -> EncoderRules.video(p, EncoderRules.limits(p), c) != DecoderProvider.Support.NO,
			list.get());
	}

	@Override ByteBuffer setup(int id, String[] order) {
		pool = process.newPool(id);
		var c = config;
		// The codec string must parse; otherwise setup throws NoSuchElementException. A tier of
		// 'H' is sent as true.
		var s = CodecString.parse(c.codecString()).orElseThrow();
		return new Msg.VideoEncodeSetup(id, c.codec().name(), c.codecString(), s.profile(),
			s.level(), s.tier() == 'H', c.bitDepth(), c.width(), c.height(), c.bitrate(),
			c.framerate(), c.latencyMode().ordinal(), c.bitrateMode().ordinal(),
			c.bitstreamFormat() == VideoEncoderConfig.BitstreamFormat.ANNEX_B,
			c.hardware().ordinal(), c.hdrToSdr().ordinal(), order, process.packFiles()).write();
	}

	@Override public void configure(VideoEncoderConfig c) throws MediaException {
		// The new config is stored inside reopen(), so the next setup() sends it.
		reopen( () -> config = c);
	}

	@Override public void encode(VideoFrame frame, boolean keyFrame) {
		// The format is checked before the closed test, so an unsupported frame throws even on a
		// closed or failed encoder.
		var format = slotFormat(frame);
		if (closed || failure != null)
			return;

		var i = room();
		// With no instance from room() the frame is dropped without error.
		if (i == null)
			return;
		// The sequence number stamps the slot write as its generation and keys the lent entry.
		var seq = nextSeq();
		int slot = write(i, frame, format, seq);
		// A negative slot means write() has already ended the encoder.
		if (slot < 0)
			return;
		lent.put(seq, slot);
		request(i, new Msg.Encode(id, seq, slot, seq, keyFrame).write());
	}

	private int slotFormat(VideoFrame f) {
		// RGBA with planes is code 2; NV12 and P010 are code 1; I420 and I010 are code 0; anything
		// else, or a frame without planes, throws.
		if (f.format() == VideoFrame.Format.RGBA && f.planes() != null)
			return 2;

		var k = f.format();
		if ((k != VideoFrame.Format.I420 && k != VideoFrame.Format.NV12
			&& k != VideoFrame.Format.I010 && k != VideoFrame.Format.P010) || f.planes() == null)
			throw new IllegalArgumentException(
				"an encoder takes I420, NV12, I010, P010 or RGBA planes, not " + k);

		return k == VideoFrame.Format.NV12 || k == VideoFrame.Format.P010 ? 1 : 0;
	}

	private int write(DecoderProcess.Instance i, VideoFrame f, int format, long generation) {
		int n = SlotLayout.planeCount(format);
		int h = f.height();
		var strides = f.strides();
		var lengths = new int[n];
		for (int k = 0; k < n; k++)
			lengths[k] = strides[k] * SlotLayout.planeRows(format, k, h);

		int bytes = SlotLayout.slotBytes(lengths);
		var p = pool;
		//with no free slot the pool grows and the process is told about the new slots
		int slot = p.lend(bytes);
		if (slot < 0) {
			// Grows by up to maxRequests() slots and sends the new segment to the process before
			// lending from it.
			var s = p.grow(bytes, maxRequests());
			if (s.count() > 0)
				i.link.send(s.write());
			slot = s.count() > 0 ? p.lend(bytes) : -1;
		}
		// Still no slot after growing ends the encoder with a DECODE failure.
		if (slot < 0) {
			end(Failure.of(Failure.Kind.DECODE, provider,
				"no shared memory for the frames"));
			return -1;
		}

		var seg = p.segment(slot);
		var m = seg.map;
		// Slot index is made relative to the segment's first slot to find its base within that
		// mapping.
		int base = SlotLayout.slotBase(slot - seg.first, seg.slotBytes);
		// The write is bracketed by beginWrite and endWrite with the same generation.
		SlotLayout.beginWrite(m, base, generation);
		//bit depths of 8 or less are written as 8
		var color = color(f);
		SlotLayout.writeHeader(m, base, format, f.bitDepth() > 8 ? f.bitDepth() : 8, f.width(),
			h, f.ptsNanos(), duration(f), color.primaries(), color.transfer(), color.matrix(),
			color.range(), 0, 0);
		SlotLayout.writeHdr(m, base, hdr(f.hdr()));
		var offsets = SlotLayout.writePlaces(m, base, strides, lengths);
		for (int k = 0; k < n; k++) {
			// duplicate() leaves the caller's buffer position and limit untouched; each plane
			// copies from 0 up to its computed length or capacity, whichever is smaller.
			var src = f.planes()[k].duplicate();
			src.limit(Math.min(src.capacity(), lengths[k])).position(0);
			// Plane data starts 256 bytes past the slot base, at the offsets writePlaces returned.
			m.put(base + SlotLayout.SLOT_HEADER + offsets[k], src, 0, src.remaining());
		}
		SlotLayout.endWrite(m, base, generation);
		return slot;
	}

	private static float[] hdr(VideoFrame.HdrMetadata h) {
		return h == null ? null
			: new float[] {
				h.redX(), h.redY(), h.greenX(), h.greenY(), h.blueX(), h.blueY(),
				h.whiteX(), h.whiteY(), h.maxMasteringLuminance(), h.minMasteringLuminance(),
				h.maxCll(), h.maxFall()
			};
	}

	//the frame's own duration, else one frame period at the config framerate, else 0
	private long duration(VideoFrame f) {
		if (f.durationNanos() > 0)
			return f.durationNanos();
		double rate = config.framerate();
		// E.g. 30 fps gives round(1e9 / 30) = 33,333,333 ns; a framerate of zero or less gives 0.
		return rate > 0 ? Math.round(1_000_000_000.0 / rate) : 0;
	}

	static ColorInfo color(VideoFrame f) {
		// Full range maps to 2, anything else to 1; PQ and HLG replace the transfer each colour
		// space would otherwise use, e.g. BT2020 with PQ gives transfer 16 instead of 14.
		int range = f.range() == VideoFrame.Range.FULL ? 2 : 1;
		int transfer = f.transfer() == VideoFrame.Transfer.PQ ? 16
			: f.transfer() == VideoFrame.Transfer.HLG ? 18 : -1;
		return switch (f.colorSpace()) {
			case BT709 -> new ColorInfo(1, transfer < 0 ? 1 : transfer, 1, range, null);
			case BT2020 -> new ColorInfo(9, transfer < 0 ? 14 : transfer, 9, range, null);
			case BT601 -> new ColorInfo(6, transfer < 0 ? 6 : transfer, 6, range, null);
			// Any other colour space falls back to code 2 for primaries, matrix and, without PQ or
			// HLG, transfer.
			default -> new ColorInfo(2, transfer < 0 ? 2 : transfer, 2, range, null);
		};
	}

	@Override public VideoEncoderOutput poll() { return chunks.poll(); }

	@Override void dropOutput() { chunks.clear(); }

	@Override void retire() {
		var p = pool;
		if (p != null)
			p.retire();

		// Lent entries are cleared without giving their slots back; the pool was retired above.
		lent.clear();
	}

	@Override void mapped(Msg.Mapped m) {
		var p = pool;
		if (p != null)
			p.mapped(m.segment());
	}

	//the DECODED reply to an ENCODE gives back the input slot it was lent
	@Override void decoded(Msg.Decoded d) {
		// The input slot goes back to the pool before the base class handles the reply.
		var slot = lent.remove(d.seq());
		var p = pool;
		if (slot != null && p != null)
			p.back(slot);

		super.decoded(d);
	}

	void chunk(Msg.Chunk c) {
		output();
		// output() runs even for chunks that arrive after close or during a reset, which are then
		// dropped.
		if (closed || resetting())
			return;

		var chunk = EncodedChunk.builder().data(c.data()).ptsNanos(c.ptsNanos())
			.durationNanos(c.durationNanos()).key(c.key())
			.encodeNanos(c.encodeNanos()).build();
		//the child's own encode time goes into this encoder's work estimate
		timedWork(c.encodeNanos());
		chunks.add(VideoEncoderOutput.builder().chunk(chunk)
			.decoderConfig(c.newConfig() ? decoderConfig(c) : null).build());
	}

	private VideoDecoderConfig decoderConfig(Msg.Chunk c) {
		var e = config;
		// Codec, codec string, bit depth, hardware and display aspect come from the encoder
		// config; description, coded size and colour come from the chunk.
		return VideoDecoderConfig.builder().codec(e.codec()).codecString(e.codecString())
			.description(c.description()).codedWidth(c.width()).codedHeight(c.height())
			.bitDepth(e.bitDepth())
			.color(new ColorInfo(c.primaries(), c.transfer(), c.matrix(), c.range(), null))
			.hardware(e.hardware()).displayAspectWidth(e.displayWidth())
			.displayAspectHeight(e.displayHeight()).build();
	}
}
