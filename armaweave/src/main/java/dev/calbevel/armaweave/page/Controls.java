/*
 * Paints form controls and media widgets for a Recorder, drawing onto its canvas `rec.c` and text
 * painter, and reading live widget state (caret, selection, list choice, media bar) through
 * `rec.hooks`. Each entry point takes a Box and its painted origin, finds the content box as
 * origin plus `contentLeft`/`contentTop` and size minus `insetX`/`insetY`, and branches on the
 * style's `wmode`, so horizontal and vertical writing modes share one method per control. Carets,
 * live gauges, videos and custom controls are not drawn here; they are reserved with `rec.slot` as
 * Frame records that capture final locals and immutable copies of their values. Every method that
 * pushes a clip pops it before returning.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.LiveRef;
import dev.calbevel.armaweave.embed.MediaState;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paints form controls and widgets: check boxes, text inputs, pickers, list boxes, selects, gauges,
 * media chrome and icons.
 */
final class Controls {
    private static final float EPS = 0.01F;
    /**
     * The shared Recorder. Its canvas, text painter, hooks, metrics, icon atlas and slot
     * reservations serve every method, and the class keeps no other state.
     */
    private final Recorder rec;

    Controls(Recorder rec) {
        this.rec = rec;
    }

    /** Check box / radio / switch: a drawn glyph, or the switch knob tweened when it has a transition. */
    void checkbox(Box b, float x, float y, float w, float h) {
        Style s = b.style;
        boolean on = b.checked();
        if (b.attrs.containsKey("switch")) {
            // A switch is tweened only when its knob offset or its background color has a
            // transition, and the longer of the two durations drives the tween. The tween key is
            // the box key plus "#knob", so each switch gets its own key.
            float ms = Math.max(s.transition("left"), s.transition("background-color"));
            if (ms > 0) rec.c.tweenKnob(b.key + "#knob", x, y, w, h, on, s.background, s.accent, s.color, ms);
            else PaintShapes.knob(rec.c, x, y, w, h, on ? 1 : 0, s.background, s.accent, s.color);
            return;
        }
        boolean radio = "radio".equals(b.type());
        float size = Math.min(w, h);
        // The glyph is a square centered in the given rect. For example, w=20 and h=16 give size
        // 16, bx = x+2 and by = y.
        float bx = x + (w - size) / 2, by = y + (h - size) / 2;
        // A radio button is always a full circle. A check box uses the box radius, clamped to half
        // the square so it can be at most a circle.
        float radius = radio ? size / 2 : Math.min(b.radius(), size / 2);
        rec.c.fillRoundRect(bx, by, size, size, radius, on ? s.accent : s.background);
        float bw = s.borderWidth[0];
        // The border is drawn only while unchecked, since the filled accent replaces it. It is
        // inset by half the stroke width so the stroke stays inside the square.
        if (bw > 0 && !on)
            rec.c.strokeRoundRect(bx + bw / 2, by + bw / 2, size - bw, size - bw, Math.max(0, radius - bw / 2), bw,
                    s.borderColor[0]);
        // The ink is computed every time but is used only when the control is on.
        int mark = markInk(s.accent);
        if (on && radio)
            rec.c.fillCircle(bx + size / 2, by + size / 2, size * 0.2f, mark);
        else if (on) {
            // The check stroke is at least 1.5 wide so small boxes still show a mark. For example,
            // size 16 gives 2.4.
            float t = Math.max(1.5f, size * 0.15f);
            // The check is two segments meeting at (0.43, 0.7) of the square, a short down-stroke
            // followed by a long up-stroke.
            rec.c.line(bx + size * 0.24f, by + size * 0.52f, bx + size * 0.43f, by + size * 0.7f, t, mark);
            rec.c.line(bx + size * 0.43f, by + size * 0.7f, bx + size * 0.77f, by + size * 0.3f, t, mark);
        }
    }

    /** Picks white or black mark ink by the relative luminance of the accent background. */
    private static int markInk(int bg) {
        double l = 0;
        for (int i = 0; i < 3; i++) {
            // i=0 shifts 16 to read red, i=1 shifts 8 for green, and i=2 shifts 0 for blue. The
            // alpha byte is ignored.
            double v = ((bg >> (16 - 8 * i)) & 0xFF) / 255.0;
            // This is the standard sRGB transfer inverse, which turns the 0..1 channel into linear
            // light before weighting.
            v = v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
            // These are the Rec. 709 luminance weights for red, green and blue.
            l += v * (i == 0 ? 0.2126 : i == 1 ? 0.7152 : 0.0722);
        }
        // Contrast against white is 1.05/(l+0.05) and against black is (l+0.05)/0.05. They are
        // equal when (l+0.05)² = 1.05·0.05, that is at l ≈ 0.179. Darker accents get white (-1 is
        // 0xFFFFFFFF) and lighter ones get opaque black. For example, pure red has l=0.2126 and
        // gets black.
        return l < Math.sqrt(1.05 * 0.05) - 0.05 ? -1 : 0xFF000000;
    }

    /** Whether an unfocused textarea paints its child lines instead of its value. */
    static boolean editorLines(Box b) {
        // All three conditions must hold. A focused textarea, or one with no child lines, paints
        // its value instead.
        return b.tag.equals("textarea") && !b.kids.isEmpty() && !b.inst().focus;
    }

    /** Placeholder ink: the {@code ::placeholder} color if one was declared, else {@code --placeholder-color}. */
    private int placeholderInk(Box b, Style s) {
        Style ps = rec.hooks.part(b, "placeholder");
        // The part style wins only when it declared a color itself. Otherwise the custom property
        // is parsed, with its default, and the style's own color is the parse fallback.
        return ps != null && ps.names().contains("color") ? ps.color
                : Colors.parse(s.get("--placeholder-color", "#5F6872"), s.color);
    }

