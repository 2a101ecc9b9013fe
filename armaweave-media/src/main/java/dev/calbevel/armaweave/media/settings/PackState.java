/*
 * Immutable value describing one pack's install state: a Code, plus download progress (done of
 * total) while fetching, or a reason when failed. Instances come only from the three shared
 * constants and the downloading and failed factories, because the constructor is private.
 * Equality, hashing and toString cover all four fields, so two states are equal exactly when code,
 * counts and reason all match.
 */
package dev.calbevel.armaweave.media.settings;

import java.util.Objects;

/** Where a pack stands. A value, so the panel renders it and tests assert it. */
public final class PackState {

    /** What a pack is in: absent, fetching, ready, off, or given up. */
    public enum Code {
        NOT_INSTALLED, // Not on disk.
        DOWNLOADING, // The fetch in flight, with the bytes so far.
        READY, // Present and switched on.
        OFF, // Present and switched off.
        FAILED // The fetch failed, with the reason.
    }

    private final Code code;
    /**
     * Bytes fetched so far; only downloading can set it to anything but zero.
     */
    private final long done;
    /**
     * Expected total bytes; zero outside DOWNLOADING, and downloading also accepts zero, so
     * readers must guard any division by it.
     */
    private final long of;
    /** Why, when FAILED; empty otherwise. */
    private final String reason;

    private PackState(Code code, long done, long of, String reason) {
        this.code = code;
        this.done = done;
        this.of = of;
        this.reason = reason;
    }

    public Code code() {
        return code;
    }

    public long done() {
        return done;
    }

    public long of() {
        return of;
    }

    public String reason() {
        return reason;
    }

    @Override
    public boolean equals(Object o) {
        // Compare states with equals, not ==, because downloading and failed build a new instance
        // on every call.
        return o instanceof PackState x
                && (Objects.equals(code, x.code) && done == x.done && of == x.of && Objects.equals(reason, x.reason));
    }

    @Override
    public int hashCode() {
        int h = 1;
        h = 31 * h + Objects.hashCode(code);
        h = 31 * h + Long.hashCode(done);
        h = 31 * h + Long.hashCode(of);
        h = 31 * h + Objects.hashCode(reason);
        return h;
    }

    @Override
    public String toString() {
        return "PackState[code=" + code + ", done=" + done + ", of=" + of + ", reason=" + reason + "]";
    }

    public static final PackState NOT_INSTALLED = new PackState(Code.NOT_INSTALLED, 0L, 0L, "");
    public static final PackState READY = new PackState(Code.READY, 0L, 0L, "");
    public static final PackState OFF = new PackState(Code.OFF, 0L, 0L, "");

    public static PackState downloading(long done, long of) {
        return new PackState(Code.DOWNLOADING, done, of, "");
    }

    public static PackState failed(String reason) {
        return new PackState(Code.FAILED, 0L, 0L, reason);
    }

    /** Present on disk, switched on or off. */
    public boolean installed() {
        // DOWNLOADING counts as not installed, as do FAILED and NOT_INSTALLED.
        return code == Code.READY || code == Code.OFF;
    }
}
