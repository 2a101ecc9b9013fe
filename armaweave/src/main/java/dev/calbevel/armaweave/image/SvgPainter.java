/*
 * Renders a parsed SVG tree into an ARGB canvas and hands the result back as a direct buffer of
 * RGBA bytes. paintWindow builds a painter, fills the root background, and then enters either
 * filtered or viewport. From there, group calls element for each child. element arranges clip,
 * mask, filter and blend wrappers around paintNode, which dispatches to draw, use, text, image or
 * a nested viewport. Every offscreen step (blended, group, maskedBy, renderLayer, filtered) swaps
 * the shared fields g, shift, targetW, targetH, surfaces and layerDepth for a layer and restores
 * them in a finally block. References resolve through the ids index, images are cached in pics,
 * and the uses list guards against use cycles.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.css.MotionPath;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.css.UnitContext;
import dev.calbevel.armaweave.fx.EffectPixels;
import dev.calbevel.armaweave.page.MaskTiles;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The draw engine for parsed inline SVG. Walks the tree and paints into an ARGB
 * {@link BufferedImage}.
 *
 * <p>{@code vp} is the size of the current viewport in user units, which percentages and
 * default lengths resolve against; {@code ctm} maps the current user space onto the canvas.
 *
 * <p>Presentation properties are resolved into one map per element, starting from
 * {@link #INITIAL} and inheriting down the tree.
 */
final class SvgPainter {

  /** SVG/CSS presentation-attribute initial values -- the ground most attributes start from. */
  private static final Map<String, String> INITIAL = Map.ofEntries(
      Map.entry("fill", "black"), Map.entry("fill-opacity", "1"), Map.entry("fill-rule", "nonzero"),
      Map.entry("stroke", "none"), Map.entry("stroke-width", "1"),
      Map.entry("stroke-linecap", "butt"), Map.entry("stroke-linejoin", "miter"),
      Map.entry("stroke-miterlimit", "4"), Map.entry("stroke-dasharray", "none"),
      Map.entry("stroke-dashoffset", "0"), Map.entry("stroke-opacity", "1"),
      Map.entry("clip-rule", "nonzero"), Map.entry("visibility", "visible"),
      Map.entry("color", "black"), Map.entry("font-family", "serif"),
      Map.entry("font-size", "16"), Map.entry("font-weight", "400"),
      Map.entry("font-style", "normal"), Map.entry("text-anchor", "start"));

  /**
   * Painter for text elements. It is built with this painter and the root's fonts. It also
   * supplies glyph outlines when clip paths and bounds need text geometry.
   */
  private final SvgText text;      // character/font painting

  /**
   * Every element carrying an id attribute, filled once by index at construction. putIfAbsent
   * keeps the first element in document order when an id repeats. Used for use, gradient, pattern,
   * clipPath, mask, marker and filter references.
   */
  private final Map<String, Svg.Node> ids = new HashMap<>();
  /** {@code <use>} targets being resolved -- the cycle guard. */
  private final List<Svg.Node> uses = new ArrayList<>();
  /**
   * The root canvas, sized to the window rather than the notional surface. layerArea measures
   * layers against it, and paintWindow reads its pixels at the end.
   */
  private final BufferedImage image;
  /**
   * Graphics of whichever surface is current. Each layer helper swaps it for the layer's graphics
   * and puts the outer one back in its finally block, so code that draws through g never needs to
   * know which surface it hits.
   */
  private Graphics2D g;
  /** Logger for features that cannot be painted. */
  private static final System.Logger LOG = System.getLogger("dev.calbevel.armaweave.svg");

  /** Number of nested offscreen layers currently open. */
  private int layerDepth;
  /** Gate for {@link #warnOnce(String)} so a painter logs one line at most. */
  private boolean warned;
  /** Offset from canvas coordinates to the pixels of the current drawing surface. */
  private AffineTransform shift = new AffineTransform();
  /** Size of the current drawing surface. */
  private int targetW;
  /**
   * targetW and targetH always describe the surface g draws on. visibleCanvas and fillPattern
   * combine them with shift to find which part of the canvas that surface can show.
   */
  private int targetH;

  /** Creates the canvas and indexes the tree's ids. */
  private SvgPainter(Svg.Node root, int tw, int th) {
    // TYPE_INT_ARGB stores straight, non-premultiplied alpha. This is why blended converts pixels
    // with premul and straight around the blend math.
    this.image = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
    // surfaces is declared further down, but Java runs field initializers before the constructor
    // body, so the deque already exists here. The root canvas stays at the bottom of the stack for
    // the painter's lifetime.
    this.surfaces.push(image);
    // shift is still the identity at this point; paintWindow replaces it right after construction.
    // setup gives the root graphics the same quality hints as every later layer.
    this.g = setup(image.createGraphics());
    this.targetW = tw;
    this.targetH = th;
    this.text = new SvgText(this, root.fonts);
    // ids is filled before any painting starts. References therefore resolve whether their target
    // appears earlier or later in the document.
    index(root);
  }

  /**
   * Stack of drawing surfaces with the innermost layer on top. blended peeks at it to find the
   * backdrop its layer is composited onto pixel by pixel.
   */
  private final ArrayDeque<BufferedImage> surfaces = new ArrayDeque<>();
  /**
   * Open {@code layer} as the drawing surface and remember it so {@link #close()}
   * can drop it again; each open/close pair nests.
   */

  private Graphics2D open(BufferedImage layer) {
    // Pushes before creating the graphics. Callers must pair each open with close inside a finally
    // block, so the stack depth always matches how deeply layers are nested.
    surfaces.push(layer);
    return layer.createGraphics();
  }
  /** Close the layer the matching {@link #open} pushed. */

  private void close() {
    // Only the bookkeeping is dropped here. Disposing the layer's graphics is left to the caller,
    // which does it just before calling this.
    surfaces.pop();
  }


  /**
   * True for a node whose {@code isolation} makes it its own blending group.
   */
  private static boolean isolated(Svg.Node n) {
    // Compares the raw property value. Only the exact lowercase word isolate starts a group; auto,
    // a missing value or anything else does not.
    return "isolate".equals(n.props.get("isolation"));
  }


  /**
   * Paint {@code body} as a private layer, then composite it onto the surface with the resolved {@code mix-blend-mode}.
   * The layer starts transparent; {@code g} points at it while {@code body} runs, so every downstream
   * draw (children, text, clips and effects alike) lands there unaware of the mode.
   */
  private void blended(Effects.Blend mode, Runnable body) {
    // A null area means the canvas is too large for layers, so body paints directly with normal
    // compositing. An empty area means the clip hides everything.
    Rectangle area = layerArea();
    if (area == null) {
      body.run();
      return;
    }                    // giant layer -> accept the small difference
    if (area.isEmpty()) {
      return;
    }                   // fully clipped off -> nothing to composite at all

    // Peeked before the layer is opened, so dst is the surface the finished layer will be blended
    // onto.
    BufferedImage dst = surfaces.peek();
    layerDepth++;
    BufferedImage layer = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D outer = g;
    AffineTransform outerShift = shift;
    int outerW = targetW, outerH = targetH;
    targetW = area.width;
    targetH = area.height;
    // Clip and walker transform are captured in the outer surface's frame. setT then reapplies the
    // same walker transform through the layer's shift, so content lands at area-relative pixels.
    // Example: with area at (40, 30), a point painted at canvas (50, 35) lands at layer pixel (10,
    // 5).
    Shape clip = outer.getClip();                              // the current clip
    AffineTransform t = getT();                                // walker transform in the user frame, shift excluded
    shift = AffineTransform.getTranslateInstance(-area.x, -area.y);
    g = setup(open(layer));
    setT(t);
    g.setClip(clip);
    try {
      body.run();                                              // may nest further blended() calls, each with its own layer
    } finally {
      // The finally block restores the outer surface even if body throws. The order is dispose,
      // pop the surface, then restore g, shift, target size and depth.
      g.dispose();
      close();
      g = outer;
      shift = outerShift;
      targetW = outerW;
      targetH = outerH;
      layerDepth--;
    }
    // composite the layer onto the backdrop pixel by pixel
    for (int y = 0; y < area.height; y++) {
      for (int x = 0; x < area.width; x++) {
        int sp = layer.getRGB(x, y);
        if (sp >>> 24 == 0) {
          continue;
        }               // nothing painted, backdrop untouched
        int dp = dst.getRGB(x + area.x, y + area.y);
        int out = Effects.composite(mode, premul(sp), premul(dp));
        dst.setRGB(x + area.x, y + area.y, straight(out));
      }
    }
    // Re-asserts the clip and walker transform captured before the layer, so the caller continues
    // in the state it had when blended was entered.
    g.setClip(clip);
    setT(t);
  }

  /** ARGB -> premultiplied (color channels scaled by alpha), the blend math's required input form. */
  private static int premul(int p) {
    // Opaque pixels are identical in both forms. Example: 0x80FF0000 (alpha 128, red 255) gets red
    // round(255 * 128 / 255) = 128, giving 0x80800000.
    int a = p >>> 24;
    if (a == 255) {
      return p;
    }
    int r = Math.round(((p >> 16) & 255) * a / 255f);
    int gr = Math.round(((p >> 8) & 255) * a / 255f);
    int b = Math.round((p & 255) * a / 255f);
    return (a << 24) | (r << 16) | (gr << 8) | b;
  }

  /** Premultiplied -> straight ARGB for storage; clamps because blends may overshoot a channel. */
  private static int straight(int p) {
    // Alpha 0 is returned untouched, which avoids a division by zero, and alpha 255 needs no
    // division. Example: 0x80800000 gives red round(128 * 255 / 128) = 255, back to 0x80FF0000. A
    // blended channel larger than its alpha would exceed 255 and is clamped.
    int a = p >>> 24;
    if (a == 0 || a == 255) {
      return p;
    }
    int r = Math.min(255, Math.round(((p >> 16) & 255) * 255f / a));
    int gr = Math.min(255, Math.round(((p >> 8) & 255) * 255f / a));
    int b = Math.min(255, Math.round((p & 255) * 255f / a));
    return (a << 24) | (r << 16) | (gr << 8) | b;
  }

  /**
   * Set the walker transform, applying the surface's {@code shift} as the final step.
   */
  private void setT(AffineTransform t) {
    // The shift is the left factor, so it acts after t, in device space. Example: with shift
    // translate(-40, -30) and t scale(2), user point (25, 20) maps to (50, 40) and then to device
    // pixel (10, 10).
    AffineTransform a = new AffineTransform(shift);
    a.concatenate(t);
    g.setTransform(a);
  }

  /** The walker transform without the surface's shift; the inverse twin of {@link #setT}. */
  private AffineTransform getT() {
    // Undoes setT: preConcatenate with the inverse shift strips the shift back off the left side.
    // Every shift assigned in this file is a translation, so the exception branch only guards the
    // checked exception.
    AffineTransform a = new AffineTransform(g.getTransform());
    try {
      a.preConcatenate(shift.createInverse());
      return a;
    } catch (NoninvertibleTransformException e) {
      throw new IllegalStateException(e);
    }
  }


  /**
   * Record a feature we parsed but cannot paint, once per painter, into the log.
   */
  private void warnOnce(String what) {
    // Once the flag is set it never clears, so every later call returns without logging, whatever
    // feature it names.
    if (warned) {
      return;
    }
    warned = true;
    LOG.log(System.Logger.Level.WARNING, "svg: " + what);
  }

  /** Rendering hints that favor shape accuracy over throughput. */
  private static Graphics2D setup(Graphics2D g) {
    // Returning g allows the g = setup(open(layer)) idiom. Every layer and mask graphics gets the
    // same hints, so anti-aliasing inside layers matches the root canvas.
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    return g;
  }

  private void index(Svg.Node n) {
    // Walks the whole tree depth-first, including content of defs, symbol and marker elements.
    // Referenced elements inside non-painting containers are therefore found.
    String id = n.attrs.get("id");
    if (id != null) {
      ids.putIfAbsent(id, n);
    }
    for (Svg.Node k : n.kids) {
      index(k);
    }
  }

  /**
   * Paint a parsed tree into a direct buffer of RGBA bytes, {@code tw x th} pixels.
   */
  static ByteBuffer paint(Svg.Node root, float vw, float vh, int tw, int th) {
    // A full paint is a window covering the whole notional surface at its origin.
    return paintWindow(root, vw, vh, tw, th, 0, 0, tw, th);
  }


  /**
   * {@link #paint} over a {@code ww x wh} window of a notional {@code tw x th} surface,
   * whose top-left is at ({@code wx}, {@code wy}). Pixels inside the window match a full
   * paint of the same surface; content outside the window is clipped away.
   */
  static ByteBuffer paintWindow(Svg.Node root, float vw, float vh, int tw, int th, int wx, int wy, int ww, int wh) {
    // Only the window is allocated; the notional tw x th surface never exists as pixels.
    SvgPainter p = new SvgPainter(root, ww, wh);
    // The shift maps notional-surface coordinates onto window pixels. Every setT lands content
    // offset by (-wx, -wy), and anything outside 0..ww by 0..wh falls off the canvas.
    p.shift = AffineTransform.getTranslateInstance(-wx, -wy);
    try {
      // Maps root user units to notional pixels. Example: vw = 100 and vh = 50 painted at tw = 200
      // and th = 100 gives a scale of (2, 2).
      AffineTransform base = AffineTransform.getScaleInstance((double) tw / vw, (double) th / vh);
      // Kept so non-scaling strokes can measure their width in this frame instead of under any
      // nested viewport or element transform.
      p.hostBase = base;

      // root <svg> background from its style attribute
      p.rootBackground(root.attrs.get("style"), ww, wh);

      // a filter on the root paints the whole tree through it
      Map<String, String> inh = new HashMap<>(INITIAL);
      // A filter on the root wraps the whole tree.
      String fv = root.props.get("filter");
      // mine is the root's resolved presentation, derived from INITIAL. inh stays at INITIAL for
      // the root's children.
      Map<String, String> mine = inherit(root, inh);
      // filtered returns false only when the filter value yields no steps. Falling through to
      // viewport then paints normally. A true result means the tree was painted through the
      // filter, or deliberately painted nothing.
      boolean done = fv != null && !fv.isBlank() && !fv.trim().equals("none")
          && p.filtered(root, fv, inh, mine, base, new double[] {vw, vh}, 1f, fontSize(mine));
      if (!done) {
        // rootFit supplies the viewBox and preserveAspectRatio strings for the root. The root
        // viewport spans the full vw x vh user box at the origin.
        String[] fit = Svg.rootFit(root, vw, vh);
        p.viewport(root, inh, base, 0, 0, vw, vh, fit[0], fit[1], 1f);
      }
    } finally {
      // Disposed before the pixels are read. An exception during painting still propagates, but
      // only after disposal.
      p.g.dispose();
    }
    // Packed straight ARGB ints in row-major order, one per window pixel.
    int[] argb = p.image.getRGB(0, 0, ww, wh, null, 0, ww);
    // Each pixel becomes four bytes in R, G, B, A order. Only single bytes are put, so the native
    // byte order does not change this layout.
    ByteBuffer px = ByteBuffer.allocateDirect(ww * wh * 4).order(ByteOrder.nativeOrder());
    for (int c : argb) {
      px.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
    }
    // flip sets the limit to the bytes written and the position to zero, ready for the reader.
    px.flip();
    return px;
  }

