/*
 * Supplies the panel URL of the bundled bee picture. On first use it registers a loader with the
 * artwork cache under BEE, and it remembers a failed read so later calls return an empty string.
 */
package com.callaza.soundstage.hive365.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.calbevel.armalib.ui.ArtworkCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/** The station's bundled bee picture. */
public final class HiveArt {
    /** Artwork cache key of the bee, read from the bundled bytes. */
    public static final String BEE = "soundstage:hive365-bee";

    private static boolean failed;
    private static boolean relayed;

    private HiveArt() {}

    /** The bee's panel URL, or empty once reading the PNG has failed. */
    public static String bee() {
        if (failed) {
            return "";
        }
        // The relay is registered at most once. Its lambda ignores the key and reads bee.png, then
        // either stores the decoded image or marks BEE as failed in the cache.
        if (!relayed) {
            relayed = true;

            ArtworkCache.relay(BEE, key -> read());
        }

        return failed ? "" : "mc:art:soundstage:hive365-bee";
    }

    private static void read() {
        try {
            byte[] png = StationScreenPage.RESOURCES.bytes("bee.png");
            ArtworkCache.put(BEE, NativeImage.read(new ByteArrayInputStream(png)));
        } catch (IOException | RuntimeException e) {
            failed = true;
            ArtworkCache.fail(BEE);
        }
    }
}
