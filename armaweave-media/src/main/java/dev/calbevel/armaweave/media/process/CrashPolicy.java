/*
 * Tracks a mode that starts at 1 and rises by one whenever LIMIT crashes accumulate before time
 * forgives them, stopping at 3, along with a total of all crashes. Example: three crashes a minute
 * apart move mode 1 to 2. A crash ten minutes after a single earlier one forgives it (600 s / 300
 * s = 2, floored at 0) and counts 1.
 */
package dev.calbevel.armaweave.media.process;

/**
 * Counts a worker family's crashes and, through the count, decides the mode the next worker comes back in.
 *
 * <p>A run of {@link #LIMIT} crashes advances the mode; a quiet interval forgives earlier crashes.
 */
final class CrashPolicy {

    /** Crashes that advance the mode. */
    static final int LIMIT = 3;

    /** Each interval this long since the last crash forgives one counted crash. */
    static final long FORGIVE_NANOS = 300_000_000_000L;

    private int mode = 1;

    /** Crashes counted against {@link #mode}, or zero after it advanced. */
    private int recent;

    /** Every crash there has been. */
    private int total;

    private long last;
    private boolean before;

    /** Counts a crash at {@code now} and returns the mode after counting it. */
    synchronized int crashed(long now) {
        total++;

        // At mode 3 the mode never changes again; the crash is added only to total, while recent
        // and last stay as they were.
        if (mode >= 3) {
            return mode;
        }

        // before is false until the first counted crash, so an unset last is never used; now must
        // come from the same nanosecond clock on every call.
        if (before) {
            // Time since the last crash pays earlier crashes back.
            recent = (int) Math.max(0, recent - (now - last) / FORGIVE_NANOS);
        }
        recent++;
        before = true;
        last = now;

        if (recent >= LIMIT) {
            mode++;
            recent = 0;
        }
        return mode;
    }

    synchronized int mode() {
        return mode;
    }

    synchronized int total() {
        return total;
    }
}
