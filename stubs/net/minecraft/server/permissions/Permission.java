// Stand-in for the game's permission: a named right granted from an operator level up.
package net.minecraft.server.permissions;

public record Permission(String name, int level) {}
