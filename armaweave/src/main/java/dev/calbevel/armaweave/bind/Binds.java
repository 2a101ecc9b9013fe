/*
 * Writes a value from a control back into the host's data by following a bind path. Path.parse
 * checks and splits the text. write asks the scope where the head lives, walks all but the last
 * name, and hands the owner and last name to put. put writes a Value through its set, assigns a
 * key only of the host's own state map, and otherwise uses a setter or field. find chooses that
 * setter or field, and WAYS caches the choice, or the refusal text, per class and name. writable
 * and refusal read the same cached answer, so a class can be checked before any write.
 */
package dev.calbevel.armaweave.bind;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes a value back to the property behind a {@code bind}.
 *
 * <p>The scope supplies where the path starts: the host's state or a row variable. The write then walks the path to the owner and
 * member, not a copy of what it held when the screen was built.
 *
 * <p>A {@link Value} is a cell and is written through its {@code set}; anything else has to be plain data behind a setter or field
 * marked {@code @UiWritable}.
 */
public final class Binds {
    private Binds() {}

    /**
     * The place a bind reaches, as written: head, tail, and the name itself to report against.
     *
     * @param head the part that must resolve to a cell or a row variable
     * @param rest the names walked from the head before the write lands
     * @param text the path exactly as the template spelled it, for the errors
     */
    public record Path(String head, List<String> rest, String text) {

        /**
         * Splits a dotted bind path into its head and trailing member names.
         *
         * @param src the raw {@code bind} attribute expression
         * @return the parsed path record including head, following names, and the original text
         */
        public static Path parse(final String src) {
            final String text = src.trim();
            if (text.isEmpty())
                throw new IllegalArgumentException("bind needs the name of a property");

            // The -1 limit keeps trailing empty parts, so "a." and "a..b" are rejected rather than
            // silently shortened.
            final String[] parts = text.split("\\.", -1);
            // Every segment must be a Java identifier: letters, digits, underscore or dollar, not
            // starting with a digit.
            for (final String part : parts)
                if (part.isEmpty()
                        || !Character.isJavaIdentifierStart(part.charAt(0))
                        || !part.chars().allMatch(Character::isJavaIdentifierPart))
                    throw new IllegalArgumentException(
                            "bind=\"" + text + "\" is not a property name");

            // "order.total" gives head "order" and rest ["total"]; a single name gives an empty
            // rest.
            return new Path(parts[0], List.of(parts).subList(1, parts.length), text);
        }

        /**
         * Returns every path segment starting with the head followed by each trailing name in order.
         *
         * @return a new list of all segments
         */
        List<String> all() {
            // Returns a new mutable list each call, leaving the record's own rest untouched.
            final List<String> out = new ArrayList<>();
            out.add(head);
            out.addAll(rest);
            return out;
        }
    }

    /**
     * Writes the value into whatever property the path names: a cell is set, a {@code @UiWritable} member is called or assigned.
     *
     * @param scope the scope the screen was built against
     * @param path the place the bind reaches
     * @param value the value to write, converted to what the slot holds
     * @throws IllegalStateException when the path reaches nothing bindable
     */
    public static void write(final Scope scope, final Path path, final Object value) {

        // The scope decides whether the head is a row variable or part of the host's state; a null
        // home means the name is unknown.
        final Scope.Home home = scope.home(path.head());
        if (home == null) throw new IllegalStateException("Nothing named '" + path.head() + "' to bind");

        Object owner = home.owner();
        List<String> names = path.all();

        // For a row variable, the walk starts at the row's current value and drops the head, since
        // the head names that value rather than a member of some owner.
        if (home.local()) {
            // A bare row variable names no member to assign to, so it is refused.
            if (path.rest().isEmpty())
                throw new IllegalStateException(
                        "'" + path.head() + "' is a variable of its row and cannot be written");

            // Live.unwrap is applied at every step so the walk reads through live wrappers to the
            // objects they hold.
            owner = Live.unwrap(scope.lookup(path.head())); 
            names = path.rest();
        }

        // Example: state path "form.name" walks ["form","name"], reads form, then writes name on
        // it. Row path "item.price" walks ["price"], so the loop reads nothing and price is
        // written on the row value.
        final int last = names.size() - 1;
        
        for (int i = 0; i < last; i++) owner = Live.unwrap(Props.get(owner, names.get(i)));

        // A null owner reached by the walk leaves nothing to write to.
        if (owner == null)
            throw new IllegalStateException("'" + path.text() + "' has nothing to write to");

        // own is true only for a single-name path into the host's state, the one case where put
        // may assign a map key.
        put(owner, names.get(last), value, path.text(), home.state() && path.rest().isEmpty());
    }

