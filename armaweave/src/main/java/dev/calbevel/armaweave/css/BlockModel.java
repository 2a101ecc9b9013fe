package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A store view over the longhand declarations: writing a shorthand splits it on the way in,
 * reading one folds its longhands back out, and reads fold only declarations that agree in
 * priority.
 */
final class BlockModel {

    private BlockModel() {}

    /** the longhands driving {@code prop} — itself, when it is one. */
    static List<String> longhands(String prop) {
        if (prop.startsWith("--")) {
            return List.of(prop);
        }
        var logical = Shorthands.logicalParts(prop);
        if (!logical.isEmpty()) {
            return logical;
        }
        if (Shorthands.LOGICAL_SINGLE.containsKey(prop)) {
            return List.of(prop);
        }
        var single = Shorthands.LOGICAL.get(prop);
        var row = Properties.get(prop);
        if (single != null && single.size() == 1 || row == null || !row.shorthand()) {
            return List.of(prop);
        }
        var out = new ArrayList<String>();
        for (var l : row.longhands()) {
            out.addAll(longhands(l));
        }
        return out;
    }

    /** the physical longhand a logical one maps onto. */
    static String physical(String longhand) {
        var mapped = Shorthands.LOGICAL_SINGLE.get(longhand);
        if (mapped != null) {
            return mapped;
        }
        var single = Shorthands.LOGICAL.get(longhand);
        return single != null && single.size() == 1 ? single.get(0) : longhand;
    }

    /** the shorthand split for {@code prop}'s value, or null when the grammar rejects it. */
    private static Map<String, String> accepted(String prop, String value) {
        var out = new LinkedHashMap<String, String>();
        return new StyleSheet.Decl(prop, value, false).store(out, null, 0) ? out : null;
    }

    /** the declaration list a {@code style} attribute denotes, shorthands split in. */
    static List<Declarations.Entry> parse(String text) {
        var list = new ArrayList<Declarations.Entry>();
        for (var e : Declarations.parse(text)) {
            put(list, e.prop(), e.value(), e.important(), true);
        }
        return list;
    }

    /** sets {@code prop}, a shorthand included; false when its grammar rejects the value. */
    static boolean put(
            List<Declarations.Entry> list, String prop, String value, boolean important, boolean parsing) {
        var out = accepted(prop, value);
        if (out == null) {
            return false;
        }
        var targets = longhands(prop);
        // where a font family is involved the raw split is used; every other shorthand
        // reuses the grammar's own output
        var raw =
                targets.contains("font-family")
                        ? rawParts(prop, value)
                        : Map.<String, String>of();
        if (out.containsKey(prop) && !targets.contains(prop)) {
            set(list, prop, out.get(prop), important, parsing);
            return true;
        }
        for (var t : targets) {
            var p = physical(t);
            var v = raw.containsKey(p) ? raw.get(p) : out.get(p);
            if (v == null && targets.size() == 1 && out.size() == 1) {
                v = out.values().iterator().next();
            }
            if (v == null) {
                v = initial(p);
            }
            // a leading U+0001 marker must not reach the stored text
            if (v.startsWith("\u0001")) {
                v = v.substring(1);
            }
            // a lone calc() is stored as written
            if (targets.size() == 1 && Calc.isCalc(value) && v.indexOf('(') < 0) {
                v = value.trim();
            }
            // custom properties keep their value verbatim
            set(list, t, t.startsWith("--") ? v : ValueWriter.write(p, v), important, parsing);
        }
        return true;
    }

    /** the per-longhand value pieces a shorthand splits into, before any re-derivation. */
    private static Map<String, String> rawParts(String prop, String value) {
        var parts = new LinkedHashMap<String, String>();
        if (prop.equals("font-family")) {
            parts.put(prop, value.trim());
            return parts;
        }
        try {
            Shorthands.expand(prop, value, parts);
            return parts;
        } catch (RuntimeException e) {
            return Map.of();
        }
    }

    /** a longhand's initial value, or {@code initial} when it has no property row. */
    private static String initial(String longhand) {
        var row = Properties.get(longhand);
        return row != null && !row.shorthand() ? row.initial() : "initial";
    }

