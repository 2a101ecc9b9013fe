/*
 * Provides two shared event channels that mark the start and end of each rendered frame. The
 * rendering code invokes them, and each listener receives the client instance.
 */
package dev.calbevel.armalib.platform.client.event;

import dev.calbevel.armalib.core.event.Event;

import net.minecraft.client.Minecraft;

/**
 * Loader-neutral client frame events, fired once per rendered frame.
 *
 * <p>Use {@code START} for work that should run once per frame rather than per game tick.</p>
 */
public final class ClientFrameEvents {

    /** At the start of every rendered frame. */
    public static final Event<Frame> START = Event.create("client frame start");
    /** At the end of every rendered frame. */
    public static final Event<Frame> END = Event.create("client frame end");

    /**
     * The constructor is private because the class only holds static channels and is never
     * instantiated.
     */
    private ClientFrameEvents() {
    }

    /** A frame-boundary listener. */
    @FunctionalInterface
    public interface Frame {
        void on(Minecraft client);
    }
}
