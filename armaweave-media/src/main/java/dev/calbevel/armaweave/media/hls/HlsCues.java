/*
 * Moves a WebVTT subtitle piece's cues onto stream time. read parses the body, timestampMap and
 * parseMap pull the MPEGTS and LOCAL pair from the header, and shift turns that pair, the piece's
 * start and the origin into one offset added to every cue. key gives a value, rounded to
 * milliseconds, that compares equal for cues with the same times and text.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.webvtt.Cue;
import dev.calbevel.armaweave.webvtt.VttFile;
import dev.calbevel.armaweave.webvtt.WebVtt;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the WebVTT pieces of an HLS subtitle rendition and moves their cues onto the stream's timeline by the piece's
 * {@code X-TIMESTAMP-MAP} header.
 */
final class HlsCues {

  /** The 33-bit MPEG-2 clock the header counts in wraps every 26.5 hours. */
  private static final long WRAP = 1L << 33;

  private HlsCues() {}

  /** The header's claim: which MPEG-2 clock tick the stream has reached when the cue clock has reached {@code local}. */
  record TimestampMap(long mpegts, double local) {}

  private static final TimestampMap NO_MAP = new TimestampMap(0, 0);
  private static final String MAP = "X-TIMESTAMP-MAP=";

  /**
   * The cues of one piece, moved to where they belong in time, or null when the body is not valid WebVTT. Cues that end before zero
   * are dropped, and starts before zero are clamped to it.
   */
  static List<Cue> read(byte[] body, long pieceStartNanos, long originNanos) {
    VttFile f = WebVtt.parse(body);
    if (!f.valid()) return null;
    TimestampMap map = timestampMap(f.headers());
    // With no usable header, the piece is treated as if tick 0 met cue time 0.
    double shift = shift(map == null? NO_MAP: map, pieceStartNanos, originNanos);
    List<Cue> out = new ArrayList<>(f.cues().size());
    for (Cue c : f.cues()) {
      double end = c.end() + shift;
      if (end > 0)
        out.add(moved(c, Math.max(0, c.start() + shift), end));
    }
    return out;
  }

  /**
   * The amount to add to a cue time so it lies in seconds from the origin. Of the ticks the 33-bit wrap may stand for, the one nearest
   * to the piece's start is taken.
   */
  static double shift(TimestampMap map, long pieceStartNanos, long originNanos) {
    // Piece start plus origin in 90 kHz ticks: 10 s gives 900,000.
    long reference = Math.round((originNanos + pieceStartNanos) / 1e9 * 90_000);
    // Adds the multiple of 2^33 that brings mpegts within half a wrap of the reference. With
    // mpegts 900,000 and a reference of WRAP + 900,000 (the clock has wrapped), floorDiv gives 1
    // and ticks become WRAP + 900,000.
    long ticks = map.mpegts() + Math.floorDiv((reference - map.mpegts() + (WRAP >> 1)), WRAP) * WRAP;
    // Stream seconds at the header's tick, less LOCAL and the origin: mpegts 900,000 with local 0
    // and origin 0 shifts cues by 10 s.
    return ticks / 90_000.0 - map.local() - originNanos / 1e9;
  }

  /** A copy of the cue with a new start and end. */
  private static Cue moved(Cue c, double start, double end) {
    return new Cue(c.id(), start, end, c.vertical(), c.snapToLines(), c.line(), c.lineAlign(),
                   c.position(), c.positionAlign(), c.size(), c.align(), c.region(), c.text());
  }

  /** The first {@code X-TIMESTAMP-MAP} line among the headers, or null when there is none or it doesn't parse. */
  static TimestampMap timestampMap(List<String> headers) {
    for (String line : headers)
      if (line.startsWith(MAP))
        return parseMap(line.substring(MAP.length()).strip());
    return null;
  }

  private static TimestampMap parseMap(String value) {
    long mpegts = -1;
    double local = Double.NaN;
    // The loop also runs when at equals the length, so the last part is read. Parts other than
    // MPEGTS and LOCAL are ignored, and a repeated key keeps its last value.
    for (int at = 0; at <= value.length();) {
      int comma = value.indexOf(',', at);
      if (comma < 0)
        comma = value.length();
      String p = value.substring(at, comma).strip();
      if (p.startsWith("MPEGTS:"))
        mpegts = number(p.substring(7).strip());
      else if (p.startsWith("LOCAL:"))
        local = timestamp(p.substring(6).strip());
      at = comma + 1;
    }
    return mpegts < 0 || Double.isNaN(local)? null: new TimestampMap(mpegts, local);
  }

  private static long number(String s) {
    if (s.isEmpty() || s.length() > 18)
      return -1; // up to 18 digits always fits in a long
    long v = 0;
    for (int i = 0; i < s.length(); i++) {
      int d = s.charAt(i) - '0';
      if (d < 0 || d > 9)
        return -1;
      v = v * 10 + d;
    }
    return v;
  }

  /** A WebVTT timestamp, {@code [hh:]mm:ss.ttt}, in seconds, or NaN when it is malformed. */
  private static double timestamp(String s) {
    int dot = s.lastIndexOf('.');
    int secondsAt = s.lastIndexOf(':', dot) + 1;
    int minutesAt = secondsAt < 2 ? -1 : s.lastIndexOf(':', secondsAt - 2) + 1;
    // Needs exactly three fraction digits, two seconds digits and two minutes digits: "01:02.500"
    // gives 62.5 s. The hours field may have any length up to 18 digits.
    if (dot < 0 || s.length() - dot != 4 || secondsAt < 2 || dot - secondsAt != 2 || secondsAt - 1 - minutesAt != 2)
      return Double.NaN;
    long millis = number(s.substring(dot + 1));
    long seconds = number(s.substring(secondsAt, dot));
    long minutes = number(s.substring(minutesAt, secondsAt - 1));
    // A minutesAt of 1 means a leading colon with no hours digits, which is rejected.
    long hours = minutesAt == 0 ? 0 : minutesAt >= 2 ? number(s.substring(0, minutesAt - 1)) : -1;
    if (millis < 0 || seconds < 0 || seconds > 59 || minutes < 0 || minutes > 59 || hours < 0)
      return Double.NaN;
    return hours * 3600.0 + minutes * 60L + seconds + millis / 1000.0;
  }

  /** A cue's times, in milliseconds, and its text. */
  record Key(long start, long end, String text) {}

  static Key key(Cue c) {
    // Rounding to whole milliseconds makes cues whose times differ only by floating-point error
    // give equal keys.
    return new Key(Math.round(c.start() * 1000), Math.round(c.end() * 1000), c.text());
  }
}
