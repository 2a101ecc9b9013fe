/*
 * Serves one subtitle track's blocks from a Matroska file without reading the whole file. The
 * first seek loads the shared index once through CuedFile, picks the track and builds a table of
 * entries from its Cues. After that, sample reads one block on demand through a buffered EBML
 * reader over the ranged source. seek must run before first, count, startNanos, durationNanos,
 * endNanos or sample, because those read the table, which stays null until loaded. A source
 * failure is rethrown as IOException after each read, while a damaged entry throws
 * IllegalArgumentException for that entry alone.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.container.BufferedSource;
import dev.calbevel.armaweave.media.container.EbmlReader;
import dev.calbevel.armaweave.media.container.MediaTrack;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A subtitle track's blocks, found through the file's Cues index and read only when asked for.
 */
public final class CuedBlocks implements SubtitleBlocks {

  /** Extra bytes beyond the asked size a block may have before it is skipped. */
  static final long GROUP_BYTES = 4096;

  /** How far before a seek position the first block is looked for. */
  static final long LOOK_BACK_NANOS = 30_000_000_000L;

  /** The most index entries read for one track. */
  public static final int MAX_ENTRIES = 65536;

  /** The bytes counted for each table entry. */
  static final long ENTRY_BYTES = 32;

  /** The size of each read through the buffer. */
  static final int FIRST_READ = 4096;

  /** The most bytes the buffer keeps. */
  static final long MAX_KEPT_BYTES = 2L * 1024 * 1024;

  /** The most damaged clusters remembered before reading gives up. */
  static final int MAX_BAD_CLUSTERS = 1024;

  /** How long the last cue is taken to run when the file names no duration past it. */
  static final long LAST_CUE_NANOS = 5_000_000_000L;

  /**
   * Shared with other readers of the same file, so its index is read once and handed to each of
   * them.
   */
  private final CuedFile file;

  /**
   * Bytes come from here; its failure() is checked after every read, and close() closes it.
   */
  private final RangedSource source;

  /** Buffered reads of {@link #source}. */
  private final BufferedSource parts;

  /** Reads elements from {@link #parts}. */
  private final EbmlReader reader;

  /**
   * A position in the index's track list, checked against its size when loading.
   */
  private final int trackIndex;

  /** Whether only picture subtitle tracks are accepted. */
  private final boolean picturesOnly;

  /**
   * Set by load; until then tracks() reports no tracks.
   */
  private CuedFile.Index index;

  private MediaTrack track;

  /** {@code null} until first loaded. */
  private MatroskaCues.Table table;

  /** The first entry to play from after the last seek. */
  private int first;

  /** Clusters the Cues pointed at that turned out not to be clusters. */
  private final Set<Long> badClusters = new HashSet<>();

  public CuedBlocks(CuedFile file, RangedSource source, int trackIndex, boolean picturesOnly) {
    this.file = file;
    this.source = source;
    this.parts = (BufferedSource) BufferedSource.of(source, FIRST_READ, MAX_KEPT_BYTES);
    this.reader = new EbmlReader(parts);
    this.trackIndex = trackIndex;
    this.picturesOnly = picturesOnly;
  }

  @Override
  public void seek(long fromNanos) throws IOException {
    if (table == null) {
      load();
    }
    // Starts LOOK_BACK_NANOS early so that cues which began before the position are also found;
    // for example, a seek to 45 s picks the first entry starting at or after 15 s, and a seek to
    // 10 s gives a negative bound, which picks entry 0.
    first = firstFrom(fromNanos - LOOK_BACK_NANOS);
  }

  /** The first entry starting at or after {@code nanos}. */
  private int firstFrom(long nanos) {
    // Lower-bound binary search, which assumes the table's starts ascend. With starts {0, 10, 20}
    // s and nanos of 15 s, lo ends at 2; a bound past every start returns count().
    int lo = 0;
    int hi = table.count();
    while (lo < hi) {
      // Shifting without sign keeps the midpoint correct even if lo + hi overflows int.
      int mid = (lo + hi) >>> 1;
      if (table.startNanos()[mid] < nanos) {
        lo = mid + 1;
      } else {
        hi = mid;
      }
    }
    return lo;
  }

  /** Reads the file's index and builds the table of the track's blocks. */
  private void load() throws IOException {
    index = file.index(source);
    List<MediaTrack> tracks = index.tracks();
    // The bounds check turns an out-of-range index into the IOException below rather than an
    // IndexOutOfBoundsException.
    track = trackIndex >= 0 && trackIndex < tracks.size() ? tracks.get(trackIndex) : null;
    if (track == null) {
      throw new IOException("the file has no track " + trackIndex);
    }
    // Only the PGS and VobSub codec ids pass when picture subtitles are required.
    if (picturesOnly && !"S_HDMV/PGS".equals(track.codec) && !"S_VOBSUB".equals(track.codec)) {
      throw new IOException("track " + trackIndex + " holds no picture subtitles");
    }
    // Keeps at most MAX_ENTRIES entries for this track's id.
    table = MatroskaCues.table(index.cues(), track.id, index.segmentBody(), index.length(), MAX_ENTRIES);
    if (table.count() == 0) {
      throw new IOException("its Cues name none of the subtitle track's blocks");
    }
  }

