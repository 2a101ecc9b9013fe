/*
 * Resolves one element's layout fields from its declared property strings and writes each result
 * into fields of the element's Style, reading the parent Style for direction, writing mode, flow,
 * text alignment and legacy-flex state. display must run before the other steps: it sets position,
 * floatSide, legacyFlex, rubyRole, display, rtl, wmode and flow, which flex and textAlign then
 * read. Its return value encodes the -webkit-box kind that lineClamp takes as its two flags. The
 * parent's steps must already have run, because its rtl, wmode, flow and textAlign are read as
 * resolved values. A null parent marks the root, and there each parent-dependent rule falls back
 * to the element's own values.
 */
package dev.calbevel.armaweave.css;

import static dev.calbevel.armaweave.css.StyleIds.*;

import java.util.List;
import java.util.Locale;

/**
 * The cascade's step groups: display (the used display, floats, direction,
 * writing mode), flex (flex/box layout and text orientation), text alignment,
 * breaking (overflow wrapping, spacing, indent), line clamping and overflow.
 * Each fills slots on the shared {@link Style}.
 */
final class StyleSteps {

    private StyleSteps() {}

    /**
     * The used display -- how the box generates, if at all. Returns 0 for a plain box,
     * 1 for a horizontal {@code -webkit-box} and 2 for a vertical one.
     */
    static int display(Style style, Style parent, float rootFontPx) {
        // Position is resolved first because being out of flow cancels any float below.
        style.position = Position.of(style.get(I_POSITION));
        boolean outOfFlow = style.position.outOfFlow();
        // An out-of-flow box never floats, so its float reads as none whatever was declared.
        String cssFloat = outOfFlow ? "none" : style.get(I_FLOAT);
        // Logical float and clear sides resolve against the parent's direction, not the element's
        // own; only the root, having no parent, uses its own direction property.
        boolean parentRtl = parent != null ? parent.rtl
                : style.get(I_DIRECTION).equals("rtl");
        String inStart = parentRtl ? "right" : "left";
        String inEnd = parentRtl ? "left" : "right";
        // Example: float:inline-start under an rtl parent maps to right and gives FloatSide.RIGHT;
        // any unrecognised keyword maps to none, so floating stays false.
        String logicalFloat = cssFloat.equals("left") ? "left" : cssFloat.equals("right") ? "right"
                : cssFloat.equals("inline-start") ? inStart : cssFloat.equals("inline-end") ? inEnd : "none";
        style.floatSide = logicalFloat.equals("left") ? FloatSide.LEFT
                : logicalFloat.equals("right") ? FloatSide.RIGHT : FloatSide.NONE;
        style.floating = style.floatSide != FloatSide.NONE;
        String cssClear = style.get(I_CLEAR);
        // Example: clear:inline-start sets clearLeft under an ltr parent and clearRight under an
        // rtl one; both sets the two flags together.
        style.clearLeft = cssClear.equals("left") || cssClear.equals("both")
                || cssClear.equals(parentRtl ? "inline-end" : "inline-start");
        style.clearRight = cssClear.equals("right") || cssClear.equals("both")
                || cssClear.equals(parentRtl ? "inline-start" : "inline-end");

        // Widgets cannot be table parts; `grid-lanes` shares the grid pipeline.
        String display = style.get(I_DISPLAY);
        if (style.widget && display.startsWith("table-")) {
            display = "inline-block";
        }
        // Example: inline-grid-lanes becomes inline-grid and grid-lanes becomes grid, with lanes
        // set in both cases.
        style.lanes = display.endsWith("grid-lanes");
        if (style.lanes) {
            display = display.startsWith("inline") ? "inline-grid" : "grid";
        }
        // flow-root-list-item generates as a plain list-item, and flowRootItem keeps the
        // distinction for later stages.
        style.flowRootItem = display.equals("flow-root-list-item");
        if (style.flowRootItem) {
            display = "list-item";
        }
        style.inlineBlockItem = display.equals("inline-flow-root-list-item");
        // Floating or out of flow turns this into a list-item with flowRootItem set; otherwise it
        // becomes inline-block with inlineBlockItem set, so the two flags are never both true
        // afterwards.
        if (style.inlineBlockItem) {
            style.flowRootItem = style.floating || outOfFlow;
            style.inlineBlockItem = !style.flowRootItem;
            display = style.flowRootItem ? "list-item" : "inline-block";
        }
        style.inlineListItem = display.equals("inline-list-item");
        // In flow this becomes inline, but a floating or out-of-flow box becomes a list-item;
        // inlineListItem stays true in both cases.
        if (style.inlineListItem) {
            display = style.floating || outOfFlow ? "list-item" : "inline";
        }
        // A float forces block-level generation.
        if (style.floating) {
            // Example: a floated inline-flex becomes flex; list-item and other displays pass
            // through unchanged.
            display = switch (display) {case "inline", "inline-block" -> "block"; case "inline-flex" -> "flex";
                case "inline-grid" -> "grid"; case "-webkit-inline-box" -> "-webkit-box"; default -> display;};
        }
        // Floats and out-of-flow boxes turn table parts and ruby into blocks.
        if (style.floating || outOfFlow) {
            // Example: an out-of-flow table-cell or ruby-text becomes block, so rubyRole is never
            // set for it below.
            if (display.equals("inline-table")) {
                display = "table";
            } else if (display.startsWith("table-") || display.startsWith("ruby")) {
                display = "block";
            }
        }
        // The -webkit-box test is kept separately because the display string is rewritten below
        // and the return value still needs it.
        boolean webkitBox = display.equals("-webkit-box") || display.equals("-webkit-inline-box");
        boolean webkitVertical = CssWords.in(style.get(I__WEBKIT_BOX_ORIENT), "vertical", "block-axis");
        String webkitLineClamp = style.get(I_LINE_CLAMP);
        // A -webkit-box runs as flex unless it is vertical and carries a real line clamp. Example:
        // box-orient vertical with line-clamp 3 gives legacyFlex false and display block, while
        // line-clamp none gives flex.
        style.legacyFlex = webkitBox && (!webkitVertical || webkitLineClamp.equals("none") || webkitLineClamp.equals("-webkit-none"));
        display = style.legacyFlex
                ? (display.equals("-webkit-box") ? "flex" : "inline-flex")
                : (display.equals("-webkit-box") ? "block"
                        : display.equals("-webkit-inline-box") ? "inline-block" : display);

        // Keep the ruby display role; ruby and ruby-base generate inline, the rest block.
        style.rubyRole = null;
        if (display.startsWith("ruby")) {
            style.rubyRole = display;
            // Example: ruby-text becomes block with rubyRole ruby-text, which textAlign later
            // reads to apply ruby-align.
            display = (display.equals("ruby") || display.equals("ruby-base")) ? "inline" : "block";
        }
        style.display = Display.of(display);
        // A table part carries no clear side.
        if (style.display.tablePart()) {
            style.clearRight = style.clearLeft = false;
        }
        // Legacy boxes take their direction from box-orient and box-direction; vertical plus
        // reverse gives column-reverse. Modern boxes use flex-direction as declared.
        style.flexDirection = FlexDirection.of(style.legacyFlex
                ? (webkitVertical ? "column" : "row") + (style.get(I_BOX_DIRECTION).equals("reverse") ? "-reverse" : "")
                : style.get(I_FLEX_DIRECTION));
        // rtl is written only now, after the float and clear sides above have been resolved from
        // the parent's direction.
        style.rtl = style.get(I_DIRECTION).equals("rtl");
        // Rows, columns and their groups take the parent's writing mode.
        // Anything else carries its own writing mode.
        boolean tablePart = parent != null && (style.display == Display.TABLE_ROW
                || style.display == Display.TABLE_ROW_GROUP || style.display == Display.TABLE_HEADER_GROUP
                || style.display == Display.TABLE_FOOTER_GROUP
                || style.display == Display.TABLE_COLUMN || style.display == Display.TABLE_COLUMN_GROUP);
        // At the root there is no parent to inherit from, so even a table row there reads its own
        // writing-mode.
        style.wmode = tablePart ? parent.wmode : Style.mode(style.get(I_WRITING_MODE));
        style.flow = Style.flowOf(style.wmode);
        // An inline box whose flow differs from its parent's is turned into inline-block; ruby
        // boxes and inline list items are exempt and stay inline.
        if (style.display == Display.INLINE && parent != null && parent.flow != style.flow
                && style.rubyRole == null && !style.inlineListItem) {
            style.display = Display.INLINE_BLOCK;
        }
        // Computed from the original webkitBox test, so a clamped vertical box that fell back to
        // block still returns 2 and a horizontal one 1.
        return webkitBox ? (webkitVertical ? 2 : 1) : 0;
    }

