/*
 * Counts link changes made on the server in one process-wide counter, so watchers can compare a
 * count they remember against the current one.
 */
package com.callaza.soundstage.block;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A counter of link changes on the server, for watchers to compare against. */
public final class LinkedChanges {

    private static final AtomicLong SERVER = new AtomicLong();

    private LinkedChanges() {}

    /** Counts a change; client-side and missing levels are ignored. */
    public static void changed(@Nullable Level level) {
        if (level == null || level.isClientSide()) return;
        // Atomic, so concurrent changes are each counted once.
        SERVER.incrementAndGet();
    }

    /** The server's change count. */
    public static long server() {
        return SERVER.get();
    }
}
