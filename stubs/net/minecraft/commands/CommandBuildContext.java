// Stand-in for the game's command build context (the registries commands may look into).
package net.minecraft.commands;

public interface CommandBuildContext {
    CommandBuildContext EMPTY = new CommandBuildContext() {};
}
