// Stand-in for the game's save reader, here over a compound tag.
package net.minecraft.world.level.storage;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public interface ValueInput {
    Optional<Integer> getInt(String key);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    Optional<Long> getLong(String key);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    boolean getBooleanOr(String key, boolean fallback);

    Optional<String> getString(String key);

    String getStringOr(String key, String fallback);

    Optional<int[]> getIntArray(String key);

    Optional<long[]> getLongArray(String key);

    Optional<ValueInput> child(String key);

    ValueInput childOrEmpty(String key);

    boolean contains(String key);

    /**
     * Wraps the tag directly with no problem reporter or registry lookup, unlike the game's
     * TagValueInput.create, which takes both.
     */
    static ValueInput of(CompoundTag tag) {
        return new TagValueInput(tag);
    }

    /** The reader over one compound tag. */
    final class TagValueInput implements ValueInput {
        private final CompoundTag tag;

        public TagValueInput(CompoundTag tag) {
            this.tag = tag;
        }

        public CompoundTag tag() {
            return tag;
        }

        @Override public Optional<Integer> getInt(String key) { return tag.getInt(key); }
        @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
        @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
        @Override public Optional<Long> getLong(String key) { return tag.getLong(key); }
        @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
        @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
        @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
        @Override public Optional<String> getString(String key) { return tag.getString(key); }
        @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
        @Override public Optional<int[]> getIntArray(String key) { return tag.getIntArray(key); }
        @Override public Optional<long[]> getLongArray(String key) { return tag.getLongArray(key); }
        @Override public Optional<ValueInput> child(String key) { return tag.getCompound(key).map(TagValueInput::new); }
        @Override public ValueInput childOrEmpty(String key) { return new TagValueInput(tag.getCompoundOrEmpty(key)); }
        @Override public boolean contains(String key) { return tag.contains(key); }
    }
}
