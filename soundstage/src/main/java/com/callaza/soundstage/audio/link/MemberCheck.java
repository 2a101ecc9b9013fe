/*
 * Finds mismatches between a receiver's linked speaker and screen lists and its member table, and
 * logs only the ones that last. run collects keyed differences in both directions, speakers first
 * and then screens. report logs a key only when the previous pass also found it and it has not
 * been told yet. The instance carries lastFound and reported from one pass to the next, so one
 * MemberCheck serves one receiver, and due picks the ticks on which it runs.
 */
package com.callaza.soundstage.audio.link;

import com.callaza.soundstage.core.link.MemberEntry;
import com.callaza.soundstage.core.link.MemberTable;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically compares a receiver's linked speakers and screens with its member table and logs
 * the differences that persist over two passes.
 */
final class MemberCheck {

    /** How often, in ticks, a receiver is checked. */
    static final int EVERY_TICKS = 200;

    /** The most differences written out in one pass; the rest are only counted. */
    private static final int MAX_LINES = 8;

    private static final Logger LOG = LoggerFactory.getLogger("Soundstage");

    /** The differences the previous pass saw. */
    private Set<String> lastFound = Set.of();

    /** Differences already reported, so each is said once. */
    private Set<String> reported = Set.of();

    /** Whether this receiver should be checked this tick; receivers are spread over the cycle. */
    static boolean due(Level level, BlockPos receiver) {
        // floorMod keeps the result in 0..199 even for a negative sum, so each receiver is due
        // once every 200 ticks, offset by its packed position; e.g. a position packing to 5 is due
        // at game time 195, 395 and so on.
        return Math.floorMod(level.getGameTime() + receiver.asLong(), EVERY_TICKS) == 0;
    }

    /**
     * Compares the linked speakers and screens with the table. {@code leftOut} gives the reasons
     * members were left out of the table.
     */
    void run(ServerLevel level, BlockPos receiver, MemberTable table,
             Map<MemberEntry.Key, String> leftOut,
             List<BlockPos> speakers, List<BlockPos> screens) {
        // Insertion order is kept, so lines come out speakers first, then screens, each in list
        // order.
        Map<String, String> found = new LinkedHashMap<>();
        listing(found, receiver, table, leftOut, speakers, false);
        listing(found, receiver, table, leftOut, screens, true);
        report(found);
    }

    /** One kind's differences, keyed so they can be recognised across passes. */
    private static void listing(Map<String, String> found, BlockPos receiver, MemberTable table,
                                Map<MemberEntry.Key, String> leftOut,
                                List<BlockPos> listed, boolean screen) {
        // Packed positions of the listed members, used afterwards to find table entries that are
        // no longer linked.
        Set<Long> positions = new HashSet<>();
        for (BlockPos pos : listed) {
            positions.add(pos.asLong());
            // A linked member missing from the table is a difference; leftOut supplies the reason
            // it was excluded, when one was recorded.
            if (!table.contains(pos.asLong(), screen)) {
                String why = leftOut.get(new MemberEntry.Key(pos.asLong(), screen));
                String what = "the " + noun(screen) + " at " + pos.toShortString()
                        + " is linked but "
                        + (why == null ? "missing from its member table"
                        : "left out of its member table: " + why);
                // The key holds kind and packed position but not the text, so a changed reason
                // still matches the previous pass.
                found.put("missing " + screen + " " + pos.asLong(), line(receiver, what));
            }
        }
        for (MemberEntry entry : table.members()) {
            // Only entries of the same kind are compared, so a speaker and a screen at one
            // position are judged apart.
            if (entry.type().screen() == screen && !positions.contains(entry.pos())) {
                found.put("extra " + screen + " " + entry.pos(), line(receiver,
                        "its member table still holds the " + noun(screen) + " at "
                                + BlockPos.of(entry.pos()).toShortString()
                                + ", which is not linked"));
            }
        }
    }

    /**
     * Logs differences seen in this pass and the previous one that were not reported yet, at most
     * {@link #MAX_LINES} of them, and remembers this pass's differences.
     */
    private void report(Map<String, String> found) {
        // Becomes the new reported set, holding only keys still present, so a difference that
        // clears and then returns can be reported again.
        Set<String> told = new HashSet<>();
        int lines = 0;
        int held = 0;
        for (Map.Entry<String, String> difference : found.entrySet()) {
            String key = difference.getKey();
            if (reported.contains(key)) {
                // Still differing, so it stays reported.
                told.add(key);
            }
            if (!reported.contains(key) && lastFound.contains(key)) {
                // Seen on two passes in a row: reported now, or counted once the line limit is hit.
                told.add(key);
                // Past eight lines the rest are only counted, yet they are still marked told, so
                // they are never logged one by one later.
                if (lines == MAX_LINES) {
                    held++;
                } else {
                    LOG.warn(difference.getValue());
                    lines++;
                }
            }
        }
        if (held > 0) {
            LOG.warn("{} more differences between Soundstage's member tables and speaker lists"
                    + " are not shown", held);
        }
        reported = told;
        // The next pass compares against every difference of this pass, told or not; e.g. one
        // first seen now is logged next pass if it is still there.
        lastFound = Set.copyOf(found.keySet());
    }

    private static String noun(boolean screen) {
        return screen ? "screen" : "speaker";
    }

    private static String line(BlockPos receiver, String what) {
        return "Receiver at " + receiver.toShortString() + ": " + what;
    }
}
