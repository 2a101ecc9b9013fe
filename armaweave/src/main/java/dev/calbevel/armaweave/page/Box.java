/*
 * Holds one node of the layout tree together with the mutable state that layout and painting store
 * on it: geometry, fragments, caches and dirty flags. Each box is bound at construction to an
 * Instance, and its classes, attrs and values maps are that instance's own maps; the style is
 * mirrored onto the instance only while this box is the instance's current box. Tag and attribute
 * predicates classify the element (image, control, focusable, disclosure) for the cascade and the
 * painters. Padding, border and inset helpers resolve lengths against a percentage base held on
 * the box. Paint dirtiness spreads down through the kids and up through the parents.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Radii;
import dev.calbevel.armaweave.css.Selectable;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.TextRules;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.Snap;
import dev.calbevel.armaweave.dom.Editing;
import dev.calbevel.armaweave.html.DocumentMode;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;
import dev.calbevel.armaweave.image.ImageDecoders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * One node in the layout tree: an element (or anonymous) box with its {@link Style}, children, and
 * — after layout — its position and size. The layout engine mutates these fields in place as it passes over the tree.
 */
public final class Box {

	/**
	 * Fixed at construction; the constructor derives the anonymous-box flags from it together with
	 * the tag.
	 */
	public final Kind kind;
	public final Element source;      // the DOM element for Kind.ELEMENT; null for text/anonymous
	boolean flowAbs;
	float absShift;
	public Box parent;
	Box contentsParent;
	Box staticPrev;
	Box liftedFrom;
	public boolean clampedOut;
	public boolean rubyBase;
	boolean rubyTrail;
	public List<Float> rowTops;
	public List<float[]> trimCuts;
	public boolean emphasisRuby;
	Box rubyOrigin;
	Box rubyOf;
	boolean rubySplit;
	InlineItems.RubyCut rubyCut;
	LinePairs.Copy firstCopy;
	LinePairs.Copy endCopy;
	public float overhangL;
	float overhangR;

     /**
      * An axis-aligned rectangle; maxX and maxY are its far edges, so x=10 and w=5 give maxX 15.
      */
     public record Bounds(float x, float y, float w, float h) {
		public float maxX() { return x + w; }
		public float maxY() { return y + h; }
    }

    /**
     * A slice of an inline box's decoration spanning x0..x1 and y0..y1; first and last say whether
     * the slice holds the box's start or end, which decides whether cloned padding and border are
     * added at those edges.
     */
    public record Decor(Box box, float x0, float x1, float y0, float y1, boolean first, boolean last, Style own) {

    	/**
    	 * The seven-argument form leaves own null.
    	 */
    	public Decor(Box box, float x0, float x1, float y0, float y1, boolean first, boolean last) {
    		this(box, x0, x1, y0, y1, first, last, null);
    	}

    	/**
    	 * Grows the slice to its border rectangle by adding padding and border width, and returns
    	 * corner coordinates {left, top, right, bottom}, not a width and height. Percentage
    	 * padding resolves against blk's content size, and a padding that does not resolve counts
    	 * as 0.
    	 */
    	public float[] borderRect(Box blk) {
    		Style s = box.style;
    		int flow = blk.style.phys().flow;
    		boolean clone = s.get("box-decoration-break").equals("clone");
    		// In a turned flow, Style.turns maps the sides. Sides other than t[3] and t[1] always
    		// grow. t[3] grows only on a non-first slice and t[1] only on a non-last slice, and
    		// each only when decoration is cloned. Percentages here resolve against blk's content
    		// height.
    		if (flow != 0) {
    			float ch = blk.h - blk.insetY();
    			int[] t = Style.turns(flow);
    			float[] r = {x0, y0, x1, y1};
    			for (int side = 0; side < 4; side++) {
    				// ends is true for the t[3] side of a non-first slice or the t[1] side of a
    				// non-last slice.
    				boolean ends = side == t[3] ? !first : side == t[1] && !last;
    				if (side != t[3] && side != t[1] || clone && ends) {
    					float grow = s.padding[side].resolveOr(ch, 0f) + s.borderWidth[side];
    					// Side 0 is top and lowers r[1]; 1 right raises r[2]; 2 bottom raises
    					// r[3]; 3 left lowers r[0].
    					if (side == 0) r[1] -= grow;
    					else if (side == 1) r[2] += grow;
    					else if (side == 2) r[3] += grow;
    					else r[0] -= grow;
    				}
    			}
    			return r;
    		}
    		// Horizontal flow: top and bottom always grow. Example: y0=20, padding-top 4 and
    		// border-top 1 give a top of 15. Left grows only on a non-first cloned slice and right
    		// only on a non-last cloned slice.
    		float cw = blk.w - blk.insetX();
    		float left = x0, right = x1;
    		if (clone && !first) left -= s.padding[3].resolveOr(cw, 0f) + s.borderWidth[3];
    		if (clone && !last) right += s.padding[1].resolveOr(cw, 0f) + s.borderWidth[1];
    		return new float[]{left, y0 - s.padding[0].resolveOr(cw, 0f) - s.borderWidth[0],
    			right, y1 + s.padding[2].resolveOr(cw, 0f) + s.borderWidth[2]};
    	}
    }

