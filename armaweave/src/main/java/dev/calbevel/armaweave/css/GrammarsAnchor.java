/*
 * Adds grammar strings for anchor positioning, scroll and view timelines, and view transitions to
 * a property-to-grammar map. put replaces any grammar already stored under the same property name.
 * The angle-bracket names in these strings are resolved by GrammarTypes.get or by registered
 * extensions.
 */
package dev.calbevel.armaweave.css;

import java.util.Map;

/** Anchor-positioning and timeline grammars. */
final class GrammarsAnchor {
    private GrammarsAnchor() {
    }

    /**
     * Shared by animation-range-start and animation-range-end, which therefore always accept the
     * same syntax.
     */
    private static final String RANGE = "[normal | <length-percentage> | <timeline-range-name> <length-percentage>?]#";

    static void add(Map<String, String> specs) {
        specs.put("anchor-name", "none | <dashed-ident>#");
        specs.put("anchor-scope", "none | all | <dashed-ident>#");
        specs.put("position-anchor", "normal | none | auto | <dashed-ident> | match-parent");
        specs.put("position-area", "none | <position-area>");
        specs.put("position-try-fallbacks", "none | [[<dashed-ident> || "
                + "[flip-block || flip-inline || flip-start || flip-x || flip-y]] | <position-area>]#");
        specs.put("position-try-order", "normal | most-width | most-height | most-block-size | most-inline-size");
        specs.put("position-visibility", "always | [[anchor-valid | anchors-valid] || "
                + "[anchor-visible | anchors-visible] || no-overflow]");
        specs.put("animation-timeline", "[<timeline>]#");
        specs.put("animation-range-start", RANGE);
        specs.put("animation-range-end", RANGE);
        specs.put("scroll-timeline-name", "[none | <dashed-ident>]#");
        specs.put("view-timeline-name", "[none | <dashed-ident>]#");
        specs.put("scroll-timeline-axis", "[<axis>]#");
        specs.put("view-timeline-axis", "[<axis>]#");
        specs.put("view-timeline-inset", "[<view-inset>]#");
        specs.put("timeline-scope", "none | all | <dashed-ident>#");
        // The "none" argument becomes custom-ident's exclusion list, so none cannot be used as one
        // of the class names.
        specs.put("view-transition-class", "none | <custom-ident none>+");
        specs.put("view-transition-group", "normal | contain | nearest | <custom-ident>");
    }
}
