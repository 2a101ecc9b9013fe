/*
 * Passed to ArmaItemRenderer.render in place of the raw collector; it only exposes that collector,
 * and its batch-ending hook performs no work.
 */
package dev.calbevel.armalib.render;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Wraps a {@link SubmitNodeCollector} handed to {@link ArmaItemRenderer#render}.
 */
public final class DrawTarget {
    private final SubmitNodeCollector collector;

    public DrawTarget(SubmitNodeCollector collector) {
        this.collector = collector;
    }

    /**
     * Returns the wrapped collector.
     */
    public SubmitNodeCollector collector() {
        return this.collector;
    }

    /**
     * Does nothing.
     */
    public void endBatch(RenderType type) {}
}
