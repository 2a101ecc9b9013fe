/*
 * A live stream that ends after playing a while is dialled again; one that ends sooner than the
 * silent-failure limit is taken as failing and is not, so a dead station can't loop.
 */
package com.callaza.soundstage.core;

/** Whether an ended stream is started again. */
public final class StreamRedial {

    private StreamRedial() {
    }

    public static boolean shouldRedial(boolean live, long playedMillis, long silentFailureMillis) {
        return live && playedMillis >= silentFailureMillis;
    }
}
