/*
 * Measures the intrinsic width and content height of form controls and replaced elements (images,
 * SVG, canvas-like boxes, video/audio, selects, textareas, pickers) for the layout engine.
 * controlWidth and controlContentHeight branch on the box's tag and type, using the shared
 * Layout's text measurer, natural-size lookups and height helpers. Both fall back on
 * constrainedSize to fit a natural size and aspect ratio into min/max limits. Widths mostly
 * include the horizontal inset, while content heights have the vertical inset taken off fixed
 * totals. The only state is the Layout reference; the static helpers read attributes and live
 * values straight from the Box.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Style;

import java.util.List;

/**
 * Measures form / replaced controls: fluid vs fixed width, field text and option/group widths, inset content widths,
 * control block-sizes, and aspect-constrained replaced sizes.
 */
final class ControlSizes {

    /**
     * Shared layout supplying text measurement (m), line height, the line breaker, height helpers
     * and natural-size lookups; every non-static method here depends on it.
     */
    final Layout lay;
    static final float FLUID_MIN = 24.0F;
    static final float SELECT_MIN = 40.0F;

    ControlSizes(Layout lay) {
        this.lay = lay;
    }

    /** Form controls that fill their container instead of shrink-to-content: range/progress/meter, textarea, select
     *  and text-like inputs. */
    static boolean fluid(Box b) {
        // A box without a tag is never fluid.
        if (b.tag == null) return false;
        if (b.tag.equals("progress") || b.tag.equals("meter") || b.tag.equals("textarea") || b.tag.equals("select")
            || b.isRange()) {
            return true;
        }
        // Checkboxes are excluded; an input with no type attribute counts as text and so is fluid,
        // while other types such as buttons keep their content width.
        if (!b.tag.equals("input") || b.isCheckbox()) return false;
        String type = b.attrs.getOrDefault("type", "text");
        return type.equals("text") || type.equals("search") || type.equals("number") || type.equals("password");
    }

    /** A {@code <textarea>} shows its {@code rows} worth of lines: a positive integer, else the default 2; a
     *  zero/unparseable value falls back to the default too. */
    private static int textareaRows(Box b) {
        // Leading whitespace and one plus sign are dropped, so " +5 " yields 5; "12x" yields 12
        // from its digit prefix.
        String v = b.attrs.getOrDefault("rows", "").strip();
        if (v.startsWith("+")) v = v.substring(1);
        // Accumulation stops once n reaches 100000000, so the largest value reachable is 999999999
        // and a long digit string cannot overflow the int.
        int n = 0, i = 0;
        while (i < v.length() && Character.isDigit(v.charAt(i)) && n < 100000000) n = n * 10 + (v.charAt(i++) - '0');
        // i > 0 means at least one digit was read; "0", "" and "abc" all fall back to 2 rows.
        return i > 0 && n > 0 ? n : 2;
    }

    /** Whether a textarea, select or text input sizes to its content (field-sizing: content). */
    private static boolean contentSized(Box b) {
        // The field-sizing value must be exactly "content"; any other value leaves the control at
        // its fixed default size.
        return b.kind == Box.Kind.ELEMENT
            && (b.tag.equals("textarea") || b.tag.equals("select")
            || (b.tag.equals("input") && b.isTextInput()))
            && "content".equals(b.style.get(Layout.I_FIELD_SIZING));
    }

    /** The text a textarea/input displays: the live value (a DOM edit replaces the initial one), masked for passwords;
     *  an empty value shows the placeholder. */
    private static String fieldText(Box b) {
        // A live value stored in the values map wins over the attribute. Without one, a textarea
        // shows empty text instead of reading a value attribute.
        Object v = b.values.get("value");
        String value = v instanceof String t ? t
            : b.tag.equals("textarea") ? "" : b.attrs.getOrDefault("value", "");
        // One bullet per UTF-16 char of the value, so the masked width tracks the typed length.
        if ("password".equals(b.type())) value = "•".repeat(value.length());
        // The placeholder is used only when the value, after masking, is empty.
        return value.isEmpty() ? b.attrs.getOrDefault("placeholder", "") : value;
    }

