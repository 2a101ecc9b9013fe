/*
 * Reports a transform-related change between two styles: false when either style is null or
 * neither is transformed. Otherwise the transformed flags and the transform, translate, rotate,
 * scale and transform-origin values are compared, each read with the same fallback on both sides.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;

/** Tells whether two styles differ in any of the CSS transform properties, when at least one is transformed. */
final class TransformChange {
    private TransformChange()
    {
    }

    static boolean differs(Style old, Style neu)
    {
        if (old == null || neu == null || !(old.transformed || neu.transformed))
            return false;
        return old.transformed != neu.transformed
            || !old.get("transform", "none").equals(neu.get("transform", "none"))
            || !old.get("translate", "none").equals(neu.get("translate", "none"))
            || !old.get("rotate", "none").equals(neu.get("rotate", "none"))
            || !old.get("scale", "none").equals(neu.get("scale", "none"))
            || !old.get("transform-origin", "50% 50%").equals(neu.get("transform-origin", "50% 50%"));
    }
}
