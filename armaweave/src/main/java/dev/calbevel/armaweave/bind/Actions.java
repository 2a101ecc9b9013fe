/*
 * Maps action names from the markup to callbacks and runs them with evaluated arguments. Handlers
 * are registered directly through on, or through from, which queues a target whose UiAction
 * methods are found by reflection. Queued entries wait in pending until the next has or run, when
 * resolve turns them into handler map entries in order, so the later of two same-named entries
 * wins. A qualified name missing from the map is looked up at call time by walking properties from
 * each from root. The static MARKED cache holds one scan per class for every registry, and coerce
 * also serves Binds.
 */
package dev.calbevel.armaweave.bind;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the named actions the markup calls, {@code <pill onClick="toggle">}. An action takes the
 * evaluated arguments.
 *
 * <pre>{@code
 * actions.on("toggle", args -> hovered = !hovered);
 * }</pre>
 *
 * <p>Or with {@link UiAction}: {@code actions.from(controls)}.
 */
public final class Actions {
    /**
     * Runs one action. Arguments arrive already evaluated, in the order the call passed them.
     *
     * @param args the call's arguments, first to last
     */
    @FunctionalInterface
    public interface Handler {
        void handle(List<Object> args);
    }

    /** Named handlers, fixed once {@link #resolve} has run on them. */
    private final Map<String, Handler> handlers = new HashMap<>();

    /** Every {@code from} root, searched again when a name's qualifier points into one. */
    private final List<Object> roots = new ArrayList<>();

    /** From-targets and later handlers in the order they were added, resolved on the next lookup. */
    private final List<Map.Entry<String, Object>> pending = new ArrayList<>();

    /**
     * Registers a handler under a name the markup calls as {@code onClick="<name>"}.
     *
     * @param name the action name used in the template
     * @param handler the callback to run
     * @return the same registry for chaining
     */
    public Actions on(final String name, final Handler handler) {
        // While nothing is pending the handler goes straight into the map. Once a from-target is
        // queued, the handler must queue too, so resolve replays both in order and a later on
        // still overrides an earlier from of the same name.
        if (pending.isEmpty()) handlers.put(name, handler);
        else pending.add(Map.entry(name, handler));
        return this;
    }

    /**
     * Registers every {@link UiAction}-annotated method on the object under its annotation name.
     *
     * @param target the controller or node whose public methods to expose
     * @return the same registry for chaining
     */
    public Actions from(final Object target) {
        // Only targets added through this overload become roots for the nested search; a prefixed
        // from is never walked there.
        roots.add(target);
        return from("", target);
    }

    /**
     * Registers the object's {@link UiAction} methods under {@code prefix.name}; an empty prefix registers them bare.
     *
     * @param prefix namespace for the object's action names
     * @param target the object whose public methods to expose
     * @return the same registry for chaining
     */
    public Actions from(final String prefix, final Object target) {
        // The reflection scan is deferred to the first has or run, so registering stays cheap.
        pending.add(Map.entry(prefix, target));
        return this;
    }

    /** Turns every deferred {@code from} target into handlers. No-op once resolved. */
    private void resolve() {
        // Pending stays empty until another from, or an on that follows one, so repeated lookups
        // cost a single check.
        if (pending.isEmpty()) return;
        for (final Map.Entry<String, Object> p : pending) {
            // Entries queued by on carry a Handler and are copied over unchanged.
            if (p.getValue() instanceof final Handler h) {
                handlers.put(p.getKey(), h);
                continue;
            }
            final String prefix = p.getKey();
            final Object target = p.getValue();
            // Each marked method becomes a closure over this target instance. For prefix "grid"
            // and a method marked "clear", the name is "grid.clear", and it replaces any earlier
            // entry of that name.
            for (final Map.Entry<String, Method> marked : MARKED.get(target.getClass())) {
                final String own = marked.getKey();
                final Method m = marked.getValue();
                final String name = prefix.isEmpty() ? own : prefix + "." + own;
                handlers.put(name, args -> invoke(target, m, args));
            }
        }
        pending.clear();
    }

    /**
     * Warms the per-class action scan for {@code type} so first dispatch on that class does not pay the reflection cost.
     *
     * @param type a class registered as an action target through {@code from}
     */
    public static void prepare(final Class<?> type) {
        // The result is discarded; computing it fills the per-class cache.
        MARKED.get(type);
    }

