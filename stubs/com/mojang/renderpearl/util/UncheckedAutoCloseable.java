// Stand-in for the game's GPU API AutoCloseable whose close throws no checked exception.
package com.mojang.renderpearl.util;

public interface UncheckedAutoCloseable extends AutoCloseable {
    @Override
    void close();
}
