/*
 * Compares an instance tree that a build reused against the tree a fresh expansion produced, field
 * by field through reflection, and logs up to twenty differences as one warning. compare is the
 * entry point: it counts the build, walks both trees in parallel through walk, and increments the
 * differed counters. counts and summary read these shared totals. The static block fixes the
 * compared field list once from Instance's declared fields minus APART, so any new non-static
 * Instance field is compared without further change.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.css.Style;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A check of {@link Instance} continuity: compares a build that kept instances against a fresh expansion,
 * instance for instance and field by field, and logs the differences as a warning. Opt-in
 * ({@code -Darmaweave.instance.check=true}).
 */
public final class InstanceCheck {

  /** The switch. */
  public static final boolean ON = Boolean.getBoolean("armaweave.instance.check");

  private static final System.Logger LOG = System.getLogger("armaweave.instance.check");

  /**
   * Process-wide totals, kept atomic so concurrent builds can add to them; nothing here resets
   * them.
   */
  private static final AtomicLong BUILDS = new AtomicLong();
  private static final AtomicLong BUILDS_DIFFERED = new AtomicLong();
  private static final AtomicLong INSTANCES = new AtomicLong();
  private static final AtomicLong INSTANCES_DIFFERED = new AtomicLong();
  private static final AtomicLong REUSED = new AtomicLong();

  /** Fields of {@code Instance} that are not compared. */
  private static final Set<String> APART = Set.of("box", "parent", "kids", "peers", "matched", "hasSeen", "inline",
      "classesFrozen", "cqGen", "styleKey",
      // The incremental building state:
      //  - scope: bindings snapshot of the build.
      //  - dirty/childNeedsStyle: pending style work.
      //  - keepStyle: per-pass style state.
      "scope", "dirty", "childNeedsStyle", "keepStyle");

  /** Every compared field, read by reflection. */
  private static final List<Field> FIELDS = new ArrayList<>();

  static {
    // Static fields such as the bit constants are skipped, as are the names in APART.
    for (Field f : Instance.class.getDeclaredFields()) {
      if (!Modifier.isStatic(f.getModifiers()) && !APART.contains(f.getName())) {
        f.setAccessible(true);
        FIELDS.add(f);
      }
    }
  }

  private InstanceCheck() {
  }

  /** The counters as {@code {builds, builds differed, instances, instances differed, reused}}. */
  public static long[] counts() {
    return new long[] {BUILDS.get(), BUILDS_DIFFERED.get(), INSTANCES.get(), INSTANCES_DIFFERED.get(), REUSED.get()};
  }

  /** One line over the counters, for a harness to print; {@code null} when no build was compared. */
  public static String summary() {
    long[] c = counts();
    if (c[0] == 0) {
      return null;
    }
    return "instance check (-Darmaweave.instance.check=true): builds checked " + c[0] + ", differed " + c[1]
        + "; instances compared " + c[2] + " (reused " + c[4] + "), differed " + c[3];
  }

  /** Compares {@code kept}'s tree against {@code fresh}'s and logs any differences. {@code page} names the page for
   *  the log; {@code reused} is added to the reused count. */
  static void compare(Box kept, Box fresh, BoxBuilder b, long reused, String page) {
    BUILDS.incrementAndGet();
    REUSED.addAndGet(reused);
    List<String> log = new ArrayList<>();
    // Both roots must carry an instance, since walk reads the kept instance's box at once.
    walk(kept.inst, fresh.inst, b, log);
    if (log.isEmpty()) {
      return;
    }
    BUILDS_DIFFERED.incrementAndGet();
    StringBuilder out = new StringBuilder("A build that kept instances differs from a fresh expansion (" + log.size()
        + ") on " + page);
    // Only the first twenty entries are printed, while the header gives the full count.
    for (int i = 0; i < log.size() && i < 20; i++) {
      out.append("\n  ").append(log.get(i));
    }
    LOG.log(System.Logger.Level.WARNING, out.toString());
  }

  private static void walk(Instance k, Instance f, BoxBuilder b, List<String> log) {
    INSTANCES.incrementAndGet();
    int before = log.size();
    String at = k.box.key + " <" + k.box.tag + ">";
    // A key or tag mismatch ends the comparison for this pair and its subtrees, since their
    // children would not line up.
    if (!k.box.key.equals(f.box.key) || !k.box.tag.equals(f.box.tag)) {
      log.add("the tree differs: kept " + at + ", fresh " + f.box.key + " <" + f.box.tag + ">");
      INSTANCES_DIFFERED.incrementAndGet();
      return;
    }
    // The kept instance must be the one its box carries.
    if (k.box.inst != k) {
      log.add(at + ": the kept instance is not its box's");
    }
    for (Field field : FIELDS) {
      Object x = get(field, k);
      Object y = get(field, f);
      // Styles count as equal when identical or holding the same values, arrays such as valueReads
      // compare element by element, and anything else uses equals, so collections compare by
      // content.
      boolean same = x instanceof Style sx && y instanceof Style sy ? sx == sy || sx.sameValues(sy)
          : x instanceof Object[] ax && y instanceof Object[] ay ? Arrays.equals(ax, ay) : Objects.equals(x, y);
      if (!same) {
        log.add(at + ": " + field.getName() + " kept " + x + ", fresh " + y);
      }
    }
    // Peers are compared by count only.
    if (k.peers.size() != f.peers.size()) {
      log.add(at + ": peers kept " + k.peers.size() + ", fresh " + f.peers.size());
    }
    // Every :has() answer of the fresh tree must be kept with the same result.
    if (f.hasSeen != null) {
      for (Map.Entry<Selector.HasTest, BoxBuilder.HasSeen> e : f.hasSeen.entrySet()) {
        BoxBuilder.HasSeen h = k.hasSeen == null ? null : k.hasSeen.get(e.getKey());
        // Only the fresh side's answers drive this check, so extra answers in the kept map are
        // accepted.
        if (h == null || h.result() != e.getValue().result()) {
          log.add(at + ": :has() answer kept " + (h == null ? "none" : h.result()) + ", fresh " + e.getValue().result());
        }
      }
    }
    if (k.kids.size() != f.kids.size()) {
      log.add(at + ": kids kept " + k.kids.size() + ", fresh " + f.kids.size());
    }
    // An instance counts once as differing, however many entries it added.
    if (log.size() > before) {
      INSTANCES_DIFFERED.incrementAndGet();
    }
    // Children are paired by index up to the shorter list, and a count mismatch has already been
    // logged above.
    for (int i = 0; i < Math.min(k.kids.size(), f.kids.size()); i++) {
      walk(k.kids.get(i), f.kids.get(i), b, log);
    }
  }

  private static Object get(Field f, Instance i) {
    try {
      return f.get(i);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
