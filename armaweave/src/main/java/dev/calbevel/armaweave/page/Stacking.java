/*
 * Answers whether a Box paints as its own layer, starts a stacking context, clips, or holds
 * blended or negative-z content. layered and context share most conditions. layered makes every
 * positioned box a layer, while context also needs a non-auto z-index unless the box is fixed or
 * sticky. Most other predicates build on these two, and the recursive ones walk kids depth-first.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Style;

import java.util.List;

/**
 * Stacking-context predicates over a box and its tree neighbours.
 */
final class Stacking {

    private Stacking() {}

    /** Whether the box is an iframe, object or embed host. */
    static boolean framedHost(Box b) {
        return "iframe".equals(b.tag) || "object".equals(b.tag) || "embed".equals(b.tag);
    }

    /** Whether any element descendant is layered, positioned, absolute, negative-z or an inline layer. */
    static boolean layeredBelow(Box b) {
        // Only element kids are tested or searched, so text and anonymous boxes never count.
        for (Box k : b.kids) if (k.kind == Box.Kind.ELEMENT 
            && (layered(k) || k.style.absolute || k.style.positioned || k.negZ 
                || k.inlineLayer || layeredBelow(k))) return true;
        return false;
    }

    /** Whether the box has any non-text child. */
    static boolean hasBoxKids(Box b) {
        for (Box k : b.kids) if (k.kind != Box.Kind.TEXT) return true;
        return false;
    }
    
    /** A generated {@code ::marker} that is absolutely positioned, fully opaque and without effects. */
    static boolean flowMarker(Box b) {
        // Such a marker is exempt from both layered and context, even when positioned.
        return b.generated && "::marker".equals(b.tag) && b.style.absolute && b.style.opacity >= 1
                && !b.style.effects;
    }

    /** Whether the element paints as its own layer. */
    static boolean layered(Box b) {
        Style s = b.style;
        // Unlike context, any positioned box is layered, whatever its z-index.
        return b.kind == Box.Kind.ELEMENT && !flowMarker(b)
                && (s.positioned || s.opacity < 1 || s.effects || s.transformed || s.containLayout || s.containPaint
                    || s.motion != null || namesContext(b)
                    // a flex/grid item is layered by a non-auto z-index
                    || (!s.zAuto && item(b)) || willContext(s)
                    || ((s.positioned || item(b)) && CssWords.hasWord(s.props.getOrDefault("will-change", ""), "z-index")));
    }
    
    /** Whether the element establishes a stacking context; a positioned box needs a z-index unless it is fixed or sticky. */
    static boolean context(Box b) {
        Style s = b.style;
        // A positioned box with z-index auto forms a context only when fixed or sticky, and a flex
        // or grid item needs only a non-auto z-index.
        return b.kind == Box.Kind.ELEMENT && !flowMarker(b)
                && (s.positioned && (!s.zAuto || s.fixed || s.sticky)
                    || s.opacity < 1 || s.effects || s.transformed || s.containLayout || s.containPaint
                    || s.motion != null || namesContext(b)
                    || (!s.zAuto && item(b)) || willContext(s)
                    || ((s.positioned || item(b)) && CssWords.hasWord(s.props.getOrDefault("will-change", ""), "z-index")));
    }
    
    /** Whether a non-root stacking context without effects holds a blended descendant. */
    static boolean blendHolder(Box b) {
        // The static Style.blendUsed flag skips the walk entirely when it is false. The root box,
        // which has no parent, and boxes with effects are excluded.
        return Style.blendUsed && b.parent != null && !b.style.effects && b.kind == Box.Kind.ELEMENT
                && context(b) && blendBelow(b);
    }

    /** Whether a descendant uses a non-normal {@code mix-blend-mode}, not looking inside nested stacking contexts. */
    static boolean blendBelow(Box b) {
        for (Box k : b.kids) {
            // Anonymous boxes are not tested themselves but are searched through.
            if (k.kind != Box.Kind.ELEMENT && k.kind != Box.Kind.ANONYMOUS) continue;
            if (k.kind == Box.Kind.ELEMENT && !k.style.get("mix-blend-mode").equals("normal")) return true;
            // A child that forms its own context has its own blend mode tested above, but its
            // subtree is not searched.
            if (k.kind == Box.Kind.ELEMENT && context(k)) continue;
            if (blendBelow(k)) return true;
        }
        return false;
    }

