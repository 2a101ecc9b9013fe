/*
 * Keeps one video's fit rule, fallback colour codes and HDR levels from its setup. For each frame
 * it fills in unstated colour codes before asking CardFit for a plan. It is built only through of,
 * which returns null when card fitting does not apply.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.FitRule;
import dev.calbevel.armaweave.media.wire.Msg;

import java.nio.ByteBuffer;

/**
 * Plans the card-side conversion of one video's frames ({@link CardFit#plan}) from its setup: the fit rule, the
 * colour codes to fall back on and the HDR levels. Turned off by the system property
 * {@code armaweave.media.fit.card=false}.
 */
public final class CardPlanner {

    /**
     * Read once when the class loads; any value other than false, or none at all, leaves card
     * fitting on.
     */
    private static final boolean CARD_FIT = !"false".equals(System.getProperty("armaweave.media.fit.card"));

    // slots of the maximum content light level and the mastering display's maximum luminance in the setup's HDR metadata
    private static final int MAX_CLL = 10, MAX_MASTERING = 8;

    private final FitRule rule;
    private final int transfer, matrix, range;
    private final float maxCll, maxMastering;

    private CardPlanner(Msg.VideoSetup s) {
        this.rule = s.fit();
        this.transfer = s.transfer();
        this.matrix = s.matrix();
        this.range = s.range();

        var hdr = s.hdr();

        // Without HDR metadata both levels are 0, and toneMap then assumes a 1000-nit peak.
        this.maxCll = hdr == null ? 0 : hdr[MAX_CLL];
        this.maxMastering = hdr == null ? 0 : hdr[MAX_MASTERING];
    }

    /** The planner, or null when the rule is not sized or card fitting is turned off. */
    static CardPlanner of(Msg.VideoSetup s) {
        return s.fit().sized() && CARD_FIT ? new CardPlanner(s) : null;
    }

    /**
     * The {@link CardFit#plan} for one frame given as {width, height, depth, primaries, transfer, matrix, range}; null
     * when the frame needs none.
     */
    ByteBuffer plan(int[] p) {
        // Entries 3 to 6 of the frame's array are the colour codes; entries 0 to 2 go to CardFit
        // unchanged.
        var c = stated(p[3], p[4], p[5], p[6]);

        return CardFit.plan(rule, p[0], p[1], p[2], c[0], c[1], c[2], c[3], maxCll, maxMastering);
    }

    /** The frame's colour codes, with the setup's transfer, matrix and range where the frame leaves them unstated. */
    int[] stated(int primaries, int transfer, int matrix, int range) {
        // Primaries are passed as given, while a range of 0 counts as unstated and takes the
        // setup's range.
        return new int[]{primaries, FitRule.stated(transfer, this.transfer), FitRule.stated(matrix, this.matrix), range == 0 ? this.range : range};
    }

    FitCheck check() {
        return new FitCheck(rule, maxCll, maxMastering);
    }
}
