/*
 * One way to write and read a block entity's saved data, whichever form the game hands over: its
 * value writer and reader, or a bare compound tag. A UUID is stored as four ints, as the game
 * stores them; a list of strings as a child holding a count and entries named 0, 1, and so on.
 * Reads never fail: a missing or mistyped value gives the fallback, null or an empty value.
 */
package dev.calbevel.armalib.platform.block;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Saved data, written and read by key.
 */
public final class SaveView {

    private static final String COUNT = "count";

    private SaveView() {
    }

    /** Writes saved data. */
    public interface Writer {
        void putBoolean(String key, boolean value);

        void putInt(String key, int value);

        void putLong(String key, long value);

        void putFloat(String key, float value);

        void putString(String key, String value);

        void putUuid(String key, UUID value);

        void putLongArray(String key, long[] value);

        void putStringList(String key, List<String> value);

        /** A writer of the nested data under {@code key}. */
        Writer child(String key);

        /** Drops {@code key}. */
        void remove(String key);
    }

    /** Reads saved data. */
    public interface Reader {
        boolean getBoolean(String key, boolean fallback);

        int getInt(String key, int fallback);

        long getLong(String key, long fallback);

        Long getLongOrNull(String key);

        float getFloat(String key, float fallback);

        String getString(String key, String fallback);

        String getStringOrNull(String key);

        /** The UUID under {@code key}, or null. */
        UUID getUuid(String key);

        /** The longs under {@code key}, or none. */
        long[] getLongArray(String key);

        /** The strings under {@code key}, or none. */
        List<String> getStringList(String key);

        /** A reader of the nested data under {@code key}, empty when there is none. */
        Reader child(String key);
    }

    /** A writer into the game's value output. */
    public static Writer writer(ValueOutput output) {
        return new OutputWriter(output);
    }

    /** A writer into a compound tag. */
    public static Writer writer(CompoundTag tag) {
        return new OutputWriter(ValueOutput.of(tag));
    }

    /** A reader of the game's value input. */
    public static Reader reader(ValueInput input) {
        return new InputReader(input);
    }

    /** A reader of a compound tag. */
    public static Reader reader(CompoundTag tag) {
        return new InputReader(ValueInput.of(tag));
    }

    private record OutputWriter(ValueOutput out) implements Writer {
        @Override public void putBoolean(String key, boolean value) { out.putBoolean(key, value); }
        @Override public void putInt(String key, int value) { out.putInt(key, value); }
        @Override public void putLong(String key, long value) { out.putLong(key, value); }
        @Override public void putFloat(String key, float value) { out.putFloat(key, value); }
        @Override public void putString(String key, String value) { out.putString(key, value); }
        @Override public void putLongArray(String key, long[] value) { out.putLongArray(key, value); }
        @Override public Writer child(String key) { return new OutputWriter(out.child(key)); }
        @Override public void remove(String key) { out.discard(key); }

        @Override
        public void putUuid(String key, UUID value) {
            long most = value.getMostSignificantBits(), least = value.getLeastSignificantBits();
            out.putIntArray(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
        }

        @Override
        public void putStringList(String key, List<String> value) {
            ValueOutput list = out.child(key);
            list.putInt(COUNT, value.size());
            for (int i = 0; i < value.size(); i++) {
                list.putString(Integer.toString(i), value.get(i));
            }
        }
    }

    private record InputReader(ValueInput in) implements Reader {
        @Override public boolean getBoolean(String key, boolean fallback) { return in.getBooleanOr(key, fallback); }
        @Override public int getInt(String key, int fallback) { return in.getIntOr(key, fallback); }
        @Override public long getLong(String key, long fallback) { return in.getLongOr(key, fallback); }
        @Override public Long getLongOrNull(String key) { return in.getLong(key).orElse(null); }
        @Override public float getFloat(String key, float fallback) { return in.getFloatOr(key, fallback); }
        @Override public String getString(String key, String fallback) { return in.getStringOr(key, fallback); }
        @Override public String getStringOrNull(String key) { return in.getString(key).orElse(null); }
        @Override public long[] getLongArray(String key) { return in.getLongArray(key).orElse(new long[0]); }
        @Override public Reader child(String key) { return new InputReader(in.childOrEmpty(key)); }

        @Override
        public UUID getUuid(String key) {
            int[] ints = in.getIntArray(key).orElse(null);
            if (ints == null || ints.length != 4) {
                return null;
            }
            return new UUID((long) ints[0] << 32 | (ints[1] & 0xFFFFFFFFL), (long) ints[2] << 32 | (ints[3] & 0xFFFFFFFFL));
        }

        @Override
        public List<String> getStringList(String key) {
            ValueInput list = in.childOrEmpty(key);
            int count = list.getIntOr(COUNT, 0);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                list.getString(Integer.toString(i)).ifPresent(out::add);
            }
            return out;
        }
    }
}
