/*
 * Chooses the image URL for an img element. choose tries each source that precedes the img inside
 * a picture parent, filtering on type and media, then falls back to the img's own srcset. pick
 * turns a srcset into candidates through parse, converting width descriptors to densities with the
 * slot width from sourceSize, and returns the best one for the display scale.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.css.Numbers;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.image.ImageDecoders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Picks an image URL for a renderer with a known size and pixel ratio:  {@code srcset} descriptors
 * ({@code Nw}/{@code Nx}), the {@code sizes} attribute, and the
 * {@code media}/{@code type} conditions of a parent {@code <picture>} {@code <source>}.
 */
final class SrcSet {

    /**
     * Density is image pixels per CSS pixel: an x descriptor as written, or a w descriptor divided
     * by the slot width, so 800w in a 400px slot gives 2.
     */
    private record Candidate(String url, double density) {}

    /** Chosen source:  the URL plus the density it applies at. */
    record Chosen(String url, double density) {}

    private SrcSet() {}
    
    /** Returns the source to render, or null when no srcset applies. */
    static Chosen choose(Element img, Media.State s) {
        
        // The loop stops at the img, and the first source whose srcset yields a candidate wins.
        Element pic = img.parent();
        if (pic != null && pic.tag().equals("picture")) {
            for (Node n : pic.children()) {
                if (n == img) break;
                if (!(n instanceof Element src) || !src.tag().equals("source")) continue;
                
                String type = src.attr("type");
                // A missing type always passes; otherwise its trimmed, lower-cased form must be in
                // TYPES, or ImageDecoders must accept the raw value.
                if (type != null && !TYPES.contains(type.trim().toLowerCase(java.util.Locale.ROOT)) && !ImageDecoders.supports(type)) {
                    continue;
                }
                
                String media = src.attr("media");
                if (media != null && !media.isBlank() && !Media.parse(media).matches(s)) { 
                    continue;
                }
                
                String srcset = src.attr("srcset");
                if (srcset != null && !srcset.isBlank()) {
                    Chosen c = pick(srcset, src.attr("sizes"), null, s);
                    if (c != null) return c;
                }
            }
        }
        
        String srcset = img.attr("srcset");
        // Only here does src join as a 1x candidate; a srcset that yields nothing returns null,
        // not src.
        if (srcset != null && !srcset.isBlank()) return pick(srcset, img.attr("sizes"), img.attr("src"), s);
        
        return null;
    }

    static Chosen pick(String srcset, String sizes, String src, Media.State s) {
        List<Candidate> list = new ArrayList<>();
        double size = sourceSize(sizes, s);
        boolean widths = false;
        
        // One w descriptor anywhere makes this a width list, and x descriptors are then dropped
        // rather than mixed in; a bare URL still counts as 1x.
        for (String[] c : parse(srcset)) if (c[1].endsWith("w")) widths = true;
        
        for (String[] c : parse(srcset)) {
            String d = c[1];
            double density;
            
            // The last character is the unit, so 2x gives 2 and 640w gives 640.
            String num = d.isEmpty() ? "" : d.substring(0, d.length() - 1);
            
            if (d.isEmpty()) {
                density = 1;
            } else if (d.endsWith("x") && !widths && Numbers.isNumber(num)) {
                density = Double.parseDouble(num);
            } else if (d.endsWith("w") && widths && Numbers.isInt(num)) {
                density = Integer.parseInt(num) / size;
            } else {
                continue;
            }
            if (density <= 0 || Double.isNaN(density)) continue;
            
            // Equal densities keep the first URL listed.
            boolean seen = false;
            for (Candidate o : list) if (o.density == density) seen = true;
            if (!seen) list.add(new Candidate(c[0], density));
        }
        
        // For x lists src is the 1x image unless one exists: a.png 2x with src b.png gives b.png
        // at 1 and a.png at 2.
        if (!widths && src != null && !src.isBlank()) {
            boolean one = false;
            for (Candidate o : list) if (o.density == 1) one = true;
            if (!one) list.add(new Candidate(src.trim(), 1));
        }
        
        if (list.isEmpty()) return null;
        
        double ratio = s.scale() > 0 ? s.scale() : 1;
        Candidate best = null;
        
        // Keeps the smallest density at or above ratio, else the largest: with 1, 2, 3 and ratio
        // 1.5 it settles on 2; with ratio 4 it climbs to 3.
        for (Candidate c : list) {
            boolean enough = c.density >= ratio;
            if (best == null) best = c;
            else if (best.density < ratio) { 
                if (enough || c.density > best.density) best = c; 
            }
            else if (enough && c.density < best.density) best = c;
        }
        
        return new Chosen(best.url, best.density);
    }
    