    /** Pixel width of the widest listbox row, incl. an optgroup's indent. */
    private float widestRow(Box b) {
        ListLooks.Model model = ListLooks.of(b);
        float most = 0;
        // Each row is either an option (option index >= 0) or a group header, which is measured
        // with its own group style.
        for (int r = 0; r < model.rows().size(); r++) {
            int o = model.rows().option(r);
            if (o >= 0) {
                BoxBuilder.Option opt = model.options().get(o);
                // Grouped options in a list box get an indent equal to the font size, e.g. a 12px
                // font adds 12 to that row's label width.
                most = Math.max(most, lay.m.textWidth(opt.label(), Box.fontOf(model.optionStyles()[o]))
                    + (opt.grouped() && b.isListBox() ? b.style.fontSize : 0));
            } else {
                int g = model.rows().group(r);
                most = Math.max(most, lay.m.textWidth(model.groups().get(g).label(),
                    Box.fontOf(model.groupStyles()[g])));
            }
        }
        return most;
    }

    /** A content-sized field's intrinsic width: a select's chosen option label (+ arrow), else the widest line of the
     *  displayed text (+ frame). */
    private float fieldWidth(Box b) {
        Font f = b.font();
        // The option whose value matches the value attribute sets the width; with several matches
        // the last wins, and with none only the arrow and inset remain.
        if (b.tag.equals("select")) {
            String value = b.attrs.getOrDefault("value", "");
            float width = 0;
            if (b.values.get("options") instanceof List<?> list) {
                for (Object o : list) {
                    if (o instanceof BoxBuilder.Option opt && opt.value().equals(value)) {
                        width = lay.m.textWidth(opt.label(), f);
                    }
                }
            }
            // 13 is the width added for the drop-down arrow, left out for plainControl styles.
            return width + (b.style.plainControl ? 0 : 13) + b.insetX();
        }
        float most = 0;
        // The -1 limit keeps trailing empty lines, and the widest line decides the width.
        for (String line : fieldText(b).split("\n", -1)) most = Math.max(most, lay.m.textWidth(line, f));
        return most + b.insetX();
    }

    /** An editing host's block size: its children laid out inline at the content width, or 0 when it has none. */
    float editor(Box b, float cw) {
        // Clears earlier fragments first, so a host with no children keeps an empty fragment list
        // and reports 0.
        b.frags = List.of();
        return b.kids.isEmpty() ? 0 : lay.lineBreaker.inline(b, cw, lay.space);
    }

    /**
     * Counts visual lines of a content-sized field. Each hard line counts once, and wrappable
     * lines wider than cw are greedily word-wrapped. Example: cw=100, words 60 and 50 wide, space
     * 5: 60+5+50=115 > 100, so a second line starts. A single word wider than cw is never split.
     */
    private float contentLines(Box b, float cw) {
        Font f = b.font();
        int lines = 0;
        for (String line : fieldText(b).split("\n", -1)) {
            lines++;
            if (b.style.nowrap() || lay.m.textWidth(line, f) <= cw) continue;
            float used = 0;
            float space = lay.m.textWidth(" ", f);
            for (String word : line.split(" ")) {
                float w = lay.m.textWidth(word, f);
                if (used > 0 && used + space + w > cw) {
                    lines++;
                    used = w;
                } else used += (used > 0 ? space : 0) + w;
            }
        }
        return lines;
    }

