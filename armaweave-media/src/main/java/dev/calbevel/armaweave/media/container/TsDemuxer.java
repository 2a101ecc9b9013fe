/*
 * Opens a transport stream by feeding its head to a TsParser until every stream in the program map
 * has a track, then files each parsed PES unit into a per-track lane that holds its bytes by row
 * and records where parameter sets change. A daemon indexer thread keeps reading chunks under
 * ReadAhead's back pressure, and the parser's sink routes every unit through add. Seeks and track
 * switches set jumpAt, jumpTicks and restart under the object lock, and the indexer takes them up
 * in applyRestart before its next read. A seek close to held data only rewinds the lanes instead.
 */
package dev.calbevel.armaweave.media.container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * MPEG transport stream demuxer. The tracks come from the PAT/PMT at the head of the file. Units are indexed on a
 * background thread, and seeks restart that thread from a position found by {@link TsSeeker}.
 */
public final class TsDemuxer extends Demuxer {

	/** bytes read to recognise a transport stream: three packets' sync bytes */
	public static final int PROBE_BYTES = 565;

	/**
	 * Marker for a lane that skips nothing after a restart; it equals Lane's initial resumeAfter,
	 * so a fresh lane accepts every unit.
	 */
	private static final long NO_DTS = Long.MIN_VALUE;

	/** bytes read from the source at a time */
	private static final int CHUNK = 96256;

	/** cap on the head read while looking for the stream tables */
	private static final int HEAD_LIMIT = 8388608;

	/**
	 * Read by the head read, the indexer and the seeker alike.
	 */
	private final ByteSource source;
	/**
	 * Paces the indexer against playback: its await blocks reads until more data is wanted and
	 * there is room.
	 */
	private final ReadAhead ahead;

	/**
	 * Tracks with their parameter sets, each one in force from sample row {@code from[i]} on. Entries are only
	 * appended, so readers see a consistent snapshot without locking.
	 */
	private record Setups(int[] from, MediaTrack[] track, int n) {
		static final Setups NONE = new Setups(new int[0], new MediaTrack[0], 0);

		/** the track in force at a row, or the fallback before the first entry */
		MediaTrack at(int row, MediaTrack fallback) {
			int lo = 0;
			int hi = n;
			while (lo < hi) {
				// The addition binds before the unsigned shift, so this is (lo + hi) >>> 1, which
				// stays positive even if the sum overflows.
				int mid = lo + hi >>> 1;
				if (from[mid] <= row) lo = mid + 1;
				else hi = mid;
			}
			// lo counts the entries starting at or before row. With from = {0, 50}: row 49 gives
			// lo 1 and track[0], row 50 gives lo 2 and track[1].
			return lo == 0 ? fallback : track[lo - 1];
		}

		/** the most recent entry, or null when there is none */
		MediaTrack last() {
			return n == 0 ? null : track[n - 1];
		}

		/**
		 * Writes past n in the shared arrays when there is room; older snapshots never read that
		 * slot because their n is smaller. When full it copies, doubling with a minimum of 8.
		 */
		Setups with(int row, MediaTrack t) {
			int[] f = from;
			MediaTrack[] k = track;
			if (n == f.length) {
				f = Arrays.copyOf(f, Math.max(8, n * 2));
				k = Arrays.copyOf(k, f.length);
			}
			f[n] = row;
			k[n] = t;
			return new Setups(f, k, n + 1);
		}
	}

	/** per-track demux state */
	private static final class Lane {
		final MediaTrack t;
		final HeldBytes bytes = new HeldBytes();
		volatile Setups setups = Setups.NONE;
		/** the lane was switched on and waits for a restart from a key frame: no units are held meanwhile */
		volatile boolean refill;
		/** after a restart, units up to this dts are already held and are skipped */
		long resumeAfter = Long.MIN_VALUE;

		Lane(MediaTrack t) { this.t = t; }

		/**
		 * Drops the track's rows, the held bytes and every restart flag; clearing refill here is
		 * what lets a switched-on lane take units again after its restart.
		 */
		void clear() {
			t.clear();
			bytes.clear();
			setups = Setups.NONE;
			refill = false;
			resumeAfter = Long.MIN_VALUE;
		}
	}

	/**
	 * Keyed by track id, which locate compares with a pid, so ids are the stream pids.
	 */
	private final Map<Integer, Lane> lanes = new HashMap<>();
	/** units parsed before the lanes exist */
	private final List<TsUnit> early = new ArrayList<>();
	private final TsParser parser;

