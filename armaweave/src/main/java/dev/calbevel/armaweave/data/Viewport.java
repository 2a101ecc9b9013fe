package dev.calbevel.armaweave.data;

/** The render target's size and scale. */
public record Viewport(float width, float height, float scale) implements Data { }