    /** Text-input content: the value clipped to the content box, its selection highlighted, the caret, and the placeholder when empty. */
    void input(Box b, float x, float y, int hit) {
        Style s = b.style;
        String value = rec.hooks.inputText(b);
        Font f = b.font();
        // A password's caret and selection are measured on the bullets it is drawn with.
        String measured = "password".equals(b.type()) ? "\u2022".repeat(value.length()) : value;
        // Any nonzero `wmode` is vertical and is handled entirely by `verticalInput`.
        if (s.wmode != 0) {
            verticalInput(b, measured, x, y, hit);
            return;
        }
        float cx = x + b.contentLeft(), cy = y + b.contentTop();
        float cw = b.w - b.insetX(), ch = b.h - b.insetY();
        // The caret index is clamped to the value length. When unfocused it is 0, so a
        // left-to-right value gets no scroll shift and shows from its start.
        int at = b.inst().focus ? Math.min(rec.hooks.caret(b), value.length()) : 0;
        // The direction comes from the value's first strong character, falling back to the style
        // direction when none is found.
        boolean rtl = BidiText.firstStrongRtl(value, s.rtl);
        // The full run width is measured only when right-to-left logic needs it, and is 0
        // otherwise.
        float full = (rtl || s.rtl) ? rec.textPaint.width(measured, f) : 0;
        // In right-to-left text the caret offset is measured back from the run's far end. For
        // example, full=80 with a 30-wide prefix gives caretX=50.
        float caretX = rtl ? full - rec.textPaint.width(measured.substring(0, at), f)
                : rec.textPaint.width(measured.substring(0, at), f);
        // This scrolls so the caret stays inside the box: cw=100 and caretX=130 give shift 31, so
        // the caret lands at cx+99. In an rtl box shift is full-cw, often negative, which lines
        // the selection and caret up with the right-aligned text.
        float shift = s.rtl ? full - cw : Math.max(0, caretX - cw + 1);
        // The clip is horizontal to the content box but spans the whole box height.
        rec.c.pushClip(cx, y, cw, b.h);
        // ty centers one line box vertically in the content height.
        float ty = cy + (ch - s.lineHeight) / 2;
        int[] sel = b.inst().focus ? rec.hooks.selection(b) : null;
        // Only a non-empty selection that ends inside the value is painted; reversed or
        // out-of-range pairs draw nothing.
        if (sel != null && sel[1] > sel[0] && sel[1] <= value.length()) {
            float sx = rec.textPaint.width(measured.substring(0, sel[0]), f);
            float ex = rec.textPaint.width(measured.substring(0, sel[1]), f);
            // Right-to-left selections are mirrored across the run. For example, full=80, sx=10
            // and ex=30 become sx=50 and ex=70.
            if (rtl) {
                float t = full - ex;
                ex = full - sx;
                sx = t;
            }
            String custom = s.get("--selection-color", "");
            // With no custom selection color, the tint is the accent at 35% opacity.
            int tint = custom.isEmpty() ? Colors.withOpacity(s.accent, 0.35f)
                    : Colors.parse(custom, s.color);
            rec.c.fillRect(cx + sx - shift, ty, ex - sx, s.lineHeight, tint);
        }
        // The hint shows only when the value is empty and a placeholder attribute exists.
        // Otherwise the value branch runs, even for an empty value.
        if (value.isEmpty() && b.attrs.containsKey("placeholder")) {
            int placeholder = placeholderInk(b, s);
            // Fit the hint to the content box.
            String hint = b.attrs.get("placeholder");
            // The hint is ellipsized only when it actually overflows the content width.
            if (rec.textPaint.width(hint, f) > cw) {
                hint = rec.textPaint.ellipsize(hint, f, cw);
            }
            // The placeholder is not scrolled. In an rtl box it is right-aligned to the content
            // edge.
            rec.textPaint.text(hint, s.rtl ? cx + cw - rec.textPaint.width(hint, f) : cx, ty,
                    s.lineHeight, f, placeholder, BidiText.firstStrongRtl(hint, s.rtl));
        } else {
            // A password is masked with one bullet per char of the value, the same bullets its
            // caret and selection widths are measured on.
            String shown = measured;
            // Unfocused, an overflowing value takes the one-line ellipsis instead of horizontal scroll.
            if (!b.inst().focus && s.ellipsis && rec.textPaint.width(shown, f) > cw)
                shown = rec.textPaint.ellipsize(shown, f, cw, s.ellipsisText);
            // An ltr box draws at cx-shift, so the text scrolls by the same amount as the caret
            // and selection.
            rec.textPaint.text(shown, s.rtl ? cx + cw - rec.textPaint.width(shown, f) : cx - shift, ty,
                    s.lineHeight, f, s.color, rtl);
        }
        if (b.inst().focus) {
            // The caret is a 1-wide Frame.Caret reserved through `rec.slot` rather than drawn,
            // using the slot index it is handed.
            float kx = cx + caretX - shift;
            int color = s.caret;
            rec.slot(kx, ty, 1, s.lineHeight, i -> new Frame.Caret(i, kx, ty, 1, s.lineHeight, color));
        }
        // This matches the pushClip above and must run on every path that pushed.
        rec.c.popClip();
    }

    /** The vertical writing-mode counterpart of {@link #input}: selection, value (a password already masked) or placeholder as a column run, and the caret. */
    private void verticalInput(Box b, String value, float x, float y, int hit) {
        Style s = b.style;
        Font f = b.font();
        float cx = x + b.contentLeft(), cy = y + b.contentTop();
        float cw = b.w - b.insetX(), ch = b.h - b.insetY();
        // For example, `wmode` 4 with ltr gives false, so reading starts at the bottom; any other
        // vertical mode with ltr gives true, so it starts at the top.
        boolean top = (s.wmode == 4) == s.rtl; // head at the top edge
        int at = b.inst().focus ? Math.min(rec.hooks.caret(b), value.length()) : 0;
        // The caret offset is the column length of the prefix before the caret, measured along the
        // vertical reading axis.
        float caretAt = verticalLength(value.substring(0, at), s, f);
        // This scrolls along the column. For example, ch=50 and caretAt=70 give shift 21.
        float shift = Math.max(0, caretAt - ch + 1);
        float tx = cx + (cw - s.lineHeight) / 2; // text sits mid column
        // The clip spans the full box width but only the content height, the vertical mirror of
        // the horizontal input.
        rec.c.pushClip(x, cy, b.w, ch);
        int[] sel = b.inst().focus ? rec.hooks.selection(b) : null;
        if (sel != null && sel[1] > sel[0] && sel[1] <= value.length()) {
            float sa = verticalLength(value.substring(0, sel[0]), s, f);
            float sb = verticalLength(value.substring(0, sel[1]), s, f);
            String custom = s.get("--selection-color", "");
            int tint = custom.isEmpty() ? Colors.withOpacity(s.accent, 0.35f)
                    : Colors.parse(custom, s.color);
            // From the top, the highlight starts at sa minus the scroll. From the bottom, the
            // prefix is measured upward, so it starts at cy+ch-sb plus the scroll. Its height is
            // always sb-sa.
            rec.c.fillRect(tx, top ? cy + sa - shift : cy + ch - sb + shift, s.lineHeight, sb - sa, tint);
        }
        boolean hint = value.isEmpty() && b.attrs.containsKey("placeholder");
        // Here the hint replaces the value in one string, so it shares the value's ellipsis, shift
        // and anchoring below.
        String shown = hint ? b.attrs.get("placeholder") : value;
        int color = hint ? placeholderInk(b, s) : s.color;
        // Unfocused, an overflowing value takes the one-line ellipsis along its reading axis.
        if (!b.inst().focus && s.ellipsis && verticalLength(shown, s, f) > ch)
            shown = ellipsizeAlong(shown, s, f, ch, s.ellipsisText);
        if (!shown.isEmpty()) {
            float len = verticalLength(shown, s, f);
            // A bottom-anchored run ends at the content bottom and moves down by the scroll shift.
            float ty = top ? cy - shift : cy + ch - len + shift;
            rec.textPaint.verticalRun(new Box.Frag(shown, s, null, b, null, tx, ty, s.lineHeight, len),
                    tx, ty, f, color, hit);
        }
        if (b.inst().focus) {
            // The caret is kh wide and 1 tall, a horizontal bar across the column. In bottom-start
            // modes it is placed upward from the bottom edge.
            float ky = top ? cy + caretAt - shift : cy + ch - caretAt + shift;
            int caretColor = s.caret;
            float kh = s.lineHeight;
            rec.slot(tx, ky, kh, 1, i -> new Frame.Caret(i, tx, ky, kh, 1, caretColor));
        }
        rec.c.popClip();
    }

