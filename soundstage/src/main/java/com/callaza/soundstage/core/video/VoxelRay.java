/*
 * Walks a straight line through the unit cells of a voxel grid, from one point to another, visiting
 * each cell the line crosses in order (a grid traversal, stepping to whichever cell boundary is
 * nearest along the line). The cell holding the start is not tested, since that is where the eye
 * is; every other cell up to and including the end's is.
 */
package com.callaza.soundstage.core.video;

/** Line of sight through a voxel grid. */
public final class VoxelRay {

    /** Whether the cell at integer coordinates blocks the view. */
    @FunctionalInterface
    public interface Cells {
        boolean hides(int x, int y, int z);
    }

    private VoxelRay() {
    }

    /** Whether any cell the line from (x0, y0, z0) to (x1, y1, z1) enters hides what lies beyond. */
    public static boolean blocked(double x0, double y0, double z0, double x1, double y1, double z1, Cells cells) {
        int x = (int) Math.floor(x0), y = (int) Math.floor(y0), z = (int) Math.floor(z0);
        int endX = (int) Math.floor(x1), endY = (int) Math.floor(y1), endZ = (int) Math.floor(z1);
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        double tDeltaX = dx == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dx);
        double tDeltaY = dy == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dy);
        double tDeltaZ = dz == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dz);
        double tMaxX = dx == 0 ? Double.POSITIVE_INFINITY : (stepX > 0 ? x + 1 - x0 : x0 - x) * tDeltaX;
        double tMaxY = dy == 0 ? Double.POSITIVE_INFINITY : (stepY > 0 ? y + 1 - y0 : y0 - y) * tDeltaY;
        double tMaxZ = dz == 0 ? Double.POSITIVE_INFINITY : (stepZ > 0 ? z + 1 - z0 : z0 - z) * tDeltaZ;
        // Each step crosses one boundary; the count of boundaries between the two cells bounds the walk.
        int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
        for (int i = 0; i < steps; i++) {
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY <= tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
            if (cells.hides(x, y, z)) return true;
        }
        return false;
    }
}
