/*
 * Demultiplexes an HLS stream. HlsDemuxer wraps an HlsStream and drives two daemon reader threads:
 * a media reader for the picture and sound lanes, and a text reader for the subtitle lanes. Each
 * reader picks a Job under the demuxer's monitor (a reload, a first playlist, a variant switch or
 * a piece), runs the fetch off the monitor, then commits under the monitor only if the job is not
 * stale by the lane's move count and the reader's generation. Public calls such as seek, want,
 * pace, pinVariant and loadText change that shared state under the monitor and wake the readers so
 * they pick again. open reads every media lane's first piece on the calling thread before it
 * starts the media reader.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.embed.Cancellation;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.media.container.Demuxer;
import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.webvtt.Cue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * The {@code Demuxer} for an HLS stream.
 *
 * @see HlsStream
 */
public final class HlsDemuxer extends Demuxer {

  /** The shortest timed wait of a parked reader. */
  private static final long MIN_WAIT_MS = 50L;

  /** How far ahead of the playback clock the intake runs. */
  private static final long AHEAD_NANOS = 30_000_000_000L;
  /**
   * Owns the lanes, the variant ladder and the fetcher; it is closed by close(), or by open when
   * construction fails.
   */
  private final HlsStream stream;
  /**
   * The playback clock. Readers read it once per step to size the horizon, and the text reader
   * reads it when trimming cues.
   */
  private final LongSupplier clock;
  /**
   * Sample tables and held piece bytes for the media lanes; commit appends to them, and commit
   * evicts from them after every piece.
   */
  private final HlsTables tables;
  /// The subtitle renditions (their lanes and cue tables).
  private final HlsTexts texts;
  /**
   * Started by begin once the first pieces are committed; the text reader is started by turnOn the
   * first time a subtitle rendition is switched on.
   */
  private final MediaReader media;
  private final TextReader text;

  /** The pace: 0 unpaced, 1 paused, 2 playing. */
  private int pacing;
  /**
   * Bumped on every bindAudio call, including a bind to no rendition, and on a same-URI rendition
   * swap in followGroup.
   */
  private int renditionChanges;
  /**
   * Bumped by every wakeAll. A parked reader snapshots it, so a wait that ends with the count
   * unchanged is known to have timed out.
   */
  private int wakes;
  /**
   * Bumped by seek. loadText compares it across its unlocked clock read to detect a seek that
   * happened in between.
   */
  private volatile int seeks;
  /**
   * Set by close, or by an interrupt of a parked reader. Every reader step checks it, and off()
   * treats every job as dead once it is set.
   */
  private volatile boolean closed;
  /**
   * The position the player asks for, set by want and seek. The horizon is measured from it, and a
   * raced loadText uses it as the position.
   */
  private volatile long wanted;
  /**
   * Where held samples begin after open or a jump. seek returns it when it jumps.
   */
  private volatile long firstNanos;

  /**
   * wanted and firstNanos both start at the resolved start. Neither reader thread runs yet,
   * because their start calls come later.
   */
  private HlsDemuxer(HlsStream stream, LongSupplier clock, long start, long videoBudget, long audioBudget) {
    this.stream = stream;
    this.tables = new HlsTables(videoBudget, audioBudget);
    this.texts = stream.texts;
    this.clock = clock;
    this.firstNanos = start;
    this.wanted = start;
    this.media = new MediaReader();
    this.text = new TextReader();
  }

  /**
   * Whether {@code head} looks like the start of an HLS playlist.
   *
   * @param head the response's first bytes
   * @return {@code true} when they open like a playlist
   */
  public static boolean isPlaylist(byte[] head) {
    return HlsPlaylists.looksLikePlaylist(head);
  }

  /**
   * Open a stream ready to plan and fetch.
   *
   * @param loader the request pipeline
   * @param request what the caller wants
   * @param options the stream's options
   * @param decodes the codecs the caller can decode (the variant gate)
   * @param clock the playback clock, in nanoseconds
   * @return the open stream
   * @throws java.io.IOException on a refusal or a page that is not a playlist
   */
  public static HlsDemuxer open(ResourceLoader loader, ResourceRequest request, HlsOptions options, Predicate<String> decodes,
    LongSupplier clock) throws IOException {
    // A null body makes HlsStream.open fetch the first playlist itself.
    return open(loader, request, null, null, options, decodes, clock);
  }

  /**
   * Open a stream from an already read first playlist body instead of fetching it again. {@code playlistUrl} is where
   * it came from ({@code null}: the request's URL), so its relative references resolve.
   *
   * @param loader the request pipeline
   * @param request what the caller wants
   * @param playlist the playlist's bytes
   * @param playlistUrl the resource the body came from
   * @param options the stream's options
   * @param decodes the codecs the caller can decode
   * @param clock the playback clock, in nanoseconds
   * @return the open stream
   * @throws java.io.IOException on a refusal or a body that is not a playlist
   */
  public static HlsDemuxer open(ResourceLoader loader, ResourceRequest request, byte[] playlist, String playlistUrl,
    HlsOptions options, Predicate<String> decodes, LongSupplier clock) throws IOException {
    // Long.MIN_VALUE leaves the choice of the start position to HlsStream.startNanos.
    return open(loader, request, playlist, playlistUrl, options, decodes, clock, Long.MIN_VALUE);
  }

  /**
   * Open a stream starting at {@code startNanos} ({@link Long#MIN_VALUE} leaves the start to the stream).
   *
   * @param loader the request pipeline
   * @param request what the caller wants
   * @param playlist the playlist's bytes, or {@code null}
   * @param playlistUrl where the body came from
   * @param options the stream's options
   * @param decodes the codecs the caller can decode
   * @param clock the playback clock, in nanoseconds
   * @param startNanos the caller's own start, or {@link Long#MIN_VALUE}
   * @return the open stream
   * @throws java.io.IOException on a refusal or a page that is not a playlist
   */
  public static HlsDemuxer open(ResourceLoader loader, ResourceRequest request,
    byte[] playlist, String playlistUrl,
    HlsOptions options, Predicate<String> decodes,
    LongSupplier clock, long startNanos) throws IOException {
    // Supplies the default video and audio budgets for HlsTables. The package-private overload
    // below accepts other budgets.
    return open(loader, request, playlist, playlistUrl, options, decodes, clock, startNanos,
        157286400L, 12582912L);
  }

  static HlsDemuxer open(ResourceLoader loader, ResourceRequest request,
    byte[] playlist, String playlistUrl,
    HlsOptions options, Predicate<String> decodes,
    LongSupplier clock, long startNanos,
    long videoBudget, long audioBudget) throws IOException {
    // A supplied body is decoded and tagged with its source URL, or with the request's URL, so
    // that relative references inside it resolve. Null leaves the first fetch to the stream.
    HlsFetcher.Text first = playlist == null ? null : new HlsFetcher.Text(HlsFetcher.decode(playlist), playlistUrl == null ? request.url() : playlistUrl);
    HlsStream stream = HlsStream.open(loader, request, first, options, decodes);
    // The stream owns the fetcher and its resources until a demuxer is returned. Any failure in
    // the constructor or in begin closes the stream before the exception is rethrown.
    try {
      HlsDemuxer d = new HlsDemuxer(stream, clock, stream.startNanos(startNanos), videoBudget, audioBudget);
      d.begin();
      return d;
    } catch (IOException | RuntimeException e) {
      stream.close();
      throw e;
    }
  }