    /** A single line's length along the vertical reading axis. */
    private float verticalLength(String t, Style s, Font font) {
        // Vertical lengths come from WritingModes using the recorder's metrics, so they match the
        // lengths used to lay out vertical runs.
        return WritingModes.lineLength(t, s, font, rec.metrics);
    }

    /** A button's label, centered in the content box, as a horizontal line or a vertical run. */
    void buttonLabel(Box b, float x, float y, int hit) {
        Style s = b.style;
        String label = b.buttonLabel();
        // An empty label returns before any clip is pushed.
        if (label.isEmpty()) return;
        Font f = b.font();
        float cx = x + b.contentLeft(), cy = y + b.contentTop();
        float cw = b.w - b.insetX(), ch = b.h - b.insetY();
        rec.c.pushClip(cx, cy, cw, ch);
        if (s.wmode != 0) {
            float len = verticalLength(label, s, f);
            // The label is centered along the column. Math.max pins an overflowing label to the
            // top instead of a negative offset, and the clip cuts its tail.
            float ty = cy + Math.max(0, (ch - len) / 2);
            float tx = cx + (cw - s.lineHeight) / 2;
            rec.textPaint.verticalRun(new Box.Frag(label, s, null, b, null, tx, ty, s.lineHeight, len),
                    tx, ty, f, s.color, hit);
        } else
            rec.textPaint.text(label, cx + Math.max(0, (cw - rec.textPaint.width(label, f)) / 2),
                    cy + (ch - s.lineHeight) / 2, s.lineHeight, f, s.color);
        rec.c.popClip();
    }

    /** Length along {@code s}'s reading axis: the vertical line length in vertical modes, the width otherwise. */
    float along(String t, Style s, Font f) {
        // Callers that work in reading-axis units use this to stay correct in every writing mode.
        return s.wmode != 0 ? verticalLength(t, s, f) : rec.textPaint.width(t, f);
    }

    /** Shortens {@code t} so it and {@code mark} fit in {@code len}. */
    private String ellipsizeAlong(String t, Style s, Font f, float len, String mark) {
        // The room left after the mark may be negative, and then the loop cuts to an empty prefix
        // and only the mark remains.
        float room = len - along(mark, s, f);
        int cut = t.length();
        // Drop one char per step from the tail.
        while (cut > 0 && along(t.substring(0, cut), s, f) > room) cut--;
        // Trailing whitespace is stripped so the mark follows the last visible character.
        return t.substring(0, cut).stripTrailing() + mark;
    }

    /**
     * One line of text along the reading axis, ellipsized to fit and clipped to its region.
     * @param from offset from the content box's edge along the reading axis
     * @param len the reading-axis extent available after {@code from}
     * @param align 0 start / 1 center / 2 end within the leftover space
     */
    private void alongText(Box b, String t, float cx, float cy, float cw, float ch,
                           float from, float len, int align, int color, int hit) {
        Style s = b.style;
        Font f = b.font();
        float tl = along(t, s, f);
        if (tl > len) {
            // An overflowing line is shortened with a single ellipsis character and then
            // re-measured for alignment.
            t = ellipsizeAlong(t, s, f, len, "…");
            tl = along(t, s, f);
        }
        // For example, from=22, len=100, tl=60 and align 2 give at = 22+40 = 62; align 1 would
        // give 42.
        float at = from + (align == 0 ? 0 : align == 2 ? len - tl : (len - tl) / 2);
        // The clip covers only this region, from `from` for `len` along the reading axis and the
        // full content extent across it, so neighbouring regions stay separate.
        rec.c.pushClip(s.wmode != 0 ? cx : cx + from,
                s.wmode != 0 ? cy + from : cy,
                s.wmode != 0 ? cw : len, s.wmode != 0 ? len : ch);
        if (s.wmode != 0) {
            float tx = cx + (cw - s.lineHeight) / 2;
            float ty = cy + at;
            rec.textPaint.verticalRun(new Box.Frag(t, s, null, b, null, tx, ty, s.lineHeight, tl),
                    tx, ty, f, color, hit);
        } else {
            rec.textPaint.text(t, cx + at, cy + (ch - s.lineHeight) / 2, s.lineHeight, f, color,
                    BidiText.firstStrongRtl(t, s.rtl));
        }
        rec.c.popClip();
    }

    /** Whether the reading start is the low-coordinate edge of the inline axis. */
    private static boolean startsAtHead(Style s) {
        // Horizontal ltr starts at the low x edge. Vertical modes use the same top-edge test as
        // `verticalInput`.
        return s.wmode == 0 ? !s.rtl : (s.wmode == 4) == s.rtl;
    }

    /** Picker inputs: file, color, and the date/time family. */
    void picker(Box b, float x, float y, int hit) {
        switch (b.type()) {
            case "file" -> fileControl(b, x, y, hit);
            case "color" -> colorWell(b, x, y);
            // Every other type, including unknown ones, is painted as a date/time field.
            default -> dateField(b, x, y, hit);
        }
    }

