/*
 * Exposes the package-private slow-stop check to callers outside this package by passing the
 * position straight to ClientVideoReceivers.
 */
package com.callaza.soundstage.client.video;

import net.minecraft.core.BlockPos;

/** Public access to whether one receiver's video was stopped too slowly. */
public final class PageVideo {

    private PageVideo() {}

    /** Whether the receiver's video was stopped too slowly. */
    public static boolean stopped(BlockPos receiverPos) {
        return ClientVideoReceivers.stoppedTooSlow(receiverPos);
    }
}
