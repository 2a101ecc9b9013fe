package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Turns the text of a WebVTT or SubRip file into cues. */
public final class CueParser {

  /** The most cues kept from one file. */
  public static final int MAX_CUES = 10000;

  /** The shortest cue, in milliseconds, that is kept. */
  public static final long MIN_CUE_MILLIS = 50;

  /** The longest cleaned text a cue keeps. */
  public static final int MAX_CUE_TEXT_LENGTH = 500;
  /** The longest raw cue text read before cleaning. */
  public static final int MAX_RAW_CUE_LENGTH = 2000;

  private static final Pattern ASS_OVERRIDE = Pattern.compile("\\{\\\\[^}]*}");
  private static final Pattern HTML_TAG = Pattern.compile("</?[a-zA-Z][^>]*>");
  /** A timestamp tag inside a cue; captures the optional hours, minutes, seconds and milliseconds. */
  private static final Pattern TIMESTAMP_TAG = Pattern.compile("<(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})>");
  /** The most digits an hour count may have. */
  private static final int MAX_HOUR_DIGITS = 9;
  private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]{1,6}|#\\d{1,7}|[a-zA-Z]{2,8});");

  private CueParser() {
  }

  /** Parses a WebVTT file. Blocks that are not cues (STYLE, REGION, NOTE) are skipped. */
  public static List<SubtitleCue> parseWebVtt(String content) {
    return parse(content, true, null);
  }

  /** Parses a SubRip file. */
  public static List<SubtitleCue> parseSrt(String content) {
    return parse(content, false, null);
  }

  /** Like {@link #parseWebVtt(String)}, but reports problems found to {@code problem}. */
  public static List<SubtitleCue> parseWebVtt(String content, Consumer<String> problem) {
    return parse(content, true, problem);
  }

  /** Like {@link #parseSrt(String)}, but reports problems found to {@code problem}. */
  public static List<SubtitleCue> parseSrt(String content, Consumer<String> problem) {
    return parse(content, false, problem);
  }

  private static List<SubtitleCue> parse(String content, boolean webVtt, Consumer<String> problem) {
    DecodeProblems problems = new DecodeProblems(problem);
    List<SubtitleCue> cues = new ArrayList<>();
    if (content == null || content.isEmpty()) {
      return cues;
    }
    String normalized = content.replace("\r\n", "\n").replace('\r', '\n');
    String[] lines = normalized.split("\n", -1);
    int i = 0;
    while (i < lines.length && cues.size() < MAX_CUES) {
      long[] times = timing(lines[i]);
      if (times == null) {
        i++;
        continue;
      }
      long start = times[0];
      long end = times[1];
      i++;
      StringBuilder text = new StringBuilder();
      while (i < lines.length && (webVtt ? !lines[i].isEmpty() : !lines[i].isBlank()) && timing(lines[i]) == null) {
        if (text.length() > 0) {
          text.append('\n');
        }
        text.append(lines[i]);
        i++;
      }
      SubtitleCue cue;
      try {
        cue = cue(start, end, text.toString(), webVtt);
      } catch (IllegalArgumentException malformed) {
        problems.count("a cue this mod could not read");
        continue;
      }
      if (cue != null) {
        cues.add(cue);
      }
    }
    // The cap was reached: report it if any cue remains unread.
    for (int rest = i; cues.size() >= MAX_CUES && rest < lines.length; rest++) {
      if (timing(lines[rest]) != null) {
        problems.count("more cues close together than this mod keeps at once; later ones wait");
        break;
      }
    }
    return cues;
  }

  /**
   * Builds one cue from its timing and raw text, or returns null when the cleaned text is empty or the cue is
   * shorter than {@link #MIN_CUE_MILLIS}.
   */
  public static SubtitleCue cue(long startMs, long endMs, String raw, boolean webVtt) {
    // Cut the raw text before cleaning, so an oversized cue costs only a bounded amount of work.
    raw = cut(raw == null ? "" : raw);
    String text = clean(raw.replace("\r\n", "\n").replace('\r', '\n'));
    if (text.isEmpty()) {
      return null;
    }
    if (endMs - startMs < MIN_CUE_MILLIS) {
      return null;
    }
    text = cut(text, MAX_CUE_TEXT_LENGTH);
    return new SubtitleCue(startMs, endMs, text, webVtt ? reveals(raw, startMs, text) : List.of());
  }

  /** {@link #cut(String, int)} at the raw cue cap. */
  private static String cut(String raw) {
    return cut(raw, MAX_RAW_CUE_LENGTH);
  }

  /** Cuts {@code text} to at most {@code most} chars without splitting a surrogate pair. */
  private static String cut(String text, int most) {
    if (text.length() <= most) {
      return text;
    }
    return text.substring(0, Character.isHighSurrogate(text.charAt(most - 1)) ? most - 1 : most);
  }

  /**
   * The steps in which the cue's text is revealed, read from its timestamp tags, or an empty list when there are
   * none or the tags do not line up with the cleaned text.
   */
  private static List<SubtitleCue.Reveal> reveals(String raw, long start, String cleaned) {
    Matcher tag = TIMESTAMP_TAG.matcher(raw);
    List<SubtitleCue.Reveal> reveals = new ArrayList<>();
    long at = start;
    while (tag.find() && reveals.size() < 63) {
      String shown = clean(raw.substring(0, tag.start()));
      if (!cleaned.startsWith(shown)) {
        return List.of();
      }
      reveals.add(new SubtitleCue.Reveal(at, shown.length()));
      at = Math.max(at, timeMs(tag, 1));
    }
    if (reveals.isEmpty()) {
      return List.of();
    }
    reveals.add(new SubtitleCue.Reveal(at, cleaned.length()));
    return reveals;
  }

  /** A cue's timing line as {start, end} in milliseconds, or null if the line is none. */
  static long[] timing(String line) {
    for (int arrow = line.indexOf("-->"); arrow >= 0; arrow = line.indexOf("-->", arrow + 1)) {
      int before = arrow;
      while (before > 0 && space(line.charAt(before - 1))) {
        before--;
      }
      long start = timeEndingAt(line, before);
      if (start < 0) {
        continue;
      }
      int after = arrow + 3;
      while (after < line.length() && space(line.charAt(after))) {
        after++;
      }
      long end = timeFrom(line, after);
      if (end >= 0) {
        return new long[] {start, end};
      }
    }
    return null;
  }

  /** The spaces allowed around the arrow of a timing line. */
  private static boolean space(char c) {
    return c == ' ' || c == '\t' || c == '\u000B' || c == '\f';
  }

  /** The clock ending just before {@code end}, with optional hours, in milliseconds, or {@code -1} if none. */
  private static long timeEndingAt(String line, int end) {
    int ms = end - 3;
    if (ms < 6 || digits(line, ms, end) != 3 || !separator(line.charAt(ms - 1))
        || digits(line, ms - 3, ms - 1) != 2 || line.charAt(ms - 4) != ':'
        || digits(line, ms - 6, ms - 4) != 2) {
      return -1;
    }
    int minutes = ms - 6;
    long hours = 0;
    if (minutes >= 2 && line.charAt(minutes - 1) == ':' && digit(line.charAt(minutes - 2))) {
      int from = minutes - 1;
      while (from > 0 && digit(line.charAt(from - 1))) {
        from--;
      }
      if (minutes - 1 - from > MAX_HOUR_DIGITS) {
        return -1;
      }
      hours = Long.parseLong(line, from, minutes - 1, 10);
    }
    return millis(hours, line, minutes);
  }

  /** The clock starting at {@code from}, with optional hours, in milliseconds, or {@code -1} if none. */
  private static long timeFrom(String line, int from) {
    int run = from;
    while (run < line.length() && digit(line.charAt(run))) {
      run++;
    }
    int length = run - from;
    if (length >= 1 && length <= MAX_HOUR_DIGITS && clock(line, run + 1, true)) {
      return millis(Long.parseLong(line, from, run, 10), line, run + 1);
    }
    if (length == 2 && clock(line, from, false)) {
      return millis(0, line, from);
    }
    return -1;
  }

  /** Whether a {@code mm:ss.mmm} clock begins at {@code at}; {@code afterHours} also requires a colon before it. */
  private static boolean clock(String line, int at, boolean afterHours) {
    if (afterHours && (at > line.length() || line.charAt(at - 1) != ':')) {
      return false;
    }
    return at + 9 <= line.length() && digits(line, at, at + 2) == 2 && line.charAt(at + 2) == ':'
        && digits(line, at + 3, at + 5) == 2 && separator(line.charAt(at + 5))
        && digits(line, at + 6, at + 9) == 3;
  }

  /** The time whose minutes begin at {@code minutes}, in milliseconds. */
  private static long millis(long hours, String line, int minutes) {
    long min  = Long.parseLong(line, minutes, minutes + 2, 10);
    long sec  = Long.parseLong(line, minutes + 3, minutes + 5, 10);
    long ms   = Long.parseLong(line, minutes + 6, minutes + 9, 10);
    return ((hours * 60 + min) * 60 + sec) * 1000 + ms;
  }

  /** The count of chars from {@code from} to {@code to} when all are ASCII digits, or {@code -1}. */
  private static int digits(String line, int from, int to) {
    if (from < 0 || to > line.length()) {
      return -1;
    }
    for (int i = from; i < to; i++) {
      if (!digit(line.charAt(i))) {
        return -1;
      }
    }
    return to - from;
  }

  private static boolean digit(char c) {
    return c >= '0' && c <= '9';
  }

  private static boolean separator(char c) {
    return c == '.' || c == ',';
  }

  /**
   * The time in the groups from {@code groupStart} on (optional hours, minutes, seconds, milliseconds), in
   * milliseconds.
   *
   * @throws IllegalArgumentException when the hour count has too many digits
   */
  private static long timeMs(Matcher m, int groupStart) {
    String hours = m.group(groupStart);
    if (hours != null && hours.length() > MAX_HOUR_DIGITS) {
      throw new IllegalArgumentException("a cue time too far on");
    }
    long h = hours == null ? 0 : Long.parseLong(hours);
    long min = Long.parseLong(m.group(groupStart + 1));
    long sec = Long.parseLong(m.group(groupStart + 2));
    long ms = Long.parseLong(m.group(groupStart + 3));
    return ((h * 60 + min) * 60 + sec) * 1000 + ms;
  }

  /** Strips tags and decodes entities, keeping line breaks and dropping blank lines. */
  private static String clean(String text) {
    text = ASS_OVERRIDE.matcher(text).replaceAll("");
    text = TIMESTAMP_TAG.matcher(text).replaceAll("");
    text = HTML_TAG.matcher(text).replaceAll("");
    text = shownText(decodeEntities(text));
    StringBuilder lines = new StringBuilder();
    for (String line : text.split("\n")) {
      if (line.isBlank()) {
        continue;
      }
      if (lines.length() > 0) {
        lines.append('\n');
      }
      lines.append(line.strip());
    }
    return lines.toString();
  }

  /** Whether a character may be shown: line breaks are, control characters and bidi embeddings/isolates are not. */
  static boolean shown(int c) {
    if (c == '\n') {
      return true;
    }
    if (Character.isISOControl(c)) {
      return false;
    }
    return (c < 0x202A || c > 0x202E)   // bidi embeddings and overrides
        && (c < 0x2066 || c > 0x2069);  // bidi isolates
  }

  /** Whether a character is a joiner or a directional mark. */
  static boolean mark(int c) {
    return c == 0x200C || c == 0x200D || c == 0x200E || c == 0x200F || c == 0x061C;
  }

  /**
   * {@code text} with only the characters {@link #shown} keeps, tabs turned into spaces; returned unchanged when
   * nothing needs dropping.
   */
  static String shownText(String text) {
    int i = 0;
    while (i < text.length() && shown(text.charAt(i))) {
      i++;
    }
    if (i == text.length()) {
      return text;
    }
    StringBuilder out = new StringBuilder(text.length());
    out.append(text, 0, i);
    for (; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\t') {
        out.append(' ');
      } else if (shown(c)) {
        out.append(c);
      }
    }
    return out.toString();
  }

  /** Decodes a few named entities and numeric character references; unknown ones stay as written. */
  static String decodeEntities(String text) {
    if (text.indexOf('&') < 0) {
      return text;
    }
    Matcher m = ENTITY.matcher(text);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String name = m.group(1);
      String decoded = switch (name) {
        case "amp" -> "&";
        case "lt" -> "<";
        case "gt" -> ">";
        case "quot" -> "\"";
        case "apos" -> "'";
        case "nbsp" -> " ";
        case "lrm", "rlm" -> "";
        default -> numeric(name);
      };
      m.appendReplacement(out, Matcher.quoteReplacement(decoded == null ? m.group() : decoded));
    }
    m.appendTail(out);
    return out.toString();
  }

  /** A numeric character reference decoded, or null if it is not one, invalid, or a control character. */
  private static String numeric(String name) {
    int codePoint;
    if (name.startsWith("#")) {
      try {
        codePoint = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
            ? Integer.parseInt(name.substring(2), 16)
            : Integer.parseInt(name.substring(1));
      } catch (NumberFormatException invalid) {
        return null;
      }
      if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)) {
        return null;
      }
      return new String(Character.toChars(codePoint));
    } else {
      return null;
    }
  }
}