  /**
   * Runs on the opening thread. All jobs are snapshotted first, then each piece is read and
   * committed, so open returns only once tracks exist or it throws.
   */
  private void begin() throws IOException {
    List<Job> jobs = new ArrayList<>();
    for (HlsLane lane : stream.lanes()) {
      // The lane must be placed before next(), so that next() returns the piece covering
      // firstNanos and not whatever the lane held before.
      placeAt(lane, firstNanos);
      Piece p = lane.next();
      if (p == null) {
        throw new IOException("the playlist lists no piece");
      }
      // The first piece of each lane is read as a discontinuity because nothing precedes it.
      jobs.add(media.job(Kind.PIECE, lane, p, true, false));
    }
    for (Job j : jobs) {
      // A gap piece is not fetched. Committing a null read only moves the lane past it.
      HlsStream.Read r = j.piece().gap ? null
        : stream.read(j.lane(), j.piece(), true, false, j.piece().start, j.token());
      synchronized (this) {
        // commit appends the rows under the monitor and registers new tracks through addTrack,
        // which is how tracks gets filled. firstNanos stands in as the eviction clock.
        commit(j, r, firstNanos);
        if (r != null && j.lane().main) {
          // The main lane's first read is a bandwidth measurement. A variant that stream.measured
          // returns here becomes the media reader's first job, a VARIANT switch.
          pendingVariant = stream.measured(r, j.piece());
        }
      }
    }
    if (tracks.isEmpty()) {
      throw new IOException("the stream's first piece has no picture or sound track");
    }
    // Closing the fetcher wakes any parked reader, so its next step sees fetcher.closed() and
    // ends.
    stream.fetcher.onClose(this::wake);
    synchronized (this) {
      media.start();
    }
  }

  /** The master's variant ladder (empty when the open was a media playlist). */
  public List<HlsVariant> variants() {
    return stream.master == null ? List.of() : stream.master.variants;
  }

  /** The master's renditions (empty without a master). */
  public List<HlsRendition> renditions() {
    return stream.master == null ? List.of() : stream.master.renditions;
  }

  /** The selected audio group's renditions (empty when the asset has none). */
  public synchronized List<HlsRendition> audioRenditions() {
    return stream.group();
  }

  /** The current variant, or {@code null} without a ladder. */
  public synchronized HlsVariant variant() {
    // stream.level is a position in the ladder, not a variant's own index.
    return stream.ladder.isEmpty() ? null : stream.ladder.get(stream.level);
  }

  /** The current audio rendition, or {@code null}. */
  public synchronized HlsRendition audioRendition() {
    return stream.rendition;
  }

  /** How many times the audio rendition changed. */
  public synchronized int renditionChanges() {
    return renditionChanges;
  }

  /**
   * Pin the variant whose index is {@code index}, switching to it.
   *
   * @param index the variant's index, or a negative number to release the pin
   * @return whether a ladder variant carries {@code index} (always {@code true} for a release)
   */
  public boolean pinVariant(int index) {
    // A negative index clears the pin without switching, and the loop is skipped because found
    // starts true. A match stores the ladder position, not the variant index: for a ladder whose
    // indexes are 3, 5 and 7, pinVariant(5) sets pin to 1 and aims there.
    boolean found = index < 0;
    synchronized (this) {
      if (found) {
        stream.pin = -1;
      }
      for (int i = 0; i < stream.ladder.size() && !found; i++) {
        if (stream.ladder.get(i).index() == index) {
          stream.pin = i;
          aim(i);
          wakeAll();
          found = true;
        }
      }
    }
    return found;
  }

  /**
   * Cap the variant to the presentation size; unless a variant is pinned, a current or pending variant above the cap
   * steps down now.
   *
   * @param width the presentation width in pixels
   * @param height the presentation height in pixels
   */
  public void capToSize(int width, int height) {
    synchronized (this) {
      // Negative sizes are clamped to zero.
      stream.capWidth = Math.max(0, width);
      stream.capHeight = Math.max(0, height);
      // The test uses the position the stream is heading to: the pending variant if there is one,
      // otherwise the current level.
      int goal = pendingVariant != null ? stream.ladder.indexOf(pendingVariant) : stream.level;
      // A pinned variant is left alone here. Only a goal whose ladder position exceeds cap() is
      // redirected to cap().
      if (stream.pin < 0 && goal > stream.cap()) {
        aim(stream.cap());
        wakeAll();
      }
    }
  }

  /** Aims at a variant: a new target cancels a variant load still in flight. */
  private void aim(int index) {
    // Aiming at the current level passes null, which clears any pending switch.
    HlsVariant before = pendingVariant;
    switchTo(index != stream.level ? stream.ladder.get(index) : null, false);
    // Only a change of target renews the calls, which cancels a VARIANT fetch in flight with
    // Cancelled. switchVariant still rechecks pendingVariant after its load returns.
    if (before != pendingVariant && loading(Kind.VARIANT)) {
      media.calls.renew();
    }
  }

  /**
   * Switch to the audio rendition {@code r}.
   *
   * @param r the rendition taking over, valid only within {@link #audioRenditions}
   * @param atNanos where the new rendition's lane is placed
   * @return {@code true} when switched (or already current), {@code false} for a rendition outside the selected group
   */
  public boolean audioRendition(HlsRendition r, long atNanos) {
    synchronized (this) {
      // Rejects null and any rendition outside the selected group, so bindAudio only ever sees
      // renditions that belong to the group.
      if (r == null || !stream.group().contains(r)) {
        return false;
      }
      if (r.equals(stream.rendition)) {
        return true;
      }
      // drop what the sound tracks hold; the new rendition's samples append from here
      for (HlsTrack t : tables.tracks) {
        if (!t.video) {
          tables.cut(t, Long.MIN_VALUE);
        }
      }
      // bindAudio reports whether a reader was busy fetching for a lane it moved. Renewing the
      // calls cancels that fetch, so the old rendition's bytes are never appended.
      if (bindAudio(r, atNanos)) {
        media.calls.renew();
      }
      wakeAll();
      return true;
    }
  }

  /** The stream's subtitle renditions. */
  public List<HlsRendition> textRenditions() {
    // Builds a new list on each call, in the order of texts.all.
    List<HlsRendition> out = new ArrayList<>();
    for (HlsText t : texts.all) {
      out.add(t.rendition);
    }
    return out;
  }

  /**
   * The cues gathered for a subtitle rendition.
   *
   * @param r the rendition, valid only within {@link #textRenditions}
   * @return that rendition's cues, or an empty list when not among this stream's
   */
  public List<Cue> cues(HlsRendition r) {
    // texts.of returns null for a rendition that is not among this stream's, and that case yields
    // an empty list.
    HlsText t = texts.of(r);
    return t == null ? List.of() : t.cues;
  }

  /**
   * Load (or drop) one subtitle rendition.
   *
   * @param r the rendition, valid only within {@link #textRenditions}
   * @param on {@code true} to fetch its pieces, {@code false} to stop them
   * @return whether the rendition is among this stream's
   */
  public boolean loadText(HlsRendition r, boolean on) {
    HlsText t = texts.of(r);
    if (t == null) {
      return false;
    }
    // the clock is read before locking; a seek in between makes its target the position
    int seen = seeks;
    long playing = clock.getAsLong();
    synchronized (this) {
      HlsLane lane = t.lane;
      // a failed rendition is re-armed even when already on
      boolean retry = on && t.failure() != null;
      // The rendition is already in the requested state and there is no failure to re-arm, so
      // nothing changes and the call still reports success.
      if (lane.wanted == on && !retry) {
        return true;
      }
      if (seeks != seen) {
        playing = wanted;
      }
      if (on) {
        turnOn(t, retry, playing);
      } else {
        turnOff(t);
      }
      wakeAll();
    }
    return true;
  }

  /**
   * A retry clears the lane's playlist failure, so its playlist reloads at once, and it always
   * clears the piece failure.
   */
  private void turnOn(HlsText t, boolean retry, long position) {
    HlsLane lane = t.lane;
    if (retry) {
      if (lane.failure != null) {
        retryNow(lane);
      }
      t.pieceFailure = null;
    }
    // Only a newly wanted lane or a retried one is placed. A lane that is already on keeps its
    // position.
    boolean placed = retry || !lane.wanted;
    lane.wanted = true;
    // Because && binds tighter than ||, followText runs only when placed is true. The calls are
    // renewed if placing called off a running job, or if a retry finds a job in flight on the
    // lane.
    if (placed && followText(t, position) || retry && text.runs(lane)) {
      text.calls.renew();
    }
    // The no-op guard in start keeps a call for a second rendition from spawning another thread.
    text.start();
  }

