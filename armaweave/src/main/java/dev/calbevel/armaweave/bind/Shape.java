/*
 * Computes static types for property paths from declared Java types, without evaluating anything.
 * property maps an owner type and a name to the type that read would produce, following the
 * container rules Props applies at runtime, and otherwise uses the member Props.member finds.
 * element, names, actions and dynamic answer the other structural questions about a type. Live and
 * Value wrappers are peeled so that a path sees their payload type.
 */
package dev.calbevel.armaweave.bind;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * The structural shape of data, built from declared member types and read without running an
 * expression: each path segment follows the declared type of the previous one.
 */
public final class Shape {

    /** The type of an unknown value — anything may read from it. */
    public static final Type UNKNOWN = Object.class;

    private Shape() {
    }

    /** The raw class of a type, peeling {@link ParameterizedType}; null for other kinds of type. */
    public static Class<?> raw(Type type) {
        if (type instanceof Class<?> c) {
            return c;
        }
        if (type instanceof ParameterizedType p) {
            return (Class<?>) p.getRawType();
        }
        return null;
    }

    /**
     * The type of {@code owner.name}: the declared property type, with the container accessed as a
     * map, list, collection or string. Returns {@link #UNKNOWN} when the owner is unknown, and
     * {@code null} when the property does not exist.
     */
    public static Type property(Type owner, String name) {
        // Peeling first means a Value<Customer> owner is treated as Customer, so a chain reads
        // through one cell layer.
        owner = unwrap(owner);
        Class<?> type = raw(owner);
        // Type variables, arrays and other non-class types give null from raw and are treated as
        // unknown, as are Object and PropertySource owners, whose names only exist at runtime.
        if (type == null || type == Object.class || PropertySource.class.isAssignableFrom(type)) {
            return UNKNOWN;
        }
        if (Map.class.isAssignableFrom(type)) {
            // Any name on a map yields the value type argument, for example List<Item> for
            // Map<String, List<Item>>; a raw Map gives UNKNOWN.
            return typeArgument(owner, 1);
        }
        // Only all-digit names index a list. "-1" and "size" fall to the collection branch, which
        // gives int for length or size and null for every other name.
        if (List.class.isAssignableFrom(type) && !name.isEmpty() && name.chars().allMatch(Character::isDigit)) {
            return typeArgument(owner, 0);
        }
        if (Collection.class.isAssignableFrom(type)) {
            return name.equals("length") || name.equals("size") ? int.class : null;
        }
        if (type == String.class) {
            return name.equals("length") ? int.class : null;
        }
        return declared(owner, name);
    }

    /** The declared type of {@code name} on {@code owner}, or null when the class does not declare it. */
    public static Type declared(Type owner, String name) {
        Class<?> type = raw(owner);
        if (type == null) {
            return UNKNOWN;
        }
        // This search is uncached, but it is the same find Props uses when reading, so the
        // declared member matches the one read at runtime.
        Optional<AccessibleObject> found = Props.member(type, name);
        if (found.isEmpty()) {
            return null;
        }
        AccessibleObject member = found.get();
        if (member instanceof Method m) {
            return unwrap(m.getGenericReturnType());
        }
        if (member instanceof Field f) {
            return unwrap(f.getGenericType());
        }
        return UNKNOWN;
    }

    /** The element type of an iterable: its first generic type argument, else unknown. */
    public static Type element(Type collection) {
        Class<?> type = raw(unwrap(collection));
        if (type != null && Iterable.class.isAssignableFrom(type)) {
            return typeArgument(unwrap(collection), 0);
        }
        return UNKNOWN;
    }

    /** The payload type of a {@link Live} or {@link Value}; any other type unchanged. */
    private static Type unwrap(Type type) {
        Class<?> raw = raw(type);
        return raw != null && (Live.class.isAssignableFrom(raw) || Value.class.isAssignableFrom(raw))
                ? typeArgument(type, 0)
                : type;
    }

    private static Type typeArgument(Type type, int at) {
        if (type instanceof ParameterizedType p && p.getActualTypeArguments().length > at) {
            Type arg = p.getActualTypeArguments()[at];
            if (arg instanceof WildcardType w) {
                // A wildcard contributes its first upper bound, so List<? extends Item> gives Item
                // and a bare ? gives Object.
                arg = w.getUpperBounds().length > 0 ? w.getUpperBounds()[0] : UNKNOWN;
            }
            // Array arguments and type variables cannot be followed further and become UNKNOWN,
            // for example T in List<T>.
            return arg instanceof GenericArrayType || raw(arg) == null ? UNKNOWN : arg;
        }
        return UNKNOWN;
    }

    /** Property names declared by a type. */
    public static Set<String> names(Type type) {
        Class<?> raw = raw(type);
        Set<String> out = new TreeSet<>();
        if (raw == null) {
            return out;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            // Both pseudo-names are offered for collections, and length alone for strings. The
            // TreeSet sorts the result and drops duplicates coming from Props.names.
            out.addAll(List.of("length", "size"));
        } else if (raw == String.class) {
            out.add("length");
        }
        out.addAll(Props.names(raw));
        return out;
    }

    /** The action methods a type offers, keyed by action name. */
    public static Map<String, List<Method>> actions(Class<?> type) {
        Map<String, List<Method>> out = new LinkedHashMap<>();
        for (Method m : type.getMethods()) {
            String name = Actions.actionName(m, type);
            if (name != null) {
                // Overloads sharing an action name are grouped under one key; their order follows
                // getMethods, which the JDK leaves unspecified.
                out.computeIfAbsent(name, k -> new ArrayList<>()).add(m);
            }
        }
        return out;
    }

    /**
     * A type's dynamic-shape opt-in. Absent -> empty set; present with names -> those names; present
     * with none -> {@code null}, meaning all.
     */
    public static Set<String> dynamic(Class<?> type) {
        UiDynamic mark = type.getAnnotation(UiDynamic.class);
        if (mark == null) {
            return Set.of();
        }
        // Callers must treat null as meaning every name is dynamic. The annotation is @Inherited,
        // so a subclass of a marked class gets the same answer.
        return mark.value().length == 0 ? null : Set.of(mark.value());
    }
}