    /** A container type, a non-root view-transition name or a mask-border image source creates a context. */
    static boolean namesContext(Box b) {
                Style s = b.style;
        // Any non-zero containerType counts. A missing view-transition-name or mask-border-source
        // reads as none, and the view-transition-name check is skipped for the root instance.
        return s.containerType != 0
                || (!b.inst().root 
                    && !s.props.getOrDefault("view-transition-name", "none").trim().equals("none"))
                || !s.props.getOrDefault("mask-border-source", "none").trim().equals("none");
    }

    /** {@code will-change} values that create a stacking context. */
    static final String[] WILL_CONTEXT = {"opacity", "transform", "filter", "backdrop-filter", "mask", "mask-image",
        "clip-path", "isolation", "mix-blend-mode", "perspective", "-webkit-perspective", "translate", "rotate", "scale", "contain",
        "position", "offset-path", "transform-style", "view-transition-name"};

    /** {@code will-change} values tied to backdrop effects. */
    static final String[] WILL_BACKDROP = {"opacity", "filter", "backdrop-filter", "mask", "mask-image", "mask-border",
        "clip-path", "mix-blend-mode"};

    /** Whether {@code will-change} names one of {@link #WILL_CONTEXT}. */
    static boolean willContext(Style s) {
        String w = s.props.get("will-change");
        return w != null && CssWords.hasWord(w, WILL_CONTEXT);
    }
    
    /** A clipping box or a stacking context. */
    static boolean root(Box b) { return b.style.clips() || context(b); }

    /** Whether a clipping element that is no stacking context, scroller, table, image or marquee, and has no clip rect, clip box or clip margin, lifts its negative-z descendants. */
    static boolean liftsNegatives(Box b) {
        Style s = b.style;
        // All conditions must hold. Scrolling in either axis, or any clip rect, clip box or clip
        // margin, rules the box out.
        return b.kind == Box.Kind.ELEMENT && s.clips() && !context(b) && !s.scrolls() && !s.scrollsX() 
                && !s.isTable() && !b.isImage() && !b.tag.equals("marquee") 
                && s.clipRect == null && s.clipBox == 0 && s.clipMargin == 0;
    }
    
    /** The z-index of positioned boxes and flex/grid items, 0 for the rest. */
    static int z(Box k) { return k.style.positioned || item(k) ? k.style.zIndex : 0; }
    
    /** A flex or grid item. */
    static boolean item(Box b) { return b.parent != null && (b.parent.style.isFlex() || b.parent.style.isGrid()); }
    
    /** Whether the box is laid out as one unit. */
    static boolean atomic(Box b) {
        Style s = b.style;
        // Any one condition is enough, so item alone makes every flex or grid child atomic.
        return b.inst().root || layered(b) || context(b) || Floats.is(b)
                || s.absolute || s.clips() || b.inlineLevel() || b.isControl()
                || s.lineClamp > 0 || s.clampAuto || s.multicol() || item(b);
    }

    /** The nearest layered box from {@code owner} upwards, stopping before {@code block}. */
    static Box layeredOwner(Box owner, Box block) {
        // The walk tests owner itself first and stops before block, so block is never returned.
        // Null means no layered box lies between them.
        for (Box o = owner; o != null && o != block; o = o.parent) if (layered(o)) return o;
        return null;
    }
    
    /** The nearest ancestor that is not a non-atomic inline element. */
    static Box lineOwner(Box b) {
        // The walk climbs past non-atomic inline elements and stops at the first block, atomic
        // inline, non-element box or null.
        Box p = b.parent;
        while (p != null && p.kind == Box.Kind.ELEMENT && p.inlineLevel() && !p.atomicInline()) p = p.parent;
        return p;
    }

    /** Whether {@code kid} is an atom of the fragments, or a non-atomic inline when there are fragments. */
    static boolean inFrags(List<Box.Frag> frags, Box kid) {
        // With no fragments, even an inline kid is not in them.
        if (frags.isEmpty()) return false;
        for (Box.Frag f : frags) if (f.atom() == kid) return true;
        return kid.inlineLevel() && !kid.atomicInline();
    }
}
