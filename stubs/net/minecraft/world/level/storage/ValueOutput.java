// Stand-in for the game's save writer, here over a compound tag.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public interface ValueOutput {
    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    void putLongArray(String key, long[] value);

    ValueOutput child(String key);

    void discard(String key);

    boolean isEmpty();

    /**
     * Wraps the tag with no problem reporter or registry lookup, unlike the game's TagValueOutput
     * factories, which take a problem reporter.
     */
    static TagValueOutput of(CompoundTag tag) {
        return new TagValueOutput(tag);
    }

    /** The writer over one compound tag. */
    final class TagValueOutput implements ValueOutput {
        private final CompoundTag tag;

        public TagValueOutput(CompoundTag tag) {
            this.tag = tag;
        }

        @Override public void putInt(String key, int value) { tag.putInt(key, value); }
        @Override public void putLong(String key, long value) { tag.putLong(key, value); }
        @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
        @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
        @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
        @Override public void putString(String key, String value) { tag.putString(key, value); }
        @Override public void putIntArray(String key, int[] value) { tag.putIntArray(key, value); }
        @Override public void putLongArray(String key, long[] value) { tag.putLongArray(key, value); }
        @Override public void discard(String key) { tag.remove(key); }
        @Override public boolean isEmpty() { return tag.isEmpty(); }

        @Override
        public ValueOutput child(String key) {
            CompoundTag child = new CompoundTag();
            tag.put(key, child);
            return new TagValueOutput(child);
        }
    }
}
