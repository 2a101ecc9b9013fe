/*
 * Builds the generated marker, marker-group and button boxes of a scroll container while boxes are
 * built, through the shared BoxBuilder. scrollMarker makes a marker for a target box and parks its
 * content and origin in bb.pendingMarkers. scrollParts later drains those into the group, filling
 * each marker inside the counter scope of the group and of the marker, then makes one button per
 * entry of BoxBuilder.BUTTONS. Current targets and disabled buttons are read from bb.state, so the
 * boxes reflect scroll state at build time.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Content;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.PropMap;
import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;

import java.util.ArrayList;
import java.util.List;

import java.util.Map;

/**
 * The generated controls a scroll container can grow: its scroll buttons and
 * its marker group with the markers it groups. Their {@code aw-scroll*}
 * attributes are what the input layer acts on.
 */
final class ScrollControls {
    private final BoxBuilder bb;

    ScrollControls(BoxBuilder bb) {
        this.bb = bb;
    }

    Box scrollMarker(Box box) {
        if (!bb.pseudoMatches(box)) {
            return null;
        }
        // OR-ing keeps a flag already set on the instance.
        box.inst.targetCurrent |= bb.state.targetCurrent(box.key);
        Style ps = bb.generatedBoxes.defaulted(box, "scroll-marker", "inline-block");
        if (ps.isNone()) {
            return null;
        }
        // Declaring either text-decoration or text-decoration-line suppresses the default
        // underline.
        boolean underline = !ps.props.containsKey("text-decoration")
                && !ps.props.containsKey("text-decoration-line");
        boolean linkColour = !ps.props.containsKey("color");
        if (underline || linkColour) {
            // A marker looks like a link where the author did not say
            // otherwise.
            ps = bb.compute(box.inst, box.style, bb.sheet, "display: " + ps.display
                    + (underline ? "; text-decoration: underline" : "")
                    + (linkColour ? "; color: LinkText" : ""), bb.media,
                    "scroll-marker");
        }
        List<Content.Item> items = Content.parse(BoxBuilder.prop(ps, "content"));
        if (items == null || items.isEmpty()) {
            return null;
        }
        Box out = bb.generatedBoxes.generated(box, "::scroll-marker", ps);
        // scrollParts reads this pair back by position, with the content items at index 0 and the
        // target box at index 1, so the order must match.
        bb.pendingMarkers.put(out, new Object[] { items, box });
        // ScrollParts reads this key back to find each marker's target.
        out.attrs.put("aw-scroll-target", box.key);
        return out;
    }

    /** The default button look, with a greyed variant for disabled buttons. */
    private static final StyleSheet LOOK = StyleSheet.parse("::scroll-button(*) { "
            + "margin: 0; letter-spacing: initial; word-spacing: initial; "
            + "line-height: initial; text-transform: initial; text-indent: initial; "
            + "text-shadow: initial; font-family: system-ui, sans-serif; "
            + "font-size: 13.3333px; font-weight: normal; font-style: normal; "
            + "box-sizing: border-box; text-align: center; "
            + "padding-block: 2px; padding-inline: 7px; "
            + "border: 1px solid ButtonBorder; border-radius: 5px; "
            + "background-color: ButtonFace; color: ButtonText; }"
            + " ::scroll-button(*):disabled { "
            + "color: light-dark(#6B727B, #8D959F); "
            + "background-color: light-dark(#EEF0F2, #2A2F35); "
            + "border-color: light-dark(#B4BAC2, #4A515A); }", true);

    /**
     * Cache of the page sheet merged with LOOK, rebuilt only when bb.sheet is a different
     * instance.
     */
    private StyleSheet lookFor;
    private StyleSheet looked;

    /**
     * Recomputes a button's style against the page sheet with the default
     * button look added. Where the author set a background or border, or
     * {@code appearance: none}, but no border radius, the radius is reset
     * to zero.
     */
    private Style buttonLook(Box box, String pseudo, Style bs, boolean disabled) {
        // Only the properties the author declared count here.
        Map<String, String> own = PropMap.ownOf(bs.props);
        boolean devolved = "none".equals(own.get("appearance"));
        boolean radius = false;
        for (String k : own.keySet()) {
            // A prefix test covers every longhand, so border-top-left-radius counts as a radius as
            // well as border-radius.
            devolved |= k.startsWith("background") || k.startsWith("border");
            radius |= k.startsWith("border") && k.endsWith("radius");
        }
        if (lookFor != bb.sheet) {
            looked = bb.sheet.with(LOOK);
            lookFor = bb.sheet;
        }
        String in = "display: " + bs.display.css()
                + (devolved && !radius ? "; border-radius: 0" : "");
        // The disabled flag is set only around compute and removed in finally, even when compute
        // throws.
        Selector.BUTTON_DISABLED.set(disabled);
        try {
            return bb.compute(box.inst, box.style, looked, in, bb.media, pseudo);
        } finally {
            Selector.BUTTON_DISABLED.remove();
        }
    }

