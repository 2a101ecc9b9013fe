// Stand-in for the game's integrated server: one level, a player list, the command dispatcher, a server
// thread ticking 20 times a second, and the loader's lifecycle, tick and join events fired as it runs.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    public static final int TICK_MILLIS = 50;

    private final Path serverDirectory;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private Commands commands;
    private volatile Thread serverThread;
    private volatile boolean running;
    private int tickCount;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.overworld = new ServerLevel(this, Level.OVERWORLD);
    }

    /**
     * Starts the server thread: commands are registered, SERVER_STARTING and SERVER_STARTED fire, then
     * the tick loop runs. Returns once the server has started.
     */
    public void start() {
        CountDownLatch started = new CountDownLatch(1);
        RuntimeException[] failure = new RuntimeException[1];
        serverThread = new Thread(() -> {
            try {
                commands = new Commands(Commands.CommandSelection.INTEGRATED);
                ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
                for (var tab : BuiltInRegistries.CREATIVE_MODE_TAB) tab.buildContents();
                running = true;
                ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
            } catch (RuntimeException e) {
                failure[0] = e;
                running = false;
            } finally {
                started.countDown();
            }
            if (running) runLoop();
            else stopped.countDown();
        }, "Server thread");
        serverThread.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) throw failure[0];
    }

    /** Ticks until halted; a tick that throws crashes the server, which then stops as usual. */
    private void runLoop() {
        long next = System.nanoTime();
        try {
            while (running) {
                tickServer();
                next += TICK_MILLIS * 1_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } else {
                    next = System.nanoTime();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException | Error e) {
            LOGGER.error("Server crashed", e);
        }
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.connection.disconnect(net.minecraft.network.chat.Component.literal("Server closed"));
        }
        runTasks();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        stopped.countDown();
    }

    /** One tick: the start tick event, queued tasks, the level, then the end tick event. */
    private void tickServer() {
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        // Queued tasks run inside the tick here, after the start event, while the game's server
        // runs them while waiting between ticks.
        runTasks();
        overworld.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on the server thread", e);
            }
        }
    }

    /** Asks the server to stop and waits until SERVER_STOPPED has fired. */
    public void halt(boolean wait) {
        running = false;
        if (wait && Thread.currentThread() != serverThread) {
            try {
                stopped.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** A player joins the overworld at the spawn point. */
    public ServerPlayer join(UUID id, String name, int permissionLevel) {
        return join(id, name, permissionLevel, null, null);
    }

    /**
     * As {@link #join(UUID, String, int)}, whose client told the payload types it takes (null: every one) and its
     * options (null: none reported) before the join event.
     */
    public ServerPlayer join(UUID id, String name, int permissionLevel, java.util.Set<net.minecraft.resources.Identifier> clientChannels,
                             ClientInformation options) {
        return submit(() -> {
            ServerPlayer player = new ServerPlayer(this, overworld, id, name);
            player.connection.clientChannels(clientChannels);
            if (options != null) player.updateOptions(options);
            player.setPermissionLevel(permissionLevel);
            player.setPos(0.5, 64, 0.5);
            playerList.placeNewPlayer(player);
            return player;
        }).join();
    }

    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public <T> CompletableFuture<T> submit(java.util.function.Supplier<T> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // On the server thread this drains the whole queue, earlier tasks first, and a failure
        // goes into the future, while the game's server runs just this supplier at once and lets
        // it throw.
        if (isSameThread()) runTasks();
        return result;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public Commands getCommands() {
        // Null until start() has set it on the server thread, while the game's server has its
        // dispatcher from construction.
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        // Only the overworld exists here, so other dimensions give null, while the game's server
        // has a level for each loaded dimension.
        return overworld.dimension().equals(dimension) ? overworld : null;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isPaused() {
        return false;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.id()).normalize();
    }
}
