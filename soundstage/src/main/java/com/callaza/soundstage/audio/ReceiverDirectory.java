/*
 * Tracks which receiver blocks are loaded on the running server and offers that record to add-ons.
 * Load and unload events fill and empty LOADED by level identity and position, then tell add-on
 * listeners and, on load, the running broadcasts. Each add-on gets an Api view whose selections
 * are tests on a receiver's key, handed to ReceiverSelection. The server reference is set on
 * start, used by every server-thread check, and cleared on stop together with all cached state.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.addon.ReceiverHooks;
import com.callaza.soundstage.api.receiver.Broadcast;
import com.callaza.soundstage.api.receiver.Receiver;
import com.callaza.soundstage.api.receiver.ReceiverKey;
import com.callaza.soundstage.api.receiver.Receivers;
import com.callaza.soundstage.api.receiver.Selection;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.IdentityScopedKey;
import com.callaza.soundstage.util.WorldAccess;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Soundstage's record of which receivers are loaded, and the add-on API over it.
 */
public final class ReceiverDirectory {

    /**
     * Keyed by level identity plus position, with one handle for each loaded receiver; handle()
     * returns this same instance, so callers share it.
     */
    private static final Map<IdentityScopedKey<ServerLevel, BlockPos>, ReceiverHandle> LOADED =
        new ConcurrentHashMap<>();

    /**
     * Caches each level's dimension name as text; filled on first use and cleared when the server
     * stops.
     */
    private static final Map<ServerLevel, String> DIMENSIONS = new ConcurrentHashMap<>();

    /**
     * Volatile because the pump thread and add-on code read it off the server thread.
     */
    private static volatile MinecraftServer server;

    /** The prefix every portable player's synthetic dimension key starts with. */
    static final String CARRIED = "soundstage:carried/";

    /**
     * This mod's own way in — the same one a third-party add-on gets from {@link #api(String)}.
     */
    public static final Receivers API = new Api("soundstage");

    /**
     * Receivers for an add-on.
     *
     * @param addonId the add-on that is asking
     */
    public static Receivers api(String addonId) {
        return new Api(addonId);
    }

    /**
     * One is made per call to api; it holds only the add-on id, which tags the selections it
     * builds and names the add-on's folder.
     */
    private record Api(String addonId) implements Receivers {
        @Override
        public boolean available() {
            return server != null;
        }

        @Override
        public Selection all() {
            return new ReceiverSelection(addonId, ignored -> true);
        }

        @Override
        public Selection in(String dimension) {
            // An exact text match against the key's dimension, so a carried receiver, whose
            // dimension starts with CARRIED, never matches a world dimension.
            return new ReceiverSelection(addonId, receiver -> receiver.key().dimension().equals(dimension));
        }

        @Override
        public Selection near(String dimension, double x, double y, double z, double radius) {
            // Compares squared distances to the block's centre, so no square root is needed.
            // Example: radius 4, a receiver at 0,0,0 and the point 3.5,0.5,0.5 give dx of -3 and a
            // sum of 9, which is within 16.
            double reach = radius * radius;
            return new ReceiverSelection(addonId, receiver -> {
                ReceiverKey key = receiver.key();
                double dx = key.x() + 0.5 - x;
                double dy = key.y() + 0.5 - y;
                double dz = key.z() + 0.5 - z;
                return key.dimension().equals(dimension) && dx * dx + dy * dy + dz * dz <= reach;
            });
        }

        @Override
        public Selection of(Collection<ReceiverKey> keys) {
            // The keys are copied now, so later changes to the caller's collection don't change
            // the selection.
            Set<ReceiverKey> chosen = new HashSet<>(keys);
            return new ReceiverSelection(addonId, receiver -> chosen.contains(receiver.key()));
        }

        @Override
        public Receiver at(ReceiverKey key) {
            ReceiverDirectory.onServerThread();
            // A linear scan of the loaded handles; null when none has the key.
            for (ReceiverHandle handle : LOADED.values()) {
                if (handle.key().equals(key)) {
                    return handle;
                }
            }
            return null;
        }

        @Override
        public List<Broadcast> broadcasts() {
            ReceiverDirectory.onServerThread();
            // active() already returns a copy; List.copyOf makes it unmodifiable.
            return List.copyOf(ReceiverBroadcasts.active());
        }

        @Override
        public Path worldDir() {
            MinecraftServer running = server;
            // Each add-on gets its own folder under the world root; the result is null while no
            // server is running.
            return running == null ? null : running.getWorldPath(LevelResource.ROOT)
                .resolve("soundstage-addons").resolve(addonId).normalize();
        }

