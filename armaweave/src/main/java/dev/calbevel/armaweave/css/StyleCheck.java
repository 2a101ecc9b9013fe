/*
 * Debug-only consistency check for Style. It obtains a reference Style, walks Style's instance
 * fields by reflection and reports the first field that differs, keeping atomic counters of checks
 * and differences for the parse and share comparisons. When the system property enables the check,
 * the field list is computed eagerly; otherwise the Compared holder computes it on the first
 * difference call. Reports go through one synchronized writer to stderr or to an appended file,
 * and a shutdown hook prints the totals.
 */
package dev.calbevel.armaweave.css;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Debug check that compares styles against freshly rebuilt ones and reports
 * the first differing field, with running totals printed at shutdown.
 *
 * <p>Activated with {@code -Darmaweave.style.check} — {@code true} logs to
 * stderr, any other value except {@code false} is taken as a report-file path
 * to append to.
 */
public final class StyleCheck {

    private static final String TARGET = System.getProperty("armaweave.style.check");
    /**
     * Any value other than absent or exactly "false" turns the check on. "true" selects stderr,
     * and every other value, "TRUE" included, is used as a file path.
     */
    public static final boolean ON = TARGET != null && !TARGET.equals("false");

    private static final AtomicLong PARSE_CHECKS = new AtomicLong();
    private static final AtomicLong PARSE_DIFFS = new AtomicLong();
    private static final AtomicLong SHARE_CHECKS = new AtomicLong();
    private static final AtomicLong SHARE_DIFFS = new AtomicLong();

    /**
     * Fields left out of every comparison by name; fields() skips static fields separately.
     */
    private static final Set<String> SKIP = Set.of(
            "parsed", "parent", "inherited", "trimmedStyle", "boxShadowCache",
            "anonymousKids", "anonymousMedia", "views", "viewportAt", "font",
            "pseudoKids", "pseudoGen", "units", "bound", "principals",
            "shownView", "animated");

    /**
     * Empty when the check is off, so loading this class then does no reflection; difference falls
     * back to Compared.FIELDS instead.
     */
    private static final List<Field> FIELDS = ON ? fields() : List.of();

    static {
        if (ON) {
            // Registered only when the check is on; the hook thread calls the synchronized write,
            // so the totals line cannot interleave with a report still being written.
            Runtime.getRuntime().addShutdownHook(new Thread(() ->
                    write("totals: parse checks=" + PARSE_CHECKS + " differences=" + PARSE_DIFFS
                            + "; share checks=" + SHARE_CHECKS + " differences=" + SHARE_DIFFS)));
        }
    }

    private StyleCheck() {}

    /** Enumerates the compared fields lazily when the check is off. */
    private static final class Compared {
        static final List<Field> FIELDS = StyleCheck.fields();
    }

    private static List<Field> fields() {
        List<Field> out = new ArrayList<>();
        for (Field f : Style.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || SKIP.contains(f.getName())) continue;
            // Lets f.get read non-public Style fields; without it difference would hit
            // IllegalAccessException, which it rethrows as AssertionError.
            f.setAccessible(true);
            out.add(f);
        }
        return out;
    }

    /**
     * Rebuilds the {@code Style} from the same inputs with parsing off and
     * reports where it differs from {@code kept}.
     */
    static void parse(Style kept, Map<String, String> props, Style parent, float root,
                      int frame, boolean paged, boolean viewportRoot, boolean widget) {
        // A style already built with parsing off has nothing to be compared against, so it is
        // neither rebuilt nor counted.
        if (kept.parsed == Parsed.OFF) return;
        // Passes kept.units through rather than building new units; units is in SKIP, so that
        // field is never compared.
        Style fresh = new Style(props, parent, root, frame, paged, viewportRoot, widget,
                Parsed.OFF, kept.units);
        PARSE_CHECKS.incrementAndGet();
        // fresh is the expected side and kept the actual side, which matches the want/got order in
        // the report.
        String d = difference(fresh, kept);
        if (d != null) {
            PARSE_DIFFS.incrementAndGet();
            write("parse: " + d);
        }
    }

    /**
     * Compares the style the engine stored ({@code shared}) with a freshly
     * rebuilt one; {@code what} labels the report line.
     */
    public static void shared(Style shared, Style fresh, String what) {
        SHARE_CHECKS.incrementAndGet();
        String d = difference(fresh, shared);
        if (d != null) {
            SHARE_DIFFS.incrementAndGet();
            write("share: " + what + ": " + d);
        }
    }

    /** A shortcut taken with no rebuild to compare against — counted and reported as a difference. */
    public static void shortcut(String what) {
        SHARE_CHECKS.incrementAndGet();
        // Counted as a check and a difference at once, so every shortcut raises the
        // share-difference total.
        SHARE_DIFFS.incrementAndGet();
        write("share: " + what);
    }

    /** The first differing field, or null when every compared field matches. */
    public static String difference(Style want, Style got) {
        return difference(want, got, Set.of());
    }

    /** The first differing field outside {@code without}, or null when every compared field matches. */
    public static String difference(Style want, Style got, Set<String> without) {
        // FIELDS is empty when the check is off, and the holder class then builds the list on
        // first use.
        for (Field f : (FIELDS.isEmpty() ? Compared.FIELDS : FIELDS)) {
            if (without.contains(f.getName())) continue;
            try {
                Object a = f.get(want), b = f.get(got);
                // Wrapping each array in a one-element Object[] makes deepEquals compare element
                // by element, so two distinct int[]{1,2} count as equal where Objects.equals would
                // not. Only a's type picks which test is used.
                boolean same = a != null && a.getClass().isArray()
                        ? Arrays.deepEquals(new Object[]{a}, new Object[]{b})
                        : Objects.equals(a, b);
                // Stops at the first mismatch in declared-field order, so later differing fields
                // go unreported.
                if (!same) return f.getName() + " want " + show(a) + " got " + show(b)
                        + changed(a, b);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** For map values, names the keys whose values differ. */
    private static String changed(Object a, Object b) {
        if (a instanceof Map<?, ?> ma && b instanceof Map<?, ?> mb) {
            StringBuilder s = new StringBuilder(" differing:");
            // A key of a whose value differs prints as k=want|got, with null when b lacks the key;
            // the second loop adds keys found only in b as k=|got.
            for (Object k : ma.keySet()) {
                if (!Objects.equals(ma.get(k), mb.get(k)))
                    s.append(' ').append(k).append('=').append(ma.get(k)).append("|").append(mb.get(k));
            }
            for (Object k : mb.keySet()) {
                if (!ma.containsKey(k)) s.append(' ').append(k).append("=|").append(mb.get(k));
            }
            return s.toString();
        }
        return "";
    }

    private static String show(Object o) {
        String s = o != null && o.getClass().isArray() ? Arrays.deepToString(new Object[]{o}) : String.valueOf(o);
        // Cuts text to 300 characters plus "..." so that large maps or arrays do not produce huge
        // report lines.
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    private static synchronized void write(String line) {
        if (TARGET.equals("true")) {
            System.err.println("[style.check] " + line);
            return;
        }
        try {
            // CREATE with APPEND creates the file if needed and keeps lines from earlier runs; an
            // IOException falls back to stderr so the line is still printed.
            Files.writeString(Path.of(TARGET), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("[style.check] " + line);
        }
    }
}
