/*
 * Names a visualizer by a stable id and a display title, makes a new Visualizer on each create
 * call, and may supply shader source, which is empty by default.
 */
package com.callaza.soundstage.api;

/**
 * Creates {@link Visualizer} instances.
 */
public interface VisualizerFactory {

    /**
     * A stable key for the visualizer.
     *
     * @return an identifier
     */
    public String id();

    /**
     * The name shown for the visualizer.
     *
     * @return the name users see
     */
    public String title();

    /**
     * Builds a new visualizer.
     *
     * @return a fresh visualizer
     */
    public Visualizer create();

    /**
     * The shader source for this visualizer.
     *
     * @return the shader source, or the empty string for none
     */
    public default String shader()
    {
        // The empty string means the visualizer has no shader.
        return "";
    }
}
