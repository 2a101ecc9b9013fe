/*
 * Reads a Matroska or WebM file's header and Cues once per instance and hands the same Index to
 * every caller; index is synchronized, so concurrent callers share one read. On success the
 * index's byte estimate is added to a SubtitleBudget, and close takes it off again. Reads pass
 * through Capped, which allows 1 MiB for the header and then 4 MiB more for the Cues, while step
 * maps each kind of failure to an IOException. Once closed, an unread index always throws.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.container.BufferedSource;
import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.CuePoint;
import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.container.WebmDemuxer;

import java.io.IOException;
import java.util.List;

/**
 * A file's tracks and Cues index, read once and shared. A refusal that did not come from the source is remembered
 * and thrown again.
 */
public final class CuedFile {

  /** The size of each read while the index is read. */
  static final int INDEX_READ_BYTES = 64 * 1024;

  /** The most bytes the header may take. */
  public static final int MAX_HEADER_BYTES = 1024 * 1024;

  /** The most bytes the Cues may take. */
  public static final int CUES_BYTES = 4 * 1024 * 1024;

  /** The bytes counted for each cue point held. */
  static final long POINT_BYTES = 64;

  /**
   * Charged with index.heldBytes() after a successful read and credited back on close.
   */
  private final SubtitleBudget budget;

  /**
   * Null until read, and null again after close.
   */
  private Index index;

  /** Why the index could not be read, if it could not. */
  private IOException refused;

  private boolean closed;

  public CuedFile(SubtitleBudget budget) {
    this.budget = budget;
  }

  /**
   * The index, read on first use.
   *
   * @throws IOException when the file has ended its play, or the index cannot be read
   */
  public synchronized Index index(RangedSource file) throws IOException {
    if (index != null) {
      return index;
    }
    if (closed) {
      throw new IOException("its play has ended");
    }
    if (refused != null) {
      throw refused;
    }
    try {
      index = read(file);
      budget.add(index.heldBytes());
      return index;
    } catch (IOException e) {
      // Only refusals caused by the file's content are remembered. When the source itself failed,
      // refused stays unset, so the next call reads again.
      if (file.failure() == null) {
        refused = e;
      }
      throw e;
    }
  }

  /** Drops the index and returns its bytes to the budget. */
  public synchronized void close() {
    // Because this method is synchronized, it waits for any read in progress. Afterwards index
    // throws instead of reading.
    closed = true;
    if (index != null) {
      budget.add(-index.heldBytes());
    }
    index = null;
  }

  /**
   * A file's tracks and cue points.
   *
   * @param tracks       the file's tracks
   * @param segmentBody  where the Segment's body begins
   * @param length       the file's length
   * @param durationNanos the file's duration, or 0 if unknown
   * @param cues         its cue points
   */
  public record Index(List<MediaTrack> tracks, long segmentBody, long length, long durationNanos,
                      List<CuePoint> cues) {
    /**
     * For example, 1000 cue points count 64000 bytes, and the same figure is added at read and
     * removed at close.
     */
    long heldBytes() {
      return cues.size() * POINT_BYTES;
    }
  }

  /** Reads the header and the Cues, each within its own byte cap. */
  private static Index read(RangedSource file) throws IOException {
    Capped capped = new Capped(file, MAX_HEADER_BYTES);
    // The buffer may keep every byte that both caps together allow.
    ByteSource source = BufferedSource.of(capped, INDEX_READ_BYTES, (long) MAX_HEADER_BYTES + CUES_BYTES);
    WebmDemuxer demuxer = step(() -> WebmDemuxer.open(source, () -> 0L, false),
        file, capped, "its header is larger than " + MAX_HEADER_BYTES + " bytes");
    // A time unit over one second is refused.
    if (demuxer.timestampScaleNanos() > 1_000_000_000L) {
      throw new IOException("its time unit is not a film's");
    }
    // Sets the limit to taken + CUES_BYTES, so the Cues get their full 4 MiB however much of the
    // header's 1 MiB was used; for example, 300 KiB taken gives a limit of 300 KiB + 4 MiB.
    capped.allow(CUES_BYTES);
    List<CuePoint> cues = step(demuxer::cuePoints, file, capped,
        "its Cues are larger than " + CUES_BYTES + " bytes");
    // The length is required as it is stored in the Index.
    long length = file.knownLength();
    if (length < 0) {
      throw new IOException("its host does not say how large the file is");
    }
    return new Index(demuxer.tracks(), demuxer.segmentOffset(), length,
        Math.max(0, demuxer.durationNanos()), cues);
  }

  /** One step of reading the index. */
  private interface Step<T> {
    T run() throws IOException;
  }

  /** Runs a step, turning source failures, cap overruns and other errors into the matching IOException. */
  private static <T> T step(Step<T> step, RangedSource file, Capped capped, String over) throws IOException {
    T result;
    try {
      result = step.run();
    } catch (IOException | RuntimeException e) {
      // The source's failure is checked first, since it may be what made the step throw. A cap
      // overrun comes next, because Capped's empty reply surfaces as a parse error.
      if (file.failure() != null) {
        throw file.failure();
      }
      if (capped.over) {
        throw new IOException(over);
      }
      throw e instanceof IOException io ? io : new IOException("its index could not be read: " + e);
    }
    // A step can also finish on empty bytes from Capped or from a failing source, so the same
    // checks run after a normal return.
    if (file.failure() != null) {
      throw file.failure();
    }
    if (capped.over) {
      throw new IOException(over);
    }
    return result;
  }

  /** Reads from the file until a byte limit is reached, then returns nothing and marks itself over. */
  private static final class Capped implements ByteSource {
    private final RangedSource file;
    private long limit;
    /**
     * Counts bytes actually returned, not bytes asked for.
     */
    private long taken;
    private boolean over;

    Capped(RangedSource file, long limit) {
      this.file = file;
      this.limit = limit;
    }

    /** Allows {@code more} bytes beyond those already taken. */
    void allow(long more) {
      limit = taken + more;
    }

    @Override
    public long length() {
      // Reports the full file length; only reads are capped.
      return file.length();
    }

    @Override
    public byte[] read(long offset, int len) {
      // A read that would pass the limit returns nothing rather than a partial result, and over
      // stays set. For example, with 10 bytes left, a 64 KiB read fails.
      if (len > limit - taken) {
        over = true;
        return new byte[0];
      }
      byte[] bytes = file.read(offset, len);
      taken += bytes.length;
      return bytes;
    }
  }
}
