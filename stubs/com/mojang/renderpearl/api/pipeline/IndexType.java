// Stand-in for the game's GPU API index type.
package com.mojang.renderpearl.api.pipeline;

public enum IndexType {
    SHORT,
    INT
}