  @Override
  public int first() {
    return first;
  }

  @Override
  public MediaTrack track() {
    return track;
  }

  @Override
  public List<MediaTrack> tracks() {
    return index == null ? List.of() : index.tracks();
  }

  @Override
  public int count() {
    return table.count();
  }

  @Override
  public long startNanos(int i) {
    return table.startNanos()[i];
  }

  @Override
  public long durationNanos(int i) {
    // A named duration wins. Without one, the entry runs until the next start; for example, starts
    // of 10 s and 12 s give 2 s. The last entry with no duration gives 0.
    long named = table.durationNanos()[i];
    if (named > 0) {
      return named;
    }
    // No duration in the index: run until the next entry starts.
    return i + 1 < table.count() ? Math.max(0, table.startNanos()[i + 1] - table.startNanos()[i]) : 0;
  }

  @Override
  public long endNanos() {
    // For example, with the last start at 100 s and an unknown file duration of 0, the end is 105
    // s; a file duration of 120 s is used as is.
    long last = table.startNanos()[table.count() - 1];
    return index.durationNanos() > last ? index.durationNanos() : last + LAST_CUE_NANOS;
  }

  @Override
  public byte[] sample(int i, int maxBytes) throws IOException {
    // The block's offset is the cluster body's start plus the entry's offset within it.
    long at = clusterBody(table.cluster()[i]) + table.relative()[i];
    EbmlReader.Element head = reader.element(at);
    // Checked before head is trusted, so that a source failure surfaces as IOException and not as
    // a malformed block.
    failed();
    if (head == null || head.sizeUnknown()) {
      throw new IllegalArgumentException("not a block");
    }
    // An oversized block returns null instead of throwing; up to GROUP_BYTES over maxBytes is
    // still read. This bound also keeps the int cast below within range.
    if (head.size() > maxBytes + GROUP_BYTES) {
      return null;
    }
    int whole = head.headerLength() + (int) head.size();
    byte[] element = parts.read(at, whole);
    failed();
    if (element.length < whole) {
      throw new IllegalArgumentException("the file ends where its index says there is more");
    }
    // The frame for track.id is taken from the element and passed through track.decode; an empty
    // result counts as undecodable.
    byte[] frame = track.decode(MatroskaCues.frame(element, track.id));
    if (frame.length == 0) {
      throw new IllegalArgumentException("a block that cannot be decoded");
    }
    return frame;
  }

  /** Where the body of the cluster at {@code cluster} begins; remembers clusters that are not there. */
  private long clusterBody(long cluster) throws IOException {
    // A cluster already found damaged fails at once, without another read.
    if (badClusters.contains(cluster)) {
      throw new IllegalArgumentException("the Cues point at no cluster");
    }
    long body = MatroskaCues.clusterBody(reader, cluster);
    failed();
    if (body < 0) {
      // Each damaged cluster fails only its own entry, but once MAX_BAD_CLUSTERS are remembered
      // the IOException ends reading altogether.
      if (badClusters.size() >= MAX_BAD_CLUSTERS) {
        throw new IOException("its Cues point at more damaged places than this mod skips");
      }
      badClusters.add(cluster);
      throw new IllegalArgumentException("the Cues point at no cluster");
    }
    return body;
  }

  /** Throws the source's failure, if it has one. */
  private void failed() throws IOException {
    if (source.failure() != null) {
      throw source.failure();
    }
  }

  @Override
  public boolean complete() {
    // Once loaded, the table covers every block the index names, so nothing more is waited for and
    // playing needs to do nothing.
    return true;
  }

  @Override
  public long indexedNanos() {
    return Long.MAX_VALUE;
  }

  @Override
  public void playing(long positionNanos, long wantNanos) {
  }

  @Override
  public long heldBytes() {
    return tableBytes() + source.keptBytes() + parts.heldBytes();
  }

  @Override
  public long tableBytes() {
    // For example, 1000 entries and 2 bad clusters count (1000 + 2) * 32 = 32064 bytes.
    return table == null ? 0 : (table.count() + badClusters.size()) * ENTRY_BYTES;
  }

  /** The bytes fetched from the source so far. */
  public long fetchedBytes() {
    return source.fetchedBytes();
  }

  @Override
  public void close() {
    source.close();
  }
}