    /** A date/time input's value, or the type's hint when empty, with a clock or calendar icon at the far end. */
    private void dateField(Box b, float x, float y, int hit) {
        Style s = b.style;
        boolean vertical = s.wmode != 0;
        boolean head = startsAtHead(s);
        float cx = x + b.contentLeft(), cy = y + b.contentTop();
        float cw = b.w - b.insetX(), ch = b.h - b.insetY();
        // `whole` is the content extent along the reading axis: the height in vertical modes, the
        // width otherwise.
        float whole = vertical ? ch : cw;
        String v = Pickers.sanitize(b.type(), rec.hooks.inputText(b));
        boolean empty = v.isEmpty();
        // An empty or sanitized-away value paints the type's hint in placeholder ink.
        int color = empty ? Colors.parse(s.get("--placeholder-color", "#5F6872"), s.color) : s.color;
        // A 22-unit strip at the reading end is kept for the icon. For head-start text runs from 0
        // and is start-aligned; otherwise it begins after the strip and is end-aligned, so it hugs
        // the reading start at the far edge.
        float strip = 22;
        alongText(b, empty ? Pickers.hint(b.type()) : v, cx, cy, cw, ch,
                head ? 0 : strip, Math.max(0, whole - strip), head ? 0 : 2, color, hit);
        // The icon sits in the strip left free at the end opposite the text.
        float size = Math.min(14, Math.min(vertical ? cw : ch, whole));
        // The icon sits 4 from the end opposite the reading start. For example, whole=120 and size
        // 14 give 102 for head-start, and 4 otherwise.
        float at = head ? whole - size - 4 : 4;
        Icons.draw(rec.c, b.type().equals("time") ? "clock" : "calendar",
                vertical ? cx + (cw - size) / 2 : cx + at, vertical ? cy + at : cy + (ch - size) / 2,
                size, s.color);
    }

    /** A file input: a "Choose File" button at the reading start, then the chosen file name or "No file chosen". */
    private void fileControl(Box b, float x, float y, int hit) {
        Style s = b.style;
        Font f = b.font();
        boolean vertical = s.wmode != 0;
        boolean head = startsAtHead(s);
        float cx = x + b.contentLeft(), cy = y + b.contentTop();
        float cw = b.w - b.insetX(), ch = b.h - b.insetY();
        float whole = vertical ? ch : cw;
        float across = vertical ? cw : ch;
        // The button length is its label plus 16 of padding, capped at the whole reading extent.
        float button = Math.min(whole, along("Choose File", s, f) + Recorder.FILE_BUTTON_X);
        // The button sits at the reading start: offset 0, or the far end when reading starts from
        // the high edge.
        float bAt = head ? 0 : whole - button;
        // The face, edge and ink come from custom properties with fixed defaults, each falling
        // back to the style color if unparsable.
        int face = Colors.parse(s.get("--file-button-color",        "#E6E9ED"), s.color);
        int edge = Colors.parse(s.get("--file-button-border-color", "#67707C"), s.color);
        int ink = Colors.parse(s.get("--file-button-text-color",   "#15181C"), s.color);
        Style bs = rec.hooks.part(b, "file-selector-button");
        if (bs != null) {
            // The part style overrides the face only when it declares a background that is not
            // fully transparent, and the ink only when it declares a color. The edge color is
            // never overridden.
            if (bs.names().contains("background-color") && Colors.alpha(bs.background) > 0) face = bs.background;
            if (bs.names().contains("color")) ink = bs.color;
        }
        // The reading-axis offset and length are mapped to a rect that spans the whole cross
        // extent.
        float rx = vertical ? cx : cx + bAt;
        float ry = vertical ? cy + bAt : cy;
        float rw = vertical ? across : button;
        float rh = vertical ? button : across;
        rec.c.fillRoundRect(rx, ry, rw, rh, 5, face);
        // The 1-wide ring is inset half a unit so it lands inside the fill.
        rec.c.strokeRoundRect(rx + 0.5f, ry + 0.5f, rw - 1, rh - 1, 4.5f, 1, edge);
        alongText(b, "Choose File", cx, cy, cw, ch, bAt, button, 1, ink, hit);
        String name = rec.hooks.inputText(b);
        // The name gets what is left after the button and a 4-unit gap, never negative.
        float zone = Math.max(0, whole - button - Recorder.FILE_GAP);
        // The name sits just after the button: start-aligned from button+4 for head-start, or
        // end-aligned against the button otherwise.
        alongText(b, name.isEmpty() ? "No file chosen" : name, cx, cy, cw, ch,
                head ? button + Recorder.FILE_GAP : 0, zone, head ? 0 : 2, s.color, hit);
    }

    /** The {@code <input type=color>} swatch: the sanitized {@code #rrggbb} value as opaque ARGB with a thin ring. */
    private void colorWell(Box b, float x, float y) {
        String v = Pickers.sanitize("color", rec.hooks.inputText(b));
        // This expects `sanitize` to yield '#' followed by hex digits. substring(1) drops the '#',
        // and the OR forces full opacity.
        int argb = 0xFF000000 | Integer.parseInt(v.substring(1), 16);
        float cx = x + b.contentLeft(), cy = y + b.contentTop();
        float cw = b.w - b.insetX(), ch = b.h - b.insetY();
        // An empty content box paints no swatch.
        if (cw <= 0 || ch <= 0) return;
        rec.c.fillRoundRect(cx, cy, cw, ch, 3, argb);
        rec.c.strokeRoundRect(cx + 0.5f, cy + 0.5f, cw - 1, ch - 1, 2.5f, 1, Colors.withOpacity(b.style.color, 0.4f));
    }