  /**
   * The lane keeps its position and its cues. A job in flight on it is cancelled, and off() makes
   * any result that still arrives be dropped.
   */
  private void turnOff(HlsText t) {
    t.lane.wanted = false;
    if (text.runs(t.lane)) {
      text.calls.renew();
    }
  }

  /**
   * The rendition's failure; {@code null} while fine.
   *
   * @param r the rendition, valid only within {@link #textRenditions}
   * @return the failure, or {@code null}
   */
  public String textFailure(HlsRendition r) {
    HlsText t = texts.of(r);
    return t == null ? null : t.failure();
  }

  /**
   * Adds listeners for changed cues and for a rendition's failure starting or healing. Either may be {@code null}.
   *
   * @param cues fired after the cues change
   * @param state fired after a rendition's failure starts or heals
   */
  public void addTextListener(Runnable cues, Runnable state) {
    if (cues != null) {
      texts.cuesListeners.add(cues);
    }
    if (state != null) {
      texts.stateListeners.add(state);
    }
  }

  /**
   * Counts of what is held.
   *
   * @return the held pieces, mp4 readers, epochs and origins
   */
  synchronized int[] kept() {
    // The order is: held pieces, mp4 readers summed over the media lanes, epochs summed over the
    // media lanes, then origins. Subtitle lanes are not counted.
    int readers = 0;
    int epochs = 0;
    for (HlsLane lane : stream.lanes()) {
      readers += lane.mp4.size();
      epochs += lane.epochs.size();
    }
    return new int[] { tables.heldPieces(), readers, epochs, tables.origins() };
  }

  /**
   * Whether both readers are parked with no wake since.
   *
   * @return whether both readers are idle
   */
  synchronized boolean idle() {
    // The check holds only when neither reader has been woken since it parked; a reader that was
    // never started counts as idle.
    return media.idle() && text.idle();
  }

  /** The text reader's timed waits that ran out with no wake. */
  synchronized int textTimedWakes() {
    return text.timedWakes;
  }

  @Override
  public String container() {
    return "hls";
  }

  @Override
  public long durationNanos() {
    // A live stream reports Long.MAX_VALUE. Otherwise the duration is the end of the main
    // playlist's last piece, or 0 when nothing is listed.
    if (live()) {
      return Long.MAX_VALUE;
    }
    Piece last = stream.main.playlist.last();
    return last == null ? 0L : last.end();
  }

  @Override
  public boolean live() {
    // Liveness is taken only from the main lane's playlist.
    return !stream.main.playlist.ended;
  }

  @Override
  public long startNanos() {
    return stream.startNanos(Long.MIN_VALUE);
  }

  @Override
  public long seekableStartNanos() {
    // The seekable window is the main playlist's listed span: from its first piece's start to its
    // last piece's end, or 0 for an empty listing.
    List<Piece> pieces = stream.main.playlist.pieces;
    return pieces.isEmpty() ? 0L : pieces.get(0).start;
  }

  @Override
  public long seekableEndNanos() {
    Piece last = stream.main.playlist.last();
    return last == null ? 0L : last.end();
  }

  /** Where a live stream resumed after a gap in its listing, or {@link Long#MIN_VALUE} before any. */
  private volatile long resumed = Long.MIN_VALUE;
  /**
   * Written by a reader thread that ends on an error it could not handle, or when the fetcher is
   * found closed. close() keeps an error after a close from being recorded.
   */
  private volatile String failure;
  /**
   * The variant to switch to, or {@code null}.
   */
  private HlsVariant pendingVariant;
  /**
   * Whether the pending switch follows a failure.
   */
  private boolean failover;
  /**
   * The audio rendition whose playlist is still loading, or {@code null}.
   */
  private volatile HlsRendition pendingRendition;

  @Override
  public long liveResumedNanos() {
    return resumed;
  }

  @Override
  public String failure() {
    return failure;
  }

  @Override
  public boolean complete() {
    // Subtitle lanes do not count. An audio rendition whose first playlist is still loading keeps
    // the stream incomplete.
    for (HlsLane lane : stream.lanes()) {
      if (!lane.finished()) {
        return false;
      }
    }
    return pendingRendition == null;
  }

  @Override
  public long indexedNanos() {
    // Otherwise the slowest unfinished lane bounds the result: with video indexed to 40 s and
    // audio to 36 s, it returns 36 s.
    if (complete()) {
      return Long.MAX_VALUE;
    }
    long m = Long.MAX_VALUE;
    for (HlsLane lane : stream.lanes()) {
      if (!lane.finished()) {
        m = Math.min(m, lane.indexedEnd);
      }
    }
    return m;
  }

  @Override
  public void want(long nanos) {
    // The volatile write comes before the wake, so a woken reader recomputes its horizon from the
    // new position.
    wanted = nanos;
    wake();
  }

  @Override
  public synchronized void pace(boolean on) {
    // pacing is 0 only before the first call. In that state pick schedules no live reloads and
    // park waits only for missing playlists. Paused (1) makes the horizon max(now + 1, wanted);
    // playing (2) extends it 30 s past max(now, wanted).
    pacing = on ? 2 : 1;
    wakeAll();
  }

  @Override
  public byte[] sample(MediaTrack t, int i) {
    // An offset packs a ref id in its high 32 bits and a byte position in its low 32 bits, which
    // the int cast keeps. For example, (7L << 32) | 1024 with size 200 copies bytes 1024 to 1223
    // of ref 7's store. A negative offset, a missing ref or store, or an out-of-range slice yields
    // an empty array.
    long o = t.offsetAt(i);
    int size = t.sizeAt(i);
    int at = (int) o;
    HlsTables.Ref r = o < 0 ? null : ref((int) (o >>> 32));
    byte[] bytes = r == null ? null : r.store();
    return bytes != null && at >= 0 && at + size <= bytes.length
      ? Arrays.copyOfRange(bytes, at, at + size) : new byte[0];
  }

  @Override
  public MediaTrack format(MediaTrack t, int i) {
    // Finds the epoch slot whose track table is t and returns that epoch's format for the sample.
    // With no ref or no matching slot, t itself is returned.
    long o = t.offsetAt(i);
    HlsTables.Ref r = o < 0 ? null : ref((int) (o >>> 32));
    if (r == null) {
      return t;
    }
    for (int k = 0; k < r.epoch().tracks.length; k++) {
      if (r.epoch().tracks[k] != null && r.epoch().tracks[k].table == t) {
        return r.epoch().formats[k];
      }
    }
    return t;
  }

  private synchronized HlsTables.Ref ref(int id) {
    // Synchronized because sample and format are called from the player's thread while the readers
    // change the tables.
    return tables.ref(id);
  }

  @Override
  public long seek(long nanos) {
    // returns where samples are available from: a target before what is covered,
    // or beyond what is indexed, jumps every lane there
    long from;
    synchronized (this) {
      seeks++;
      wanted = nanos;
      from = tables.coveredFrom();
      // A jump happens when the target is behind what is held, or when the indexed end trails the
      // target by more than one target duration. With a 6 s target duration and lanes indexed to
      // 20 s, a seek to 25 s stays (20 is not below 19), but a seek to 27 s jumps (20 is below
      // 21).
      boolean jumps = nanos < from || indexedNanos() < nanos - stream.main.playlist.targetNanos;
      if (jumps) {
        jump(nanos);
        // Renewing the calls cancels fetches in flight. jump also bumped the media generation, so
        // any job picked before the jump commits nothing.
        media.calls.renew();
        from = firstNanos;
      }
      // Subtitle lanes move only when they are wanted and do not already cover the target. Moving
      // them cancels the text reader's job on such a lane.
      if (followTexts(nanos)) {
        text.calls.renew();
      }
      wakeAll();
    }
    return from;
  }

