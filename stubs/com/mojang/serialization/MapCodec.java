// Stand-in for DataFixerUpper's MapCodec: encodes a value into, and reads it from, a map of named fields.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /**
     * DataFixerUpper's encode fills and returns a RecordBuilder, while here fields go straight
     * into a plain map and only a valueless DataResult comes back.
     */
    public abstract <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> output);

    static <A> MapCodec<A> field(String name, Codec<A> codec, Optional<A> defaultValue) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T found = input.get(name);
                if (found == null) {
                    return defaultValue.map(DataResult::success).orElseGet(() -> DataResult.error("No key " + name));
                }
                DataResult<A> parsed = codec.parse(ops, found);
                return parsed.isError() && defaultValue.isPresent() ? DataResult.success(defaultValue.get()) : parsed;
            }

            @Override
            public <T> DataResult<Void> encode(A value, DynamicOps<T> ops, Map<String, T> output) {
                if (defaultValue.isPresent() && defaultValue.get().equals(value)) return DataResult.success(null);
                DataResult<T> one = codec.encodeStart(ops, value);
                if (one.isError()) return DataResult.error(one.error().orElseThrow());
                output.put(name, one.getOrThrow());
                return DataResult.success(null);
            }
        };
    }

    /** A field that may be absent: present values are written, an absent one reads as empty. */
    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T found = input.get(name);
                return found == null ? DataResult.success(Optional.empty()) : codec.parse(ops, found).map(Optional::of);
            }

            @Override
            public <T> DataResult<Void> encode(Optional<A> value, DynamicOps<T> ops, Map<String, T> output) {
                if (value.isEmpty()) return DataResult.success(null);
                DataResult<T> one = codec.encodeStart(ops, value.get());
                if (one.isError()) return DataResult.error(one.error().orElseThrow());
                output.put(name, one.getOrThrow());
                return DataResult.success(null);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                Map<String, T> out = new LinkedHashMap<>();
                return self.encode(value, ops, out).map(v -> ops.createMap(out));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map));
            }
        };
    }
}
