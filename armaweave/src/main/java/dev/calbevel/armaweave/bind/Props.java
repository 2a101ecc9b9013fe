/*
 * Reads a named property from any object, trying container shapes first and then reflective
 * members, and caches the reflective member chosen for each class and name. raw does the
 * resolution, and get also unwraps a Value cell. warm fills the same cache from a class alone and
 * reports the member's declared generic type. find is the single member search behind raw, warm
 * and member, so runtime reads and Shape's static types agree on which member a name means.
 */
package dev.calbevel.armaweave.bind;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves a property name on an object.
 *
 * <p>Resolution order for a property name:
 * <ol>
 *   <li>{@link PropertySource} — the object owns the name itself.</li>
 *   <li>{@link Map} — keyed lookup.</li>
 *   <li>{@link List} — numeric index, or the {@code length}/{@code size} pseudo-properties.</li>
 *   <li>Other collections ({@code length}/{@code size}) and strings ({@code length}).</li>
 *   <li>Introspection of a record component, a JavaBeans getter ({@code getX}/{@code isX}), a public
 *       field, or, on a {@link UiModel}, a plain non-action accessor.</li>
 * </ol></p>
 */
public final class Props {

    /**
     * Per class and name, holds the member find chose. An empty Optional is cached as well, so a
     * name a class lacks is searched once and then reads as null.
     */
    private static final Map<Class<?>, Map<String, Optional<AccessibleObject>>> CACHE = new ConcurrentHashMap<>();

    private Props() {
    }

    /**
     * The value of {@code name} on {@code target}, or {@code null} when it has none. A property holding
     * a {@link Value} is unwrapped to its contents; {@link #raw(Object, String)} keeps the container.
     */
    public static Object get(Object target, String name) {
        Object found = raw(target, name);
        return found instanceof Value<?> cell ? cell.get() : found;
    }

