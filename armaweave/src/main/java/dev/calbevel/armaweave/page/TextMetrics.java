/*
 * Defines the measurements a layout asks of text runs and images. Only textWidth and ascent must
 * be implemented; every other query has a fallback, which is a fixed answer, a fraction of the
 * font size, or the Shaper's code-point rules. The cluster queries spacedClusters and lastSpaced
 * both split the run through clusterEnd, so overriding clusterEnd alone changes all three.
 * Vertical metrics build on size and ascent, and imageIntrinsic builds on imageSize, so supplying
 * pixel sizes alone also yields aspect ratios.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.data.AlphaMask;
import dev.calbevel.armaweave.text.Shaper;

/**
 * The text and image measurement a layout is driven by.
 */
public interface TextMetrics {
  /** The advance width of run {@code t} in {@link Font} {@code face}. */
  float textWidth(String t, Font face);

  /**
   * Measures the runs together, or returns {@code null} to decline. The default declines.
   *
   * @param pairs the runs, in reading order
   * @param face the runs' styling
   * @param rtl whether the runs are right to left
   * @return the joined widths and paint strings, or {@code null} to decline
   */
  default Joined join(String[] pairs, Font face, boolean rtl) {
    // Because the default returns null for every input, an implementation that supplies only
    // textWidth and ascent still satisfies the whole interface.
    return null;
  }

  /**
   * The width adjustments shaping makes to spaces in the run, or {@code null} for none. The default
   * returns {@code null}.
   *
   * @param t the run
   * @param face the span's styling
   * @return the adjustments, or {@code null}
   */
  default int[] spaceLigatures(String t, Font face) {
    return null;
  }

  /** Whether shaping synthesises glyph positions for the run. The default is {@code false}. */
  default boolean synthesisesPosition(String t, Font face) {
    return false;
  }

  /**
   * The end of the grapheme cluster starting at {@code start}. The default is the code-point cluster end.
   *
   * @param t the text
   * @param start where the cluster starts
   * @param face the span's styling
   * @return where the cluster ends
   */
  default int clusterEnd(String t, int start, Font face) {
    // Overrides of this method reach spacedClusters and lastSpaced, since both pass it to the
    // Shaper as their splitting function.
    return Shaper.clusterEnd(t, start);
  }

  /**
   * The spaced clusters of the run, split with {@link #clusterEnd}.
   *
   * @param t the run
   * @param face the span's styling
   * @return the spaced cluster count reported by the shaper
   */
  default int spacedClusters(String t, Font face) {
    // The lambda calls clusterEnd on this instance, not Shaper.clusterEnd directly, so a
    // subclass's cluster rule is what the shaper counts with.
    return Shaper.spacedClusters(t, (s, i) -> clusterEnd(s, i, face));
  }

  /**
   * Whether the run's last cluster is spaced, split with {@link #clusterEnd}.
   *
   * @param t the run
   * @param face the span's styling
   * @return {@code true} at once when the last character is below U+0300, else the shaper's answer
   */
  default boolean lastSpaced(String t, Font face) {
    // Only the last UTF-16 char is tested, so a run ending in a surrogate pair (low surrogates are
    // at least 0xDC00) always goes to the shaper, and so does an empty run.
    if (!t.isEmpty() && t.charAt(t.length() - 1) < 0x300) return true;
    return Shaper.lastSpaced(t, (s, i) -> clusterEnd(s, i, face));
  }

  /**
   * Whether the face has a glyph for {@code cp}.
   *
   * <p>The default reports no glyph.
   */
  default boolean hasGlyph(Font face, int cp) {
    return false;
  }

  /**
   * Whether the face supports the feature {@code tag}. The default assumes it does.
   */
  default boolean hasFeature(Font face, String tag) {
    return true;
  }

  /** The widths and paint strings a {@link #join} produces. */
  record Joined(float[] widths, String[] paint) {}

  /** The face's typographic ascent. */
  float ascent(Font face);

  /** The face's typographic descent; by default the size less the ascent, never below {@code 0}. */
  default float descent(Font face) {
    // For example, size 16 with ascent 18 gives 0 rather than -2.
    return Math.max(0, face.size() - ascent(face));
  }

  /** The height of a {@code normal} line; by default 115% of the size, rounded. */
  default float normalLineHeight(Font face) {
    // For example, size 16 gives 18.4, which rounds to 18.
    return Math.round(face.size() * 1.15f);
  }

  /**
   * The extent the run's ink covers, or {@code null} when unknown. The default returns {@code null}.
   *
   * @param face the styling to measure in
   * @param t the run
   * @return the extent, or {@code null}
   */
  default float[] usedExtent(Font face, String t) {
    return null;
  }

  /**
   * The face's cap height; by default a {@code 0.7em} estimate.
   */
  default float capHeight(Font face) {
    // For example, size 20 gives 14.
    return face.size() * 0.7f;
  }

  /**
   * The face's baseline named {@code key}, or {@code NaN} when unknown. The default returns {@code NaN}.
   */
  default float baseline(Font face, String key) {
    return Float.NaN;
  }

  /** The face's x-height; by default a {@code 0.5em} estimate. */
  default float xHeight(Font face) {
    // For example, size 20 gives 10.
    return face.size() * 0.5f;
  }

  /** The face's minimum line height; {@code 0} by default. */
  default float minLineHeight(Font face) {
    return 0f;
  }

  /**
   * Whether the image at {@code src} should be read. The default reads every image.
   *
   * @param src the image's key
   * @return whether to read it
   */
  default boolean readsImage(String src) {
    return true;
  }

  /**
   * An image's natural pixel size, or null when it cannot be read.
   *
   * @param src the image's path
   * @return {@code {width, height}} in pixels, or {@code null}
   */
  default float[] imageSize(String src) {
    return null;
  }

  /**
   * An image's natural width, natural height, and width/height ratio, or null where its natural size
   * cannot be read. The ratio is {@code Float.NaN} when the height is not positive.
   *
   * @param src the image's path
   * @return {@code {width, height, ratio}} in pixels, or {@code null}
   */
  default float[] imageIntrinsic(String src) {
    float[] s = imageSize(src);
    // For example, 200 by 100 gives {200, 100, 2}; a height of 0 gives NaN, not the infinity that
    // float division would produce.
    return s == null ? null : new float[] {s[0], s[1], s[1] > 0 ? s[0] / s[1] : Float.NaN};
  }

  /**
   * An image's alpha mask, or {@code null}. The default returns {@code null}.
   *
   * @param src the image's path
   * @return the image as a mask, or {@code null}
   */
  default AlphaMask shapeMask(String src) {
    return null;
  }
}
