// Stand-in for the game's per-draw uniform data: each transform is written into its own in-memory buffer.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class DynamicGpuData {
    private static final int TRANSFORM_BYTES = 160;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colour, Vector3fc offset, Matrix4fc texture) {
        return writeTransforms(new Transform(modelView, colour, offset, texture))[0];
    }

    public GpuBufferSlice[] writeTransforms(Transform... transforms) {
        GpuBuffer buffer = new GpuBuffer((long) TRANSFORM_BYTES * transforms.length);
        GpuBufferSlice[] slices = new GpuBufferSlice[transforms.length];
        for (int i = 0; i < transforms.length; i++) {
            ByteBuffer at = buffer.data().position(i * TRANSFORM_BYTES).slice().order(ByteOrder.nativeOrder());
            Transform t = transforms[i];
            t.modelView().get(0, at);
            t.colour().get(64, at);
            t.offset().get(80, at);
            t.texture().get(96, at);
            slices[i] = buffer.slice((long) i * TRANSFORM_BYTES, TRANSFORM_BYTES);
        }
        return slices;
    }

    public record Transform(Matrix4fc modelView, Vector4fc colour, Vector3fc offset, Matrix4fc texture) {
    }
}
