// Stand-in for brigadier's dispatcher: holds the command tree and runs a command line against it.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return built;
    }

    /** Parses the line word by word down the tree, as far as the source may go, and runs the command found. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            CommandNode<S> next = null;
            // Takes the first child that parses and is followed by a space or the end; brigadier
            // tries only a literal matching the next word if one does, else every argument child,
            // and keeps the best-ranked parse.
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                int start = reader.getCursor();
                Object value;
                try {
                    value = child.parse(reader);
                } catch (CommandSyntaxException e) {
                    reader.setCursor(start);
                    continue;
                }
                if (value == null || reader.canRead() && reader.peek() != ' ') {
                    reader.setCursor(start);
                    continue;
                }
                if (!child.isLiteral()) arguments.put(child.getName(), value);
                next = child;
                break;
            }
            if (next == null) {
                throw new CommandSyntaxException(node == root ? "Unknown command: " + input
                        : "Incorrect argument for command at position " + reader.getCursor() + ": " + input);
            }
            node = next;
            if (reader.canRead()) reader.skip();
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

}