    /**
     * Writes {@code value} into the resolved slot: a cell through {@link Value#set}, or a map entry, a {@code @UiWritable} field,
     * or setter. Values are coerced to the existing slot type so controls cannot smuggle the wrong JVM type into the host.
     *
     * @param owner the object holding the member being written
     * @param name the member name as spelled in the bind path
     * @param value the value from the control
     * @param text the original path text for error messages
     * @param own whether the owner is the host's state itself, so its map keys may be written
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void put(final Object owner, final String name, final Object value, final String text, final boolean own) {

        // The member's current content picks the route: a Value found here is written through the
        // cell, whatever the owner is.
        final Object found = Props.raw(owner, name);
        if (found instanceof final Value<?> cell) {
            ((Value) cell).set(Coerce.like(cell.get(), value));
            return;
        }

        /* Only the host's own state map has its keys written directly; any other map is
           written through the cells it holds. */
        if (owner instanceof final Map map) {
            if (!own)
                throw new IllegalStateException(
                        "'" + text + "' is read-only: a key of the host's map is written only "
                                + "through a Value or Pending it holds");
            
            // The existing entry supplies the target type; a missing or null entry stores the
            // value as given.
            map.put(name, Coerce.like(found, value));
            return;
        }

        // The way depends only on the class and the name, so it is found once and reused for every
        // write.
        final Way way = way(owner.getClass(), name);
        if (way.refusal != null)
            throw new IllegalStateException("'" + text + "' can't be written: " + way.refusal);

        try {
            // A setter wins over a field. Either way, Actions.coerce converts the value to the
            // declared type, truncating numbers where Coerce.like rounds. The final else is
            // reached when find accepted a Value-typed member but the member holds no Value right
            // now.
            if (way.setter != null) way.setter.invoke(owner, Actions.coerce(value, way.setter.getParameterTypes()[0]));
            else if (way.field != null) way.field.set(owner, Actions.coerce(value, way.field.getType()));
            else throw new IllegalStateException("'" + text + "' holds no Value to write");
        } catch (final InvocationTargetException e) {
            // Unchecked exceptions from a setter propagate as themselves; checked exceptions and
            // errors are wrapped.
            final Throwable cause = e.getCause();
            
            if (cause instanceof final RuntimeException re) throw re;
            throw new IllegalStateException(cause);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The reflected ways one member of a class can be written, or the reason there is none. */
    private record Way(Method setter, Field field, String refusal) {}

    /** Each class and member is resolved once and cached. */
    private static final Map<Class<?>, Map<String, Way>> WAYS = new ConcurrentHashMap<>();

    /**
     * Resolves the writable slot or method for {@code name} on {@code type} at most once, caching both hits and the explanation for
     * refusals.
     *
     * @param type the runtime class of the row or host object
     * @param name the property segment to write
     * @return cached {@link Way} describing setter, field, or an error message
     */
    private static Way way(final Class<?> type, final String name) {
        // The cache has two levels, per class then per member name. Refusals are stored too, so a
        // missing mark is worked out only once.
        return WAYS.computeIfAbsent(type, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(name, n -> find(type, n));
    }

    /**
     * Picks the first usable write target: a {@code Value} field or accessor (handled elsewhere), a {@code @UiWritable} setter, or a
     * public non-final field marked writable—otherwise a refusal string explaining what to annotate.
     *
     * @param type the runtime class whose members are inspected
     * @param name the property name to locate
     * @return {@link Way} with at most one of setter or field set for reflective assignment
     */
    private static Way find(final Class<?> type, final String name) {
        /* A member that holds a Value is written through the cell, so it needs no mark. */
        final Optional<AccessibleObject> read = Props.member(type, name);
        // The empty Way tells put there is nothing to reflect on, because put writes through the
        // Value it finds at write time.
        if (read.isPresent()) {
            final Class<?> held =
                    read.get() instanceof final Method m
                            ? m.getReturnType()
                            : read.get() instanceof final Field f ? f.getType() : null;
            
            if (held != null && Value.class.isAssignableFrom(held)) 
                return new Way(null, null, null);
        }

        // "count" becomes "setCount". name is never empty here, because parsed segments are
        // identifiers.
        final String setName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);

        // Among public one-argument instance methods with that name, the first found is kept
        // unless a later overload is marked, in which case the marked one replaces it.
        Method setter = null;
        for (final Method m : type.getMethods())
            if (m.getName().equals(setName)
                    && m.getParameterCount() == 1
                    && !Modifier.isStatic(m.getModifiers())
                    && m.getDeclaringClass() != Object.class)
                if (setter == null || marked(m, type)) setter = m;

        // An unmarked setter is never used; it only shapes the refusal message below.
        if (setter != null && marked(setter, type)) {
            setter.trySetAccessible();
            return new Way(setter, null, null);
        }

        // Only a public, non-static, non-final field carrying the mark itself qualifies.
        final Field field = field(type, name);
        if (field != null && field.isAnnotationPresent(UiWritable.class)) return new Way(null, field, null);

        /* The refusal names what to annotate. */
        final String simple = type.getSimpleName();
        // Refusals name the likeliest member to annotate: an existing setter first, then an
        // existing field, then a general explanation.
        if (setter != null)
            return new Way(
                    null,
                    null,
                    "mark " + simple + "." + setName + " with @UiWritable");

        if (field != null)
            return new Way(
                    null,
                    null,
                    "mark the field " + simple + "." + name + " with @UiWritable");

        return new Way(
                null,
                null, 
                simple 
                        + " has no method " 
                        + setName 
                        + " marked @UiWritable and '" 
                        + name 
                        + "' is not a Value or Pending");
    }

    /**
     * Whether the setter, or a declaration of it in a superclass or a directly implemented interface, carries {@link UiWritable}.
     *
     * @param method the setter being considered
     * @param type the runtime class used to walk superclasses and interfaces
     * @return whether any matching declaration carries {@link UiWritable}
     */
    private static boolean marked(final Method method, final Class<?> type) {
        // Besides the method itself, each superclass is checked for its own declaration of the
        // same signature. Each class's direct interfaces are checked through getMethod, which also
        // reaches methods those interfaces inherit.
        if (method.isAnnotationPresent(UiWritable.class)) return true;

        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (markedIn(c, method, true)) return true;
            for (final Class<?> face : c.getInterfaces()) if (markedIn(face, method, false)) return true;
        }
        return false;
    }

