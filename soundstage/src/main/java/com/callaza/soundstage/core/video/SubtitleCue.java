/*
 * Holds one subtitle as an immutable value from which transforms derive new copies. shifted moves
 * every time, mapText rewrites the text while keeping the reveals that still line up, and
 * visibleText gives what to draw at a moment. key is a hash of start time and content only, so the
 * same cue built twice gets the same key. The compact constructor normalises every instance, so
 * null text and over-long or image-cue reveals never reach the other methods.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * One displayed subtitle: a text cue, or — when {@code picture} is present —
 * an image one.
 *
 * <p>{@code reveals} carries mid-line timing: each reveal makes a longer prefix
 * of the text visible from its time on. A cue with no reveals is shown whole.
 */
public record SubtitleCue(long startMs, long endMs, String text, List<SubtitleCue.Reveal> reveals,
        SubtitlePicture picture) {

    public record Reveal(long atMillis, int length) {
    }

    /** Reveals beyond this many are dropped from the tail. */
    public static final int MAX_REVEALS = 64;

    public SubtitleCue {
        // Null text becomes empty, so the length and substring calls below never see null.
        text = text == null ? "" : text;
        // Image cues carry no reveals.
        reveals = reveals == null || picture != null ? List.of()
                : List.copyOf(reveals.size() > MAX_REVEALS ? reveals.subList(0, MAX_REVEALS) : reveals);
    }

    /** A text cue. */
    public SubtitleCue(long startMs, long endMs, String text, List<Reveal> reveals) {
        this(startMs, endMs, text, reveals, null);
    }

    public SubtitleCue(long startMs, long endMs, String text) {
        this(startMs, endMs, text, List.of());
    }

    /** An image cue: no text, no reveals. */
    public static SubtitleCue picture(long startMs, long endMs, SubtitlePicture picture) {
        return new SubtitleCue(startMs, endMs, "", List.of(), picture);
    }

    public boolean isPicture() {
        return picture != null;
    }

    /**
     * Stable identity from content and start time, the same for equal cues
     * across rebuilds of a track.
     */
    public long key() {
        // Only content and startMs enter the key, so cues that differ only in end time or reveals
        // share one key.
        long content = picture == null ? textHash(text) : ~picture.digest();
        return mix(content + mix(startMs));
    }

    /** FNV-1a. */
    private static long textHash(String s) {
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < s.length(); i++) h = (h ^ s.charAt(i)) * 0x100000001b3L;
        return h;
    }

    /** Spread time deterministically: timestamps differ in low bits only. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }

    /**
     * Whether the cue is on screen at a time in milliseconds. Half-open: a
     * boundary belongs to the next cue.
     */
    public boolean containsMillis(long timeMs) {
        return timeMs >= startMs && timeMs < endMs;
    }

    /**
     * The text visible at a time: the longest prefix revealed so far (at least
     * the first reveal's), stripped.
     */
    public String visibleText(long timeMs) {
        if (reveals.isEmpty()) return text;
        // Starting from the first reveal's length keeps the text from being blank before that
        // reveal's time. Example: reveals (1000,5) and (2000,11) on "Hello world" show "Hello" at
        // 0 and at 1500, and the whole line from 2000.
        int length = reveals.get(0).length();
        for (Reveal reveal : reveals) {
            if (reveal.atMillis() <= timeMs) length = Math.max(length, reveal.length());
        }
        // Lengths are clamped to the text, so a negative reveal or one longer than the text does
        // not throw.
        return text.substring(0, Math.max(0, Math.min(length, text.length()))).strip();
    }

    /** The cue moved by a (possibly negative) offset. Never clamps: times may run negative. */
    public SubtitleCue shifted(long offsetMillis) {
        // Reveals keep their lengths and move by the same offset as the cue.
        List<Reveal> moved;
        if (reveals.isEmpty()) {
            moved = reveals;
        } else {
            moved = new ArrayList<>(reveals.size());
            for (Reveal reveal : reveals) moved.add(new Reveal(reveal.atMillis() + offsetMillis, reveal.length()));
        }
        // A palette-only picture's pixelsFrom is a time and moves with the cue.
        SubtitlePicture shiftedPicture = picture != null && picture.paletteOnly()
                ? new SubtitlePicture(picture.canvasWidth(), picture.canvasHeight(), picture.parts(),
                        picture.palette(), picture.pixelsFrom() + offsetMillis, picture.digest()) : picture;
        return new SubtitleCue(startMs + offsetMillis, endMs + offsetMillis, text, moved, shiftedPicture);
    }

    /**
     * The cue with its text passed through {@code transform}, or null when
     * nothing survives. A reveal is kept when its mapped prefix is still a
     * prefix of the mapped text.
     */
    public SubtitleCue mapText(UnaryOperator<String> transform) {
        if (picture != null) return this; // image cues carry no text to rewrite
        String mapped = transform.apply(text);
        if (mapped == null || mapped.isEmpty()) return null;
        List<Reveal> kept = new ArrayList<>(reveals.size());
        for (Reveal reveal : reveals) {
            // Each reveal's original prefix is transformed on its own. Upper-casing "Hello world"
            // with a reveal at 5 maps "Hello" to "HELLO", which is a prefix of the result, so the
            // reveal stays with length 5.
            String revealed = text.substring(0, Math.max(0, Math.min(reveal.length(), text.length())));
            String mappedReveal = transform.apply(revealed);
            if (mappedReveal != null && mapped.startsWith(mappedReveal)) {
                kept.add(new Reveal(reveal.atMillis(), mappedReveal.length()));
            }
        }
        // Only text cues reach this point, so the four-argument text constructor loses nothing.
        return new SubtitleCue(startMs, endMs, mapped, kept);
    }
}
