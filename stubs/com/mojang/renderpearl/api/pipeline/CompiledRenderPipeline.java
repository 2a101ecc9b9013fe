// Stand-in for the game's GPU API compiled pipeline: an object that names its pipeline, not a program.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public class CompiledRenderPipeline implements UncheckedAutoCloseable {
    private final RenderPipeline pipeline;
    private boolean closed;

    public CompiledRenderPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** A compile the device has started; finishing it gives the compiled pipeline. */
    public static final class Pending extends CompiledRenderPipeline {
        public Pending(RenderPipeline pipeline) {
            super(pipeline);
        }

        public CompiledRenderPipeline finishCompile() {
            return this;
        }
    }
}
