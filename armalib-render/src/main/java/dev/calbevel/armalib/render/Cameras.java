/*
 * Thin static readers over the client's main camera, so callers get its position, orientation
 * vectors and rotation without reaching into the game renderer themselves.
 */
package dev.calbevel.armalib.render;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3fc;

/**
 * Reads the frame {@link Camera}.
 */
public final class Cameras {
    private Cameras() {}

    public static Camera main() {
        return Minecraft.getInstance().gameRenderer.mainCamera();
    }

    public static Vec3 position(Camera camera) {
        return camera.position();
    }

    public static Vector3fc forward(Camera camera) {
        return camera.forwardVector();
    }

    public static Vector3fc up(Camera camera) {
        return camera.upVector();
    }

    public static Vector3fc left(Camera camera) {
        return camera.leftVector();
    }

    /**
     * Returns the main camera's rotation.
     * @return the main camera's rotation
     */
    public static Quaternionf facing() {
        // Fetches the main camera on every call, so the rotation reflects whichever camera the
        // game renderer currently holds.
        return main().rotation();
    }
}
