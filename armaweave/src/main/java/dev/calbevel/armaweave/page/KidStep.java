/*
 * Pairs a record of one child's step with a Key of the inputs it was made under. The results are
 * the incoming and outgoing margins, a gap and an x position. A step can be reused only when a
 * newly built Key is the `same` as the stored one. That comparison checks float inputs bit for bit
 * and checks the style and containing-block array by identity.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;

// A recorded step for one child, kept with the inputs it was made under.
final class KidStep {
    // The inputs a step was made under, as raw float bits and identities.
    static final class Key {
        private final int cw, ch, x0, pctH, w, inset, pad;
        private final Style style;
        private final float[] cb;
        private final boolean aligns;

        /**
         * Reads the box's current width, horizontal inset and padBase at the moment the key is
         * built.
         */
        Key(float cw, float ch, float x0, float pctH, Box b, boolean aligns) {
            this.cw = bits(cw);
            this.ch = bits(ch);
            this.x0 = bits(x0);
            this.pctH = bits(pctH);
            w = bits(b.w);
            inset = bits(b.insetX());
            pad = bits(b.padBase);
            style = b.style;
            cb = b.cb;
            this.aligns = aligns;
        }

        /**
         * Style and cb are compared with ==, so equal but separate objects do not match.
         */
        boolean same(Key o) {
            return cw == o.cw && ch == o.ch && x0 == o.x0 && pctH == o.pctH
                    && w == o.w && inset == o.inset && pad == o.pad
                    && style == o.style && cb == o.cb && aligns == o.aligns;
        }
    }

    final Key key;
    final Margins in, out;
    final float gap, x;

    KidStep(Key key, Margins in, Margins out, float gap, float x) {
        this.key = key;
        this.in = in;
        this.out = out;
        this.gap = gap;
        this.x = x;
    }

    /**
     * Raw bits keep -0 and +0 apart, so keys that differ only in the sign of zero never match.
     */
    static int bits(float f) {
        return Float.floatToRawIntBits(f);
    }
}
