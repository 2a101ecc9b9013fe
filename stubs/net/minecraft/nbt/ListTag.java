// Stand-in for the game's list tag.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag implements Tag {
    private final List<Tag> items = new ArrayList<>();

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean add(Tag tag) {
        return items.add(tag);
    }

    public Tag get(int index) {
        return items.get(index);
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index < items.size() && items.get(index) instanceof CompoundTag t ? Optional.of(t) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public java.util.stream.Stream<Tag> stream() {
        return items.stream();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        items.forEach(t -> copy.items.add(t.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        // Prints Java's list form, not the game's text form of the tag.
        return items.toString();
    }
}
