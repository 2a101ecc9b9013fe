package dev.calbevel.armaweave.bind;

import java.util.List;

/**
 * A callable value. An expression that reads one and follows it with {@code (args)} invokes it.
 */
public interface Invocable {

    /**
     * Calls this with the evaluated arguments.
     * @param args The arguments.
     * @return The result.
     */
    Object invoke(List<Object> args);
}