    /** Native-size intrinsic width of image/form controls: 1× image if known, else the WHATWG replaced-element 300×150
     *  default, or explicit width/height × aspect. */
    float controlWidth(Box b) {
        // Content-sized fields are measured from their text before any per-tag default applies.
        if (contentSized(b)) return fieldWidth(b);
        // Under size containment the natural size is ignored, and the intrinsicW value (or 0)
        // stands in.
        if ((b.isImage() || b.tag.equals("svg")) && ReplacedSizing.sizeContained(b)) {
            return (Float.isNaN(b.style.intrinsicW) ? 0 : b.style.intrinsicW) + b.insetX();
        }
        if (b.tag.equals("svg")) {
            float sh = lay.heights.replacedHeight(b, false);
            float r = ReplacedSizing.aspectOf(b);
            float aw = ReplacedSizing.svgAttrWidth(b);
            // When ratioSvg holds, the SVG contributes only its inset.
            if (lay.intrinsic.ratioSvg(b)) return b.insetX();
            // Height times aspect ratio comes first (height 50, ratio 2 gives 100), then the width
            // attribute, then 300.
            return (!Float.isNaN(sh) && r > 0 ? sh * r : !Float.isNaN(aw) ? aw : 300) + b.insetX();
        }
        // Fixed sizes with no inset added: 24 for a switch, 13 for a plain checkbox.
        if (b.isCheckbox()) return b.attrs.containsKey("switch") ? 24 : 13;
        if (b.isImage()) {
            String src = b.imageSrc();
            // Icon images are square at the font size.
            if (src.startsWith("icon:")) return b.style.fontSize + b.insetX();
            float[] size = lay.replaced.natural(b, src);
            float sh = lay.heights.replacedHeight(b, true);
            // With no natural size, a fallback ratio and a definite height give the width.
            // Otherwise, generated or empty images take only their inset, and others take a 16px
            // placeholder.
            if (size == null) {
                float r = ReplacedSizing.fallbackRatio(b);
                if (!Float.isNaN(sh) && r > 0) return sh * r + b.insetX();
                return b.generated || b.representsNothing() ? b.insetX() : 16 + b.insetX();
            }
            // size holds {width, height, ratio}. With a definite height and a ratio, width is
            // content height times ratio: height 110, insetY 10 and ratio 1.5 give 150 plus
            // insetX. Only the auto-width, pixel-height case is run through min/max limits.
            if (!Float.isNaN(sh) && size[2] > 0) {
                float[] hf = b.style.width.isAuto() && b.style.sizing[0] == null
                    && b.heightLen().unit() == Length.Unit.PX
                    ? constrainedSize(b, size, Math.max(0, sh - b.insetY()) * size[2],
                    Math.max(0, sh - b.insetY())) : null;
                return hf != null ? hf[0] : Math.max(0, sh - b.insetY()) * size[2] + b.insetX();
            }
            // With no definite height, min/max limits are tried first, then the natural width,
            // then height times ratio, then 300.
            float[] fit = constrainedSize(b, size);
            if (fit != null) return fit[0];
            if (size[0] > 0) return size[0] + b.insetX();
            return (size[1] > 0 && size[2] > 0 ? size[1] * size[2] : 300) + b.insetX();
        }
        if (b.tag.equals("select")) {
            float most = 0;
            Object options = b.values.get("options");
            // Under size containment, intrinsicW replaces the widest option row.
            if (ReplacedSizing.sizeContained(b)) most = Float.isNaN(b.style.intrinsicW) ? 0 : b.style.intrinsicW;
            else if (options instanceof List<?>) most = widestRow(b);
            // A list box adds 4 to its widest row; a drop-down adds the 13px arrow unless it is
            // plainControl.
            if (b.isListBox()) return most + 4 + b.insetX();
            return most + (b.style.plainControl ? 0 : 13) + b.insetX();
        }
        if (b.tag.equals("textarea")) {
            // Fixed width with no inset added.
            return 160;
        }
        if (b.isPicker()) return pickerWidth(b);
        if (b.isButtonInput()) return lay.m.textWidth(b.buttonLabel(), b.font()) + b.insetX();
        if (b.tag.equals("video") && !b.videoShown()) return 300 + b.insetX();
        if (b.tag.equals("audio")) return 300 + b.insetX();
        if (b.isRange()) return 129;
        if (b.tag.equals("progress") || b.tag.equals("meter")) return 80;
        if (b.canvasLike()) {
            float[] nat = lay.replaced.canvasNatural(b);
            // A natural-width keyword skips the height, so no width is transferred from the
            // height.
            float sh = ReplacedSizing.naturalWidthKeyword(b) ? Float.NaN
                : lay.heights.replacedHeight(b, false);
            if (Float.isNaN(sh)) {
                float[] fit = constrainedSize(b, new float[]{nat[0], nat[1], nat[0] / nat[1]});
                if (fit != null) return fit[0];
            }
            // With no usable height, the natural width is used; otherwise xferW derives the width
            // from the height.
            return Float.isNaN(sh) ? nat[0] + b.insetX() : lay.replaced.xferW(b, sh);
        }
        String size = b.attrs.get("size");
        if (size != null) {
            try {
                // Width in digit cells: size=20 with an 8px "0" gives 160 plus insetX; unparseable
                // text gives 100.
                return Integer.parseInt(size.trim()) * lay.m.textWidth("0", b.font()) + b.insetX();
            } catch (NumberFormatException e) {
                return 100;
            }
        }
        return 100;
    }

