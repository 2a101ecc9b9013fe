/*
 * Cuts fed bytes into 188-byte packets, resyncing on the 0x47 sync byte, carrying a partial packet
 * across feeds and tracking each packet's absolute offset. PAT packets give the PMT pid, and PMT
 * sections build TsStreams in byPid and order. Packets on other pids go to their stream, which
 * collects PES bytes and passes finished or overfull units to the sink through TsStream.read.
 * Tables are assembled across packets by Psi and applied right after the packet that completes
 * them, so they affect only the packets that follow. jump and discontinuity reset the streams
 * before bytes from another offset are fed.
 */
package dev.calbevel.armaweave.media.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Push-mode MPEG-TS parser: bytes go in, reassembled PES units come out through {@link Sink}.
 *
 * <p>PAT and PMT are re-read when their version changes.
 */
public final class TsParser {

	public interface Sink {
		void unit(TsUnit unit);

		/** a new or re-described stream */
		default void track(MediaTrack track) {}
	}

	static final int PACKET = 188;
	private static final int PAT = 0;

	/** pid -> current stream for that pid */
	private final TsStream[] byPid = new TsStream[8192];
	/**
	 * The current PMT's streams in table order; configured, flush and jump iterate it.
	 */
	private final List<TsStream> order = new ArrayList<>();
	private final List<Integer> unsupported = new ArrayList<>();
	private final List<Integer> metadata = new ArrayList<>();
	private final List<MediaTrack> unread = new ArrayList<>();
	private final Psi pat = new Psi();
	private final Psi pmt = new Psi();
	private final byte[] carry = new byte[PACKET];
	private int carried;

	/**
	 * -1 until a PAT names a program; a version of -1 forces the next PMT to be read.
	 */
	private int pmtPid = -1;
	private int pmtVersion = -1;
	/** position of the next byte fed, across feeds */
	private long fed;
	/** position where the carried partial packet began */
	private long carryAt;

	private final Sink sink;

	public TsParser(Sink sink) {
		this.sink = sink;
	}

	/** the tracks of the PMT's streams that have one, in PMT order */
	public List<MediaTrack> tracks() {
		List<MediaTrack> out = new ArrayList<>();
		for (TsStream s : order)
			if (s.track() != null) out.add(s.track());
		return out;
	}

	/** a PMT was read and every stream it names has its track */
	public boolean configured() {
		if (order.isEmpty()) return false;
		for (TsStream s : order)
			if (s.track() == null) return false;
		return true;
	}

	/** stream types the PMT names that no reader here reads */
	public List<Integer> unsupported() {
		return List.copyOf(unsupported);
	}

	/** tracks for the streams of {@link #unsupported()} */
	public List<MediaTrack> unread() {
		return List.copyOf(unread);
	}

	/** the PMT's metadata stream pids */
	public List<Integer> metadataPids() {
		return List.copyOf(metadata);
	}

	/** digests bytes; a partial packet at the end is kept until the rest of its 188 bytes arrives */
	public void feed(byte[] data, int off, int len) {
		// Example: fed 1000, off 10 gives base 990, so data[10] lies at offset 1000.
		long base = fed - off;//position of data[0]
		fed += len;
		int p = off;
		int end = off + len;
		if (carried > 0) p = finishCarried(data, p, end);
		while (end - p >= PACKET) {
			//a packet counts only when the next one starts with a sync byte too
			if ((data[p] & 0xff) == 0x47 && (end - p <= PACKET || (data[p + PACKET] & 0xff) == 0x47)) {
				packet(data, p, base + p);
				p += PACKET;
				continue;
			}
			p++;//resync one byte at a time
		}
		while (p < end && (data[p] & 0xff) != 0x47) p++;
		if (p < end) {
			System.arraycopy(data, p, carry, 0, end - p);
			carried = end - p;
			carryAt = base + p;
		}
	}

	/**
	 * Example: 100 bytes carried need 88 more; with fewer fed, all are appended and the whole
	 * buffer is used up.
	 */
	private int finishCarried(byte[] data, int p, int end) {
		int need = PACKET - carried;
		if (end - p < need) {//still short of a full packet: keep carrying
			System.arraycopy(data, p, carry, carried, end - p);
			carried += end - p;
			return end;
		}
		System.arraycopy(data, p, carry, carried, need);
		carried = 0;
		//the carried packet counts only when a sync byte follows it
		if (p + need >= end || (data[p + need] & 0xff) == 0x47) {
			packet(carry, 0, carryAt);
			return p + need;
		}
		// The completed packet is dropped, and scanning resumes right after the carried part, so
		// those bytes are searched for a sync byte again.
		return p;
	}

	/** end of stream: completes every open unit */
	public void flush() {
		carried = 0;
		// Every open unit is emitted before any stream is ended.
		for (TsStream s : order) if (s.open) finish(s);
		for (TsStream s : order) s.end(sink);
	}

