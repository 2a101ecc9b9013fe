package com.callaza.soundstage.core.video;

import java.io.IOException;

/**
 * A byte source that latches a failure its reads cannot return, so the caller can report it instead of taking a
 * short read for the end of the data.
 */
public interface FailingSource {

    /** The latched failure, once a read has hit it; null while reads are healthy. */
    IOException failure();
}
