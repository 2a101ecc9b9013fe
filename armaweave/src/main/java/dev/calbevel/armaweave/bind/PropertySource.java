package dev.calbevel.armaweave.bind;

/**
 * Something an expression can read named properties from.
 */
public interface PropertySource {

    /** The named value, or {@code null}. */
    Object property(String name);
}
