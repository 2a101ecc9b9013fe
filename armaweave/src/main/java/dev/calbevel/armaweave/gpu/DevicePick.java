/*
 * Picks one index from a list of device type codes by a fixed preference order.
 */
package dev.calbevel.armaweave.gpu;

/**
 * Which physical device to render on, chosen by device type.
 */
public final class DevicePick {

    private DevicePick() {}

    /** Rank of a device type, lower preferred. */
    private static int rank(int type) {
        // The order is type 2, then 1, then 3, then 0; any other code ranks last.
        switch (type) {
            case 2:  return 0;
            case 1:  return 1;
            case 3:  return 2;
            case 0:  return 3;
            default: return 4;
        }
    }

    /**
     * Index of the device with the best ranked type, the first one on a tie, or -1 when there is none.
     */
    public static int best(int[] types) {
        int best = -1;
        // Strict < keeps the earlier index on a tie; an empty array leaves -1.
        for (int i = 0; i < types.length; i++)
            if (best < 0 || rank(types[i]) < rank(types[best])) best = i;
        return best;
    }
}
