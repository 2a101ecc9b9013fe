/*
 * Decides whether values may cross as data. The shallow isData and require accept leaves, Data,
 * records and the JDK's unmodifiable collections without looking inside them. The deep problem
 * walks a value through its map entries, collection items, record components and final fields. It
 * returns a readable message for the first changeable part it finds, with a dotted path naming
 * where that part sits.
 */
package dev.calbevel.armaweave.data;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

/// What may cross as data, stated once: leaves, [Data], records and
/// the JDK's immutable collections.
public final class Crossing {
    private Crossing() {
    }

    /// The shallow test: true for null, leaves, [Data], records and the
    /// JDK's immutable collections. Their contents are not checked.
    public static boolean isData(Object v) {
        return v == null || isLeaf(v) || v instanceof Data
            || v instanceof Record || immutableCollection(v);
    }

    /// {@link #isData} as a condition rather than an answer: throws when
    /// the value is not data.
    public static void require(Object v) {
        // Null counts as data, so v is never null here and getClass is safe to call.
        if (!isData(v)) {
            throw new IllegalArgumentException("A " + v.getClass().getName() + " is not data");
        }
    }

    /// Strings, the boxed primitives, big numbers and enums.
    static boolean isLeaf(Object v) {
        // Enum covers every enum constant, including those of constant-specific subclasses.
        return v instanceof String
            || v instanceof Boolean || v instanceof Integer || v instanceof Long
            || v instanceof Double || v instanceof Float || v instanceof Short
            || v instanceof Byte || v instanceof Character
            || v instanceof BigDecimal || v instanceof BigInteger || v instanceof Enum;
    }

    /// Recognises the JDK's unmodifiable collections by class name.
    private static boolean immutableCollection(Object v) {
        // The class name is checked because these JDK classes cannot be named as types.
        String name = v.getClass().getName()

        ;
        return name.startsWith("java.util.ImmutableCollections$")
            || name.startsWith("java.util.Collections$Empty")
            || name.startsWith("java.util.Collections$Singleton");
    }

    /// The deep test: returns a description of the first part of `root`
    /// that can be changed, with its path, or null when the snapshot is
    /// frozen all the way down.
    public static String problem(Object root) {
        // An identity map tracks visited objects, so shared objects and cycles are walked only
        // once. An equals-based map would merge distinct but equal objects.
        return walk(root, "", new IdentityHashMap<>(), 0);
    }

    private static String walk(Object v, String path, IdentityHashMap<Object, Boolean> seen, int depth) {
        // Functions and references are accepted without looking inside them.
        if (v == null || isLeaf(v) || v instanceof PureFunction || v instanceof CellRef || v instanceof LiveRef || v instanceof ObjectRef) {
            return null;
        }
        // A repeat visit returns null, which ends cycles. Any problem in that object is reported
        // from its first visit.
        if (seen.put(v, Boolean.TRUE) != null) {
            return null;
        }
        // The cell's value is walked under the cell's own path.
        if (v instanceof FrozenCell cell) {
            return walk(cell.value(), path, seen, depth + 1);
        }
        // Maps are tested before Collection because a Map is not a Collection.
        if (v instanceof Map<?, ?> map) {
            if (!(v instanceof FrozenMap) && !immutableCollection(v)) {
                return changeable(path, v);
            }
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // Keys are walked under the map's path, and values under the key's string form.
                // For example, the value of key "a" inside "x" has the path "x.a".
                String found = walk(e.getKey(), path, seen, depth + 1);
                if (found == null) {
                    found = walk(e.getValue(), join(path, String.valueOf(e.getKey())), seen, depth + 1);
                }
                if (found != null) {
                    return found;
                }
            }
        } else if (v instanceof Collection<?> items) {
            if (!(v instanceof FrozenList) && !immutableCollection(v)) {
                return changeable(path, v);
            }
            // Items are indexed in iteration order, so the second item of "xs" has the path
            // "xs.1".
            int i = 0;
            for (Object item : items) {
                String found = walk(item, join(path, String.valueOf(i++)), seen, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        } else if (v.getClass().isArray()) {
            // Arrays are always reported, even when they are empty.
            return at(path) + "is an array, which can be changed";
        } else if (v instanceof Record) {
            // Components are read through their accessors and named by component name.
            for (RecordComponent c : v.getClass().getRecordComponents()) {
                String found = walk(read(c.getAccessor(), v), join(path, c.getName()), seen, depth + 1);
                if (found != null) {
                    return found;
                }
            }
        } else {
            // Any other object needs final, readable instance fields all
            // the way up its class chain
            for (Class<?> type = v.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field f : type.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    // A non-final field stops the walk at the first such field found, walking from
                    // the subclass upward.
                    if (!Modifier.isFinal(f.getModifiers())) {
                        return at(path) + "is a " + v.getClass().getName() + ", whose field '" + f.getName() + "' is not final";
                    }
                    // The result is false when the field cannot be made accessible, for example
                    // when its module does not open the package.
                    if (!f.trySetAccessible()) {
                        return at(path) + "is a " + v.getClass().getName() + " that cannot be read";
                    }
                    try {
                        String found = walk(f.get(v), join(path, f.getName()), seen, depth + 1);
                        if (found != null) {
                            return found;
                        }
                    } catch (IllegalAccessException e) {
                        return at(path) + "is a " + v.getClass().getName() + " that cannot be read";
                    }
                }
            }
        }
        return null;
    }

    private static Object read(Method accessor, Object target) {
        try {
            // The result of trySetAccessible is ignored here. A failing invoke becomes an
            // IllegalStateException, so problem can throw instead of returning a message.
            accessor.trySetAccessible();
            return accessor.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read " + accessor.getName(), e);
        }
    }

    private static String changeable(String path, Object v) {
        return at(path) + "is a " + v.getClass().getName() + ", which can be changed; use List.copyOf or Map.copyOf";
    }

    private static String at(String path) {
        // The root is named "the snapshot"; any other path is quoted.
        return path.isEmpty() ? "the snapshot " : "'" + path + "' ";
    }

    static String join(String path, String name) {
        // For example, join("", "a") gives "a" and join("a", "b") gives "a.b".
        return path.isEmpty() ? name : path + "." + name;
    }

}
