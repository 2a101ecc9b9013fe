// Stand-in for the game's named value (used for block state property values).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
