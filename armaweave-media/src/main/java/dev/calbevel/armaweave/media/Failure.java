/*
 * Wraps a failure as a Kind, the provider it is attributed to and a message, in an immutable value
 * compared on all three fields.
 */
package dev.calbevel.armaweave.media;

import java.util.Objects;

/**
 * A provider-neutral cause of failure: provider-private details are mapped to one of these kinds.
 */
public final class Failure {
    private final Kind kind;
    private final String provider;
    private final String message;

    private Failure(Kind kind, String provider, String message) {
        this.kind = kind;
        this.provider = provider;
        this.message = message;
    }

    /**
     * No argument is checked; equals, hashCode and toString tolerate null fields.
     */
    public static Failure of(Kind kind, String provider, String message) {
        return new Failure(kind, provider, message);
    }

    public Kind kind() {
        return this.kind;
    }

    public String provider() {
        return this.provider;
    }

    public String message() {
        return this.message;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Failure x
                && (Objects.equals(kind, x.kind) && Objects.equals(provider, x.provider) && Objects.equals(message, x.message));
    }

    @Override
    public int hashCode() {
        int h = 1;

        h = 31 * h + Objects.hashCode(kind);
        h = 31 * h + Objects.hashCode(provider);
        h = 31 * h + Objects.hashCode(message);

        return h;
    }

    @Override
    public String toString() {
        return "Failure[" +
                "kind=" + kind +
                ", " + "provider=" + provider +
                ", " + "message=" + message + "]";
    }

    /**
     * These four are the only kinds, so each provider-private cause has to be mapped onto one of
     * them.
     */
    public enum Kind {
        CRASHED,
        HUNG,
        DECODE,
        PROTOCOL,
    }
}
