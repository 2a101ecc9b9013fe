/*
 * Front for permission nodes. A declaration goes into the shared PermissionRegistry instance, and
 * a check is delegated to the platform service, so the loader's implementation decides whether a
 * player holds a node.
 */
package dev.calbevel.armalib.platform;

import dev.calbevel.armalib.platform.impl.PermissionRegistry;
import dev.calbevel.armalib.platform.impl.Services;

import net.minecraft.server.level.ServerPlayer;

/**
 * Declares permission nodes so command mods can guard subcommands with a node instead of level alone.
 */
public final class Permissions {

    private Permissions() {}

    /** Declares a permission node. */
    public static Permission declare(String modId, String node, String description, int defaultLevel) {
        return PermissionRegistry.INSTANCE.declare(modId, node, description, defaultLevel);
    }

    /** Checks a declared node against a player through the platform. */
    public static boolean check(ServerPlayer player, Permission permission) {
        return Services.PLATFORM.hasPermission(player, permission);
    }
}
