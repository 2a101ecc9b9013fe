/*
 * Holds one caption appearance as an immutable record whose compact constructor normalises every
 * field, so each with-method, the TODAY default and every Look preset are already clamped and
 * defaulted. Presets are built by chaining with-methods off TODAY, and look() maps any style back
 * to its preset by plain record equality over all thirteen fields, fade included. Colours are kept
 * as 24-bit RGB plus a separate percentage opacity. textArgb, boxArgb and windowArgb join the two
 * through alpha, while hex and parseHex turn RGB into text and back.
 */
package com.callaza.soundstage.core.video;

import java.util.List;
import java.util.Locale;

/**
 * <h2>How a caption looks.</h2>
 *
 * <p>Font, size, colours and opacities, edge, position, line count, sound-tag handling and fade. The
 * compact constructor clamps or defaults every field, so no field is ever {@code null} or out of
 * range.</p>
 *
 * @param font        One of {@link #FONTS}; anything else becomes {@link #NOTO_SANS}.
 * @param size        The text size, clamped to {@link #MIN_SIZE}..{@link #MAX_SIZE}.
 * @param textRgb     The text colour, packed {@code 0xRRGGBB}; the opacity rides in
 *                    {@link #textOpacity}. Any top byte is dropped.
 * @param textOpacity The text opacity, as a percentage, at least {@link #MIN_TEXT_OPACITY}.
 * @param edge        The text edge; {@code null} becomes {@link Edge#NONE}.
 * @param boxRgb      The box colour, packed {@code 0xRRGGBB}; the opacity rides in
 *                    {@link #boxOpacity}.
 * @param boxOpacity  The box opacity, as a percentage, {@code 0} for no box.
 * @param windowRgb   The window colour, packed {@code 0xRRGGBB}; the opacity rides in
 *                    {@link #windowOpacity}.
 * @param windowOpacity The window opacity, as a percentage.
 * @param position    Where the caption stands on the picture; {@code null} becomes {@link Position#FOOT}.
 * @param lines       How many lines it may keep: 1, 2 or 3.
 * @param soundTags   How sound tags are shown; {@code null} becomes {@link SoundTags#SHOW}.
 * @param fade        Whether lines fade in and out rather than cut.
 */
