// Stand-in for the game's frame-rate limiter, which wakes on input.
package net.minecraft.client;

public class FramerateLimitTracker {
    private long lastInputNanos;

    public void onInputReceived() {
        lastInputNanos = System.nanoTime();
    }
}