    /**
     * A list-box select: its visible option and group rows, the chosen ones highlighted, laid out as
     * rows, or as columns in vertical writing modes.
     */
    private void listBox(Box b, float x, float y, int hit) {
        Style s = b.style;
        ListLooks.Model model = ListLooks.of(b);
        ListRows lines = model.rows();
        List<BoxBuilder.Option> options = model.options();
        // `rows` is how many rows the visible window holds, used as the page size for scrolling.
        int rows = b.displaySize();
        int n = lines.size();
        boolean multiple = b.attrs.containsKey("multiple");
        String value = b.attrs.getOrDefault("value", "");
        float cx = x + b.contentLeft(), cy = y + b.contentTop();
        float cw = b.w - b.insetX(), ch = b.h - b.insetY();
        float row = model.rowHeight(s.lineHeight);
        BitSet now = rec.hooks.listChosen(b);
        // Without a live selection from the hooks, the chosen set is rebuilt from the markup's
        // value and multiple attributes.
        if (now == null) now = ListSelection.fromMarkup(options, multiple, value);
        // Scroll offset: the stored top row, else the default for the selection.
        int top = rec.hooks.listTop(b) >= 0
                ? Math.max(0, Math.min(rec.hooks.listTop(b), n - rows))
                : lines.defaultTop(now, rows);
        int mark = Colors.parse(s.get("--option-selected-color", "#0E6F67"), s.color);
        int markText = Colors.parse(s.get("--option-selected-text-color", "#FFFFFF"), s.color);
        rec.c.pushClip(cx, cy, cw, ch);
        // A positive line-clamp caps how many rows can be shown at all, independently of the
        // scroll window.
        int shown = s.lineClamp > 0 ? Math.min(n, s.lineClamp) : n;
        // Iteration stops at whichever comes first, the clamp or the end of the visible window.
        for (int i = top; i < shown && i < top + rows; i++) {
            // Map the row to its option, or to its group for a header row.
            int o = lines.option(i), g = lines.group(i);
            // Group header rows have o<0 and can never be chosen.
            boolean chosen = o >= 0 && now.get(o);
            String label = o >= 0 ? options.get(o).label() : model.groups().get(g).label();
            // For example, n=10 and line-clamp 3 append the mark to row 2, which happens only if
            // that row falls within the window.
            if (i == shown - 1 && shown < n) label += clampMark(s); // the clamp mark on the last shown row
            Style rs = model.styleOf(i);
            Font font = Box.fontOf(rs);
            int ink = chosen ? markText : rs.color, fill = model.background(i);
            float line = ListLooks.Model.line(s, rs);
            float lift = (row - 2 - line) / 2;
            // Options inside a group are indented by the font size.
            float indent = o >= 0 && options.get(o).grouped() ? s.fontSize : 0;
            if (s.wmode != 0) {
                float step = (i - top) * row;           // columns advance along the block axis
                // Modes other than 2 and 4 place the first visible column at the right edge and
                // step leftward; modes 2 and 4 step rightward from cx.
                float rx = s.wmode != 2 && s.wmode != 4 ? cx + cw - step - row : cx + step;
                if (chosen) rec.c.fillRect(rx, cy, row, ch, mark);
                else if (!lines.hidden(i) && Colors.alpha(fill) > 0)
                    rec.c.fillRect(rx, cy, row, ch, fill); // the option's own background
                if (!lines.hidden(i)) {
                    boolean head = (s.wmode == 4) == s.rtl;
                    float len = verticalLength(label, s, font);
                    // The inset is 2 from the reading start plus any group indent. In bottom-start
                    // modes it is measured up from the bottom edge.
                    float start = 2 + indent;             // inset from the leading edge
                    float ly = head ? cy + start : cy + ch - start - len;
                    float lx = rx + 1 + lift;
                    rec.textPaint.verticalRun(new Box.Frag(label, s, null, b, null, lx, ly, line, len),
                            lx, ly, font, ink, hit);
                }
            } else {
                // Horizontal rows stack downward from the content top, one row height each.
                float ry = cy + (i - top) * row;
                if (chosen) rec.c.fillRect(cx, ry, cw, row, mark);
                else if (!lines.hidden(i) && Colors.alpha(fill) > 0)
                    rec.c.fillRect(cx, ry, cw, row, fill);
                if (!lines.hidden(i))
                    rec.textPaint.text(label, cx + 2 + indent, ry + 1 + lift, line, font, ink);
            }
        }
        rec.c.popClip();
    }

    /** The mark appended where line-clamp cuts the list. */
    private static String clampMark(Style s) {
        // The style's block ellipsis is used when set, else a single ellipsis character.
        return s.blockEllipsis != null ? s.blockEllipsis : "…";
    }

    /** A select: a list box when it shows several rows, else the chosen option's label and a chevron. */
    void select(Box b, float x, float y, int hit) {
        Style s = b.style;
        // A list box is painted only when an option list is present; otherwise the select falls
        // through to the collapsed look.
        if (b.isListBox() && b.values.get("options") instanceof List)
            { listBox(b, x, y, hit); return; }
        String value = b.attrs.getOrDefault("value", "");
        // An explicit label attribute wins. Otherwise the value is shown, replaced by the label of
        // an option with that value, and with several matches the last one wins.
        String label = b.attrs.getOrDefault("label", value);
        Object options = b.values.get("options");
        if (!b.attrs.containsKey("label") && options instanceof List<?> list) {
            for (Object o : list)
                if (o instanceof BoxBuilder.Option opt && opt.value().equals(value)) label = opt.label();
        }
        // Plain controls drop the chevron and its room.
        float arrow = s.plainControl ? 0 : Recorder.SELECT_ARROW;
        if (s.wmode != 0) {
            verticalSelect(b, label, x, y, arrow, hit);
            return;
        }
        float cx = x + b.contentLeft();
        float ch = b.h - b.insetY();
        float cw = b.w - b.insetX();
        // Fit the label beside the chevron, ellipsizing an overflowing value.
        if (rec.textPaint.width(label, b.font()) > cw - arrow + EPS)
            label = rec.textPaint.ellipsize(label, b.font(), cw - arrow);
        // The clip stops before the chevron's room.
        rec.c.pushClip(cx, y, cw - arrow, b.h);
        rec.textPaint.text(label, cx, y + b.contentTop() + (ch - s.lineHeight) / 2, s.lineHeight, b.font(), s.color);
        rec.c.popClip();
        if (arrow == 0) return;
        // The chevron is centered 6.5 in from the edge left after removing `pad(1)` and
        // `border(1)` from the box's right, at the full box's vertical middle.
        chevron(x + b.w - b.pad(1) - b.border(1) - 6.5f, y + b.h / 2, s.color);
    }

    /** A small down chevron centered on ({@code cx}, {@code cy}). */
    private void chevron(float cx, float cy, int color) {
        // Two 1.5-wide strokes form a V 7 wide and 3.5 tall.
        rec.c.line(cx - 3.5f, cy - 1.75f, cx, cy + 1.75f, 1.5f, color);
        rec.c.line(cx, cy + 1.75f, cx + 3.5f, cy - 1.75f, 1.5f, color);
    }

    /** A select's label as a vertical run from its reading start, with the chevron at the opposite end. */
    private void verticalSelect(Box b, String label, float x, float y, float arrow, int hit) {
        Style s = b.style;
        Font f = b.font();
        float cx = x + b.contentLeft(), cy = y + b.contentTop();
        float cw = b.w - b.insetX(), ch = b.h - b.insetY();
        boolean top = (s.wmode == 4) == s.rtl;                    // reading starts at the top edge
        float tx = cx + (cw - s.lineHeight) / 2;                 // mid column
        // The label's room excludes the chevron region at the end opposite the reading start.
        float room = Math.max(0, ch - arrow);                    // less the chevron's end region
        float len = verticalLength(label, s, f);
        // The clip covers only the label's room, at the top or bottom depending on where reading
        // starts.
        rec.c.pushClip(x, top ? cy : cy + ch - room, b.w, room);
        if (len > 0) {
            float ty = top ? cy : cy + ch - len;
            rec.textPaint.verticalRun(new Box.Frag(label, s, null, b, null, tx, ty, s.lineHeight, len),
                    tx, ty, f, s.color, hit);
        }
        rec.c.popClip();
        if (arrow == 0) return;
        // The chevron sits in the end region, a fixed distance from the edge.
        float ay = top ? cy + ch - 13 + 3 : cy + 13 - 3;
        float ax = cx + cw / 2;
        chevron(ax, ay, s.color);
    }

