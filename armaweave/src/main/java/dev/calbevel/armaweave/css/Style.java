/*
 * One element's computed style. The constructor turns the cascaded declarations (props, with
 * var() already substituted) into slot strings, inheriting from the parent where a property
 * inherits or the value says inherit, and then resolves the fields layout and paint read: fonts,
 * colours, box lengths, borders, display and the step groups of StyleSteps, StyleText and
 * StyleUnits. compute is the cascade entry: it sorts the matched rules, the presentational hints,
 * the inline style and animated values by origin, importance, layer, specificity and order, and
 * builds the Style. match picks the rules of a sheet that apply to an element. Turned views for
 * vertical writing modes come from StyleViews and are cached on the physical style.
 */
package dev.calbevel.armaweave.css;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.font.AxisRequest;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/** The computed style of one box. */
public final class Style {

    /** The initial font size in px. */
    public static final float DEFAULT_FONT_SIZE = 16f;

    /** Set once any style uses a mix-blend-mode other than normal. */
    public static volatile boolean blendUsed;

    /** Set once any style declares margin-trim. */
    public static volatile boolean marginTrimUsed;

    /** The displays unicode-bidi applies to. */
    public static final Set<Display> BIDI_DISPLAYS = EnumSet.of(Display.INLINE, Display.INLINE_BLOCK, Display.BLOCK,
            Display.LIST_ITEM, Display.FLOW_ROOT, Display.RUN_IN, Display.INLINE_FLEX, Display.INLINE_GRID,
            Display.INLINE_TABLE, Display.TABLE_CELL, Display.TABLE_CAPTION, Display.FLEX, Display.GRID);

    /** The kind of an intrinsic size keyword. */
    public enum Fit { AUTO, STRETCH, FIT, MAX, MIN }

    /**
     * A size given by a keyword or calc-size(): its kind, the calc-size calculation (or null),
     * the fit-content() argument (or null) and the box-sizing extras added to the content size.
     */
    public record Sizing(Fit fit, Calc.Size calc, Length arg, float extra, float extraPct, Calc.Node extraCalc) {
        /** The calc-size result for a content size, percentages against base, plus the extra. */
        public float apply(float size, float base, float extra) {
            return calc == null ? size + extra : calc.eval(size, base) + extra;
        }
    }

    /** One text shadow. */
    public record Shadow(float dx, float dy, float blur, int color) {}

    // ------------------------------------------------------------------ inputs

    /** The cascaded declarations. */
    public Map<String, String> props;
    /** The computed value of every tracked property, by slot. */
    public String[] slots;
    public Parsed parsed;
    public UnitContext units;
    private Style parent;

    public boolean widget, paged, viewportRoot, body;
    public int frame;

    // ------------------------------------------------------------------ parent inputs

    public Object regSheet;
    public boolean schemeDark;
    public float zoom = 1;
    public float docZoom = 1;
    public float rootFontSize = DEFAULT_FONT_SIZE;
    public float rootLineHeight = DEFAULT_FONT_SIZE * 1.2f;
    public String rootFamily = "";
    public boolean rootVertical;
    public float specifiedSize = DEFAULT_FONT_SIZE;
    public float fitScale = 1;
    public int sizeKw;
    public boolean monoSized;
    public int mathDepth;
    /** The content language: the element's xml:lang or lang, else its parent's, else the page's fallback. */
    public String lang;

    // ------------------------------------------------------------------ fields

    public Display display = Display.INLINE;
    public Position position = Position.STATIC;
    public FloatSide floatSide = FloatSide.NONE;
    public Overflow overflowX = Overflow.VISIBLE, overflowY = Overflow.VISIBLE, viewportX, viewportY;
    public Visibility visibility = Visibility.VISIBLE;
    public BreakValue breakBefore, breakAfter, breakInside;
    public TextAlign textAlign, textAlignLast;
    public VerticalAlign verticalAlign;
    public UnicodeBidi unicodeBidi = UnicodeBidi.NORMAL;
    public ObjectFit objectFit;
    public Collapse collapse = Collapse.COLLAPSE;
    public Align alignContent, alignItems, alignSelf, alignSelfRaw, justify, justifyItems, justifySelf;
    public MotionTrack motion;
    public ViewBox viewBox;
    public Calc.Node padCalcY;
    public FlexDirection flexDirection = FlexDirection.ROW;
    public TextTransform textTransform = TextTransform.of("none");
    public Hyphens hyphens = Hyphens.MANUAL;
    public Resize resize = Resize.NONE;
    public Track backgroundTrack;

    public boolean absolute, rtl, transformed, fixed, floating, positioned, relative, sticky;
    public boolean containLayout, containPaint, containSize, containStyle, containInline, contentBox;
    public boolean collapsed, collapsedBorders, lanes, effects, basisContent, basisIntrinsic, hidden, contentHidden;
    public boolean wrapFlex, wrapReverse, spanAll, clampAuto, inlineListItem, inlineBlockItem, flowRootItem;
    public boolean plainControl, balanceFlex, italic, synthWeight = true, synthStyle = true, clearLeft, clearRight;
    public boolean fillAuto, rubyJustify, rubyUnder, rubyAround, splitChars, aspectAuto, pointerNone, tcuAll;
    public boolean smoothScroll, decorInsetAuto, legacyFlex, uaxBreakAll, minChar, initialLetter, tabIsLength;
    public boolean viewportBound, viewportDefault, breakAnywhere, lineBreakAnywhere, selectNone, lineHeightNormal;
    public boolean keepAll, ellipsis, overflowSet, trimAdjacent, trimAll, zAuto = true, columnGapNormal;
    public boolean hangFirst, hangLast, hangForce, hangEnd, autoAlpha, autoNumeric, fontBound;
    public boolean subgridCols, subgridRows, strokeFirst, wordBreakManual, indentEachLine, indentHanging;
    public boolean parentLegacy, underlineUnder, captionBottom, fixedTable, hideEmpty;
    public boolean justifyContentSet, alignSelfSet, alignItemsSet, stepped, columnWrap, animated, contentScrolls;
    public boolean hyphenAuto, noWrap;

    public byte wmode;
    public byte textOrient, tcuDigits;
    public int color = 0xFF000000, background, flow, accent, outlineColor, outlineStyle, fontWeight = 400;
    public int lineClamp, containerType, clipBox, order, flexLineCount = 1, skipSpaces, decorColor;
    public int decorLines, trimStart, trimEnd, columnCount, alignKids, fitMode, fitScope, orphans = 2, widows = 2;
    public int zIndex, stepInsert, stepAlign, stepRound, caret, ruleStyle, ruleColor, hyphBefore = -1, hyphAfter = -1;
    public int hyphWord = -1, lineBreakLevel, textStroke, textFill, scrollbar;

    public float fontSize = DEFAULT_FONT_SIZE, lineHeight = DEFAULT_FONT_SIZE * 1.2f, letterSpacing, wordSpacing;
    public float opacity = 1, outlineWidth, outlineOffset, intrinsicW = Float.NaN, intrinsicH = Float.NaN;
    public float aspect = Float.NaN, grow, shrink = 1, clipMargin, tabSize = 8, padPctY, underlineOffset = Float.NaN;
    public float fitLimit, scrollbarWidth, ruleWidth, decorThickness = Float.NaN, spacingX, spacingY, blockStep;
    public float textStrokeWidth, letterLift, lineFade = 1;

    public Length width = Length.AUTO, height = Length.AUTO, minWidth = Length.AUTO, maxWidth = Length.NONE;
    public Length minHeight = Length.AUTO, maxHeight = Length.NONE, columnGap = Length.AUTO, rowGap = Length.AUTO;
    public Length columnWidth = Length.AUTO, columnHeight = Length.AUTO, textIndent = Length.ZERO;
    public Length basis = Length.AUTO, basisY = Length.AUTO, rawBasis, verticalLength = Length.ZERO;
    public Length[] margin, padding, offset, radLenX, radLenY, decorInsetL;
    public float[] borderWidth = new float[4], radii = new float[8], cornerS, clipRect, cqBases;
    public int[] borderStyle = new int[4], borderColor = new int[4];

    public String rubyRole, decorStyle = "solid", textJustify = "auto", selectMode = "auto", blockEllipsis;
    public String ellipsisText = "\u2026", fontFamily = "", fontFeatures, fontVariations, fontAdjust;
    public String fieldsetContent, colStart = "auto", colEnd = "auto", rowStart = "auto", rowEnd = "auto";
    public String textWrapStyle = "auto", hyphenChar = "-";

