/*
 * Pre-resolves the property accessors a ReadPlan will use on a model class, at most once per plan
 * and class pair across all threads. once first prepares the model's actions and then walks the
 * plan beside the model's types. Along the way it skips leaf-like types, unwraps Value and
 * Iterable type arguments, and asks Props to warm each named member on concrete classes, recursing
 * into that member's type.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.bind.Live;
import dev.calbevel.armaweave.bind.Props;
import dev.calbevel.armaweave.bind.Value;
import dev.calbevel.armaweave.data.Data;
import dev.calbevel.armaweave.data.ReadPlan;

import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves a read plan's property accessors for a model class ahead of time, once per plan and
 * class, following the plan's members through the model's types down to {@link #LEVELS} levels.
 */
final class Warmer {

    private static final int LEVELS = 8;

    private Warmer() {

    }

    /**
     * Keys are two-element lists of plan and class, so matching relies on ReadPlan's equals and
     * hashCode; entries are never removed.
     */
    private static final Set<List<Object>> DONE = ConcurrentHashMap.newKeySet();

    static void once(ReadPlan plan, Class<?> model) {
        // add returns false when another call, possibly on another thread, already claimed the
        // pair, so the warm-up runs at most once per pair. A pair whose walk throws stays claimed.
        if (plan == null || model == null || !DONE.add(List.of(plan, model))) {
            return;

        }

        // prepare the model's actions first, then resolve the plan's accessors
        Actions.prepare(model);

        walk(plan, model, 0);
    }

    private static void walk(ReadPlan node, Type type, int level) {
        // level starts at 0 and the walk stops only above LEVELS, so levels 0 through 8 are
        // visited. Nodes marked deep or leaf are never expanded.
        if (node == null || type == null || level > LEVELS || node.deep() || node.leaf()) {
            return;

        }

        Class<?> raw = raw(type);

        // Any java.lang type, such as String or a boxed number, counts as a leaf here, like
        // primitives, enums and arrays.
        if (raw == null || raw.isPrimitive() || raw.isEnum() || raw.isArray() || raw.getName().startsWith("java.lang.")
                || Data.class.isAssignableFrom(raw) || Live.class.isAssignableFrom(raw) || Map.class.isAssignableFrom(raw)) {
            // leaves, maps and live accessors have no members to resolve
            return;

        }

        // Values and iterables: descend into the type argument, through the items node for iterables.
        if (Value.class.isAssignableFrom(raw) || Iterable.class.isAssignableFrom(raw)) {
            // An Iterable's element type is walked against the plan's items node, while a Value's
            // wrapped type is walked against the same node. A raw or multi-argument type yields a
            // null argument, which ends the walk.
            walk(Iterable.class.isAssignableFrom(raw) ? node.items() : node, argument(type), level + 1);

            return;

        }

        if (raw.isInterface() || Modifier.isAbstract(raw.getModifiers())) {
            // no concrete class to resolve accessors on
            return;

        }

        for (String name : node.names()) {
            // The result of Props.warm is the Type that the child node is walked against, one
            // level deeper.
            walk(node.child(name), Props.warm(raw, name), level + 1);

        }
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class<?> c) {
            return c;

        }

        // A parameterized type is reduced to its raw class; wildcards, type variables and generic
        // arrays yield null and end the walk.
        if (type instanceof ParameterizedType p && p.getRawType() instanceof Class<?> c) {
            return c;

        }

        return null;
    }

    private static Type argument(Type type) {
        // Only single-argument types unwrap; a Map-like two-argument type or a raw class gives
        // null.
        if (type instanceof ParameterizedType p && p.getActualTypeArguments().length == 1) {
            return p.getActualTypeArguments()[0];

        }

        return null;
    }

}
