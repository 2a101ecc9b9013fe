/*
 * Turns one caption cue and its style into the strings a templated page binds to: CSS lengths,
 * colours, a font stack and per-line records with their edge layers. set is the only mutator, and
 * each call recomputes every field from one text scale, so the getters always reflect the last
 * call as a whole. Element ids are built from a generation number, so the page owner can tell a
 * newly published layout's elements from the previous one's. The static id and allowed-height
 * helpers are shared with the page owner, so both sides derive the same values.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.core.video.CaptionLines;
import com.callaza.soundstage.core.video.CaptionStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

/**
 * What the caption page shows, as CSS values. Every length is in page pixels, and every element id carries the generation of the
 * layout that produced it.
 */
public final class CaptionPageModel {

    /**
     * Values are CSS font-family stacks, each ending in a generic family the renderer can fall
     * back to.
     */
    private static final Map<String, String> FAMILIES = Map.of(
            "noto_sans", "Noto Sans, sans-serif",
            "atkinson_hyperlegible", "Atkinson Hyperlegible, sans-serif",
            "noto_serif", "Noto Serif, serif",
            "noto_sans_mono", "Noto Sans Mono, monospace");

    /**
     * Before the first set call the ids are those of generation 0 and every length is zero, so an
     * unfilled model lays out nothing visible.
     */
    @Getter private String capId = capId(0);
    @Getter private String bodyId = bodyId(0);
    @Getter private String font = "Noto Sans";
    @Getter private String window = "transparent";
    @Getter private String windowPad = "0px";
    @Getter private String lineHeight = "0px";
    @Getter private String fontSize = "0px";
    @Getter private String pad = "0px";
    @Getter private String boxPad = "0px";
    @Getter private String bottom = "0px";
    @Getter private String maxHeight = "0px";
    @Getter private List<Line> lines = List.of();

    /** The CSS font family stack a font style names; unknown styles fall back to Noto Sans. */
    public static String family(String style) {
        // A style name missing from the table gets the noto_sans stack.
        return FAMILIES.getOrDefault(style, FAMILIES.get("noto_sans"));
    }

    /**
     * Fill the model with a cue painted at {@code tenths} of its nominal size: every text length scales together off the line
     * height. A line with no runs keeps its box but with zero opacity and no edge glows.
     */
    void set(List<CaptionLines.Line> cue, int tenths, CaptionStyle style, float cssPerUnit, float marginUnits, int maxUnits,
             int generation) {
        // tenths is the text scale in tenths: 10 paints at nominal size. For example, tenths 8
        // with cssPerUnit 4 gives textPerUnit 3.2, so line height 38.40px, font size 28.80px and
        // side padding 9.60px.
        float shrink = tenths / 10f;
        capId = capId(generation);
        bodyId = bodyId(generation);
        font = family(style.font());
        window = style.windowOpacity() > 0 ? css(style.windowArgb()) : "transparent";
        // The window padding uses the unscaled cssPerUnit, so it does not shrink when the text
        // does.
        windowPad = px(style.windowOpacity() > 0 ? 2 * cssPerUnit : 0);
        float textPerUnit = cssPerUnit * shrink;
        lineHeight = px(12 * textPerUnit);
        fontSize = px(9 * textPerUnit);
        float padPx = 3 * textPerUnit;
        pad = "0 " + px(padPx);
        // Vertical box padding is 30% of the font size; a 36px font gives 10.80px above and below.
        boxPad = px(9 * textPerUnit * 0.3f) + " " + px(padPx);
        bottom = px(marginUnits * cssPerUnit);
        // bottom and maxHeight ignore tenths, so the limit the fitting loop measures against stays
        // fixed while the text shrinks.
        maxHeight = px(allowedHeight(style, cssPerUnit));
        // Every line box is as wide as maxUnits at nominal size plus side padding; maxUnits 40 at
        // 4 CSS px per unit with 12px padding gives 184px.
        float width = maxUnits * cssPerUnit + 2 * padPx;

        String text = css(style.textArgb());
        // Tag runs use 60% of the alpha that CaptionStyle.alpha gives for the text opacity.
        int dimAlpha = Math.round(CaptionStyle.alpha(style.textOpacity()) * 0.6f);
        int dimArgb = style.textRgb() | (dimAlpha << 24);
        String dim = css(dimArgb);
        // The box colour is forced opaque; the box's alpha is carried separately in boxOpacity.
        String box = css(0xFF000000 | style.boxArgb());
        // The unsigned shift takes the alpha byte as 0 to 255; 0x80 gives 128/255, written
        // "0.502".
        String boxOpacity = style.boxOpacity() > 0 ? opacity(style.boxArgb() >>> 24) : "0";
        // Edge offsets scale with the scaled font size (9 units per em), and one list is shared by
        // every non-blank line.
        List<Edge> edges = edges(style, 9 * textPerUnit, width);

        List<Line> out = new ArrayList<>();
        for (CaptionLines.Line line : cue) {
            List<Run> runs = new ArrayList<>();
            for (CaptionLines.Run run : line.runs()) {
                runs.add(new Run(run.text(), run.tag() ? dim : text, run.tag() ? "italic" : "normal"));
            }
            // A line with no runs keeps its box size but is drawn with opacity 0 and without edge
            // layers.
            boolean blank = runs.isEmpty();
            // layerLeft is minus half the width, placing the layer's centre on its anchor.
            out.add(new Line(line.text(), runs, box, blank ? "0" : boxOpacity, px(width), px(-width / 2f),
                    blank ? List.of() : edges));
        }
        lines = List.copyOf(out);
    }