    public Sizing[] sizing = new Sizing[6];
    public List<Shadow> textShadows = List.of();
    public Object boxShadowCache;
    public Style letterBase, letterOwn, physical;
    public Style[] views;
    public Set<String> containerNames = Set.of();
    public Style trimBase;
    public float[] viewportAt;

    private Set<String> declared;
    private Font font;
    private Map<Long, Style> pseudoKids;
    private int pseudoGen;
    private Map<String, Style> anonymousKids;
    private Object anonymousMedia;
    private Map<Integer, Style> principals;
    private Style principalOf;
    private Style shownView;
    /** The inherited inputs handed to children, with the sheet they were taken for. */
    private record InheritedFor(Object sheet, Cascade.Inherited value) {}

    private InheritedFor inherited;

    // ------------------------------------------------------------------ construction

    /**
     * Computes a style from cascaded declarations.
     *
     * @param props the declared values, var() substituted
     * @param parent the parent's style, null at the root
     * @param rootFontSize the root element's font size
     * @param frame 1 for a nested browsing context's element (iframe, frame, object, embed), else 0
     * @param paged whether the document is laid out in pages
     * @param viewportRoot whether this is the root element
     * @param widget whether the element is a form control
     * @param parsed the string memo
     * @param units the viewport, container and font unit bases
     */
    public Style(Map<String, String> props, Style parent, float rootFontSize, int frame, boolean paged,
            boolean viewportRoot, boolean widget, Parsed parsed, UnitContext units) {
        this.props = props;
        this.parent = parent;
        this.frame = frame;
        this.paged = paged;
        this.viewportRoot = viewportRoot;
        this.widget = widget;
        this.parsed = parsed == null ? Parsed.OFF : parsed;
        this.units = units == null ? UnitContext.NONE : units;
        int fontUses = this.units.fontUses();
        this.slots = new String[Slots.count()];
        for (int i = 0; i < slots.length; i++) slots[i] = value(Slots.name(i), i);
        if (parent != null) {
            regSheet = parent.regSheet;
            docZoom = parent.docZoom;
            rootLineHeight = parent.rootLineHeight;
            rootFamily = parent.rootFamily;
            rootVertical = parent.rootVertical;
            mathDepth = parent.mathDepth;
            lang = parent.lang;
        }
        this.rootFontSize = parent == null ? DEFAULT_FONT_SIZE : rootFontSize;
        resolveFont(parent);
        setSlot("font-size", ComputedValues.px(fontSize));
        if (!lineHeightNormal && !CssWords.isNumber(get("line-height").trim(), true)) setSlot("line-height", ComputedValues.px(lineHeight));
        if (viewportRoot || parent == null) {
            this.rootFontSize = fontSize;
            rootLineHeight = lineHeight;
            rootFamily = fontFamily;
        }
        lengthModes();
        resolveColors(parent);
        int webkit = StyleSteps.display(this, parent, this.rootFontSize);
        if (parent == null) rootVertical = flow != 0;
        StyleSteps.flex(this, parent, this.rootFontSize);
        StyleSteps.textAlign(this, parent, this.rootFontSize);
        StyleSteps.breaking(this, parent, this.rootFontSize);
        if (!get("letter-spacing").equals("normal")) setSlot("letter-spacing", ComputedValues.px(letterSpacing));
        if (!get("word-spacing").equals("normal")) setSlot("word-spacing", ComputedValues.px(wordSpacing));
        StyleSteps.lineClamp(this, parent, this.rootFontSize, webkit != 0, webkit == 2);
        StyleSteps.overflow(this, parent, this.rootFontSize);
        lengthModes();
        zoomText();
        StyleUnits.fontUnitsToPx(this, this.rootFontSize);
        StyleUnits.viewportUnitsToPx(this);
        StyleUnits.gradientsToPx(this, this.rootFontSize);
        resolvePosition();
        resolveBox();
        resolveMisc(parent);
        // Letter spacing turns optional ligatures off; font-synthesis-style: none forbids oblique synthesis.
        fontFeatures = StyleText.features(this, letterSpacing != 0, !synthStyle);
        fontBound = this.units.fontUses() != fontUses;
    }

    private Style(Style src) {
        copyFrom(src);
    }

    private void setSlot(String name, String value) {
        int id = Slots.id(name);
        if (id >= 0) slots[id] = value;
    }

    /** The computed value of one slot: declared, inherited or initial. */
    private String value(String name, int slot) {
        String v = props.get(name);
        boolean inherits = Properties.inherited(name);
        if (v == null || v.equals("unset") || v.equals("revert") || v.equals("revert-layer")) {
            return inherits && parent != null ? parent.slots[slot] : Slots.initial(slot);
        }
        if (v.equals("inherit")) return parent != null ? parent.slots[slot] : Slots.initial(slot);
        if (v.equals("initial")) return Slots.initial(slot);
        return v;
    }

    private void resolveFont(Style parent) {
        float parentSize = parent == null ? DEFAULT_FONT_SIZE : parent.fontSize;
        float ownZoom = number(get("zoom").endsWith("%") ? "" + Float.parseFloat(get("zoom").replace("%", "")) / 100
                : get("zoom").equals("normal") ? "1" : get("zoom"), 1f);
        zoom = (parent == null ? 1 : parent.zoom) * (ownZoom > 0 ? ownZoom : 1);
        String fs = get("font-size").trim().toLowerCase(Locale.ROOT);
        float px;
        sizeKw = 0;
        int kw = List.of("xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large", "xxx-large").indexOf(fs);
        float[] sizes = {9, 10, 13, 16, 18, 24, 32, 48};
        if (kw >= 0) {
            px = sizes[kw];
            sizeKw = kw + 1;
        } else if (fs.equals("smaller")) px = parentSize / 1.2f;
        else if (fs.equals("larger")) px = parentSize * 1.2f;
        else if (fs.equals("math")) px = parentSize;
        else {
            Length l = Length.parse(fs, parentSize, this.rootFontSize, units == null ? UnitContext.NONE : units);
            px = l.unit() == Length.Unit.PX || l.unit() == Length.Unit.CALC || l.unit() == Length.Unit.PCT
                    ? l.resolve(parentSize) : parentSize;
            if (Float.isNaN(px) || px < 0) px = parentSize;
        }
        if (parent == null || props.containsKey("font-size")) px *= ownZoom;
        specifiedSize = px;
        fontSize = px;
        String fw = get("font-weight").trim();
        int pw = parent == null ? 400 : parent.fontWeight;
        fontWeight = switch (fw) {
            case "normal" -> 400;
            case "bold" -> 700;
            case "bolder" -> pw < 350 ? 400 : pw < 550 ? 700 : 900;
            case "lighter" -> pw < 550 ? 100 : pw < 750 ? 400 : 700;
            default -> Math.max(1, Math.min(1000, (int) number(fw, 400)));
        };
        String st = get("font-style");
        italic = st.startsWith("italic") || st.startsWith("oblique");
        fontFamily = get("font-family").trim();
        monoSized = fontFamily.equals("monospace");
        synthWeight = !get("font-synthesis-weight").equals("none");
        synthStyle = !get("font-synthesis-style").equals("none");
        java.util.Map<String, Float> axes = AxisRequest.parseSettings(get("font-variation-settings"));
        String oblique = st.startsWith("oblique") && st.length() > 7 ? st.substring(7).trim() : "";
        float slant = oblique.isEmpty() ? Float.NaN : (float) Values.degrees(oblique);
        fontVariations = new AxisRequest(AxisRequest.stretchPercent(get("font-stretch")), slant,
                !get("font-optical-sizing").equals("none"), axes == null ? Map.of() : axes, 0, Float.NaN).text();
        String adjust = get("font-size-adjust").trim();
        int metric = adjust.startsWith("ch-width") ? 1 : adjust.startsWith("cap-height") ? 2 : adjust.startsWith("ic-") ? 3 : 0;
        fontAdjust = adjust.equals("none") || adjust.isEmpty() ? "" : metric + ":" + adjust;
        String lh = get("line-height").trim().toLowerCase(Locale.ROOT);
        lineHeightNormal = lh.equals("normal");
        if (lineHeightNormal) lineHeight = fontSize * 1.2f;
        else if (CssWords.isNumber(lh, true)) lineHeight = fontSize * Float.parseFloat(lh);
        else {
            float v = Length.parse(lh, fontSize, this.rootFontSize, units == null ? UnitContext.NONE : units).resolve(fontSize);
            lineHeight = Float.isNaN(v) ? fontSize * 1.2f : v * (props.containsKey("line-height") ? ownZoom : 1);
            if (!props.containsKey("line-height") && parent != null && !parent.lineHeightNormal
                    && !CssWords.isNumber(parent.get("line-height").trim(), true)) lineHeight = parent.lineHeight;
        }
    }