	/**
	 * Next file offset to read; the head read leaves it where the indexer carries on.
	 */
	private long pos;
	/** span estimated from the file's tail, in nanos (0 when unknown) */
	private long declaredNanos;
	/** lowest timestamp of the units seen while reading the head, in 90 kHz ticks */
	private long origin;
	/** file offset the indexer restarts from */
	private long jumpAt;
	/** timestamp base, in ticks, the parser counts from after the restart */
	private long jumpTicks;
	/** the head bytes read while finding the tracks, handed to the seeker's key frame search */
	private byte[] setup;
	private TsSeeker seeker;
	/** the indexer has stopped: everything it could read is indexed */
	private volatile boolean complete;
	private volatile boolean closed;
	/** an indexer thread is running; changed under {@code this} */
	private volatile boolean running;
	/** the indexer must jump to {@link #jumpAt} before its next read */
	private volatile boolean restart;
	/** the pending restart clears every lane */
	private boolean allLanes;
	/** pts of the restart's landing point */
	private volatile long firstNanos;
	/** earliest time the held bytes can still serve without a restart */
	private volatile long heldFrom;
	private Thread indexer;

	/**
	 * Units that arrive before readSetup creates the lanes are queued, since add would drop them
	 * for lack of a lane.
	 */
	private final TsParser.Sink sink = new TsParser.Sink() {
		@Override
		public void unit(TsUnit u) {
			if (lanes.isEmpty()) early.add(u);
			else add(u);
		}
	};

	private TsDemuxer(ByteSource source, LongSupplier clock) {
		this.source = BufferedSource.of(source);
		ahead = new ReadAhead(clock);
		parser = new TsParser(sink);
	}

	/** a sync byte at the start of the first two packets, and of the third when the head reaches it */
	public static boolean looksLikeTs(byte[] head) {
		int p = TsParser.PACKET;
		// Checks offsets 0, 188 and, when the head holds it, 376; PROBE_BYTES is just long enough
		// to reach the third sync byte.
		return head.length > p && head[0] == 0x47 && head[p] == 0x47
			&& (head.length <= 2 * p || head[2 * p] == 0x47);
	}

	@Override
	public String container() {
		return "mpegts";
	}

	public static TsDemuxer open(ByteSource source, LongSupplier clock) throws IOException {
		return open(source, clock, true);
	}

	public static TsDemuxer open(ByteSource source, LongSupplier clock, boolean index) throws IOException {
		return open(source, clock, index, true);
	}

	/** @param strict reject a file whose PMT names a stream type this reader does not read */
	public static TsDemuxer open(ByteSource source, LongSupplier clock, boolean index, boolean strict)
		throws IOException {
		TsDemuxer d = new TsDemuxer(source, clock);
		// A RuntimeException from table parsing is wrapped by damaged, so callers see a single
		// checked failure type.
		if (!looksLikeTs(d.source.read(0, PROBE_BYTES))) throw new IOException("not an MPEG-TS file");
		try {
			d.readSetup(strict);
		} catch (RuntimeException e) {
			throw damaged(e);
		}
		// startIndexer reads and sets running, which is changed under this.
		if (index) synchronized (d) { d.startIndexer(); }
		return d;
	}

