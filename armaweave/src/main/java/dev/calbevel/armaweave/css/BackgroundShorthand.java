/*
 * Expands the layered image shorthands into their longhand lists: background and mask read each
 * comma-separated layer's image, position / size, repeat, attachment, origin and clip (and, for
 * the last background layer, the colour); border-image and mask-border read source, slice /
 * width / outset and repeat. A missing part takes its longhand's initial value; a part given
 * twice, or a word no part takes, throws IllegalArgumentException.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** background, mask, background-position, border-image and mask-border. */
public final class BackgroundShorthand {

    private BackgroundShorthand() {}

    /** The longhands of background. */
    public static final List<String> BACKGROUND = List.of("background-image", "background-position-x",
            "background-position-y", "background-size", "background-repeat", "background-attachment",
            "background-origin", "background-clip", "background-color");

    /** The longhands of mask-border. */
    public static final List<String> MASK_BORDER = List.of("mask-border-source", "mask-border-slice",
            "mask-border-width", "mask-border-outset", "mask-border-repeat", "mask-border-mode");

    /** The longhands of border-image. */
    public static final List<String> BORDER_IMAGE = List.of("border-image-source", "border-image-slice",
            "border-image-width", "border-image-outset", "border-image-repeat");

    /**
     * Repeat keywords. A layer may give two in a row, one per axis, but repeat-x and repeat-y
     * stand alone, and the pair test in layer() refuses any second word starting with "repeat-".
     */
    private static final List<String> REPEATS = List.of("repeat", "repeat-x", "repeat-y", "no-repeat", "space", "round");
    /**
     * Box keywords for origin and clip alike. layer() gives the first one it meets to origin and
     * the second to clip, so background and mask share one list without checking which property a
     * word suits.
     */
    private static final List<String> BOXES = List.of("border-box", "padding-box", "content-box", "text",
            "border-area", "fill-box", "stroke-box", "view-box", "no-clip");
    /**
     * positionXY also uses this list to tell a keyword from its offset: a following word outside
     * the list is taken as that keyword's offset.
     */
    private static final List<String> POSITION_WORDS = List.of("left", "right", "top", "bottom", "center");

    /** One layer's parts. */
    private static final class Layer {
        /**
         * Each part stays null until its words are read. Null means "take the initial value" in
         * the expanders, and it is also how layer() spots a part given twice. mode and composite
         * are set only for mask layers, and color only for the last background layer.
         */
        String image, position, size, repeat, attachment, origin, clip, color, mode, composite;
    }

    /** Expands background. */
    public static void background(String value, Map<String, String> out) {
        // Each comma item is one layer, read on its own.
        List<String> items = StyleSheet.splitTop(value, ',');
        List<Layer> layers = new ArrayList<>();
        // Only the final layer may carry a colour. In "url(a.png), red" the word red is read as
        // the colour, while in "red, url(a.png)" red reaches the last branch of layer() and
        // throws.
        for (int i = 0; i < items.size(); i++) layers.add(layer(items.get(i).trim(), i == items.size() - 1, false));
        List<String> image = new ArrayList<>(), px = new ArrayList<>(), py = new ArrayList<>(), size = new ArrayList<>(),
                repeat = new ArrayList<>(), att = new ArrayList<>(), origin = new ArrayList<>(), clip = new ArrayList<>();
        String color = "transparent";
        for (Layer l : layers) {
            image.add(l.image == null ? "none" : l.image);
            // A layer with no position starts at "0% 0%", which the two-word case of positionXY
            // splits into x "0%" and y "0%".
            String[] xy = positionXY(l.position == null ? "0% 0%" : l.position);
            px.add(xy[0]);
            py.add(xy[1]);
            size.add(l.size == null ? "auto" : l.size);
            repeat.add(l.repeat == null ? "repeat" : l.repeat);
            att.add(l.attachment == null ? "scroll" : l.attachment);
            origin.add(l.origin == null ? "padding-box" : l.origin);
            // A single box word sets both origin and clip: "content-box" gives content-box for
            // both. A layer with no box word gets a padding-box origin and a border-box clip.
            clip.add(l.clip == null ? (l.origin == null ? "border-box" : l.origin) : l.clip);
            // Only the last layer can set a colour, so this stays transparent unless that layer
            // named one.
            if (l.color != null) color = l.color;
        }
        // Every layer adds exactly one item to each list, so item n of each longhand belongs to
        // layer n. background-color, written last, is one value, not a list.
        out.put("background-image", String.join(", ", image));
        out.put("background-position-x", String.join(", ", px));
        out.put("background-position-y", String.join(", ", py));
        out.put("background-size", String.join(", ", size));
        out.put("background-repeat", String.join(", ", repeat));
        out.put("background-attachment", String.join(", ", att));
        out.put("background-origin", String.join(", ", origin));
        out.put("background-clip", String.join(", ", clip));
        out.put("background-color", color);
    }