    /** The height the caption may take, in page pixels: the configured number of lines at the nominal line height. */
    static float allowedHeight(CaptionStyle style, float cssPerUnit) {
        // Ignores the text scale: 3 lines at 4 CSS px per unit allow 3 × 12 × 4 = 144px.
        return style.lines() * 12 * cssPerUnit;
    }

    /** The element id that frames one layout of the page. */
    static String capId(int generation) {
        return "cap-" + generation;
    }

    /** The element id that wraps one layout's caption paragraphs. */
    static String bodyId(int generation) {
        return "body-" + generation;
    }

    /** The offset copies drawn behind the text for the style's edge treatment. */
    private static List<Edge> edges(CaptionStyle style, float em, float width) {
        // textOpacity is read as a percentage; at 50 the dark layer's alpha is round(117.5) = 118
        // and the light one's 51.
        float opacity = style.textOpacity() / 100f;
        String dark = css(Math.round(235 * opacity) << 24);
        String light = css((Math.round(102 * opacity) << 24) | 0xFFFFFF);
        List<Edge> edges = new ArrayList<>();
        switch (style.edge()) {
            case OUTLINE -> {
                // Twelve dark copies spaced evenly around a circle of radius 0.06 em; at a 36px
                // font that radius is 2.16px.
                for (int i = 0; i < 12; i++) {
                    double a = 2.0 * Math.PI * i / 12;
                    edges.add(edge(width, (float) Math.cos(a) * 0.06f * em, (float) Math.sin(a) * 0.06f * em, dark));
                }
            }
            case SHADOW -> {
                String soft = css(Math.round(90 * opacity) << 24);
                // Three faint copies stepped further down and right, building a soft shadow.
                for (float d : new float[]{0.05f, 0.07f, 0.09f}) {
                    edges.add(edge(width, d * em, d * em, soft));
                }
            }
            case RAISED -> {
                // Raised puts a light copy up-left and a dark one down-right; depressed below
                // mirrors both offsets.
                edges.add(edge(width, -0.04f * em, -0.04f * em, light));
                edges.add(edge(width, 0.06f * em, 0.06f * em, dark));
            }
            case DEPRESSED -> {
                edges.add(edge(width, 0.04f * em, 0.04f * em, light));
                edges.add(edge(width, -0.06f * em, -0.06f * em, dark));
            }
            // Any other edge value draws no layers.
            default -> {
            }
        }
        return List.copyOf(edges);
    }

    private static Edge edge(float width, float dx, float dy, String colour) {
        // Offsets are taken from the left edge of the centred layer, so dx shifts the copy
        // relative to the text.
        return new Edge(px(-width / 2 + dx), px(dy), colour);
    }

    /** A CSS colour, written as {@code #rrggbbaa}. */
    static String css(int argb) {
        // Alpha moves from the front to the end: 0x80FF0000 becomes "#ff000080".
        return String.format(Locale.ROOT, "#%06x%02x", argb & 0xFFFFFF, argb >>> 24);
    }

    private static String opacity(int alpha) {
        return String.format(Locale.ROOT, "%.3f", alpha / 255f);
    }

    private static String px(float value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale, as CSS
        // needs.
        return String.format(Locale.ROOT, "%.2fpx", value);
    }

    /** One edge layer: its offset, and the colour that carries its alpha. */
    public record Edge(String left, String top, String colour) {
    }

    /** A run of the caption, coloured and slanted for whether it is a tag. */
    public record Run(String text, String colour, String slant) {
    }

    /** A line of the caption and the box that frames it. */
    public record Line(String text, List<Run> runs, String box, String boxOpacity, String width, String layerLeft, List<Edge> edges) {
    }

}