    /**
     * One painted piece of a line: a text run, or an atom box, placed at x,y with size w,h. The
     * shorter constructors fill rtl and combined with false and spBox with null.
     */
    public record Frag(String text, Style style, Box atom, Box owner, Box live,
                       float x, float y, float w, float h, boolean rtl, boolean combined, Box spBox) {
    	public Frag(String text, Style style, Box atom, Box owner, Box live,
				float x, float y, float w, float h, boolean rtl, boolean combined) {
    		this(text, style, atom, owner, live, x, y, w, h, rtl, combined, null);
    	}

        public Frag(String text, Style style, Box atom, Box owner, Box live, float x, float y, float w, float h) {
            this(text, style, atom, owner, live, x, y, w, h, false, false);
        }

        public Frag(String text, Style style, Box atom, Box owner, Box live, float x, float y, float w, float h, boolean rtl) {
            this(text, style, atom, owner, live, x, y, w, h, rtl, false);
        }

        /**
         * Copies every component, spBox included, and swaps only the style.
         */
        public Frag withStyle(Style style) {
            return new Frag(text, style, atom, owner, live, x, y, w, h, rtl, combined, spBox);
        }
    }

    /** The node kind this box represents. */
    public enum Kind {
        ELEMENT,
        TEXT,
        ANONYMOUS
    }

    /**
     * Null for text and anonymous boxes because they have no source; otherwise true means the
     * first strong character is right-to-left.
     */
    public Boolean firstStrongRtl() {
        return source == null ? null : firstStrong(source);
    }