    /** Expands mask. */
    public static void mask(String value, Map<String, String> out) {
        List<String> items = StyleSheet.splitTop(value, ',');
        List<String> image = new ArrayList<>(), pos = new ArrayList<>(), size = new ArrayList<>(), repeat = new ArrayList<>(),
                origin = new ArrayList<>(), clip = new ArrayList<>(), mode = new ArrayList<>(), comp = new ArrayList<>();
        for (String item : items) {
            // Mask layers never take a colour or attachment words (those words then throw in
            // layer()), but they do take mode and composite words.
            Layer l = layer(item.trim(), false, true);
            image.add(l.image == null ? "none" : l.image);
            // Unlike background, the mask position stays one string and is not split into x and y;
            // the mask origin below defaults to border-box rather than padding-box.
            pos.add(l.position == null ? "0% 0%" : l.position);
            size.add(l.size == null ? "auto" : l.size);
            repeat.add(l.repeat == null ? "repeat" : l.repeat);
            origin.add(l.origin == null ? "border-box" : l.origin);
            clip.add(l.clip == null ? (l.origin == null ? "border-box" : l.origin) : l.clip);
            mode.add(l.mode == null ? "match-source" : l.mode);
            comp.add(l.composite == null ? "add" : l.composite);
        }
        out.put("mask-image", String.join(", ", image));
        out.put("mask-position", String.join(", ", pos));
        out.put("mask-size", String.join(", ", size));
        out.put("mask-repeat", String.join(", ", repeat));
        out.put("mask-origin", String.join(", ", origin));
        out.put("mask-clip", String.join(", ", clip));
        out.put("mask-mode", String.join(", ", mode));
        out.put("mask-composite", String.join(", ", comp));
    }

    /** Expands background-position into its x and y lists. */
    public static void position(String value, Map<String, String> out) {
        List<String> xs = new ArrayList<>(), ys = new ArrayList<>();
        // Each comma layer is split on its own, e.g. "left top, 10px" gives x "left, 10px" and y
        // "top, center".
        for (String item : StyleSheet.splitTop(value, ',')) {
            String[] xy = positionXY(item.trim());
            xs.add(xy[0]);
            ys.add(xy[1]);
        }
        out.put("background-position-x", String.join(", ", xs));
        out.put("background-position-y", String.join(", ", ys));
    }

    /** Expands border-image. */
    public static void borderImage(String value, Map<String, String> out) {
        // border-image defaults slice to 100% and width to 1. imageBorder returns six parts but
        // BORDER_IMAGE has five names, so the mode part is not written.
        String[] p = imageBorder(value, "100%", "1", false);
        for (int i = 0; i < BORDER_IMAGE.size(); i++) out.put(BORDER_IMAGE.get(i), p[i]);
    }

    /** Expands mask-border. */
    public static void maskBorder(String value, Map<String, String> out) {
        // mask-border defaults slice to 0 and width to auto, accepts luminance and alpha as a mode
        // word, and writes all six parts.
        String[] p = imageBorder(value, "0", "auto", true);
        for (int i = 0; i < MASK_BORDER.size(); i++) out.put(MASK_BORDER.get(i), p[i]);
    }

