/*
 * Stand-in for the maker's AON format library (dev.calbevel.aon), which no registry serves: one
 * value of an AON tree, a switch, a whole or decimal number, text, a list or a compound of named
 * tags.
 */
package dev.calbevel.aon.tags;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An AON value.
 */
public final class DataTag {

    /** What a tag holds; the ordinal is its type byte. */
    public enum Kind { BOOLEAN, LONG, DOUBLE, STRING, LIST, COMPOUND }

    private final Kind kind;
    private final Object value;

    private DataTag(Kind kind, Object value) {
        this.kind = kind;
        this.value = Objects.requireNonNull(value);
    }

    public static DataTag of(boolean value) {
        return new DataTag(Kind.BOOLEAN, value);
    }

    public static DataTag of(long value) {
        return new DataTag(Kind.LONG, value);
    }

    public static DataTag of(double value) {
        return new DataTag(Kind.DOUBLE, value);
    }

    public static DataTag of(String value) {
        return new DataTag(Kind.STRING, value);
    }

    public static DataTag list(List<DataTag> items) {
        return new DataTag(Kind.LIST, List.copyOf(items));
    }

    public static DataTag compound(Map<String, DataTag> entries) {
        return new DataTag(Kind.COMPOUND, new LinkedHashMap<>(entries));
    }

    public Kind kind() {
        return kind;
    }

    /** The boolean, Long, Double or String this tag holds. */
    public Object value() {
        return value;
    }

    @SuppressWarnings("unchecked")
    public List<DataTag> items() {
        return kind == Kind.LIST ? (List<DataTag>) value : List.of();
    }

    @SuppressWarnings("unchecked")
    public Map<String, DataTag> entries() {
        return kind == Kind.COMPOUND ? Collections.unmodifiableMap((Map<String, DataTag>) value) : Map.of();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataTag t && t.kind == kind && t.value.equals(value);
    }

    @Override
    public int hashCode() {
        return kind.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return kind + ":" + value;
    }
}