	/** feeds the parser until every stream in the PMT has a track, then creates the lanes */
	private void readSetup(boolean strict) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Stops once the tables are complete, at HEAD_LIMIT, or when a read returns no bytes at
		// end of file.
		for (byte[] c; !parser.configured() && pos < HEAD_LIMIT
			&& (c = source.read(pos, CHUNK)).length > 0; pos += c.length) {
			parser.feed(c, 0, c.length);
			head.write(c, 0, c.length);
		}
		setup = head.toByteArray();
		//the file ended before the tables were complete: finish what was parsed
		if (!parser.configured() && pos >= source.length()) {
			parser.flush();
		}
		// Strict mode rejects any unread stream type; otherwise the file fails only when nothing
		// readable remains.
		if (strict && !parser.unsupported().isEmpty())
			throw new IOException("MPEG-TS stream type " + parser.unsupported().get(0) + " is not read here");
		var found = parser.tracks();
		if (found.isEmpty() && !parser.unsupported().isEmpty())
			throw new IOException("MPEG-TS stream type " + parser.unsupported().get(0) + " is not read here");
		if (found.isEmpty()) throw new IOException("no stream this reader reads in the MPEG-TS file");
		//units parsed during the head read set the origin and become the streams' first samples
		boolean seen = !early.isEmpty();
		origin = seen ? Long.MAX_VALUE : 0;
		// Takes the lowest pts or dts of any early unit: units with pts 1000/dts 900 and pts 1200
		// give origin 900.
		for (TsUnit u : early) origin = Math.min(origin, Math.min(u.ptsUnits(), u.dtsUnits()));
		seeker = new TsSeeker(source, origin);
		for (MediaTrack t : found) {
			t.editStartUnits = seen ? origin : 0;
			lanes.put(t.id, new Lane(t));
			// The lane is created before the early units are filed, because add drops units whose
			// track has no lane.
			addTrack(t);
		}
		for (TsUnit u : early) add(u);
		early.clear();
		//streams the PMT lists that no reader here reads: listed as tracks, never fed
		for (MediaTrack t : parser.unread()) addTrack(t);
		// The tail is only measured when the head yielded units, since there is no origin to
		// measure from otherwise.
		long span = seen ? tailSpan() : 0;
		declaredNanos = Nanos.of(span, 90000L);
		for (MediaTrack t : found) t.durationUnits = span;
	}

	/** span from the origin to the last pts near the end of the file; 0 when unknown or not below 2^32 ticks */
	private long tailSpan() {
		TsSeeker.Start last = seeker.last(pid -> lanes.containsKey(pid));
		long span = last == null ? 0 : seeker.rel(last.pts());
		// Spans of zero, below zero, or 2^32 ticks and above are reported as unknown.
		return span > 0 && span < 4294967296L ? span : 0;
	}

	/** files a parsed unit into its lane; units for lanes that are off or waiting for a refill are dropped */
	private void add(TsUnit u) {
		Lane l = lanes.get(u.track().id);
		// A unit of another kind at the same pid, after the PMT redefined the stream, does not
		// belong to this lane.
		if (l == null || u.track().kind() != l.t.kind()) return;
		if (l.refill || !plays(l.t)) return;
		if (l.resumeAfter != NO_DTS) {
			// After a restart the re-read overlaps held rows; the first unit past the last held
			// dts ends the skipping.
			if (u.dtsUnits() <= l.resumeAfter) return;//already held before the restart
			l.resumeAfter = NO_DTS;
		}
		int n = l.t.count;
		Setups known = l.setups;
		// A unit carrying a different track object starts a new setups entry at the row it will
		// occupy, so format gives later rows the new parameters.
		if (known.last() != u.track()) l.setups = known.with(n, u.track());
		l.bytes.put(n, u.data());
		long cts = u.ptsUnits() - u.dtsUnits();
		// Offset 0 because the bytes live in HeldBytes by row rather than being read back from the
		// file; cts = pts − dts.
		l.t.append(0, u.data().length, u.dtsUnits(), Nanos.toInt(cts), u.key(), u.durationUnits());
	}

	private void startIndexer() {
		// Wakes an indexer blocked in await so it sees a new restart or close.
		ahead.wake();
		// Only one indexer runs at a time; the caller holds this, so running cannot change between
		// this check and the start.
		if (running || closed) return;
		running = true;
		complete = false;
		indexer = new Thread(this::run, "aw-media-ts-index");
		indexer.setDaemon(true);
		indexer.start();
	}

	private void run() {
		try {
			for (;;) {
				try {
					indexLoop();
				} catch (RuntimeException ignored) {
					//a failed read or parse ends this pass; a pending restart still gets its pass
				}
				boolean done;
				synchronized (this) {
					// Decided under the same lock seek and chosen use to set restart: a restart
					// set after this check finds running false and starts a new thread.
					done = !restart || closed;
					if (done) {
						running = false;
						complete = true;
					}
				}
				grew();
				if (done) break;
			}
		} catch (Throwable e) {
			indexerStopped(e);
			synchronized (this) {
				running = false;
				complete = true;
			}
			grew();
		}
	}

	/** reads and parses under back pressure until the file ends, a restart is asked for, or the demuxer closes */
	private void indexLoop() {
		if (restart) applyRestart();
		while (!closed && !restart) {
			// await returns false when closed or a restart is requested, ending the pass so run
			// can take the restart.
			if (!ahead.await(this::indexedNanos, this::held, this::room, () -> closed || restart)) return;
			byte[] c = source.read(pos, CHUNK);
			if (c.length == 0) {
				// An empty read means the end of the file.
				parser.flush();//end of file: emit the units still being assembled
				return;
			}
			parser.feed(c, 0, c.length);
			pos += c.length;
			grew();
		}
	}

	/**
	 * Takes the pending jump: a playing lane keeps its rows and skips the units it already holds, every other lane
	 * is cleared. Runs on the indexer thread.
	 */
	private void applyRestart() {
		boolean all;
		long at;
		long ticks;
		synchronized (this) {
			// Cleared inside the lock while the jump is copied, so a later seek can set a fresh
			// restart that the next pass will see.
			restart = false;
			all = allLanes;
			at = jumpAt;
			ticks = jumpTicks;
		}
		for (Lane l : lanes.values()) {
			int n = l.t.count;
			if (all || l.refill || !plays(l.t)) {
				l.clear();
				continue;
			}
			// A playing lane keeps its rows; units up to its last dts will be skipped when the
			// re-read reaches them again.
			l.resumeAfter = n == 0 ? NO_DTS : l.t.dtsAt(n - 1);
		}
		// The parser restarts its streams and counts from ticks and from file offset at, matching
		// the new pos.
		parser.jump(ticks, at);
		pos = at;
	}

	/** releases what playing lanes no longer need, clears lanes that stopped, then updates {@link #heldFrom} */
	private synchronized void release() {
		for (Lane l : lanes.values()) {
			if (plays(l.t)) l.bytes.release(l.t);
			else if (l.t.count > 0) l.clear();
		}
		markHeld();
	}

	/** {@link #heldFrom}: the latest first-held pts over the lanes that released bytes, never below the landing */
	private void markHeld() {
		// A lane that released every row yields Long.MAX_VALUE, so heldFrom then rules out any
		// fast-path seek into it.
		long from = 0;
		for (Lane l : lanes.values()) {
			int r = l.bytes.released();
			if (r <= 0) continue;
			from = Math.max(from, r < l.t.count ? l.t.ptsNanos(r) : Long.MAX_VALUE);
		}
		// Example: one lane released 10 rows and row 10 is at 4 s, another released none and is
		// skipped; heldFrom is 4 s, unless the landing point is later.
		heldFrom = Math.max(firstNanos, from);
	}

	/** bytes held in memory: the unplayed rows plus every lane's held samples */
	private long held() {
		// Releases first, so the figure ReadAhead weighs counts only bytes still needed.
		release();
		long n = unplayedRowBytes();
		for (Lane l : lanes.values()) n += l.bytes.bytes();
		return n;
	}

	@Override
	public long durationNanos() {
		long last = 0;
		for (MediaTrack t : tracks) {
			int n = t.count;
			if (n > 0) last = Math.max(last, t.lastPtsNanos() + t.durationNanos(n - 1));
		}
		//the indexed end is only final once indexing is complete; until then the declared span is preferred
		return complete && last > 0 ? last : declaredNanos > 0 ? declaredNanos : last;
	}

	@Override
	public byte[] sample(MediaTrack t, int i) {
		return lanes.get(t.id).bytes.get(i);
	}

	@Override
	public MediaTrack format(MediaTrack t, int i) {
		Lane l = lanes.get(t.id);
		// Tracks without a lane, such as unread streams, and rows before the first setups entry
		// fall back to the track itself.
		return l == null ? t : l.setups.at(i, t);
	}

	@Override
	public boolean complete() {
		return complete;
	}

	@Override
	public long indexedNanos() {
		if (restart) return 0;//nothing at the new position is indexed yet
		if (complete) return Long.MAX_VALUE;
		long m = Long.MAX_VALUE;
		// The slowest pacing track bounds what is indexed; 0 when no track paces or none has rows.
		for (MediaTrack t : tracks) if (paces(t)) m = Math.min(m, t.lastPtsNanos());
		return m == Long.MAX_VALUE ? 0 : m;
	}

	@Override
	public void want(long nanos) {
		ahead.want(nanos);
	}

	@Override
	public void pace(boolean playing) {
		ahead.pace(playing);
	}

	@Override
	protected void took(MediaTrack t) {
		// While the indexer runs, ReadAhead passes the taken bytes on to it.
		if (running) {
			ahead.took(t);
			return;
		}
		//no indexer to release the taken bytes: release them here
		synchronized (this) {
			Lane l = lanes.get(t.id);
			// running is checked again under the lock, since an indexer may have started after the
			// first check.
			if (!running && l != null && l.bytes.release(t)) markHeld();
		}
	}

	@Override
	protected void chosen(MediaTrack off, MediaTrack on, long atNanos) {
		Lane l = on == null ? null : lanes.get(on.id);
		// Only a lane holding this very track object is refilled.
		boolean refill = l != null && l.t == on;
		//looked up outside the lock: the seeker reads the file
		TsSeeker.Start key = refill ? locate(atNanos, on) : null;
		synchronized (this) {
			if (!running) release();
			if (!refill) return;
			// From here add drops the lane's units until applyRestart clears the lane and resets
			// refill.
			l.refill = true;
			if (restart && allLanes) return;//a pending full restart refills every lane anyway
			long offset = key == null ? 0 : key.offset();
			// Example: a pending jump at offset 800000 and a key frame at 1000000: the pending
			// pass already reaches the key frame, so only the indexer is made sure to run.
			if (restart && offset >= jumpAt) {//the pending restart already starts at or before the key frame
				startIndexer();
				return;
			}
			jumpAt = offset;
			// The parser counts timestamps from origin plus the key's time relative to origin, or
			// from origin itself when no position was found and reading starts at offset 0.
			jumpTicks = key == null ? origin : origin + seeker.rel(key.time());
			// The landing pts, clamped at 0 and converted from 90 kHz ticks.
			firstNanos = key == null ? 0 : Nanos.of(Math.max(0, seeker.rel(key.pts())), 90000L);
			heldFrom = firstNanos;
			// A partial restart: playing lanes keep their rows and skip what they hold.
			allLanes = false;
			restart = true;
			startIndexer();
		}
	}

	@Override
	public long seek(long nanos) {
		//the target lies in held data, or close ahead of the index: rewind the lanes instead of re-reading
		synchronized (this) {
			// The target must not be earlier than the oldest held pts, and either indexing is done
			// or the target lies within 30 s past the indexed end.
			if (nanos >= heldFrom && (complete || nanos <= indexedNanos() + 30_000_000_000L)) {
				for (Lane l : lanes.values())
					if (plays(l.t)) l.bytes.rewind(l.t, nanos);
				want(nanos);
				// Returns where held data starts, not the target.
				return heldFrom;
			}
		}
		//otherwise restart the indexer from the position the seeker finds, clearing every lane
		TsSeeker.Start key = locate(nanos, reference());
		synchronized (this) {
			jumpAt = key == null ? 0 : key.offset();
			jumpTicks = key == null ? origin : origin + seeker.rel(key.time());
			firstNanos = key == null ? 0 : Nanos.of(Math.max(0, seeker.rel(key.pts())), 90000L);
			heldFrom = firstNanos;
			want(nanos);
			allLanes = true;
			restart = true;
			startIndexer();
		}
		// The landing pts, which lies before the target when video moves back to a key frame.
		return firstNanos;
	}

	/** the track seeks aim at: a pacing video lane, else a pacing lane, else the default video or audio track */
	private MediaTrack reference() {
		MediaTrack sound = null;
		for (Lane l : lanes.values()) {
			if (!paces(l.t)) continue;
			if (l.t.isVideo()) return l.t;
			sound = l.t;
		}
		// Falls back to the base class's default video, then its default audio track.
		return sound != null ? sound : video != null ? video : audio;
	}

	/** the seeker's position for a time on the track's pid; for video, moved back to a key frame */
	private TsSeeker.Start locate(long nanos, MediaTrack ref) {
		// Example: 2 s = 2e9 nanos times 9e-05 gives 180000 ticks.
		long target = (long) (nanos * 9e-05);//nanos to 90 kHz ticks
		TsSeeker.Start found = seeker.find(target, pid -> pid == ref.id);
		// The head bytes read at setup go to the key frame search.
		return found != null && ref.isVideo() ? seeker.keyframeBefore(found, target, ref.id, setup) : found;
	}

	@Override
	public void close() {
		closed = true;
		// Wakes an indexer in await so it sees closed; run then marks indexing complete.
		ahead.wake();
	}
}
