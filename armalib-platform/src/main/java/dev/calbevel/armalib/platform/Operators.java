/*
 * Maps numeric operator levels 0 to 4 onto the player's permission set and builds the gamemaster
 * command requirement. hasLevel is the single place where numbers are translated, and level probes
 * it from the top down. The CommandSourceStack check reuses requirement, so a command guard and a
 * direct check on a source give the same answer.
 */
package dev.calbevel.armalib.platform;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.player.Player;

/**
 * Checks a player's standing in the server's operator list, translated to the {@link Player}-level
 * permission hierarchy.
 */
public final class Operators {

    private Operators() {}

    /** True at the gamemaster level. */
    public static boolean isOperator(Player player) {
        return player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);
    }

    /**
     * True at op {@code level}: {@code 0} is any player, {@code 1} moderator, {@code 2} gamemaster,
     * {@code 3} admin, anything else owner.
     */
    public static boolean hasLevel(Player player, int level) {
        // Level 0 needs no check, so it is true even for a player with no permissions. Any value
        // outside 0 to 3, including negatives such as -1 and values above 4, falls to the owner
        // check, which is the strictest.
        return switch (level) {
            case 0 -> true;
            case 1 -> player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_MODERATOR);
            case 2 -> player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);
            case 3 -> player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_ADMIN);
            default -> player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_OWNER);
        };
    }

    /** The player's highest op level, {@code 0} to {@code 4}. */
    public static int level(Player player) {
        // Probes from 4 downward so the first hit is the highest level. For a moderator who is not
        // a gamemaster, 4, 3 and 2 fail and 1 is returned. Level 0 is never probed because it
        // always passes, so it is the fallthrough.
        for (int level = 4; level > 0; level--) {
            if (hasLevel(player, level)) {
                return level;
            }
        }
        return 0;
    }

    /** True at owner level. */
    public static boolean hasOwnerLevel(Player player) {
        return player.permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_OWNER);
    }

    /** The gamemaster requirement — feed this to command registration's permission argument. */
    public static Predicate<CommandSourceStack> requirement() {
        // A new predicate is built on every call, from the command-side level constant rather than
        // the player permission that isOperator(Player) reads.
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
    }

    /** Whether {@code source} meets {@link #requirement()}. */
    public static boolean isOperator(CommandSourceStack source) {
        return requirement().test(source);
    }
}