    /**
     * Reads display, legacyFlex and the parent's legacyFlex as set by display, so it must run
     * after that step for both element and parent.
     */
    static void flex(Style style, Style parent, float rootFontPx) {
        String textOrientation = style.get(I_TEXT_ORIENTATION);
        String textCombine = style.get(I_TEXT_COMBINE);
        style.tcuAll = textCombine.equals("all");
        // Example: digits 4 gives 4 from the character after the space, and a bare digits gives 2;
        // any other value gives 0.
        style.tcuDigits = (byte)(textCombine.startsWith("digits") ? (textCombine.length() > 7 ? textCombine.charAt(7) - '0' : 2) : 0);
        // textOrient is 1 for upright, 2 for any sideways value and 0 for everything else.
        style.textOrient = textOrientation.equals("upright") ? (byte)1
                : textOrientation.startsWith("sideways") ? (byte)2 : (byte)0;
        // `unicode-bidi` applies only to the displays in BIDI_DISPLAYS; others read a NORMAL sentinel.
        style.unicodeBidi = Style.BIDI_DISPLAYS.contains(style.display)
                ? UnicodeBidi.of(style.get(I_UNICODE_BIDI)) : UnicodeBidi.NORMAL;

        String flexWrap = style.get(I_FLEX_WRAP);
        style.balanceFlex = flexWrap.contains("balance");
        // balance implies wrapping, and wrap-reverse is found by substring, so it is detected
        // inside combined keyword lists as well.
        style.wrapFlex = flexWrap.startsWith("wrap") || style.balanceFlex;
        style.wrapReverse = flexWrap.contains("wrap-reverse");
        // flex-line-count is looked up by name, not by id; the parsed number, default 1, is capped
        // at 100000 before the int cast and floored at 1. Example: 0 gives 1 and 250000 gives
        // 100000.
        style.flexLineCount = Math.max(1, (int) Math.min(100_000, style.parsed.number(style.get("flex-line-count"), 1)));

        style.justify = Align.of(style.get(I_JUSTIFY_CONTENT));
        style.alignItems = Align.of(style.get(I_ALIGN_ITEMS));
        style.alignSelfRaw = Align.of(style.get(I_ALIGN_SELF));
        // alignSelf holds the anchorless form of the declared value, and alignSelfRaw keeps the
        // value as declared.
        style.alignSelf = style.alignSelfRaw.anchorless();
        style.justifyItems = Align.of(style.get(I_JUSTIFY_ITEMS));
        style.justifySelf = Align.of(style.get(I_JUSTIFY_SELF));
        // Legacy boxes never wrap, and justify and align-items come from box-pack and box-align,
        // overriding the modern values read above. Example: box-pack justify gives SPACE_BETWEEN;
        // an unknown box-align gives STRETCH.
        if (style.legacyFlex) {
            style.wrapFlex = style.balanceFlex = style.wrapReverse = false;
            Align boxPack = switch (style.get(I_BOX_PACK)) {
                case "center" -> Align.CENTER;
                case "end" -> Align.FLEX_END;
                case "justify" -> Align.SPACE_BETWEEN;
                default -> Align.FLEX_START;
            };
            Align boxAlign = switch (style.get(I_BOX_ALIGN)) {
                case "start" -> Align.FLEX_START;
                case "end" -> Align.FLEX_END;
                case "center" -> Align.CENTER;
                case "baseline" -> Align.BASELINE;
                default -> Align.STRETCH;
            };
            style.justify = boxPack;
            style.alignItems = boxAlign;
        }
        style.parentLegacy = parent != null && parent.legacyFlex;
        // A child of a legacy box has alignSelf forced to AUTO, so the parent's box-align governs
        // it; alignSelfRaw is left as declared.
        if (style.parentLegacy) {
            style.alignSelf = Align.AUTO;
        }
        style.alignContent = Align.of(style.get(I_ALIGN_CONTENT));
    }