  /**
   * Root-<svg> {@code background}/{@code background-color} from the style attribute fills
   * the whole surface before anything else paints.
   */
  private void rootBackground(String style, int tw, int th) {
    // Splits the declaration list on semicolons and keeps the last valid background or
    // background-color value. An invalid later value leaves an earlier valid one in place.
    if (style == null) {
      return;
    }
    int found = 0;
    for (String decl : style.split(";")) {
      int c = decl.indexOf(':');
      if (c < 0) {
        continue;
      }
      String name = decl.substring(0, c).trim().toLowerCase();
      if (!(name.equals("background") || name.equals("background-color"))) {
        continue;
      }
      String v = decl.substring(c + 1).trim();
      if (Colors.valid(v)) {
        found = Colors.parse(v, 0xFF000000);
      }
    }
    // Nothing found leaves found at 0, so a zero alpha covers both a missing value and a fully
    // transparent color; neither paints anything.
    if ((found >>> 24) == 0) {
      return;
    }
    // Color(int, true) keeps the parsed alpha. At this point g still has the identity transform,
    // because no setT has run yet. The fill therefore covers the whole window in device pixels.
    g.setColor(new Color(found, true));
    g.fillRect(0, 0, tw, th);
  }


  /**
   * Paint {@code n}'s children under a viewport: placed at {@code (x, y, w, h)}, its
   * {@code viewBox} fitted into it by {@code par}, and clipped to it.
   * Shared by nested {@code <svg>} and {@code <use>} of symbol/svg.
   */
  private void viewport(Svg.Node n, Map<String, String> inh, AffineTransform ctm,
      double x, double y, double w, double h, String viewBox, String par, float fade) {
    if (w <= 0 || h <= 0) {
      return;                                          // per spec a zero-sized viewport renders nothing
    }
    // fit maps the viewBox onto the w x h box according to preserveAspectRatio. A null fit means
    // the viewport paints nothing.
    AffineTransform fit = SvgPath.fit(SvgPath.viewBox(viewBox), par, w, h);
    if (fit == null) {
      return;
    }
    // The caller's clip is restored at the end, so the viewport rectangle clip never leaks to
    // later siblings.
    Shape clip = g.getClip();
    AffineTransform dev = new AffineTransform(ctm);  // device transform: outer x placement (no viewbox)
    dev.translate(x, y);
    setT(dev);
    // The clip is set in the placed frame, before the viewBox fit is applied. It is therefore the
    // w x h viewport box, not the viewBox rectangle.
    g.clip(new Rectangle2D.Double(0, 0, w, h));
    // at aliases dev, so concatenating fit changes dev too. That does no harm, because setT
    // already copied dev's values into g.
    AffineTransform at = dev;
    at.concatenate(fit);
    double[] vb = SvgPath.viewBox(viewBox);
    // Children resolve percentages against the viewBox size when there is one, else against the
    // viewport size. Example: viewBox 0 0 10 20 gives vp {10, 20} whatever w and h are.
    double[] vp = vb != null
        ? new double[] {vb[2], vb[3]}
        : new double[] {w, h};
    group(n, inh, at, vp, fade, false);
    // Leaves g with only the surface shift. Drawing methods set their own transform through setT
    // before painting.
    setT(new AffineTransform());
    g.setClip(clip);
  }

  /** Inherit the parent map and override the {@link Svg#INHERITED} properties the node specifies. */
  static Map<String, String> inherit(Svg.Node n, Map<String, String> parent) {
    // The parent map is copied, so siblings never see each other's overrides. Only names in
    // Svg.INHERITED are taken from the node; other properties are read from n.props where they are
    // used. The value inherit keeps the parent's entry.
    Map<String, String> m = new HashMap<>(parent);
    for (String p : Svg.INHERITED) {
      String v = n.props.get(p);
      if (v != null && !v.equals("inherit")) {
        m.put(p, v);
      }
    }
    return m;
  }

