// Stand-in for the game's cursor shape.
package com.mojang.blaze3d.platform.cursor;

public record CursorType(String name) {
    public static final CursorType DEFAULT = new CursorType("default");
}