    // The direction of the first strong character in tree order, skipping bdi, script, style, textarea and
    // elements with their own dir; null when there is none.
    private static Boolean firstStrong(Element e) {
        for (Node n : e.children()) {
            if (n instanceof Text t) {
                String s = t.text();
                // Steps by code point so a surrogate pair is read as one character. Weak and
                // neutral characters are skipped; in "123 abc" the digits are passed over and 'a'
                // returns false.
                for (int i = 0; i < s.length(); ) {
                    int cp = s.codePointAt(i);
                    i += Character.charCount(cp);
                    byte d = Character.getDirectionality(cp);
                    if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) return false;
                    if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) return true;
                }
            } else if (n instanceof Element c) {
                String tag = c.tag();
                // Skipped elements are not searched at all. A child with no strong character
                // yields null, so the scan goes on with its next sibling.
                if (!tag.equals("bdi") && !tag.equals("script") && !tag.equals("style") && !tag.equals("textarea")
                    && c.attr("dir") == null) {
                    Boolean r = firstStrong(c);
                    if (r != null) return r;
                }
            }
        }
        return null;
    }

    /**
     * True only for an absolutely positioned, non-fixed element box that is not flowAbs, when no
     * ancestor's style is positioned or transformed. Ancestors without a style are passed over.
     */
    public boolean icbAbs() {
        if (flowAbs || kind != Kind.ELEMENT || style == null || !style.absolute || style.fixed) return false;
        for (Box p = parent; p != null; p = p.parent)
            if (p.style != null && (p.style.positioned || p.style.transformed)) return false;
        return true;
    }

    /** Its tag name (e.g. {@code "p"}), or a marker such as {@code "#anon-pair"} for an anonymous box. */
    public final String tag;

    /** Facts about the box's kind and tag, fixed at construction. */
    final boolean anonAtom;
    /**
     * Set once in the constructor from kind and tag; see there.
     */
    final boolean anonPair, anonTable, kindPassThrough;

    /** Stable path identity under its parent element. */
    public final String key;

    /** Child boxes, in document order. */
    public final List<Box> kids = new ArrayList<>();

    public List<Box> svgKids;
    List<Box> hiddenSvg;
    boolean stylesDropped;
    boolean builtShown;

    public List<Box> hiddenKids;
    boolean showsAlt;

    Style foBase;

    Style foMade;
    String foKey;

    boolean embedCanvas;

    float[] foView;
    InlineSvg.Cached svgCache;

    Page.Source documentSource;
    /** The source this box's image paths are resolved through; null uses them as written. */
    Page.Source from;

    /**
     * Cache for imageSrc: the raw attribute string last read and the name it resolved to.
     */
    private String srcRead;
    private String srcName;

    /** The resolved style for this box. */
    public Style style;

    /** Per-pass memo record, held as an opaque handle. */
    Object rec;

    /** The text of a text box, with white space collapsed under its style. */
    public String text;

    /**
     * Set by setCollapsed alongside text.
     */
    boolean breakOpens;

    /** Whether this box is generated content rather than a box of the DOM. */
    public boolean generated;

    boolean detailsSlot;

    public boolean splitOut;

    Box splitIn;

    boolean shiftOnly;

    Box pieceHead;

	List<Box> pieces;

	List<Box> splitBlocks;


    /**
     * Replaces text with the raw string collapsed under s; lang is handed to the collapse step,
     * which decides whether it needs it.
     */
    void setCollapsed(String raw, Style s, Supplier<String> lang) {
        text = s.collapseSpaces(raw, lang);
        // Whether the raw text opens with a break the style collapses.
        breakOpens = s.collapsesBreaks() && TextRules.opensWithBreak(raw);
    }

    /** The height of the block's laid-out contents. */
    float flowContentHeight = Float.NaN;

    /**
     * Either given to the constructor for reuse or made fresh there; classes, attrs and values are
     * this instance's maps, so writes through the box change the instance.
     */
    final Instance inst;

    public final Set<String> classes;

    /** Author attributes of the source element. */
    public final Map<String, String> attrs;

    public final Map<String, Object> values;

    ListLooks.Sources listSources;
    ListLooks.Model listModel;

    Box backdropBox;

    public Box scrollGroup;

    public Set<Box> vtSkip;

    ViewTransitionBoxes.Image vtImage;

    public List<Box> scrollButtons;

    public boolean groupBefore;

    /**
     * Border-box position and size; radii() and the default case of refBox read w and h as the
     * border box.
     */
    public float x, y, w, h;

    public float scrollX, scrollY;

    public float contentWidth, contentHeight;

    /** Sets the style, and mirrors it onto the instance when this box is the instance's current box. */
    void setStyle(Style s) {
        style = s;
        if (inst.box == this) {
            inst.style = s;
            if (s != null) ViewportOverflow.styled(this, s);
        }
    }

    /**
     * The instance's style when this box is the instance's current box and that style is set; otherwise this box's
     * own style.
     */
    Style computed() {
        // Prefers the instance's style, so after layoutStyle has set a different style on the
        // current box, computed() still returns the mirrored one.
        return inst.box == this && inst.style != null ? inst.style : style;
    }

    /** Sets the style without touching the instance. */
    void layoutStyle(Style s) {
        // Leaves inst.style as it was, so computed() may differ from style afterwards.
        style = s;
    }

    // Styling surface. ------------------------------------------------------------------------------------------------

    Instance inst() {return inst;}

    /** This box's live behavioral-state view — the cascade reads {@code focus}/{@code hover}/{@code checked}/{@code disabled} through it. */
    public Selectable selectable() {return inst;}

    /** The live value of behavioral state {@code dim}. */
    public boolean state(String dim) {return inst.state(dim);}

    /** Whether the source element is in quirks mode. */
    public boolean quirksMode() {
        return source != null && source.quirks();
    }

    /** The classes, copied once and kept on the instance. */
    Set<String> frozenClasses() {
        // Copied on first call and kept on the instance, so later changes to classes are not seen
        // by this method; Set.copyOf gives an unmodifiable set.
        Set<String> f = inst.classesFrozen;
        if (f == null) inst.classesFrozen = f = Set.copyOf(classes);
        return f;
    }

    /** The corner radii, resolved against the border box ({@link #w} x {@link #h}). */
    public float[] radii() {
        // w and h must already be laid out, since the lengths resolve against them.
        return Radii.resolve(style.radLenX, style.radLenY, w, h);
    }

    /** The corner radii resolved per axis, taking the corner shapes into account. */
    public float[] radiiXY() {
        // Also passes the corner shapes, so the result depends on style.cornerS as well as on w
        // and h.
        return Radii.resolveXY(style.radLenX, style.radLenY, w, h, style.cornerS);
    }

    /** The style's corner shapes. */
    public float[] cornerShapes() {
        return style.cornerS;
    }

    /** The largest resolved corner radius. */
    public float radius() {return Radii.max(radii());}

    float viewW = Float.NaN, viewH = Float.NaN;

    public float scrollAsked, scrollOrigin;

    public float askedX = Float.NaN, askedOrigin = Float.NaN;

    public float scrollMin;

    public Snap snap;

    /** The box's painted fragments. */
    public List<Frag> frags = List.of();

    Map<Frag, Elided> elided;

    float[] colFrags, colRules;

    float alignDy;

    float holeAt, holeH;

    OutOfFlowLayout.AnchorCtx anchorCtx;

    float[] fragTall;

    int fragAt;

    float[] spin;

    List<GapRules.Seg> rowRules;

    float[] repeats;

    float[] colRows;

    boolean pastClip;

    record Elided(int units, float top, float bottom) {}

    float nestR0 = Float.NaN;

    List<Box> slicePieces;

    float sliceTall;

    Box spanFrom;

    int cutKey;

    /** A flex container's items, grouped by line. */
    List<List<Box>> flexLines;

    float[] flexLineAt;

    List<GapRules.Seg> gapTall;

    boolean lanesCol;
    float lanesGap;

    int laneFirst, laneLast;

    float areaS = Float.NaN, areaE = Float.NaN;

    float laneSpace;

    float[] gapTops, gapEnds, gapCuts;

    float[] gapHeads;

    float[] spots;
    Box[] spotCells;

    boolean unpainted;

    float srcDensity = 1f;

    boolean markerPicture, srcPicked;

    float capTop, capBottom;

    boolean wrapperDefH;

    float[] cb;

    CollapsedBorders collapsed;

    String hitText;

    List<Frag> hitTextFrags;

    /** Offset of the last baseline; NaN until set. */
    public float lastBase = Float.NaN;

    /** Offset of the first baseline; NaN until set. */
    public float firstBase = Float.NaN;

    float ownFirst = Float.NaN;

    float ownLast = Float.NaN;

    float ownBlock = Float.NaN;

    float ownAlpha;

    byte ownFlow = -1;

    /** The children in paint order, when set; otherwise painting uses {@link #kids}. */
    public List<Box> ordered;

    ItemMemo memo;

    KidStep.Key stepKey;

    ItemMemo showing;

    /**
     * markPaint sets needsPaint through the whole subtree and childNeedsPaint on every ancestor;
     * markPaintOwn sets only childNeedsPaint on this box and its ancestors.
     */
    boolean needsLayout, childNeedsLayout, needsPaint, childNeedsPaint, leftOut;

    int laid;

    Extents extents;

    /**
     * The ordered list replaces kids only when set; null falls back to document order.
     */
    public List<Box> paintKids() {
        return ordered != null ? ordered : kids;
    }

    /**
     * The recursion runs as deep as the subtree is tall.
     */
    void markPaint() {
        markPaintInside(this);
        markPaintAbove();
    }

    private static void markPaintInside(Box b) {
        b.needsPaint = true;
        for (Box k : b.kids) markPaintInside(k);
    }

    /**
     * Leaves descendants' needsPaint untouched.
     */
    void markPaintOwn() { childNeedsPaint = true; markPaintAbove(); }

    /**
     * False at once when the style exists and Recorder does not keep it inside. A null style goes
     * on to the ancestor scan, which is true if this box or any ancestor is leftOut.
     */
    boolean outOfRecord() {
        if (style != null && !Recorder.keepsInside(style)) return false;
        for (Box b = this; b != null; b = b.parent) if (b.leftOut) return true;
        return false;
    }

    /**
     * Walks every ancestor up to the root without stopping early.
     */
    private void markPaintAbove() {
        for (Box p = parent; p != null; p = p.parent) p.childNeedsPaint = true;
    }

    int indexed = -1;
    Box[] indexedKids;

    List<String> imageReads;
    Margins escTop = Margins.NONE, escBottom = Margins.NONE;

    boolean through;

    float throughTail;

    Box lonelyMarker;

    boolean adjFloat;
    float inH = Float.NaN;
    float inCH = Float.NaN;

    int floatsBefore;

    Boundaries.Solo solo;

    float staticX, staticY;

    boolean staticEnd, staticEndY;

    float[] staticRoom;

    Box holder;

    boolean absPlaced;

    List<Box> lineAbs;

    boolean wrapStart;

    Grid.Lines gridLines;

    boolean[] goneCols, goneRows;

    float[] lineAt, lineSize;

    float givenH = Float.NaN;

    boolean pctAuto;

    float strutCross = Float.NaN;

    float flexMain = Float.NaN, flexBase = Float.NaN, flexedBase = Float.NaN;

    boolean pctCyclic;

    Grid.Inherit subCols, subRows;

    boolean negZ, hasFloats;

    boolean inlineLayer;

    List<Decor> decors;

    float maxWidth, minWidth;

    int maxEpoch, minEpoch;

    Layout widthsBy;

    Style widthsStyle;
    short widthsKept;

    OrthoMeasures ortho;

    GridPlacement.Kept placement;

    /**
     * Memo for isControl; null means not yet computed.
     */
    private Boolean control;

    String replacedSrc;

    public boolean outerLetter;

    public boolean showsCount;

    Style markerScope;

    boolean ranIn;

    /**
     * Gives the box a fresh instance.
     */
    public Box(Kind kind, String tag, String key, Element source) { this(kind, tag, key, source, null); }

    /**
     * Example: ANONYMOUS with "#anon-table" sets anonTable and anonAtom, and kindPassThrough is
     * true because only "#anon-pair" anonymous boxes are excluded. Text boxes are always
     * pass-through.
     */
    Box(Kind kind, String tag, String key, Element source, Instance reuse) {
        this.kind = kind;
        this.tag = tag;
        anonPair = kind == Kind.ANONYMOUS && "#anon-pair".equals(tag);
        anonTable = kind == Kind.ANONYMOUS && "#anon-table".equals(tag);
        kindPassThrough = kind == Kind.TEXT || kind == Kind.ANONYMOUS && !anonPair;
        anonAtom = anonPair || anonTable || kind == Kind.ANONYMOUS && "#anon-ruby".equals(tag);
        this.key = key;
        this.source = source;
        // Without a given instance the box gets a fresh one.
        Instance i = reuse != null ? reuse : new Instance(null);
        this.inst = i;
        // The instance is bound to this box before its maps are shared into the final fields.
        i.takeOver(this);
        this.classes = i.classes;
        this.attrs = i.attrs;
        this.values = i.values;
    }

    /**
     * Sets the parent link and appends; it does not remove kid from a previous parent's list.
     */
    public void add(Box kid) {
        kid.parent = this;
        kids.add(kid);
    }

    /** Whether this box renders an image. */
    public boolean isImage() {
        // A box showing its alt text is never an image.
        if (showsAlt) return false;
        // An img tag or a replacedSrc is always an image; input, video, embed and object are
        // tested further; every other tag is not.
        if (!tag.equals("img") && replacedSrc == null) {
            if (tag.equals("input")) return type().equals("image") && !attrs.getOrDefault("src", "").isEmpty();
            if (tag.equals("video")) return !attrs.getOrDefault("poster", "").isEmpty() && !videoShown();
            if (!tag.equals("embed") && !tag.equals("object")) return false;
            // embed/object: an image by declared type, data URL or file extension
            String src = imageSrc();
            String type = attrs.getOrDefault("type", "");
            // Lowercases and drops everything from the first ? or #, so "Photo.JPG?v=2" becomes
            // "photo.jpg" and matches. AVIF counts only when a decoder for it is present.
            String path = src.toLowerCase(Locale.ROOT).replaceAll("[?#].*", "");
            return type.startsWith("image/") || src.startsWith("data:image/")
                || path.matches(".*\\.(png|jpe?g|gif|webp|svg|bmp|ico)")
                || path.endsWith(".avif") && ImageDecoders.supports("image/avif");
        }
        return true;
    }

    public boolean videoShown() { return source != null && source.videoShown(); }

    /** Whether this box paints like a canvas: a view-transition image, a canvas, or a shown video. */
    public boolean canvasLike() {
        return vtImage != null || tag.equals("canvas") || tag.equals("video") && videoShown();
    }

    /** The image key for {@code src}: marked on a non-generated box whose style leaves it unturned. */
    String hostSrc(String src) {
        return !generated && BackgroundPainter.unturned(style, src) ? ImageRef.marked(src, false, true) : src;
    }

    /**
     * Order of precedence: replacedSrc, then the canvas key, then the data attribute for object,
     * poster for video and src otherwise. A missing attribute reads as the empty string.
     */
    public String imageSrc() {
        if (replacedSrc != null) return replacedSrc;
        if (tag.equals("canvas") && source != null && source.canvas() != null) return source.canvas().key();
        String raw = attrs.getOrDefault(tag.equals("object") ? "data" : tag.equals("video") ? "poster" : "src", "");
        // Compares by reference, so resolution through from reruns only when the map hands back a
        // different String object. With no from, the raw value is used as written.
        if (raw != srcRead) { srcRead = raw; srcName = from == null ? raw : from.picture(raw); }
        return srcName;
    }

    /**
     * True only for an img with no src attribute, no replacedSrc and an empty or missing alt.
     */
    public boolean representsNothing() {
        return tag.equals("img") && replacedSrc == null && !attrs.containsKey("src") && attrs.getOrDefault("alt", "").isEmpty();
    }

    public boolean isControl() {
        if (showsAlt) return false;
        // Computed once and kept, so later changes to vtImage or replacedSrc do not change the
        // answer; showsAlt is still checked on every call.
        if (control != null) return control;  // memoized
        control = vtImage != null || tag.equals("input") || tag.equals("select") || tag.equals("img")
            || tag.equals("textarea") || isImage() || tag.equals("progress")
            || tag.equals("meter") || tag.equals("canvas") || tag.equals("svg")
            || tag.equals("video") || tag.equals("audio");
        return control;
    }

    public boolean isCheckbox() {
        // type() lowercases the value, so "CHECKBOX" counts too.
        return tag.equals("input") && ("checkbox".equals(type()) || "radio".equals(type()));
    }

    public boolean isTextInput() {
        // Any input type not claimed by the other predicates counts, including a missing type,
        // which reads as "text"; textarea always counts.
        return tag.equals("input") && !isCheckbox() && !isRange() && !isButtonInput() && !isImageButton() && !isPicker()
            || tag.equals("textarea");
    }

    /** A picker-type {@code <input>}. */
    public boolean isPicker() {
        return tag.equals("input") && Pickers.isPickerType(type());
    }

    // select[multiple] or a select with a display size above 1 is a list box.
    public int displaySize() {
        return ControlStates.displaySize(attrs.get("size"), attrs.containsKey("multiple"));
    }

    public boolean isListBox() {
        // A multiple attribute alone is enough; otherwise the display size must be above 1.
        return tag.equals("select") && (attrs.containsKey("multiple") || displaySize() > 1);
    }

    /** A button-type {@code <input>} (button/submit/reset, or image without an image). */
	 public boolean isButtonInput() {
		 // An image input whose isImage() is false, such as one with an empty src, counts as a
		 // button.
		 if (!tag.equals("input"))
			 return false;
		 var t = type();
		 return t.equals("button") || t.equals("submit") || t.equals("reset") || (t.equals("image") && !isImage());
	 }

    public boolean isImageButton() {
        // True for any image-type input, whether or not it has a src.
        return tag.equals("input") && type().equals("image");
    }

    /** A button-type input's visible label (the value attr, or the type's default). */
    public String buttonLabel() {
        // A present value wins, even when it is empty.
        String v = attrs.get("value");
        if (v != null) return v;
        return switch (type()) {
            case "submit"-> "Submit";
            case "reset"->"Reset";
            // Falls back to alt, or to "Submit" when alt is absent.
            case "image"-> attrs.getOrDefault("alt", "Submit");
            default -> "";  // no built-in label
        };
    }

    public boolean isRange() {
        return tag.equals("input") && "range".equals(type());
    }

    /** Whether this element is keyboard-focusable: a form control, a link, a {@code tabindex} holder, a disclosure
     * summary, an editing host or a box with media controls — never when disabled or inert. */
    public boolean focusable() {
        // Non-element boxes are never focusable.
        if (kind != Kind.ELEMENT) return false;
        // disabled() checks only that the attribute is present, and does so on any tag.
        if (disabled()) return false;  // A disabled control is not focusable
        // Every clause inside the outer parentheses is joined by OR, and inert() then vetoes the
        // whole result.
        return (tag.equals("input") || tag.equals("select") || tag.equals("button") || tag.equals("textarea")
            || attrs.containsKey("tabindex") || isDisclosure()
            || (tag.equals("a") && attrs.containsKey("href")
               ||(isEditingHost() || MediaControls.has(this))
            ))
            && !inert();
    }

    /**  inert: self or any ancestor {@code inert} */
    public boolean inert() {
        // Follows box parents, so anonymous boxes' attribute maps are checked on the way up.
        for (Box b = this; b != null; b = b.parent)
            if (b.attrs.containsKey("inert")) return true;
        return false;
    }

    /** Whether the source element is an editing host. */
    public boolean isEditingHost() {
        return kind == Kind.ELEMENT && source != null && !generated && Editing.isEditingHost(source);
    }

    /** {@code details > summary} is the disclosure widget's focusable click point */
    public boolean isDisclosure() {
        // Only the first element summary among the details parent's kids qualifies. With two
        // summaries, the second returns false.
        if (!tag.equals("summary") || parent == null || !parent.tag.equals("details")) return false;
        for (Box k : parent.kids)
            if (k.kind == Kind.ELEMENT && k.tag.equals("summary")) return k == this;  // only the first summary toggles
        return false;
    }

    public String type() {
        // A missing attribute reads as "text"; the value is lowercased so later comparisons ignore
        // case.
        String t = attrs.get("type");
        return t == null ? "text" : t.toLowerCase();
    }

    /** Whether the {@code disabled} attribute is present. */
    public boolean disabled() { return !attrs.isEmpty() && attrs.containsKey("disabled"); }

    /**
     * Reads attribute presence only.
     */
    public boolean checked() {
        return attrs.containsKey("checked");
    }

    public Font font() {
        return fontOf(style);
    }

    /** The font a computed style selects. */
    static Font fontOf(Style style) {
        // Every font property comes from the computed style, so two styles with equal fields give
        // equal builder input.
        return Font.builder(style.fontFamily, style.fontSize)
           .weight(style.fontWeight)
           .italic(style.italic)
           .synthWeight(style.synthWeight)
           .synthStyle(style.synthStyle)
           .features(style.fontFeatures)
           .variations(style.fontVariations)
           .adjust(style.fontAdjust)
           .build();
    }

    /** Whether this is an unfloated atomic inline: a control or an inline-block/flex/grid/table box. */
    public boolean atomicInline() {
        // Reads style, so the style must be set. Floated boxes are never atomic inlines, even
        // controls.
        return (kind == Kind.ELEMENT || anonAtom) && !style.floating && (isControl() || style.display == Display.INLINE_BLOCK
                        || style.display == Display.INLINE_FLEX || style.display == Display.INLINE_GRID || style.display == Display.INLINE_TABLE);
    }

    /** Whether this box is an item of a flex/grid formatting context — its parent lays out as flex/grid. */
    public boolean flexOrGridItem() {
        // A missing parent or a parent with no style gives false.
        return parent != null && parent.style != null && (parent.style.isFlex() || parent.style.isGrid());
    }

    /** Whether this box is inline-level: a text run or an inline-level element or anonymous atom. */
    public boolean inlineLevel() {
        // Text boxes are inline-level without any style being read.
        return kind == Kind.TEXT
            || (kind == Kind.ELEMENT || anonAtom) && style.isInlineLevel();
    }

    /** The padding percentage base; NaN resolves percentages against 0. */
    public float padBase = Float.NaN;

    int padPass = -1;

    public float areaW = Float.NaN, measureH = Float.NaN, areaH = Float.NaN;

    public float lift;

    public float[] shim;

    public float paintLift;

    /** The resolved padding on {@code side} (0=top,1=right,2=bottom,3=left) against the padding base. */
    public float pad(int side) {
        // Zero on a table element with collapsed borders. Otherwise resolves against padBase,
        // where NaN counts as 0, and clamps at 0. Example: 10% with padBase 200 gives 20; with
        // padBase NaN it gives 0.
        if (kind == Kind.ELEMENT && style.collapsedBorders && style.isTable()) return 0f;
        return Math.max(0f, style.padding[side].resolveOr(Float.isNaN(padBase) ? 0f : padBase, 0f));
    }

    /** The resolved padding on {@code side} against {@code base}; a NaN or infinite base resolves against 0. */
    public float padAt(int side, float base) {
        // Same zero rule as pad, but the base is passed in and an infinite base also counts as 0.
        if (kind == Kind.ELEMENT && style.collapsedBorders && style.isTable()) return 0f;
        return Math.max(0f,
            style.padding[side].resolveOr(!Float.isNaN(base) && !Float.isInfinite(base) ? base : 0f, 0f));
    }

    /**
     * Horizontal padding plus side borders, with percentages taken against base.
     */
    public float insetXAt(float base) {
        return padAt(1, base) + padAt(3, base) + border(1) + border(3);
    }

    /**
     * Vertical percentage padding resolves against the padding width, not a height.
     */
    public float insetYAt() {
        float base = padWidth();
        return padAt(0, base) + padAt(2, base) + border(0) + border(2);
    }

    /** Whether any padding side is a percentage or a calc that uses one. */
    public boolean percentPadding() {
        // Plain lengths and calc expressions without a percentage return false.
        for (Length l : style.padding)
            if (l.unit() == Length.Unit.PCT
                || l.unit() == Length.Unit.CALC && l.calc() != null && l.calc().usesPercent()) return true;
        return false;
    }

    public Length heightLen() {
        // A subgridded block axis ignores the authored size.
        return blockSubgridded() ? Length.AUTO : blockLen(style.height, style);
    }

    public Length minHeightLen() {
        return blockSubgridded() ? Length.AUTO : blockLen(style.minHeight, style);
    }

    public Length maxHeightLen() {
        // Subgridded boxes report NONE here, where the other two report AUTO.
        return blockSubgridded() ? Length.NONE : blockLen(style.maxHeight, style);
    }

    boolean blockSubgridded() {return Grid.subgridded(this, style.physical != null);}

    /** The flex basis: the block-axis basis in a column flex container, else the plain basis. */
    public Length basisLen() {
        // Uses the parent's style without a null check, so a parent must be styled.
        boolean column = parent != null && parent.style.isFlex() && !parent.style.isRow();
        return column ? blockLen(style.basisY, style) : style.basis;
    }

    /**
     * {@code l} grown by the style's percent and calc block padding, resolved against the padding width; unchanged
     * when that width is NaN or infinite.
     */
    public Length blockLen(Length l, Style s) {
        // Example: padPctY 10 with a padding width of 300 adds 30 to l, plus any calc part
        // evaluated at 300.
        if (s.padPctY == 0 && s.padCalcY == null) return l;
        float base = padWidth();
        if (Float.isNaN(base) || Float.isInfinite(base)) return l;
        return l.plus(base * s.padPctY / 100 + (s.padCalcY == null ? 0 : s.padCalcY.eval(base)));
    }

    /** The sizing's extra, with its percent and calc parts resolved against the padding width when it is finite. */
    public float sizingExtra(Style.Sizing k) {
        // Returns the plain extra when there is no percent or calc part, or when the base is not
        // finite.
        if (k.extraPct() == 0 && k.extraCalc() == null) return k.extra();
        float base = padWidth();
        return Float.isNaN(base) || Float.isInfinite(base) ? k.extra()
           : k.extra() + base * k.extraPct() / 100 + (k.extraCalc() == null ? 0 : k.extraCalc().eval(base));
    }

    /** The width padding percentages resolve against. */
    private float padWidth() {
        // Absolutely positioned boxes always use padBase. Others use areaW when it is set, else
        // the parent's content width, and a root falls back to padBase.
        if (style.absolute) return padBase;
        if (!Float.isNaN(areaW)) return areaW;
        return parent == null ? padBase : parent.w - parent.insetX();
    }

    public float fsBase = Float.NaN;

    public float[] cut;

    public boolean anchorHidden;

    public float[] area;

    public float border(int side) {
        // Collapsed widths in cb replace the style's widths. A positive lift is added to the top
        // only, so border-top 2 with lift 5 gives 7, and contentTop and insetY grow with it.
        float w = cb != null ? cb[side] : style.borderWidth[side];
        return side == 0 && lift > 0 ? w + lift : w;
    }

    /**
     * Uses pad, so percentage padding resolves against padBase.
     */
    public float insetX() {
        return pad(1) + pad(3) + border(1) + border(3);
    }

    public float insetY() {
        return pad(0) + pad(2) + border(0) + border(2);
    }

    /** The gap from the border-box left edge to the content box: padding-left + border-left. */
    public float contentLeft() { return pad(3) + border(3); }
    /** The gap from the border-box top edge to the content box: padding-top + border-top. */
    public float contentTop() { return pad(0) + border(0); }

    /** Resolves the named reference box as an {@code {x,y,w,h}} rectangle, with the border box at {@code rx,ry}. */
    float[] refBox(String box, float rx, float ry) {
        // Returns {x, y, w, h}. Content and fill boxes share one rectangle, and border-box or any
        // unknown name falls through to the border box itself.
        return switch (box) {
            case "content-box", "fill-box" -> new float[]{rx + contentLeft(), ry + contentTop(),
                w - insetX(), h - insetY()};
            case "padding-box" -> new float[]{rx + border(3), ry + border(0),
                w - border(1) - border(3), h - border(0) - border(2)};
            // margin-box: the border box grown by its margins.
            case "margin-box" -> {
                // Margins resolve against the parent's content width, or 0 with no parent.
                float pw = parent == null ? 0 : parent.w - parent.insetX();
                float ml = Layout.margin(this, 3, pw), mt = Layout.margin(this, 0, pw);
                yield new float[]{rx - ml, ry - mt,
                    w + ml + Layout.margin(this, 1, pw), h + mt + Layout.margin(this, 2, pw)};
            }
            default -> new float[]{rx, ry, w, h};
        };
    }

    /** The tag name (e.g. {@code "p"}). Matches a tag-type selector. */
    public String tag() { return tag; }

    /** The {@code id} attribute, or {@code null}. Matches an id/compound selector. */
    public String id() { return inst().id; }

    /** Whether this element carries the class {@code name}. Matches a class-type selector. */
    public boolean hasClass(String name) { return classes.contains(name); }

    /** The document mode of the nearest box with a source element; {@link DocumentMode#NO_QUIRKS} when there is none. */
    public DocumentMode documentMode() {
        // Boxes without a source, such as text and anonymous boxes, defer to the nearest ancestor
        // that has one.
        for (Box b = this; b != null; b = b.parent) if (b.source != null) return b.source.documentMode();
        return DocumentMode.NO_QUIRKS;
    }

    /** The author attribute named {@code name}, or {@code null} when absent. */
    public String attr(String name) { return attrs.get(name); }

    public String fallbackLanguage() {
        // Null when no box up the chain has a source element.
        for (Box b = this; b != null; b = b.parent) if (b.source != null) return b.source.fallbackLanguage();
        return null;
    }

    /** Whether {@code tag} is one whose author {@code disabled} marks a control as disabled. */
    static boolean canDisable(String tag) {
        // Any other tag returns false.
        return switch (tag) {
            case "button", "input", "select", "textarea", "optgroup", "option", "fieldset" -> true;
            default -> false;
        };
    }

    @Override
    public String toString() {
        // Text boxes print their collapsed text; others print the tag, with "#id" appended when an
        // id is set.
        return kind == Kind.TEXT ? "text(" + text + ")" : "<" + tag + (inst().id == null ? "" : "#" + inst().id) + ">";
    }
}