    // ----- Media controls and widgets. -----

    /** One icon by name: from the icon atlas when it has it, else drawn by {@link Icons}. */
    void icon(String name, float x, float y, float size, int color) {
        // Names the atlas lacks are drawn as vector icons at the requested size.
        if (!rec.icons.has(name)) {
            Icons.draw(rec.c, name, x, y, size, color);
            return;
        }
        // The scale is at least 1, so atlas icons are never rasterized below one pixel per layout
        // unit.
        float k = Math.max(1, rec.scale);
        // For example, size 14 at scale 2 gives 28 pixels.
        int pixels = Math.max(1, Math.round(size * k));
        GlyphAtlas.Glyph g = rec.atlas.icon(rec.icons, name, pixels);
        // A glyph with a negative page draws nothing.
        if (g.page() < 0) return;
        // This keeps the highest atlas sequence any drawn icon used.
        rec.atlasSeq = Math.max(rec.atlasSeq, g.seq());
        // The glyph is centered in the size box and snapped to the device pixel grid: rounded in
        // device pixels, then divided back by k.
        float gx = Math.round(x * k + (size * k - pixels) / 2 + g.left()) / k;
        float gy = Math.round(y * k + (size * k - pixels) / 2 + g.top()) / k;
        // The destination size is the glyph's pixel size converted back to layout units.
        rec.c.glyph(g.page(), g.u(), g.v(), g.width(), g.height(), gx, gy, g.width() / k, g.height() / k,
                color);
    }

    /** Whether this SVG has a child element that paints while hidden: one not hidden, one with a
     *  filter style or attribute, or one with such a descendant. */
    static boolean showsInHidden(Box svg) {
        // Declared SVG children are used when present, else the plain kids. The search is
        // depth-first and returns at the first match.
        for (Box k : svg.svgKids != null ? svg.svgKids : svg.kids)
            if (k.kind == Box.Kind.ELEMENT && k.style != null
                    && (!k.style.hidden || !k.style.get("filter").trim().equals("none")
                    || k.attrs.containsKey("filter") || showsInHidden(k))) return true;
        return false;
    }

    /**
     * The backdrop of an embedded document: its canvas color when its color scheme differs from the
     * host's, then its propagated background when that is a plain color.
     */
    void backplate(Box doc, float[] r) {
        Box host = doc.parent;
        // With no host, or an unstyled host, there is no scheme to compare, so nothing is painted.
        if (host == null || host.style == null) return;
        // Only the first styled html element child is handled; each path below returns after it.
        for (Box k : doc.kids) {
            if (k.kind != Box.Kind.ELEMENT || !k.tag.equals("html") || k.style == null) continue;
            // The canvas color of the embedded scheme is filled only when it differs from the
            // host's.
            if (k.style.schemeDark() != host.style.schemeDark())
                rec.c.fillRect(r[0], r[1], r[2], r[3], Colors.canvas(k.style.schemeDark()));
            // The flags on html and its direct children are reset before deciding which box, if
            // any, owns the canvas.
            k.embedCanvas = false;
            for (Box body : k.kids) body.embedCanvas = false;
            Box src = rec.propagated(k);
            // Only a plain color qualifies. A tracked background or any background image leaves
            // every flag false.
            if (src == null || src.style.backgroundTrack != null || !src.style.get("background-image").equals("none")) return;
            if (Colors.alpha(src.style.background) > 0) rec.c.fillRect(r[0], r[1], r[2], r[3], src.style.background);
            // The source is flagged even when its color is fully transparent and nothing was
            // filled.
            src.embedCanvas = true;
            return;
        }
    }

    /** The gauge values checked for live references and carried in a live gauge frame. */
    private static final List<String> GAUGE_VALUES = List.of("min", "max", "value", "low", "high", "optimum",
            "data-warn", "data-origin");

    /**
     * Frames a gauge whose values include a live reference, with its values, orientation and colors.
     * Returns false when all values are static.
     */
    private boolean liveGauge(Box b, float x, float y, float w, float h,
                              Map<String, Integer> colors, float radius) {
        boolean live = false;
        // A single live reference among the values is enough to frame the whole gauge live.
        for (String k : GAUGE_VALUES) if (b.values.get(k) instanceof LiveRef) live = true;
        if (!live) return false;
        Map<String, Object> values = new LinkedHashMap<>();
        for (String k : GAUGE_VALUES) {
            // data-origin is read from the attributes, the rest from values. Absent entries are
            // skipped because Map.copyOf rejects nulls.
            Object v = k.equals("data-origin") ? b.attrs.get(k) : b.values.get(k);
            if (v != null) values.put(k, v);
        }
        values.put("orient", orient(b.style));
        if (b.style.plainControl) values.put("plain", Boolean.TRUE);
        // The frame gets unmodifiable snapshots, so later changes to the box's maps do not reach
        // it.
        Map<String, Object> frozen = Map.copyOf(values);
        Map<String, Integer> cs = Map.copyOf(colors);
        // A range input is tagged "range" whatever its element tag.
        String tag = b.isRange() ? "range" : b.tag;
        rec.slot(x, y, w, h, i -> new Frame.Gauge(i, tag, x, y, w, h, frozen, cs, radius));
        return true;
    }

    /** A progress bar or meter: framed live when bound to a live value, else painted by {@link MeterBars}. */
    void bar(Box b, float x, float y) {
        Style s = b.style;
        float ix = x + b.contentLeft(), iy = y + b.contentTop();
        float iw = b.w - b.insetX(), ih = b.h - b.insetY();
        int warn = Colors.parse(s.get("--warn-color", "#C27D00"), s.color);
        int bad = Colors.parse(s.get("--bad-color", "#C23B3B"), s.color);
        // Bars pass their radius and the bad color; ranges pass radius 0 and the text color
        // instead.
        if (liveGauge(b, ix, iy, iw, ih,
                Map.of("accent", s.accent, "warn", warn, "bad", bad), b.radius())) return;
        // Static values are copied so adding "orient" never mutates `b.values`.
        Map<String, Object> values = new LinkedHashMap<>(b.values);
        values.put("orient", orient(s));
        MeterBars.bar(rec.c, b.tag, ix, iy, iw, ih, values, s.accent, warn, bad,
                b.radius());
    }

    /** The gauge's orientation tag: {@code h} or {@code v}, with {@code r} appended when it runs reversed. */
    static String orient(Style s) {
        boolean vertical = s.wmode != 0;
        // For example, horizontal rtl gives "hr". `wmode` 4 with ltr gives "vr", `wmode` 4 with
        // rtl gives "v", and other vertical ltr modes give "v".
        return (vertical ? "v" : "h") + ((s.rtl != (s.wmode == 4)) ? "r" : "");
    }

