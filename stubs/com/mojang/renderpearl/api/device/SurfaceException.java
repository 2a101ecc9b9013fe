// Stand-in for the game's GPU API surface failure.
package com.mojang.renderpearl.api.device;

public class SurfaceException extends Exception {
    public SurfaceException(String message) {
        super(message);
    }
}
