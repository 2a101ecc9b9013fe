// Stand-in for the game's GPU API vertex format: named attributes laid out one after another.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public record VertexFormat(int binding, List<VertexFormatElement> elements, int vertexSize) {
    public static Builder builder(int binding) {
        return new Builder(binding);
    }

    public VertexFormatElement getElement(String name) {
        for (VertexFormatElement element : elements) {
            if (element.name().equals(name)) return element;
        }
        return null;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public static final class Builder {
        private final int binding;
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private int size;

        private Builder(int binding) {
            this.binding = binding;
        }

        public Builder addAttribute(String name, GpuFormat format) {
            elements.add(new VertexFormatElement(name, format, size));
            size += format.size();
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(binding, List.copyOf(elements), size);
        }
    }
}
