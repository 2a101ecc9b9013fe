// Stand-in for the game's point in space, as a double vector offers it.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