  /**
   * Places every media lane at the target, clears all held samples and forgets the live resume
   * point, so afterwards the lanes refill from the new position.
   */
  private void jump(long nanos) {
    media.jumps++;
    long first = Long.MAX_VALUE;
    for (HlsLane lane : stream.lanes()) {
      MediaPlaylist pl = lane.playlist;
      Piece last = pl == null ? null : pl.last();
      // A target the listing has no piece for is clamped to the last piece's start when that is
      // earlier. For example, with the last piece starting at 594 s, a seek to 700 s places the
      // lane at 594 s.
      placeAt(lane, last != null && pl.at(nanos) == null ? Math.min(nanos, last.start) : nanos);
      if (lane.playlist != null && lane.next() != null) {
        // Placement sets indexedEnd to the start of the covering piece, so firstNanos becomes the
        // earliest such start among lanes that have a next piece.
        first = Math.min(first, lane.indexedEnd);
      }
    }
    tables.clear();
    firstNanos = first == Long.MAX_VALUE ? nanos : first;
    resumed = Long.MIN_VALUE;
    wakeAll();
  }

  @Override
  public void close() {
    // closed is set before the stream closes, so a reader that fails on the closed fetcher ends
    // without recording a failure.
    closed = true;
    stream.close();
    wake();
  }

  /**
   * Wakes whatever thread waits here, so it re-evaluates what it waits for.
   */
  private synchronized void wake() {
    wakeAll();
  }

  /**
   * Counts the wake ({@link Reader#idle} compares against it) and wakes the readers.
   */
  private void wakeAll() {
    // Must be called with the monitor held, because notifyAll requires it; wake is the entry point
    // for callers that do not hold it.
    wakes++;
    notifyAll();
  }

  private boolean followText(HlsText t, long time) {
    t.runStart = Long.MAX_VALUE; // the run the move leaves unknown
    return placeAt(t.lane, time);
  }

  private boolean followTexts(long nanos) {
    boolean moved = false;
    for (HlsText t : texts.all) {
      // Only wanted lanes that do not cover the target within one target duration of the main
      // playlist are moved.
      if (t.lane.wanted && !t.covers(nanos, stream.main.playlist.targetNanos)) {
        moved |= followText(t, nanos);
      }
    }
    return moved;
  }

  /**
   * Makes the lane load its playlist again at once.
   */
  private void retryNow(HlsLane lane) {
    // The lane keeps nextSn and indexedEnd, so when its playlist arrives, arrive re-places it at
    // indexedEnd. The null playlist makes pick issue a LIST job.
    lane.playlist = null;
    lane.failure = null;
    lane.loadedAt = 0L;
    lane.reloadAfter = 0L;
  }

  /**
   * Schedules the lane's next load a target duration (or the retry delay) from now.
   */
  private void retryLater(HlsLane lane) {
    MediaPlaylist pl = lane.playlist;
    lane.loadedAt = System.nanoTime();
    // Without a playlist or a positive target duration, the configured retry delay in milliseconds
    // is converted to nanoseconds; for example, 2000 ms becomes 2,000,000,000 ns.
    lane.reloadAfter = pl != null && pl.targetNanos > 0L ? pl.targetNanos
      : stream.options.retryDelayMillis() * 1_000_000L;
  }

  /**
   * Moves the lane to piece {@code sn} at {@code time}.
   *
   * @return whether a reader's run on the lane is called off
   */
  private boolean position(HlsLane lane, long sn, long time) {
    // Bumping moves makes every job snapshotted on this lane stale. The return value tells the
    // caller whether to renew the reader's calls.
    lane.nextSn = sn;
    lane.indexedEnd = time;
    lane.lastCc = -1; // the next piece read counts as a discontinuity
    lane.moves++;
    return calledOff(lane);
  }

  /**
   * Places the lane at the piece covering {@code time}.
   *
   * @return whether a reader's run on the lane is called off
   */
  private boolean placeAt(HlsLane lane, long time) {
    MediaPlaylist pl = lane.playlist;
    if (pl == null) {
      // A lane without a playlist keeps its sequence number and records the time, so arrive can
      // place it there once its playlist loads.
      return position(lane, lane.nextSn, time);
    }
    Piece p = pl.at(time);
    // indexedEnd becomes the covering piece's start, which can lie before time: with 6 s pieces, a
    // time of 14 s places the lane at the piece starting at 12 s.
    return p != null ? position(lane, p.sn, p.start)
      : position(lane, pl.lastSn() + 1L, time); // past the listed pieces
  }

  /**
   * Whether a reader is fetching for the lane; that run's result goes stale.
   */
  private boolean calledOff(HlsLane lane) {
    // Reload jobs are excluded because they are validated separately, by comparing the URL and
    // playlist identity rather than the move count.
    return lane != null && (media.busyWith(lane) || text.busyWith(lane));
  }

  /// Whether the media reader is running a job of this kind.
  private boolean loading(Kind kind) {
    Job j = media.inFlight;
    return j != null && j.kind() == kind;
  }

  /** What a job does. */
  private enum Kind {
    /**
     * RELOAD refreshes a live lane's playlist, PIECE reads one piece, VARIANT loads the pending
     * variant's playlist, and LIST loads a lane's first playlist. A Job snapshots the lane's
     * moves, the reader's generation and a fetch token.
     */
    RELOAD, PIECE, VARIANT, LIST
  }

  /** A job picked under the lock and run off it. */
  private record Job(Kind kind, Reader reader, HlsLane lane, Piece piece,
    boolean discontinuity, boolean switched, int moves, int gen, Cancellation token) {
  }

  /**
   * A reader thread: it picks jobs under the monitor, runs them off it, and parks when there is nothing to do.
   */
  private abstract class Reader {

    /**
     * Set under the monitor when a job is picked and cleared in work's finally block. runs and
     * busyWith read it to decide whether a lane move must cancel the job.
     */
    Job inFlight;
    /**
     * Counts only waits that timed out without a wake.
     */
    int timedWakes;
    /**
     * The reader's calls on the fetcher; jobs take their token from it.
     */
    final HlsFetcher.Calls calls = stream.fetcher.calls();
    /**
     * parked and parkedAt are written only by the reader thread, under the monitor; idle reads
     * them under the same monitor.
     */
    private final String name;
    private boolean parked;
    private int parkedAt;
    private Thread thread;

    Reader(String name) {
      this.name = name;
    }

    /**
     * The lanes the reader drains.
     */
    abstract List<HlsLane> lanes();

    /**
     * The generation a job snapshots ({@code 0} when it never changes).
     */
    int generation() {
      // A reader that keeps 0 never has jobs go stale through a generation change, only through
      // lane moves or a lane leaving it.
      return 0;
    }

    /**
     * A job to run before any lane's own.
     */
    Job first() {
      return null;
    }

    /**
     * Moves past pieces the lane already holds.
     */
    void skipHeld(HlsLane lane) {
    }

    /**
     * Whether the lane's next piece has to wait.
     */
    abstract boolean waits(HlsLane lane, Piece piece, long horizon);

    /**
     * Runs one piece job.
     */
    abstract void read(Job job, long now) throws IOException;

    /**
     * A lane's load or piece failed: {@code true} when handled here.
     */
    abstract boolean failed(HlsLane lane, Exception e);

    /**
     * A lane's playlist was refused; rethrown unless the reader parks the lane.
     */
    void refused(HlsLane lane, IOException e) throws IOException {
      // By default a refusal propagates out of reload or loadFirst, then through faulted to run,
      // which records it and ends the thread.
      throw e;
    }

