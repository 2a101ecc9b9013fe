/*
 * An unchecked exception that carries a DOMException name separately from its message, so callers
 * can read the name scripts observe.
 */
package dev.calbevel.armaweave.dom;

/**
 * A WebIDL {@code DOMException}: a typed error whose {@link #name()} ({@code DataCloneError},
 * {@code NotSupportedError}, …) is what scripts observe.
 */
public final class DomException extends RuntimeException {

    private final String name;

    /**
     * Creates an exception with the given DOMException name and message.
     *
     * @param name the DOMException name (e.g. {@code "DataCloneError"})
     * @param message the message
     */
    public DomException(String name, String message) {
        // The message is prefixed with the name, for example "NotFoundError: no node to replace".
        super(name + ": " + message);
        this.name = name;
    }

    /** The DOMException name scripts observe. */
    public String name() {
        return name;
    }
}
