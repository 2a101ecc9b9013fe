// Stand-in for the game's GPU API colour target state: its blend, if any.
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blend) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty());

    public ColorTargetState(BlendFunction blend) {
        this(Optional.of(blend));
    }
}
