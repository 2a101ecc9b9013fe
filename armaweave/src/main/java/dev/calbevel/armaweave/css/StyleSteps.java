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
    static int display(Style styleBuilder, Style parentBuilder, float rootFontPx) {
        // Position is resolved first because being out of flow cancels any float below.
        styleBuilder.position = Position.of(styleBuilder.get(I_POSITION));
        boolean outOfFlow = styleBuilder.position.outOfFlow();
        // An out-of-flow box never floats, so its float reads as none whatever was declared.
        String cssFloat = outOfFlow ? "none" : styleBuilder.get(I_FLOAT);
        // Logical float and clear sides resolve against the parent's direction, not the element's
        // own; only the root, having no parent, uses its own direction property.
        boolean parentRtl = parentBuilder != null ? parentBuilder.rtl
                : styleBuilder.get(I_DIRECTION).equals("rtl");
        String inStart = parentRtl ? "right" : "left";
        String inEnd = parentRtl ? "left" : "right";
        // Example: float:inline-start under an rtl parent maps to right and gives FloatSide.RIGHT;
        // any unrecognised keyword maps to none, so floating stays false.
        String logicalFloat = cssFloat.equals("left") ? "left" : cssFloat.equals("right") ? "right"
                : cssFloat.equals("inline-start") ? inStart : cssFloat.equals("inline-end") ? inEnd : "none";
        styleBuilder.floatSide = logicalFloat.equals("left") ? FloatSide.LEFT
                : logicalFloat.equals("right") ? FloatSide.RIGHT : FloatSide.NONE;
        styleBuilder.floating = styleBuilder.floatSide != FloatSide.NONE;
        String cssClear = styleBuilder.get(I_CLEAR);
        // Example: clear:inline-start sets clearLeft under an ltr parent and clearRight under an
        // rtl one; both sets the two flags together.
        styleBuilder.clearLeft = cssClear.equals("left") || cssClear.equals("both")
                || cssClear.equals(parentRtl ? "inline-end" : "inline-start");
        styleBuilder.clearRight = cssClear.equals("right") || cssClear.equals("both")
                || cssClear.equals(parentRtl ? "inline-start" : "inline-end");

        // Widgets cannot be table parts; `grid-lanes` shares the grid pipeline.
        String display = styleBuilder.get(I_DISPLAY);
        if (styleBuilder.widget && display.startsWith("table-")) {
            display = "inline-block";
        }
        // Example: inline-grid-lanes becomes inline-grid and grid-lanes becomes grid, with lanes
        // set in both cases.
        styleBuilder.lanes = display.endsWith("grid-lanes");
        if (styleBuilder.lanes) {
            display = display.startsWith("inline") ? "inline-grid" : "grid";
        }
        // flow-root-list-item generates as a plain list-item, and flowRootItem keeps the
        // distinction for later stages.
        styleBuilder.flowRootItem = display.equals("flow-root-list-item");
        if (styleBuilder.flowRootItem) {
            display = "list-item";
        }
        styleBuilder.inlineBlockItem = display.equals("inline-flow-root-list-item");
        // Floating or out of flow turns this into a list-item with flowRootItem set; otherwise it
        // becomes inline-block with inlineBlockItem set, so the two flags are never both true
        // afterwards.
        if (styleBuilder.inlineBlockItem) {
            styleBuilder.flowRootItem = styleBuilder.floating || outOfFlow;
            styleBuilder.inlineBlockItem = !styleBuilder.flowRootItem;
            display = styleBuilder.flowRootItem ? "list-item" : "inline-block";
        }
        styleBuilder.inlineListItem = display.equals("inline-list-item");
        // In flow this becomes inline, but a floating or out-of-flow box becomes a list-item;
        // inlineListItem stays true in both cases.
        if (styleBuilder.inlineListItem) {
            display = styleBuilder.floating || outOfFlow ? "list-item" : "inline";
        }
        // A float forces block-level generation.
        if (styleBuilder.floating) {
            // Example: a floated inline-flex becomes flex; list-item and other displays pass
            // through unchanged.
            display = switch (display) {case "inline", "inline-block" -> "block"; case "inline-flex" -> "flex";
                case "inline-grid" -> "grid"; case "-webkit-inline-box" -> "-webkit-box"; default -> display;};
        }
        // Floats and out-of-flow boxes turn table parts and ruby into blocks.
        if (styleBuilder.floating || outOfFlow) {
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
        boolean webkitVertical = CssWords.in(styleBuilder.get(I__WEBKIT_BOX_ORIENT), "vertical", "block-axis");
        String webkitLineClamp = styleBuilder.get(I_LINE_CLAMP);
        // A -webkit-box runs as flex unless it is vertical and carries a real line clamp. Example:
        // box-orient vertical with line-clamp 3 gives legacyFlex false and display block, while
        // line-clamp none gives flex.
        styleBuilder.legacyFlex = webkitBox && (!webkitVertical || webkitLineClamp.equals("none") || webkitLineClamp.equals("-webkit-none"));
        display = styleBuilder.legacyFlex
                ? (display.equals("-webkit-box") ? "flex" : "inline-flex")
                : (display.equals("-webkit-box") ? "block"
                        : display.equals("-webkit-inline-box") ? "inline-block" : display);

        // Keep the ruby display role; ruby and ruby-base generate inline, the rest block.
        styleBuilder.rubyRole = null;
        if (display.startsWith("ruby")) {
            styleBuilder.rubyRole = display;
            // Example: ruby-text becomes block with rubyRole ruby-text, which textAlign later
            // reads to apply ruby-align.
            display = (display.equals("ruby") || display.equals("ruby-base")) ? "inline" : "block";
        }
        styleBuilder.display = Display.of(display);
        // A table part carries no clear side.
        if (styleBuilder.display.tablePart()) {
            styleBuilder.clearRight = styleBuilder.clearLeft = false;
        }
        // Legacy boxes take their direction from box-orient and box-direction; vertical plus
        // reverse gives column-reverse. Modern boxes use flex-direction as declared.
        styleBuilder.flexDirection = FlexDirection.of(styleBuilder.legacyFlex
                ? (webkitVertical ? "column" : "row") + (styleBuilder.get(I_BOX_DIRECTION).equals("reverse") ? "-reverse" : "")
                : styleBuilder.get(I_FLEX_DIRECTION));
        // rtl is written only now, after the float and clear sides above have been resolved from
        // the parent's direction.
        styleBuilder.rtl = styleBuilder.get(I_DIRECTION).equals("rtl");
        // Rows, columns and their groups take the parent's writing mode.
        // Anything else carries its own writing mode.
        boolean tablePart = parentBuilder != null && (styleBuilder.display == Display.TABLE_ROW
                || styleBuilder.display == Display.TABLE_ROW_GROUP || styleBuilder.display == Display.TABLE_HEADER_GROUP
                || styleBuilder.display == Display.TABLE_FOOTER_GROUP
                || styleBuilder.display == Display.TABLE_COLUMN || styleBuilder.display == Display.TABLE_COLUMN_GROUP);
        // At the root there is no parent to inherit from, so even a table row there reads its own
        // writing-mode.
        styleBuilder.wmode = tablePart ? parentBuilder.wmode : Style.mode(styleBuilder.get(I_WRITING_MODE));
        styleBuilder.flow = Style.flowOf(styleBuilder.wmode);
        // An inline box whose flow differs from its parent's is turned into inline-block; ruby
        // boxes and inline list items are exempt and stay inline.
        if (styleBuilder.display == Display.INLINE && parentBuilder != null && parentBuilder.flow != styleBuilder.flow
                && styleBuilder.rubyRole == null && !styleBuilder.inlineListItem) {
            styleBuilder.display = Display.INLINE_BLOCK;
        }
        // Computed from the original webkitBox test, so a clamped vertical box that fell back to
        // block still returns 2 and a horizontal one 1.
        return webkitBox ? (webkitVertical ? 2 : 1) : 0;
    }

    /**
     * Reads display, legacyFlex and the parent's legacyFlex as set by display, so it must run
     * after that step for both element and parent.
     */
    static void flex(Style styleBuilder, Style parentBuilder, float rootFontPx) {
        String textOrientation = styleBuilder.get(I_TEXT_ORIENTATION);
        String textCombine = styleBuilder.get(I_TEXT_COMBINE);
        styleBuilder.tcuAll = textCombine.equals("all");
        // Example: digits 4 gives 4 from the character after the space, and a bare digits gives 2;
        // any other value gives 0.
        styleBuilder.tcuDigits = (byte)(textCombine.startsWith("digits") ? (textCombine.length() > 7 ? textCombine.charAt(7) - '0' : 2) : 0);
        // textOrient is 1 for upright, 2 for any sideways value and 0 for everything else.
        styleBuilder.textOrient = textOrientation.equals("upright") ? (byte)1
                : textOrientation.startsWith("sideways") ? (byte)2 : (byte)0;
        // `unicode-bidi` applies only to the displays in BIDI_DISPLAYS; others read a NORMAL sentinel.
        styleBuilder.unicodeBidi = Style.BIDI_DISPLAYS.contains(styleBuilder.display)
                ? UnicodeBidi.of(styleBuilder.get(I_UNICODE_BIDI)) : UnicodeBidi.NORMAL;

        String flexWrap = styleBuilder.get(I_FLEX_WRAP);
        styleBuilder.balanceFlex = flexWrap.contains("balance");
        // balance implies wrapping, and wrap-reverse is found by substring, so it is detected
        // inside combined keyword lists as well.
        styleBuilder.wrapFlex = flexWrap.startsWith("wrap") || styleBuilder.balanceFlex;
        styleBuilder.wrapReverse = flexWrap.contains("wrap-reverse");
        // flex-line-count is looked up by name, not by id; the parsed number, default 1, is capped
        // at 100000 before the int cast and floored at 1. Example: 0 gives 1 and 250000 gives
        // 100000.
        styleBuilder.flexLineCount = Math.max(1, (int) Math.min(100_000, styleBuilder.parsed.number(styleBuilder.get("flex-line-count"), 1)));

        styleBuilder.justify = Align.of(styleBuilder.get(I_JUSTIFY_CONTENT));
        styleBuilder.alignItems = Align.of(styleBuilder.get(I_ALIGN_ITEMS));
        styleBuilder.alignSelfRaw = Align.of(styleBuilder.get(I_ALIGN_SELF));
        // alignSelf holds the anchorless form of the declared value, and alignSelfRaw keeps the
        // value as declared.
        styleBuilder.alignSelf = styleBuilder.alignSelfRaw.anchorless();
        styleBuilder.justifyItems = Align.of(styleBuilder.get(I_JUSTIFY_ITEMS));
        styleBuilder.justifySelf = Align.of(styleBuilder.get(I_JUSTIFY_SELF));
        // Legacy boxes never wrap, and justify and align-items come from box-pack and box-align,
        // overriding the modern values read above. Example: box-pack justify gives SPACE_BETWEEN;
        // an unknown box-align gives STRETCH.
        if (styleBuilder.legacyFlex) {
            styleBuilder.wrapFlex = styleBuilder.balanceFlex = styleBuilder.wrapReverse = false;
            Align boxPack = switch (styleBuilder.get(I_BOX_PACK)) {
                case "center" -> Align.CENTER;
                case "end" -> Align.FLEX_END;
                case "justify" -> Align.SPACE_BETWEEN;
                default -> Align.FLEX_START;
            };
            Align boxAlign = switch (styleBuilder.get(I_BOX_ALIGN)) {
                case "start" -> Align.FLEX_START;
                case "end" -> Align.FLEX_END;
                case "center" -> Align.CENTER;
                case "baseline" -> Align.BASELINE;
                default -> Align.STRETCH;
            };
            styleBuilder.justify = boxPack;
            styleBuilder.alignItems = boxAlign;
        }
        styleBuilder.parentLegacy = parentBuilder != null && parentBuilder.legacyFlex;
        // A child of a legacy box has alignSelf forced to AUTO, so the parent's box-align governs
        // it; alignSelfRaw is left as declared.
        if (styleBuilder.parentLegacy) {
            styleBuilder.alignSelf = Align.AUTO;
        }
        styleBuilder.alignContent = Align.of(styleBuilder.get(I_ALIGN_CONTENT));
    }

    /**
     * Reads rubyRole from display and the parent's resolved textAlign and rtl, so the parent must
     * already be resolved.
     */
    static void textAlign(Style styleBuilder, Style parentBuilder, float rootFontPx) {
        // A -webkit- prefixed value keeps its first letter in alignKids and
        // otherwise resolves as the plain value.
        styleBuilder.alignKids = 0;
        String textAlign = styleBuilder.get(I_TEXT_ALIGN);
        if (textAlign.startsWith("-webkit-")) {
            // Example: -webkit-center stores 'c' and then resolves as center.
            styleBuilder.alignKids = textAlign.charAt(8);
            textAlign = textAlign.substring(8);
        }
        styleBuilder.textAlign = TextAlign.of(textAlign);
        // match-parent turns the parent's logical START or END into a physical side using the
        // parent's rtl; any other parent value is copied as is.
        if (styleBuilder.textAlign == TextAlign.MATCH_PARENT && parentBuilder != null) {
            TextAlign p = parentBuilder.textAlign;
            styleBuilder.textAlign = p == TextAlign.START ? (parentBuilder.rtl ? TextAlign.RIGHT : TextAlign.LEFT)
                    : p == TextAlign.END ? (parentBuilder.rtl ? TextAlign.LEFT : TextAlign.RIGHT) : p;
        }
        // -internal-center takes the parent's alignment unless that is START (else CENTER).
        if (textAlign.equals("-internal-center")) {
            styleBuilder.textAlign = parentBuilder != null && parentBuilder.textAlign != TextAlign.START
                    ? parentBuilder.textAlign : TextAlign.CENTER;
        }
        styleBuilder.textAlignLast = TextAlign.of(styleBuilder.get(I_TEXT_ALIGN_LAST));
        // rubyUnder can be true only for boxes that carry a ruby role.
        styleBuilder.rubyUnder = styleBuilder.rubyRole != null && styleBuilder.get(I_RUBY_POSITION).equals("under");
        styleBuilder.rubyAround = styleBuilder.rubyJustify = false;
        // ruby-align overrides both text alignments only for ruby-text and ruby-base-container
        // boxes; the default branch covers space-around and any other value, setting rubyAround as
        // well.
        if (styleBuilder.rubyRole != null && (styleBuilder.rubyRole.equals("ruby-text") || styleBuilder.rubyRole.equals("ruby-base-container"))) {
            switch (styleBuilder.get(I_RUBY_ALIGN)) {
                case "start" -> styleBuilder.textAlign = styleBuilder.textAlignLast =  TextAlign.START;
                case "center" -> styleBuilder.textAlign = styleBuilder.textAlignLast = TextAlign.CENTER;
                case "space-between" -> { styleBuilder.textAlign = styleBuilder.textAlignLast = TextAlign.JUSTIFY;
                    styleBuilder.rubyJustify = true; }
                default -> { styleBuilder.textAlign = styleBuilder.textAlignLast = TextAlign.JUSTIFY;
                    styleBuilder.rubyAround = styleBuilder.rubyJustify = true; }
            }
        }
        styleBuilder.textJustify = styleBuilder.get(I_TEXT_JUSTIFY);
        StyleText.trimSpacing(styleBuilder, styleBuilder.get(I_SPACING_TRIM));
        StyleText.textFit(styleBuilder, styleBuilder.get(I_TEXT_FIT));
        styleBuilder.collapse = Collapse.of(styleBuilder.get(I_WHITE_SPACE_COLLAPSE));
        styleBuilder.noWrap = styleBuilder.get(I_TEXT_WRAP_MODE).equals("nowrap");
        styleBuilder.textWrapStyle = styleBuilder.get(I_TEXT_WRAP_STYLE);
        styleBuilder.textTransform = TextTransform.of(styleBuilder.get(I_TEXT_TRANSFORM));
        styleBuilder.hyphens = Hyphens.of(styleBuilder.get(I_HYPHENS));
        // Padding with spaces lets a whole-word test match at either end of the list. Example:
        // ideograph-alpha alone sets autoAlpha but not autoNumeric, while normal or auto set both.
        String autoSpace = " " + styleBuilder.get(I_AUTOSPACE) + " ";
        boolean autoSpaceNormal = autoSpace.contains(" normal ") || autoSpace.contains(" auto ");
        styleBuilder.autoAlpha = autoSpaceNormal || autoSpace.contains(" ideograph-alpha ");
        styleBuilder.autoNumeric = autoSpaceNormal || autoSpace.contains(" ideograph-numeric ");
        String hangPunctuation = " " + styleBuilder.get(I_HANG_PUNCT) + " ";
        styleBuilder.hangFirst = hangPunctuation.contains(" first ");
        styleBuilder.hangLast = hangPunctuation.contains(" last ");
        styleBuilder.hangForce = hangPunctuation.contains(" force-end ");
        // force-end implies allowing the end as well, so hangEnd is true for either keyword.
        styleBuilder.hangEnd = styleBuilder.hangForce || hangPunctuation.contains(" allow-end ");
        String hyphenateCharacter = styleBuilder.get(I_HYPHENATE_CHAR);
        // A quoted string is unquoted into hyphenChar; anything else, including auto or null,
        // falls back to a hyphen-minus.
        styleBuilder.hyphenChar = hyphenateCharacter != null && Content.isString(hyphenateCharacter)
                ? Content.unquote(hyphenateCharacter) : "-";
        styleBuilder.hyphenAuto = hyphenateCharacter == null || hyphenateCharacter.equals("auto");
        String hyphenateLimitChars = styleBuilder.get(I_HYPHENATE_LIMIT);
        // -1 marks a limit that is not set.
        styleBuilder.hyphAfter = styleBuilder.hyphBefore = styleBuilder.hyphWord = -1;
        if (hyphenateLimitChars != null && !hyphenateLimitChars.equals("auto")) {
            // Words are read as word, before, after, each passed through TextRules.limitChars;
            // when the third word is missing, hyphAfter copies hyphBefore, so a single word leaves
            // both at -1.
            List<String> limit = styleBuilder.parsed.words(hyphenateLimitChars.trim());
            styleBuilder.hyphWord = TextRules.limitChars(styleBuilder.parsed, limit.get(0));
            styleBuilder.hyphBefore = limit.size() > 1 ? TextRules.limitChars(styleBuilder.parsed, limit.get(1)) : -1;
            styleBuilder.hyphAfter = limit.size() > 2 ? TextRules.limitChars(styleBuilder.parsed, limit.get(2)) : styleBuilder.hyphBefore;
        }
    }

    static void breaking(Style styleBuilder, Style parentBuilder, float rootFontPx) {
        // `word-wrap` is consulted only when "overflow-wrap" isn't declared.
        String overflowWrap = styleBuilder.props.containsKey("overflow-wrap")
                ? styleBuilder.get(I_OVERFLOW_WRAP) : styleBuilder.get(I_WORD_WRAP);
        String wordBreak = styleBuilder.get(I_WORD_BREAK);
        String lineBreak = styleBuilder.get(I_LINE_BREAK);
        // 2 loose, 1 normal, 0 otherwise.
        styleBuilder.lineBreakLevel = lineBreak.equals("loose") ? 2 : lineBreak.equals("normal") ? 1 : 0;
        styleBuilder.lineBreakAnywhere = lineBreak.equals("anywhere");
        // word-break:break-all and line-break:anywhere both allow splitting between any
        // characters; uaxBreakAll is kept only for break-all without anywhere.
        styleBuilder.splitChars = wordBreak.equals("break-all") || lineBreak.equals("anywhere");
        styleBuilder.uaxBreakAll = wordBreak.equals("break-all") && !lineBreak.equals("anywhere");
        styleBuilder.keepAll = wordBreak.equals("keep-all");
        styleBuilder.wordBreakManual = wordBreak.equals("manual");
        // overflow-wrap:anywhere and word-break:break-word also allow breaks inside words
        // for the minimum size; overflow-wrap:break-word only breaks where needed.
        styleBuilder.minChar = styleBuilder.splitChars || overflowWrap.equals("anywhere") || wordBreak.equals("break-word");
        styleBuilder.breakAnywhere = styleBuilder.minChar || overflowWrap.equals("break-word");

        // Both spacings resolve through the Style's spacing helper against the root font size.
        styleBuilder.letterSpacing = styleBuilder.spacing(styleBuilder.get(I_LETTER_SPACING), rootFontPx);
        styleBuilder.wordSpacing = styleBuilder.spacing(styleBuilder.get(I_WORD_SPACING), rootFontPx);
        String tabSize = styleBuilder.get(I_TAB_SIZE);
        // A plain number counts spaces; anything else is a length.
        styleBuilder.tabIsLength = !Style.isDecimal(tabSize);
        // Example: tab-size 4 gives 4 spaces with tabIsLength false; tab-size 20px resolves as a
        // zoomed length against fontSize, with 0 as the fallback.
        styleBuilder.tabSize = styleBuilder.tabIsLength
                ? styleBuilder.zoomed(tabSize, rootFontPx).resolveOr(styleBuilder.fontSize, 0f)
                : styleBuilder.parsed.number(tabSize, 8f);

        // The indent starts at zero; keywords may come in any order, and when several lengths
        // appear the last one wins.
        Length textIndent = Length.parse("0", styleBuilder.fontSize, rootFontPx, styleBuilder.units);
        boolean indentHanging = false, indentEachLine = false;
        for (String word : styleBuilder.parsed.words(styleBuilder.get(I_TEXT_INDENT))) {
            if (word.equals("hanging")) indentHanging = true;
            else if (word.equals("each-line")) indentEachLine = true;
            else textIndent = styleBuilder.zoomed(word, rootFontPx);
        }
        styleBuilder.textIndent = textIndent;
        styleBuilder.indentHanging = indentHanging;
        styleBuilder.indentEachLine = indentEachLine;
    }

    /**
     * webkitBox and webkitVertical are the flags that display reports for the element's
     * -webkit-box kind.
     */
    static void lineClamp(Style styleBuilder, Style parentBuilder, float rootFontPx, boolean webkitBox, boolean webkitVertical) {
        String lineClamp = styleBuilder.get(I_LINE_CLAMP);
        if (lineClamp.startsWith("-webkit-")) {
            // A -webkit- prefixed value only applies to a vertical box.
            lineClamp = webkitVertical ? lineClamp.substring(8) : "none";
        } else if (webkitBox && !webkitVertical) {
            lineClamp = "none";
        }
        // All three outputs are reset first, so line-clamp none leaves no clamp and no ellipsis.
        styleBuilder.lineClamp = 0; styleBuilder.clampAuto = false; styleBuilder.blockEllipsis = null;
        if (!lineClamp.equals("none")) {
            List<String> flags = styleBuilder.parsed.words(lineClamp);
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
                    styleBuilder.lineClamp = Integer.parseInt(word);
                } else if (word.equals("auto")) {
                    styleBuilder.clampAuto = true;
                } else if (word.equals("no-ellipsis")) {
                    styleBuilder.blockEllipsis = "";
                } else {
                    // Example: 3 "x" gives lineClamp 3 with x as the ellipsis, and no-ellipsis
                    // gives an empty ellipsis.
                    styleBuilder.blockEllipsis = Content.ellipsisString(flag);
                }
            }
            styleBuilder.clampAuto |= !hasCount;
        }
        // block-ellipsis applies only when line-clamp supplied no ellipsis of its own.
        String blockEllipsis = styleBuilder.get(I_BLOCK_ELLIPSIS);
        if (styleBuilder.blockEllipsis == null && Content.isString(blockEllipsis)) {
            styleBuilder.blockEllipsis = Content.ellipsisString(blockEllipsis);
        }
        String overflowFragmented = styleBuilder.get(I_CONTINUE);
        // With no clamp from line-clamp, a discarding or collapsing continue value clamps at
        // max-lines, or automatically when max-lines is not a digit string.
        if (styleBuilder.lineClamp == 0 && !styleBuilder.clampAuto && (overflowFragmented.equals("discard")
                || overflowFragmented.equals("collapse") || overflowFragmented.equals("-webkit-discard"))) {
            String maxLine = styleBuilder.get(I_MAX_LINES);
            if (Style.isDigits(maxLine)) {
                styleBuilder.lineClamp = Integer.parseInt(maxLine);
            } else {
                styleBuilder.clampAuto = true;
            }
            // No ellipsis shows unless block-ellipsis is auto.
            if (styleBuilder.blockEllipsis == null && !blockEllipsis.equals("auto")) {
                styleBuilder.blockEllipsis = "";
            }
        }
    }

    static void overflow(Style styleBuilder, Style parentBuilder, float rootFontPx) {
        styleBuilder.overflowX = Overflow.of(styleBuilder.get(I_OVERFLOW_X));
        styleBuilder.overflowY = Overflow.of(styleBuilder.get(I_OVERFLOW_Y));
        // overflowSet records whether any of the three overflow properties was declared,
        // regardless of its value.
        styleBuilder.overflowSet = styleBuilder.props.containsKey("overflow-x")
                || styleBuilder.props.containsKey("overflow-y") || styleBuilder.props.containsKey("overflow");
        boolean clipX = styleBuilder.overflowX.free(), clipY = styleBuilder.overflowY.free();
        if (clipX != clipY) {
            // When only one axis is free, it becomes auto if visible, otherwise hidden.
            if (clipX) {
                // Example: a free overflow-x of VISIBLE beside a non-free overflow-y becomes AUTO;
                // any other free value becomes HIDDEN.
                styleBuilder.overflowX = styleBuilder.overflowX == Overflow.VISIBLE ? Overflow.AUTO : Overflow.HIDDEN;
            } else {
                styleBuilder.overflowY = styleBuilder.overflowY == Overflow.VISIBLE ? Overflow.AUTO : Overflow.HIDDEN;                
            }
        }
        // Outside paged media the viewport root scrolls: visible on both axes becomes
        // auto, clip on both axes becomes hidden.
        if (styleBuilder.viewportRoot && !styleBuilder.paged) {
            if (styleBuilder.overflowX == Overflow.VISIBLE && styleBuilder.overflowY == Overflow.VISIBLE) {
                // viewportDefault is set only for the visible-on-both-axes case, marking that auto
                // came from this rule.
                styleBuilder.viewportDefault = true;
                styleBuilder.overflowX = styleBuilder.overflowY = Overflow.AUTO;
            } else if (styleBuilder.overflowX == Overflow.CLIP && styleBuilder.overflowY == Overflow.CLIP) {
                styleBuilder.overflowX = styleBuilder.overflowY = Overflow.HIDDEN;
            }
        }
    }
}
