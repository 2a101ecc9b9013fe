/*
 * Combines per-codec encode limits: merge unions limits of the same codec across two lists, and
 * within intersects a set's limit with a card's. A union widens, taking the profile union, the
 * larger bit depth and 4:2:0 only if both sides are. An intersection narrows, taking the common
 * profiles, the smaller bit depth and 4:2:0 if either side is. In both, an empty profile list
 * stands for any profile.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.wire.Limit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Merging and narrowing of codec encode limits. */
final class EncodeLimits {
    private EncodeLimits() {}

    /** Both lists' limits, one per codec, with limits of the same codec joined. */
    static Limit[] merge(Limit[] card, Limit[] set) {
        // LinkedHashMap keeps first-appearance order with card limits ahead of set ones, and a
        // codec seen again is joined into its earlier limit by union.
        Map<String, Limit> out = new LinkedHashMap<>();
        for (Limit[] one : new Limit[][] {card, set})
            for (Limit l : one)
                out.merge(l.codec(), l, EncodeLimits::union);
        return out.values().toArray(new Limit[0]);
    }

    /**
     * The set's limit with the card's profiles and depth folded in, null where set and card share
     * no profile. Empty profiles mean any.
     */
    static Limit within(Limit set, Limit card) {
        if (set.profiles().length == 0 || card.profiles().length == 0)
        {
            // If either side takes any profile, the other side's list is kept, and two empty lists
            // stay empty, meaning any.
            int[] profiles = set.profiles().length == 0 ? card.profiles() : set.profiles();
            return new Limit(set.codec(), profiles, Math.min(set.maxBitDepth(), card.maxBitDepth()),
                    set.only420() || card.only420());
        }
        List<Integer> both = new ArrayList<>();
        for (int p : set.profiles())
        {
            // The set's profiles are kept in their own order where card.takes(p, 0) holds, so set
            // 1, 2 against card 1 gives 1.
            if (card.takes(p, 0))
                both.add(p);
        }
        // No shared profile means the two limits encode nothing in common, which is signalled by
        // null.
        if (both.isEmpty())
            return null;
        int[] profiles = new int[both.size()];
        for (int i = 0; i < profiles.length; i++) {
            profiles[i] = both.get(i);
        }
        return new Limit(set.codec(), profiles, Math.min(set.maxBitDepth(), card.maxBitDepth()),
                set.only420() || card.only420());
    }

    /** Two limits of one codec joined: whatever either of them encodes. */
    private static Limit union(Limit a, Limit b) {
        List<Integer> profiles = new ArrayList<>();
        // If either side is empty (any profile), the result is empty as well, so any stays any.
        // Otherwise the result is a sorted union without duplicates: 66, 100 with 77, 100 gives
        // 66, 77, 100.
        if (a.profiles().length > 0 && b.profiles().length > 0)
        {
            TreeSet<Integer> all = new TreeSet<>();
            for (int p : a.profiles())
            {
                all.add(p);
            }
            for (int p : b.profiles())
            {
                all.add(p);
            }
            profiles.addAll(all);
        }
        return new Limit(a.codec(), profiles.stream().mapToInt(Integer::intValue).toArray(),
                Math.max(a.maxBitDepth(), b.maxBitDepth()),
                a.only420() && b.only420()); // 4:2:0 only where every way of getting there is
    }
}