        @Override
        public void onServerThread(Runnable task) {
            MinecraftServer running = server;
            if (running == null || task == null) {
                return;
            }
            // The task runs later on the server thread; anything it throws is logged and
            // swallowed, so the failure stays within the add-on.
            running.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    LoggerFactory.getLogger("Soundstage")
                        .warn("An add-on's server task failed: {}", t.toString());
                }
            });
        }
    }

    private ReceiverDirectory() {
    }

    /** Once per world, before anything can ask. */
    public static void serverStarting(MinecraftServer starting) {
        server = starting;
    }

    /** Ends every running broadcast. */
    public static void serverStopping() {
        // Runs before serverStopped clears the server, so finish can still tune members out and
        // queue work on the server thread.
        ReceiverBroadcasts.endAll();
    }

    /** Forgets everything held for the world that stopped. */
    public static void serverStopped() {
        server = null;
        LOADED.clear();
        DIMENSIONS.clear();
        ReceiverHooks.forgetEvents();
    }

    static void onServerThread() {
        MinecraftServer running = server;
        // Throws when no server is running or the caller is on another thread; the read and
        // control methods call this first.
        if (running == null || !running.isSameThread()) {
            throw new IllegalStateException("Soundstage's receivers are read and controlled on the server thread");
        }
    }

    @Nullable
    static MinecraftServer server() {
        return server;
    }

    /** A copy of the receivers that are loaded now. */
    static List<ReceiverHandle> loaded() {
        return new ArrayList<>(LOADED.values());
    }

    static boolean isLoaded(ServerLevel level, BlockPos pos) {
        return LOADED.containsKey(IdentityScopedKey.of(level, pos));
    }

    /**
     * The handle for a position: the loaded one if there is one, otherwise a new one.
     */
    public static ReceiverHandle handle(ServerLevel level, BlockPos pos) {
        return handle(level, pos, key(level, pos));
    }

    /**
     * As {@link #handle(ServerLevel, BlockPos)}, for code that already holds the
     * position's key.
     */
    static ReceiverHandle handle(ServerLevel level, BlockPos pos, ReceiverKey key) {
        // Prefers the loaded handle so that callers share one instance; otherwise it makes a new
        // handle with an immutable position, which is not recorded.
        ReceiverHandle loaded = LOADED.get(IdentityScopedKey.of(level, pos));
        return loaded != null ? loaded : new ReceiverHandle(level, pos.immutable(), key);
    }

    /**
     * The key for a position; a carried receiver is keyed by its session instead.
     */
    public static ReceiverKey key(ServerLevel level, BlockPos pos) {
        return key(dimension(level), pos, PortableAudioManager.sessionAt(pos));
    }

    /** Builds a key from a dimension and position, or from the carried session if there is one. */
    static ReceiverKey key(String dimension, BlockPos pos, @Nullable UUID carried) {
        // A carried session takes precedence over the position, giving CARRIED plus the session id
        // and zero coordinates, so the key never depends on the position.
        if (carried != null) {
            return carried(carried);
        }
        return new ReceiverKey(dimension, pos.getX(), pos.getY(), pos.getZ());
    }

    /** The key of a carried receiver's session. */
    static ReceiverKey carried(UUID session) {
        return new ReceiverKey(CARRIED + session, 0, 0, 0);
    }

    /**
     * The key of where a receiver actually is; for a carried one, its carrier's block.
     */
    static ReceiverKey where(ServerLevel level, BlockPos pos, ReceiverKey key) {
        // A virtual position is replaced by its carrier's block, and null is passed so the result
        // is always a positional key.
        BlockPos at = PortableAudio.isVirtualPos(pos) ? PortableAudioManager.carrierBlock(key, pos) : pos;
        return key(dimension(level), at, null);
    }

    /**
     * The receiver at a position, or null if none is loaded there.
     */
    @Nullable
    public static IAudioReceiver receiver(@Nullable ServerLevel level, @Nullable BlockPos pos) {
        if (level == null || pos == null) {
            return null;
        }
        // Virtual positions are looked up through the portable manager, other positions through a
        // block entity that is already loaded.
        if (PortableAudio.isVirtualPos(pos)) {
            return PortableAudioManager.receiver(level, pos);
        }
        return WorldAccess.blockEntityIfLoaded(level, pos) instanceof IAudioReceiver receiver ? receiver : null;
    }

    static String dimension(ServerLevel level) {
        // Computed once per level and kept in DIMENSIONS.
        return DIMENSIONS.computeIfAbsent(level, found -> found.dimension().identifier().toString());
    }

    /**
     * A receiver has loaded: it is recorded, then listeners and broadcasts are told.
     */
    public static void loaded(ServerLevel level, BlockPos pos) {
        // The position is made immutable before it is stored or used as a key.
        ReceiverHandle handle = new ReceiverHandle(level, pos.immutable(), key(level, pos));
        // putIfAbsent keeps the first handle, so a repeated load at the same position returns
        // before anyone is told again.
        if (LOADED.putIfAbsent(IdentityScopedKey.of(level, handle.pos()), handle) != null) {
            return;
        }
        // Add-on listeners hear about the receiver before any broadcast gets to claim it.
        ReceiverHooks.post("loaded", l -> l.loaded(handle));
        ReceiverBroadcasts.loaded(handle);
    }

    /**
     * A receiver has unloaded: it is forgotten, then listeners are told.
     */
    public static void unloaded(Level level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            // Only a recorded handle is announced, so an unload with no matching load stays
            // silent.
            ReceiverHandle handle = LOADED.remove(IdentityScopedKey.of(serverLevel, pos));
            if (handle != null) {
                ReceiverHooks.post("unloaded", l -> l.unloaded(handle));
            }
        }
    }

    /**
     * A receiver has been placed.
     *
     * @param level World receiver was placed in.
     * @param pos Position of the receiver.
     * @param by The player that placed it, or null.
     */
    public static void placed(Level level, BlockPos pos, @Nullable UUID by) {
        if (level instanceof ServerLevel serverLevel) {
            // Uses the loaded handle when there is one, otherwise a new handle that is not
            // recorded.
            ReceiverHandle handle = handle(serverLevel, pos);
            ReceiverHooks.post("placed", l -> l.placed(handle, by));
        }
    }

    /**
     * A receiver has been broken.
     *
     * @param level World the receiver was broken at.
     * @param pos Position of the receiver.
     */
    public static void removed(Level level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            // As in placed, the handle is a new one when the block was not recorded as loaded.
            ReceiverHandle handle = handle(serverLevel, pos);
            ReceiverHooks.post("removed", l -> l.removed(handle));
        }
    }
}
