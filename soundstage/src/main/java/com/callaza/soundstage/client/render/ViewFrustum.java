/*
 * Answers whether a bounding box lies outside the main camera's view, for callers that skip
 * drawing off-screen objects. current() prefers the camera's captured frustum over its cull
 * frustum. outside() treats null bounds, the shadow pass, a missing camera and a missing frustum
 * all as visible, so a box counts as outside only when an actual frustum test fails.
 */
package com.callaza.soundstage.client.render;

import dev.calbevel.armalib.render.Cameras;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Frustum checks against the main camera's view.
 */
public final class ViewFrustum {

    /**
     * Stores the frustum handed over for the current frame.
     */
    public static void prepared(Frustum frustum) {
        prepared = frustum;
    }

    /**
     * The main camera's captured frustum if there is one, else its cull frustum; null without a camera.
     */
    @Nullable
    static Frustum current() {
        Camera camera = Cameras.main();
        if (camera == null) return null;
        Frustum captured = camera.getCapturedFrustum();
        return captured != null ? captured : camera.getCullFrustum();
    }

    /**
     * Whether the bounds lie outside the current frustum. Null bounds, the shadow pass and a
     * missing frustum all count as inside.
     */
    static boolean outside(@Nullable AABB bounds) {
        if (bounds == null || IrisCompat.isRenderingShadows()) return false;
        Frustum frustum = current();
        return frustum != null && !frustum.isVisible(bounds);
    }

    @Nullable
    private static Frustum prepared;

    private ViewFrustum() {
    }
}