	/** forgets every stream's continuity counter */
	void newPiece() {
		// A cc of -1 disables the continuity check for each stream's next packet.
		for (TsStream s : order) s.cc = -1;
	}

	public void discontinuity() {
		carried = 0;
		for (TsStream s : order) s.restart();
	}

	/** continues at another file offset: streams restart and count their timestamps from {@code ticks} */
	public void jump(long ticks, long offset) {
		discontinuity();
		// Offsets given to later packets count from the new file position.
		fed = offset;
		for (TsStream s : order) s.countFrom(ticks);
	}

	private void packet(byte[] b, int o, long at) {
		int b1 = b[o + 1] & 0xff;
		// Byte 1 holds the error flag, the unit start flag and the pid's top five bits; byte 3
		// holds scrambling, adaptation control and the continuity counter.
		if ((b1 & 0x80) != 0) return;//transport error
		int b3 = b[o + 3] & 0xff;
		if (b3 >> 6 != 0) return;//scrambled
		int afc = (b3 >> 4) & 3;
		if ((afc & 1) == 0) return;//no payload
		int pid = ((b1 & 0x1f) << 8) | (b[o + 2] & 0xff);
		int start = o + 4;
		int end = o + PACKET;
		boolean pusi = (b1 & 0x40) != 0;
		boolean jump = false;
		if (afc == 3) {//adaptation field before the payload; its discontinuity flag marks a jump
			start += 1 + (b[o + 4] & 0xff);
			// The flag byte exists only when the adaptation field is not empty.
			jump = (b[o + 4] & 0xff) > 0 && (b[o + 5] & 0x80) != 0;
		}
		// The adaptation field fills the packet, so there is no payload.
		if (start >= end) return;
		if (pid == PAT) {
			pat.add(b, start, end, pusi);
		} else if (pid == pmtPid) {
			pmt.add(b, start, end, pusi);
		} else if (byPid[pid] != null) {
			// The packet's offset is passed only where a unit starts, and -1 elsewhere.
			stream(byPid[pid], b, start, end, pusi ? at : -1, b3 & 0xf, jump);
		}

		if (pat.ready) {
			readPat(pat);
			pat.ready = false;
		}
		if (pmt.ready) {
			readPmt(pmt);
			pmt.ready = false;
		}
	}

	private void stream(TsStream s, byte[] b, int start, int end, long pesAt, int cc, boolean jump) {
		if (s.cc >= 0 && !jump) {
			// Same counter and same payload as the last packet means a repeat.
			if (cc == s.cc && s.repeats(b, start, end)) return;//duplicate packet
			// A skipped counter inside a unit (after 15 the next is 0) drops the partial unit.
			if (cc != ((s.cc + 1) & 15) && pesAt < 0) s.drop();//lost packets inside a unit
		}
		s.cc = cc;
		s.remember(b, start, end);
		if (pesAt >= 0) {
			if (s.open) finish(s);
			s.begin(pesAt);
		}
		if (!s.open) return;
		// Before the buffer would overflow, the bytes so far go out as a part of the unit.
		if (s.full(end - start)) emit(s, false);
		s.append(b, start, end - start);
		//a PES with a declared length ships as soon as its last byte arrives
		if (s.complete()) finish(s);
	}

	private void finish(TsStream s) {
		s.open = false;
		emit(s, true);
	}

	private void emit(TsStream s, boolean last) {
		byte[] b = s.pes;
		int len = s.len;
		boolean headless = s.headless;
		if (last) {
			s.len = 0;
			s.headless = false;
		} else {
			s.parted();
		}
		if (headless) {//continuation without a PES header
			// A later part of an overfull unit has no PES header, so it carries no timestamps.
			s.read(b, 0, len, -1, -1, false, last, sink);
			return;
		}
		// Needs the 00 00 01 start code and the 9-byte fixed header.
		if (len < 9 || b[0] != 0 || b[1] != 0 || b[2] != 1) return;//not a PES
		int flags = b[7] & 0xff;
		// Payload starts after the fixed header plus the header length in byte 8.
		int es = 9 + (b[8] & 0xff);
		int end = s.expected > 0 ? Math.min(len, s.expected) : len;
		if (es > end) return;
		long pts = (flags & 0x80) != 0 && len >= 14 ? timestamp(b, 9) : -1;
		// The dts field needs 19 bytes; without it dts equals pts.
		long dts = (flags & 0x40) != 0 && len >= 19 ? timestamp(b, 14) : pts;
		if (dts >= 0) {
			dts = s.unwrapDts(dts);
			// The dts is unwrapped first and the pts is then placed near it.
			pts = pts >= 0 ? TsStream.near(pts, dts) : dts;
		}
		s.read(b, es, end, pts, dts, true, last, sink);
	}

