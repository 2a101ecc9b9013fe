/*
 * Validates and records permission declarations under the object's lock. Each permission is keyed
 * by its full name, the mod id followed by '.' and the node. declare checks the formats, the level
 * range, the frozen flag and uniqueness, in that order, before storing. gather sets the frozen
 * flag and returns a snapshot list; from then on every declare throws. The Fabric entry point
 * gathers the shared INSTANCE when the server starts.
 */
package dev.calbevel.armalib.platform.impl;

import dev.calbevel.armalib.platform.Permission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The process-wide set of declared permissions, in declaration order and name-unique. Mods declare
 * into it; the server gathers it when it starts, after which no more may be declared.
 */
public final class PermissionRegistry {

    public static final PermissionRegistry INSTANCE = new PermissionRegistry();

    private static final Pattern MOD_ID = Pattern.compile("[a-z0-9_]+");
    private static final Pattern NODE = Pattern.compile("[a-z0-9_]+(\\.[a-z0-9_]+)*");

    /**
     * Insertion-ordered, so gather returns permissions in the order they were declared.
     */
    private final Map<String, Permission> declared = new LinkedHashMap<>();
    /**
     * Guarded by the same lock as declared; once true it is never reset.
     */
    private boolean gathered;

    public synchronized Permission declare(String modId, String node, String description, int defaultLevel) {
        if (modId == null || !MOD_ID.matcher(modId).matches()) {
            throw new IllegalArgumentException("a permission's mod id is lower-case letters, digits and '_': '" + modId + "'");
        }
        // A node has parts but cannot be empty or grow a leading, trailing or doubled '.', which would
        // leave a part blank.
        if (node == null || !NODE.matcher(node).matches()) {
            throw new IllegalArgumentException("a permission node is lower-case letters, digits and '_', in parts joined by '.': '" + node + "'");
        }
        if (defaultLevel < 0 || defaultLevel > 4) {
            throw new IllegalArgumentException("a permission's default level is 0 to 4: " + defaultLevel);
        }
        // A mod id cannot contain '.', so the first '.' always separates it from the node; for
        // example, 'mymod' and 'admin.kick' give 'mymod.admin.kick', and distinct pairs never
        // share a name.
        String name = modId + "." + node;
        // The frozen check comes after validation, so a malformed declaration still reports its
        // format error after gathering.
        if (gathered) {
            throw new IllegalStateException("permission '" + name + "' was declared after the server gathered its permissions; declare in the mod's initialiser");
        }
        if (this.declared.containsKey(name)) {
            throw new IllegalStateException("permission '" + name + "' is already declared");
        }
        // A null description is stored as empty text.
        Permission permission = new Permission(name, description == null ? "" : description, defaultLevel);
        this.declared.put(name, permission);
        return permission;
    }

    /** Freezes and returns a copy of the declared set. */
    public synchronized List<Permission> gather() {
        this.gathered = true;
        // A new list is returned, so callers cannot change the registry through it.
        return new ArrayList<>(this.declared.values());
    }
}
