/*
 * Reports which graphics backend the render device uses. It asks the render system for its device,
 * if one exists, and reads the backend name from the device info. Both queries work before a
 * device has been created.
 */
package dev.calbevel.armalib.platform.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;

/**
 * Which graphics backend the game is running on.
 *
 * <p>Callers that hold raw GL state must skip those steps when this is not
 * {@link #isOpenGl() OpenGL}.</p>
 */
public final class RenderBackend {

    private RenderBackend() {
    }

    /**
     * Whether the current device's backend is OpenGL. False when no device exists yet.
     */
    public static boolean isOpenGl() {
        GpuDevice device = RenderSystem.tryGetDevice();
        // The name match is exact and case-sensitive; a null device short-circuits to false before
        // the device info is read.
        return device != null && "OpenGL".equals(device.getDeviceInfo().backendName());
    }

    /** The active backend's name, or null when no device exists yet. */
    public static String name() {
        GpuDevice device = RenderSystem.tryGetDevice();
        return device == null ? null : device.getDeviceInfo().backendName();
    }
}
