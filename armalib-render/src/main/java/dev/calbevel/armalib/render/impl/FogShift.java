/*
 * Measures how far a model-view matrix's translation sits from the camera, either as a
 * straight-line distance or in a cylindrical form.
 */
package dev.calbevel.armalib.render.impl;

import org.joml.Matrix4fc;

public final class FogShift {

    private FogShift() {}

    /**
     * The distance of the model-view translation from the camera: spherical,
     * or for a cylinder the larger of the horizontal radius and the height.
     */
    public static float distance(Matrix4fc modelView, boolean cylinder) {
        float dx = modelView.m30();
        float dy = modelView.m31();
        float dz = modelView.m32();
        if (!cylinder) {
            return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        // Example: translation (3, 10, 4) gives a horizontal radius of 5, so the cylinder distance
        // is 10, the height.
        return Math.max((float) Math.sqrt(dx * dx + dz * dz), Math.abs(dy));
    }
}
