/*
 * A record of a source's state and a message, whose compact constructor turns nulls into an OK
 * state and an empty message. OK is a shared instance, and the two factories build the failing
 * states.
 */
package com.callaza.soundstage.api;

/**
 * Whether a source's configuration can work.
 *
 * @param state   how the configuration stands
 * @param message what is wrong; up to {@link #MAX_MESSAGE} characters, may be empty when
 *                {@link #OK}
 */
public record LibraryStatus(State state, String message) {
    /** How a configuration stands. */
    public enum State {
        /** The configuration works. */
        OK,
        /** The configuration cannot work as entered. */
        MISCONFIGURED,
        /** The source cannot be reached. */
        UNREACHABLE
    }

    /** The longest message a status may carry. */
    public static final int MAX_MESSAGE = 200;

    /** The status of a source with nothing wrong. */
    public static final LibraryStatus OK = new LibraryStatus(State.OK, "");

    /**
     * Normalizing nulls here guarantees that `ok()` and any use of `message` never meet null. For
     * example, `new LibraryStatus(null, null)` equals OK, because records compare by their fields.
     */
    public LibraryStatus {
        state = state == null ? State.OK : state;
        message = message == null ? "" : message;
    }

    /**
     * A source that cannot be used as entered.
     *
     * @param message what is wrong, for whoever configures it
     */
    public static LibraryStatus misconfigured(String message) {
        // The message is kept as given apart from null becoming "". MAX_MESSAGE is not applied
        // here.
        return new LibraryStatus(State.MISCONFIGURED, message);
    }

    /**
     * A source that cannot be reached.
     *
     * @param message what is wrong, for whoever configures it
     */
    public static LibraryStatus unreachable(String message) {
        return new LibraryStatus(State.UNREACHABLE, message);
    }

    /** @return whether the state is {@link State#OK} */
    public boolean ok() {
        // Compares the enum by identity. This is true for OK and for any status built with a null
        // state.
        return state == State.OK;
    }
}
