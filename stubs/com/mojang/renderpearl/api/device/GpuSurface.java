// Stand-in for the game's GPU API window surface: accepts a configuration and frames, shows nothing.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.util.List;

public class GpuSurface implements UncheckedAutoCloseable {
    private Configuration configuration;

    public List<PresentMode> supportedPresentModes() {
        return List.of(PresentMode.FIFO);
    }

    public boolean isSuboptimal() {
        return false;
    }

    public void configure(Configuration configuration) throws SurfaceException {
        this.configuration = configuration;
    }

    public void acquireNextTexture() throws SurfaceException {
        if (configuration == null) throw new SurfaceException("The surface is not configured");
    }

    public void blitFromTexture(CommandEncoder encoder, GpuTextureView picture) {
    }

    public void present() {
    }

    @Override
    public void close() {
    }

    public enum PresentMode {
        IMMEDIATE,
        MAILBOX,
        FIFO,
        FIFO_RELAXED
    }

    public record Configuration(int width, int height, PresentMode presentMode) {
    }
}
