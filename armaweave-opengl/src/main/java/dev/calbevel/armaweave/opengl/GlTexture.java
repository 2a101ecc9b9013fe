package dev.calbevel.armaweave.opengl;

/** A GL texture name. */
public record GlTexture(int name) {}
