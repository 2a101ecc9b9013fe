/*
 * Maps each receiver Action to a permission node, declares those nodes once through the platform's
 * Permissions, and checks players against them. `declare` must run before checks take effect:
 * until it does, DECLARED is empty and `allows` lets every action through. `node` builds the full
 * node text from the fixed map and works before declaration as well.
 */
package com.callaza.soundstage.addon;

import com.callaza.soundstage.api.receiver.Action;

import dev.calbevel.armalib.platform.Permission;
import dev.calbevel.armalib.platform.Permissions;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/**
 * The permission nodes that guard receiver actions, declared and checked through
 * {@link Permissions}.
 */
public final class ReceiverPermissions {
    /** Soundstage's namespace, for the permission nodes it declares. */
    public static final String MOD_ID = "soundstage";

    /** The node each action is guarded by, below the mod's namespace. */
    private static final Map<Action, String> NODES = new EnumMap<>(Action.class);

    static {
        // The nodes are relative to the mod's namespace. `node` and `Permissions.declare` add
        // MOD_ID to them. NODES is written only here, in the static initializer, so later reads
        // need no lock.
        NODES.put(Action.ADD, "receiver.add");
        NODES.put(Action.CONTROL, "receiver.control");
        NODES.put(Action.LOCK, "receiver.lock");
        NODES.put(Action.LINK, "receiver.link");
    }

    /** The declared nodes, one per action; an action with none here is allowed. */
    private static final Map<Action, Permission> DECLARED = new EnumMap<>(Action.class);

    private ReceiverPermissions() {}

    /**
     * Declares the nodes, once; a later call does nothing.
     */
    public static synchronized void declare() {
        // A non-empty DECLARED marks that declaration already happened. Being synchronized, two
        // concurrent first calls cannot both declare.
        if (!DECLARED.isEmpty()) return;
        describe(Action.ADD, "Add music to a receiver's queue or play it");
        describe(Action.CONTROL, "Play, pause, skip, stop and change a receiver and its queue");
        describe(Action.LOCK, "Lock or unlock a receiver the player may lock");
        describe(Action.LINK, "Link, unlink and set up a receiver's speakers and screens");
    }

    private static void describe(Action action, String description) {
        // The Permission returned by the platform is kept, and `allows` checks against it. The
        // last argument is passed as the code has it.
        DECLARED.put(action, Permissions.declare(MOD_ID, NODES.get(action), description, 0));
    }

    /**
     * @return whether the player may take the action; an action with no declared node is allowed
     */
    public static boolean allows(ServerPlayer player, Action action) {
        Permission permission;
        // DECLARED is an EnumMap filled under the class lock in `declare`, so it is read under the
        // same lock.
        synchronized (ReceiverPermissions.class) {
            permission = DECLARED.get(action);
        }
        // A missing Permission, either because `declare` has not run or because the action has no
        // node, allows the action without asking the platform.
        return permission == null || Permissions.check(player, permission);
    }

    /**
     * @return the full permission node an action is guarded by, for the dispatcher to show an
     * operator what to grant; {@code null} for an action with no node of its own
     */
    public static String node(Action action) {
        String node = NODES.get(action);
        // The result is the namespace, a dot, and the relative node, for example ADD gives
        // "soundstage.receiver.add". Any action absent from NODES gives null.
        return node == null ? null : MOD_ID + '.' + node;
    }
}
