/*
 * Holds, as static fields, the executor and memory budget for subtitle work; both are built once,
 * when the class loads.
 */
package com.callaza.soundstage.audio.video;

import com.callaza.soundstage.core.video.SubtitleBudget;

import dev.calbevel.armalib.core.thread.DaemonThreads;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool and memory budget shared by all subtitle work on the server.
 */
public final class SubtitlePool {
    public static final int THREADS = 32;

    /**
     * How many tasks may wait in the queue.
     */
    static final int QUEUED = THREADS;

    /**
     * The subtitle executor. Core threads time out, so an idle server holds none.
     */
    public static final ExecutorService EXECUTOR = pool();

    /**
     * One memory budget for everything subtitles hold, across all videos.
     */
    public static final SubtitleBudget BUDGET = new SubtitleBudget(SubtitleBudget.SERVER_BYTES);

    private SubtitlePool() {
    }

    private static ExecutorService pool() {
        // Fixed at 32 threads with 32 queue slots. Once all threads are busy and the queue is
        // full, a further submit is rejected by the default abort policy with a
        // RejectedExecutionException.
        var pool = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(QUEUED),
                DaemonThreads.named("Soundstage-Subtitles"));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