    /**
     * Reads rubyRole from display and the parent's resolved textAlign and rtl, so the parent must
     * already be resolved.
     */
    static void textAlign(Style style, Style parent, float rootFontPx) {
        // A -webkit- prefixed value keeps its first letter in alignKids and
        // otherwise resolves as the plain value.
        style.alignKids = 0;
        String textAlign = style.get(I_TEXT_ALIGN);
        if (textAlign.startsWith("-webkit-")) {
            // Example: -webkit-center stores 'c' and then resolves as center.
            style.alignKids = textAlign.charAt(8);
            textAlign = textAlign.substring(8);
        }
        style.textAlign = TextAlign.of(textAlign);
        // match-parent turns the parent's logical START or END into a physical side using the
        // parent's rtl; any other parent value is copied as is.
        if (style.textAlign == TextAlign.MATCH_PARENT && parent != null) {
            TextAlign p = parent.textAlign;
            style.textAlign = p == TextAlign.START ? (parent.rtl ? TextAlign.RIGHT : TextAlign.LEFT)
                    : p == TextAlign.END ? (parent.rtl ? TextAlign.LEFT : TextAlign.RIGHT) : p;
        }
        // -internal-center takes the parent's alignment unless that is START (else CENTER).
        if (textAlign.equals("-internal-center")) {
            style.textAlign = parent != null && parent.textAlign != TextAlign.START
                    ? parent.textAlign : TextAlign.CENTER;
        }
        style.textAlignLast = TextAlign.of(style.get(I_TEXT_ALIGN_LAST));
        // rubyUnder can be true only for boxes that carry a ruby role.
        style.rubyUnder = style.rubyRole != null && style.get(I_RUBY_POSITION).equals("under");
        style.rubyAround = style.rubyJustify = false;
        // ruby-align overrides both text alignments only for ruby-text and ruby-base-container
        // boxes; the default branch covers space-around and any other value, setting rubyAround as
        // well.
        if (style.rubyRole != null && (style.rubyRole.equals("ruby-text") || style.rubyRole.equals("ruby-base-container"))) {
            switch (style.get(I_RUBY_ALIGN)) {
                case "start" -> style.textAlign = style.textAlignLast =  TextAlign.START;
                case "center" -> style.textAlign = style.textAlignLast = TextAlign.CENTER;
                case "space-between" -> { style.textAlign = style.textAlignLast = TextAlign.JUSTIFY;
                    style.rubyJustify = true; }
                default -> { style.textAlign = style.textAlignLast = TextAlign.JUSTIFY;
                    style.rubyAround = style.rubyJustify = true; }
            }
        }
        style.textJustify = style.get(I_TEXT_JUSTIFY);
        StyleText.trimSpacing(style, style.get(I_SPACING_TRIM));
        StyleText.textFit(style, style.get(I_TEXT_FIT));
        style.collapse = Collapse.of(style.get(I_WHITE_SPACE_COLLAPSE));
        style.noWrap = style.get(I_TEXT_WRAP_MODE).equals("nowrap");
        style.textWrapStyle = style.get(I_TEXT_WRAP_STYLE);
        style.textTransform = TextTransform.of(style.get(I_TEXT_TRANSFORM));
        style.hyphens = Hyphens.of(style.get(I_HYPHENS));
        // Padding with spaces lets a whole-word test match at either end of the list. Example:
        // ideograph-alpha alone sets autoAlpha but not autoNumeric, while normal or auto set both.
        String autoSpace = " " + style.get(I_AUTOSPACE) + " ";
        boolean autoSpaceNormal = autoSpace.contains(" normal ") || autoSpace.contains(" auto ");
        style.autoAlpha = autoSpaceNormal || autoSpace.contains(" ideograph-alpha ");
        style.autoNumeric = autoSpaceNormal || autoSpace.contains(" ideograph-numeric ");
        String hangPunctuation = " " + style.get(I_HANG_PUNCT) + " ";
        style.hangFirst = hangPunctuation.contains(" first ");
        style.hangLast = hangPunctuation.contains(" last ");
        style.hangForce = hangPunctuation.contains(" force-end ");
        // force-end implies allowing the end as well, so hangEnd is true for either keyword.
        style.hangEnd = style.hangForce || hangPunctuation.contains(" allow-end ");
        String hyphenateCharacter = style.get(I_HYPHENATE_CHAR);
        // A quoted string is unquoted into hyphenChar; anything else, including auto or null,
        // falls back to a hyphen-minus.
        style.hyphenChar = hyphenateCharacter != null && Content.isString(hyphenateCharacter)
                ? Content.unquote(hyphenateCharacter) : "-";
        style.hyphenAuto = hyphenateCharacter == null || hyphenateCharacter.equals("auto");
        String hyphenateLimitChars = style.get(I_HYPHENATE_LIMIT);
        // -1 marks a limit that is not set.
        style.hyphAfter = style.hyphBefore = style.hyphWord = -1;
        if (hyphenateLimitChars != null && !hyphenateLimitChars.equals("auto")) {
            // Words are read as word, before, after, each passed through TextRules.limitChars;
            // when the third word is missing, hyphAfter copies hyphBefore, so a single word leaves
            // both at -1.
            List<String> limit = style.parsed.words(hyphenateLimitChars.trim());
            style.hyphWord = TextRules.limitChars(style.parsed, limit.get(0));
            style.hyphBefore = limit.size() > 1 ? TextRules.limitChars(style.parsed, limit.get(1)) : -1;
            style.hyphAfter = limit.size() > 2 ? TextRules.limitChars(style.parsed, limit.get(2)) : style.hyphBefore;
        }
    }