    private static void set(
            List<Declarations.Entry> list,
            String name,
            String value,
            boolean important,
            boolean parsing) {
        var e = new Declarations.Entry(name, value, important);
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).prop().equals(name)) {
                continue;
            }
            if (parsing) {
                list.remove(i);
            } else {
                list.set(i, e);
                return;
            }
            break;
        }
        list.add(e);
    }

    /** clears {@code prop} and every longhand it drives; true when anything was cleared. */
    static boolean remove(List<Declarations.Entry> list, String prop) {
        var names = new HashSet<>(longhands(prop));
        names.add(prop);
        return list.removeIf(e -> names.contains(e.prop()));
    }

    private static Declarations.Entry find(List<Declarations.Entry> list, String name) {
        Declarations.Entry found = null;
        for (var e : list) {
            // later entries win
            if (e.prop().equals(name)) {
                found = e;
            }
        }
        return found;
    }

    /** the entries carrying every longhand of {@code names}, or null when one is missing. */
    private static List<Declarations.Entry> parts(List<Declarations.Entry> list, List<String> names) {
        var out = new ArrayList<Declarations.Entry>();
        for (var n : names) {
            var e = find(list, n);
            if (e == null) {
                return null;
            }
            out.add(e);
        }
        return out;
    }

    private static boolean samePriority(List<Declarations.Entry> parts) {
        for (var e : parts) {
            if (e.important() != parts.get(0).important()) {
                return false;
            }
        }
        return true;
    }

    /**
     * the value of {@code prop}: the text of the newest entry carrying it, when there is one;
     * a shorthand with no entry of its own otherwise folds its longhands into one value.
     */
    static String value(List<Declarations.Entry> list, String prop) {
        var names = longhands(prop);
        if (names.size() == 1 && names.get(0).equals(prop)) {
            var e = find(list, prop);
            return e == null ? "" : e.value();
        }
        var pending = find(list, prop);
        if (pending != null) {
            return pending.value();
        }
        var parts = parts(list, names);
        if (parts == null || !samePriority(parts)) {
            return "";
        }
        var values = new HashMap<String, String>();
        for (var e : parts) {
            values.put(e.prop(), e.value());
        }
        return ShorthandText.write(prop, values);
    }

    /** true when {@code prop}'s driver stands on the {@code !important} tier. */
    static boolean important(List<Declarations.Entry> list, String prop) {
        var names = longhands(prop);
        var pending = find(list, prop);
        if (pending != null) {
            return pending.important();
        }
        var parts = parts(list, names);
        return parts != null && samePriority(parts) && parts.get(0).important();
    }

    /** longhand → the shorthands driving it, widest first. */
    private static volatile Map<String, List<String>> owners;

    private static Map<String, List<String>> owners() {
        var m = owners;
        if (m != null) {
            return m;
        }
        var shorthands = new ArrayList<String>();
        for (var p : Properties.all()) {
            if (p.shorthand() && ShorthandText.supports(p.name())) {
                shorthands.add(p.name());
            }
        }
        shorthands.sort((a, b) -> Integer.compare(longhands(b).size(), longhands(a).size()));
        m = new HashMap<String, List<String>>();
        for (var sh : shorthands) {
            for (var l : longhands(sh)) {
                m.computeIfAbsent(l, k -> new ArrayList<>()).add(sh);
            }
        }
        return owners = m;
    }

    /** renders the store as {@code style} text, folding declarations that agree. */
    static String text(List<Declarations.Entry> list) {
        var done = new HashSet<String>();
        var out = new StringBuilder();
        for (var e : list) {
            if (done.contains(e.prop())) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            if (!shorthandOf(list, e, done, out)) {
                append(out, e.prop(), e.value(), e.important());
            }
            done.add(e.prop());
        }
        return out.toString();
    }

    private static boolean shorthandOf(
            List<Declarations.Entry> list, Declarations.Entry e, Set<String> done, StringBuilder out) {
        for (var sh : owners().getOrDefault(e.prop(), List.of())) {
            var names = longhands(sh);
            var parts = parts(list, names);
            if (parts == null || !samePriority(parts)
                    || names.stream().anyMatch(done::contains)) {
                continue;
            }
            var v = value(list, sh);
            // no shorthand text for these longhands: leave them as they are
            if (v.isEmpty()) {
                continue;
            }
            append(out, sh, v, e.important());
            done.addAll(names);
            return true;
        }
        return false;
    }

    private static void append(StringBuilder out, String name, String value, boolean important) {
        out.append(name).append(": ").append(value).append(important ? " !important;" : ";");
    }
}