    private float[] constrainedSize(Box b, float[] size) {
        return constrainedSize(b, size, Float.NaN, Float.NaN);
    }

    /**
     * Returns {width, height} including insets once min/max limits are applied while keeping the
     * ratio, or null when these rules do not apply. w0/h0, when given, replace the natural content
     * size.
     */
    float[] constrainedSize(Box b, float[] size, float w0, float h0) {
        boolean given = !Float.isNaN(w0);
        // Flex children never take this path.
        if (b.parent != null && b.parent.style.isFlex()) return null;
        boolean canvas = b.canvasLike();
        // Canvas-like boxes with an explicit aspect ratio, and non-canvas boxes without an image
        // source, return null.
        if (canvas ? !Float.isNaN(ReplacedSizing.aspectOf(b)) : b.imageSrc() == null) return null;
        // A missing dimension is filled in from the ratio, e.g. width 200 with ratio 2 gives
        // height 100.
        if (!(size[1] > 0) && size[0] > 0 && size[2] > 0) {
            size = new float[]{size[0], size[0] / size[2], size[2]};
        } else if (!(size[0] > 0) && size[1] > 0 && size[2] > 0) {
            size = new float[]{size[1] * size[2], size[1], size[2]};
        }
        // Bails on explicit width or height (unless a size was given), on sizing slot 0 set to a
        // fit other than MAX, on slot 3 being set, on no ratio, or on a natural size more than 1%
        // off its ratio.
        if (!given && (!b.style.width.isAuto() || !b.heightLen().isAuto())
            || b.style.sizing[0] != null && b.style.sizing[0].fit() != Style.Fit.MAX
            || b.style.sizing[3] != null || !(size[2] > 0)
            || !given && (!(size[0] > 0) || !(size[1] > 0) || Math.abs(size[0] / size[1] - size[2]) > 0.01f * size[2]))
            return null;
        float minW = b.style.minWidth.resolve(Float.NaN), maxW = b.style.maxWidth.resolve(Float.NaN);
        // Percentage min/max heights resolve against areaH, or against the parent's content height
        // while areaH is still unknown.
        float pb = Float.isNaN(b.areaH)
            && (b.minHeightLen().unit() == Length.Unit.PCT || b.maxHeightLen().unit() == Length.Unit.PCT)
            ? lay.heights.contentHeightBefore(b.parent, 0) : b.areaH;
        // The orthogonal box being sized resolves against orthoCb instead.
        if (b == lay.space.orthoBox && Float.isNaN(b.areaH)) pb = lay.space.orthoCb;
        float minH = b.minHeightLen().resolve(pb), maxH = b.maxHeightLen().resolve(pb);
        if (b.style.sizing[1] != null || b.style.sizing[2] != null || b.style.sizing[4] != null
            || b.style.sizing[5] != null) return null;
        // With no min or max in either axis there is nothing to constrain.
        if (Float.isNaN(minW) && Float.isNaN(maxW) && Float.isNaN(minH) && Float.isNaN(maxH)) return null;
        // Border-box limits have the inset removed so they compare with content sizes.
        float ix = b.style.contentBox ? 0 : b.insetX(), iy = b.style.contentBox ? 0 : b.insetY();
        float lw = Float.isNaN(minW) ? 0 : Math.max(0, minW - ix);
        // A max below the min is raised to the min.
        float hw = Float.isNaN(maxW)
            ? Float.POSITIVE_INFINITY : Math.max(Math.max(0, maxW - ix), lw);
        float lh = Float.isNaN(minH) ? 0 : Math.max(0, minH - iy);
        float hh = Float.isNaN(maxH)
            ? Float.POSITIVE_INFINITY : Math.max(Math.max(0, maxH - iy), lh);
        float w = given ? w0 : size[2] > 0 ? size[1] * size[2] : size[0];
        float h = given ? h0 : size[1];
        float r = size[2];
        // Each mix of violated limits is resolved. Example: w=400, h=200, r=2, max-width 300
        // alone: rw=300, rh=max(150, lh)=150. With max-height 100 as well: 300 > 100*2, so rh=100
        // and rw=200.
        boolean wHi = w > hw, wLo = w < lw, hHi = h > hh, hLo = h < lh;
        float rw = w, rh = h;
        if (wHi && hHi) {
            if (hw <= hh * r) {
                rw = hw;
                rh = Math.max(lh, hw / r);
            } else {
                rh = hh;
                rw = Math.max(lw, hh * r);
            }
        } else if (wLo && hLo) {
            if (lw <= lh * r) {
                rh = lh;
                rw = Math.min(hw, lh * r);
            } else {
                rw = lw;
                rh = Math.min(hh, lw / r);
            }
        } else if (wLo && hHi) {
            rw = lw;
            rh = hh;
        } else if (wHi && hLo) {
            rw = hw;
            rh = lh;
        } else if (wHi) {
            rw = hw;
            rh = Math.max(hw / r, lh);
        } else if (wLo) {
            rw = lw;
            rh = Math.min(lw / r, hh);
        } else if (hHi) {
            rh = hh;
            rw = Math.max(hh * r, lw);
        } else if (hLo) {
            rh = lh;
            rw = Math.min(lh * r, hw);
        }
        // Insets are added back, so callers take them off again for content heights.
        return new float[]{rw + b.insetX(), rh + b.insetY()};
    }

