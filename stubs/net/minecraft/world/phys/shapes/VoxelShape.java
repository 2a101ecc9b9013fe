// Stand-in for the game's block shape: a union of boxes in block units (0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB all = boxes.get(0);
        for (AABB b : boxes) all = all.minmax(b);
        return all;
    }

    public double min(net.minecraft.core.Direction.Axis axis) {
        // An empty shape throws here through bounds(), whereas the game's min gives positive
        // infinity and max negative infinity.
        AABB b = bounds();
        return axis.choose(b.minX, b.minY, b.minZ);
    }

    public double max(net.minecraft.core.Direction.Axis axis) {
        AABB b = bounds();
        return axis.choose(b.maxX, b.maxY, b.maxZ);
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double x0, double y0, double z0, double x1, double y1, double z1);
    }

    public void forAllBoxes(DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /** The part of the shape lying on one face of the block cell, flattened onto that face. */
    public VoxelShape getFaceShape(net.minecraft.core.Direction face) {
        java.util.List<AABB> out = new java.util.ArrayList<>();
        boolean positive = face.getAxisDirection() == net.minecraft.core.Direction.AxisDirection.POSITIVE;
        for (AABB b : boxes) {
            double lo = face.getAxis().choose(b.minX, b.minY, b.minZ), hi = face.getAxis().choose(b.maxX, b.maxY, b.maxZ);
            if (positive ? hi < 1 - 1e-7 : lo > 1e-7) continue;
            out.add(switch (face.getAxis()) {
                case X -> new AABB(0, b.minY, b.minZ, 1, b.maxY, b.maxZ);
                case Y -> new AABB(b.minX, 0, b.minZ, b.maxX, 1, b.maxZ);
                case Z -> new AABB(b.minX, b.minY, 0, b.maxX, b.maxY, 1);
            });
        }
        return new VoxelShape(out);
    }

    public VoxelShape move(double x, double y, double z) {
        return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList());
    }
}
