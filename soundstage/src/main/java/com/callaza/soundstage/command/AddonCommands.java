/*
 * Attaches add-on commands as literals under a root built elsewhere and gates each one per sender,
 * so non-player sources and levels of 0 or below always pass while players go through
 * Operators.hasLevel. anyAllowed scans the same hook list so that the root can open to a sender
 * whenever some child would. When a command runs, the typed text becomes a word list and is
 * wrapped with the sender's id and name in a CommandContext for the add-on's handler. Replies are
 * trimmed and queued on the server's executor, and a throwable from the handler becomes a logged
 * warning and a failure message.
 */
package com.callaza.soundstage.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.callaza.soundstage.addon.ReceiverHooks;
import com.callaza.soundstage.api.receiver.AddonCommand;

import dev.calbevel.armalib.platform.Operators;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

/**
 * Hangs add-on-contributed commands under {@code /soundstage}, per command, gated by each
 * one's declared {@linkplain AddonCommand#level() permission level}. The greedy-string argument
 * is split into words and handed to the add-on, and tab-completion comes straight from the
 * add-on's suggestions.
 */
final class AddonCommands {

    /**
     * Longest reply a command handler may send back; longer replies are cut to this length.
     */
    static final int MAX_REPLY = 1000;

    private AddonCommands() {}

    /**
     * Registers one literal per collected command onto {@code root}. Each carries the
     * argument-less run and the greedy string together, so a bare {@code /soundstage <name>}
     * is answered by the add-on too, with no arguments at all.
     */
    static void addTo(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The list is read each time addTo runs, so the tree holds only the hooks present at that
        // call.
        for (ReceiverHooks.Hook<AddonCommand> hook : ReceiverHooks.commands()) {
            AddonCommand command = hook.hook();
            // The suggestions are asked for on every completion, and
            // SharedSuggestionProvider.suggest keeps only those matching what has been typed so
            // far.
            root.then(Commands.literal(command.name())
                    .requires(source -> allowed(source, command.level()))
                    .executes(ctx -> run(ctx.getSource(), hook, ""))
                    .then(Commands.argument("words", StringArgumentType.greedyString())
                            .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(command.suggestions(), builder))
                            .executes(ctx -> run(ctx.getSource(), hook, StringArgumentType.getString(ctx, "words")))));
        }
    }

    /**
     * Whether the sender may run at least one add-on command.
     */
    static boolean anyAllowed(CommandSourceStack source) {
        for (ReceiverHooks.Hook<AddonCommand> hook : ReceiverHooks.commands()) {
            // Returns on the first command the sender clears; with no add-on commands the answer
            // is false and the root falls back on the operator check alone.
            if (allowed(source, hook.hook().level())) return true;
        }
        return false;
    }

    /** Whether the sender clears the level an add-on command asked for. */
    private static boolean allowed(CommandSourceStack source, int level) {
        ServerPlayer player = source.getPlayer();
        // A null player means a non-player source such as the console, which always passes. For
        // example, level 2 asked by a player defers to Operators.hasLevel(player, 2).
        return level <= 0 || player == null || Operators.hasLevel(player, level);
    }

    /** Splits the typed arguments into words - what an add-on is handed instead of one string. */
    static List<String> words(String typed) {
        List<String> out = new ArrayList<>();
        // Stripping first stops leading spaces from making an empty first element, and " +"
        // collapses runs of spaces; "  play  song " becomes [play, song].
        for (String word : typed.strip().split(" +")) {
            // Splitting an empty string yields one empty element, and skipping it gives a bare
            // command an empty list.
            if (!word.isEmpty()) out.add(word);
        }
        // List.copyOf makes the list unmodifiable, so a handler can't change the args it was
        // given.
        return List.copyOf(out);
    }

    private static int run(CommandSourceStack source, ReceiverHooks.Hook<AddonCommand> hook, String typed) {
        ServerPlayer player = source.getPlayer();
        // Non-player sources get a null player id.
        UUID id = player == null ? null : player.getUUID();
        List<String> args = words(typed);
        String name = source.getTextName();
        // args, id and name are captured once per run, and reply also captures the source so that
        // later calls still reach this sender.
        var context = new com.callaza.soundstage.api.receiver.CommandContext() {
            @Override
            public List<String> args() { return args; }

            @Override
            public UUID player() { return id; }

            @Override
            public String senderName() { return name; }

            @Override
            public void reply(String message) {
                if (message == null) return;
                // A 1500-character message is cut to its first 1000 characters; one of exactly
                // 1000 is sent whole.
                String line = message.length() > MAX_REPLY ? message.substring(0, MAX_REPLY) : message;
                // Sent to the sender on the game thread.
                source.getServer().execute(() -> source.sendSystemMessage(Component.literal(line)));
            }
        };
        try {
            hook.hook().handler().run(context);
            return 1;
        } catch (Throwable t) {
            LoggerFactory.getLogger("Soundstage")
                .warn("Add-on {} failed to run /soundstage {}: {}", hook.addonId(), hook.hook().name(), t.toString());
            source.sendFailure(Component.literal("That command failed; the server's log says why."));
            return 0;
        }
    }
}