    /**
     * The value of {@code name} on {@code target}, or {@code null} when it has none — the cell itself
     * where the property holds one, never its contents.
     */
    public static Object raw(Object target, String name) {
        // Returning early on an empty name also protects find, which reads name.charAt(0).
        if (target == null || name.isEmpty()) {
            return null;
        }
        if (target instanceof PropertySource source) {
            return source.property(name);
        }
        if (target instanceof Map<?, ?> map) {
            return map.get(name);
        }
        if (target instanceof List<?> list) {
            // length and size win over the index parse. Any other name must be a decimal index
            // within bounds, so "-1", "7" on a three-element list, or "first" give null instead of
            // throwing.
            if (name.equals("length") || name.equals("size")) {
                return list.size();
            }
            try {
                int i = Integer.parseInt(name);
                return i >= 0 && i < list.size() ? list.get(i) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Other collections answer only length and size here, and strings only length. Every other
        // name falls through to introspection, so "empty" on a String reaches its isEmpty getter.
        if (target instanceof Collection<?> c && (name.equals("length") || name.equals("size"))) {
            return c.size();
        }
        if (target instanceof String s && name.equals("length")) {
            return s.length();
        }

        AccessibleObject member = CACHE
                .computeIfAbsent(target.getClass(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(name, n -> find(target.getClass(), n))
                .orElse(null);
        try {
            if (member instanceof Method method) {
                return method.invoke(target);
            }
            if (member instanceof Field field) {
                return field.get(target);
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read '" + name + "' of " + target.getClass().getSimpleName(), e);
        }
    }

    /**
     * Resolves and caches the member {@code name} names on {@code type}, touches it once without a
     * target, and returns its declared generic type, or {@code null} when there is no such member.
     */
    public static Type warm(Class<?> type, String name) {
        // PropertySource / Map / Collection read nothing from Java members: there is no member to warm.
        if (name.isEmpty() || PropertySource.class.isAssignableFrom(type)
                || Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) {
            return null;
        }
        // Shares the cache with raw, so after a class and name are warmed, reads on instances of
        // exactly that class skip the search.
        AccessibleObject member = CACHE
                .computeIfAbsent(type, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(name, n -> find(type, n))
                .orElse(null);
        // Any failure while touching the member is swallowed, so warming does not throw for an
        // existing member, and the declared type returned does not depend on the outcome of the
        // call.
        try {
            if (member instanceof Method method) {
                method.invoke(null);
            }
            if (member instanceof Field field) {
                field.get(null);
            }
        } catch (ReflectiveOperationException | RuntimeException unresolved) {
            // Failures here are ignored; only the declared type below matters.
        }
        if (member instanceof Method method) {
            return method.getGenericReturnType();
        }
        if (member instanceof Field field) {
            return field.getGenericType();
        }
        return null;
    }

    /** The member {@code name} resolves to, or empty when there is none. */
    static Optional<AccessibleObject> member(Class<?> type, String name) {
        // Unlike raw and warm, this neither reads nor fills the cache; each call runs a fresh
        // search.
        return name.isEmpty() ? Optional.empty() : find(type, name);
    }

    private static Optional<AccessibleObject> find(Class<?> type, String name) {
        // A record component wins over everything else, so on a record "total" maps to the
        // accessor total() even when a getTotal() exists too.
        if (type.isRecord()) {
            for (RecordComponent component : type.getRecordComponents()) {
                if (component.getName().equals(name)) {
                    return accessible(component.getAccessor());
                }
            }
        }
        // For "active" the candidates are getActive then isActive. getMethod sees only public
        // methods, inherited ones included, and anything declared by Object is skipped, so "class"
        // never resolves to getClass.
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (String candidate : new String[]{"get" + cap, "is" + cap}) {
            try {
                Method m = type.getMethod(candidate);
                boolean data = m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers());
                if (data && m.getReturnType() != void.class) {
                    return accessible(m);
                }
            } catch (NoSuchMethodException ignored) {
            }
        }
        try {
            Field f = type.getField(name);
            if (!Modifier.isStatic(f.getModifiers())) {
                return accessible(f);
            }
        } catch (NoSuchFieldException ignored) {
        }
        // A view-model also exposes plain accessors (no get/is, no field), as long as they are
        // non-void and not actions.
        if (type.isAnnotationPresent(UiModel.class)) {
            try {
                Method m = type.getMethod(name);
                // A view-model method passes only if Actions.isAction does not class it as an
                // action, so an action is never read as a property.
                boolean data = m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers())
                        && m.getReturnType() != void.class && !Actions.isAction(m, type);
                if (data) {
                    return accessible(m);
                }
            } catch (NoSuchMethodException ignored) {
            }
        }
        return Optional.empty();
    }

    /** Declared property names of a type, for {@link Shape}. */
    static List<String> names(Class<?> type) {
        // Candidates come as record components, then getter-shaped methods, then public instance
        // fields. A name may appear twice, and Shape.names folds the list into a set.
        List<String> out = new ArrayList<>();
        if (type.isRecord()) {
            for (RecordComponent c : type.getRecordComponents()) {
                out.add(c.getName());
            }
        }
        // Public no-arg, non-void, non-static methods not declared by Object.
        for (Method m : type.getMethods()) {
            String n = m.getName();
            boolean getter = m.getParameterCount() == 0 && m.getReturnType() != void.class
                    && m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers());
            if (getter) {
                // getFirstName gives firstName. A method named exactly get or is fails the length
                // test and, on a view-model, is listed under that bare name.
                if (n.length() > 3 && n.startsWith("get")) {
                    out.add(decapitalize(n.substring(3)));
                } else if (n.length() > 2 && n.startsWith("is")) {
                    out.add(decapitalize(n.substring(2)));
                } else if (type.isAnnotationPresent(UiModel.class) && !Actions.isAction(m, type)) {
                    // A view-model's plain accessors count as properties too.
                    out.add(n);
                }
            }
        }
        for (Field f : type.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                out.add(f.getName());
            }
        }
        return out;
    }

    private static String decapitalize(String s) {
        // Only the first character is lowered, so getURL gives uRL; the callers' length checks
        // keep s non-empty.
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** Makes a member accessible where allowed and wraps it. */
    private static Optional<AccessibleObject> accessible(AccessibleObject member) {
        // The boolean result is not checked: the member is wrapped whether or not access was
        // granted.
        member.trySetAccessible();
        return Optional.of(member);
    }
}