    static void breaking(Style style, Style parent, float rootFontPx) {
        // `word-wrap` is consulted only when "overflow-wrap" isn't declared.
        String overflowWrap = style.props.containsKey("overflow-wrap")
                ? style.get(I_OVERFLOW_WRAP) : style.get(I_WORD_WRAP);
        String wordBreak = style.get(I_WORD_BREAK);
        String lineBreak = style.get(I_LINE_BREAK);
        // 2 loose, 1 normal, 0 otherwise.
        style.lineBreakLevel = lineBreak.equals("loose") ? 2 : lineBreak.equals("normal") ? 1 : 0;
        style.lineBreakAnywhere = lineBreak.equals("anywhere");
        // word-break:break-all and line-break:anywhere both allow splitting between any
        // characters; uaxBreakAll is kept only for break-all without anywhere.
        style.splitChars = wordBreak.equals("break-all") || lineBreak.equals("anywhere");
        style.uaxBreakAll = wordBreak.equals("break-all") && !lineBreak.equals("anywhere");
        style.keepAll = wordBreak.equals("keep-all");
        style.wordBreakManual = wordBreak.equals("manual");
        // overflow-wrap:anywhere and word-break:break-word also allow breaks inside words
        // for the minimum size; overflow-wrap:break-word only breaks where needed.
        style.minChar = style.splitChars || overflowWrap.equals("anywhere") || wordBreak.equals("break-word");
        style.breakAnywhere = style.minChar || overflowWrap.equals("break-word");

        // Both spacings resolve through the Style's spacing helper against the root font size.
        style.letterSpacing = style.spacing(style.get(I_LETTER_SPACING), rootFontPx);
        style.wordSpacing = style.spacing(style.get(I_WORD_SPACING), rootFontPx);
        String tabSize = style.get(I_TAB_SIZE);
        // A plain number counts spaces; anything else is a length.
        style.tabIsLength = !Style.isDecimal(tabSize);
        // Example: tab-size 4 gives 4 spaces with tabIsLength false; tab-size 20px resolves as a
        // zoomed length against fontSize, with 0 as the fallback.
        style.tabSize = style.tabIsLength
                ? style.zoomed(tabSize, rootFontPx).resolveOr(style.fontSize, 0f)
                : style.parsed.number(tabSize, 8f);

        // The indent starts at zero; keywords may come in any order, and when several lengths
        // appear the last one wins.
        Length textIndent = Length.parse("0", style.fontSize, rootFontPx, style.units);
        boolean indentHanging = false, indentEachLine = false;
        for (String word : style.parsed.words(style.get(I_TEXT_INDENT))) {
            if (word.equals("hanging")) indentHanging = true;
            else if (word.equals("each-line")) indentEachLine = true;
            else textIndent = style.zoomed(word, rootFontPx);
        }
        style.textIndent = textIndent;
        style.indentHanging = indentHanging;
        style.indentEachLine = indentEachLine;
    }