  /**
   * Paint a group's children, as one layer faded by {@code opacity} when that is partial or
   * the group is isolated. With {@code self}, {@code inh} is already resolved for {@code n}
   * and its opacity and isolation are not applied.
   */
  private void group(Svg.Node n, Map<String, String> inh, AffineTransform ctm, double[] vp, float fade, boolean self) {
    // With self, the caller has already resolved the map and handles opacity itself, as use and
    // maskElement do.
    Map<String, String> mine = self ? inh : inherit(n, inh);
    float op = self ? 1f : opacity(n.props.get("opacity"));
    if (op <= 0f) {
      return;
    }
    Rectangle area = null;
    // A layer is needed when opacity is partial, because fading each child separately would show
    // overlaps as darker. Isolation forces a layer even at full opacity. Without either, the
    // cheaper else branch runs.
    if (op < 1f || (!self && isolated(n))) {
      area = layerArea();
    }
    // An empty area means the clip hides the whole group, so nothing is painted at all.
    if (area != null && area.isEmpty()) {
      return;
    }
    if (area != null) {
      layerDepth++;
      BufferedImage layer = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D outer = g;
      AffineTransform outerShift = shift;
      int outerW = targetW, outerH = targetH;
      targetW = area.width;
      targetH = area.height;
      Shape clip = outer.getClip();
      AffineTransform t = getT();
      shift = AffineTransform.getTranslateInstance(-area.x, -area.y);
      g = setup(open(layer));
      setT(t);
      g.setClip(clip);
      try {
        // Children paint at full strength into the layer. The group's opacity is applied once,
        // when the layer is drawn back.
        for (Svg.Node k : n.kids) {
          element(k, mine, ctm, vp, fade);
        }
      } finally {
        g.dispose();
        close();
        g = outer;
        shift = outerShift;
        targetW = outerW;
        targetH = outerH;
        layerDepth--;
      }
      // With only the outer shift in the transform, the layer is drawn in canvas pixels. area.x
      // and area.y put it back where it was cut from.
      setT(new AffineTransform());
      Composite c = g.getComposite();
      // Example: op 0.5 composites the whole layer at half alpha in one pass, so overlapping
      // children do not double up.
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, op));
      g.drawImage(layer, area.x, area.y, null);
      g.setComposite(c);
      g.setClip(clip);
      setT(t);
    } else {
      // Without a layer, opacity folds into fade and multiplies down to each child. This is exact
      // at op 1, and is the fallback when layerArea returned null for a large canvas.
      for (Svg.Node k : n.kids) {
        element(k, mine, ctm, vp, fade * op);
      }
    }
  }


  /**
   * The canvas-space box of an offscreen layer: the current clip bounds cut to the canvas.
   * {@code null} when the canvas is too large for layers, so callers paint directly instead.
   */
  private Rectangle layerArea() {
    // Canvases above four million pixels (for example 2001 x 2000) get no layers. Callers then
    // paint directly instead.
    if ((long) image.getWidth() * image.getHeight() > 4_000_000L) {
      return null;
    }
    Rectangle full = new Rectangle(0, 0, image.getWidth(), image.getHeight());
    Shape c = g.getClip();
    if (c == null) {
      // No clip means the whole root canvas.
      return full;
    }
    // The clip is held in g's user space, so mapping it by getT (shift excluded) gives canvas
    // coordinates. Intersecting keeps the result inside the root canvas. An area wholly off the
    // canvas comes back empty, which every caller treats as nothing to paint.
    return getT().createTransformedShape(c).getBounds().intersection(full);
  }


  /**
   * Paint one element: compose its transform, resolve presentation, then draw the shape or recurse
   * into its children. {@code parent} is the parent device transform; {@code inh} the inherited properties.
   */
  private void element(Svg.Node n, Map<String, String> inh, AffineTransform parent, double[] vp, float fade) {
    if (n.tag.equals("#text")) {
      return;
    }                     // character data is read by its text element
    if ("none".equals(n.props.get("display"))) {
      return;                                      // display:none renders nothing
    }
    // Copied so the element's own transform never alters the parent's matrix, which siblings
    // share.
    AffineTransform ctm = new AffineTransform(parent);
    Map<String, String> own = inherit(n, inh);
    // The element transform may depend on the element's bounds, the viewport and em units, hence
    // vp and the font size.
    float[] tm = transformOf(n, own, vp, fontSize(own));
    if (tm != null) {
      // The element transform is applied inside the parent transform, so it acts first on the
      // element's coordinates.
      ctm.concatenate(new AffineTransform(tm[0], tm[1], tm[2], tm[3], tm[4], tm[5]));
    }

    // <defs>/<symbol>/<marker> never paint in place, they render only when instanced
    switch (n.tag) {

      // Only these tags paint where they stand; everything else falls to the default branch and is
      // skipped.
      case "g", "a", "use", "svg", "path", "rect", "circle", "ellipse", "line", "polyline", "polygon", "text", "image" -> {

        // Clip and transform are saved so this element's clip-path, mask and drawing cannot leak
        // to later siblings.
        Shape clipBefore = g.getClip();
        AffineTransform tBefore = getT();
        Map<String, String> mine = inherit(n, inh);
        double fs = fontSize(mine);
        // applyClip may leave a soft clip shape behind in softClip
        softClip = null;
        // softClip is cleared first, so a shape left by an earlier element cannot be mistaken for
        // this one's. applyClip sets it through clipSoft when the clip-path resolves to a shape.
        if (!applyClip(n, ctm, vp, fs)) {
          softClip = null;
          setT(tBefore);
          g.setClip(clipBefore);
          return;                          // empty clip region paints nothing
        }
        // Copied into a local before clearing. Children painted inside body run applyClip
        // themselves and overwrite the field.
        Shape soft = softClip;
        softClip = null;

        // The filter applies to the painted element first; mask, clip and blend then
        // apply to that result.
        Runnable plain = () -> {
          // This runs inside whatever mask, clip and blend wrappers are built below, so those act
          // on the filtered result.
          String fv = n.props.get("filter");
          if (fv != null && !fv.isBlank() && !fv.trim().equals("none")
              && filtered(n, fv, inh, mine, ctm, vp, fade, fs)) {
            return;
          }
          // inh goes to paintNode so groups resolve their own map, and mine goes to drawing calls
          // that need it resolved.
          paintNode(n, inh, mine, ctm, vp, fade, fs);
        };
        // mask-image: coverage computed from the mask layers, applied with DST_IN onto the
        // element's content; a mask with nothing usable paints the element unmasked.
        String maskImage = n.props.get("mask-image");
        // maskUsable is checked up front. A mask-image that names only missing images or non-mask
        // elements leaves the element unmasked instead of invisible.
        boolean hasMask = maskImage != null && !maskImage.isBlank() && !maskImage.trim().equals("none") && maskUsable(maskImage);
        // Wrappers nest inside out: filter and paint innermost, then the mask, then the soft clip,
        // then the blend.
        Runnable body = !hasMask ? plain : () -> maskedBy(area -> maskCoverage(n, ctm, vp, fs, area), plain);
        // A clip-path travels as a soft mask so anti-aliased edges survive.
        Runnable shown = soft == null ? body : () -> maskedByClip(soft, body);

        // NORMAL paints straight through. Any other mode routes the whole wrapped stack through
        // blended's private layer.
        Effects.Blend mode = Effects.Blend.of(n.props.get("mix-blend-mode"));
        if (mode == Effects.Blend.NORMAL) {
          shown.run();
        } else {
          blended(mode, shown);
        }
        setT(tBefore);
        g.setClip(clipBefore);                   // clip and transform belong to this element only.

      }
      default -> { /* definitions/anything unknown -> skipped */ }
    }
  }

  /**
   * A {@code clip-path} as a soft mask, so its edges stay anti-aliased. Applied as a hard
   * clip instead when layers are unavailable.
   */
  private void maskedByClip(Shape soft, Runnable body) {
    // Without layers, the soft shape becomes an aliased hard clip on top of the bounds clip that
    // clipSoft already installed.
    if (layerArea() == null) {
      g.clip(soft);
      body.run();
    } else {
      // Otherwise coverage is the shape filled white in a fresh area-sized image. Translating by
      // -area.x, -area.y puts canvas coordinates at area pixels, which matches the canvas-space
      // shape applyClip and applyShape build.
      maskedBy(area -> {
        BufferedImage mask = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D mg = setup(mask.createGraphics());
        mg.translate(-area.x, -area.y);
        mg.setColor(Color.WHITE);
        mg.fill(Flatten.of(soft, mg.getTransform()));
        mg.dispose();
        return mask;
      }, body);
    }
  }

  /**
   * The mask engine: paint {@code body} into a private layer,
   * then cut that layer by the image produced by {@code coverage} for the same canvas-space window before compositing it.
   */
  private void maskedBy(java.util.function.Function<Rectangle, BufferedImage> coverage, Runnable body) {
    // A null area (canvas too large) paints the body unmasked; an empty area paints nothing.
    Rectangle area = layerArea();
    if (area == null) {
      body.run();
      return;
    }
    if (area.isEmpty()) {
      return;
    }
    layerDepth++;
    BufferedImage layer = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D outer = g;
    AffineTransform outerShift = shift;
    int outerW = targetW, outerH = targetH;
    targetW = area.width;
    targetH = area.height;
    Shape clip = outer.getClip();
    AffineTransform t = getT();
    shift = AffineTransform.getTranslateInstance(-area.x, -area.y);
    g = setup(open(layer));
    setT(t);
    g.setClip(clip);
    try {
      // The body paints first. Coverage then cuts what it left behind.
      body.run();
      // cut the content by the mask coverage across the area
      g.setClip(null);
      g.setTransform(new AffineTransform());
      // DstIn scales each layer pixel by the coverage alpha: coverage 0 erases it, 255 keeps it,
      // 128 halves it. The color channels of the coverage are ignored.
      g.setComposite(AlphaComposite.DstIn);
      // coverage.apply runs while the layer is still current. Coverage that paints content, as a
      // mask element does, opens its own nested layer on top of this one.
      g.drawImage(coverage.apply(area), 0, 0, null);
    } finally {
      g.dispose();
      close();
      g = outer;
      shift = outerShift;
      targetW = outerW;
      targetH = outerH;
      layerDepth--;
    }
    // The masked layer is drawn back in canvas pixels at its area position, under only the outer
    // shift.
    setT(new AffineTransform());
    g.drawImage(layer, area.x, area.y, null);
    g.setClip(clip);
    setT(t);
  }

  /** Initial values of the {@code mask-*} properties. */
  private static final Map<String, String> MASK_INITIAL = Map.of(
      "mask-image", "none", "mask-position", "0% 0%", "mask-size", "auto", "mask-repeat", "repeat",
      "mask-origin", "border-box",
      "mask-clip", "border-box", "mask-mode", "match-source", "mask-composite", "add");

  /**
   * A soft clip shape (canvas space), installed by {@link #clipSoft} and
   * consumed by the {@link #element} that applied the clip.
   */
  private Shape softClip;
  /** Nesting depth of markers painted inside markers. */
  private int markerDepth;
  /** The canvas scale before any viewport; {@code vector-effect:non-scaling-stroke} outlines are
   * stroked relative to it instead of {@code ctm}. */
  private AffineTransform hostBase;

  /**
   * Combined coverage of all {@code mask-image} layers over {@code area}, bottom layer first,
   * each joined to the ones below by its {@code mask-composite} operator.
   */
  private BufferedImage maskCoverage(Svg.Node n, AffineTransform ctm, double[] vp, double fs, Rectangle area) {
    // Unset or blank mask properties fall back to MASK_INITIAL, so MaskTiles always sees a value
    // for every name.
    Function<String, String> get = k -> {
      String v = n.props.get(k);
      return v != null && !v.isBlank() ? v : MASK_INITIAL.get(k);
    };
    List<MaskTiles> layers = MaskTiles.layers(get);
    // Mode and composite lists repeat when shorter than the layer list. Example: three layers with
    // add, subtract give layer 0 add, layer 1 subtract and layer 2 add.
    List<String> modes = StyleSheet.splitTop(get.apply("mask-mode"), ',');
    List<String> ops = StyleSheet.splitTop(get.apply("mask-composite"), ',');
    BufferedImage acc = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D ag = acc.createGraphics();
    try {
      // Runs from the last listed layer to the first, so the last is the bottom. Each layer joins
      // the result accumulated from the layers beneath it, using that layer's own operator.
      for (int i = layers.size() - 1; i >= 0; i--) {
        BufferedImage cov = maskLayer(layers.get(i), modes.get(i % modes.size()).trim(), n, ctm, vp, fs, area);
        // A layer with no coverage contributes nothing, and its operator is not applied.
        if (cov == null) {
          continue;
        }
        // add maps to SrcOver (union), subtract to SrcOut (the new layer where the layers below
        // are absent), intersect to SrcIn and exclude to Xor. Any unknown word acts as add.
        AlphaComposite composite = switch (ops.get(i % ops.size()).trim()) {
          case "subtract" -> AlphaComposite.SrcOut;
          case "intersect" -> AlphaComposite.SrcIn;
          case "exclude" -> AlphaComposite.Xor;
          default -> AlphaComposite.SrcOver;
        };
        ag.setComposite(composite);
        ag.drawImage(cov, 0, 0, null);
      }
    } finally {
      ag.dispose();
    }
    return acc;
  }

  /** A mask reference box {@code {x, y, w, h}} in user units, null when the element has no bounds. */
  private double[] maskBox(String kind, Svg.Node n, double[] vp, double fs) {
    // view-box uses the viewport. no-clip uses a square 200000 units wide centred on the origin.
    // fill-box, content-box and padding-box measure the bare geometry. Every other name, unknown
    // ones included, passes an empty stroke map, so bounds grows stroked shapes by the stroke the
    // node itself declares.
    return switch (kind.trim().toLowerCase(Locale.ROOT)) {
      case "view-box" -> new double[] {0, 0, vp[0], vp[1]};
      case "no-clip" -> new double[] {-100_000, -100_000, 200_000, 200_000};
      default -> {
        boolean fill = kind.trim().equalsIgnoreCase("fill-box")
            || kind.trim().equalsIgnoreCase("content-box")
            || kind.trim().equalsIgnoreCase("padding-box");
        Rectangle2D b = bounds(n, vp, fs, 0, fill ? null : Map.of());
        yield b == null ? null : new double[] {b.getX(), b.getY(), b.getWidth(), b.getHeight()};
      }
    };
  }

  /**
   * Narrows the first four entries, an {x, y, w, h} box, to floats for MaskTiles.
   */
  private static float[] toFloats(double[] d) {
    return new float[] {(float) d[0], (float) d[1], (float) d[2], (float) d[3]};
  }

  /**
   * Coverage of one mask layer over {@code area}: an SVG {@code <mask>}, an image or a gradient
   * tiled like a background. Null when the layer paints nothing.
   */
  private BufferedImage maskLayer(MaskTiles l, String mode, Svg.Node n, AffineTransform ctm, double[] vp, double fs,
      Rectangle area) {
    String image = l.image().trim();
    if (image.equals("none")) {
      return null;
    }
    // A fragment url names a mask element. It goes to maskElement and skips the tiling below.
    String ref = MaskTiles.url(image);
    if (ref != null && ref.startsWith("#")) {
      return maskElement(ids.get(ref.substring(1)), mode, n, ctm, vp, fs, area);
    }
    // Both the origin box and the clip box must exist and have positive size, or the layer paints
    // nothing.
    double[] ob = maskBox(l.origin(), n, vp, fs);
    double[] cb = maskBox(l.clip(), n, vp, fs);
    if (ob == null || cb == null || ob[2] <= 0 || ob[3] <= 0 || cb[2] <= 0 || cb[3] <= 0) {
      return null;
    }
    // sx and sy are the lengths of ctm's column vectors: device pixels per user unit along each
    // axis, even under rotation. Example: a 90-degree rotation with scale 2 gives sx = sy = 2.
    double sx = Math.hypot(ctm.getScaleX(), ctm.getShearY());
    double sy = Math.hypot(ctm.getShearX(), ctm.getScaleY());
    String href = MaskTiles.url(image);
    SvgImages.Pic pic = href == null ? null : pic(href, false);
    float iw = Float.NaN, ih = Float.NaN, ratio = Float.NaN;
    if (pic != null) {
      float[] in = pic.intrinsic();
      iw = in[0];
      ih = in[1];
      ratio = in[2];
    } else if (href != null || !image.toLowerCase(Locale.ROOT).contains("-gradient(")) {
      return null;                                     // dead image or nothing paintable
    }
    // l.tile sizes one tile in user units from the intrinsic size, the origin box and the font
    // size. The negated comparisons also reject NaN.
    float[] t = l.tile(iw, ih, ratio, (float) ob[2], (float) ob[3], (float) fs);
    if (!(t[0] > 0) || !(t[1] > 0)) {
      return null;
    }
    // Device pixel size of one tile, rounded up and at least 1. Subtracting 1e-6 keeps float noise
    // such as 100.0000004 from rounding up to 101.
    int pw = (int) Math.max(1, Math.ceil(t[0] * sx - 1e-6));
    int ph = (int) Math.max(1, Math.ceil(t[1] * sy - 1e-6));
    // a huge vector tile is rendered only where it shows, window by window
    boolean windowed = pic != null && pic.raster() == null && (long) pw * ph > 40_000_000L;
    if (!windowed && (long) pw * ph > 40_000_000L && pic == null) {
      return null;
    }
    BufferedImage tile;
    if (windowed) {
      tile = null;
    } else if (pic != null) {
      tile = SvgImages.raster(pic, pw, ph);
    } else {
      // The gradient is rendered for the tile's user size, at the larger of the two device scales.
      DecodedImage d = Gradient.render(Gradient.key(image, t[0], t[1], (float) Math.max(sx, sy)));
      tile = d == null ? null : d.image();
      if (tile == null) {
        return null;
      }
    }
    // Coverage is in area pixels. mg is translated to the area, then ctm is applied, so tile
    // geometry given in user units lands at the right canvas pixels.
    BufferedImage cov = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D mg = setup(cov.createGraphics());
    mg.translate(-area.x, -area.y);
    mg.transform(ctm);
    // Bilinear sampling smooths tiles scaled up or down to their placement size.
    mg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    // tile is assigned in several branches, so it is not effectively final. These copies let the
    // callback capture it and the tile sizes.
    BufferedImage src = tile;
    float tw = t[0], th = t[1];
    int fpw = pw, fph = ph;
    try {
      // The callback runs once per tile placement. The code puts the tile's origin at x1 - u0 *
      // tw, y1 - v0 * th, clips to the placement rectangle, and restores the previous clip
      // afterwards.
      l.paint(toFloats(ob), toFloats(cb), tw, th, (float) fs, (x1, y1, w, h, u0, v0, u1, v1) -> {
        Shape was = mg.getClip();
        mg.clip(new Rectangle2D.Float(x1, y1, w, h));
        if (src == null) {
          int[] win = SvgImages.visible(mg, x1 - u0 * tw, y1 - v0 * th, tw, th, fpw, fph);
          if (win != null) {
            // win[0] and win[1] are the window's pixel offset inside the tile. The transform
            // scales tile pixels back to user units by tw / fpw and th / fph and places the window
            // at that offset from the tile origin.
            mg.drawImage(SvgImages.window(pic, fpw, fph, win[0], win[1], win[2], win[3]),
                new AffineTransform(tw / fpw, 0f, 0f, th / fph,
                    x1 - u0 * tw + win[0] * tw / fpw, y1 - v0 * th + win[1] * th / fph), null);
          }
          mg.setClip(was);
          return;
        }
        // Scales the tile raster to exactly tw x th user units at the tile origin, whatever its
        // pixel size. Example: a raster 200 pixels wide for a tile 50 units wide gets an x scale
        // of 0.25.
        mg.drawImage(src,
            new AffineTransform(tw / src.getWidth(), 0f, 0f, th / src.getHeight(), x1 - u0 * tw, y1 - v0 * th), null);
        mg.setClip(was);
      });
    } finally {
      mg.dispose();
    }
    // Luminance mode turns each pixel white, with alpha set to alpha times luminance over 255,
    // using weights 0.2125, 0.7154 and 0.0721. Example: opaque white stays at alpha 255, opaque
    // black drops to 0. Transparent pixels stay untouched.
    if (mode.equals("luminance")) {
      for (int y = 0; y < cov.getHeight(); y++) {
        for (int x = 0; x < cov.getWidth(); x++) {
          int p = cov.getRGB(x, y);
          int a = p >>> 24;
          if (a != 0) {
            double lum = 0.2125 * ((p >> 16) & 255) + 0.7154 * ((p >> 8) & 255) + 0.0721 * (p & 255);
            cov.setRGB(x, y, ((int) Math.round(a * lum / 255.0) << 24) | 0xFFFFFF);
          }
        }
      }
    }
    return cov;
  }

  /**
   * Coverage of an SVG {@code <mask>} element over {@code area}: its content painted inside
   * the mask region, in luminance or alpha mode. Null when it paints nothing.
   */
  private BufferedImage maskElement(Svg.Node m, String mode, Svg.Node n, AffineTransform ctm, double[] vp, double fs,
      Rectangle area) {
    // Only mask elements produce coverage; a missing target or any other tag gives none.
    if (m == null || !m.tag.equals("mask")) {
      return null;
    }
    // maskUnits defaults to objectBoundingBox (anything but userSpaceOnUse), and maskContentUnits
    // to userSpaceOnUse. Bounds are computed only when either needs them. A missing or flat box
    // then removes this layer.
    boolean regionBox = !"userSpaceOnUse".equals(m.attrs.get("maskunits"));
    boolean contentBox = "objectBoundingBox".equals(m.attrs.get("maskcontentunits"));
    Rectangle2D bb = !regionBox && !contentBox ? null : bounds(n, vp, fs, 0, null);
    if ((regionBox || contentBox) && (bb == null || bb.getWidth() <= 0 || bb.getHeight() <= 0)) {
      return null;
    }
    double[] dflt = {-0.1, -0.1, 1.2, 1.2};                // -10% / 120% region defaults
    double[] r = new double[4];
    String[] names = {"x", "y", "width", "height"};
    // Bounding-box units read fractions and scale them by the box. User units resolve lengths
    // against the viewport, with the defaults scaled to it. Example: no attributes on a 200 x 100
    // box at (10, 20) gives x = -10, y = 10, width 240, height 120.
    for (int i = 0; i < 4; i++) {
      double ref = i % 2 == 0 ? vp[0] : vp[1];
      r[i] = regionBox ? glen(m.attrs.get(names[i]), ref, true, dflt[i])
          : glen(m.attrs.get(names[i]), ref, false, dflt[i] * ref);
      if (regionBox) {
        r[i] *= i % 2 == 0 ? bb.getWidth() : bb.getHeight();
      }
    }
    if (regionBox) {
      r[0] += bb.getX();
      r[1] += bb.getY();
    }
    // The negated comparisons also reject NaN sizes.
    if (!(r[2] > 0) || !(r[3] > 0)) {
      return null;
    }
    // mask-type is read from the attribute, else from the first match of a regex over the style
    // attribute.
    String type = m.attrs.get("mask-type");
    if (type == null && m.attrs.get("style") != null) {
      Matcher mt = Pattern.compile("mask-type\\s*:\\s*(\\w+)").matcher(m.attrs.get("style"));
      if (mt.find()) {
        type = mt.group(1);
      }
    }
    // Luminance applies when the layer's mode asks for it, or for match-source unless the mask
    // declares alpha. Example: mask-mode alpha always uses alpha; match-source with mask-type
    // unset uses luminance.
    boolean lum = mode.equals("luminance")
        || mode.equals("match-source") && !"alpha".equals(type == null ? null : type.trim());
    // Content space. With objectBoundingBox content units, the unit square maps onto the masked
    // element's box.
    AffineTransform ut = new AffineTransform(ctm);
    if (contentBox) {
      ut.translate(bb.getX(), bb.getY());
      ut.scale(bb.getWidth(), bb.getHeight());
    }
    BufferedImage cov = renderLayer(area, () -> {
      // The region clip is set in the element's user space, and then the transform switches to
      // content space. Graphics2D keeps clips in device space, so the clip stays where it was
      // placed.
      setT(new AffineTransform(ctm));
      g.clip(new Rectangle2D.Double(r[0], r[1], r[2], r[3]));
      setT(ut);
      // Mask content inherits from INITIAL down through the mask element itself, not from the
      // masked element.
      Map<String, String> base = inherit(m, new HashMap<>(INITIAL));
      // self means the mask element's own opacity and isolation are not applied.
      group(m, base, ut, vp, 1f, true);
    });
    // Same luminance-to-alpha conversion as in maskLayer.
    if (lum) {
      for (int y = 0; y < cov.getHeight(); y++) {
        for (int x = 0; x < cov.getWidth(); x++) {
          int p = cov.getRGB(x, y);
          int a = p >>> 24;
          if (a != 0) {
            double l = 0.2125 * ((p >> 16) & 255) + 0.7154 * ((p >> 8) & 255) + 0.0721 * (p & 255);
            cov.setRGB(x, y, ((int) Math.round(a * l / 255.0) << 24) | 0xFFFFFF);
          }
        }
      }
    }
    return cov;
  }

  /** Paint {@code body} into a fresh transparent layer covering {@code area} and return it. */
  private BufferedImage renderLayer(Rectangle area, Runnable body) {
    // Unlike the other layer helpers, this copies neither the outer clip nor the transform into
    // the layer; body must set its own. The caller owns the returned image.
    layerDepth++;
    BufferedImage layer = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D outer = g;
    AffineTransform outerShift = shift;
    int outerW = targetW, outerH = targetH;
    targetW = area.width;
    targetH = area.height;
    shift = AffineTransform.getTranslateInstance(-area.x, -area.y);
    g = setup(open(layer));
    try {
      body.run();
    } finally {
      g.dispose();
      close();
      g = outer;
      shift = outerShift;
      targetW = outerW;
      targetH = outerH;
      layerDepth--;
    }
    return layer;
  }

  /** Store {@code s} as the soft clip and hard-clip to its bounds grown by a pixel. */
  private void clipSoft(Shape s) {
    // The shape is kept so element can turn it into an anti-aliased mask; the hard clip only needs
    // to contain it. Growing the integer bounds by a pixel keeps partly covered edge pixels.
    // Callers set the transform to the shift only first, so canvas-space bounds become device
    // bounds.
    softClip = s;
    Rectangle b = s.getBounds();
    b.grow(1, 1);
    g.clip(b);
  }

  /**
   * Paint {@code n} through its {@code filter} list: the element is painted into a buffer at
   * device scale, the filter steps run over its pixels, and the result is drawn back.
   * True when the filter handled the element (even by painting nothing), false when the
   * filter list is empty and the element should paint normally.
   */
  private boolean filtered(Svg.Node n, String value, Map<String, String> inh, Map<String, String> mine,
      AffineTransform ctm, double[] vp, float fade, double fs) {
    // Effects.filter parses the value and resolves url(#id) only to filter elements in this tree;
    // fs feeds em units. A null or empty step list means the element paints normally.
    List<Effects.Step> steps = Effects.filter(value, 0xFF000000, (float) fs, 16f, UnitContext.NONE, ref -> {
      Svg.Node target = ref.startsWith("#") ? ids.get(ref.substring(1)) : null;
      return target != null && target.tag.equals("filter") ? target : null;
    }, 0f, 0f);
    if (steps == null || steps.isEmpty()) {
      return false;
    }
    // Basic shapes whose geometry is missing, or has no segments, produce nothing. True is still
    // returned, so the element is not painted unfiltered instead.
    boolean shape = !n.tag.equals("g") && !n.tag.equals("a") && !n.tag.equals("svg") && !n.tag.equals("use")
        && !n.tag.equals("text") && !n.tag.equals("image");
    if (shape) {
      Shape own = shape(n, vp, fs);
      if (own == null || own.getPathIterator(null).isDone()) {
        return true;
      }
    }
    // Plain geometry bounds without stroke growth, used as the filter's bounding box.
    Rectangle2D b = bounds(n, vp, fs, 0, null);
    double sx = Math.hypot(ctm.getScaleX(), ctm.getShearY());
    double sy = Math.hypot(ctm.getShearX(), ctm.getScaleY());
    // A collapsed scale (zero or NaN) leaves nothing to rasterize, so the element paints nothing.
    if (!(sx > 0) || !(sy > 0)) {
      return true;
    }
    // Missing bounds become a zero-sized box at the origin, so referenced filters still get a box
    // to work with.
    double bx = b == null ? 0 : b.getX();
    double by = b == null ? 0 : b.getY();
    double bw = b == null ? 0 : b.getWidth();
    double bh = b == null ? 0 : b.getHeight();
    int ux0 = Integer.MAX_VALUE, uy0 = Integer.MAX_VALUE;
    int ux1 = Integer.MIN_VALUE, uy1 = Integer.MIN_VALUE;
    boolean refs = false;
    double[] vis = layerVisible(ctm, sx, sy);
    // the buffer covers the union of the referenced filters' regions
    for (Effects.Step st : steps) {
      // Each referenced filter reports its region in buffer pixels, and the buffer covers the
      // union. The visible area, padded by its own larger side, is passed as a limit. A null
      // region makes the element paint nothing.
      if (st instanceof Effects.Reference r) {
        refs = true;
        int[] reg = SvgFilter.region(r.node(),
            new SvgFilter.Ctx(0, 0, sx, sy, bx, by, bw, bh, vp[0], vp[1], SvgFilter.fontSize(r.node())),
            vis == null ? null : padded(vis, Math.max(vis[2] - vis[0], vis[3] - vis[1])));
        if (reg == null) {
          return true;
        }
        ux0 = Math.min(ux0, reg[0]);
        uy0 = Math.min(uy0, reg[1]);
        ux1 = Math.max(ux1, reg[2]);
        uy1 = Math.max(uy1, reg[3]);
      }
    }
    // CSS filter functions only: the bounds grown by how far the effects reach
    if (!refs) {
      if (b == null) {
        return true;
      }
      // Outsets give how far the effects reach beyond the box in buffer pixels, after their
      // lengths are scaled by the mean device scale. Example: a box spanning x 10..60 at sx 2 with
      // a left outset of 8 gives ux0 = floor(20 - 8) = 12.
      float[] o = Effects.outsets(Effects.scaled(steps, (float) ((sx + sy) / 2)));
      ux0 = (int) Math.floor(bx * sx - o[0]);
      uy0 = (int) Math.floor(by * sy - o[1]);
      ux1 = (int) Math.ceil((bx + bw) * sx + o[2]);
      uy1 = (int) Math.ceil((by + bh) * sy + o[3]);
      // A buffer over forty million pixels is cut to the visible area, grown by the largest
      // outset. Pixels just off-screen can still spread into view.
      if ((long) (ux1 - ux0) * (uy1 - uy0) > 40_000_000L && vis != null) {
        int[] cut = padded(vis, Math.max(Math.max(o[0], o[1]), Math.max(o[2], o[3])));
        ux0 = Math.max(ux0, cut[0]);
        uy0 = Math.max(uy0, cut[1]);
        ux1 = Math.min(ux1, cut[2]);
        uy1 = Math.min(uy1, cut[3]);
      }
    }
    // A buffer that is empty, or still over forty million pixels with no known visible area,
    // paints nothing.
    int rw = ux1 - ux0, rh = uy1 - uy0;
    if (rw <= 0 || rh <= 0 || (vis == null && (long) rw * rh > 40_000_000L)) {
      return true;
    }
    // The buffer is premultiplied, and its int array is handed to EffectPixels below as it is.
    BufferedImage layer = new BufferedImage(rw, rh, BufferedImage.TYPE_INT_ARGB_PRE);
    Graphics2D outer = g;
    AffineTransform outerShift = shift;
    int outerW = targetW, outerH = targetH;
    Shape clip = outer.getClip();
    AffineTransform t = getT();
    // opacity applies after the filter, so the element paints opaque into the buffer
    float op = opacity(n.props.get("opacity"));
    // The property is removed while painting and put back in finally, because paintNode and group
    // read opacity from n.props. It is applied once, at composite time below.
    String saved = n.props.remove("opacity");
    // Buffer space is user space scaled by sx and sy, with no rotation or shear. ctm's remaining
    // rotation and shear are applied when the buffer is drawn back.
    AffineTransform scaled = AffineTransform.getScaleInstance(sx, sy);
    targetW = rw;
    targetH = rh;
    shift = AffineTransform.getTranslateInstance(-ux0, -uy0);
    g = setup(open(layer));
    layerDepth++;
    try {
      setT(scaled);
      // No clip in the buffer, so the whole filter region receives source pixels.
      g.setClip(null);
      paintNode(n, inh, mine, scaled, vp, 1f, fs);
    } finally {
      g.dispose();
      close();
      g = outer;
      shift = outerShift;
      targetW = outerW;
      targetH = outerH;
      layerDepth--;
      if (saved != null) {
        n.props.put("opacity", saved);
      }
    }
    // The steps modify this backing array in place, so the layer image sees the result without
    // copying.
    int[] px = ((DataBufferInt) layer.getRaster().getDataBuffer()).getData();
    float k = (float) ((sx + sy) / 2);
    // Steps run in order over the same pixels. Reference steps are rebuilt with the device scale,
    // the buffer offset (-ux0, -uy0), the bounding box and the viewport. CSS functions are scaled
    // by the mean scale k.
    for (Effects.Step st : steps) {
      Effects.Step run;
      if (st instanceof Effects.Reference r) {
        run = new Effects.Reference(r.node(), (float) sx, (float) sy, -ux0, -uy0, (float) bx,
            (float) by, (float) bw, (float) bh, (float) vp[0], (float) vp[1], (float) bw, (float) bh);
      } else {
        run = Effects.scaled(List.of(st), k).get(0);
      }
      EffectPixels.apply(px, rw, rh, run);
    }
    // back maps buffer pixels into user space. ctm with the scale undone, then translated by (ux0,
    // uy0). Example: at sx 2 with ux0 12, buffer pixel 0 lands at user x 6.
    AffineTransform back = new AffineTransform(ctm);
    try {
      back.concatenate(scaled.createInverse());
    } catch (NoninvertibleTransformException e) {
      return true;
    }
    back.translate(ux0, uy0);
    setT(back);
    Composite old = g.getComposite();
    // fade and the opacity removed above combine here, clamped to 0..1.
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, fade * op))));
    Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(layer, 0, 0, null);
    // The previous interpolation hint is restored only when there was one; otherwise bilinear
    // stays set.
    if (hint != null) {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
    }
    g.setComposite(old);
    g.setClip(clip);
    setT(t);
    return true;
  }

  /** The current surface's area in canvas coordinates, null when the shift cannot be inverted. */
  private Rectangle2D visibleCanvas() {
    // Inverting the shift maps the surface's pixels back to canvas coordinates. Example: shift
    // translate(-40, -30) with a 100 x 50 surface gives the canvas box (40, 30, 100, 50).
    try {
      return shift.createInverse().createTransformedShape(new Rectangle2D.Double(0, 0, targetW, targetH))
          .getBounds2D();
    } catch (NoninvertibleTransformException e) {
      return null;
    }
  }

  /**
   * The visible canvas mapped into a filter buffer's space (user space scaled by {@code sx, sy}),
   * as {@code {minX, minY, maxX, maxY}}; null when it cannot be mapped.
   */
  private double[] layerVisible(AffineTransform ctm, double sx, double sy) {
    Rectangle2D v = visibleCanvas();
    if (v == null) {
      return null;
    }
    try {
      // back is the buffer-to-canvas mapping that filtered draws with, without the buffer offset.
      // Its inverse carries the visible canvas into unshifted buffer pixels.
      AffineTransform back = new AffineTransform(ctm);
      back.concatenate(AffineTransform.getScaleInstance(sx, sy).createInverse());
      Rectangle2D r = back.createInverse().createTransformedShape(v).getBounds2D();
      return new double[] {r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY()};
    } catch (NoninvertibleTransformException e) {
      return null;
    }
  }

  /** {@code {minX, minY, maxX, maxY}} grown by {@code pad} on every side and rounded outwards. */
  private static int[] padded(double[] v, double pad) {
    // Example: {0.5, 1.2, 9.1, 10} padded by 2 gives {-2, -1, 12, 12}.
    return new int[] {(int) Math.floor(v[0] - pad), (int) Math.floor(v[1] - pad), (int) Math.ceil(v[2] + pad),
        (int) Math.ceil(v[3] + pad)};
  }

  /** Paint the element itself, after its clip, mask and filter have been arranged. */
  private void paintNode(Svg.Node n, Map<String, String> inh, Map<String, String> mine, AffineTransform ctm,
      double[] vp, float fade, double fs) {
    switch (n.tag) {
      case "g", "a" -> group(n, inh, ctm, vp, fade, false);
      case "svg" -> {
        // Nested svg: x and y default to 0, and width and height to the full current viewport.
        double x = len(n.attrs.get("x"), vp[0], fs, 0);
        double y = len(n.attrs.get("y"), vp[1], fs, 0);
        double w = len(n.attrs.get("width"), vp[0], fs, vp[0]);
        double h = len(n.attrs.get("height"), vp[1], fs, vp[1]);
        viewport(n, inh, ctm, x, y, w, h, n.attrs.get("viewbox"), n.attrs.get("preserveaspectratio"), fade);
      }
      case "use" -> use(n, mine, ctm, vp, fade);
      // text and image get the node's own opacity folded into fade here. group applies opacity for
      // g and a itself.
      case "text" -> text.text(n, mine, ctm, vp, fade * opacity(n.props.get("opacity")));
      case "image" -> image(n, mine, ctm, vp, fade * opacity(n.props.get("opacity")));
      default -> {
        // Shapes draw fill and stroke. Only path, line, polyline and polygon then place markers;
        // rect, circle and ellipse never do.
        Shape s = shape(n, vp, fs);
        if (s != null) {
          draw(s, mine, ctm, vp, fade * opacity(n.props.get("opacity")),
              "non-scaling-stroke".equals(n.props.get("vector-effect")));
          if (n.tag.equals("path") || n.tag.equals("line") || n.tag.equals("polyline")
              || n.tag.equals("polygon")) {
            markers(s, mine, ctm, vp, fade * opacity(n.props.get("opacity")), fs);
          }
        }
      }
    }
  }

  /**
   * The element's own transform as a 6-entry matrix: CSS {@code transform}/{@code translate}/
   * {@code rotate}/{@code scale}, else the attribute, plus any {@code offset-path} motion.
   * Null when the element is not transformed.
   */
  private float[] transformOf(Svg.Node n, Map<String, String> st, double[] vp, double fs) {
    String t = n.props.get("transform");
    String tr = n.props.get("translate");
    String ro = n.props.get("rotate");
    String sc = n.props.get("scale");
    String origin = n.props.get("transform-origin");
    // Without a CSS transform, the attribute is parsed. When it is not the identity, it is turned
    // back into a matrix() string, so Transforms.matrix handles both sources the same way.
    if (t == null) {
      String a = n.attrs.get("transform");
      AffineTransform at = a == null ? null : SvgPath.transform(a);
      if (at != null && !at.isIdentity()) {
        double[] m = new double[6];
        at.getMatrix(m);
        t = "matrix(" + m[0] + "," + m[1] + "," + m[2] + "," + m[3] + "," + m[4] + "," + m[5] + ")";
      }
    }
    String path = n.props.get("offset-path");
    boolean motion = path != null && !Transforms.none(path);
    // With nothing to apply, null tells element to keep the parent transform unchanged.
    if (t == null && tr == null && ro == null && sc == null && !motion) {
      return null;
    }
    if (origin == null) {
      // the attribute's unitless numbers are user units, i.e. px
      String a = n.attrs.get("transform-origin");
      // A missing or invalid origin means 0 0. A valid one gets px appended to bare numbers; the
      // lookarounds skip numbers followed by a letter, dot or percent sign. Example: 10 20%
      // becomes 10px 20%.
      origin = !Transforms.validOrigin(a) ? "0 0"
          : a.trim().replaceAll("(?<![\\w.%-])(-?[0-9.]+)(?![\\w.%])", "$1px");
    }
    // transform-box defaults to view-box, with the box at 0,0 sized to the viewport. Other boxes
    // use the element bounds, grown by stroke only for stroke-box and border-box. An element with
    // no bounds uses an empty box at the origin.
    String boxName = n.props.getOrDefault("transform-box", "view-box");
    double bx = 0, by = 0, bw = vp[0], bh = vp[1];
    if (!boxName.equals("view-box")) {
      boolean grown = boxName.equals("stroke-box") || boxName.equals("border-box");
      Rectangle2D b = bounds(n, vp, fs, 0, grown ? st : null);
      if (b == null) {
        b = new Rectangle2D.Double();
      }
      bx = b.getX();
      by = b.getY();
      bw = b.getWidth();
      bh = b.getHeight();
    }
    // The motion offset gets the viewport size and the element box, alongside the offset-*
    // properties with their default words.
    MotionPath.Offset off = !motion ? null
        : new MotionPath.Offset(path, n.props.getOrDefault("offset-distance", "0px"),
            n.props.getOrDefault("offset-rotate", "auto"), n.props.getOrDefault("offset-position", "normal"),
            n.props.getOrDefault("offset-anchor", "auto"),
            new float[] {0f, 0f, (float) vp[0], (float) vp[1], (float) (bx + bw), (float) (by + bh), (float) bx,
                (float) by, (float) bw, (float) bh}, null);
    // A missing transform is passed as none, so the individual translate, rotate and scale
    // properties and the motion offset are combined by Transforms.matrix.
    float[] m = Transforms.matrix(t == null ? "none" : t, tr, ro, sc, origin, (float) bx, (float) by, (float) bw,
        (float) bh, (float) fs, UnitContext.NONE, off);
    if (m != null) {
      for (int i = 0; i < 6; i++) {
        if (Math.abs(m[i]) < 1e-5f) {
          m[i] = 0f;                                   // snap rounding noise to exact zero
        }
      }
    }
    return m;
  }

  /**
   * {@code <use>}: paint the referenced element at {@code x, y}, wrapped in a group, or as a
   * new viewport for {@code symbol}/{@code svg}. Reference cycles paint nothing.
   */
  private void use(Svg.Node n, Map<String, String> mine, AffineTransform ctm, double[] vp, float fade) {
    // uses holds the targets currently being expanded. A target already on the list means a use
    // chain has looped back, and nothing is painted.
    Svg.Node target = ref(n);
    if (target == null || uses.contains(target)) {
      return;
    }
    // Also refuses a target that contains this use element. Expanding it would reach the same use
    // again through the target's own subtree.
    if (isAncestor(target, n)) {
      return;
    }
    double fs = fontSize(mine);
    AffineTransform at = new AffineTransform(ctm);
    // x and y shift the referenced content within the use's coordinate system.
    at.translate(len(n.attrs.get("x"), vp[0], fs, 0), len(n.attrs.get("y"), vp[1], fs, 0));
    // Pushed before painting and popped in finally. Removing the last index undoes exactly this
    // call's push.
    uses.add(target);
    try {
      float op = opacity(n.props.get("opacity"));
      if (!target.tag.equals("symbol") && !target.tag.equals("svg")) {
        // A fresh g wrapper with the target as its only child lets element apply the target's own
        // transform, clip and effects. The use's opacity rides on fade. self means mine is taken
        // as already resolved.
        Svg.Node wrapper = new Svg.Node("g", Map.of());
        wrapper.kids.add(target);
        setT(new AffineTransform());
        group(wrapper, mine, at, vp, fade * op, true);
      } else {
        // An svg target with display none renders nothing through use.
        if ("none".equals(target.props.get("display")) && target.tag.equals("svg")) {
          return;
        }
        Map<String, String> sym = inherit(target, mine);
        // The use element's width and height override the target's. When neither is given, the
        // viewport fills the current viewport.
        String w = n.attrs.getOrDefault("width", target.attrs.get("width"));
        String h = n.attrs.getOrDefault("height", target.attrs.get("height"));
        viewport(target, sym, at, 0, 0, len(w, vp[0], fs, vp[0]), len(h, vp[1], fs, vp[1]),
            target.attrs.get("viewbox"), target.attrs.get("preserveaspectratio"), fade * op);
      }
    } finally {
      uses.remove(uses.size() - 1);
    }
  }

  /** True when {@code a} is {@code n} or one of its ancestors. */
  private static boolean isAncestor(Svg.Node a, Svg.Node n) {
    // Walks up from n through parent links, so a is found when it equals n or lies anywhere above
    // it.
    for (Svg.Node p = n; p != null; p = p.parent) {
      if (p == a) {
        return true;
      }
    }
    return false;
  }

  /** The element a local {@code href}/{@code xlink:href} points at, null otherwise. */
  private Svg.Node ref(Svg.Node n) {
    // href is preferred over xlink:href, and only local fragment references resolve. An external
    // locator gives null.
    String href = n.attrs.getOrDefault("href", n.attrs.get("xlink:href"));
    if (href == null) {
      return null;
    }
    href = href.trim();
    return href.startsWith("#") ? ids.get(href.substring(1)) : null;
  }

  /** The geometry of a basic shape or path in user units, null when it has none. */
  private Shape shape(Svg.Node n, double[] vp, double fs) {
    Map<String, String> a = n.attrs;
    double dw = vp[0], dh = vp[1];
    // Lengths that are neither horizontal nor vertical, such as a circle's r, resolve percentages
    // against the diagonal divided by root 2. Example: a 300 x 400 viewport gives 500 / 1.414 ≈
    // 353.6, so r = 10% is about 35.4.
    double dd = Math.hypot(dw, dh) / Math.sqrt(2);        // reference for lengths that are neither x nor y
    switch (n.tag) {
      case "path" -> {
        // The fill rule found on the node or its ancestors is stored on the parsed path.
        Path2D.Double p = SvgPath.parse(a.get("d"));
        p.setWindingRule(rule(n, "fill-rule"));
        return p;
      }
      case "rect" -> {
        double x = len(a.get("x"), dw, fs, 0);
        double y = len(a.get("y"), dh, fs, 0);
        double w = len(a.get("width"), dw, fs, 0);
        double h = len(a.get("height"), dh, fs, 0);
        // A rect with zero or negative width or height has no geometry.
        if (w <= 0 || h <= 0) {
          return null;
        }
        double rx = len(a.get("rx"), dw, fs, Double.NaN);
        double ry = len(a.get("ry"), dh, fs, Double.NaN);
        // A missing or negative rx takes ry when that is valid, else 0. A missing or negative ry
        // then copies rx, and both are capped at half the side. Example: width 40, height 20 and
        // rx 15 with no ry gives rx 15 and ry 10.
        if (Double.isNaN(rx) || rx < 0) {
          rx = !Double.isNaN(ry) && !(ry < 0) ? ry : 0;
        }
        if (Double.isNaN(ry) || ry < 0) {
          ry = rx;
        }
        rx = Math.min(rx, w / 2);
        ry = Math.min(ry, h / 2);
        // If either radius ends up zero, the corners are square and a plain rectangle results.
        if (rx <= 0 || ry <= 0) {
          return new Rectangle2D.Double(x, y, w, h);
        }
        return Flatten.roundRect(x, y, w, h, rx, ry);
      }
      case "circle" -> {
        double r = len(a.get("r"), dd, fs, 0);
        if (r <= 0) {
          return null;
        }
        double cx = len(a.get("cx"), dw, fs, 0);
        double cy = len(a.get("cy"), dh, fs, 0);
        return Flatten.ellipse(cx, cy, r, r);
      }
      case "ellipse" -> {
        double rx = len(a.get("rx"), dw, fs, Double.NaN);
        double ry = len(a.get("ry"), dh, fs, Double.NaN);
        // A missing radius copies the other one. Both must be positive, which also rejects NaN
        // when neither is given.
        if (Double.isNaN(rx)) {
          rx = ry;
        }
        if (Double.isNaN(ry)) {
          ry = rx;
        }
        if (!(rx > 0) || !(ry > 0)) {
          return null;
        }
        double cx = len(a.get("cx"), dw, fs, 0);
        double cy = len(a.get("cy"), dh, fs, 0);
        return Flatten.ellipse(cx, cy, rx, ry);
      }
      case "line" -> {
        // Missing coordinates default to 0, so a line with no attributes is a single point at the
        // origin.
        return new Line2D.Double(len(a.get("x1"), dw, fs, 0), len(a.get("y1"), dh, fs, 0),
            len(a.get("x2"), dw, fs, 0), len(a.get("y2"), dh, fs, 0));
      }
      case "polyline", "polygon" -> {
        // Points are read as a flat number list. The loop bound drops a trailing odd coordinate,
        // and fewer than one pair gives no shape.
        double[] pts = SvgPath.numbers(a.get("points"));
        if (pts.length < 2) {
          return null;
        }
        Path2D.Double p = new Path2D.Double(rule(n, "fill-rule"));
        p.moveTo(pts[0], pts[1]);
        for (int i = 2; i + 1 < pts.length; i += 2) {
          p.lineTo(pts[i], pts[i + 1]);
        }
        if (n.tag.equals("polygon")) {
          p.closePath();
        }
        return p;
      }
      default -> {
        return null;
      }
    }
  }

  /** The winding rule from {@code prop} on {@code n} or its nearest ancestor that sets it. */
  private int rule(Svg.Node n, String prop) {
    // Checks the node, then its ancestors, for the first explicit value. Only evenodd selects the
    // even-odd rule; a missing value gives nonzero.
    String v = n.props.get(prop);
    for (Svg.Node p = n.parent; v == null && p != null; p = p.parent) {
      v = p.props.get(prop);
    }
    return "evenodd".equals(v) ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO;
  }

  /** A path vertex with the angles of the incoming and outgoing segments (NaN where absent). */
  private record Vertex(double x, double y, double in, double out) {}

  /** Direction from {@code (x0, y0)} to the first of {@code pts} that differs from it, null when none does. */
  private static double[] dir(double x0, double y0, double... pts) {
    // Points equal to the start are skipped. A curve whose first control point sits on its start
    // still gets a direction from the next distinct point.
    for (int i = 0; i + 1 < pts.length; i += 2) {
      if (pts[i] != x0 || pts[i + 1] != y0) {
        return new double[] {pts[i] - x0, pts[i + 1] - y0};
      }
    }
    return null;
  }

  /** The vertices of {@code s} in order, for marker placement. */
  private static List<Vertex> vertices(Shape s) {
    // Each entry is {x, y, incoming angle, outgoing angle}. A segment's starting direction becomes
    // the outgoing angle of the previous vertex, and its ending direction the incoming angle of
    // the new vertex.
    List<double[]> pts = new ArrayList<>();
    double[] c = new double[6];
    double cx = 0, cy = 0;
    double sx = 0, sy = 0;
    int subStart = -1;
    for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
      int t = it.currentSegment(c);
      // A moveto starts a subpath. Its vertex has no incoming angle, and its outgoing angle is
      // filled by the next segment.
      if (t == PathIterator.SEG_MOVETO) {
        cx = sx = c[0];
        cy = sy = c[1];
        pts.add(new double[] {cx, cy, Double.NaN, Double.NaN});
        subStart = pts.size() - 1;
        continue;
      }
      double[] d0 = null, d1 = null;
      double nx = cx, ny = cy;
      switch (t) {
        case PathIterator.SEG_LINETO -> {
          nx = c[0];
          ny = c[1];
          d0 = d1 = dir(cx, cy, nx, ny);
        }
        case PathIterator.SEG_QUADTO -> {
          nx = c[2];
          ny = c[3];
          d0 = dir(cx, cy, c[0], c[1], nx, ny);
          // The end tangent is found by walking back from the end point through the control
          // points, then reversing that direction.
          double[] r = dir(nx, ny, c[0], c[1], cx, cy);
          d1 = r == null ? null : new double[] {-r[0], -r[1]};
        }
        case PathIterator.SEG_CUBICTO -> {
          nx = c[4];
          ny = c[5];
          d0 = dir(cx, cy, c[0], c[1], c[2], c[3], nx, ny);
          double[] r = dir(nx, ny, c[2], c[3], c[0], c[1], cx, cy);
          d1 = r == null ? null : new double[] {-r[0], -r[1]};
        }
        default -> {                                   // close: a line back to the subpath start
          nx = sx;
          ny = sy;
          d0 = d1 = dir(cx, cy, nx, ny);
        }
      }
      // A drawing segment with no earlier vertex is ignored, so directions are only written for
      // vertices that exist.
      if (!pts.isEmpty()) {
        double[] last = pts.get(pts.size() - 1);
        if (d0 != null) {
          last[3] = Math.atan2(d0[1], d0[0]);
        }
        double ia = d1 == null ? Double.NaN : Math.atan2(d1[1], d1[0]);
        // A close adds a vertex at the subpath start. It carries the closing segment's incoming
        // angle and the first vertex's outgoing angle. The first vertex also takes that incoming
        // angle if it had none, so markers at a closed start bisect the corner.
        if (t == PathIterator.SEG_CLOSE) {
          double[] first = pts.get(subStart);
          pts.add(new double[] {nx, ny, ia, first[3]});
          if (Double.isNaN(first[2])) {
            first[2] = ia;
          }
        } else {
          pts.add(new double[] {nx, ny, ia, Double.NaN});
        }
        cx = nx;
        cy = ny;
      }
    }
    List<Vertex> out = new ArrayList<>();
    for (double[] p : pts) {
      out.add(new Vertex(p[0], p[1], p[2], p[3]));
    }
    return out;
  }

  /** The angle halfway between a vertex's incoming and outgoing directions. */
  private static double bisect(Vertex v) {
    // With one side missing, the other angle is used; with both missing, 0. Otherwise the unit
    // vectors are summed to get the mean direction. Example: in 0 and out π/2 give atan2(1, 1) =
    // π/4.
    if (Double.isNaN(v.in())) {
      return Double.isNaN(v.out()) ? 0 : v.out();
    }
    if (Double.isNaN(v.out())) {
      return v.in();
    }
    return Math.atan2(Math.sin(v.in()) + Math.sin(v.out()), Math.cos(v.in()) + Math.cos(v.out()));
  }

  /** Paint {@code marker-start}/{@code -mid}/{@code -end} at the vertices of {@code s}. */
  private void markers(Shape s, Map<String, String> st, AffineTransform ctm, double[] vp, float fade, double fs) {
    if (!"visible".equals(st.get("visibility"))) {
      return;
    }
    Svg.Node[] m = new Svg.Node[3];
    boolean any = false;
    String[] names = {"marker-start", "marker-mid", "marker-end"};
    // Markers resolve only through url(#id) to marker elements; any other value leaves that slot
    // empty.
    for (int i = 0; i < 3; i++) {
      String v = st.get(names[i]);
      String id = v == null ? null : MaskTiles.url(v);
      if (id != null && id.startsWith("#")) {
        Svg.Node k = ids.get(id.substring(1));
        if (k != null && k.tag.equals("marker")) {
          m[i] = k;
          any = true;
        }
      }
    }
    // Markers painted inside markers stop after five levels, so marker content carrying markers
    // cannot recurse without limit.
    if (!any || markerDepth > 4) {
      return;
    }
    List<Vertex> vs = vertices(s);
    if (vs.isEmpty()) {
      return;
    }
    // The stroke width resolves against the normalized diagonal, defaulting to 1. Markers scale by
    // it unless markerUnits is userSpaceOnUse.
    double sw = len(st.get("stroke-width"), Math.hypot(vp[0], vp[1]) / Math.sqrt(2), fs, 1);
    markerDepth++;
    try {
      for (int i = 0; i < vs.size(); i++) {
        // The first vertex takes marker-start, the last marker-end, and all those between take
        // marker-mid. A single vertex counts as a start.
        int which = i == 0 ? 0 : i == vs.size() - 1 ? 2 : 1;
        if (m[which] == null) {
          continue;
        }
        Vertex v = vs.get(i);
        double angle = bisect(v);
        String orient = m[which].attrs.getOrDefault("orient", "0").trim();
        // auto-start-reverse turns only the start marker by π, and auto uses the bisected angle.
        // Any other value is read as degrees, 0 when it holds no number.
        if (orient.equals("auto-start-reverse")) {
          angle = which == 0 ? angle + Math.PI : angle;
        } else if (!orient.equals("auto")) {
          angle = Math.toRadians(SvgPath.numbers(orient).length > 0 ? SvgPath.numbers(orient)[0] : 0);
        }
        drawMarker(m[which], v, angle, sw, ctm, fade, fs);
      }
    } finally {
      markerDepth--;
    }
  }

  /** Paint one marker at {@code v}, rotated by {@code angle} and scaled by the stroke width {@code sw}. */
  private void drawMarker(Svg.Node mk, Vertex v, double angle, double sw, AffineTransform ctm, float fade, double fs) {
    Map<String, String> a = mk.attrs;
    // markerWidth and markerHeight default to 3. Percentages resolve against 0.
    double mw = len(a.get("markerwidth"), 0, fs, 3);
    double mh = len(a.get("markerheight"), 0, fs, 3);
    if (mw <= 0 || mh <= 0) {
      return;
    }
    double[] vb = SvgPath.viewBox(a.get("viewbox"));
    AffineTransform fit = SvgPath.fit(vb, a.get("preserveaspectratio"), mw, mh);
    if (fit == null) {
      return;
    }
    // refX and refY are read in viewBox units.
    double rx = len(a.get("refx"), vb != null ? vb[2] : 0, fs, 0);
    double ry = len(a.get("refy"), vb != null ? vb[3] : 0, fs, 0);
    double[] ref = {rx, ry};
    // Mapping through fit converts the reference point to marker viewport units. The final
    // translate then puts that point exactly on the vertex.
    fit.transform(ref, 0, ref, 0, 1);
    AffineTransform at = new AffineTransform(ctm);
    at.translate(v.x(), v.y());
    at.rotate(angle);
    if (!"userSpaceOnUse".equals(a.get("markerunits"))) {
      at.scale(sw, sw);
    }
    at.translate(-ref[0], -ref[1]);
    Shape clip = g.getClip();
    setT(at);
    // Overflow defaults to hidden. Only visible and auto let marker content spill past its box.
    String ov = mk.props.getOrDefault("overflow", a.getOrDefault("overflow", "hidden")).trim();
    if (!ov.equals("visible") && !ov.equals("auto")) {
      // The clip is set before fit is concatenated, so it is the markerWidth x markerHeight
      // viewport box, not the viewBox.
      g.clip(new Rectangle2D.Double(0, 0, mw, mh));
    }
    at.concatenate(fit);
    double[] vp = vb != null ? new double[] {vb[2], vb[3]} : new double[] {mw, mh};
    // markers inherit from their own ancestors, not from the marked shape
    Map<String, String> inh = new HashMap<>(INITIAL);
    // The chain runs from the root down to the marker. Every ancestor except the marker itself is
    // applied, because group resolves the marker's own values.
    List<Svg.Node> chain = new ArrayList<>();
    for (Svg.Node p = mk; p != null; p = p.parent) {
      chain.add(0, p);
    }
    for (int i = 0; i < chain.size() - 1; i++) {
      inh = inherit(chain.get(i), inh);
    }
    // self is false, so the marker's own opacity and isolation do apply.
    group(mk, inh, at, vp, fade, false);
    setT(new AffineTransform());
    g.setClip(clip);
  }

  /**
   * Package-level entry point that always strokes with normal scaling.
   */
  void draw(Shape s, Map<String, String> st, AffineTransform ctm, double[] vp, float fade) {
    draw(s, st, ctm, vp, fade, false);
  }

  /** Fill and stroke {@code s} in the order {@code paint-order} asks for. */
  private void draw(Shape s, Map<String, String> st, AffineTransform ctm, double[] vp, float fade, boolean nonScaling) {
    // Only visible draws; hidden and collapse skip both fill and stroke.
    if (!"visible".equals(st.get("visibility"))) {
      return;
    }
    if (s instanceof Path2D.Double p) {
      // Paths take the fill rule from the resolved style map, replacing the rule shape stored from
      // the node.
      p.setWindingRule("evenodd".equals(st.get("fill-rule")) ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
    }
    setT(ctm);
    // The anti-aliasing hint is saved and restored in finally, so crisp rendering for one shape
    // never carries over to the next.
    Object smoothing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
    if (Svg.crisp(st.get("shape-rendering"))) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }
    try {
      // The default order is fill then stroke. Svg.strokeFirst swaps it.
      if (Svg.strokeFirst(st.get("paint-order"))) {
        strokeShape(s, st, ctm, vp, fade, nonScaling);
        fillShape(s, st, ctm, vp, fade);
      } else {
        fillShape(s, st, ctm, vp, fade);
        strokeShape(s, st, ctm, vp, fade, nonScaling);
      }
    } finally {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, smoothing);
    }
  }

  private void fillShape(Shape s, Map<String, String> st, AffineTransform ctm, double[] vp, float fade) {
    // The shape's own box is the reference for objectBoundingBox gradients and patterns.
    Rectangle2D box = s.getBounds2D();
    float fo = fade * opacity(st.get("fill-opacity"));
    Paint fill = paint(st.get("fill"), st, box, vp, fo);
    // Lines have no interior and never fill. A null paint with opacity left may still be a pattern
    // url.
    if (fill != null && !(s instanceof Line2D)) {
      g.setPaint(fill);
      g.fill(Flatten.of(s, g.getTransform()));
    } else if (fill == null && !(s instanceof Line2D) && fo > 0) {
      Svg.Node pat = patternOf(st.get("fill"));
      if (pat != null) {
        fillPattern(s, pat, box, vp, ctm, fo);
      }
    }
  }

  private void strokeShape(Shape s, Map<String, String> st, AffineTransform ctm, double[] vp, float fade,
      boolean nonScaling) {
    Rectangle2D box = s.getBounds2D();
    // Stroke opacity multiplies fade; at zero, no paint results and no pattern lookup runs.
    float so = fade * opacity(st.get("stroke-opacity"));
    Paint stroke = paint(st.get("stroke"), st, box, vp, so);
    Svg.Node pat = stroke == null && so > 0 ? patternOf(st.get("stroke")) : null;
    // A stroke is built only when there is a color, gradient or pattern to draw with.
    BasicStroke bs = stroke == null && pat == null ? null : stroke(st, vp);
    if (bs == null) {
      return;
    }
    if (pat != null) {
      // Pattern strokes fill the stroke outline with the pattern, clipped through fillPattern.
      Shape outline = bs.createStrokedShape(s);
      // Non-scaling strokes carry the shape into host space, the canvas scale before any viewport,
      // stroke it there and carry it back. Example: under a viewport scale of 4 with a host scale
      // of 2, a width-1 stroke ends up 2 pixels wide rather than 8.
      if (nonScaling && hostBase != null) {
        try {
          AffineTransform toHost = hostBase.createInverse();
          toHost.concatenate(ctm);
          outline = toHost.createInverse()
              .createTransformedShape(bs.createStrokedShape(toHost.createTransformedShape(s)));
        } catch (NoninvertibleTransformException e) {
          return;
        }
      }
      fillPattern(outline, pat, box, vp, ctm, so);
      return;
    }
    g.setPaint(stroke);
    if (nonScaling && hostBase != null) {
      try {
        AffineTransform toHost = hostBase.createInverse();
        toHost.concatenate(ctm);
        Shape outline = bs.createStrokedShape(toHost.createTransformedShape(s));
        g.fill(Flatten.of(toHost.createInverse().createTransformedShape(outline), g.getTransform()));
      } catch (NoninvertibleTransformException e) {
        // a collapsed transform draws no stroke
      }
      return;
    }
    // The stroke is drawn by filling the outline BasicStroke produces from the shape.
    g.setStroke(bs);
    g.fill(Flatten.of(bs.createStrokedShape(s), g.getTransform()));
  }

  /** Image cache keyed by locator; a dead href records the miss as an absent entry. */
  private final Map<String, Optional<SvgImages.Pic>> pics = new HashMap<>();

  /** The decoded picture for {@code href}, cached across the tree; null when it cannot be loaded. */
  private SvgImages.Pic pic(String href, boolean rootNone) {
    // Overload for locators that honor their orientation.
    return pic(href, rootNone, false);
  }
  private SvgImages.Pic pic(String href, boolean rootNone, boolean unturned) {
    if (href == null) {
      return null;
    }
    // The key combines the rootNone and unturned flags with the href, so one file loaded two ways
    // is cached twice. A failed load is cached as empty, so a dead href is tried only once per
    // painter.
    return pics.computeIfAbsent(
        (rootNone ? "n:" : "m:") + (unturned ? "u:" : "") + href,
        h -> Optional.ofNullable(SvgImages.load(href, rootNone, unturned))).orElse(null);
  }

  /** {@code image-orientation: none} collapses to unturned rasterization, where the picture
   * otherwise honors its EXIF orientation. */
  private static boolean unturned(Map<String, String> st) {
    // Any other value, including a missing one, leaves the picture's orientation applied.
    return "none".equals(st.get("image-orientation"));
  }

  /** True when {@code mask-image} has a layer the engine can paint: an SVG {@code <mask>},
   * an image that loads, or another image value such as a gradient. */
  private boolean maskUsable(String maskImage) {
    // Parses the value alone, with every other mask property at its initial value. The first
    // usable layer answers true.
    for (MaskTiles l : MaskTiles.layers(k -> k.equals("mask-image")
        ? maskImage : MASK_INITIAL.get(k))) {
      String image = l.image().trim();
      if (image.equals("none")) {
        continue;
      }
      String href = MaskTiles.url(image);
      if (href != null && href.startsWith("#")) {
        Svg.Node m = ids.get(href.substring(1));
        if (m != null && m.tag.equals("mask")) {
          return true;                    // instanced at paint time
        }
        continue;
      }
      if (href != null && pic(href, false) == null) {
        continue;
      }
      return true;                        // images that load, gradients and other image values
    }
    return false;
  }

  /** SVG2 {@code <image href>}; legacy producers often use {@code xlink:href}. */
  private static String imageHref(Svg.Node n) {
    // href wins when both are present.
    String href = n.attrs.get("href");
    return href != null ? href : n.attrs.get("xlink:href");
  }

  /** The placed box {@code {x, y, w, h}} for an image -- attributes first; with no placement size the box is the
   * intrinsic size, else the missing dimension scales by the picture's aspect ratio. Without a picture both
   * sizes must be given, else null. */
  private double[] imageBox(Svg.Node n, SvgImages.Pic p, double[] vp, double fs) {
    // Example: a 200 x 100 picture with width 50 and no height gets height 50 * 100 / 200 = 25.
    double x = len(n.attrs.get("x"), vp[0], fs, 0), y = len(n.attrs.get("y"), vp[1], fs, 0);
    double w = len(n.attrs.get("width"), vp[0], fs, Double.NaN), h = len(n.attrs.get("height"), vp[1], fs, Double.NaN);
    if (p == null) {
      return !Double.isNaN(w) && !Double.isNaN(h) ? new double[] {x, y, w, h} : null;
    }
    if (Double.isNaN(w) && Double.isNaN(h)) {
      w = p.w();
      h = p.h();
    } else if (Double.isNaN(w)) {
      w = h * p.w() / p.h();
    } else if (Double.isNaN(h)) {
      h = w * p.h() / p.w();
    }
    return new double[] {x, y, w, h};
  }

  /** {@code <image>}: resolve the picture, place it by its box and fit it by {@code preserveAspectRatio}. */
  private void image(Svg.Node n, Map<String, String> st, AffineTransform ctm, double[] vp, float alpha) {
    if (!"visible".equals(st.get("visibility"))) {
      return;
    }
    // Image elements load with rootNone true and mask images with false, so the two land under
    // separate cache keys.
    SvgImages.Pic p = pic(imageHref(n), true, unturned(st));
    if (p == null) {
      return;                                                // dead href -> nothing (never broken glyphs)
    }
    double[] r = imageBox(n, p, vp, fontSize(st));
    setT(ctm);
    Composite old = g.getComposite();
    // Alpha is clamped to 0..1 before it becomes a composite, and the previous composite is put
    // back after drawing.
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
    SvgImages.draw(g, p, r[0], r[1], r[2], r[3], n.attrs.get("preserveaspectratio"));
    g.setComposite(old);
  }


  /**
   * Inherited presentation at {@code n}, resolved from {@link #INITIAL} down its parent chain.
   */
  static Map<String, String> inheritedAt(Svg.Node n) {
    // Recurses to the root first, so ancestors apply top down. Each call costs one pass per
    // ancestor.
    Map<String, String> m = n.parent == null ? new HashMap<>(INITIAL) : inheritedAt(n.parent);
    return inherit(n, m);
  }

  /**
   * The pattern target of a {@code url(#id)} fill/stroke value, null for non-URL values and
   * references to anything but a pattern.
   */
  Svg.Node patternOf(String v) {
    // Quotes around the id are stripped. A missing closing parenthesis takes the rest of the
    // string.
    if (v == null || !v.trim().startsWith("url(")) {
      return null;
    }
    int close = v.indexOf(')');
    String id = v.substring(v.indexOf('(') + 1, close < 0 ? v.length() : close).trim().replace("\"", "").replace("'", "");
    Svg.Node n = id.startsWith("#") ? ids.get(id.substring(1)) : null;
    return n != null && n.tag.equals("pattern") ? n : null;
  }

  /**
   * Fill {@code shape} with a tiled pattern: the pattern content is painted into every
   * visible tile cell, clipped to the shape and to the cell. Attributes inherit through
   * {@code href} first-wins; a degenerate tile or a vast grid paints nothing.
   */
  private void fillPattern(Shape shape, Svg.Node pat, Rectangle2D box, double[] vp, AffineTransform ctm, float alpha) {
    Map<String, String> a = new HashMap<>();
    Svg.Node content = null;
    Set<Svg.Node> seen = new HashSet<>();
    // Follows the href chain from the pattern, collecting attributes with the nearest pattern
    // winning. The loop stops at a repeat, at a non-pattern, or after 15 nodes. The first pattern
    // in the chain with children supplies the content.
    for (Svg.Node n = pat; n != null && seen.add(n) && seen.size() < 16 && n.tag.equals("pattern"); n = ref(n)) {
      for (Map.Entry<String, String> e : n.attrs.entrySet()) {
        a.putIfAbsent(e.getKey(), e.getValue());
      }
      if (content == null && !n.kids.isEmpty()) {
        content = n;
      }
    }
    if (content == null) {
      return;
    }

    // patternUnits defaults to objectBoundingBox: anything but userSpaceOnUse.
    boolean bbox = !"userSpaceOnUse".equals(a.get("patternunits"));
    double fs = 16;                                            // font-size default, patterns don't inherit paint's
    double tx = len(a.get("x"), bbox ? 1 : vp[0], fs, 0), ty = len(a.get("y"), bbox ? 1 : vp[1], fs, 0);
    double tw = len(a.get("width"), bbox ? 1 : vp[0], fs, 0), th = len(a.get("height"), bbox ? 1 : vp[1], fs, 0);
    // Example: x 0.25 and width 0.5 on a box at x 10 with width 200 gives a tile at x 60, 100
    // units wide.
    if (bbox) {
      tx = box.getX() + tx * box.getWidth();
      ty = box.getY() + ty * box.getHeight();
      tw *= box.getWidth();
      th *= box.getHeight();
    }
    if (!(tw > 0) || !(th > 0)) {
      return;                                  // degenerate tile: invisible, and must not fill black
    }

    // tiles are laid out in the shape's space plus patternTransform
    AffineTransform base = new AffineTransform(ctm);
    // patternTransform goes between the shape's transform and the tile layout.
    AffineTransform pt = SvgPath.transform(a.get("patterntransform"));
    if (pt != null) {
      base.concatenate(pt);
    }

    // only the cells covering the visible part of the shape are painted
    Rectangle2D need;
    try {
      // The shape in canvas space is cut to the current surface's canvas window. Carried back into
      // tile space, the remaining part bounds which cells are needed.
      Area vis = new Area(ctm.createTransformedShape(shape));
      vis.intersect(new Area(shift.createInverse().createTransformedShape(new Rectangle2D.Double(0, 0, targetW, targetH))));
      if (vis.isEmpty()) {
        return;
      }
      need = base.createInverse().createTransformedShape(vis).getBounds2D();
    } catch (NoninvertibleTransformException e) {
      return;
    }
    // Example: need spanning x 0..95 with tx 10 and tw 20 gives columns floor(-0.5) = -1 to
    // ceil(4.25) = 5, that is six cells.
    double di0 = Math.floor((need.getMinX() - tx) / tw), di1 = Math.ceil((need.getMaxX() - tx) / tw);
    double dj0 = Math.floor((need.getMinY() - ty) / th), dj1 = Math.ceil((need.getMaxY() - ty) / th);
    double count = (di1 - di0) * (dj1 - dj0);
    // A negative or NaN count, or one too large for int, paints nothing.
    if (!(count >= 0) || count > Integer.MAX_VALUE) {
      return;
    }
    int i0 = (int) di0;
    int i1 = (int) di1;
    int j0 = (int) dj0;
    int j1 = (int) dj1;

    // A viewBox wins over patternContentUnits. objectBoundingBox content scales by the shape's box
    // size.
    AffineTransform inner = new AffineTransform();
    double[] vb = SvgPath.viewBox(a.get("viewbox"));
    if (vb != null) {
      inner = SvgPath.fit(vb, a.get("preserveaspectratio"), tw, th);
    } else if (!"userSpaceOnUse".equals(a.getOrDefault("patterncontentunits", "userSpaceOnUse"))) {
      inner.scale(box.getWidth(), box.getHeight());   // patternContentUnits=objectBoundingBox
    }

    // The shape clip is applied in the shape's own space and captured in device space, so each
    // tile can re-install it under its own transform.
    setT(ctm);
    Shape before = g.getClip();
    g.clip(shape);
    Shape shapeClip = deviceClip();
    // Pattern content inherits down its own ancestor chain, not from the shape it fills.
    Map<String, String> mine = inheritedAt(content);
    for (int j = j0; j < j1; j++) {
      for (int i = i0; i < i1; i++) {
        AffineTransform tile = new AffineTransform(base);
        tile.translate(tx + i * tw, ty + j * th);
        setT(tile);
        clipTo(shapeClip);                                     // every tile is bounded by the fill shape
        g.clip(new Rectangle2D.Double(0, 0, tw, th));          // and by its own cell
        // A cell whose clip is empty is skipped before any child is painted.
        if (g.getClipBounds() == null || g.getClipBounds().isEmpty()) {
          continue;           // cell entirely clipped away, painting would be discarded
        }
        Shape tileClip = deviceClip();
        tile.concatenate(inner);
        for (Svg.Node k : content.kids) {
          // Children paint under the tile transform with fade alpha. clipTo afterwards brings back
          // the cell clip for the next child.
          element(k, mine, tile, vp, alpha);
          clipTo(tileClip);                                   // restore the cell's clip after each child
        }
      }
    }
    setT(ctm);
    g.setClip(before);                            // a tile's rectangle clip never outlives its cell
  }
  /**
   * The current clip in device space, for restoring it later through {@link #clipTo}.
   */
  private Shape deviceClip() {
    // Captured in device space so it survives later transform changes and can be re-installed
    // exactly.
    Shape c = g.getClip();
    return c == null ? null : g.getTransform().createTransformedShape(c);
  }

  /**
   * Replace the clip with a device-space shape, keeping the current transform.
   */
  private void clipTo(Shape device) {
    // With the identity transform, setClip takes the shape as device coordinates. Restoring the
    // transform afterwards leaves the clip where it was placed.
    AffineTransform t = g.getTransform();
    g.setTransform(new AffineTransform());
    g.setClip(device);
    g.setTransform(t);
  }

  /** The resolved stroke, null when no visible stroke results. */
  private BasicStroke stroke(Map<String, String> st, double[] vp) {
    double fs = fontSize(st);
    double dd = Math.hypot(vp[0], vp[1]) / Math.sqrt(2);
    // stroke-width resolves against the normalized diagonal and defaults to 1. Zero, negative or
    // NaN means no stroke.
    double w = len(st.get("stroke-width"), dd, fs, 1);
    if (!(w > 0)) {
      return null;
    }
    int cap;
    // st must hold stroke-linecap and stroke-linejoin, as maps built from INITIAL always do; a
    // switch on a null string throws.
    switch (st.get("stroke-linecap")) {
      case "round" -> cap = BasicStroke.CAP_ROUND;
      case "square" -> cap = BasicStroke.CAP_SQUARE;
      default -> cap = BasicStroke.CAP_BUTT;
    }
    int join;
    switch (st.get("stroke-linejoin")) {
      case "round" -> join = BasicStroke.JOIN_ROUND;
      case "bevel" -> join = BasicStroke.JOIN_BEVEL;
      default -> join = BasicStroke.JOIN_MITER;
    }
    // The miter limit defaults to 4 and is raised to at least 1 when the stroke is built.
    double limit = len(st.get("stroke-miterlimit"), 0, fs, 4);
    float[] dash = null;
    String da = st.get("stroke-dasharray");
    if (da != null && !da.trim().equals("none")) {
      // Entries may be separated by spaces or commas. Each resolves like a length against the
      // diagonal.
      String[] words = CssWords.splitSpacesCommas(da.trim());
      List<Float> d = new ArrayList<>();
      double sum = 0;
      boolean bad = false;
      for (String wd : words) {
        double v = len(wd, dd, fs, Double.NaN);
        if (Double.isNaN(v) || v < 0) {
          bad = true;
        }
        d.add((float) v);
        sum += v;
      }
      // A negative or unparsable entry, or an all-zero sum, drops dashing and strokes solid. An
      // odd list is repeated once, and each dash is raised to at least 1e-4. Example: 5 2 1
      // becomes 5, 2, 1, 5, 2, 1.
      if (!bad && sum > 0) {
        int n = d.size() % 2 == 1 ? d.size() * 2 : d.size();      // odd lists double per spec
        dash = new float[n];
        for (int i = 0; i < n; i++) {
          dash[i] = Math.max(1e-4f, d.get(i % d.size()));
        }
        double total = 0;
        for (float v : dash) {
          total += v;
        }
        double off = len(st.get("stroke-dashoffset"), dd, fs, 0);
        // The offset wraps into 0..total, negatives included. Example: total 16 with offset -3
        // gives phase 13.
        float phase = (float) (((off % total) + total) % total);
        return new BasicStroke((float) w, cap, join, (float) Math.max(1, limit), dash, phase);
      }
    }
    return new BasicStroke((float) w, cap, join, (float) Math.max(1, limit));
  }

  /**
   * Resolve a paint property into a {@link Paint}: a color already multiplied by
   * {@code alpha}, a gradient paint, or {@code null} (none, or an unresolvable
   * {@code url()} without fallback -- draws nothing). {@code currentColor} comes
   * from {@code color}.
   */
  Paint paint(String v, Map<String, String> st, Rectangle2D box, double[] vp, float alpha) {
    if (v == null) {
      return null;
    }
    v = v.trim();
    // none, or zero alpha after multiplying fade and opacity, draws nothing.
    if (v.equals("none") || alpha <= 0) {
      return null;
    }
    // currentColor resolves from the color property, defaulting to opaque black.
    int current = color(st.get("color"), 0xFF000000);
    // Only linear and radial gradients resolve to a paint. Other targets fall back to the text
    // after the closing parenthesis when there is any, else to null, and fillShape or strokeShape
    // then look for a pattern.
    if (v.startsWith("url(")) {
      int close = v.indexOf(')');
      if (close < 0) {
        return null;
      }
      String id = v.substring(4, close).trim().replace("\"", "").replace("'", "");
      Svg.Node gn = id.startsWith("#") ? ids.get(id.substring(1)) : null;
      String fallback = v.substring(close + 1).trim();
      if (gn == null || !(gn.tag.equals("lineargradient") || gn.tag.equals("radialgradient"))) {
        return fallback.isEmpty() ? null : paint(fallback, st, box, vp, alpha);
      }
      return gradient(gn, box, vp, alpha, current);
    }
    int c = color(v, current);
    return withAlpha(c, alpha);
  }

  /** ARGB {@code c} with its alpha scaled by {@code alpha}. */
  private static Color withAlpha(int argb, float alpha) {
    // Example: 0xFF00FF00 at alpha 0.5 keeps green with alpha round(255 * 0.5) = 128.
    int a = Math.round((argb >>> 24) * Math.max(0, Math.min(1, alpha)));
    return new Color((a << 24) | (argb & 0xFFFFFF), true);
  }

  /** Resolve a color property ({@code fill="red"}, {@code stop-color}, {@code flood-color}); invalid values give black. */
  static int color(String v, int current) {
    // null and currentcolor (in any case) give current; a string Colors rejects gives opaque
    // black.
    if (v == null) {
      return current;
    }
    String t = v.trim();
    if (t.equalsIgnoreCase("currentcolor")) {
      return current;
    }
    if (!Colors.valid(t)) {
      return 0xFF000000;
    }
    return Colors.parse(t, current);
  }

  /** Build a gradient {@link Paint} from a {@code linearGradient}/{@code radialGradient} and its {@code href} chains. */
  private Paint gradient(Svg.Node gn, Rectangle2D box, double[] vp, float alpha, int current) {
    // Attributes collect along the href chain with the nearest gradient winning. Stops come from
    // the first gradient in the chain that has any.
    Map<String, String> a = new HashMap<>();
    List<Svg.Node> stops = null;
    Set<Svg.Node> seen = new HashSet<>();
    for (Svg.Node n = gn; n != null && seen.add(n) && seen.size() < 16; n = ref(n)) {
      for (Map.Entry<String, String> e : n.attrs.entrySet()) {
        a.putIfAbsent(e.getKey(), e.getValue());
      }
      if (stops == null) {
        List<Svg.Node> own = new ArrayList<>();
        for (Svg.Node k : n.kids) {
          if (k.tag.equals("stop")) {
            own.add(k);
          }
        }
        if (!own.isEmpty()) {
          stops = own;
        }
      }
    }
    if (stops == null) {
      return null;
    }
    int n = stops.size();
    float[] f = new float[n];
    Color[] c = new Color[n];
    float last = 0;
    for (int i = 0; i < n; i++) {
      Svg.Node s = stops.get(i);
      String off = s.attrs.getOrDefault("offset", "0").trim();
      // Offsets accept fractions or percentages, are clamped to 0..1, and never decrease. Example:
      // offsets 0.6 then 30% give 0.6 and 0.6.
      float o = off.endsWith("%") ? parse(off.substring(0, off.length() - 1), 0) / 100f : parse(off, 0);
      o = Math.max(last, Math.max(0, Math.min(1, o)));
      last = o;
      f[i] = o;
      // stop-color defaults to black. currentColor takes the stop's own color, else the painted
      // element's.
      int sc = color(s.props.getOrDefault("stop-color", "black"), color(s.props.get("color"), current));
      c[i] = withAlpha(sc, alpha * opacity(s.props.get("stop-opacity")));
    }
    // A single stop paints as a solid color.
    if (n == 1) {
      return c[0];
    }
    boolean bbox = !"userSpaceOnUse".equals(a.get("gradientunits"));
    AffineTransform t = new AffineTransform();
    double rw = vp[0], rh = vp[1];                      // userSpaceOnUse geometry against the viewport
    double rd = Math.hypot(rw, rh) / Math.sqrt(2);
    // In objectBoundingBox units, the unit square maps onto the shape's box and all references
    // become 1. A flat box gives no paint.
    if (bbox) {
      if (box.getWidth() <= 0 || box.getHeight() <= 0) {
        return null;
      }
      t.translate(box.getX(), box.getY());
      t.scale(box.getWidth(), box.getHeight());
      rw = rh = rd = 1;                                           // unit space maps onto the box
    }
    AffineTransform gt = SvgPath.transform(a.get("gradienttransform"));
    if (gt != null) {
      t.concatenate(gt);
    }
    // A collapsed gradient matrix paints the last stop's color.
    if (Math.abs(t.getDeterminant()) < 1e-12) {
      return c[c.length - 1];                     // degenerate matrix -> last color
    }
    SvgGradientPaint.Spread spread = switch (a.getOrDefault("spreadmethod", "pad")) {
      case "reflect" -> SvgGradientPaint.Spread.REFLECT;
      case "repeat" -> SvgGradientPaint.Spread.REPEAT;
      default -> SvgGradientPaint.Spread.PAD;
    };
    if (gn.tag.equals("lineargradient")) {
      // Default vector runs from 0,0 to 100%,0, that is left to right across the box or the
      // viewport.
      double x1 = glen(a.get("x1"), rw, bbox, 0), y1 = glen(a.get("y1"), rh, bbox, 0);
      double x2 = glen(a.get("x2"), rw, bbox, bbox ? 1 : rw), y2 = glen(a.get("y2"), rh, bbox, 0);
      // A zero-length vector also paints the last stop's color.
      if (Math.hypot(x2 - x1, y2 - y1) < 1e-9) {
        return c[c.length - 1];
      }
      return new SvgGradientPaint(false, x1, y1, x2, y2, 0, 0, 0, f, c, spread, t).linearRgb(linearRgb(gn));
    }
    // The center and radius default to 50%.
    double cx = glen(a.get("cx"), rw, bbox, bbox ? 0.5 : rw / 2), cy = glen(a.get("cy"), rh, bbox, bbox ? 0.5 : rh / 2);
    double r = glen(a.get("r"), rd, bbox, bbox ? 0.5 : rd / 2);
    if (!(r > 0)) {
      return c[c.length - 1];       // r=0 -> final color (spec), NOT invisible
    }
    // The focal point defaults to the center.
    double fx = glen(a.get("fx"), rw, bbox, cx), fy = glen(a.get("fy"), rh, bbox, cy);
    return new SvgGradientPaint(true, cx, cy, 0, 0, r, fx, fy, f, c, spread, t).linearRgb(linearRgb(gn));
  }

  /** True when the nearest {@code color-interpolation} on the gradient or its ancestors is {@code linearRGB}. */
  private static boolean linearRgb(Svg.Node gn) {
    // The nearest element declaring color-interpolation, as a property or attribute, decides;
    // inherit passes the question upward. None found means sRGB interpolation.
    for (Svg.Node n = gn; n != null; n = n.parent) {
      String v = n.props.get("color-interpolation");
      if (v == null) {
        v = n.attrs.get("color-interpolation");
      }
      if (v != null && !v.equals("inherit")) {
        return v.trim().equalsIgnoreCase("linearRGB");
      }
    }
    return false;
  }

  /**
   * A gradient or mask geometry coordinate: a fraction or percentage for
   * {@code objectBoundingBox}, else a length against {@code ref}.
   */
  private static double glen(String v, double ref, boolean bbox, double fallback) {
    // Example: with bbox, 25% gives 0.25 and 0.3 gives 0.3. User-space values go through
    // SvgPath.length with a font size of 16.
    if (v == null) {
      return fallback;
    }
    String t = v.trim();
    if (bbox) {
      return t.endsWith("%") ? parse(t.substring(0, t.length() - 1), 0) / 100f : parse(t, (float) fallback);
    }
    double d = SvgPath.length(t, ref, 16);
    return Double.isNaN(d) ? fallback : d;
  }

  /**
   * Apply the clip region {@code n} declares -- a url-referenced clipPath, else a
   * CSS basic shape. False when the clip leaves nothing to paint.
   */
  private boolean applyClip(Svg.Node n, AffineTransform ctm, double[] vp, double fs) {
    // No clip-path means the element paints unclipped.
    String v = n.props.get("clip-path");
    if (v == null) {
      return true;
    }
    // A non-url value is a CSS basic shape.
    if (!v.trim().startsWith("url(")) {
      return applyShape(n, v.trim(), ctm, vp, fs);
    }
    int close = v.indexOf(')');
    String id = close < 0 ? "" : v.substring(v.indexOf('(') + 1, close).trim().replace("\"", "").replace("'", "");
    Svg.Node cp = id.startsWith("#") ? ids.get(id.substring(1)) : null;
    // A url that names nothing, or names a non-clipPath, leaves the element unclipped.
    if (cp == null || !cp.tag.equals("clippath")) {
      return true;
    }
    // Clip geometry is built in canvas space: ctm, then the clipPath's own transform, then the
    // bounding-box mapping when it applies.
    AffineTransform t = new AffineTransform(ctm);
    AffineTransform own = SvgPath.transform(cp.attrs.get("transform"));
    if (own != null) {
      t.concatenate(own);
    }
    // With objectBoundingBox units, an element without bounds clips everything away.
    if ("objectBoundingBox".equals(cp.attrs.get("clippathunits"))) {
      Rectangle2D b = bounds(n, vp, fs, 0, null);
      if (b == null || b.isEmpty()) {
        return false;
      }
      t.translate(b.getX(), b.getY());
      t.scale(b.getWidth(), b.getHeight());
    }
    List<Shape> parts = new ArrayList<>();
    for (Svg.Node k : cp.kids) {
      // Text nodes and children with display none contribute nothing.
      if (k.tag.equals("#text") || "none".equals(k.props.get("display"))) {
        continue;
      }
      // A use child is replaced by the element it references; an unresolved use is skipped.
      Svg.Node shapeNode = k.tag.equals("use") ? ref(k) : k;
      if (shapeNode == null) {
        continue;
      }
      Shape s = shapeNode.tag.equals("text")
          ? text.geometry(shapeNode, ctm, vp)
          : shape(shapeNode, vp, fs);
      if (s == null) {
        continue;
      }
      if (s instanceof Path2D.Double p) {
        // clip-rule is looked up on the child and its ancestors, not on the clipped element.
        p.setWindingRule(rule(k, "clip-rule"));
      }
      AffineTransform kt = new AffineTransform(t);
      AffineTransform kk = SvgPath.transform(k.attrs.get("transform"));
      if (kk != null) {
        kt.concatenate(kk);
      }
      parts.add(kt.createTransformedShape(s));
    }
    // The parts are already in canvas space, so only the surface shift remains on g.
    setT(new AffineTransform());
    if (parts.isEmpty()) {
      g.clip(new Rectangle2D.Double());                          // empty clipPath -> nothing paints (spec)
      return false;
    }
    // Several parts are unioned into one Area; a single part is used as it is.
    if (parts.size() == 1) {
      clipSoft(parts.get(0));
    } else {
      Area area = new Area();
      for (Shape p : parts) {
        area.add(new Area(p));
      }
      clipSoft(area);
    }
    // Empty clip bounds mean nothing can paint, so element skips the node.
    Rectangle cb = g.getClipBounds();
    return cb != null && !cb.isEmpty();
  }
  /** CSS {@code clip-path: <shape()> <box>} -- turned into SVG through Effects.shapeSvg,
   * then placed on the CSS reference box. */
  private boolean applyShape(Svg.Node n, String v, AffineTransform ctm, double[] vp, double fs) {
    if (v.equals("none") || v.isEmpty()) {
      return true;
    }
    // The reference box defaults to stroke-box, and the last box keyword in the value wins.
    // margin-box and border-box count as stroke-box; content-box and padding-box count as
    // fill-box.
    String box = "stroke-box";
    for (String t : Effects.tokens(v)) {
      switch (t) {
        case "view-box" -> box = "view-box";
        case "stroke-box", "border-box", "margin-box" -> box = "stroke-box";
        case "fill-box", "content-box", "padding-box" -> box = "fill-box";
        default -> {}
      }
    }
    Rectangle2D r;
    if (box.equals("view-box")) {
      r = new Rectangle2D.Double(0, 0, vp[0], vp[1]);
    } else {
      // An empty stroke map grows the bounds by any stroke the node itself declares. The fill box
      // uses the bare geometry.
      r = bounds(n, vp, fs, 0, box.equals("stroke-box") ? Map.of() : null);
      if (r == null) {
        return true;
      }
    }
    // Effects.shapeSvg renders the shape for a box of the reference size as SVG text. Its first
    // element is parsed back into geometry in box-local units, offset to the box origin, and
    // mapped to canvas space.
    String doc = Effects.shapeSvg(v, (float) r.getWidth(), (float) r.getHeight(),
        (float) fs, 16, UnitContext.NONE);
    Svg.Node root = doc == null ? null : Svg.parseFile(doc);
    if (root == null || root.kids.isEmpty()) {
      return true;
    }
    Svg.Node k = root.kids.get(0);
    Shape sh = shape(k, new double[] {r.getWidth(), r.getHeight()}, fs);
    if (sh == null) {
      return true;
    }
    if (sh instanceof Path2D.Double p) {
      p.setWindingRule("evenodd".equals(k.attrs.get("fill-rule")) ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
    }
    AffineTransform t = new AffineTransform(ctm);
    t.translate(r.getX(), r.getY());
    setT(new AffineTransform());
    clipSoft(t.createTransformedShape(sh));
    Rectangle cb = g.getClipBounds();
    return cb != null && !cb.isEmpty();
  }

  /**
   * The user-space union bbox of everything {@code n} paints, children mapped by their own transforms,
   * {@code null} for nothing. With {@code stroke} non-null, stroked shapes grow by half their stroke width.
   * Nesting deeper than 32 levels is cut off.
   */
  private Rectangle2D bounds(Svg.Node n, double[] vp, double fs, int depth, Map<String, String> stroke) {
    // The depth limit cuts off deeply nested trees and returns null for anything below it.
    if (depth > 32) {
      return null;
    }

    // Images report their placed box, using the inherited image-orientation for the picture
    // lookup.
    if (n.tag.equals("image")) {
      double[] r = imageBox(n, pic(imageHref(n), true, unturned(inheritedAt(n))), vp, fs);
      return r == null ? null : new Rectangle2D.Double(r[0], r[1], r[2], r[3]);
    }
    Map<String, String> own = stroke == null
        ? null
        : inherit(n, stroke);

    // Text is measured through SvgText at the identity transform, so the result stays in user
    // units.
    Shape s = n.tag.equals("text")
        ? text.geometry(n, new AffineTransform(), vp) : shape(n, vp, fs);
    if (s != null) {
      Rectangle2D b = s.getBounds2D();
      String st = own != null
          ? own.get("stroke")
          : null;
      // Stroke growth needs a stroke in the map and no non-scaling-stroke. The width resolves with
      // no percentage reference and font size 16. Example: a 10 x 10 box at the origin with
      // stroke-width 4 becomes -2, -2, 14, 14.
      if (st != null && !st.equals("none") && !"non-scaling-stroke".equals(n.props.get("vector-effect"))) {
        double half = Math.max(0, SvgPath.length(own.getOrDefault("stroke-width", "1"), 0, 16)) / 2.0;
        b = new Rectangle2D.Double(b.getX() - half, b.getY() - half, b.getWidth() + 2 * half, b.getHeight() + 2 * half);
      }
      return b;
    }
    Rectangle2D out = null;
    // Containers take the union of their children's boxes. Children without bounds are skipped,
    // and no children gives null.
    for (Svg.Node k : n.kids) {
      Rectangle2D b = bounds(k, vp, fs, depth + 1, own);
      if (b == null) {
        continue;
      }
      // Only the child's transform attribute is applied, not CSS transforms or offset-path.
      AffineTransform kt = SvgPath.transform(k.attrs.get("transform"));
      if (kt != null) {
        b = kt.createTransformedShape(b).getBounds2D();
      }
      out = out == null
          ? b
          : out.createUnion(b);
    }
    return out;
  }
  /** The element font-size, {@code em} lengths hang on it. */
  static double fontSize(Map<String, String> st) {
    // Resolved against a reference of 16. Zero, negative and NaN results give 16, and values above
    // 4096 are capped.
    double v = SvgPath.length(st.get("font-size"), 16, 16);
    return v > 0 ? Math.min(v, 4096) : 16;
  }

  /**
   * The first number of a number list, or the fallback when the list has none.
   */
  static double first(String list, double fallback) {
    double[] v = SvgPath.numbers(list);
    return v.length > 0
        ? v[0]
        : fallback;
  }

  private static double len(String v, double ref, double fs, double fallback) {
    // NaN from SvgPath.length, which covers missing or unparsable input here, becomes the
    // fallback.
    double d = SvgPath.length(v, ref, fs);
    return Double.isNaN(d) ? fallback : d;
  }

  /**
   * Example: 50% gives 0.5, 1.5 gives 1, -1 gives 0, and an unparsable value gives 1.
   */
  private static float opacity(String v) {
    if (v == null) {
      return 1f;
    }
    String t = v.trim();
    float f = t.endsWith("%") ? parse(t.substring(0, t.length() - 1), 100) / 100f : parse(t, 1);
    return Math.max(0, Math.min(1, f));
  }

  private static float parse(String v, float fallback) {
    // A null input falls back too, since the NullPointerException from trim is a RuntimeException.
    try {
      return Float.parseFloat(v.trim());
    } catch (RuntimeException bad) {
      return fallback;
    }
  }
}