    private void resolveColors(Style parent) {
        String scheme = get("color-scheme");
        schemeDark = scheme.contains("dark") && !scheme.contains("light") || parent != null && parent.schemeDark
                && scheme.equals("normal");
        int inheritedColor = parent == null ? 0xFF000000 : parent.color;
        color = Colors.parse(lightDark(get("color")), inheritedColor);
        background = Colors.parse(lightDark(get("background-color")), color);
        accent = get("accent-color").equals("auto") ? 0xFF3390FF : Colors.parse(lightDark(get("accent-color")), color);
        caret = get("caret-color").equals("auto") ? color : Colors.parse(lightDark(get("caret-color")), color);
        decorColor = Colors.parse(lightDark(get("text-decoration-color")), color);
        outlineColor = get("outline-color").equals("auto") ? accent : Colors.parse(lightDark(get("outline-color")), color);
        textFill = Colors.parse(lightDark(get("-webkit-text-fill-color")), color);
        textStroke = Colors.parse(lightDark(get("-webkit-text-stroke-color")), color);
        String[] sides = {"top", "right", "bottom", "left"};
        for (int i = 0; i < 4; i++) borderColor[i] = Colors.parse(lightDark(get("border-" + sides[i] + "-color")), color);
    }

    /** light-dark(a, b) resolved for this style's scheme. */
    private String lightDark(String v) {
        if (v == null || !v.contains("light-dark(")) return v;
        int at = v.indexOf("light-dark(");
        int depth = 0, comma = -1, end = -1;
        for (int i = at + 10; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '(') depth++;
            else if (c == ')' && --depth == 0) { end = i; break; }
            else if (c == ',' && depth == 1 && comma < 0) comma = i;
        }
        if (comma < 0 || end < 0) return v;
        String pick = schemeDark ? v.substring(comma + 1, end) : v.substring(at + 11, comma);
        return lightDark(v.substring(0, at) + pick.trim() + v.substring(end + 1));
    }

    private void resolvePosition() {
        absolute = position == Position.ABSOLUTE || position == Position.FIXED;
        fixed = position == Position.FIXED;
        relative = position == Position.RELATIVE;
        sticky = position == Position.STICKY;
        positioned = position != Position.STATIC;
        String z = get("z-index");
        zAuto = z.equals("auto");
        zIndex = zAuto ? 0 : (int) number(z, 0);
        String[] sides = {"top", "right", "bottom", "left"};
        offset = new Length[4];
        for (int i = 0; i < 4; i++) offset[i] = zoomed(get(sides[i]), rootFontSize);
        order = (int) number(get("order"), 0);
    }

    private void resolveBox() {
        String[] sides = {"top", "right", "bottom", "left"};
        margin = new Length[4];
        padding = new Length[4];
        for (int i = 0; i < 4; i++) {
            margin[i] = zoomed(get("margin-" + sides[i]), rootFontSize);
            padding[i] = zoomed(get("padding-" + sides[i]), rootFontSize);
            borderStyle[i] = Math.max(0, BorderStyles.code(get("border-" + sides[i] + "-style")));
            float w = borderStyle[i] < 2 ? 0 : Math.max(0, zoomed(BorderStyles.widthWord(get("border-" + sides[i] + "-width")),
                    rootFontSize).resolveOr(0, 0));
            borderWidth[i] = w > 0 && w < 1 ? 1 : (float) Math.floor(w + 1e-3);
        }
        outlineStyle = Math.max(0, BorderStyles.code(get("outline-style")));
        outlineWidth = outlineStyle < 2 ? 0 : zoomed(BorderStyles.widthWord(get("outline-width")), rootFontSize).resolveOr(0, 0);
        outlineOffset = zoomed(get("outline-offset"), rootFontSize).resolveOr(0, 0);
        contentBox = !get("box-sizing").equals("border-box");
        float bx = borderWidth[1] + borderWidth[3], by = borderWidth[0] + borderWidth[2];
        float fpx = fixed(padding[1]) + fixed(padding[3]), fpy = fixed(padding[0]) + fixed(padding[2]);
        float ppx = percent(padding[1]) + percent(padding[3]);
        Calc.Node pcx = Calc.padSum(padFloor(padding[1]), padFloor(padding[3]));
        padPctY = contentBox ? percent(padding[0]) + percent(padding[2]) : 0;
        padCalcY = contentBox ? Calc.padSum(padFloor(padding[0]), padFloor(padding[2])) : null;
        String[] names = {"width", "min-width", "max-width", "height", "min-height", "max-height"};
        Length[] box = new Length[6];
        for (int i = 0; i < 6; i++) {
            String v = get(names[i]).trim().toLowerCase(Locale.ROOT);
            sizing[i] = sizingOf(v, i < 3 ? fpx + bx : fpy + by, i < 3 ? ppx : 0, i < 3 ? pcx : null);
            Length l = sizing[i] != null ? (i == 0 || i == 3 ? Length.AUTO : i == 1 || i == 4 ? Length.AUTO : Length.NONE)
                    : zoomed(v, rootFontSize);
            if (contentBox && l.unit() != Length.Unit.AUTO && l.unit() != Length.Unit.NONE) {
                l = i < 3 ? l.outside(fpx + bx, ppx, pcx) : l.outside(fpy + by);
            }
            box[i] = l;
        }
        width = box[0];
        minWidth = box[1];
        maxWidth = box[2];
        height = box[3];
        minHeight = box[4];
        maxHeight = box[5];
        radLenX = new Length[4];
        radLenY = new Length[4];
        String[] corners = {"top-left", "top-right", "bottom-right", "bottom-left"};
        cornerS = new float[4];
        for (int i = 0; i < 4; i++) {
            List<String> w = parsed.words(get("border-" + corners[i] + "-radius"));
            radLenX[i] = zoomed(w.isEmpty() ? "0" : w.get(0), rootFontSize);
            radLenY[i] = w.size() > 1 ? zoomed(w.get(1), rootFontSize) : radLenX[i];
            cornerS[i] = CornerShapes.value(get("corner-" + corners[i] + "-shape"));
            radii[i] = radLenX[i].resolveOr(0, 0);
            radii[i + 4] = radLenY[i].resolveOr(0, 0);
        }
        String ar = get("aspect-ratio").trim();
        aspectAuto = ar.startsWith("auto") || ar.endsWith("auto");
        String ratio = ar.replace("auto", "").trim();
        aspect = Float.NaN;
        if (!ratio.isEmpty()) {
            String[] parts = ratio.split("/");
            float a = number(parts[0].trim(), Float.NaN);
            float b = parts.length > 1 ? number(parts[1].trim(), Float.NaN) : 1;
            if (a > 0 && b > 0) aspect = a / b;
        }
        String fb = get("flex-basis").trim();
        grow = number(get("flex-grow"), 0);
        shrink = number(get("flex-shrink"), 1);
        basisContent = fb.equals("content");
        basisIntrinsic = CssWords.in(fb, "min-content", "max-content", "fit-content");
        rawBasis = basisContent || basisIntrinsic ? Length.AUTO : zoomed(fb, rootFontSize);
        basis = contentBox ? rawBasis.outside(fpx + bx, ppx, pcx) : rawBasis;
        basisY = contentBox ? rawBasis.outside(fpy + by) : rawBasis;
        String gap = get("column-gap");
        columnGapNormal = gap.equals("normal");
        columnGap = columnGapNormal ? Length.AUTO : zoomed(gap, rootFontSize);
        String rg = get("row-gap");
        rowGap = rg.equals("normal") ? Length.AUTO : zoomed(rg, rootFontSize);
        columnWidth = zoomed(get("column-width"), rootFontSize);
        columnHeight = zoomed(get("column-height"), rootFontSize);
        String cc = get("column-count");
        columnCount = cc.equals("auto") ? 0 : (int) number(cc, 0);
        spanAll = get("column-span").equals("all");
        columnWrap = get("column-wrap").equals("wrap");
        ruleStyle = Math.max(0, BorderStyles.code(get("column-rule-style")));
        ruleWidth = ruleStyle < 2 ? 0 : zoomed(BorderStyles.widthWord(get("column-rule-width")), rootFontSize).resolveOr(0, 0);
        ruleColor = Colors.parse(lightDark(get("column-rule-color")), color);
        String c = get("contain");
        containSize = c.contains("size") && !c.contains("inline-size") || c.equals("strict") || c.contains("size ") ;
        containInline = c.contains("inline-size");
        containLayout = c.contains("layout") || c.equals("strict") || c.equals("content");
        containPaint = c.contains("paint") || c.equals("strict") || c.equals("content");
        containStyle = c.contains("style") || c.equals("strict") || c.equals("content");
        String ct = get("container-type");
        containerType = ct.equals("size") ? 2 : ct.equals("inline-size") ? 1 : 0;
        if (containerType == 2) containSize = true;
        if (containerType == 1) containInline = true;
        if (containerType != 0) { containLayout = true; containStyle = true; }
        String cn = get("container-name");
        containerNames = cn.equals("none") ? Set.of() : Set.of(CssWords.splitSpaces(cn));
        String cv = get("content-visibility");
        contentHidden = cv.equals("hidden");
        if (contentHidden || cv.equals("auto")) { containLayout = containStyle = containPaint = true; }
        if (contentHidden) containSize = true;
        visibility = Visibility.of(get("visibility"));
        hidden = visibility != Visibility.VISIBLE;
        collapsed = visibility == Visibility.COLLAPSE;
        opacity = Math.max(0, Math.min(1, number(get("opacity").endsWith("%")
                ? "" + Float.parseFloat(get("opacity").replace("%", "")) / 100 : get("opacity"), 1)));
    }

    private void resolveMisc(Style parent) {
        transformed = !Transforms.none(get("transform")) || !get("translate").equals("none") || !get("rotate").equals("none")
                || !get("scale").equals("none") || !get("offset-path").equals("none");
        String blend = get("mix-blend-mode");
        if (!blend.equals("normal")) blendUsed = true;
        if (!get("margin-trim").equals("none")) marginTrimUsed = true;
        effects = transformed || opacity < 1 || !get("filter").equals("none") || !blend.equals("normal")
                || !get("clip-path").equals("none") || !get("mask-image").equals("none")
                || !get("backdrop-filter").equals("none");
        verticalAlign = VerticalAlign.of(get("vertical-align"));
        verticalLength = verticalAlign == VerticalAlign.LENGTH ? zoomed(get("vertical-align"), rootFontSize) : Length.ZERO;
        objectFit = ObjectFit.of(get("object-fit"));
        breakBefore = BreakValue.of(get("break-before"));
        breakAfter = BreakValue.of(get("break-after"));
        breakInside = BreakValue.of(get("break-inside"));
        orphans = (int) number(get("orphans"), 2);
        widows = (int) number(get("widows"), 2);
        pointerNone = get("pointer-events").equals("none");
        selectMode = get("user-select");
        selectNone = selectMode.equals("none");
        smoothScroll = get("scroll-behavior").equals("smooth");
        resize = Resize.of(get("resize"), flow != 0);
        ellipsis = get("text-overflow").contains("ellipsis");
        String to = get("text-overflow").trim();
        if (Content.isString(to)) { ellipsis = true; ellipsisText = Content.unquote(to); }
        String dl = get("text-decoration-line");
        decorLines = (dl.contains("underline") ? 1 : 0) | (dl.contains("overline") ? 2 : 0) | (dl.contains("line-through") ? 4 : 0)
                | (parent == null || display.inlineLevel() == false && !BIDI_DISPLAYS.contains(display) ? 0 : 0);
        decorStyle = get("text-decoration-style");
        String dt = get("text-decoration-thickness");
        decorThickness = dt.equals("auto") || dt.equals("from-font") ? Float.NaN
                : dt.endsWith("%") ? fontSize * number(dt.replace("%", ""), 0) / 100 : zoomed(dt, rootFontSize).resolveOr(fontSize, Float.NaN);
        String uo = get("text-underline-offset");
        underlineOffset = uo.equals("auto") ? Float.NaN : zoomed(uo, rootFontSize).resolveOr(fontSize, Float.NaN);
        underlineUnder = get("text-underline-position").contains("under");
        captionBottom = get("caption-side").equals("bottom");
        fixedTable = get("table-layout").equals("fixed");
        hideEmpty = get("empty-cells").equals("hide");
        collapsedBorders = get("border-collapse").equals("collapse");
        justifyContentSet = props.containsKey("justify-content");
        alignSelfSet = props.containsKey("align-self");
        alignItemsSet = props.containsKey("align-items");
        textStrokeWidth = zoomed(BorderStyles.widthWord(get("-webkit-text-stroke-width")), rootFontSize).resolveOr(0, 0);
        strokeFirst = get("paint-order").startsWith("stroke");
        textShadows = shadows(get("text-shadow"));
        String sw = get("scrollbar-width");
        scrollbar = sw.equals("none") ? 2 : sw.equals("thin") ? 1 : 0;
        scrollbarWidth = scrollbar == 2 ? 0 : scrollbar == 1 ? 8 : 15;
        colStart = get("grid-column-start");
        colEnd = get("grid-column-end");
        rowStart = get("grid-row-start");
        rowEnd = get("grid-row-end");
        subgridCols = get("grid-template-columns").startsWith("subgrid");
        subgridRows = get("grid-template-rows").startsWith("subgrid");
        String clip = get("clip");
        clipRect = clip.startsWith("rect(") && absolute ? Values.clipRect(clip, fontSize, fontSize, rootFontSize, units) : null;
        String cm = get("overflow-clip-margin");
        clipMargin = zoomed(CssWords.splitSpaces(cm).length > 0 ? last(cm) : "0", rootFontSize).resolveOr(0, 0);
        initialLetter = !get("initial-letter").equals("normal");
        String bsz = get("block-step-size");
        blockStep = bsz.equals("none") ? 0 : zoomed(bsz, rootFontSize).resolveOr(0, 0);
        stepped = blockStep > 0;
        animated = !get("animation-name").equals("none") || !get("transition-property").equals("none")
                && !get("transition-duration").equals("0s");
        contentScrolls = overflowX.free() || overflowY.free();
        plainControl = widget && !get("appearance").equals("auto") && !get("appearance").equals("menulist-button");
        body = false;
        String skip = get("text-decoration-skip-spaces");
        skipSpaces = skip.contains("all") ? 4 : (skip.contains("start") ? 1 : 0) | (skip.contains("end") ? 2 : 0);
        String inset = get("text-decoration-inset").trim();
        decorInsetAuto = inset.equals("auto");
        decorInsetL = new Length[2];
        if (!decorInsetAuto && !inset.isEmpty()) {
            List<String> w = parsed.words(inset);
            decorInsetL[0] = zoomed(w.get(0), rootFontSize);
            decorInsetL[1] = w.size() > 1 ? zoomed(w.get(1), rootFontSize) : decorInsetL[0];
        }
        List<String> spacing = parsed.words(get("border-spacing"));
        spacingX = spacing.isEmpty() ? 0 : zoomed(spacing.get(0), rootFontSize).resolveOr(0, 0);
        spacingY = spacing.size() > 1 ? zoomed(spacing.get(1), rootFontSize).resolveOr(0, 0) : spacingX;
        fillAuto = get("column-fill").equals("auto");
        String margin = get("overflow-clip-margin");
        clipBox = margin.contains("border-box") ? 2 : margin.contains("content-box") ? 1 : 0;
        stepRound = switch (get("block-step-round")) { case "down" -> 1; case "nearest" -> 2; default -> 0; };
        stepAlign = switch (get("block-step-align")) { case "center" -> 1; case "start" -> 2; case "end" -> 3; default -> 0; };
        stepInsert = switch (get("block-step-insert")) { case "padding-box" -> 1; case "content-box" -> 2; default -> 0; };
        String ovb = get("object-view-box");
        viewBox = ovb.equals("none") ? null : ViewBox.parse(ovb, fontSize, rootFontSize, units);
    }

    private static String last(String v) {
        String[] w = CssWords.splitSpaces(v);
        return w[w.length - 1];
    }

    /** The text shadows of a value, lengths in px. */
    private List<Shadow> shadows(String v) {
        if (v == null || v.equals("none")) return List.of();
        List<Shadow> out = new ArrayList<>();
        for (String item : StyleSheet.splitTop(v, ',')) {
            List<String> lens = new ArrayList<>();
            String col = null;
            for (String w : parsed.words(item.trim())) {
                if (Character.isDigit(w.charAt(0)) || w.charAt(0) == '-' || w.charAt(0) == '.' || w.startsWith("calc(")) lens.add(w);
                else col = w;
            }
            if (lens.size() < 2) continue;
            float dx = zoomed(lens.get(0), rootFontSize).resolveOr(0, 0);
            float dy = zoomed(lens.get(1), rootFontSize).resolveOr(0, 0);
            float blur = lens.size() > 2 ? zoomed(lens.get(2), rootFontSize).resolveOr(0, 0) : 0;
            out.add(new Shadow(dx, dy, blur, col == null ? color : Colors.parse(lightDark(col), color)));
        }
        return out;
    }

    /** The sizing of a keyword or calc-size() value, or null for a plain length. */
    private Sizing sizingOf(String v, float extra, float extraPct, Calc.Node extraCalc) {
        Fit fit = switch (v) {
            case "min-content", "-webkit-min-content" -> Fit.MIN;
            case "max-content", "-webkit-max-content" -> Fit.MAX;
            case "fit-content", "-webkit-fit-content", "-moz-fit-content" -> Fit.FIT;
            case "stretch", "-webkit-fill-available", "-moz-available" -> Fit.STRETCH;
            default -> null;
        };
        float e = contentBox ? extra : 0, ep = contentBox ? extraPct : 0;
        Calc.Node ec = contentBox ? extraCalc : null;
        if (fit != null) return new Sizing(fit, null, null, e, ep, ec);
        if (v.startsWith("fit-content(") && v.endsWith(")")) {
            return new Sizing(Fit.FIT, null, zoomed(v.substring(12, v.length() - 1), rootFontSize), e, ep, ec);
        }
        if (v.startsWith("calc-size(")) {
            Calc.Size z = Calc.parseSize(v, fontSize, rootFontSize, units);
            if (z == null) return null;
            Fit k = z.keyword() == null ? null : switch (z.keyword()) {
                case "min-content" -> Fit.MIN;
                case "max-content" -> Fit.MAX;
                case "fit-content" -> Fit.FIT;
                case "stretch" -> Fit.STRETCH;
                default -> Fit.AUTO;
            };
            return k == null ? null : new Sizing(k, z, null, e, ep, ec);
        }
        return null;
    }

    // ------------------------------------------------------------------ slot access

    /** The computed value of a slot. */
    public String get(int slot) {
        return slot < 0 ? "" : slots[slot];
    }

    /** The computed value of a property; custom properties come from the declarations. */
    public String get(String prop) {
        int id = Slots.id(prop);
        if (id >= 0) return slots[id];
        String v = props.get(prop);
        if (v == null && parent != null && PropMap.custom(prop)) return parent.get(prop);
        return v == null ? "" : v;
    }

    /** The computed value of a property, or dflt when it has none. */
    public String get(String prop, String dflt) {
        int id = Slots.id(prop);
        if (id >= 0) return slots[id] == null ? dflt : slots[id];
        String v = props.get(prop);
        if (v == null && parent != null && PropMap.custom(prop)) return parent.get(prop, dflt);
        return v == null ? dflt : v;
    }

    /** A value written with zoomed lengths, given back at zoom 1 (for SVG user units). */
    public String getUnzoomed(String prop, String value) {
        if (zoom == 1 || value == null) return value;
        return scaledPx(value, 1, zoom);
    }

    /** The value with each px length multiplied by mul and divided by div. */
    private static String scaledPx(String value, float mul, float div) {
        return CssWords.swapUnits(value, new String[] {"px"}, true, true, (num, unit) -> {
            float px = Float.parseFloat(num) * mul / div;
            return (px == (long) px ? Long.toString((long) px) : Float.toString(px)) + "px";
        });
    }

    /** The text-valued properties whose lengths follow zoom. */
    private static final List<String> ZOOMED_TEXT = List.of("transform", "translate", "transform-origin", "perspective",
            "perspective-origin", "clip-path", "filter", "backdrop-filter", "shape-outside", "box-shadow");

    /** Scales the px lengths, path() data and matrix() translations of the text-valued properties by zoom. */
    private void zoomText() {
        for (String name : ZOOMED_TEXT) {
            int id = Slots.id(name);
            // An inherited value is the parent's, zoomed by the parent's zoom already.
            float by = parent != null && "inherit".equals(props.get(name)) ? zoom / parent.zoom : zoom;
            if (id >= 0) slots[id] = zoomedText(name, slots[id], by);
        }
    }

    /** The value with its px lengths, path() data and matrix() translations times by, where zoomText scales prop. */
    public static String zoomedText(String prop, String value, float by) {
        if (by == 1 || value == null || !ZOOMED_TEXT.contains(prop)) return value;
        return ZoomText.matrices(ZoomText.pathData(scaledPx(value, by, 1), by), by);
    }

    /** The names declared on this element. */
    public Set<String> names() {
        return declared == null ? props.keySet() : declared;
    }

    /** The custom properties in effect, inherited ones included. */
    public Map<String, String> customProperties() {
        Map<String, String> out = parent == null ? new LinkedHashMap<>() : new LinkedHashMap<>(parent.customProperties());
        out.putAll(PropMap.customProperties(props));
        return out;
    }

    // ------------------------------------------------------------------ kinds

    public boolean isGrid() { return display == Display.GRID || display == Display.INLINE_GRID; }
    public boolean isFlex() { return display == Display.FLEX || display == Display.INLINE_FLEX; }
    public boolean isNone() { return display == Display.NONE; }
    public boolean isTable() { return display == Display.TABLE || display == Display.INLINE_TABLE; }
    public boolean isRow() { return !flexDirection.column(); }
    public boolean isRowGroup() {
        return display == Display.TABLE_ROW_GROUP || display == Display.TABLE_HEADER_GROUP || display == Display.TABLE_FOOTER_GROUP;
    }
    public boolean isTableColumn() { return display == Display.TABLE_COLUMN; }
    public boolean isTableRow() { return display == Display.TABLE_ROW; }
    public boolean isColumnGroup() { return display == Display.TABLE_COLUMN_GROUP; }
    public boolean isTableCell() { return display == Display.TABLE_CELL; }
    public boolean isTablePart() { return display.tablePart(); }
    public boolean isInlineLevel() { return display.inlineLevel() && !absolute; }
    /** Whether the element is a nested browsing context (iframe, frame, object, embed). */
    public boolean isFrame() { return frame != 0; }

    /** Whether an element is a nested browsing context (iframe, frame, object, embed). */
    public static boolean isFrame(Selectable el) {
        String tag = el.tag();
        return tag != null && (tag.equals("iframe") || tag.equals("frame") || tag.equals("object") && el.attr("data") != null
                || tag.equals("embed"));
    }

    /** Whether white space is kept as written. */
    public boolean preserves() {
        return collapse == Collapse.PRESERVE || collapse == Collapse.PRESERVE_SPACES || collapse == Collapse.BREAK_SPACES;
    }

    /** Whether line feeds are kept as forced breaks. */
    public boolean keepsBreaks() {
        return collapse == Collapse.PRESERVE || collapse == Collapse.PRESERVE_BREAKS || collapse == Collapse.BREAK_SPACES;
    }

    /** Whether line feeds collapse like spaces. */
    public boolean collapsesBreaks() {
        return !keepsBreaks();
    }

    /** Whether lines do not wrap. */
    public boolean nowrap() {
        return noWrap;
    }

    /** Whether columns apply. */
    public boolean multicol() {
        return (columnCount > 0 || !columnWidth.isAuto() || !columnHeight.isAuto()) && !isFlex() && !isGrid() && !isTable()
                && !display.tablePart() && display != Display.INLINE && display != Display.NONE;
    }

    public boolean scrollsX() { return overflowX == Overflow.SCROLL || overflowX == Overflow.AUTO; }
    public boolean scrolls() { return scrollsX() || overflowY == Overflow.SCROLL || overflowY == Overflow.AUTO; }
    public boolean scrollableX() { return !overflowX.free(); }
    public boolean scrollableY() { return !overflowY.free(); }
    public boolean scrollContainer() { return scrollableX() || scrollableY(); }
    public boolean clips() { return overflowX != Overflow.VISIBLE || overflowY != Overflow.VISIBLE; }
    public boolean clipsPaint() { return clips() || containPaint; }
    public boolean itemClips() { return clips() && !display.inlineLevel(); }
    public boolean schemeDark() { return schemeDark; }
    public boolean viewportRoot() { return viewportRoot; }
    public boolean animates() { return animated || motion != null; }

    // ------------------------------------------------------------------ units

    /** The unit bases the style resolves against. */
    public UnitContext units() {
        return units;
    }

    /** Sets the unit context's writing-mode flags from this style. */
    public void lengthModes() {
        if (units == null || units == UnitContext.NONE) return;
        units.element(fontFamily, fontWeight, italic, lineHeight, rootLineHeight, rootFamily);
        units.rootVertical(rootVertical);
        units.vertical(flow != 0);
        units.uprightCh(textOrient == 1);
    }

    /** The font size em units use. */
    public float emSize() {
        return fontSize;
    }

    public float rootFontSize() {
        return rootFontSize;
    }

    /** A length value with px scaled by zoom; em against this font size. */
    public Length zoomed(String value, float root) {
        Length l = Length.parse(value, fontSize, root, units == null ? UnitContext.NONE : units);
        return zoom == 1 || l.unit() != Length.Unit.PX || fontRelative(value) ? l : l.scaled(zoom);
    }

    private static boolean fontRelative(String v) {
        String t = v.trim().toLowerCase(Locale.ROOT);
        return t.endsWith("em") || t.endsWith("ex") || t.endsWith("ch") || t.endsWith("lh") || t.endsWith("cap")
                || t.endsWith("ic");
    }

    /** letter-spacing or word-spacing in px: normal is 0, percentages are of the font size. */
    public float spacing(String value, float root) {
        String v = value.trim();
        if (v.equals("normal")) return 0;
        if (v.endsWith("%")) return fontSize * number(v.substring(0, v.length() - 1), 0) / 100;
        return zoomed(v, root).resolveOr(fontSize, 0);
    }

    /** A scroll-margin or scroll-padding longhand in px. */
    public float scrollPx(String prop) {
        return scrollPx(prop, 0);
    }

    /** As {@link #scrollPx(String)}, percentages against base. */
    public float scrollPx(String prop, float base) {
        String v = get(prop);
        if (v.equals("auto")) return 0;
        return zoomed(v, rootFontSize).resolveOr(base, 0);
    }

    /** An SVG length in user units: px divided by div. */
    public float userUnits(String value, float div) {
        float v = Length.parse(value, fontSize, rootFontSize, units).resolve(Float.NaN);
        return Float.isNaN(v) ? Float.NaN : v / div;
    }

    /** The font this style draws text with. */
    public Font font() {
        Font f = font;
        if (f != null) return f;
        String palette = get("font-palette").trim();
        return font = Font.builder(fontFamily, fontSize).weight(fontWeight).italic(italic).synthWeight(synthWeight)
                .synthStyle(synthStyle).features(fontFeatures == null ? "" : fontFeatures).variations(fontVariations)
                .palette(switch (palette) { case "normal", "" -> "n"; case "light" -> "l"; case "dark" -> "d"; default -> palette; })
                .adjust(fontAdjust).build();
    }

    // ------------------------------------------------------------------ text

    /** Text with the transforms of text-transform applied. */
    public String transform(String text) {
        return transform(text, null);
    }

    /** Text transformed in the given language. */
    public String transform(String text, String lang) {
        return textTransform.apply(text, lang);
    }

    /** Text with white space collapsed as this style says. */
    public String collapseSpaces(String text) {
        return collapseSpaces(text, () -> null);
    }

    /** As {@link #collapseSpaces(String)}; lang is read only where segment breaks need it. */
    public String collapseSpaces(String text, Supplier<String> lang) {
        if (preserves() && keepsBreaks()) return text;
        StringBuilder sb = new StringBuilder(text.length());
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean brk = c == '\n' || c == '\r';
            boolean ws = c == ' ' || c == '\t' || c == '\f' || brk && !keepsBreaks();
            if (brk && keepsBreaks()) {
                while (sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ' && !preserves()) sb.setLength(sb.length() - 1);
                sb.append('\n');
                space = true;
                continue;
            }
            if (ws && !preserves()) {
                if (!space) sb.append(' ');
                space = true;
            } else {
                sb.append(c == '\t' && !preserves() ? ' ' : c);
                space = false;
            }
        }
        return sb.toString();
    }

    /** The transition duration plus delay of a property, in ms (0 when it has none). */
    public int transition(String prop) {
        List<String> names = StyleSheet.splitTop(get("transition-property"), ',');
        List<String> durations = StyleSheet.splitTop(get("transition-duration"), ',');
        List<String> delays = StyleSheet.splitTop(get("transition-delay"), ',');
        for (int i = names.size() - 1; i >= 0; i--) {
            String n = names.get(i).trim();
            if (n.equals(prop) || n.equals("all")) {
                return (int) Math.max(0, ms(durations.get(i % durations.size())) + ms(delays.get(i % delays.size())));
            }
        }
        return 0;
    }

    private static double ms(String t) {
        String v = t.trim();
        if (v.endsWith("ms")) return number(v.substring(0, v.length() - 2), 0);
        if (v.endsWith("s")) return number(v.substring(0, v.length() - 1), 0) * 1000;
        return 0;
    }

    // ------------------------------------------------------------------ views

    /** The physical style this view was turned from (itself when physical). */
    public Style phys() {
        return physical == null ? this : physical;
    }

    /** The view of this style turned for a flow (0 physical, 1 to 3 the turns). */
    public Style logical(int turn) {
        return StyleViews.logical(this, turn);
    }

    /** The view for a flow under a writing mode, with its wmode set. */
    public Style logicalAs(int turn, byte wmode) {
        Style s = logical(turn);
        if (wmode == 0 || s.wmode == wmode) return s;
        Style c = s.copy();
        c.wmode = wmode;
        c.flow = flowOf(wmode);
        c.physical = s.phys();
        return c;
    }

    /** The element's own used style, before a principal writing mode or direction was put on it. */
    public Style used() {
        return principalOf != null ? principalOf : this;
    }

    /** The style before any position-try fallback; styles here carry none, so it is this one. */
    public Style untried() {
        return this;
    }

    /** The style a collapsed item has when shown: visible, so it measures at its full size. */
    public Style shown() {
        if (!collapsed) return this;
        Style s = shownView;
        if (s == null) {
            s = copy();
            s.visibility = Visibility.VISIBLE;
            s.collapsed = false;
            s.hidden = false;
            s.views = null;
            shownView = s;
        }
        return s;
    }

    /** A field-for-field copy, sharing the declarations. */
    public Style copy() {
        return new Style(this);
    }

    /** A copy for one positioned text run, with synthetic positions off. */
    public Style positionRun() {
        Style s = copy();
        s.props = PropMap.copyOf(props);
        s.props.put("font-variant-position", "normal");
        int id = Slots.id("font-variant-position");
        if (id >= 0) {
            s.slots = slots.clone();
            s.slots[id] = "normal";
        }
        float scale = get("font-variant-position").equals("normal") ? 1 : 0.583f;
        s.fontSize = fontSize * scale;
        s.letterLift = get("font-variant-position").equals("super") ? fontSize * 0.34f
                : get("font-variant-position").equals("sub") ? -fontSize * 0.14f : 0;
        s.views = null;
        return s;
    }

    /** The principal box's style for an element shown under another writing mode and direction. */
    public Style principal(byte wmode, boolean rtl) {
        Style base = used();
        if (wmode == base.wmode && rtl == base.rtl) return base;
        int key = wmode * 2 + (rtl ? 1 : 0);
        if (base.principals == null) base.principals = new HashMap<>();
        Style s = base.principals.get(key);
        if (s == null) {
            s = base.copy();
            s.wmode = wmode;
            s.flow = flowOf(wmode);
            s.rtl = rtl;
            s.views = null;
            s.principalOf = base;
            base.principals.put(key, s);
        }
        return s;
    }

    /** A style computed from these declarations laid over this style's own, under parent. */
    public Style with(Map<String, String> over, Style parent) {
        PropMap p = new PropMap();
        for (String k : names()) {
            String v = props.get(k);
            if (v != null) p.put(k, v);
        }
        p.putAll(over);
        inherit(p, parent);
        Style s = new Style(p, parent, rootFontSize, frame, paged, viewportRoot, widget, parsed, units);
        s.declared = new java.util.HashSet<>(names());
        s.declared.addAll(over.keySet());
        s.regSheet = regSheet;
        s.lang = lang;
        s.fontFeatures = StyleText.features(s, s.letterSpacing != 0, !s.synthStyle);
        return s;
    }

    /** Puts the parent's computed value of each inherited property the map does not declare. */
    private static void inherit(PropMap props, Style parent) {
        if (parent == null) return;
        for (String name : Properties.inheritedNames()) {
            int id = Slots.id(name);
            if (id < 0 || props.containsKey(name)) continue;
            String v = parent.slots[id];
            if (v != null && !v.equals(Slots.initial(id))) props.put(name, v);
        }
    }

    /** The root's style with the viewport's overflow in place of its own. */
    public Style withViewport(Overflow x, Overflow y, boolean rtl) {
        Style s = copy();
        s.viewportX = x;
        s.viewportY = y;
        s.viewportBound = true;
        s.rtl = rtl;
        s.views = null;
        return s;
    }

    /** A copy with letter-spacing removed (and ligatures allowed again). */
    public Style withoutLetterSpacing() {
        if (letterSpacing == 0) return this;
        Style s = copy();
        s.letterSpacing = 0;
        s.fontFeatures = StyleText.features(s, false, !synthStyle);
        s.views = null;
        return s;
    }

    /**
     * The style of an initial letter sized by layout: its font size and line box, its offset below
     * the block's top, and the height of the lines it sinks into, which its float takes.
     */
    public Style withInitialLetter(float size, float box, float top, float sunk) {
        Style s = copy();
        s.letterOwn = this;
        s.initialLetter = true;
        s.fontSize = size;
        s.lineHeight = box;
        s.lineHeightNormal = false;
        s.margin = margin.clone();
        s.margin[0] = new Length(top, Length.Unit.PX);
        s.height = new Length(sunk, Length.Unit.PX);
        s.views = null;
        return s;
    }

    /** A copy with the font and spacings scaled and letter-spacing grown by letterAdd (for justification). */
    public Style scaled(float scale, float letterAdd) {
        Style s = copy();
        if (scale != 1) {
            s.fontSize = fontSize * scale;
            s.lineHeight = lineHeight * scale;
            s.wordSpacing = wordSpacing * scale;
            s.letterSpacing = letterSpacing * scale;
        }
        s.letterSpacing += letterAdd;
        if ((s.letterSpacing != 0) != (letterSpacing != 0)) s.fontFeatures = StyleText.features(s, s.letterSpacing != 0, !synthStyle);
        s.views = null;
        return s;
    }

    /** The style kept for a pseudo-element by key, when it was kept in the same match generation. */
    public Style pseudoKid(int gen, long key) {
        if (pseudoKids == null || pseudoGen != gen) return null;
        return pseudoKids.get(key);
    }

    /** Keeps a pseudo-element's style; a new match generation drops the ones kept before. */
    public Style pseudoKid(int gen, long key, Style s) {
        if (pseudoKids == null || pseudoGen != gen) {
            pseudoKids = new HashMap<>();
            pseudoGen = gen;
        }
        pseudoKids.put(key, s);
        return s;
    }

    /** The anonymous boxes' styles kept for these media, reset when the media change. */
    public Map<String, Style> anonymousKids(Media.State media) {
        if (anonymousKids == null || anonymousMedia != media) {
            anonymousKids = new HashMap<>();
            anonymousMedia = media;
        }
        return anonymousKids;
    }

    /** Whether this style only turns the old one: the same physical style. */
    public boolean viewOf(Style old) {
        return old != null && phys() == old.phys();
    }

    /** Whether this is a viewport view of old with the given overflow. */
    public boolean viewOf(Style old, Overflow x, Overflow y, boolean rtl) {
        return viewOf(old) && viewportX == x && viewportY == y && this.rtl == rtl;
    }

    /** Whether every computed slot matches. */
    public boolean sameValues(Style o) {
        return o != null && java.util.Arrays.equals(slots, o.slots) && PropMap.customProperties(props).equals(PropMap.customProperties(o.props));
    }

    /** Whether the resolved numbers match: fonts, colours and box sizes. */
    public boolean sameResolved(Style o) {
        return o != null && fontSize == o.fontSize && lineHeight == o.lineHeight && color == o.color
                && background == o.background && zoom == o.zoom && java.util.Arrays.equals(borderWidth, o.borderWidth)
                && java.util.Objects.equals(width, o.width) && java.util.Objects.equals(height, o.height)
                && java.util.Arrays.equals(margin, o.margin) && java.util.Arrays.equals(padding, o.padding)
                && rtl == o.rtl && wmode == o.wmode && schemeDark == o.schemeDark;
    }

    /** The inherited properties handed to children, for sharing their cascade results. */
    public Cascade.Inherited inheritedFor(StyleSheet sheet) {
        InheritedFor known = inherited;
        if (known != null && known.sheet() == sheet) return known.value();
        Map<String, String> map = new HashMap<>();
        for (String name : Properties.inheritedNames()) {
            int id = Slots.id(name);
            if (id >= 0) map.put(name, slots[id]);
        }
        Cascade.Inherited value = new Cascade.Inherited(map, new PropMap.Customs(new HashMap<>(customProperties())));
        inherited = new InheritedFor(sheet, value);
        return value;
    }

    /** The line height and the root's, the bases of the lh and rlh units. */
    public float[] lines() {
        return new float[] {lineHeight, rootLineHeight};
    }

    /** The instance fields, copied by {@link #copy}. */
    private static final java.lang.reflect.Field[] FIELDS = java.util.Arrays.stream(Style.class.getDeclaredFields())
            .filter(f -> !java.lang.reflect.Modifier.isStatic(f.getModifiers())).toArray(java.lang.reflect.Field[]::new);

    private void copyFrom(Style s) {
        for (java.lang.reflect.Field f : FIELDS) {
            try {
                f.set(this, f.get(s));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        pseudoKids = null;
        font = null;
        anonymousKids = null;
        principals = null;
        shownView = null;
    }

    // ------------------------------------------------------------------ statics

    private static final Style NO_BOX = new Style(new PropMap(), null, DEFAULT_FONT_SIZE, 0, false, false, false,
            Parsed.OFF, UnitContext.NONE);

    static {
        NO_BOX.display = Display.NONE;
    }

    /** The sentinel for a pseudo-element that makes no box. */
    public static Style noBox() {
        return NO_BOX;
    }

    /** The turn of a writing mode: 0 horizontal, 1 right to left columns, 2 left to right, 3 sideways-lr. */
    public static int flowOf(int wmode) {
        return switch (wmode) {
            case 1, 3 -> 1;
            case 2 -> 2;
            case 4 -> 3;
            default -> 0;
        };
    }

    /** The writing mode of a keyword: 0 horizontal-tb, 1 vertical-rl, 2 vertical-lr, 3 sideways-rl, 4 sideways-lr. */
    public static byte mode(String value) {
        return switch (value == null ? "" : value.trim()) {
            case "vertical-rl", "tb-rl", "tb" -> (byte) 1;
            case "vertical-lr" -> (byte) 2;
            case "sideways-rl" -> (byte) 3;
            case "sideways-lr" -> (byte) 4;
            default -> (byte) 0;
        };
    }

    /** The side permutation of a turn. */
    public static int[] turns(int flow) {
        return StyleViews.turns(flow);
    }

    /** A plain number, or dflt. */
    public static float number(String text, int dflt) {
        return number(text, (float) dflt);
    }

    /** A plain number, or dflt. */
    public static float number(String text, float dflt) {
        if (text == null) return dflt;
        String t = text.trim();
        return CssWords.isNumber(t, true) ? Float.parseFloat(t) : dflt;
    }

    /** Whether text is a run of digits. */
    public static boolean isDigits(String text) {
        return CssWords.digits(text);
    }

    /** Whether text is a plain decimal number. */
    public static boolean isDecimal(String text) {
        return text != null && CssWords.isNumber(text.trim(), true);
    }

    /** The percentage of a length (0 unless it is one). */
    public static float percent(Length l) {
        return l != null && l.unit() == Length.Unit.PCT ? l.value() : 0;
    }

    /** The px of a length (0 unless it is px). */
    public static float fixed(Length l) {
        return l != null && l.unit() == Length.Unit.PX ? l.value() : 0;
    }

    /** The calc part of a padding length, floored at zero when it resolves, or null. */
    public static Calc.Node padFloor(Length l) {
        return l != null && l.unit() == Length.Unit.CALC ? l.calc() : null;
    }

    /** A sizing with the given percentage extras (for a turned block size). */
    public static Sizing pct(Sizing s, float pct, Calc.Node calc) {
        return s == null ? null : new Sizing(s.fit(), s.calc(), s.arg(), s.extra(), pct, calc);
    }

    /** A sizing with percentage extras added to its own (for a turned inline size). */
    public static Sizing pctWide(Sizing s, float pct, Calc.Node calc) {
        return s == null ? null : new Sizing(s.fit(), s.calc(), s.arg(), s.extra(), s.extraPct() + pct,
                calc == null ? s.extraCalc() : s.extraCalc() == null ? calc : Calc.padSum(s.extraCalc(), calc));
    }

    /** Declarations with logical properties mapped to physical ones for a writing mode and direction. */
    public static Map<String, String> physicalDecls(Map<String, String> decls, String writingMode, boolean rtl) {
        int f = flowOf(mode(writingMode));
        String[] phys = {"top", "right", "bottom", "left"};
        String bs = f == 0 ? "top" : f == 1 ? "right" : "left";
        String be = f == 0 ? "bottom" : f == 1 ? "left" : "right";
        String is = f == 0 ? (rtl ? "right" : "left") : rtl ? "bottom" : "top";
        String ie = f == 0 ? (rtl ? "left" : "right") : rtl ? "top" : "bottom";
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : decls.entrySet()) {
            String k = e.getKey();
            String m = k.replace("block-start", bs).replace("block-end", be).replace("inline-start", is)
                    .replace("inline-end", ie);
            if (k.startsWith("inset-")) m = m.substring(6);
            if (k.equals("inline-size") || k.endsWith("-inline-size")) m = k.replace("inline-size", f == 0 ? "width" : "height");
            if (k.equals("block-size") || k.endsWith("-block-size")) m = k.replace("block-size", f == 0 ? "height" : "width");
            if (!List.of(phys).contains(m) || k.equals(m) || k.startsWith("inset-")) out.put(m, e.getValue());
            else out.put(m, e.getValue());
        }
        return out;
    }

    // ------------------------------------------------------------------ cascade

    private static final ThreadLocal<Integer> HELD = ThreadLocal.withInitial(() -> 0);

    /** Holds the ancestor filter across a run of matches. */
    public static void holdAncestors() {
        AncestorFilter.hold();
        HELD.set(HELD.get() + 1);
    }

    /** Releases the hold taken by {@link #holdAncestors}. */
    public static void dropAncestors() {
        HELD.set(HELD.get() - 1);
        AncestorFilter.drop();
    }

    /** Pushes an ancestor onto the held filter. */
    public static void enterAncestor(Selectable el) {
        AncestorFilter.enter(el);
    }

    /** Pops an ancestor from the held filter. */
    public static void leaveAncestor(Selectable el) {
        AncestorFilter.leave(el);
    }

    /** The rules of the sheet that apply to the element (or its pseudo-element), in rule order. */
    public static List<StyleSheet.Rule> match(Selectable el, StyleSheet sheet, Media.State media, String pseudo,
            UnitContext units) {
        if (sheet == null) return List.of();
        AncestorFilter filter = AncestorFilter.begin(el);
        RuleIndex.Pick pick = sheet.pick(el, pseudo);
        try {
            for (int k = 0; k < pick.buckets(); k++) {
                RuleIndex.Bucket b = pick.bucket(k);
                for (int i = 0; i < b.rules.length; i++) {
                    if (filter.rejects(el, b.keys, i * AncestorFilter.ROW)) continue;
                    StyleSheet.Rule r = pick.rule(b.rules[i]);
                    if (r.media() != null && media != null && !r.media().matches(media, units)) continue;
                    boolean hit = pseudo == null ? r.selector().matches(el, filter)
                            : r.selector().matchesPseudo(pseudo, el, filter);
                    if (!hit) continue;
                    if (r.container() != null && !r.container().matches(el, units)) continue;
                    pick.hit(b.rules[i]);
                }
            }
            return pick.matched();
        } finally {
            pick.release();
            AncestorFilter.end(filter);
        }
    }

    /** Matches and cascades an element with the given inline style text. */
    public static Style compute(Selectable el, Style parent, StyleSheet sheet, String inline, Media.State media) {
        return compute(el, parent, sheet, inline, media, null, null, UnitContext.NONE, null);
    }

    /**
     * The cascade entry.
     *
     * @param el the element
     * @param parent its parent's style (the originating element's for a pseudo-element)
     * @param sheet the sheet in effect
     * @param inline the style attribute text, or null
     * @param media the media state
     * @param pseudo the pseudo-element, or null
     * @param matched the rules matched already, or null to match now
     * @param units the unit bases
     * @param animated animated values laid over the cascade, or null
     * @return the computed style
     */
    public static Style compute(Selectable el, Style parent, StyleSheet sheet, String inline, Media.State media,
            String pseudo, List<StyleSheet.Rule> matched, UnitContext units, Map<String, String> animated) {
        if (matched == null) matched = match(el, sheet, media, pseudo, units);
        InlineStyle is = inline == null || inline.isEmpty() || pseudo != null ? null : el.inlineStyle(inline);
        List<String> hints = pseudo == null ? Cascade.hintPairs(el) : List.of();
        Map<String, String> declared = Cascade.cascade(matched, sheet, hints, is, animated, el);
        Map<String, String> customs = new HashMap<>(parent == null ? Map.of() : parent.customProperties());
        for (Map.Entry<String, String> e : declared.entrySet()) if (PropMap.custom(e.getKey())) customs.put(e.getKey(), e.getValue());
        Map<String, String> env = media == null ? Map.of() : media.env();
        PropMap props = new PropMap();
        for (Map.Entry<String, String> e : declared.entrySet()) {
            String v = TreeCounting.resolve(e.getValue(), el);
            if (Vars.hasRef(v.toLowerCase(Locale.ROOT))) {
                String r = Vars.resolve(v, customs, env, 0);
                if (r == null) v = PropMap.custom(e.getKey()) ? null : "unset";
                else if (!PropMap.custom(e.getKey())) {
                    Map<String, String> one = new LinkedHashMap<>();
                    Property p = Properties.get(e.getKey());
                    if (p != null && p.shorthand()) {
                        try {
                            Shorthands.expand(e.getKey(), r, one);
                            props.putAll(one);
                            continue;
                        } catch (RuntimeException bad) {
                            v = "unset";
                        }
                    } else {
                        String valid = Properties.validate(e.getKey(), r);
                        v = valid == null ? "unset" : valid;
                    }
                } else v = r;
            }
            if (v != null) props.put(e.getKey(), v);
        }
        // Inherited properties the element does not declare carry the parent's computed values,
        // so readers of props see them as the cascade would.
        inherit(props, parent);
        boolean root = el.parentSelectable() == null || el.state("root");
        float rootSize = parent == null ? DEFAULT_FONT_SIZE : parent.rootFontSize;
        StyleSheet outer = FontSizing.SHEET.get();
        FontSizing.SHEET.set(sheet);
        Style s;
        try {
            s = new Style(props, parent, rootSize, pseudo == null && isFrame(el) ? 1 : 0,
                    media != null && Media.PRINT.equals(media.displayMode()),
                    root && pseudo == null, isWidget(el), sheet == null ? Parsed.OFF : sheet.parsed(), units);
        } finally {
            if (outer == null) FontSizing.SHEET.remove(); else FontSizing.SHEET.set(outer);
        }
        String lang = el.attr("xml:lang") != null ? el.attr("xml:lang") : el.attr("lang");
        if (lang != null || parent == null) {
            s.lang = lang != null ? lang : el.fallbackLanguage();
            s.fontFeatures = StyleText.features(s, s.letterSpacing != 0, !s.synthStyle);
        }
        s.declared = declared.keySet();
        for (String v : declared.values()) {
            if (StyleSheet.containerUnits(v)) {
                s.cqBases = ContainerQuery.unitBases(el);
                break;
            }
        }
        s.body = "body".equals(el.tag()) && pseudo == null;
        s.regSheet = sheet;
        if (media != null && parent == null) s.schemeDark |= !media.light() && s.get("color-scheme").contains("dark");
        return s;
    }

    private static boolean isWidget(Selectable el) {
        String t = el.tag();
        return t != null && (t.equals("input") || t.equals("button") || t.equals("select") || t.equals("textarea")
                || t.equals("meter") || t.equals("progress"));
    }
}