    /**
     * Maps a rect given along the orientation onto the box: {@code u} and {@code du} run along it,
     * {@code v} and {@code dv} across it; an {@code r} tag mirrors {@code u}.
     */
    static float[] along(String orient, float x, float y, float w, float h,
                         float u, float v, float du, float dv) {
        // With "r" the offset is measured from the far end. For example, "hr", w=100, u=10 and
        // du=20 give x+70.
        boolean far = orient.endsWith("r");
        if (orient.startsWith("v"))
            return new float[] {x + v, y + (far ? h - u - du : u), dv, du};
        return new float[] {x + (far ? w - u - du : u), y + v, du, dv};
    }

    /** {@link #orient} read back out of a gauge's values; horizontal when absent. */
    static String orient(Map<String, Object> values) {
        // A missing or non-string entry defaults to horizontal.
        return values.get("orient") instanceof String o ? o : "h";
    }

    /** A range slider: its track, then the gauge framed live or painted by {@link MeterBars}. */
    void range(Box b, float x, float y) {
        Style s = b.style;
        String o = orient(s);
        // `thick` is the extent across the track: the width for vertical sliders, the height
        // otherwise.
        float thick = o.startsWith("v") ? b.w : b.h;     // cross-axis thickness
        // The track is a quarter of the thickness and at least 2. For example, height 16 gives 4.
        float trackH = Math.max(2, thick / 4);
        int warn = Colors.parse(s.get("--warn-color", "#C27D00"), s.color);
        float knob = thick / 2;
        Map<String, Integer> colors = Map.of("accent", s.accent, "warn", warn, "color", s.color);
        Map<String, Object> values = new LinkedHashMap<>(b.values);
        if (b.attrs.containsKey("data-origin")) values.put("data-origin", b.attrs.get("data-origin"));
        values.put("orient", o);
        if (s.plainControl) values.put("plain", Boolean.TRUE);
        // A plain slider skips the track.
        if (!s.plainControl) {
            // The track spans the full length and is centered across the slider, with fully
            // rounded ends.
            float[] t = along(o, x, y, b.w, b.h, 0, (thick - trackH) / 2,
                    o.startsWith("v") ? b.h : b.w, trackH);
            rec.c.fillRoundRect(t[0], t[1], t[2], t[3], trackH / 2, s.background);
        }
        // A live frame extends by the knob's half size on every side.
        if (liveGauge(b, x - knob, y - knob, b.w + knob * 2, b.h + knob * 2, colors, 0)) return;
        MeterBars.range(rec.c, x, y, b.w, b.h, values, s.accent, warn, s.color);
    }

    /** The thumb position fraction in [0,1] for the box's own value. */
    public static float rangeFraction(Box b) {
        // A missing value counts as 0.
        return fraction(b.values, MeterBars.number(b.values.get("value"), 0));
    }

    /** The value's fraction along the track, with {@code min}/{@code max} defaulting to 0/100. */
    static float fraction(Map<String, Object> values, float value) {
        float min = MeterBars.number(values.get("min"), 0);
        float max = MeterBars.number(values.get("max"), 100);
        // For example, min 0, max 50 and value 25 give 0.5. Values outside the range are clamped,
        // and max ≤ min yields 0.
        return max > min ? Math.max(0f, Math.min(1f, (value - min) / (max - min))) : 0f;
    }

    // ----- Video. -----

    /** Frames a video's source in the content box with its object-fit, object-position, font size and radius. */
    void video(Box b, float x, float y) {
        float ix = x + b.contentLeft(), iy = y + b.contentTop();
        float iw = b.w - b.insetX(), ih = b.h - b.insetY();
        // An empty content box or a missing source reserves no frame.
        if (iw <= 0 || ih <= 0 || b.source == null) return;
        String fit = b.style.get("object-fit");
        String position = b.style.get("object-position");
        float fontSize = b.style.fontSize;
        float radius = b.radius();
        rec.slot(ix, iy, iw, ih, i -> new Frame.Video(i, b.source, ix, iy, iw, ih, fit,
                position, fontSize, radius));
    }

    /** Media controls: the bar's background, buttons, time, timeline, captions and volume. */
    void media(Box b, float x, float y) {
        MediaBar bar = rec.hooks.mediaBar(b);
        // Without a media bar from the hooks, nothing is drawn and no clip is pushed.
        if (bar == null) return;
        float ix = x + b.contentLeft(), iy = y + b.contentTop();
        boolean dark = b.style.schemeDark();
        // The ink is white over video; otherwise it is light or dark to suit the color scheme.
        int ink = bar.video ? -1 : dark ? 0xFFF1F3F5 : 0xFF15181C;
        rec.c.pushClip(ix, iy, bar.w, bar.h);
        // A scrim over the frame for video, a solid surface otherwise.
        if (bar.video)
            rec.c.fillRect(ix, iy + bar.rowY, bar.w, bar.h - bar.rowY, 0x8C000000);
        else
            rec.c.fillRoundRect(ix, iy, bar.w, bar.h, 6, dark ? 0xFF2A2F35 : 0xFFE6E9ED);
        if (bar.big != null) {
            float[] r = bar.big;
            // The big play button is a circle of half the rect width centered in its rect, with
            // the icon offset into it.
            rec.c.fillCircle(ix + r[0] + r[2] / 2, iy + r[1] + r[3] / 2, r[2] / 2, 0x8C000000);
            icon("play", ix + r[0] + r[2] * 0.27f, iy + r[1] + r[3] * 0.25f, r[2] / 2, 0xFFFFFFFF);
        }
        // The play icon shows when paused or ended, the pause icon otherwise.
        mediaButton(bar.play, ix, iy, bar.state.paused() || bar.state.ended() ? "play" : "pause", ink);
        mediaButton(bar.mute, ix, iy, bar.silent() ? "volume-off" : "volume", ink);
        if (bar.fullscreen != null) {
            float[] r = bar.fullscreen;
            // The fullscreen glyph is at most 16 and centered; its brackets point outward unless
            // already fullscreen.
            float size = Math.min(16, Math.min(r[2], r[3]));
            corners(ix + r[0] + (r[2] - size) / 2, iy + r[1] + (r[3] - size) / 2, size,
                    !bar.state.fullscreen(), ink);
        }
        if (bar.timeText != null) {
            float[] r = bar.timeText;
            // The line height is 1.2 times the controls font size.
            float lh = MediaControls.FONT.size() * 1.2f;
            rec.textPaint.text(bar.time, ix + r[0] + 4, iy + r[1] + (r[3] - lh) / 2, lh,
                    MediaControls.FONT, ink, false);
        }
        if (bar.timeline != null) {
            float[] r = bar.timeline;
            // The track start and length come from MediaBar, so drawing matches the slider's
            // geometry there.
            float tx = ix + MediaBar.trackStart(r);
            float len = MediaBar.trackLength(r);
            float cy = iy + r[1] + r[3] / 2;
            rec.c.fillRoundRect(tx, cy - 2, len, 4, 2, Colors.withOpacity(ink, 0.3f));
            for (MediaState.Range range : bar.state.buffered()) {
                // Buffered times are mapped to track pixels through the bar's fraction.
                float a = bar.fraction(range.start()) * len;
                float e = bar.fraction(range.end()) * len;
                // Empty buffered ranges are skipped.
                if (e > a) rec.c.fillRoundRect(tx + a, cy - 2, e - a, 4, 2, Colors.withOpacity(ink, 0.5f));
            }
            // The played share gets a filled track and knob over the buffered layers.
            slider(tx, cy, len, bar.played(), ink);
        }
        captions(bar, ix, iy, ink);
        if (bar.volume != null) {
            float[] r = bar.volume;
            float tx = ix + MediaBar.trackStart(r);
            float len = MediaBar.trackLength(r);
            float cy = iy + r[1] + r[3] / 2;
            rec.c.fillRoundRect(tx, cy - 2, len, 4, 2, Colors.withOpacity(ink, 0.3f));
            slider(tx, cy, len, bar.level(), ink);
        }
        rec.c.popClip();
    }

