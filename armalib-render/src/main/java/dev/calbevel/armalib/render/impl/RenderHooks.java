/*
 * Holds the render pass and the item colour and depth targets that Mixins record, in static fields
 * shared by every caller, so later render code can read them back untyped. Each value stays until
 * the next setter call overwrites it.
 */
package dev.calbevel.armalib.render.impl;

/**
 * Hand-offs from Mixins to the public render API. The setters record what
 * Minecraft gave them, and the getters hand it back as plain objects.
 */
public final class RenderHooks {

    private static Object openPass;
    private static Object itemColour;
    private static Object itemDepth;

    private RenderHooks() {}

    /**
     * Records the render pass that is open, or null when none is.
     */
    public static void openPass(Object pass) {
        openPass = pass;
    }

    /**
     * The recorded render pass, or null.
     */
    public static Object openPass() {
        return openPass;
    }

    /**
     * Records the item target's colour and depth.
     */
    public static void itemTarget(Object colour, Object depth) {
        // Both targets are set together, so a call replaces any earlier pair even when one
        // argument is null.
        itemColour = colour;
        itemDepth = depth;
    }

    /**
     * The recorded item colour target, or null.
     */
    public static Object itemColour() {
        return itemColour;
    }

    /**
     * The recorded item depth target, or null.
     */
    public static Object itemDepth() {
        return itemDepth;
    }
}