    /**
     * A lane's reload was adopted; {@code next} is the lane's next sequence number before it.
     */
    void listed(HlsLane lane, long next) {
    }

    /**
     * A lane's first playlist was adopted.
     */
    void arrived(HlsLane lane) {
    }

    /**
     * Runs after each job.
     */
    void after() {
    }

    /**
     * A job failed outside its own handling; rethrown by default.
     */
    void faulted(Job job, Exception e) throws IOException {
      // The exception reaches step's caller, so run records the failure and the thread ends. job
      // is null when the failure came before a job was picked.
      if (e instanceof IOException io) {
        throw io;
      }
      throw (RuntimeException) e;
    }

    /**
     * Starts the reader's thread once (already running: no-op).
     */
    final void start() {
      // A thread that has ended is replaced with a new one. The identity hash in the name tells
      // apart the threads of different demuxers.
      if (thread != null && thread.isAlive()) {
        return;
      }
      thread = new Thread(this::run,
          "aw-media-hls-" + name + System.identityHashCode(HlsDemuxer.this));
      // A daemon thread, so a parked reader does not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
    }

    /**
     * Whether the reader is parked with no wake since; a thread that ended without a close throws.
     */
    final boolean idle() {
      // A reader that was never started counts as idle.
      if (thread == null) {
        return true;
      }
      if (!thread.isAlive()) {
        if (HlsDemuxer.this.closed) {
          return true;
        }
        throw new IllegalStateException("the reader thread " + thread.getName()
            + " ended: " + HlsDemuxer.this.failure);
      }
      // Idle means parked with no wakeAll since the thread parked.
      return parked && parkedAt == HlsDemuxer.this.wakes;
    }

    /**
     * Whether a job for the lane is in flight.
     */
    final boolean runs(HlsLane lane) {
      Job j = inFlight;
      return j != null && j.lane() == lane;
    }

    /**
     * Whether the job in flight for the lane is not a reload.
     */
    final boolean busyWith(HlsLane lane) {
      return runs(lane) && inFlight.kind() != Kind.RELOAD;
    }

    /**
     * Snapshots a job, stamped with the lane's moves and the reader's generation.
     */
    final Job job(Kind kind, HlsLane lane, Piece p, boolean discontinuity, boolean switched) {
      // The token comes from the reader's current calls, so a later renew cancels this job's
      // fetch.
      return new Job(kind, this, lane, p, discontinuity, switched, lane.moves, generation(), calls.token());
    }

    /**
     * Runs jobs until closed or failed; a failure is recorded unless closed.
     */
    private void run() {
      // An exception that escapes faulted ends the loop and is recorded unless the demuxer closed.
      // after() then runs one last time, and its own errors are swallowed.
      try {
        while (step()) {
        }
      } catch (IOException | RuntimeException e) {
        if (!HlsDemuxer.this.closed) {
          HlsDemuxer.this.failure = String.valueOf(e.getMessage());
        }
      }
      try {
        after();
      } catch (RuntimeException ignored) {
      }
    }

    private boolean step() throws IOException {
      // The clock is read before the lock is taken.
      long now = HlsDemuxer.this.clock.getAsLong();
      Job job = null;
      try {
        synchronized (HlsDemuxer.this) {
          if (HlsDemuxer.this.closed) {
            return false;
          }
          // A fetcher closed from outside ends the reader with a recorded failure even though
          // closed is false.
          if (HlsDemuxer.this.stream.fetcher.closed()) {
            HlsDemuxer.this.failure = "the stream's request was cancelled";
            return false;
          }
          job = pick(now);
          if (job == null) {
            // park waits on the monitor, which releases the lock until a wake or a timeout.
            park(now);
            return true;
          }
          // inFlight is set before the lock is released, so a lane move made during the fetch sees
          // the job and can cancel it.
          inFlight = job;
        }
        work(job, now);
        return true;
      } catch (IOException | RuntimeException e) {
        faulted(job, e);
        return true;
      }
    }

    private void work(Job job, long now) throws IOException {
      try {
        // A renewed token aborts the fetch with Cancelled, which is swallowed here; the next step
        // picks the lane's new work. finally clears inFlight even on failure, but after() is
        // skipped when any other exception propagates.
        execute(job, now);
      } catch (HlsFetcher.Cancelled cancelled) {
        // the job was called off; the lane's new work follows
      } finally {
        synchronized (HlsDemuxer.this) {
          inFlight = null;
        }
      }
      after();
    }

    private long horizon(long now) {
      // For example, with now at 10 s and wanted at 12 s, paused gives 12 s and playing gives 42
      // s. Lanes indexed at or past the horizon are not read.
      return HlsDemuxer.this.pacing == 1
        ? Math.max(now + 1L, HlsDemuxer.this.wanted)
        : Math.max(now, HlsDemuxer.this.wanted) + AHEAD_NANOS;
    }

    /**
     * The next job, or {@code null} when no lane has work: a first job, a due reload, a missing playlist, then the
     * wanted lane least far along below the horizon.
     */
    private Job pick(long now) {
      if (HlsDemuxer.this.closed) {
        return null;
      }
      Job switching = first();
      if (switching != null) {
        return switching;
      }
      // The monotonic time is compared against reload times and is distinct from the playback
      // clock in now.
      long t = System.nanoTime();
      List<HlsLane> lanes = lanes();
      // Live reloads are scheduled only once pace has been called.
      if (HlsDemuxer.this.pacing != 0) {
        // a live lane's reload is due
        for (HlsLane lane : lanes) {
          if (lane.wanted && lane.live() && t >= lane.reloadAt()) {
            return job(Kind.RELOAD, lane, null, false, false);
          }
        }
      }
      for (HlsLane lane : lanes) {
        // A missing playlist is loaded whatever the pacing.
        if (lane.wanted && lane.playlist == null && t >= lane.reloadAt()) {
          return job(Kind.LIST, lane, null, false, false);
        }
      }
      long horizon = horizon(now);
      HlsLane best = null;
      for (HlsLane lane : lanes) {
        // skipHeld runs before next(), so the text reader skips pieces it already holds without
        // fetching them.
        skipHeld(lane);
        Piece p = lane.next();
        if (!lane.wanted || p == null || lane.indexedEnd >= horizon || waits(lane, p, horizon)) {
          continue;
        }
        // The lane least far along wins, which keeps lanes level: with video at 20 s and audio at
        // 18 s, audio is read next.
        if (best == null || lane.indexedEnd < best.indexedEnd) {
          best = lane;
        }
      }
      if (best == null) {
        return null;
      }
      Piece p = best.next();
      // After a position lastCc is -1, so the first piece read marks a discontinuity whenever its
      // cc differs from -1. The lane's switched flag is carried into the job.
      return job(Kind.PIECE, best, p, p.cc != best.lastCc, best.switched);
    }

    /**
     * Parks until woken or until the next reload or piece falls due.
     */
    private void park(long now) {
      // The wait is the earliest of due reloads and, while playing, the moment a lane's next piece
      // enters the horizon: with a lane indexed to 50 s and the clock at 15 s, that is 5 s away.
      long wait = Long.MAX_VALUE;
      long t = System.nanoTime();
      long horizon = horizon(now);
      for (HlsLane lane : lanes()) {
        if (!lane.wanted) {
          continue;
        }
        if ((HlsDemuxer.this.pacing != 0 && lane.live()) || lane.playlist == null) {
          wait = Math.min(wait, lane.reloadAt() - t);
        }
        Piece p = lane.next();
        if (HlsDemuxer.this.pacing == 2 && p != null && !waits(lane, p, horizon)) {
          wait = Math.min(wait, lane.indexedEnd - AHEAD_NANOS - now);
        }
      }
      parked = true;
      parkedAt = HlsDemuxer.this.wakes;
      try {
        if (wait == Long.MAX_VALUE) {
          HlsDemuxer.this.wait();
        } else {
          // Nanoseconds are converted to milliseconds with a 50 ms floor, so an overdue time (a
          // negative wait) does not spin.
          HlsDemuxer.this.wait(Math.max(MIN_WAIT_MS, wait / 1_000_000));
        }
        // a timed wait that ran out with no wake
        if (wait != Long.MAX_VALUE && parkedAt == HlsDemuxer.this.wakes) {
          timedWakes++;
        }
      } catch (InterruptedException e) {
        // An interrupt marks the demuxer closed, so the next step returns false. The stream itself
        // is not closed here.
        HlsDemuxer.this.closed = true;
      } finally {
        parked = false;
      }
    }
  }

