// Stand-in for the game's GPU API shader source: hands out shader text and includes by id.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import net.minecraft.resources.Identifier;

public interface ShaderSource extends UncheckedAutoCloseable {
    String getShader(Identifier id, ShaderType type);

    CachedIncludeSource getInclude(Identifier id);

    /** An include's text. */
    record CachedIncludeSource(String text) {
    }
}
