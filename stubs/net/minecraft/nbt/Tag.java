// Stand-in for the game's tag (saved data) value.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
