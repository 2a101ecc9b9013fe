/*
 * Represents a gate's answer. allow() always returns the same shared instance with an empty
 * reason, while refuse() builds a new refusal holding a stripped reason. Instances are immutable,
 * and allowed() tells the two kinds apart.
 */
package com.callaza.soundstage.api.receiver;

import java.util.Objects;

/**
 * The answer a gate gives: may this go ahead, and if not, why.
 */
public final class Verdict {

    /** Longest reason worth sending. */
    public static final int MAX_REASON = 200;

    private static final Verdict ALLOW = new Verdict(true, "");

    private final boolean allowed;
    private final String reason;

    private Verdict(boolean allowed, String reason) {
        this.allowed = allowed;
        this.reason = reason;
    }

    /**
     * Goes ahead.
     *
     * @return the shared allow verdict
     */
    public static Verdict allow() {
        return ALLOW;
    }

    /**
     * Refuses with a reason.
     *
     * @param reason why; {@code null} becomes empty, surrounding whitespace is stripped
     * @return a refusal carrying it
     */
    public static Verdict refuse(String reason) {
        // For example, refuse("  locked  ") stores "locked" and refuse(null) stores an empty
        // string. The reason's length is kept as given, since MAX_REASON is not applied in this
        // method.
        return new Verdict(false, Objects.requireNonNullElse(reason, "").strip());
    }

    /** Whether the action may proceed. */
    public boolean allowed() { return allowed; }

    /** The reason; empty once allowed. */
    public String reason() { return reason; }

    @Override
    public String toString() {
        return allowed ? "allow" : "refuse(" + reason + ")";
    }
}
