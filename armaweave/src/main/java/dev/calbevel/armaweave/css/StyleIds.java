/*
 * Caches, as static final ints, the Slots index of each property name the resolver reads, so code
 * that runs per element can index slot arrays without a hash lookup. Every value is computed when
 * this class initializes, which forces Slots to initialize first. A name Slots does not track,
 * such as a shorthand, yields -1.
 */
package dev.calbevel.armaweave.css;

/**
 * Slot ids of the properties the resolver reads, looked up once from
 * {@link Slots} (-1 for a name without a slot).
 */
final class StyleIds {

    private StyleIds() {}

    /**
     * These are set by a method call, so they are not compile-time constants: other classes read
     * them at run time rather than inlining them. Class initialization by the JVM also publishes
     * them safely to every thread.
     */
    static final int I_ACCENT_COLOR = Slots.id("accent-color");
    /**
     * Ids follow Slots' sort by name, not this declaration order. align-content sorts before
     * align-items, so I_ALIGN_CONTENT is the smaller of the two whenever both are tracked.
     */
    static final int I_ALIGN_CONTENT = Slots.id("align-content");
    static final int I_ALIGN_ITEMS = Slots.id("align-items");
    static final int I_ALIGN_SELF = Slots.id("align-self");
    /**
     * Neighbouring lines need not hold neighbouring ids: appearance, background-color and other
     * names sort between align-self and justify-items, so these constants cannot be walked as a
     * contiguous range.
     */
    static final int I_JUSTIFY_ITEMS = Slots.id("justify-items");
    static final int I_JUSTIFY_SELF = Slots.id("justify-self");
    static final int I_APPEARANCE = Slots.id("appearance");
    static final int I_ASPECT_RATIO = Slots.id("aspect-ratio");
    static final int I_BACKDROP_FILTER = Slots.id("backdrop-filter");
    static final int I_BACKGROUND_COLOR = Slots.id("background-color");
    static final int I_BOX_SIZING = Slots.id("box-sizing");
    static final int I_CARET_COLOR = Slots.id("caret-color");
    /**
     * Names starting with -webkit- sort ahead of every name starting with a lowercase letter,
     * because '-' precedes 'a' in String.compareTo. This id is therefore lower than I_ACCENT_COLOR
     * when both are tracked.
     */
    static final int I_TEXT_FILL = Slots.id("-webkit-text-fill-color");
    static final int I_CLEAR = Slots.id("clear");
    static final int I_CLIP = Slots.id("clip");
    static final int I_CLIP_PATH = Slots.id("clip-path");
    static final int I_COLOR = Slots.id("color");
    /**
     * Each string must match the Slots key exactly, because lookup is a case-sensitive HashMap
     * get. A misspelling silently gives -1 instead of failing at startup.
     */
    static final int I_COLUMN_GAP = Slots.id("column-gap");
    static final int I_COLUMN_COUNT = Slots.id("column-count");
    static final int I_COLUMN_WIDTH = Slots.id("column-width");
    static final int I_COLUMN_FILL = Slots.id("column-fill");
    static final int I_COLUMN_HEIGHT = Slots.id("column-height");
    static final int I_COLUMN_WRAP = Slots.id("column-wrap");
    /**
     * A -1 from any of these lookups passes through unchanged, and indexing a Slots array with it
     * throws ArrayIndexOutOfBoundsException. Code that may meet an untracked name has to test for
     * -1 first.
     */
    static final int I_BLOCK_STEP_SIZE = Slots.id("block-step-size");
    static final int I_BLOCK_STEP_INSERT = Slots.id("block-step-insert");
    static final int I_BLOCK_STEP_ALIGN = Slots.id("block-step-align");
    static final int I_BLOCK_STEP_ROUND = Slots.id("block-step-round");
    static final int I_COLUMN_SPAN = Slots.id("column-span");
    /**
     * Several constant names here differ from their property strings; only the string argument
     * decides the slot.
     */
    static final int I_RULE_WIDTH = Slots.id("column-rule-width");
    static final int I_RULE_STYLE = Slots.id("column-rule-style");
    static final int I_RULE_COLOR = Slots.id("column-rule-color");
    static final int I_ORPHANS = Slots.id("orphans");
    static final int I_WIDOWS = Slots.id("widows");
    static final int I_CONTAINER_NAME = Slots.id("container-name");
    static final int I_CONTAINER_TYPE = Slots.id("container-type");
    /**
     * contain is a prefix of container-name and sorts before it, because a shorter prefix compares
     * lower. The two still get distinct ids because lookup uses the whole string.
     */
    static final int I_CONTAIN = Slots.id("contain");
    static final int I_GRID_TEMPLATE_COLUMNS = Slots.id("grid-template-columns");
    static final int I_GRID_TEMPLATE_ROWS = Slots.id("grid-template-rows");
    static final int I_DIRECTION = Slots.id("direction");
    static final int I_WRITING_MODE = Slots.id("writing-mode");
    static final int I_TEXT_ORIENTATION = Slots.id("text-orientation");
    static final int I_TEXT_COMBINE = Slots.id("text-combine-upright");
    /**
     * Adding or removing any long-hand in Properties renumbers every slot that sorts after it.
     * These values should therefore not be stored or compared across builds that have a different
     * property set.
     */
    static final int I_DISPLAY = Slots.id("display");
    static final int I_RUBY_ALIGN = Slots.id("ruby-align");
    static final int I_RUBY_POSITION = Slots.id("ruby-position");
    static final int I_FILTER = Slots.id("filter");
    static final int I_FLEX_BASIS = Slots.id("flex-basis");
    static final int I_FLEX_DIRECTION = Slots.id("flex-direction");
    static final int I_FLEX_GROW = Slots.id("flex-grow");
    static final int I_FLEX_SHRINK = Slots.id("flex-shrink");
    static final int I_FLEX_WRAP = Slots.id("flex-wrap");
    static final int I_FLOAT = Slots.id("float");
    static final int I_FONT_FAMILY = Slots.id("font-family");
    static final int I_FONT_STYLE = Slots.id("font-style");
    static final int I_FONT_SYNTHESIS_SMALL_CAPS = Slots.id("font-synthesis-small-caps");
    static final int I_FONT_SYNTHESIS_POSITION = Slots.id("font-synthesis-position");
    static final int I_FONT_PALETTE = Slots.id("font-palette");
    static final int I_FONT_VARIATION_SETTINGS = Slots.id("font-variation-settings");
    static final int I_FONT_VARIANT_ALTERNATES = Slots.id("font-variant-alternates");
    static final int I_FONT_SIZE_ADJUST = Slots.id("font-size-adjust");
    static final int I_FONT_STRETCH = Slots.id("font-stretch");
    static final int I_FONT_LANGUAGE_OVERRIDE = Slots.id("font-language-override");
    static final int I_FONT_OPTICAL_SIZING = Slots.id("font-optical-sizing");
    static final int I_FONT_FEATURE_SETTINGS = Slots.id("font-feature-settings");
    static final int I_FONT_KERNING = Slots.id("font-kerning");
    static final int I_FONT_VARIANT_LIGATURES = Slots.id("font-variant-ligatures");
    static final int I_FONT_VARIANT_CAPS = Slots.id("font-variant-caps");
    static final int I_FONT_VARIANT_NUMERIC = Slots.id("font-variant-numeric");
    static final int I_FONT_VARIANT_POSITION = Slots.id("font-variant-position");
    static final int I_FONT_VARIANT_EMOJI = Slots.id("font-variant-emoji");
    static final int I_FONT_VARIANT_EAST_ASIAN = Slots.id("font-variant-east-asian");
    static final int I_FONT_SYNTHESIS_STYLE = Slots.id("font-synthesis-style");
    static final int I_FONT_SYNTHESIS_WEIGHT = Slots.id("font-synthesis-weight");
    /**
     * font-weight sorts after every font-synthesis-* and font-variant-* name, since 'w' follows
     * both 's' and 'v'. It is therefore the largest of the font ids declared here.
     */
    static final int I_FONT_WEIGHT = Slots.id("font-weight");
    static final int I_HEIGHT = Slots.id("height");
    static final int I_HYPHENS = Slots.id("hyphens");
    static final int I_AUTOSPACE = Slots.id("text-autospace");
    static final int I_HANG_PUNCT = Slots.id("hanging-punctuation");
    static final int I_HYPHENATE_CHAR = Slots.id("hyphenate-character");
    static final int I_HYPHENATE_LIMIT = Slots.id("hyphenate-limit-chars");
    static final int I_ISOLATION = Slots.id("isolation");
    static final int I_JUSTIFY_CONTENT = Slots.id("justify-content");
    static final int I_LETTER_SPACING = Slots.id("letter-spacing");
    static final int I_LINE_BREAK = Slots.id("line-break");
    /**
     * Declared between line-break and line-clamp, but by name it sorts among the o properties, so
     * its id lies far from theirs.
     */
    static final int I_OVERFLOW_CLIP_MARGIN = Slots.id("overflow-clip-margin");
    static final int I_LINE_CLAMP = Slots.id("line-clamp");
    static final int I_BLOCK_ELLIPSIS = Slots.id("block-ellipsis");
    static final int I_MAX_LINES = Slots.id("max-lines");
    static final int I_CONTINUE = Slots.id("continue");
    static final int I_LINE_HEIGHT = Slots.id("line-height");
    static final int I_MASK_IMAGE = Slots.id("mask-image");
    static final int I_MAX_HEIGHT = Slots.id("max-height");
    static final int I_MAX_WIDTH = Slots.id("max-width");
    static final int I_MIN_HEIGHT = Slots.id("min-height");
    static final int I_MIN_WIDTH = Slots.id("min-width");
    static final int I_MIX_BLEND_MODE = Slots.id("mix-blend-mode");
    static final int I_OPACITY = Slots.id("opacity");
    static final int I_ORDER = Slots.id("order");
    static final int I_OUTLINE_COLOR = Slots.id("outline-color");
    static final int I_OUTLINE_OFFSET = Slots.id("outline-offset");
    static final int I_OUTLINE_STYLE = Slots.id("outline-style");
    static final int I_OUTLINE_WIDTH = Slots.id("outline-width");
    static final int I_OVERFLOW_WRAP = Slots.id("overflow-wrap");
    static final int I_OVERFLOW_X = Slots.id("overflow-x");
    static final int I_OVERFLOW_Y = Slots.id("overflow-y");
    static final int I_POINTER_EVENTS = Slots.id("pointer-events");
    static final int I_POSITION = Slots.id("position");
    static final int I_RESIZE = Slots.id("resize");
    static final int I_OBJECT_FIT = Slots.id("object-fit");
    static final int I_OBJECT_VIEW_BOX = Slots.id("object-view-box");
    static final int I_ROTATE = Slots.id("rotate");
    static final int I_OFFSET_PATH = Slots.id("offset-path");
    static final int I_ROW_GAP = Slots.id("row-gap");
    static final int I_SCALE = Slots.id("scale");
    static final int I_SCROLLBAR_COLOR = Slots.id("scrollbar-color");
    static final int I_SCROLLBAR_GUTTER = Slots.id("scrollbar-gutter");
    static final int I_SCROLLBAR_WIDTH = Slots.id("scrollbar-width");
    static final int I_SCROLL_BEHAVIOR = Slots.id("scroll-behavior");
    static final int I_TAB_SIZE = Slots.id("tab-size");
    static final int I_TEXT_ALIGN = Slots.id("text-align");
    static final int I_TEXT_ALIGN_LAST = Slots.id("text-align-last");
    static final int I_TEXT_JUSTIFY = Slots.id("text-justify");
    static final int I_TEXT_FIT = Slots.id("text-fit");
    static final int I_SPACING_TRIM = Slots.id("text-spacing-trim");
    static final int I_TEXT_DECORATION_COLOR = Slots.id("text-decoration-color");
    static final int I_TEXT_DECORATION_LINE = Slots.id("text-decoration-line");
    static final int I_TEXT_DECORATION_STYLE = Slots.id("text-decoration-style");
    static final int I_TEXT_DECORATION_THICKNESS = Slots.id("text-decoration-thickness");
    static final int I_TEXT_INDENT = Slots.id("text-indent");
    static final int I_TEXT_OVERFLOW = Slots.id("text-overflow");
    static final int I_TEXT_SHADOW = Slots.id("text-shadow");
    static final int I_TEXT_TRANSFORM = Slots.id("text-transform");
    static final int I_TEXT_DECORATION_SKIP_SPACES = Slots.id("text-decoration-skip-spaces");
    static final int I_TEXT_DECORATION_INSET = Slots.id("text-decoration-inset");
    static final int I_TEXT_UNDERLINE_OFFSET = Slots.id("text-underline-offset");
    static final int I_TEXT_UNDERLINE_POSITION = Slots.id("text-underline-position");
    static final int I_TEXT_WRAP_MODE = Slots.id("text-wrap-mode");
    static final int I_TEXT_WRAP_STYLE = Slots.id("text-wrap-style");
    /**
     * Within this class, fields initialize in textual order, but each line depends only on Slots,
     * so reordering these declarations changes no value.
     */
    static final int I_TRANSFORM = Slots.id("transform");
    static final int I_BACKFACE_VISIBILITY = Slots.id("backface-visibility");
    static final int I_TRANSFORM_STYLE = Slots.id("transform-style");
    static final int I_TRANSITION_DURATION = Slots.id("transition-duration");
    static final int I_TRANSITION_PROPERTY = Slots.id("transition-property");
    static final int I_TRANSLATE = Slots.id("translate");
    static final int I_UNICODE_BIDI = Slots.id("unicode-bidi");
    static final int I_USER_SELECT = Slots.id("user-select");
    static final int I_BASELINE_SHIFT = Slots.id("baseline-shift");
    static final int I_VERTICAL_ALIGN = Slots.id("vertical-align");
    static final int I_VISIBILITY = Slots.id("visibility");
    static final int I_WHITE_SPACE_COLLAPSE = Slots.id("white-space-collapse");
    static final int I_WIDTH = Slots.id("width");
    static final int I_WORD_BREAK = Slots.id("word-break");
    static final int I_WORD_SPACING = Slots.id("word-spacing");
    static final int I_WORD_WRAP = Slots.id("word-wrap");
    static final int I_Z_INDEX = Slots.id("z-index");
    static final int I__WEBKIT_BOX_ORIENT = Slots.id("-webkit-box-orient");
    static final int I__WEBKIT_LINE_CLAMP = Slots.id("-webkit-line-clamp");
    /**
     * The -webkit-box-* names sort ahead of -webkit-line-clamp and -webkit-text-*, since 'b'
     * precedes 'l' and 't'. This gives them the lowest ids among the -webkit- constants declared
     * here.
     */
    static final int I_BOX_DIRECTION = Slots.id("-webkit-box-direction");
    static final int I_BOX_PACK = Slots.id("-webkit-box-pack");
    static final int I_BOX_ALIGN = Slots.id("-webkit-box-align");
    static final int I_BOX_FLEX = Slots.id("-webkit-box-flex");
    static final int I_BOX_ORDINAL = Slots.id("-webkit-box-ordinal-group");
    static final int I_STROKE_WIDTH = Slots.id("-webkit-text-stroke-width");
    static final int I_STROKE_COLOR = Slots.id("-webkit-text-stroke-color");
    /**
     * Passing any of these ids to Slots.damage or Slots.initial returns that property's Damage
     * ordinal or initial value. The damage ordinal is REBUILD's when Properties lists no damage
     * for the name.
     */
    static final int I_PAINT_ORDER = Slots.id("paint-order");
}
