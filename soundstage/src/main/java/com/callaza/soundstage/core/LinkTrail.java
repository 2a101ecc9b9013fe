/*
 * The points of the dust trail drawn from a linked block to its receiver: evenly spaced along the
 * straight line between the two block centres, about two to a block, never more than the count
 * asked for, and always at least the two ends.
 */
package com.callaza.soundstage.core;

/** Points along the line between two blocks. */
public final class LinkTrail {

    /** Points per block of distance. */
    private static final double PER_BLOCK = 2.0;

    private LinkTrail() {
    }

    /** The trail from block {@code (x1,y1,z1)} to {@code (x2,y2,z2)} as flat x, y, z triples. */
    public static double[] sample(int x1, int y1, int z1, int x2, int y2, int z2, int max) {
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        int count = (int) Math.max(2, Math.min(Math.max(2, max), Math.ceil(length * PER_BLOCK) + 1));
        double[] points = new double[count * 3];
        for (int i = 0; i < count; i++) {
            double t = i / (double) (count - 1);
            points[i * 3] = x1 + 0.5 + dx * t;
            points[i * 3 + 1] = y1 + 0.5 + dy * t;
            points[i * 3 + 2] = z1 + 0.5 + dz * t;
        }
        return points;
    }
}
