/*
 * Validates sizes and enum ordinals read from a FriendlyByteBuf, so that bad input raises a
 * DecoderException before anything is allocated or indexed. Each reader has a matching writer that
 * produces bytes the reader accepts. Enums travel as varint ordinals. An optional enum is shifted
 * by one so that 0 can mean null. The list writer truncates to the same bound the list reader
 * enforces.
 */
package dev.calbevel.armalib.platform.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Size and shape discipline for wire decoding.
 *
 * <p>A count read off the wire is checked against a bound before anything is allocated from it:
 *
 * <pre>public static final StreamCodec&lt;FriendlyByteBuf, List&lt;String&gt;&gt; CODEC = StreamCodec.ofMember(
 *     (value, buf) -&gt; Bounded.writeList(buf, value, MAX, FriendlyByteBuf::writeUtf),
 *     buf -&gt; Bounded.readList(buf, MAX, "names", b -&gt; b.readUtf(MAX_LEN))
 * );</pre>
 */
public final class Bounded {

    private Bounded() {
    }

    /**
     * A count that may be at most {@code max}.
     *
     * @throws DecoderException for a negative count or one past the bound
     */
    public static int count(int n, int max, String what) {
        // Both ends of the range are checked because readVarInt can yield a negative value. With
        // max 16, a count of 16 passes while 17 or -1 throws.
        if (n < 0 || n > max) {
            throw new DecoderException(n + " " + what + ", more than the " + max + " allowed");
        }
        return n;
    }

    /** Read a varint count and require it to be at most {@code max}. */
    public static int count(FriendlyByteBuf buf, int max, String what) {
        // This consumes the varint from the buffer even when the check then throws.
        return count(buf.readVarInt(), max, what);
    }

    /** Read an enum by ordinal; an out-of-range ordinal is a {@link DecoderException}. */
    public static <E extends Enum<E>> E readEnum(FriendlyByteBuf buf, Class<E> type) {
        return of(buf.readVarInt(), type);
    }

    /** An enum by ordinal, or a {@link DecoderException}. */
    public static <E extends Enum<E>> E of(int ordinal, Class<E> type) {
        // Constants come back in declaration order, so the index equals the ordinal. Reordering an
        // enum therefore changes what every encoded value means.
        E[] all = type.getEnumConstants();
        // For an enum with three constants, ordinals 0 to 2 pass and 3 throws.
        if (ordinal < 0 || ordinal >= all.length) {
            throw new DecoderException("not a " + type.getSimpleName() + ": " + ordinal);
        }
        return all[ordinal];
    }

    /** Write an enum by ordinal, as {@link #readEnum} reads it. */
    public static <E extends Enum<E>> void writeEnum(FriendlyByteBuf buf, E value) {
        buf.writeVarInt(value.ordinal());
    }

    /** Read an enum that may be absent, encoded as {@code ordinal + 1} with 0 for null. */
    public static <E extends Enum<E>> E readOptionalEnum(FriendlyByteBuf buf, Class<E> type) {
        int n = buf.readVarInt();
        // A 0 on the wire decodes to null, and 1 decodes to ordinal 0. A negative value becomes a
        // negative ordinal, which of() rejects.
        return n == 0 ? null : of(n - 1, type);
    }

    /** Write an enum that may be absent, encoded as {@code ordinal + 1} with 0 for null. */
    public static <E extends Enum<E>> void writeOptionalEnum(FriendlyByteBuf buf, E value) {
        // For example, null writes 0 and ordinal 2 writes 3.
        buf.writeVarInt(value == null ? 0 : value.ordinal() + 1);
    }

    /** Read a list whose length is a varint at most {@code max}. */
    public static <T> List<T> readList(FriendlyByteBuf buf, int max, String what, Function<FriendlyByteBuf, T> item) {
        // The bound is checked before ArrayList sizes its backing array, so a forged count cannot
        // force a large allocation.
        int n = count(buf, max, what);
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Items are decoded in wire order. If any item throws, the exception propagates and
            // the partly filled list is dropped.
            out.add(item.apply(buf));
        }
        return out;
    }

    /** Write a list the bounded reader would accept, choosing the first {@code max}. */
    public static <T> void writeList(FriendlyByteBuf buf, List<T> items, int max, BiConsumer<FriendlyByteBuf, T> item) {
        // Elements past max are dropped without notice. A list of 10 with max 4 writes a count of
        // 4 and only the first four items.
        int n = Math.min(items.size(), max);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            item.accept(buf, items.get(i));
        }
    }
}
