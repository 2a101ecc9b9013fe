/*
 * Prepares caption text for drawing. visibleText() turns tabs into spaces, drops carriage returns
 * and, in HIDE mode, strips sound tags. paragraphs() splits that text into lines and, in DIM mode,
 * flags each character inside a sound tag and groups the characters into runs that can be styled
 * apart. nextTenths() shrinks the text scale by one tenth per call, so repeated layout passes
 * reach a fitting scale or MIN_TENTHS.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Caption text split into paragraphs and runs, with sound tags hidden or marked
 * according to the caption style.
 */
public final class CaptionLines {
    /** Font size in wall units. */
    public static final float EM_UNITS = 9;

    /** Wall units per caption line. */
    public static final float LINE_UNITS = 12;

    /** Wall units of padding. */
    public static final float PAD_UNITS = 3;

    /** Wall units of window spacing. */
    public static final float WINDOW_UNITS = 2;

    /** Alpha for sound tags when {@link CaptionStyle.SoundTags#DIM}. */
    public static final float DIM_ALPHA = 0.6f;

    /** The smallest scale, in tenths. */
    public static final int MIN_TENTHS = 5;

    /** The full scale, in tenths. */
    public static final int FULL_TENTHS = 10;

    /**
     * Matches a bracketed tag anywhere, a parenthesized tag at the very start of the string, or
     * one at its very end; callers match one paragraph at a time, so start and end are the
     * paragraph's.
     */
    private static final Pattern SOUND_TAG = Pattern.compile("\\[[^\\]\\n]*\\]|^\\s*\\([^)\\n]*\\)|\\([^)\\n]*\\)\\s*$");

    /** A piece of text; {@code tag} marks it as part of a sound tag. */
    public record Run(String text, boolean tag) {}

    /** One paragraph as runs. */
    public record Line(List<Run> runs) {
        public String text() {
            final var out = new StringBuilder();
            for (final var run : runs) {
                out.append(run.text());
            }
            return out.toString();
        }
    }

    private CaptionLines() {
    }

    /**
     * The visible text. With {@link CaptionStyle.SoundTags#HIDE}, bracketed tags
     * and parenthesized tags at the start or end of a line are removed, and lines
     * left empty are dropped.
     */
    public static String visibleText(final String text, final CaptionStyle.SoundTags tags) {
        if (text == null) {
            return "";
        }
        final var plain = text.replace('\t', ' ').replace("\r", "");
        if (tags != CaptionStyle.SoundTags.HIDE) {
            return plain;
        }
        final List<String> kept = new ArrayList<>();
        // Example: "(sighs) Fine [door slams]" becomes "Fine"; in "[music] (laughs) Hi" only
        // [music] goes, because the parenthesized tag does not start the original paragraph.
        for (final var paragraph : plain.split("\n", -1)) {
            final var without = SOUND_TAG.matcher(paragraph).replaceAll("")
                    .replaceAll(" {2,}", " ").strip();
            if (!without.isEmpty()) {
                kept.add(without);
            }
        }
        return String.join("\n", kept);
    }

    /** The visible text as one line per paragraph, with sound tags marked when dimmed. */
    public static List<Line> paragraphs(final String text, final CaptionStyle style) {
        final var visible = visibleText(text, style.soundTags());
        if (visible.isEmpty()) {
            return List.of();
        }
        final List<Line> lines = new ArrayList<>();
        for (final var paragraph : visible.split("\n", -1)) {
            // Without DIM every flag stays false, so each paragraph becomes one untagged run.
            final boolean[] tag = new boolean[paragraph.length()];
            if (style.soundTags() == CaptionStyle.SoundTags.DIM) {
                final var m = SOUND_TAG.matcher(paragraph);
                while (m.find()) {
                    java.util.Arrays.fill(tag, m.start(), m.end(), true);
                }
            }
            // A blank paragraph, which is kept when tags are not hidden, gives a Line with no
            // runs.
            lines.add(new Line(runs(paragraph, tag, 0, paragraph.length())));
        }
        return List.copyOf(lines);
    }

    /**
     * The next scale: one tenth smaller when the laid-out height exceeds the
     * allowed height and the scale is above {@link #MIN_TENTHS}.
     */
    public static int nextTenths(final int tenths, final float laidOutHeight,
                                 final float allowedHeight) {
        // The half-unit slack keeps small layout rounding from shrinking text that fits; for
        // example, scale 10 with a height of 30 against 29.4 gives 9.
        if (laidOutHeight > allowedHeight + 0.5f && tenths > MIN_TENTHS) {
            return tenths - 1;
        }
        return tenths;
    }

    /** Trims whitespace and splits the rest where the tag marking changes. */
    private static List<Run> runs(final String paragraph, final boolean[] tag,
                                  final int start, int end) {
        while (end > start && Character.isWhitespace(paragraph.charAt(end - 1))) {
            end--;
        }
        var s = start;
        while (s < end && Character.isWhitespace(paragraph.charAt(s))) {
            s++;
        }
        final List<Run> runs = new ArrayList<>();
        var from = s;
        for (var i = s + 1; i <= end; i++) {
            // Example: "(sighs) Fine" with its first seven characters flagged gives "(sighs)"
            // tagged and " Fine" untagged; whitespace between runs stays inside a run.
            if (i == end || tag[i] != tag[from]) {
                runs.add(new Run(paragraph.substring(from, i), tag[from]));
                from = i;
            }
        }
        return runs;
    }
}