  /** The picture and sound reader. */
  private final class MediaReader extends Reader {

    // bumped on every jump (under the monitor): jobs snapshot it, and a job
    // picked before a jump commits nothing
    int jumps;

    MediaReader() {
      // The empty name makes the thread name "aw-media-hls-" followed by the identity hash.
      super("");
    }

    @Override
    int generation() {
      return jumps;
    }

    @Override
    List<HlsLane> lanes() {
      return HlsDemuxer.this.stream.lanes();
    }

    @Override
    Job first() {
      // A pending variant switch precedes every lane job and is issued on the main lane.
      return HlsDemuxer.this.pendingVariant != null
        ? job(Kind.VARIANT, HlsDemuxer.this.stream.main, null, false, false) : null;
    }

    @Override
    boolean waits(HlsLane lane, Piece p, long horizon) {
      // The main lane never waits. Another lane waits only for a cc whose origin is still unknown.
      if (lane.main || HlsDemuxer.this.tables.origin(p.cc) != null) {
        return false;
      }
      // a piece of another lane whose discontinuity has no origin yet waits
      // for the main lane to get there
      Piece m = HlsDemuxer.this.stream.main.next();
      // The wait holds only while the main lane's next cc is at most p.cc and the main lane is
      // still below the horizon.
      return m != null && m.cc <= p.cc && HlsDemuxer.this.stream.main.indexedEnd < horizon;
    }

    @Override
    void read(Job job, long now) throws IOException {
      HlsDemuxer.this.readPiece(job, now);
    }

    @Override
    boolean failed(HlsLane lane, Exception e) {
      // A main-lane failure fails over from the current variant, or from null when there is no
      // ladder.
      if (lane.main) {
        return failOver(stream.ladder.isEmpty() ? null : stream.ladder.get(stream.level));
      }
      // an audio failure fails over to another variant while one remains
      HlsVariant next = stream.failoverAudio();
      if (next == null) {
        return false;
      }
      switchTo(next, true);
      return true;
    }

    @Override
    void listed(HlsLane lane, long next) {
      // The reload moved nextSn forward and the next piece starts after what was indexed, which is
      // a gap in the listing. For example, with the lane indexed to 120 s and the next listed
      // piece at 150 s, resumed becomes 150 s.
      Piece p = lane.next();
      if (lane.nextSn > next && p != null && p.start > lane.indexedEnd) {
        resumed = Math.max(resumed, p.start);
      }
    }

    @Override
    void arrived(HlsLane lane) {
      // The audio lane's first playlist ends the pending rendition, which lets its reloads proceed
      // and lets complete() become true.
      if (lane == stream.audio) {
        pendingRendition = null;
      }
    }

    @Override
    void after() {
      grew();
    }
  }

  private interface Failure {

    /**
     * Lets load hand an IOException to a handler that may rethrow it.
     */
    void handle(IOException failure) throws IOException;
  }

  private void execute(Job job, long now) throws IOException {
    switch (job.kind()) {
      case RELOAD -> reload(job);
      // PIECE jobs go back through their own reader: readPiece for media and readText for
      // subtitles.
      case PIECE -> job.reader().read(job, now);
      case VARIANT -> switchVariant(job);
      case LIST -> loadFirst(job);
    }
  }

  private synchronized long containerStart(Piece p) {
    // the piece's start on the container timeline: its discontinuity's origin plus its start
    Long origin = tables.origin(p.cc);
    // A missing origin counts as 0. For example, an origin of 100 s and a piece start of 4 s give
    // 104 s.
    return (origin == null ? 0L : origin) + p.start;
  }

  /**
   * Whether the job's lane is no longer wanted, or the demuxer closed.
   */
  private boolean off(Job job) {
    return closed || !job.lane().wanted;
  }

  /**
   * Whether the job went stale since it was picked: its lane stopped, moved or left the reader, or the reader's
   * generation changed.
   */
  private boolean stale(Job job) {
    // The lanes().contains check catches a lane that was replaced or removed from the reader's set
    // after the job was picked.
    return off(job) || job.gen() != job.reader().generation() || job.moves() != job.lane().moves
      || !job.reader().lanes().contains(job.lane());
  }

  /**
   * Loads a playlist under the job's token: a failure goes to {@code onFail} and yields {@code null}; a cancel
   * propagates.
   */
  private HlsStream.Loaded load(Job job, String url, MediaPlaylist last, MediaPlaylist numbered, Failure onFail) throws IOException {
    // Cancelled is rethrown before the IOException clause, so a called-off load reaches work,
    // which swallows it.
    try {
      return stream.load(url, last, numbered, job.token());
    } catch (HlsFetcher.Cancelled e) {
      throw e;
    } catch (IOException e) {
      onFail.handle(e);
      return null;
    }
  }

  /**
   * Records a lane's load failure unless the job is stale; throws unless the reader handles it.
   */
  private void laneFailed(Job job, IOException e) throws IOException {
    // A stale job's failure is dropped because the lane has moved on. Throwing here, under the
    // lock, ends the media reader through faulted.
    synchronized (this) {
      if (stale(job)) {
        return;
      }
      job.lane().failure = String.valueOf(e.getMessage());
      if (!job.reader().failed(job.lane(), e)) {
        throw e;
      }
    }
  }

  private void reload(Job job) throws IOException {
    HlsLane lane = job.lane();
    String url;
    MediaPlaylist last;
    synchronized (this) {
      // url and playlist are snapshotted so the adopted result can be checked against the lane
      // afterwards.
      url = lane.url;
      last = lane.playlist;
    }
    HlsStream.Loaded l = load(job, url, last, null, e1 -> laneFailed(job, e1));
    if (l == null) {
      return;
    }
    synchronized (this) {
      if (off(job) || !job.reader().lanes().contains(lane) || !url.equals(lane.url)
        || lane.playlist != last
        // an audio lane still joining takes its playlist from its first load
        || (lane == stream.audio && pendingRendition != null)) {
        return; // the lane changed meanwhile: this reload is stale
      }
      // The lane's sequence number is captured before adopt, so listed can see how far adopt moved
      // it.
      long next = lane.nextSn;
      try {
        stream.adopt(lane, l.playlist(), null, l.requestedAt());
      } catch (IOException e) {
        lane.failure = String.valueOf(e.getMessage());
        // The media reader rethrows, which ends its thread. The text reader instead parks the
        // lane.
        job.reader().refused(lane, e);
        return;
      }
      lane.failure = null;
      job.reader().listed(lane, next);
      // Keys and discontinuity origins are kept only for what any lane, subtitles included, still
      // lists.
      stream.fetcher.retainKeys(stream.listedKeys(allLanes()));
      tables.retainOrigins(stream.lowestListedCc(allLanes()));
      wakeAll();
    }
  }

  /** The media and subtitle lanes. */
  private List<HlsLane> allLanes() {
    List<HlsLane> out = new ArrayList<>(stream.lanes());
    out.addAll(texts.lanes);
    return out;
  }

