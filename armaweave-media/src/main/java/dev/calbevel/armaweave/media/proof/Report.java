/*
 * Holds the proofs from one run and answers questions about a codec at a bit depth, counting only
 * proofs marked correct. It can say whether anything decodes, the largest proven frame area, the
 * best proven pixel rate, whether a requested rate fits within 95% of that rate, and which
 * provider was fastest. Each query is a linear scan over the list.
 */
package dev.calbevel.armaweave.media.proof;

import dev.calbevel.armaweave.media.Codec;

import java.util.List;
import java.util.Objects;

/** The proofs from one run, and what they show for each codec and depth. */
public final class Report {
    /**
     * Kept exactly as passed to of and handed out unchanged by proofs().
     */
    private final List<Proof> proofs;

    private Report(List<Proof> proofs) { this.proofs = proofs; }

    public static Report of(List<Proof> proofs) { return new Report(proofs); }

    public List<Proof> proofs() { return proofs; }

    @Override public boolean equals(Object o) { return o instanceof Report x && Objects.equals(proofs, x.proofs); }
    @Override public int hashCode() { int h = 1; h = h * 31 + Objects.hashCode(proofs); return h; }
    @Override public String toString() { return "Report[proofs=" + proofs + "]"; }

    /** Does any proof here decode this codec at this depth correctly? */
    public boolean decodes(Codec codec, int bitDepth) {
        for (Proof p : proofs) {
            // Audio proofs are recorded with bitDepth 0, so an audio query passes 0.
            if (p.codec() == codec && p.bitDepth() == bitDepth && p.correct()) return true;
        }
        return false;
    }

    /** The largest this codec is proven at, in pixels a frame. */
    public long largestProven(Codec codec, int bitDepth) {
        long best = 0;
        for (Proof p : proofs) {
            if (p.codec() == codec && p.bitDepth() == bitDepth && p.correct())
                best = Math.max(best, (long) p.width() * p.height());
        }
        return best;
    }

    /** Pixels a second the best correct proof on record managed; zero where nothing decodes. */
    public double smoothPixelRate(Codec codec, int bitDepth) {
        double best = 0;
        for (Proof p : proofs) {
            if (p.codec() == codec && p.bitDepth() == bitDepth && p.correct())
                best = Math.max(best, p.pixelsPerSecond());
        }
        return best;
    }

    /** The share of the proven rate that {@link #smooth} counts on. */
    static final double SMOOTH_SHARE = 0.95;

    /**
     * Can it keep up? True where the pixel rate asked for fits within {@link #SMOOTH_SHARE} of the
     * best proven rate.
     */
    public boolean smooth(Codec codec, int bitDepth, int width, int height, double fps) {
        // 3840x2160 at 60 fps asks for 497,664,000 pixels a second, so it needs a best proven rate
        // of about 523,856,842. With nothing proven the rate is 0 and this is false for any
        // positive request.
        return (double) width * height * fps <= smoothPixelRate(codec, bitDepth) * SMOOTH_SHARE;
    }

    /** The decoder behind the fastest correct proof, or null where there is none. */
    public String provider(Codec codec, int bitDepth) {
        String name = null;
        // Starting below zero lets a correct but untimed proof still be named, and the strict
        // comparison keeps the earliest of equal rates.
        double best = -1;
        for (Proof p : proofs) {
            if (p.codec() == codec && p.bitDepth() == bitDepth && p.correct() && p.pixelsPerSecond() > best) {
                best = p.pixelsPerSecond();
                name = p.provider();
            }
        }
        return name;
    }
}
