/*
 * Finds where a block sits in a straight run of matching blocks. `locate` asks the `Neighbour`
 * callback about offsets on both sides until a mismatch or `SCAN_LIMIT`, then splits the run into
 * groups of `groupSize` counted from the run's first block. It returns the block's index within
 * its group and that group's length; a trailing group can be shorter. Nothing is stored between
 * calls.
 */
package com.callaza.soundstage.block.speaker;

/**
 * Where a block falls in a run of matching blocks side by side: its position within its group,
 * and how long that group is.
 */
public final class BlockRun {

    /** How many blocks away in each direction the scan still looks. */
    public static final int SCAN_LIMIT = 64;

    /** A lone block: the leader of a run one long. */
    public static final Place SINGLE = new Place(0, 1);

    private BlockRun() {
    }

    /** Whether the block {@code offset} away along the run's axis belongs to the run. */
    @FunctionalInterface
    public interface Neighbour {
        /**
         * Negative offsets are before the block, positive ones after; offset 0 is never asked.
         */
        boolean matches(int offset);
    }

    /**
     * @param index  the block's position within its group, counted from the group's first block
     * @param length the length of the group, up to {@code groupSize}
     */
    public record Place(int index, int length) {
        public boolean isLeader() {
            return index == 0;
        }
    }

    /**
     * Locates a block whose neighbours along one axis are whatever {@code neighbour} says they
     * are, splitting the run into groups of {@code groupSize} counted from the run's start.
     */
    public static Place locate(Neighbour neighbour, int groupSize) {
        // A run longer than `SCAN_LIMIT` on one side is treated as ending at the limit.
        int before = 0;
        while (before < SCAN_LIMIT && neighbour.matches(-(before + 1))) {
            before++;
        }
        int after = 0;
        while (after < SCAN_LIMIT && neighbour.matches(after + 1)) {
            after++;
        }
        // Integer division floors to the group's first block; a `groupSize` of 0 throws on
        // division. Example with size 2, 4 before and 0 after: start 4, run 5, giving index 0 and
        // length min(2, 1) = 1.
        int groupStart = before / groupSize * groupSize;
        int runLength = before + after + 1;
        // Example with size 2, 3 before and 1 after: start 2, run 5, index 1, length min(2, 3) =
        // 2.
        return new Place(before - groupStart, Math.min(groupSize, runLength - groupStart));
    }
}