    /** Per-class method scan, cached so it stops repeating itself on every dispatch. */
    private static final ClassValue<List<Map.Entry<String, Method>>> MARKED =
            new ClassValue<>() {
                // Runs once per class, and the ClassValue keeps the result for every later get.
                @Override
                protected List<Map.Entry<String, Method>> computeValue(final Class<?> type) {
                    /* Marks declared on implemented interfaces count for the implementing method. */
                    final Map<String, UiAction> inherited = new HashMap<>();

                    // getMethods on an interface also lists what it inherits from its
                    // superinterfaces. putIfAbsent keeps the first mark found, so interfaces of
                    // the runtime class win over those of its superclasses.
                    for (Class<?> c = type; c != null; c = c.getSuperclass())
                        for (final Class<?> face : c.getInterfaces())
                            for (final Method m : face.getMethods()) {
                                final UiAction a = m.getAnnotation(UiAction.class);
                                if (a != null) inherited.putIfAbsent(signature(m), a);
                            }

                    final List<Map.Entry<String, Method>> out = new ArrayList<>();
                    // getMethods yields only public methods, including inherited ones, so
                    // non-public methods never become actions.
                    for (final Method method : type.getMethods()) {
                        if (method.getDeclaringClass() == Object.class) continue;
                        UiAction mark = method.getAnnotation(UiAction.class);
                        // A method without its own mark takes one from an interface declaring the
                        // same name and parameter types; the return type plays no part.
                        if (mark == null) mark = inherited.get(signature(method));
                        if (mark == null) continue;

                        // Lets reflection call a public method declared in a class that is not
                        // itself public. The result is not checked, so a refusal surfaces later in
                        // invoke as an IllegalAccessException.
                        method.trySetAccessible();
                        // An empty annotation value means the method's own name is the action
                        // name.
                        out.add(
                                Map.entry(
                                        mark.value().isEmpty() ? method.getName() : mark.value(),
                                        method));
                    }
                    // The list is immutable because the cached value is shared across registries
                    // and threads.
                    return List.copyOf(out);
                }
            };

    /** A method's name and parameter types, to match it against interface declarations. */
    private static String signature(final Method m) {
        // For toggle(int, String) this gives "toggle(int,java.lang.String,)". The trailing comma
        // does no harm because both sides of every comparison are built here.
        final StringBuilder out = new StringBuilder(m.getName()).append('(');
        for (final Class<?> t : m.getParameterTypes()) out.append(t.getName()).append(',');
        return out.append(')').toString();
    }

    /** Whether the method carries a {@link UiAction} mark, directly or through an interface. */
    static boolean isAction(final Method method, final Class<?> type) {
        return mark(method, type) != null;
    }

    /** The handler's bare name, and null for a method that is not one. */
    static String actionName(final Method method, final Class<?> type) {
        final UiAction mark = mark(method, type);
        return mark == null ? null : mark.value().isEmpty() ? method.getName() : mark.value();
    }

