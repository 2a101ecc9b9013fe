/*
 * The loader-neutral channel on which mods register their commands; the loader glue fires it
 * whenever the server builds its command tree.
 */
package dev.calbevel.armalib.platform.event;

import com.mojang.brigadier.CommandDispatcher;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Command registration.
 */
public final class CommandEvents {

    /** When the server's commands are registered. */
    public static final Event<Register> REGISTER = Event.create("command registration");

    private CommandEvents() {
    }

    /** A command registration listener. */
    @FunctionalInterface
    public interface Register {
        void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context,
                      Commands.CommandSelection environment);
    }
}
