// Stand-in for the game's GPU API fence: nothing runs on a GPU, so it is always signalled.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

public class GpuFence implements UncheckedAutoCloseable {
    public boolean awaitCompletion(long timeoutMillis) {
        return true;
    }

    @Override
    public void close() {
    }
}