    /** The font of the captions button's "CC" label. */
    private static final Font CC_FONT = Font.of("system-ui", 8.6f, true, false);

    /** The captions button and, when open, its track menu. */
    private void captions(MediaBar bar, float ix, float iy, int ink) {
        if (bar.captions == null) return;
        float[] r = bar.captions;
        // The badge is at most 18 wide with a 4:3 shape, s by 0.75·s, centered in its rect.
        float s = Math.min(18, Math.min(r[2], r[3]));
        float bx = ix + r[0] + (r[2] - s) / 2;
        float by = iy + r[1] + (r[3] - s * 0.75f) / 2;
        // Captions count as on whenever a track is chosen, i.e. a nonnegative index.
        boolean on = bar.tracks.chosen() >= 0;
        // When on, the badge is filled with ink; when off it is outlined with a stroke of s/12, at
        // least 1.
        if (on) rec.c.fillRoundRect(bx, by, s, s * 0.75f, s * 0.12f, ink);
        else rec.c.strokeRoundRect(bx, by, s, s * 0.75f, s * 0.12f, Math.max(1, s / 12), ink);
        float ch = s * 0.6f;
        // On a filled badge the letters switch to opaque black so they stay visible.
        rec.textPaint.text("CC", bx + s * 0.14f, by + (s * 0.75f - ch) / 2, ch, CC_FONT,
                on ? 0xFF000000 : ink, false);
        if (bar.menu == null) return;
        float[] m = bar.menu;
        // The menu is painted only when open, as a translucent dark panel with white items.
        rec.c.fillRoundRect(ix + m[0], iy + m[1], m[2], m[3], 6, 0xE6202326);
        float lh = MediaControls.FONT.size() * 1.2f;
        for (int i = 0; i < bar.items.length; i++) {
            float[] it = bar.items[i];
            float y = iy + it[1];
            if (bar.itemChosen(i)) icon("check", ix + it[0] + 6, y + (it[3] - 14) / 2, 14, 0xFFFFFFFF);
            // Names start 28 from the item edge, leaving room for the 14-unit check at +6.
            rec.textPaint.text(bar.itemName(i), ix + it[0] + 6 + 28 - 6, y + (it[3] - lh) / 2,
                    lh, MediaControls.FONT, 0xFFFFFFFF, false);
        }
    }

    /**
     * Centers an icon of at most 18 in the button rect; an absent rect draws nothing.
     */
    private void mediaButton(float[] r, float ix, float iy, String icon, int ink) {
        if (r == null) return;
        float size = Math.min(18, Math.min(r[2], r[3]));
        icon(icon, ix + r[0] + (r[2] - size) / 2, iy + r[1] + (r[3] - size) / 2, size, ink);
    }

    /** The four fullscreen corner brackets, pointing outward to enter and inward to exit. */
    private void corners(float x, float y, float s, boolean out, int ink) {
        // The stroke width is s/7, at least 1.
        float w = Math.max(1, s / 7);
        // Bracket vertices sit at 18% and 82% of the square, with arms 22% long.
        float a = s * 0.18f, b = s * 0.82f, k = s * 0.22f;
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks the left or right column and i<2 picks the top row, so the four
            // values visit every corner once.
            float cx = (i & 1) == 0 ? a : b, cy = i < 2 ? a : b;
            float dx = (i & 1) == 0 ? k : -k, dy = i < 2 ? k : -k;
            // Entering, the vertex sits at the outer point and the arms reach toward the center by
            // k. Exiting, the vertex moves inward by k and the arms reach back out.
            float px = x + (out ? cx : cx + dx), py = y + (out ? cy : cy + dy);
            rec.c.line(px, py, px + (out ? dx : -dx), py, w, ink);
            rec.c.line(px, py, px, py + (out ? dy : -dy), w, ink);
        }
    }

    /**
     * Fills the share of the track and draws a knob of radius 6 at that point. A zero share skips
     * the fill but still draws the knob at the start.
     */
    private void slider(float tx, float cy, float len, float share, int ink) {
        if (share > 0) rec.c.fillRoundRect(tx, cy - 2, share * len, 4, 2, ink);
        rec.c.fillCircle(tx + share * len, cy, 6, ink);
    }

    // ----- Custom controls. -----

    /** Frames a custom control named by its {@code is} attribute, with its values and accent color. */
    void custom(Box b, float x, float y) {
        String name = b.attrs.getOrDefault("is", "");
        // Without an `is` name there is nothing to frame.
        if (name.isEmpty()) return;
        float ix = x + b.contentLeft(), iy = y + b.contentTop();
        float iw = b.w - b.insetX(), ih = b.h - b.insetY();
        Map<String, Object> values = new LinkedHashMap<>();
        // Skip null values: Map.copyOf rejects nulls.
        for (Map.Entry<String, Object> e : b.values.entrySet())
            if (e.getValue() != null) values.put(e.getKey(), e.getValue());
        // The accent is added after copying values, so it overrides any value with the same key.
        values.put("accent-color", b.style.accent);
        // The frame holds an unmodifiable snapshot of the values at paint time.
        Map<String, Object> frozen = Map.copyOf(values);
        rec.slot(ix, iy, iw, ih, i -> new Frame.Custom(i, name, ix, iy, iw, ih, frozen));
    }
}