	/** 33-bit timestamp from a PES header field: 5 bytes with marker bits */
	static long timestamp(byte[] b, int o) {
		// Three bits from byte 0 plus 8, 7, 8 and 7 bits from the next four bytes make 33,
		// skipping the marker bits.
		return (long) ((b[o] >> 1) & 7) << 30
			| (long) (b[o + 1] & 0xff) << 22
			| (long) ((b[o + 2] & 0xff) >> 1) << 15
			| (long) (b[o + 3] & 0xff) << 7
			| (long) ((b[o + 4] & 0xff) >> 1);
	}

	private void readPat(Psi t) {
		byte[] b = t.buf;
		if (b[0] != 0) return;//not a PAT section
		// The 12-bit section length counts from byte 3 and includes the 4-byte CRC, which is
		// excluded here.
		int end = Math.min(t.len, 3 + (((b[1] & 0xf) << 8) | (b[2] & 0xff))) - 4;
		for (int e = 8; e + 4 <= end; e += 4) {
			int program = ((b[e] & 0xff) << 8) | (b[e + 1] & 0xff);
			// Only the first program with a nonzero number is used.
			if (program == 0) continue;//network pid
			int pid = ((b[e + 2] & 0x1f) << 8) | (b[e + 3] & 0xff);
			if (pid != pmtPid) {
				pmtPid = pid;
				pmtVersion = -1;
			}
			return;
		}
	}

	private void readPmt(Psi t) {
		byte[] b = t.buf;
		if (b[0] != 2 || t.len < 12) return;
		// Version is bits 1 to 5 of byte 5.
		int version = (b[5] >> 1) & 31;
		int end = Math.min(t.len, 3 + (((b[1] & 0xf) << 8) | (b[2] & 0xff))) - 4;
		if (version == pmtVersion && !order.isEmpty()) return;//same table again
		pmtVersion = version;
		List<TsStream> next = new ArrayList<>();
		unsupported.clear();
		unread.clear();
		metadata.clear();
		// Stream entries follow the program info, whose 12-bit length is in bytes 10 and 11.
		int p = 12 + (((b[10] & 0xf) << 8) | (b[11] & 0xff));
		while (p + 5 <= end) {
			int type = b[p] & 0xff;
			int pid = ((b[p + 1] & 0x1f) << 8) | (b[p + 2] & 0xff);
			int info = ((b[p + 3] & 0xf) << 8) | (b[p + 4] & 0xff);
			// Clamped so a bad info length cannot run past the section.
			int infoEnd = Math.min(end, p + 5 + info);
			addStream(next, type, pid, b, p + 5, infoEnd);
			p = infoEnd;
		}
		//streams the new table no longer names: finish them and free their pid
		for (TsStream s : order)
			if (!next.contains(s)) {
				retire(s);
				if (byPid[s.pid] == s) byPid[s.pid] = null;
			}
		order.clear();
		order.addAll(next);
	}

	private void addStream(List<TsStream> next, int type, int pid, byte[] b, int from, int to) {
		int kind = TsStream.kind(type, b, from, to);
		if (kind == TsStream.METADATA) {//metadata stream
			metadata.add(pid);
			return;
		}
		if (kind == TsStream.NONE) {
			if (TsUnread.has(type, b, from, to)) {
				unsupported.add(type);
				unread.add(TsUnread.track(type, pid, b, from, to));
			}
			return;
		}
		TsStream s = byPid[pid];
		// A stream of the same kind at the same pid is reused, keeping its state across PMT
		// versions.
		if (s == null || s.kind != kind) {
			TsStream old = s;
			s = new TsStream(pid, kind, TsStream.language(b, from, to));
			if (old != null) {
				//another kind of stream at a used pid: finish the old one and carry its state over
				retire(old);
				s.continueFrom(old);
			}
			byPid[pid] = s;
		}
		next.add(s);
	}

	private void retire(TsStream s) {
		if (s.open) finish(s);
		s.end(sink);
	}

	/** a PSI section collected across packets until its declared length is reached */
	private static final class Psi {
		byte[] buf = new byte[1024];
		int len;
		boolean open;
		boolean ready;

		void add(byte[] b, int start, int end, boolean pusi) {
			if (pusi) {//the section starts after the pointer field
				// A unit start has a pointer field giving the number of bytes to skip before the
				// section.
				int at = start + 1 + (b[start] & 0xff);
				if (at >= end) return;
				start = at;
				len = 0;
				open = true;
			} else if (!open) return;
			if (len + end - start > buf.length)
				buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + end - start));
			System.arraycopy(b, start, buf, len, end - start);
			len += end - start;
			// Ready once the collected bytes reach 3 plus the declared section length.
			if (len >= 3 && len >= 3 + (((buf[1] & 0xf) << 8) | (buf[2] & 0xff))) {
				open = false;
				ready = true;
			}
		}
	}
}