    /**
     * @param c the type whose method signature lookup runs
     * @param method the method being checked by parameter types
     * @param declared whether to use {@link Class#getDeclaredMethod} or {@link Class#getMethod}
     * @return true if that declaration is present and annotated {@link UiWritable}
     */
    private static boolean markedIn(final Class<?> c, final Method method, final boolean declared) {
        try {
            final Class<?>[] params = method.getParameterTypes();

            // getDeclaredMethod sees only what this class declares itself; a missing method simply
            // answers false.
            final Method d =
                    declared
                            ? c.getDeclaredMethod(method.getName(), params)
                            : c.getMethod(method.getName(), params);
            
            return d.isAnnotationPresent(UiWritable.class);
        } catch (final NoSuchMethodException ignored) {
            return false;
        }
    }

    private static Field field(final Class<?> type, final String name) {
        try {
            // getField finds only public fields, including inherited ones.
            final Field f = type.getField(name);

            final int mods = f.getModifiers();
            // Static and final fields cannot take a per-instance write, so they count as absent
            // and lead to the general refusal.
            if (Modifier.isStatic(mods) || Modifier.isFinal(mods)) return null;

            f.trySetAccessible();
            return f;
        } catch (final NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Whether a bind can write the named member, checked against the class alone.
     *
     * @param type the class of the row or host object being inspected
     * @param name the property segment to query
     * @return whether a write path exists that survives {@code @UiWritable}/Value rules
     */
    public static boolean writable(final Class<?> type, final String name) {
        // Checks the class only; a write can still fail when the walk reaches null or a Value
        // member holds none.
        return way(type, name).refusal == null;
    }

    /**
     * Why the path cannot be followed, for the message that lets a host fix it in its own code.
     *
     * @param type the class of the row or host object being inspected
     * @param name the property segment to query
     * @return the cached explanation text when {@link #writable} is false
     */
    public static String refusal(final Class<?> type, final String name) {
        return way(type, name).refusal;
    }
}