    /** source, slice, width, outset, repeat (and mode) of a border image value. */
    private static String[] imageBorder(String value, String slice0, String width0, boolean mode) {
        // Null means the part was not seen; a second occurrence of a part already seen throws.
        String source = null, slice = null, width = null, outset = null, repeat = null, md = null;
        // The slash checks below compare whole words with "/", so they rely on Shorthands.words
        // giving a slash as a word of its own.
        List<String> w = Shorthands.words(value);
        for (int i = 0; i < w.size(); ) {
            String t = w.get(i), low = t.toLowerCase(Locale.ROOT);
            // contains("gradient(") accepts every gradient function, e.g.
            // repeating-radial-gradient(...), as the source.
            if (low.equals("none") || low.startsWith("url(") || low.contains("gradient(") || low.startsWith("image(")
                    || low.startsWith("image-set(") || low.startsWith("cross-fade(")) {
                if (source != null) throw new IllegalArgumentException("two sources");
                source = t;
                i++;
            } else if (List.of("stretch", "repeat", "round", "space").contains(low)) {
                if (repeat != null) throw new IllegalArgumentException("two repeats");
                int j = i + 1;
                if (j < w.size() && List.of("stretch", "repeat", "round", "space").contains(w.get(j).toLowerCase(Locale.ROOT))) j++;
                repeat = String.join(" ", w.subList(i, j));
                i = j;
            } else if (mode && (low.equals("luminance") || low.equals("alpha"))) {
                if (md != null) throw new IllegalArgumentException("two modes");
                md = low;
                i++;
            } else {
                if (slice != null) throw new IllegalArgumentException("two slices");
                int j = i;
                List<String> s = new ArrayList<>();
                while (j < w.size() && numeric(w.get(j)) || j < w.size() && w.get(j).equalsIgnoreCase("fill")) s.add(w.get(j++));
                if (s.isEmpty()) throw new IllegalArgumentException("bad border image part " + t);
                slice = String.join(" ", s);
                // After the slice, "/ width" and then "/ outset" may follow. "30 fill / 10px /
                // 2px" gives slice "30 fill", width "10px" and outset "2px". "30 / / 2px" leaves
                // width at its default, and "30 /" with nothing after throws.
                if (j < w.size() && w.get(j).equals("/")) {
                    j++;
                    List<String> ws = new ArrayList<>();
                    while (j < w.size() && (numeric(w.get(j)) || w.get(j).equalsIgnoreCase("auto"))) ws.add(w.get(j++));
                    if (!ws.isEmpty()) width = String.join(" ", ws);
                    if (j < w.size() && w.get(j).equals("/")) {
                        j++;
                        List<String> os = new ArrayList<>();
                        while (j < w.size() && numeric(w.get(j))) os.add(w.get(j++));
                        if (os.isEmpty()) throw new IllegalArgumentException("outset expected");
                        outset = String.join(" ", os);
                    } else if (ws.isEmpty()) throw new IllegalArgumentException("width expected");
                }
                i = j;
            }
        }
        // Unset parts take their defaults: source none, outset 0, repeat stretch and mode alpha.
        return new String[] {source == null ? "none" : source, slice == null ? slice0 : slice, width == null ? width0 : width,
            outset == null ? "0" : outset, repeat == null ? "stretch" : repeat, md == null ? "alpha" : md};
    }

    private static boolean numeric(String t) {
        // An empty word maps to a space, which none of the tests accept.
        char c = t.isEmpty() ? ' ' : t.charAt(0);
        // A sign counts only when more follows, so a lone "-" is not numeric. The image test in
        // layer() runs first, so a word like -webkit-image-set(...) never reaches this.
        return Character.isDigit(c) || c == '.' || c == '+' || c == '-' && t.length() > 1 || t.toLowerCase(Locale.ROOT).startsWith("calc(");
    }