    /**
     * webkitBox and webkitVertical are the flags that display reports for the element's
     * -webkit-box kind.
     */
    static void lineClamp(Style style, Style parent, float rootFontPx, boolean webkitBox, boolean webkitVertical) {
        String lineClamp = style.get(I_LINE_CLAMP);
        if (lineClamp.startsWith("-webkit-")) {
            // A -webkit- prefixed value only applies to a vertical box.
            lineClamp = webkitVertical ? lineClamp.substring(8) : "none";
        } else if (webkitBox && !webkitVertical) {
            lineClamp = "none";
        }
        // All three outputs are reset first, so line-clamp none leaves no clamp and no ellipsis.
        style.lineClamp = 0; style.clampAuto = false; style.blockEllipsis = null;
        if (!lineClamp.equals("none")) {
            List<String> flags = style.parsed.words(lineClamp);
            boolean hasCount = false;
            // The count is checked before the main loop so that a value with no number at all
            // falls back to auto.
            for (String flag : flags) {
                hasCount |= Style.isDigits(flag);
            }
            for (String flag : flags) {
                // Only the keyword test is lowercased; the raw flag is kept so an ellipsis string
                // keeps its case.
                String word = flag.toLowerCase(Locale.ROOT);
                if (Style.isDigits(word)) {
                    style.lineClamp = Integer.parseInt(word);
                } else if (word.equals("auto")) {
                    style.clampAuto = true;
                } else if (word.equals("no-ellipsis")) {
                    style.blockEllipsis = "";
                } else {
                    // Example: 3 "x" gives lineClamp 3 with x as the ellipsis, and no-ellipsis
                    // gives an empty ellipsis.
                    style.blockEllipsis = Content.ellipsisString(flag);
                }
            }
            style.clampAuto |= !hasCount;
        }
        // block-ellipsis applies only when line-clamp supplied no ellipsis of its own.
        String blockEllipsis = style.get(I_BLOCK_ELLIPSIS);
        if (style.blockEllipsis == null && Content.isString(blockEllipsis)) {
            style.blockEllipsis = Content.ellipsisString(blockEllipsis);
        }
        String overflowFragmented = style.get(I_CONTINUE);
        // With no clamp from line-clamp, a discarding or collapsing continue value clamps at
        // max-lines, or automatically when max-lines is not a digit string.
        if (style.lineClamp == 0 && !style.clampAuto && (overflowFragmented.equals("discard")
                || overflowFragmented.equals("collapse") || overflowFragmented.equals("-webkit-discard"))) {
            String maxLine = style.get(I_MAX_LINES);
            if (Style.isDigits(maxLine)) {
                style.lineClamp = Integer.parseInt(maxLine);
            } else {
                style.clampAuto = true;
            }
            // No ellipsis shows unless block-ellipsis is auto.
            if (style.blockEllipsis == null && !blockEllipsis.equals("auto")) {
                style.blockEllipsis = "";
            }
        }
    }