    /**
     * Reads the {@link UiAction} that rides a method, from the method itself or from any interface it implements at any depth.
     */
    private static UiAction mark(final Method method, final Class<?> type) {
        // A mark on the method itself wins over any interface mark.
        final UiAction own = method.getAnnotation(UiAction.class);
        if (own != null) return own;

        // Checks the direct interfaces of the class and then of each superclass, returning the
        // first mark found.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            for (final Class<?> face : c.getInterfaces()) {
                final UiAction found = markOn(face, method);
                if (found != null) return found;
            }
        return null;
    }

    private static UiAction markOn(final Class<?> face, final Method method) {
        // getMethod on an interface also finds inherited methods. A missing method throws and
        // falls through to the explicit recursion below.
        try {
            final UiAction m =
                    face.getMethod(method.getName(), method.getParameterTypes())
                            .getAnnotation(UiAction.class);
            if (m != null) return m;
        } catch (final NoSuchMethodException ignored) {
        }
        // Searches superinterfaces depth first when this interface's declaration is absent or
        // unmarked.
        for (final Class<?> parent : face.getInterfaces()) {
            final UiAction m = markOn(parent, method);
            if (m != null) return m;
        }
        return null;
    }

    /**
     * Return true if a registered handler matches this action name.
     *
     * @param name the action name as it appears in the markup
     * @return whether the action can be dispatched
     */
    public boolean has(final String name) {
        // Resolves first so from-targets queued since the last lookup are visible.
        resolve();
        // Also true for a qualified name that reaches a marked method through a root without ever
        // being registered; that search walks the properties again on every call.
        return handlers.containsKey(name) || nested(name) != null;
    }

    /**
     * Run the named action with its evaluated arguments.
     *
     * @param name the action name as it appears in the markup
     * @param args evaluated call arguments
     */
    public void run(final String name, final List<Object> args) {
        resolve();

        // A registered name takes precedence over a nested path spelled the same way.
        Handler handler = handlers.get(name);
        if (handler == null) handler = nested(name);
        if (handler == null) throw new IllegalArgumentException("No action named '" + name + "'");
        handler.handle(args);
    }

    /**
     * Resolve a qualified name against the tree the handlers were registered from, by {@link UiAction} name.
     *
     * @param name a qualified action name from the markup
     * @return the handler, or null for an unqualified name or no match
     */
    private Handler nested(final String name) {
        // Splits at the last dot: for "rows.first.remove", the path is "rows.first" and the action
        // is "remove".
        final int dot = name.lastIndexOf('.');
        if (dot <= 0) return null; /* Bare names are the registered handlers, nothing to search for. */

        final String path = name.substring(0, dot);
        final String action = name.substring(dot + 1);
        // Roots are tried in the order from added them, and the first match is returned, so an
        // earlier root shadows a later one.
        for (final Object root : roots) {
            Object target = root;
            // Each segment is read with Props.get from the previous object. Once a step yields
            // null the rest are skipped, and the root is passed over.
            for (final String part : path.split("\\."))
                target = target == null ? null : Props.get(target, part);
            if (target == null) continue;

            // Matching uses the bare UiAction name on the runtime class of the object reached, not
            // the registered prefixes.
            for (final Map.Entry<String, Method> marked : MARKED.get(target.getClass())) {
                if (!marked.getKey().equals(action)) continue;
                final Method method = marked.getValue();
                // The handler keeps the object the walk reached at lookup time.
                final Object found = target;
                return args -> invoke(found, method, args);
            }
        }
        return null;
    }

    /**
     * Call one discovered action, coerced onto its declared parameter types.
     *
     * @param target the instance the method was found on
     * @param method the reflected action method to invoke
     * @param args the evaluated call arguments, coerced to the parameter types
     */
    private static void invoke(final Object target, final Method method, final List<Object> args) {
        // The argument count must match exactly; no defaults or varargs are applied.
        final Class<?>[] types = method.getParameterTypes();
        if (types.length != args.size())
            throw new IllegalArgumentException(
                    "Action '"
                            + method.getName()
                            + "' takes "
                            + types.length
                            + " arguments, the markup passed "
                            + args.size());

        final Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) values[i] = coerce(args.get(i), types[i]);
        try {
            method.invoke(target, values);
        } catch (final InvocationTargetException e) {
            // Unwraps the reflective wrapper so an unchecked exception from the action surfaces as
            // itself; checked exceptions and errors are wrapped in IllegalStateException.
            final Throwable cause = e.getCause();

            if (cause instanceof final RuntimeException re) throw re;
            throw new IllegalStateException(cause);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The enum constant a value names, by ordinal or by name ignoring case.
     */
    private static Object constant(final Class<?> type, final Object value) {
        // Numbers select by ordinal and must be whole and in range. For example, 1.0 picks the
        // second constant, while 1.5 (truncated to 1, but not equal to it) and -1 reach the
        // exception.
        final Object[] constants = type.getEnumConstants();
        if (value instanceof final Number n) {
            final int at = (int) n.doubleValue();

            if (at >= 0 && at < constants.length && at == n.doubleValue()) return constants[at];
        } else {
            // Any other value is converted to text and trimmed, and the name match ignores case,
            // so " red " matches RED.
            final String wanted = Expr.text(value).trim();
            for (final Object c : constants)
                if (((Enum<?>) c).name().equalsIgnoreCase(wanted)) return c;
        }
        throw new IllegalArgumentException(
                "'" + Expr.text(value) + "' is not a " + type.getSimpleName());
    }

    /**
     * Converts an evaluated argument to the declared parameter type: text, truthiness, an enum constant, or a number.
     *
     * @param value the evaluated argument
     * @param type the declared parameter type to coerce to
     * @return the coerced value
     */
    static Object coerce(final Object value, final Class<?> type) {
        // A primitive parameter cannot receive null, so a boolean gets false and other primitives
        // get 0; reference types get null.
        if (value == null)
            return type == boolean.class
                    ? false
                    : type.isPrimitive() ? 0 : null;
        // isInstance is always false for a primitive class, so an Integer bound for an int
        // parameter goes through the numeric conversion below.
        if (type.isInstance(value)) return value;
        if (type == String.class) return Expr.text(value);
        if (type == boolean.class || type == Boolean.class) return Expr.truthy(value);
        if (type.isEnum()) return constant(type, value);

        // Non-numbers are parsed as text, so "3.5" becomes 3.5, and unparsable text throws
        // NumberFormatException.
        final double d = value instanceof final Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(value));
        // Integer conversions truncate toward zero: 2.9 passes as 2 and -2.9 as -2.
        if (type == int.class || type == Integer.class) return (int) d;
        if (type == long.class || type == Long.class) return (long) d;
        if (type == double.class || type == Double.class) return d;
        if (type == float.class || type == Float.class) return (float) d;
        // Other targets, such as short, char or arbitrary objects, are refused here.
        throw new IllegalArgumentException(
                "Cannot pass " + value.getClass().getSimpleName() + " as " + type.getSimpleName());
    }
}
