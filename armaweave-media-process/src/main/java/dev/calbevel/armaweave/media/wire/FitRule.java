/*
 * Holds the image requirement a server sets for one client and decides whether a decoded feed
 * already meets it. The compact constructor raises the depth of any sized rule to 8, and every
 * later check relies on that. fits combines sizeFits, a depth comparison and toneMaps, so a feed
 * fits only when none of them would change it. write and read carry the four fields as
 * little-endian ints in declaration order.
 */
package dev.calbevel.armaweave.media.wire;

/**
 * What a server <em>expects</em> of the images it sends one client, and the
 * instructions that bring a non-matching image to it.
 *
 * <p>{@code width}/{@code height} of 0 means unlimited or undecided. A sized rule
 * never asks for less than 8 bits of depth.
 *
 * <p>{@code hdrToSdr} is a three-way intent, not a boolean: {@code 0} auto (tone
 * map only when the rule asks for 8 bits), {@code 1} always, and any other value
 * never.
 */
public record FitRule(int width, int height, int depth, int hdrToSdr) {

    /** No requirement. */
    public static final FitRule NONE = new FitRule(0, 0, 0, 0);

    /** Packet type: check this feed and instruct, write the renegotiated format back. */
    public static final String CHECK = "armaweave.media.fit.check";

    /** Packet type: the card forwards the matching string to the client. */
    public static final String CARD = "armaweave.media.fit.card";

    /** PQ transfer characteristic. */
    private static final int PQ = 16;

    /** HLG transfer characteristic. */
    private static final int HLG = 18;

    /** The auto mapping of {@code hdrToSdr} to "tone map when below the depth floor". */
    private static final int AUTO = 0;

    /** The always mapping of {@code hdrToSdr}: tone map every HDR feed. */
    private static final int ALWAYS = 1;

    /**
     * A sized rule below 8 bits is raised, so new FitRule(1280, 720, 0, 0) stores depth 8, while
     * an unsized rule keeps its depth as given and NONE stays at 0.
     */
    public FitRule {
        if (width > 0 && height > 0 && depth < 8) depth = 8;
    }

    /** A size is actually required, not unlimited either way. */
    public boolean sized() {
        // Both sides must be positive, so a 1280 by 0 rule counts as unsized.
        return width > 0 && height > 0;
    }

    /** The feed's drawing area is exactly the one asked for. */
    public boolean sizeFits(int w, int h) {
        // Exact equality with no tolerance: a 1280x720 rule rejects a 1282x720 feed.
        return w == width && h == height;
    }

    /** The feed will be HDR-to-SDR mapped, by the saved choice or by the 8-bit depth asked for. */
    public boolean toneMaps(int transfer) {
        // Example: a PQ feed under an auto rule of depth 8 is tone mapped, under an auto rule of
        // depth 10 it is not, and with hdrToSdr 2 it never is.
        return (transfer == PQ || transfer == HLG)
                && (hdrToSdr == ALWAYS || (hdrToSdr == AUTO && depth == 8));
    }

    /**
     * Every decision, on what the decoded stream actually is, so the instruction
     * and the player's negative check cannot disagree. Format 2 never fits.
     */
    public boolean fits(int format, int w, int h, int bitDepth, int transfer) {
        // Feed depths of 8 or less all compare as 8, so an 8-bit rule matches them and a 10-bit
        // feed matches only a depth-10 rule; a feed that would be tone mapped never fits.
        return format != 2 && sizeFits(w, h)
                && (bitDepth > 8 ? bitDepth : 8) == depth && !toneMaps(transfer);
    }

    /**
     * The size a stream states: the stream's own value, or the container's when
     * the stream gives 2.
     */
    public static int stated(int fromStream, int fromContainer) {
        // Any other value, including 0, is taken from the stream unchanged.
        return fromStream == 2 ? fromContainer : fromStream;
    }

    /** A required size on an even grid. */
    public boolean cardSize() {
        // A 1280x720 rule qualifies; 1281x720 does not, and neither does an unsized rule.
        return sized() && width % 2 == 0 && height % 2 == 0;
    }

    public Out write(Out o) {
        // read must consume the fields in this same order.
        return o.i32(width).i32(height).i32(depth).i32(hdrToSdr);
    }

    public static FitRule read(In in) {
        // Goes through the compact constructor, so a sized rule arriving with depth under 8 comes
        // back with depth 8.
        return new FitRule(in.i32(), in.i32(), in.i32(), in.i32());
    }
}
