/*
 * The display each screen wall shows, as its screens last published it. A screen publishes on its
 * periodic visit, keyed by its level (by identity) and position; relays read the display of each
 * paired screen from here instead of touching the block entities. An entry that no visit renewed
 * within EXPIRE_TICKS is pruned, and a removed screen forgets its own.
 */
package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.IdentityScopedKey;
import com.callaza.soundstage.core.video.PictureSize;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Published screen displays, by level and screen position. */
public final class ScreenDisplays {

    /** A display not renewed for this many game ticks is dropped. */
    static final long EXPIRE_TICKS = 200L;

    private static final Map<IdentityScopedKey<Level, BlockPos>, Published> DISPLAYS = new ConcurrentHashMap<>();

    private record Published(PictureSize.Display display, long gameTime) {}

    private ScreenDisplays() {
    }

    /** Records the display the screen at {@code pos} belongs to, as of the level's game time. */
    public static void publish(Level level, BlockPos pos, int widthBlocks, int heightBlocks, boolean fill) {
        DISPLAYS.put(IdentityScopedKey.of(level, pos.immutable()),
                new Published(new PictureSize.Display(widthBlocks, heightBlocks, fill), level.getGameTime()));
    }

    /** The display the screen at {@code pos} last published, if any. */
    public static Optional<PictureSize.Display> displayFor(Level level, BlockPos pos) {
        Published published = DISPLAYS.get(IdentityScopedKey.of(level, pos));
        return published == null ? Optional.empty() : Optional.of(published.display());
    }

    /** Drops the display of the screen at {@code pos}. */
    public static void forget(Level level, BlockPos pos) {
        DISPLAYS.remove(IdentityScopedKey.of(level, pos));
    }

    /** Drops every display not renewed within {@link #EXPIRE_TICKS} of {@code gameTime}. */
    public static void pruneExpired(long gameTime) {
        DISPLAYS.values().removeIf(published -> gameTime - published.gameTime() > EXPIRE_TICKS);
    }

    /** Drops every display, when the server stops. */
    public static void forgetAll() {
        DISPLAYS.clear();
    }
}
