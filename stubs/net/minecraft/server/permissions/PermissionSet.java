// Stand-in for the game's set of permissions one player or command source holds.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);

    static PermissionSet forLevel(int level) {
        return permission -> level >= permission.level();
    }
}
