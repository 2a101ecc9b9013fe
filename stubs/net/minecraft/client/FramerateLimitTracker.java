// Stand-in for the game's frame-rate limiter, which input wakes; the stand-in client has no frame limit to lift.
package net.minecraft.client;

public class FramerateLimitTracker {
    public void onInputReceived() {
    }
}
