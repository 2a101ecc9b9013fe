/*
 * Records whether the AudioManager exists, so callers can reach it without creating it; each
 * method acts only after markCreated.
 */
package com.callaza.soundstage.audio;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks whether the AudioManager has been created, so callers can reach it without creating it.
 */
public final class AudioManagerState {

    /**
     * Volatile so that any thread sees the flag once set; nothing clears it.
     */
    private static volatile boolean created;

    private AudioManagerState() {
    }

    static void markCreated() {
        created = true;
    }

    public static void serverStarting() {
        // Skipped when the manager was never created.
        if (created) AudioManager.get().refreshYoutube();
    }

    public static boolean created() {
        return created;
    }

    /** The scheduler at pos, or null while the manager has not been created. Never creates the manager. */
    @Nullable
    public static TrackScheduler scheduler(BlockPos pos, ServerLevel level) {
        // Returns null before creation, so the manager is not created as a side effect.
        return created ? AudioManager.get().getScheduler(pos, level) : null;
    }

    public static void removePlayer(BlockPos pos, ServerLevel level) {
        if (created) AudioManager.get().removePlayer(pos, level);
    }
}
