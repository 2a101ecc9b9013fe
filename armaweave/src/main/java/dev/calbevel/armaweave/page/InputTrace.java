/*
 * Debug trace of pointer input and hover: each pointer event, hover changes with their cause,
 * skipped hover rechecks, and smooth scrolls that start, come to rest or are dropped. Lines go to
 * a logger at DEBUG level; nothing runs unless the armaweave.input.trace property is set.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.input.InputEvent;

import java.util.Set;

/// Logs pointer, hover and scroll motion when `armaweave.input.trace` is set.
final class InputTrace {
    /// Whether tracing runs, set by the `armaweave.input.trace` system property.
    static final boolean ON = Boolean.getBoolean("armaweave.input.trace");
    private static final System.Logger LOG = System.getLogger("armaweave.input.trace");

    private InputTrace() {}

    private static void log(String line) {
        LOG.log(System.Logger.Level.DEBUG, line);
    }

    static void pointer(InputEvent.Pointer p) {
        log("pointer " + p.type() + " at " + p.x() + "," + p.y() + " buttons " + p.buttons());
    }

    /// The hovered box key changed from `old` to `key` (either may be null) for `cause`.
    static void hover(String old, String key, String cause) {
        log("hover " + old + " -> " + key + " (" + cause + ")");
    }

    /// A hover recheck was skipped, for `why`.
    static void skipped(String why) {
        log("hover recheck skipped: " + why);
    }

    /// A hover recheck did not run because no frame was recorded yet or scrolls still move.
    static void notRun(boolean noFrame, Set<String> moving) {
        log("hover recheck not run: " + (noFrame ? "no frame yet" : "scrolls moving " + moving));
    }

    static void movingStarted(String key) {
        log("scroll " + key + " moving");
    }

    static void rest(String key, float x, float y) {
        log("scroll " + key + " at rest " + x + "," + y);
    }

    static void dropped(String key) {
        log("scroll " + key + " dropped");
    }
}