    /** One layer's parts; the colour only on the last background layer. */
    private static Layer layer(String item, boolean last, boolean mask) {
        Layer l = new Layer();
        // Each word goes to the first test below that it passes, so the order decides ties; a
        // numeric word, for instance, is taken as a position before the colour test sees it.
        List<String> w = Shorthands.words(item);
        for (int i = 0; i < w.size(); ) {
            String t = w.get(i), low = t.toLowerCase(Locale.ROOT);
            if (low.equals("none") || low.startsWith("url(") || low.contains("gradient(") || low.startsWith("image(")
                    || low.startsWith("image-set(") || low.startsWith("-webkit-image-set(") || low.startsWith("cross-fade(")
                    || low.startsWith("element(") || low.startsWith("paint(")) {
                if (l.image != null) throw new IllegalArgumentException("two images");
                l.image = t;
                i++;
            } else if (REPEATS.contains(low)) {
                if (l.repeat != null) throw new IllegalArgumentException("two repeats");
                int j = i + 1;
                // A second repeat word is taken only when the first is not repeat-x or repeat-y
                // and the second is a repeat word not starting with "repeat-". "repeat no-repeat"
                // reads as one pair, while "repeat-x round" stops after repeat-x, and round then
                // throws as a second repeat.
                if (!low.equals("repeat-x") && !low.equals("repeat-y") && j < w.size()
                        && REPEATS.contains(w.get(j).toLowerCase(Locale.ROOT)) && !w.get(j).toLowerCase(Locale.ROOT).startsWith("repeat-")) j++;
                l.repeat = String.join(" ", w.subList(i, j)).toLowerCase(Locale.ROOT);
                i = j;
            } else if (!mask && (low.equals("scroll") || low.equals("fixed") || low.equals("local"))) {
                if (l.attachment != null) throw new IllegalArgumentException("two attachments");
                l.attachment = low;
                i++;
            } else if (BOXES.contains(low)) {
                // The first box word is the origin, the second the clip, and a third throws.
                if (l.origin == null) l.origin = low;
                else if (l.clip == null) l.clip = low;
                else throw new IllegalArgumentException("three boxes");
                i++;
            } else if (mask && CssWords.in(low, "alpha", "luminance", "match-source")) {
                l.mode = low;
                i++;
            } else if (mask && CssWords.in(low, "add", "subtract", "intersect", "exclude")) {
                l.composite = low;
                i++;
            } else if (POSITION_WORDS.contains(low) || numeric(t)) {
                if (l.position != null) throw new IllegalArgumentException("two positions");
                int j = i;
                List<String> pos = new ArrayList<>();
                while (j < w.size() && pos.size() < 4 && (POSITION_WORDS.contains(w.get(j).toLowerCase(Locale.ROOT)) || numeric(w.get(j))))
                    pos.add(w.get(j++));
                l.position = String.join(" ", pos);
                if (j < w.size() && w.get(j).equals("/")) {
                    j++;
                    List<String> sz = new ArrayList<>();
                    while (j < w.size() && sz.size() < 2 && (numeric(w.get(j)) || CssWords.in(w.get(j).toLowerCase(Locale.ROOT), "auto", "cover", "contain")))
                        sz.add(w.get(j++));
                    // A slash with no size word after it throws.
                    if (sz.isEmpty()) throw new IllegalArgumentException("size expected");
                    l.size = String.join(" ", sz);
                }
                i = j;
            } else if (!mask && last && l.color == null && Colors.valid(t)) {
                l.color = t;
                i++;
            } else throw new IllegalArgumentException("unexpected " + t);
        }
        return l;
    }

    /** A position's x and y parts, keyword pairs put in x-then-y order. */
    static String[] positionXY(String pos) {
        List<String> w = Shorthands.words(pos);
        if (w.isEmpty()) throw new IllegalArgumentException("empty position");
        if (w.size() == 1) {
            String t = w.get(0).toLowerCase(Locale.ROOT);
            // One word: top or bottom fixes y and centres x. Any other word, keyword or length, is
            // x with y centred, e.g. "10px" gives ["10px", "center"].
            if (t.equals("top") || t.equals("bottom")) return new String[] {"center", t};
            return new String[] {w.get(0), "center"};
        }
        if (w.size() == 2) {
            String a = w.get(0).toLowerCase(Locale.ROOT), b = w.get(1).toLowerCase(Locale.ROOT);
            // Two words are swapped when they read as y then x: "top left" gives ["left", "top"]
            // and "center right" gives ["right", "center"]. "10px 20px" stays in order.
            if (a.equals("top") || a.equals("bottom") || b.equals("left") || b.equals("right")) return new String[] {w.get(1), w.get(0)};
            return new String[] {w.get(0), w.get(1)};
        }
        // Three or four words: keyword-offset pairs.
        String x = null, y = null;
        for (int i = 0; i < w.size(); i++) {
            String k = w.get(i).toLowerCase(Locale.ROOT);
            // A keyword takes the next word as its offset when that word is not itself a keyword:
            // "right 10px bottom 5px" gives x "right 10px" and y "bottom 5px".
            String part = i + 1 < w.size() && !POSITION_WORDS.contains(w.get(i + 1).toLowerCase(Locale.ROOT)) ? k + " " + w.get(++i) : k;
            if (k.equals("left") || k.equals("right")) x = part;
            else if (k.equals("top") || k.equals("bottom")) y = part;
            else if (k.equals("center")) { if (x == null) x = part; else y = part; }
            else throw new IllegalArgumentException("bad position " + pos);
        }
        // A side that no keyword named is centred.
        return new String[] {x == null ? "center" : x, y == null ? "center" : y};
    }
}
