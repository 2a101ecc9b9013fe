/*
 * Finds the lowest float bottom that a breaking box must clear, by looking at the floats that come
 * before it in its formatting context. The walk climbs from the box through its ancestors,
 * checking earlier siblings at each level and descending into those that hold floats of the same
 * context. It converts offsets as it goes and stops at the root or at a context boundary.
 */
package dev.calbevel.armaweave.page;

/** The lowest float bottoms a box must stay below when it breaks. */
final class BreakFloors {
    private static final float EPS = 0.01f;

    private BreakFloors() {}

    /** The lowest bottom margin edge of the floats preceding {@code k} in its formatting context, counting only
     *  floats that end at or above {@code limit}; negative infinity when there are none. */
    static float below(Box k, float pay, Box root, float limit) {
        float low = Float.NEGATIVE_INFINITY;
        // ay starts as pay and drops by each parent's y on the way up, so float bottoms from every
        // level land in one frame.
        Box at = k; float ay = pay; // the offset of the current parent's children, adjusted on the way up
        for (Box p = k.parent; p != null; p = p.parent) {
            for (Box c : p.kids) {
                if (c == at) break; // only the siblings before the subject
                low = Math.max(low, within(c, ay, limit));
            }
            if (p == root || Margins.formsContext(p)) break; // stop at the root or a formatting context
            ay -= p.y; at = p;
        }
        return low;
    }

    private static float within(Box c, float ay, float limit) {
        if (c.kind == Box.Kind.TEXT) return Float.NEGATIVE_INFINITY;
        if (Floats.is(c)) {
            // The float's bottom plus its bottom margin, in the shared frame; floats ending below
            // limit are ignored.
            float bottom = ay + c.y + c.h + Layout.margin(c, 2, c.parent.w);
            return bottom <= limit + EPS ? bottom : Float.NEGATIVE_INFINITY;
        }
        // Descend only into boxes holding floats that share this formatting context
        if (!c.hasFloats || Margins.formsContext(c)) return Float.NEGATIVE_INFINITY;
        float low = Float.NEGATIVE_INFINITY;
        for (Box k : c.kids) low = Math.max(low, within(k, ay + c.y, limit));
        return low;
    }
}
