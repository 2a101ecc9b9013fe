/*
 * What a level render stage's listener draws with: copies of the frame's model-view and
 * projection matrices, and its camera.
 */
package dev.calbevel.armalib.platform.client.event;

import net.minecraft.client.Camera;

import org.joml.Matrix4f;

/**
 * The state of one level render pass.
 */
public record LevelRenderContext(Matrix4f modelView, Matrix4f projection, Camera camera) {
}
