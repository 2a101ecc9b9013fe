// Stand-in for the game's sound thread: runs queued tasks, then lets the engine read its streams, every few milliseconds.
package net.minecraft.client.sounds;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class SoundEngineExecutor implements Executor {
    private static final long PERIOD_MILLIS = 5;

    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread;
    private volatile boolean running = true;

    public SoundEngineExecutor(Runnable update) {
        thread = new Thread(() -> {
            while (running) {
                for (Runnable task; (task = tasks.poll()) != null; ) task.run();
                update.run();
                try {
                    Thread.sleep(PERIOD_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        }, "Sound executor");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs what is queued and ends the thread. */
    public void shutDown() throws InterruptedException {
        running = false;
        thread.join();
    }
}
