/*
 * Decides a player's permission on Fabric by one of two paths, chosen once when the class loads.
 * If the optional permission mod is loaded and its static check method resolves, every check goes
 * to it with the permission's name and default level. Otherwise the player's operator level is
 * compared against the default level. The method is reached by reflection through a public method
 * handle, so there is no compile-time dependency on that mod.
 */
package dev.calbevel.armalib.platform.impl.fabric;

import dev.calbevel.armalib.platform.ArmaLib;
import dev.calbevel.armalib.platform.Operators;
import dev.calbevel.armalib.platform.Permission;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The Fabric permission check: the community permission API when loaded, else operator levels.
 * Reached reflectively so the dependency stays optional.
 */
final class FabricPermissions {

    private static final String MOD_ID = "fabric-permissions-api-v0";
    private static final String CLASS = "me.lucko.fabric.api.permissions.v0.Permissions";
    /**
     * Resolved once during static initialisation; null selects the operator-level path for the
     * whole run.
     */
    private static final MethodHandle CHECK = lookup();

    private FabricPermissions() {
    }

    /** The community API's {@code check(Entity, String, int)}, or null when it is unavailable. */
    private static MethodHandle lookup() {
        // The loader is asked first, so no class load is attempted when the mod is absent.
        if (!FabricLoader.getInstance().isModLoaded(MOD_ID)) {
            return null;
        }
        try {
            Class<?> api = Class.forName(CLASS, true, FabricPermissions.class.getClassLoader());
            return MethodHandles.publicLookup().findStatic(api, "check",
                    MethodType.methodType(boolean.class, Entity.class, String.class, int.class));
        } catch (ReflectiveOperationException | LinkageError e) {
            // Present but unreadable: fall back rather than fail the check.
            ArmaLib.LOGGER.warn("{} is installed but its check method was not found; permissions fall back to operator levels",
                    MOD_ID, e);
            return null;
        }
    }

    /** Checks the permission with the provider found at class load. */
    static boolean check(ServerPlayer player, Permission permission) {
        if (CHECK == null) {
            // No permission API: fall back to operator levels.
            return Operators.hasLevel(player, permission.defaultLevel());
        }
        try {
            // invokeExact needs the call-site types to match the handle exactly; the Entity cast,
            // String name, int level and boolean cast together form (Entity,String,int)boolean,
            // and any mismatch throws WrongMethodTypeException.
            return (boolean) CHECK.invokeExact((Entity) player, permission.name(), permission.defaultLevel());
        } catch (Throwable e) {
            // Any failure, including one thrown inside the provider, surfaces as an unchecked
            // exception rather than a silent grant or denial.
            throw new IllegalStateException("the permission check for " + permission.name() + " failed", e);
        }
    }
}
