/*
 * A period during which registrations are accepted. It starts closed; whoever drives registration
 * opens it and closes it when the registered things are put to use, after which requireOpen
 * refuses late registrations.
 */
package dev.calbevel.armalib.core.registry;

/**
 * The open/closed state of one kind of registration.
 */
public final class RegistrationWindow {

    private final String name;
    private volatile boolean open;

    /** A closed window; {@code name} names it in failures. */
    public RegistrationWindow(String name) {
        this.name = name;
    }

    /** Accepts registrations from now on. */
    public void open() {
        open = true;
    }

    /** Refuses registrations from now on. */
    public void close() {
        open = false;
    }

    /** Whether registrations are accepted. */
    public boolean isOpen() {
        return open;
    }

    /** Refuses {@code what} unless the window is open. */
    public void requireOpen(String what) {
        if (!open) {
            throw new IllegalStateException(what + " must be registered while " + name + " is open");
        }
    }
}
