// Stand-in for the game's holder: a registry entry's value, with its key when it is registered.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    record Direct<T>(T value) implements Holder<T> {}

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public boolean is(net.minecraft.tags.TagKey<T> tag) {
            return tag.contains(value);
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            // Returns the stored value unconditionally, unlike the game, where value() on an
            // unbound reference throws.
            return value;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