    /** A canvas-like box's native size: an attached image's or loaded video's natural size, else the default 300×150
     *  overridden by the width/height attributes. */
    static float[] canvasSize(Box b) {
        // An attached vtImage's natural size comes first, then a shown video with positive
        // intrinsic dimensions.
        if (b.vtImage != null) return b.vtImage.natural(b);
        if (b.tag.equals("video") && b.videoShown() && b.source.videoWidth() > 0 && b.source.videoHeight() > 0) {
            return new float[]{b.source.videoWidth(), b.source.videoHeight()};
        }
        float[] size = {300, 150};
        String[] names = {"width", "height"};
        for (int i = 0; i < 2; i++) {
            String v = b.attrs.get(names[i]);
            if (v == null) continue;
            String t = v.strip();
            // Only the digit run after an optional plus sign is read, so "640px" yields 640. Text
            // not starting with a digit leaves the 300 or 150 default.
            int at = t.startsWith("+") ? 1 : 0, end = at;
            while (end < t.length() && t.charAt(end) >= '0' && t.charAt(end) <= '9') end++;
            if (end == at) continue;
            try {
                // Values are clamped to the int maximum, and digit runs too long for a long are
                // clamped the same way.
                size[i] = Math.min(Long.parseLong(t.substring(at, end)), 2147483647L);
            } catch (NumberFormatException tooLong) {
                size[i] = 2147483647f;
            }
        }
        return size;
    }

