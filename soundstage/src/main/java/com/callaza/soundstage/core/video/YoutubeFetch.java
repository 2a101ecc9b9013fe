/*
 * Opens byte ranges of one YouTube stream URL as a WebMediaFetch.Body. A short bounded range goes
 * out as one request; anything else goes through pieces. pieces probes with a strictly ranged
 * first request, and if the answer is ranged with a known total it is wrapped in Pieces. Pieces
 * then requests each following range lazily as reads reach the end of the current one. A server
 * that refuses ranges or gives no total is read in one unbounded request instead, and every
 * request is checked by YoutubeStreamUrls::isAcceptable.
 */
package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.function.Supplier;

/**
 * Ranged reads from one YouTube stream URL. Long ranges are read in {@link #CHUNK_BYTES} pieces,
 * each its own ranged request.
 */
public final class YoutubeFetch {

  /**
   * 10 MiB per piece.
   */
  public static final long CHUNK_BYTES = 10L * 1024 * 1024;

  private YoutubeFetch() {
  }

  /**
   * The bytes from {@code from} onwards, read in {@link #CHUNK_BYTES} pieces.
   */
  public static WebMediaFetch.Body open(Supplier<HttpInterface> client, URI url, long from)
    throws IOException {
    return pieces(client, url, from, CHUNK_BYTES);
  }

  /**
   * The bytes from {@code from} to {@code to}: one single request when the range fits in one
   * piece, {@link #open(Supplier, URI, long) from} onwards otherwise.
   */
  public static WebMediaFetch.Body open(Supplier<HttpInterface> client, URI url, long from, long to)
    throws IOException {
    // A negative from is clamped to 0.
    long start = Math.max(0, from);
    // The range is inclusive: 0..10485759 is exactly CHUNK_BYTES and goes out as one request,
    // while 0..10485760 does not. A to below start also falls through, and it then reads from
    // start to the end, ignoring to.
    if (to >= start && to - start + 1 <= CHUNK_BYTES) {
      return WebMediaFetch.open(client, url, start, to, YoutubeStreamUrls::isAcceptable,
        RangedReader.Whole.POSITION);
    }
    return open(client, url, from);
  }

  /**
   * The public paths always pass CHUNK_BYTES as chunk.
   */
  static WebMediaFetch.Body pieces(Supplier<HttpInterface> client, URI url, long from, long chunk)
    throws IOException {
    long start = Math.max(0, from);
    // The first piece is asked strictly ranged; a server that refuses ranges is read whole instead.
    WebMediaFetch.Body first;
    try {
      // Example: start 5 with a chunk of 10 MiB asks for bytes 5..10485764.
      first = WebMediaFetch.open(client, url, start, start + chunk - 1,
        YoutubeStreamUrls::isAcceptable, RangedReader.Whole.REFUSE);
    } catch (WebMediaFetch.NoRanges whole) {
      return WebMediaFetch.open(client, url, start, -1, YoutubeStreamUrls::isAcceptable,
        RangedReader.Whole.POSITION);
    }
    // Pieces needs total to know where to stop and how long the last piece is. An answer that is
    // not ranged, or whose total is negative (unknown), is closed and the stream is reopened
    // unbounded.
    if (first.ranged() && first.total() >= 0) {
      return new Pieces(client, url, chunk, first);
    }
    first.close();
    return WebMediaFetch.open(client, url, start, -1, YoutubeStreamUrls::isAcceptable,
      RangedReader.Whole.POSITION);
  }

  /**
   * The stream read piece by piece: a read never crosses a piece's end, and the next piece is
   * requested once the current one is used up.
   */
  private static final class Pieces extends InputStream implements WebMediaFetch.Body {
    private final Supplier<HttpInterface> client;
    private final URI url;
    private final long chunk;
    /**
     * start and total come from the first answer and never change. position is the next absolute
     * byte to return, and pieceEnd is the exclusive end of the current piece.
     */
    private final long start;
    private final long total;
    private WebMediaFetch.Body piece;
    private long position;
    private long pieceEnd;
    private boolean closed;

    Pieces(Supplier<HttpInterface> client, URI url, long chunk, WebMediaFetch.Body first) {
      this.client = client;
      this.url = url;
      this.chunk = chunk;
      this.start = first.start();
      this.total = first.total();
      this.piece = first;
      this.position = start;
      // A first piece of unknown length is taken to run to the end of the stream.
      this.pieceEnd = first.length() < 0 ? total : start + first.length();
    }

    @Override
    public long start() {
      return start;
    }

    @Override
    public long length() {
      // Counts from start to the end of the whole stream, not just the first piece.
      return total - start;
    }

    @Override
    public long total() {
      return total;
    }

    @Override
    public boolean ranged() {
      return true;
    }

    @Override
    public InputStream stream() {
      return this;
    }

    @Override
    public int read() throws IOException {
      byte[] one = new byte[1];
      // Masks the byte to 0..255 so that a 0xFF byte is not mistaken for end of stream (-1).
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      if (length == 0) {
        return 0;
      }
      // Stops at total even if the server would send more, and returns -1 once closed.
      while (!closed && position < total) {
        if (position >= pieceEnd) {
          // position equals pieceEnd here, so the next piece begins right after the last byte
          // returned.
          next();
        }
        // Capping at pieceEnd keeps a read inside the piece's range. The minimum never exceeds
        // length, an int, so the cast cannot overflow.
        int read = piece.stream().read(buffer, offset, (int) Math.min(length, pieceEnd - position));
        if (read > 0) {
          position += read;
          return read;
        }
        if (position < pieceEnd) {
          // The piece's stream ended before the end of its range.
          throw new IOException("a YouTube stream ended " + (pieceEnd - position) + " bytes early");
        }
        // The piece is used up: the next loop requests the following one.
      }
      return -1;
    }

    private void next() throws IOException {
      piece.close();
      // Example: with total 25 MiB, position 20 MiB and chunk 10 MiB, to is 25 MiB - 1, so the
      // last piece is only 5 MiB.
      long to = Math.min(total, position + chunk) - 1;
      piece = WebMediaFetch.open(client, url, position, to, YoutubeStreamUrls::isAcceptable,
        RangedReader.Whole.REFUSE);
      // Once reading in pieces, a whole-body answer could not be lined up with position, so it is
      // refused.
      if (!piece.ranged()) {
        piece.close();
        throw new IOException("a YouTube stream stopped answering in pieces");
      }
      // An unknown piece length falls back to the requested end, to + 1.
      pieceEnd = piece.length() < 0 ? to + 1 : position + piece.length();
    }

    @Override
    public void close() {
      closed = true;
      piece.close();
    }
  }
}