public record CaptionStyle(
        String font,
        int size,
        int textRgb,
        int textOpacity,
        Edge edge,
        int boxRgb,
        int boxOpacity,
        int windowRgb,
        int windowOpacity,
        Position position,
        int lines,
        SoundTags soundTags,
        boolean fade) {

    /** The text edges. Defaults to {@link #NONE}. */
    public enum Edge { NONE, OUTLINE, SHADOW, RAISED, DEPRESSED }

    /** Where the caption stands upon the picture. Defaults to {@link #FOOT}. */
    public enum Position { FOOT, INSIDE, TOP }

    /** Whether sound tags are shown, dimmed or hidden. Defaults to {@link #SHOW}. */
    public enum SoundTags { SHOW, DIM, HIDE }

    /** The default font. */
    public static final String NOTO_SANS = "noto_sans";
    /**
     * The other accepted font keys; the constructor keeps a key only while it is listed in FONTS,
     * so a new font has to be added there as well.
     */
    public static final String ATKINSON = "atkinson_hyperlegible";
    public static final String NOTO_SERIF = "noto_serif";
    public static final String NOTO_SANS_MONO = "noto_sans_mono";

    public static final List<String> FONTS = List.of(NOTO_SANS, ATKINSON, NOTO_SERIF, NOTO_SANS_MONO);

    /** The preset colours offered first. */
    public static final List<Integer> COLOURS = List.of(
            0xFFFFFF, 0xFFD400, 0x3CE05A, 0x2EE6F0, 0x4A7BFF, 0xFF4FD8, 0xFF4A4A, 0x000000);

    /**
     * Text size bounds applied by the constructor: withSize(400) yields 300 and withSize(10)
     * yields 50.
     */
    public static final int MIN_SIZE = 50;
    public static final int MAX_SIZE = 300;
    /**
     * Floor for text opacity: withTextOpacity(0) yields 25, so text can never be made fully
     * transparent, unlike the box and window, which may go to 0.
     */
    public static final int MIN_TEXT_OPACITY = 25;
    /**
     * Named sizes, all within MIN_SIZE..MAX_SIZE so they pass the clamp unchanged; MEDIUM is the
     * size TODAY uses.
     */
    public static final int SMALL = 78;
    public static final int MEDIUM = 100;
    public static final int LARGE = 140;

    /** The default: white text on a 75% black box, at the foot, three lines, sound tags shown. */
    public static final CaptionStyle TODAY =
            new CaptionStyle(NOTO_SANS, MEDIUM, 0xFFFFFF, 100, Edge.NONE, 0x000000, 75, 0x000000, 0, Position.FOOT, 3, SoundTags.SHOW, false);

    /**
     * Named presets, each a complete style derived from {@link CaptionStyle#TODAY}. The stored key is
     * the name, lower-cased.
     */
    public enum Look {
        /** The default style. */
        TODAY(CaptionStyle.TODAY),

        /** The default on two lines. */
        YOUTUBE(CaptionStyle.TODAY.withLines(2)),

        /** Yellow outlined text with no box. */
        CINEMA(CaptionStyle.TODAY.withFont(ATKINSON)
                .withTextRgb(0xFFD400).withBoxOpacity(0).withEdge(Edge.OUTLINE)),

        /** Larger text on a solid black box. */
        HIGH_CONTRAST(CaptionStyle.TODAY.withFont(ATKINSON).withSize(120).withBoxOpacity(100)),

        /** The default in a much larger, legible face. */
        LARGE_PRINT(CaptionStyle.TODAY.withFont(ATKINSON).withSize(170)),

        /** No box, a shadow edge, sound tags hidden, two lines. */
        MINIMAL(CaptionStyle.TODAY.withBoxOpacity(0).withEdge(Edge.SHADOW).withSoundTags(SoundTags.HIDE)
                .withLines(2));

        private final CaptionStyle style;

        Look(CaptionStyle style) {
            this.style = style;
        }

        public CaptionStyle style() {
            return style;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public CaptionStyle {
        // The null test has to come first because an immutable List.of list throws
        // NullPointerException on contains(null); a null or unknown font becomes NOTO_SANS.
        font = font != null && FONTS.contains(font) ? font : NOTO_SANS;
        size = clamp(size, MIN_SIZE, MAX_SIZE);
        // Masking drops any alpha byte, so 0x80FF0000 is stored as 0xFF0000 and the ARGB getters
        // can OR a fresh alpha on top without mixing bits.
        textRgb = textRgb & 0xFFFFFF;
        textOpacity = clamp(textOpacity, MIN_TEXT_OPACITY, 100);
        edge = edge == null ? Edge.NONE : edge;
        boxRgb = boxRgb & 0xFFFFFF;
        boxOpacity = clamp(boxOpacity, 0, 100);
        windowRgb = windowRgb & 0xFFFFFF;
        windowOpacity = clamp(windowOpacity, 0, 100);
        position = position == null ? Position.FOOT : position;
        // Out-of-range counts are pulled in: withLines(0) gives 1 and withLines(5) gives 3.
        lines = clamp(lines, 1, 3);
        soundTags = soundTags == null ? SoundTags.SHOW : soundTags;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** The look this exact style equals, or {@code null} for a custom style. */
    public Look look() {
        // Because the constructor normalises, a style built from out-of-range values can still
        // match: TODAY.withLines(5) is clamped to 3 and returns Look.TODAY. The first matching
        // preset in declaration order wins.
        for (Look look : Look.values()) {
            if (look.style.equals(this)) return look;
        }
        return null;
    }

    /** Percentage opacity to an alpha byte: {@code 0} is transparent, {@code 255} solid. */
    public static int alpha(int opacityPercent) {
        // Rounds to the nearest byte: 75 gives 191.25, so 191; 100 gives 255 and 0 gives 0.
        // Opacities from this record are already within 0..100.
        return Math.round(opacityPercent * 255f / 100f);
    }

    /** The text colour as a packed {@code 0xAARRGGBB}. */
    public int textArgb() {
        // Alpha goes into the top byte above the 24-bit RGB: white at 100% is 0xFFFFFFFF, which
        // reads as -1 as a signed int.
        return alpha(textOpacity) << 24 | textRgb;
    }

    /** The box colour as a packed {@code 0xAARRGGBB}. */
    public int boxArgb() {
        // The default box, black at 75%, gives 0xBF000000; an opacity of 0 leaves alpha 0, a fully
        // transparent box.
        return alpha(boxOpacity) << 24 | boxRgb;
    }

    /** The window colour as a packed {@code 0xAARRGGBB}. */
    public int windowArgb() {
        return alpha(windowOpacity) << 24 | windowRgb;
    }

    /** How many lines of this size fit in the picture's height. */
    public double linesPerPicture() {
        // Inversely proportional to size: MEDIUM gives 14.0, MAX_SIZE about 4.67 and MIN_SIZE
        // 28.0.
        return 1400.0 / size;
    }

    /** A packed colour as {@code #RRGGBB}, uppercase, without alpha. */
    public static String hex(int argb) {
        // The mask discards alpha before formatting, and %06X pads with zeros, so 0xBF0000FF gives
        // #0000FF.
        return String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF);
    }

    /** {@link #hex} in reverse; anything not six hex digits (after an optional {@code #}) gives {@code fallback}. */
    public static int parseHex(String text, int fallback) {
        if (text == null) return fallback;
        // Surrounding whitespace and one leading # are removed before the length check, so "
        // #ffd400 " parses to 0xFFD400 while a three-digit #FD4 gives fallback.
        String hex = text.strip();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (hex.length() != 6) return fallback;
        try {
            // Text such as GGGGGG passes the length check but makes parseInt throw, and the catch
            // turns that into fallback.
            return Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Each with-method copies every field but one into a new record, so the new value goes through
     * the compact constructor and is normalised like any other; the receiver is left unchanged.
     */
    public CaptionStyle withFont(String font) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withSize(int size) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withTextRgb(int textRgb) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withTextOpacity(int textOpacity) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withEdge(Edge edge) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withBoxRgb(int boxRgb) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withBoxOpacity(int boxOpacity) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withWindowRgb(int windowRgb) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withWindowOpacity(int windowOpacity) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withPosition(Position position) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withLines(int lines) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withSoundTags(SoundTags soundTags) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }

    public CaptionStyle withFade(boolean fade) {
        return new CaptionStyle(font, size, textRgb, textOpacity, edge, boxRgb, boxOpacity, windowRgb, windowOpacity, position, lines, soundTags, fade);
    }
}
