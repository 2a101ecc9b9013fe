/*
 * Converts between config trees (maps of names to booleans, numbers, strings, lists and nested
 * maps) and AON tags. Whole numbers become long tags and come back as Long; other numbers become
 * double tags. A value of any other type is refused.
 */
package dev.calbevel.armalib.core.config;

import dev.calbevel.aon.tags.DataTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Config trees as AON.
 */
public final class AonTrees {

    private AonTrees() {
    }

    /** The tag of a tree. */
    public static DataTag toTag(Map<String, Object> tree) {
        return tag(tree);
    }

    /** The tree of a compound tag; any other tag gives an empty tree. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> toTree(DataTag tag) {
        Object value = value(tag);
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : new LinkedHashMap<>();
    }

    private static DataTag tag(Object value) {
        return switch (value) {
            case Boolean b -> DataTag.of(b);
            case Integer i -> DataTag.of(i.longValue());
            case Long l -> DataTag.of(l);
            case Number n -> DataTag.of(n.doubleValue());
            case String s -> DataTag.of(s);
            case List<?> list -> {
                List<DataTag> items = new ArrayList<>();
                for (Object item : list) {
                    items.add(tag(item));
                }
                yield DataTag.list(items);
            }
            case Map<?, ?> map -> {
                Map<String, DataTag> entries = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    entries.put(String.valueOf(entry.getKey()), tag(entry.getValue()));
                }
                yield DataTag.compound(entries);
            }
            default -> throw new IllegalArgumentException("a config value of type " + value.getClass().getName());
        };
    }

    private static Object value(DataTag tag) {
        return switch (tag.kind()) {
            case BOOLEAN, LONG, DOUBLE, STRING -> tag.value();
            case LIST -> {
                List<Object> items = new ArrayList<>();
                for (DataTag item : tag.items()) {
                    items.add(value(item));
                }
                yield items;
            }
            case COMPOUND -> {
                Map<String, Object> tree = new LinkedHashMap<>();
                for (Map.Entry<String, DataTag> entry : tag.entries().entrySet()) {
                    tree.put(entry.getKey(), value(entry.getValue()));
                }
                yield tree;
            }
        };
    }
}
