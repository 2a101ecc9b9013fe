/*
 * Turns raw local-player transitions into guarded notifications. Loader glue calls the fire
 * methods, which check a shared joined flag and then invoke the matching event channel. fireJoin
 * sets the flag, and fireLeave clears it and reports only if it was set. fireRespawn reports only
 * while the flag is set, so both a leave and a respawn need an earlier join. A respawn that
 * crosses levels produces the respawn notice first and the level notice second.
 */
package dev.calbevel.armalib.platform.client.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Loader-neutral client player events: join, leave and respawn of the local player.
 *
 * <p>A replacement of the local player is reported as one {@link #RESPAWN} carrying both players.</p>
 */
public final class ClientPlayerEvents {

    /** Fired when the local player joins. */
    public static final Event<Join> JOIN = Event.create("client join");
    /** Fired when the local player leaves. */
    public static final Event<Leave> LEAVE = Event.create("client leave");
    /**
     * Fired when the local player is replaced without leaving the world. A change of level is fired as
     * {@link #LEVEL_CHANGED}, after this.
     */
    public static final Event<Respawn> RESPAWN = Event.create("client respawn");
    /** Fired when the local player ends up in a different level. */
    public static final Event<LevelChanged> LEVEL_CHANGED = Event.create("client level changed");
    /** Fired when the local player sends a command. */
    public static final Event<CommandSent> COMMAND_SENT = Event.create("client command sent");

    /**
     * Set by fireJoin and cleared by fireLeave; volatile so every thread sees the latest value. It
     * turns a second leave, or a respawn outside a session, into a no-op.
     */
    private static volatile boolean joined;

    private ClientPlayerEvents() {
    }

    /** Fires {@link #JOIN}. */
    public static void fireJoin(LocalPlayer player) {
        // The flag is set before listeners run, so anything a join listener triggers already
        // counts as inside the session.
        joined = true;
        JOIN.invoke(l -> l.on(player));
    }

    /**
     * Fires {@link #LEAVE}, once per session. Ignored if the session was never reported as joined.
     */
    public static void fireLeave(LocalPlayer player) {
        if (!joined) {
            return;
        }
        // The flag is cleared before listeners run, so a listener that calls fireLeave again finds
        // the session closed and fires no second leave.
        joined = false;
        LEAVE.invoke(l -> l.on(player));
    }

    /**
     * Fires {@link #RESPAWN} and {@link #LEVEL_CHANGED}. The level pair fires after the respawn, and is
     * skipped when the replacement is in the same level.
     */
    public static void fireRespawn(LocalPlayer oldPlayer, LocalPlayer newPlayer) {
        // Returns silently when there is no active session, either player is null, or both
        // arguments are the same instance; for example, a respawn reported before any join
        // produces nothing.
        if (!joined || oldPlayer == null || newPlayer == null || oldPlayer == newPlayer) {
            return;
        }
        // Both levels are read before any respawn listener runs; the cast throws
        // ClassCastException if a player's level is not a ClientLevel.
        ClientLevel oldLevel = (ClientLevel) oldPlayer.level();
        ClientLevel newLevel = (ClientLevel) newPlayer.level();
        // The finally block makes LEVEL_CHANGED fire even when a respawn listener throws; that
        // exception still propagates afterwards.
        try {
            RESPAWN.invoke(l -> l.on(oldPlayer, newPlayer));
        } finally {
            // This is a reference comparison, so a replacement player in the same level object
            // skips LEVEL_CHANGED.
            if (oldLevel != newLevel) {
                LEVEL_CHANGED.invoke(l -> l.on(oldLevel, newLevel));
            }
        }
    }

    /**
     * Fires {@link #COMMAND_SENT}. A null command is ignored.
     */
    public static void fireCommandSent(String command) {
        if (command == null) {
            return;
        }
        COMMAND_SENT.invoke(l -> l.on(command));
    }

    /** A local-player join listener. */
    @FunctionalInterface
    public interface Join {
        void on(LocalPlayer player);
    }

    /** A local-player leave listener. */
    @FunctionalInterface
    public interface Leave {
        void on(LocalPlayer player);
    }

    /** A local-player respawn listener. */
    @FunctionalInterface
    public interface Respawn {
        void on(LocalPlayer oldPlayer, LocalPlayer newPlayer);
    }

    /** A local-player level change listener. */
    @FunctionalInterface
    public interface LevelChanged {
        void on(ClientLevel oldLevel, ClientLevel newLevel);
    }

    /** A command listener. */
    @FunctionalInterface
    public interface CommandSent {
        void on(String command);
    }
}