    static void overflow(Style style, Style parent, float rootFontPx) {
        style.overflowX = Overflow.of(style.get(I_OVERFLOW_X));
        style.overflowY = Overflow.of(style.get(I_OVERFLOW_Y));
        // overflowSet records whether any of the three overflow properties was declared,
        // regardless of its value.
        style.overflowSet = style.props.containsKey("overflow-x")
                || style.props.containsKey("overflow-y") || style.props.containsKey("overflow");
        boolean freeX = style.overflowX.free(), freeY = style.overflowY.free();
        if (freeX != freeY) {
            // When only one axis is free, it becomes auto if visible, otherwise hidden.
            if (freeX) {
                // Example: a free overflow-x of VISIBLE beside a non-free overflow-y becomes AUTO;
                // any other free value becomes HIDDEN.
                style.overflowX = style.overflowX == Overflow.VISIBLE ? Overflow.AUTO : Overflow.HIDDEN;
            } else {
                style.overflowY = style.overflowY == Overflow.VISIBLE ? Overflow.AUTO : Overflow.HIDDEN;                
            }
        }
        // Outside paged media the viewport root scrolls: visible on both axes becomes
        // auto, clip on both axes becomes hidden.
        if (style.viewportRoot && !style.paged) {
            if (style.overflowX == Overflow.VISIBLE && style.overflowY == Overflow.VISIBLE) {
                // viewportDefault is set only for the visible-on-both-axes case, marking that auto
                // came from this rule.
                style.viewportDefault = true;
                style.overflowX = style.overflowY = Overflow.AUTO;
            } else if (style.overflowX == Overflow.CLIP && style.overflowY == Overflow.CLIP) {
                style.overflowX = style.overflowY = Overflow.HIDDEN;
            }
        }
    }
}