  private void loadFirst(Job job) throws IOException {
    HlsLane lane = job.lane();
    String url;
    synchronized (this) {
      url = lane.url;
    }
    HlsStream.Loaded l = load(job, url, null, null, e1 -> laneFailed(job, e1));
    if (l == null) {
      return;
    }
    synchronized (this) {
      // A playlist already present means an earlier load arrived first.
      if (off(job) || lane.playlist != null || !url.equals(lane.url)
        || !job.reader().lanes().contains(lane)) {
        return; // stale: the lane changed meanwhile
      }
      try {
        arrive(lane, l);
        lane.failure = null;
        job.reader().arrived(lane);
      } catch (IOException e) {
        lane.failure = String.valueOf(e.getMessage());
        job.reader().refused(lane, e);
      }
      wakeAll();
    }
  }

  private void readPiece(Job job, long now) throws IOException {
    HlsStream.Read r = null;
    try {
      // Gap pieces are not fetched; a null read then commits as a plain pass.
      if (!job.piece().gap) {
        r = stream.read(job.lane(), job.piece(), job.discontinuity(), job.switched(),
          containerStart(job.piece()), job.token());
      }
    } catch (HlsFetcher.Cancelled e) {
      throw e;
    } catch (IOException | RuntimeException e) {
      // Other failures go to pieceFailed, which runs under the monitor.
      pieceFailed(job, e, now);
      return;
    }
    synchronized (this) {
      if (!commit(job, r, now)) {
        return; // stale
      }
      // Only the main lane's reads feed the variant measurement.
      if (r == null || !job.lane().main) {
        return;
      }
      HlsVariant next = stream.measured(r, job.piece());
      // A switch that is already pending, from a pin, a cap or a failover, is not overridden by a
      // measurement.
      if (next != null && pendingVariant == null) {
        switchTo(next, false); // the measurement asks for another variant
      }
    }
  }

  /**
   * A piece could not be read: a live lane moves past it; otherwise the reader fails over, or the failure is thrown.
   */
  private synchronized void pieceFailed(Job job, Exception e, long now) throws IOException {
    if (stale(job)) {
      return;
    }
    // A live lane drops the piece: committing a null read moves the lane past it.
    if (job.lane().live()) {
      commit(job, null, now);
      return;
    }
    // A stream that is not live fails over instead, to another variant or another audio variant.
    if (media.failed(job.lane(), e)) {
      return;
    }
    // Errors that are not IOExceptions are wrapped, so the reader records a message.
    throw e instanceof IOException io ? io : new IOException("a piece could not be read: " + e, e);
  }

  /**
   * Fails over from {@code bad}.
   *
   * @return whether a variant remained to switch to
   */
  private boolean failOver(HlsVariant bad) {
    HlsVariant next = stream.failover(bad);
    if (next == null) {
      return false;
    }
    switchTo(next, true);
    return true;
  }

  private void switchTo(HlsVariant v, boolean afterFailure) {
    // A null variant clears the pending switch. A non-null one becomes the media reader's first
    // job.
    pendingVariant = v;
    failover = afterFailure;
  }

  /**
   * The variant switch: fetch the pending variant off the monitor, adopt it only when the switch is still wanted, and
   * reposition the main lane by sequence number.
   */
  private void switchVariant(Job job) throws IOException {
    HlsVariant v;
    MediaPlaylist numbered;
    synchronized (this) {
      // The current main playlist is passed to the load as the reference for numbering the new
      // one.
      v = pendingVariant;
      numbered = stream.main.playlist;
    }
    if (v == null) {
      return;
    }
    // load runs off the monitor, so the failure handler takes the lock itself.
    HlsStream.Loaded l = load(job, v.uri(), null, numbered, e -> {
      synchronized (this) {
        variantFailed(v, e);
      }
    });
    if (l == null) {
      return;
    }
    synchronized (this) {
      // Checks for a newer target, a jump since the pick, or a close.
      if (closed || pendingVariant != v || job.gen() != media.generation()) {
        return; // superseded by a newer pick, a jump, or a close meanwhile
      }
      pendingVariant = null;
      failover = false;
      HlsLane lane = stream.main;
      // The old variant's audio group is read before level changes.
      String group = stream.ladder.get(stream.level).audioGroup();
      stream.level = stream.ladder.indexOf(v);
      lane.url = v.uri();
      stream.adopt(lane, l.playlist(), lane.playlist, l.requestedAt());
      // continue at the new variant's own number for the indexed time
      position(lane, HlsStream.numberAt(l.playlist(), lane.indexedEnd), lane.indexedEnd);
      // The switched flag makes the next piece job resync.
      lane.switched = true;
      followGroup(group, v.audioGroup());
      wakeAll();
    }
  }

  /**
   * A variant switch failed: a plain switch marks the variant failed and stays; a switch after a failure fails over
   * again, or throws when nothing remains.
   */
  private void variantFailed(HlsVariant v, IOException e) throws IOException {
    // A failure for a variant that is no longer pending is ignored.
    if (pendingVariant != v) {
      return;
    }
    boolean afterFailure = failover;
    pendingVariant = null;
    failover = false;
    // A plain switch records the variant in stream.failed and stays at the current level.
    if (!afterFailure) {
      stream.failed.add(v);
      return;
    }
    // A failover chain tries the next variant each time and throws once none remains.
    if (!failOver(v)) {
      throw e;
    }
  }

  /**
   * After a variant switch, the audio rendition follows the new variant's audio group.
   */
  private void followGroup(String from, String to) {
    // Nothing to do when there is no current rendition or the group is unchanged.
    if (stream.rendition == null || Objects.equals(from, to)) {
      return;
    }
    // When the new variant has no group, the audio leaves its rendition only if the old group is
    // among the failed groups.
    if (to == null && !stream.failedGroups.contains(from)) {
      return;
    }
    HlsRendition r = to == null ? null : stream.pickRendition(to, stream.rendition);
    if (to != null && (r == null || r.equals(stream.rendition))) {
      return;
    }
    HlsLane audio = stream.audio;
    // a rendition with the same URI keeps the lane; only the rendition changes
    if (audio != null && r != null && r.uri() != null && r.uri().equals(audio.url)) {
      stream.rendition = r;
      renditionChanges++;
      return;
    }
    // The audio is bound to r, which is null when the group is dropped, at the audio lane's
    // indexed end, or at the main lane's when there is no audio lane.
    bindAudio(r, audio != null ? audio.indexedEnd : stream.main.indexedEnd);
  }

  /**
   * Points the audio at rendition {@code r} ({@code null}: none), giving it a lane placed at {@code time} when it has
   * a playlist of its own.
   *
   * @return whether a reader's run was called off
   */
  private boolean bindAudio(HlsRendition r, long time) {
    HlsLane old = stream.audio;
    HlsLane main = stream.main;
    stream.rendition = r;
    renditionChanges++;
    if (r != null && r.uri() != null) {
      // The old lane object is reused, so a job in flight on it goes stale through the move count
      // and the playlist-identity checks.
      HlsLane lane = old != null ? old : new HlsLane(false, r.uri());
      lane.url = r.uri();
      // load the new rendition's playlist afresh
      retryNow(lane);
      stream.audio = lane;
      // pendingRendition holds off this lane's reloads and keeps complete() false until loadFirst
      // adopts the playlist.
      pendingRendition = r;
      return placeAt(lane, time);
    }
    // no playlist of its own: the sound comes with the main lane, placed back
    // at time when it is already past it
    stream.audio = null;
    pendingRendition = null;
    boolean stop = calledOff(old);
    // The non-short-circuit | runs placeAt and keeps stop's result. For example, with the main
    // lane indexed to 60 s and time at 40 s, the main lane is re-placed at the piece covering 40 s
    // to re-read its muxed sound.
    return time < main.indexedEnd ? placeAt(main, time) | stop : stop;
  }

  /**
   * Adopts a lane's first playlist and places the lane where it stood.
   */
  private void arrive(HlsLane lane, HlsStream.Loaded l) throws IOException {
    // The playlist is cleared first so adopt sees no previous listing. placeAt then uses the new
    // playlist with the time recorded while the lane had none.
    lane.playlist = null;
    stream.adopt(lane, l.playlist(), null, l.requestedAt());
    placeAt(lane, lane.indexedEnd);
    lane.switched = true;
  }

