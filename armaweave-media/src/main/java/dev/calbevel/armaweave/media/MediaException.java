/*
 * Checked exception for media failures that can carry an ordered list of per-provider refusals;
 * every constructor sets attempts to a non-null unmodifiable list, which is empty when no
 * providers are given.
 */
package dev.calbevel.armaweave.media;

import java.util.List;

/**
 * A media operation failed: a container that will not demux, a capture that will not
 * open, an encoder the machine does not have.
 *
 * <p>When the failure came from trying providers in turn, {@link #attempts()} lists
 * how each one refused.
 */
public class MediaException extends Exception {

    /** Each provider that was asked and how it refused, in the order they were tried. */
    private final List<ProviderAttempt> attempts;

    /** A failure that no provider could be named for. */
    public MediaException(String message) {
        this(message, List.of());
    }

    public MediaException(String message, Throwable cause) {
        super(message, cause);
        this.attempts = List.of();
    }

    /** A failure broken down per provider. */
    public MediaException(String message, List<ProviderAttempt> attempts) {
        super(message);
        // List.copyOf rejects a null list or null entries with NullPointerException, and it keeps
        // later changes to the caller's list out of this exception.
        this.attempts = List.copyOf(attempts);
    }

    /**
     * How each provider that was asked refused and why, in the order they were tried.
     * Empty when no provider could be named.
     */
    public List<ProviderAttempt> attempts() {
        return this.attempts;
    }
}