    /**
     * For "a.png 2x, b.png, c.png 3x" the result is a.png with 2x, b.png with an empty descriptor,
     * and c.png with 3x. A URL ending in commas loses them and takes no descriptor; otherwise the
     * descriptor runs to the next comma outside parentheses.
     */
    static List<String[]> parse(String text) {
        List<String[]> out = new ArrayList<>();
        int i = 0, n = text.length();
        
        while (i < n) {
            while (i < n && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == ',')) {
                i++;
            }
            int start = i;
            while (i < n && !Character.isWhitespace(text.charAt(i))) {
                i++;
            } if (start == i) break;
            String url = text.substring(start, i), descriptor = "";
            
            if (url.endsWith(",")) url = url.replaceAll(",+$", "");
            else {
                int d = i, paren = 0;
                while (d < n && (paren > 0 || text.charAt(d) != ',')) {
                    if (text.charAt(d) == '(') paren++;
                    if (text.charAt(d) == ')') paren--; 
                    d++;
                }
                descriptor = text.substring(i, d).trim().toLowerCase(Locale.ROOT);
                i = d;
            }
            if (!url.isEmpty()) out.add(new String[]{url, descriptor});
        }
        return out;
    }
    
     static double sourceSize(String sizes, Media.State s) {
        // Without sizes, or when no entry qualifies, the slot is the viewport width, or 300 when
        // that width is not positive.
        double fallback = s.width() > 0 ? s.width() : 300;
        if (sizes == null || sizes.isBlank()) return fallback;
        
        List<String> parts = new ArrayList<>();
        int depth = 0, from = 0;
        
        for (int i = 0; i < sizes.length(); i++) {
            char ch = sizes.charAt(i);
            if (ch == '(') depth++;
            if (ch == ')') depth--;
            if (ch == ',' && depth == 0) {
                parts.add(sizes.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(sizes.substring(from));
        for (String part : parts) {
            part = part.trim();
            
            // The length follows the last whitespace outside parentheses: "(max-width: 600px)
            // 100vw" splits into that condition and 100vw.
            int cut = -1, d = 0;
            for (int i = 0; i < part.length(); i++) {
                char ch = part.charAt(i);
                if (ch == '(') d++;
                if (ch == ')') d--;
                if (d == 0 && Character.isWhitespace(ch)) cut = i;
            }
            String length = cut < 0 ? part : part.substring(cut + 1);
            String cond = cut < 0 ? "" : part.substring(0, cut).trim();
            
            double px = length(length, s);
            // A bad or negative length drops its entry before the condition is checked, so a later
            // entry can apply.
            if (Double.isNaN(px) || px < 0) continue;
            if (cond.isEmpty() || Media.parse(cond).matches(s)) return px;
        }
        return fallback;
    }

    /**
     * em and rem both use a fixed 16px, and 50vw at width 800 gives 400; any other unit gives NaN.
     */
    private static double length(String v, Media.State s) {
        v = v.trim().toLowerCase(Locale.ROOT);
        
        if (v.equals("0")) return 0;
        if (v.endsWith("px")) return number(v, 2);
        // rem must be tested before em, because every rem value also ends in em.
        if (v.endsWith("rem")) return number(v, 3) * 16;
        if (v.endsWith("em")) return number(v, 2) * 16;
        if (v.endsWith("vw")) return number(v, 2) * s.width() / 100;
        if (v.endsWith("vh")) return number(v, 2) * s.height() / 100;
        
        return Double.NaN;
    }

    private static double number(String v, int unit) {
        String n = v.substring(0, v.length() - unit);
        return Numbers.isNumber(n) ? Double.parseDouble(n) : Double.NaN;
    }

    /**
     * MIME types accepted without asking ImageDecoders, compared after trimming and lower-casing.
     */
    private static final Set<String> TYPES = Set.of(
            "image/png", "image/jpeg", "image/jpg", "image/gif", "image/bmp",
            "image/webp", "image/x-icon", "image/vnd.microsoft.icon", 
            "image/svg+xml",
            "image/apng"
    );
}
