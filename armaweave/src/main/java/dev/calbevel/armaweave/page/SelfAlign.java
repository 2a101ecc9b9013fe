/*
 * Maps alignment keywords that depend on the item's own direction or on physical sides onto START
 * or END; every other value passes through unchanged.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;

/** Resolves self-relative and physical alignment values to START or END. */
final class SelfAlign {
    private SelfAlign() {
    }

    static Align.Pos resolve(Align.Pos k, Box container, Box item, boolean inline) {
        Align.Pos pos;
        switch (k) {
            // SELF_START becomes START when GridBaselines.sameStart reports matching starts on
            // this axis, else END; SELF_END is the reverse.
            case SELF_START: pos = GridBaselines.sameStart(container, item, inline) ? Align.Pos.START : Align.Pos.END;
                break;
            case SELF_END: pos = GridBaselines.sameStart(container, item, inline) ? Align.Pos.END : Align.Pos.START;
                break;
            // LEFT and RIGHT flip only on the inline axis of an RTL container, where LEFT is END
            // and RIGHT is START; on the block axis both resolve to START.
            case LEFT: pos = inline && container.style.rtl ? Align.Pos.END : Align.Pos.START;
                break;
            case RIGHT: pos = inline && !container.style.rtl ? Align.Pos.END : Align.Pos.START;
                break;
            default: pos = k;
                break;
        }
        return pos;
    }

    /** Whether {@code end} lands on the far physical side: flipped on an inline axis of an RTL
     * container. */
    static boolean far(boolean end, Box container, boolean inline) {
        return end != (inline && container.style.rtl);
    }
}
