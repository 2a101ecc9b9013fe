// Stand-in for Fabric API's client message events: a command the client player sends.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<Command> COMMAND = new Event<>(l -> command -> l.forEach(x -> x.onSendCommand(command)));

    private ClientSendMessageEvents() {}

    @FunctionalInterface
    public interface Command {
        void onSendCommand(String command);
    }
}