  /** The subtitle reader: whole piece jobs; a stale job's cues are dropped, and parsing never holds the lock. */
  private final class TextReader extends Reader {

    TextReader() {
      // The threads are named "aw-media-hls-text-" followed by the identity hash.
      super("text-");
    }

    @Override
    List<HlsLane> lanes() {
      return HlsDemuxer.this.texts.lanes;
    }

    @Override
    void skipHeld(HlsLane lane) {
      HlsText t = HlsDemuxer.this.texts.of(lane);
      // pieces whose cues are already held are passed without fetching
      for (Piece p = lane.next(); p != null && t.holds(p); p = lane.next()) {
        // runStart drops to the earliest held piece passed.
        t.runStart = Math.min(t.runStart, p.start);
        lane.pass(p);
      }
    }

    @Override
    boolean waits(HlsLane lane, Piece p, long horizon) {
      if (HlsDemuxer.this.tables.origin(p.cc) != null) {
        return false;
      }
      // without its discontinuity's origin a cue piece has no place on the
      // timeline: it waits for the main lane to reach it, unless that lane finished
      HlsLane main = HlsDemuxer.this.stream.main;
      Piece m = main.next();
      // Once the main lane has finished, the piece no longer waits, and readText records it as
      // having no place on the timeline.
      return !main.finished() && (m == null || m.cc <= p.cc);
    }

    @Override
    void read(Job job, long now) throws IOException {
      HlsDemuxer.this.readText(job);
    }

    @Override
    boolean failed(HlsLane lane, Exception e) {
      // a load failure is recorded on the lane and retried later
      HlsDemuxer.this.retryLater(lane);
      // Always handled, so a subtitle load failure never ends the text thread through laneFailed.
      return true;
    }

    @Override
    void refused(HlsLane lane, IOException e) {
      // a refused subtitle playlist is not retried until the rendition is re-armed
      lane.loadedAt = System.nanoTime();
      // The lane stays idle until loadText re-arms the rendition, which clears this through
      // retryNow.
      lane.reloadAfter = Long.MAX_VALUE / 2;
    }

    @Override
    void faulted(Job job, Exception e) {
      // a failed job takes its rendition down; a failure outside a job takes
      // every wanted rendition down
      String why = "the subtitle reader failed: " + e;
      synchronized (HlsDemuxer.this) {
        for (HlsText t : HlsDemuxer.this.texts.all) {
          // With no job, every wanted rendition goes down; otherwise only the job's rendition
          // does.
          if (job == null ? t.lane.wanted : t.lane == job.lane()) {
            t.lane.failure = why;
            t.lane.wanted = false;
          }
        }
        HlsDemuxer.this.wakeAll();
      }
      try {
        after();
      } catch (RuntimeException ignored) {
        // nothing left to do on a failing reader
      }
    }

    @Override
    void after() {
      // trims live renditions' cues behind the playback clock and reports
      // changed failures
      long now = HlsDemuxer.this.clock.getAsLong();
      for (HlsText t : HlsDemuxer.this.texts.all) {
        String failure;
        MediaPlaylist live;
        long floor;
        synchronized (HlsDemuxer.this) {
          failure = t.failure();
          live = t.lane.live() ? t.lane.playlist : null;
          // Cues are kept for any samples still held: with the clock at 100 s and samples held
          // from 80 s, the floor is 80 s.
          floor = Math.min(now, HlsDemuxer.this.tables.coveredFrom());
        }
        if (live != null && !live.pieces.isEmpty() && t.trim(floor, live)) {
          synchronized (HlsDemuxer.this) {
            // After a trim, runStart is raised to where the held cues now begin.
            t.runStart = Math.max(t.runStart, t.heldFrom());
          }
          // Listeners fire outside the lock.
          HlsDemuxer.this.texts.cuesChanged();
        }
        // told is the last failure reported, so listeners hear only changes.
        if (!Objects.equals(failure, t.told)) {
          t.told = failure;
          HlsDemuxer.this.texts.stateChanged();
        }
      }
    }
  }

  private void readText(Job job) throws IOException {
    Piece p = job.piece();
    HlsText t = texts.of(job.lane());
    List<Cue> cues = null;
    String refusal = null;
    // a piece that cannot be read is recorded on the rendition; the job
    // still moves the lane past it
    try {
      // A piece with an init section is fragmented MP4 and is refused without fetching.
      if (p.init != null) {
        refusal = "the subtitle rendition's pieces are fragmented MP4 (IMSC or wvtt), which is not read";
      } else if (!p.gap && origin(p) == null) {
        refusal = "a piece of the subtitle rendition has no place on the timeline: the pictures never reach its discontinuity sequence";
      } else if (!p.gap) {
        byte[] body = stream.fetcher.piece(p, job.token()).bytes();
        // The origin is rechecked after the unlocked fetch because a reload may have dropped it
        // meanwhile.
        Long origin = origin(p);
        if (origin == null) {
          return; // the origin went meanwhile
        }
        cues = HlsCues.read(body, p.start, origin); // parsed off the monitor
        if (cues == null) {
          refusal = "a piece of the subtitle rendition is not a WebVTT file";
        }
      }
    } catch (HlsFetcher.Cancelled e) {
      throw e; // a lane move called the job off
    } catch (IOException | RuntimeException e) {
      refusal = "a piece of the subtitle rendition could not be read: "
          + e.getMessage();
    }
    synchronized (this) {
      // The lane moves past a refused piece too, so one bad piece does not block later ones.
      if (!advance(job)) {
        return; // stale: a move superseded the lane
      }
      if (cues != null) {
        t.runStart = Math.min(t.runStart, p.start);
      }
      if (refusal != null && t.pieceFailure == null) {
        t.pieceFailure = refusal; // the first one is kept
      }
    }
    // The cues are stored outside the lock. put reports whether anything changed, and only a
    // change notifies listeners.
    if (cues != null && t.put(p, cues)) {
      texts.cuesChanged();
    }
  }

  /**
   * The piece's discontinuity origin, or {@code null} while there is none.
   */
  private synchronized Long origin(Piece p) {
    return tables.origin(p.cc);
  }

  /**
   * Moves the lane past the job's piece unless the job is stale.
   *
   * @return whether the lane moved
   */
  private boolean advance(Job job) {
    // Stale means the lane was stopped or moved, or left the reader, after the job was picked.
    if (stale(job)) {
      return false;
    }
    job.lane().pass(job.piece());
    wakeAll();
    return true;
  }

  /**
   * Returns false for a stale job. Otherwise it appends, measures, advances, evicts and prunes,
   * and returns true.
   */
  private boolean commit(Job job, HlsStream.Read read, long now) {
    if (stale(job)) {
      return false;
    }
    HlsLane lane = job.lane();
    Piece p = job.piece();
    if (read != null) {
      // The sound comes from a separate rendition lane whenever stream.audio is set.
      boolean rendition = stream.audio != null;
      // The rows are resynchronised after a discontinuity or a variant switch.
      boolean resync = job.discontinuity() || job.switched();
      HlsTables.Placed placed = tables.append(lane, p, read.rows(), read.epoch(),
          rendition, resync, this::addTrack);
      if (placed != null) {
        // The placed span is recorded as the piece's measured start and end in the lane's playlist
        // timeline.
        HlsTimeline.measured(lane.playlist, p, placed.start(), placed.end());
      }
    }
    // advance rechecks staleness, which passes here, then passes the piece and wakes the readers.
    advance(job);
    tables.evict(now, stream.main.playlist.targetNanos);
    for (HlsLane l : stream.lanes()) {
      // Every media lane is pruned after each commit, not only the job's lane.
      l.prune();
    }
    return true;
  }
}