    /** A logical button direction ({@code block-start}, {@code inline-end},
     *  ...) mapped to the physical side it points to for the style's writing
     *  mode and direction. */
    static String physical(String dir, Style s) {
        boolean block = dir.startsWith("block");
        boolean start = dir.endsWith("start");
        // wmode 0: block directions map to up or down, and inline start maps to left unless rtl;
        // inline-start with rtl gives right.
        if (s.wmode == 0) {
            return block ? start ? "up" : "down" : (start != s.rtl) ? "left" : "right";
        }
        if (block) {
            // Block-start maps to left only for wmode 2 or 4; block-end maps the other way.
            return (start == (s.wmode == 2 || s.wmode == 4)) ? "left" : "right";
        }
        // Inline start maps to up unless rtl, and wmode 4 flips it once more; inline-start, ltr,
        // wmode 4 gives down.
        return ((start != s.rtl) != (s.wmode == 4)) ? "up" : "down";
    }

    void scrollParts(Box box, List<Box> kept, List<Box> markers) {
        // The marker group collects the pending markers, filling each with
        // its content and counters.
        String where = BoxBuilder.prop(box.style, "scroll-marker-group");
        // A group is made only when markers were passed and the property is before or after.
        if (markers != null && (where.equals("before") || where.equals("after"))) {
            Style gs = bb.generatedBoxes.defaulted(box, "scroll-marker-group", "block");
            if (!gs.isNone()) {
                // An inline group is laid out as a block.
                String disp = gs.display == Display.INLINE
                        ? "block" : gs.display.css();
                if (!gs.absolute && !gs.fixed) {
                    // An in-flow group contains its size and layout.
                    gs = bb.compute(box.inst, box.style, bb.sheet,
                                    "display: " + disp + "; contain: size layout",
                                    bb.media, "scroll-marker-group");
                }
                Box group = bb.generatedBoxes.generated(box, "::scroll-marker-group", gs);
                // The group's counter scope opens before the markers and closes after them, so
                // each marker's counters nest inside it.
                bb.counters.enter(BoxBuilder.ops(gs, "counter-reset", 0),
                        BoxBuilder.ops(gs, "counter-increment", 1),
                        BoxBuilder.ops(gs, "counter-set", 0));
                for (Box m : markers) {
                    // Every marker passed in must still have a pending entry from scrollMarker;
                    // removing it consumes that entry.
                    Object[] pend = bb.pendingMarkers.remove(m);
                    bb.counters.enter(BoxBuilder.ops(m.style, "counter-reset", 0),
                            BoxBuilder.ops(m.style, "counter-increment", 1),
                            BoxBuilder.ops(m.style, "counter-set", 0));
                    List<Content.Item> its = (List<Content.Item>) pend[0];
                    bb.generatedBoxes.fill(m, its, (Box) pend[1]);
                    bb.counters.leave();
                    group.add(m);
                }
                bb.counters.leave();
                // A root box has no parent to place the group beside, so the group joins the
                // root's own kids.
                if (box.parent == null) {
                    // At the root the group is kept among the root's kids.
                    group.parent = box;
                    if (where.equals("before")) {
                        kept.add(0, group);
                    } else {
                        kept.add(group);
                    }
                } else {
                    // Elsewhere the box carries the group for later placement.
                    box.scrollGroup = group;
                    box.groupBefore = where.equals("before");
                }
            }
        }
        if (!bb.pseudoMatches(box)) {
            return;
        }
        // The pseudo name holds both the logical and the physical direction, so selectors can
        // match either.
        for (String dir : BoxBuilder.BUTTONS) {
            String physical = physical(dir, box.style);
            String pseudo = "scroll-button(" + dir + " " + physical + ")";
            // A button is disabled when the container cannot scroll further
            // in its direction.
            boolean ended = bb.state.scrollEnd(box.key, physical);
            Style bs = null;
            // The flag is set during defaulting so that :disabled rules count towards display and
            // content.
            Selector.BUTTON_DISABLED.set(ended);
            try {
                bs = bb.generatedBoxes.defaulted(box, pseudo, "inline-block");
            } finally {
                Selector.BUTTON_DISABLED.remove();
            }
            if (bs.isNone()) {
                continue;
            }
            List<Content.Item> items = Content.parse(BoxBuilder.prop(bs, "content"));
            if (items == null || items.isEmpty()) {
                continue;
            }
            bs = buttonLook(box, pseudo, bs, ended);
            // The generated name carries only the logical direction; the attribute below carries
            // the physical one that ScrollParts reads.
            Box button = bb.generatedBoxes.generated(box, "::scroll-button(" + dir + ")", bs);
            bb.generatedBoxes.fill(button, items, box);
            bb.boxFixup.normalize(button);
            button.attrs.put("aw-scroll-button", physical);
            button.attrs.put("aw-scroll-owner", box.key);
            if (ended) {
                button.attrs.put("disabled", "");
            }
            // As with the group, a root box keeps its buttons among its own kids.
            if (box.parent == null) {
                button.parent = box;
                kept.add(button);
            } else {
                if (box.scrollButtons == null) {
                    box.scrollButtons = new ArrayList<>();
                }
                box.scrollButtons.add(button);
            }
        }
    }
}