    /** Content height of replaced/form controls: aspect-defined image/SVG, 1× image, or editable text lines. */
    float controlContentHeight(Box b, float cw) {
        // Size containment without an aspect ratio uses intrinsicH, or 0.
        if ((b.isImage() || b.tag.equals("svg")) && ReplacedSizing.sizeContained(b)
            && Float.isNaN(ReplacedSizing.aspectOf(b))) {
            return Float.isNaN(b.style.intrinsicH) ? 0 : b.style.intrinsicH;
        }
        if (b.tag.equals("svg")) {
            // With an aspect ratio, height follows the content width: cw 300 and ratio 2 give 150.
            if (ReplacedSizing.aspectOf(b) > 0) return cw / ReplacedSizing.aspectOf(b);
            String ha = b.attrs.get("height");
            try {
                // A trailing "px" is stripped; a missing, non-positive or unparseable height gives
                // 150.
                float hv = ha == null ? 0 : Float.parseFloat(ha.trim().replaceAll("px$", ""));
                return hv > 0 ? hv : 150;
            } catch (NumberFormatException e) {
                return 150;
            }
        }
        // 13 is the control's total height, so the inset is taken off to get the content height.
        if (b.isCheckbox()) return 13 - b.insetY();
        if (b.isImage()) {
            String src = b.imageSrc();
            if (src.startsWith("icon:")) return b.style.fontSize - b.insetY();
            float[] size = lay.replaced.natural(b, src);
            if (size == null) {
                float r = ReplacedSizing.fallbackRatio(b);
                // Without a natural size, a fallback ratio derives the height from cw; otherwise a
                // 16px placeholder is used, or 0 for generated or empty images.
                if (r > 0) return cw / r;
                return b.generated || b.representsNothing() ? 0 : 16 - b.insetY();
            }
            float[] fit = constrainedSize(b, size);
            // A constrained fit's height includes the inset, which is removed here.
            if (fit != null) return Math.max(0, fit[1] - b.insetY());
            if (size[2] > 0) return cw / size[2];
            float given = ReplacedSizing.fallbackRatio(b);
            if (given > 0) return cw / given;
            return size[1] > 0 ? size[1] : 150;
        }
        // Line height times either the counted wrapped lines (content-sized) or the rows
        // attribute.
        if (b.tag.equals("textarea")) return lay.lhOf(b.style) * (contentSized(b) ? contentLines(b, cw) : textareaRows(b));
        if (b.tag.equals("video") && !b.videoShown()) return Math.max(0, 150 - b.insetY());
        if (b.tag.equals("audio")) return Math.max(0, 54 - b.insetY());
        if (b.tag.equals("progress") || b.tag.equals("meter")) return Math.max(0, 4 - b.insetY());
        if (b.isRange()) return Math.max(0, 16 - b.insetY());
        if (b.canvasLike()) {
            float[] nat = lay.replaced.canvasNatural(b);
            float[] fit = constrainedSize(b, new float[]{nat[0], nat[1], nat[0] / nat[1]});
            if (fit != null) return Math.max(0, fit[1] - b.insetY());
            // Keeps the natural proportion at the given width: cw 600 with natural 300×150 gives
            // 300.
            return Math.max(0, cw * nat[1] / nat[0]);
        }
        // Visible rows times the per-row height derived from the line height.
        if (b.isListBox()) return b.displaySize() * ListLooks.of(b).rowHeight(lay.lhOf(b.style));
        // File pickers are one line plus 3px top and bottom; color pickers total 27 before the
        // inset is removed.
        if (b.isPicker() && b.type().equals("file")) return lay.lhOf(b.style) + Recorder.FILE_BUTTON_Y - b.insetY();
        if (b.isPicker() && b.type().equals("color")) return Math.max(0, Recorder.COLOR_H - b.insetY());
        return lay.lhOf(b.style);
    }

    /** Native width of date/time/file/color pickers. */
    private float pickerWidth(Box b) {
        Font f = b.font();
        return switch (b.type()) {
            // Fixed 50 with no inset added.
            case "color" -> Recorder.COLOR_W;
            // The button label "Choose File" plus padding, plus room for 22 digit-width characters
            // of file name.
            case "file" -> lay.m.textWidth("Choose File", f) + Recorder.FILE_BUTTON_X + Recorder.FILE_GAP + 22 * lay.m.textWidth("0", f) + b.insetX();
            default -> {
                // Width of the type's hint mask from Pickers, plus 36 for the control's extra
                // parts.
                String mask = Pickers.hint(b.type());
                yield lay.m.textWidth(mask, f) + Recorder.PICKER_STRIP + b.insetX();
            }
        };
    }
}
