// Stand-in for the game client: no window or GPU; its own thread ticks (its level too) and renders (drawing nothing) 20 times a second, and it joins a server of the same process.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientBlockEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiItemAtlas;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(Minecraft.class);
    private static final long TICK_NANOS = 50_000_000L;
    /** How many chunks around the player the client renders and loads block entities in. */
    private static final int RENDER_DISTANCE = 4;
    private static volatile Minecraft instance;

    public final Path gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer = new LevelRenderer(this, () -> renderBlockEntities(0f));
    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public HitResult hitResult;
    public volatile Screen screen;

    private final Window window = new Window(1280, 720, 2.0);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager;
    private final LanguageManager languageManager = new LanguageManager();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final GameNarrator narrator = new GameNarrator();
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker();
    private final TextInputManager textInputManager = new TextInputManager();
    private final ResourceManager resourceManager = ResourceManager.classPath(PackType.CLIENT_RESOURCES);
    private final PackRepository resourcePackRepository = new PackRepository();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;
    private volatile boolean running;
    private volatile ClientPacketListener connection;
    private volatile MinecraftServer singleplayerServer;
    private ServerPlayer serverPlayer;
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> blockEntityRenderers = new HashMap<>();
    private final GuiItemAtlas itemAtlas = new GuiItemAtlas();

    public Minecraft(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gameRenderer = new GameRenderer(window.getWidth(), window.getHeight(), this::renderFrame);
        this.soundManager = new SoundManager(gameDirectory.resolve("sounds"), options);
        Language.inject(ClientLanguage.fromClassPath());
        // Block entities the joined server loads are loaded by this client too, as its level reads the server's chunks.
        ServerBlockEntityEvents.BLOCK_ENTITY_LOAD.register((blockEntity, serverLevel) -> {
            if (serverPlayer != null && serverPlayer.level() == serverLevel) {
                execute(() -> {
                    if (level != null) ClientBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(blockEntity, level);
                });
            }
        });
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Starts the client thread, which runs {@code init} (the client entry points) and then ticks and
     * renders until {@link #stop()}. Returns once {@code init} has run.
     */
    public void start(Runnable init) {
        CountDownLatch started = new CountDownLatch(1);
        running = true;
        thread = new Thread(() -> {
            RenderSystem.initRenderThread();
            try {
                init.run();
                reloadResources();
            } finally {
                started.countDown();
            }
            long next = System.nanoTime();
            while (running) {
                runTasks();
                tick();
                gameRenderer.render();
                next += TICK_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    next = System.nanoTime();
                }
            }
            runTasks();
            ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
            soundManager.destroy();
        }, "Render thread");
        thread.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Loads the client resources: runs the client reload listeners over the class path, as the game does at start. */
    private void reloadResources() {
        try {
            ResourceLoader.get(PackType.CLIENT_RESOURCES).reload(this).join();
        } catch (RuntimeException e) {
            LOGGER.error("Reloading client resources failed", e);
        }
    }

    /** Leaves the server, if joined, and stops the client thread; returns once it has ended. */
    public void stop() {
        execute(this::disconnect);
        running = false;
        if (Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Joins {@code player}'s connection to the server of this process, on the client thread. */
    public void join(MinecraftServer server, ServerPlayer joining) {
        attach(joining, server);
    }

    /** As {@link #join}, as the client of a server in another process: no integrated server is known here. */
    public void joinRemote(MinecraftServer server, ServerPlayer joining) {
        attach(joining, null);
    }

    private void attach(ServerPlayer joining, MinecraftServer integrated) {
        execute(() -> {
            serverPlayer = joining;
            singleplayerServer = integrated;
            level = new ClientLevel(joining.level().dimension(), joining.level());
            player = new LocalPlayer(level, joining.getUUID(), joining.getScoreboardName());
            followServerPlayer();
            forEachNearbyBlockEntity(blockEntity -> ClientBlockEntityEvents.BLOCK_ENTITY_LOAD.invoker().onLoad(blockEntity, level));
            connection = new ClientPacketListener(joining.connection);
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {
                @Override
                public void sendPacket(CustomPacketPayload payload) {
                    connection.send(payload);
                }

                @Override
                public void disconnect(Component reason) {
                    LOGGER.info("Disconnected: {}", reason.getString());
                    Minecraft.this.disconnect();
                }
            }, this);
        });
    }

    /**
     * Joins the server as a new player, telling it this client's channels before its join event, as the game's
     * handshake does; a player the server refuses on joining is not joined here.
     */
    public ServerPlayer join(MinecraftServer server, UUID id, String name, int permissionLevel) {
        return connect(server, id, name, permissionLevel, server);
    }

    /** As {@link #join(MinecraftServer, UUID, String, int)}, as the client of a server in another process. */
    public ServerPlayer joinRemote(MinecraftServer server, UUID id, String name, int permissionLevel) {
        return connect(server, id, name, permissionLevel, null);
    }

    private ServerPlayer connect(MinecraftServer server, UUID id, String name, int permissionLevel, MinecraftServer integrated) {
        ServerPlayer joining = server.join(id, name, permissionLevel, ClientPlayNetworking.getGlobalReceivers(),
                new ClientInformation(options.languageCode));
        if (joining.connection.isClosed()) LOGGER.info("Disconnected: {}", joining.connection.disconnectReason().getString());
        else attach(joining, integrated);
        return joining;
    }

    /** Leaves the server, firing the disconnect event, and drops the level and player. */
    public void disconnect() {
        ClientPacketListener left = connection;
        if (left == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(left, this);
        left.close();
        connection = null;
        setScreen(null);
        level = null;
        player = null;
        serverPlayer = null;
        singleplayerServer = null;
    }

    /** The player respawned where it stands: a new local player takes the old one's place. */
    public void respawnPlayer() {
        if (serverPlayer == null || level == null) return;
        player = new LocalPlayer(level, serverPlayer.getUUID(), serverPlayer.getScoreboardName());
        followServerPlayer();
    }

    /** A press of the use key, as the window would deliver it, on the client thread. */
    public void useKeyPressed() {
        execute(this::startUseItem);
    }

    /** Uses the held item on the block the crosshair is on, through the joined server's player. */
    private void startUseItem() {
        ServerPlayer user = serverPlayer;
        if (user == null || !(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        user.server().execute(() -> user.gameMode.useItemOn(user, user.level(), user.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND, hit));
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task now on the client thread, or queues it for the client thread. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    private void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on Client", e);
            }
        }
    }

    private void followServerPlayer() {
        if (player == null || serverPlayer == null) return;
        player.setPos(serverPlayer.position());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        player.setShiftKeyDown(serverPlayer.isShiftKeyDown());
        // the server tells the client its player's op level, as the game does
        player.setPermissionLevel(serverPlayer.permissionLevel());
    }

    private void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        followServerPlayer();
        if (player != null) gameRenderer.mainCamera().setup(player);
        if (level != null && player != null) {
            // the client level ticks the block entities it reads from the server as its own, then its entities
            forEachNearbyBlockEntity(level::tickBlockEntity);
            level.tick();
        }
        Screen current = screen;
        if (current != null) current.tick();
        gui.toastManager().update();
        soundManager.tick(isPaused());
        soundManager.updateSource(gameRenderer.mainCamera());
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void forEachNearbyBlockEntity(Consumer<BlockEntity> action) {
        int cx = player.blockPosition().getX() >> 4, cz = player.blockPosition().getZ() >> 4;
        for (int x = cx - RENDER_DISTANCE; x <= cx + RENDER_DISTANCE; x++) {
            for (int z = cz - RENDER_DISTANCE; z <= cz + RENDER_DISTANCE; z++) {
                LevelChunk chunk = level.getChunkIfLoaded(x, z);
                if (chunk != null) List.copyOf(chunk.getBlockEntities().values()).forEach(action);
            }
        }
    }

    /** Runs each block entity renderer over the block entities near the camera; what they submit is built and dropped. */
    private void renderBlockEntities(float partialTick) {
        Vec3 camera = gameRenderer.mainCamera().position();
        SubmitNodeStorage collector = new SubmitNodeStorage();
        forEachNearbyBlockEntity(blockEntity -> {
            @SuppressWarnings("unchecked")
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer =
                    (BlockEntityRenderer<BlockEntity, BlockEntityRenderState>) blockEntityRenderers.computeIfAbsent(blockEntity.getType(), type -> {
                        BlockEntityRendererProvider<?, ?> provider = BlockEntityRenderers.get(type);
                        return provider == null ? null : provider.create(new BlockEntityRendererProvider.Context());
                    });
            if (renderer == null || blockEntity.isRemoved()) return;
            BlockEntityRenderState state = renderer.createRenderState();
            state.blockPos = blockEntity.getBlockPos();
            state.blockState = blockEntity.getBlockState();
            renderer.extractRenderState(blockEntity, state, partialTick);
            PoseStack poseStack = new PoseStack();
            poseStack.translate(state.blockPos.getX() - camera.x, state.blockPos.getY() - camera.y, state.blockPos.getZ() - camera.z);
            renderer.submit(state, poseStack, collector);
        });
    }

    private void renderFrame() {
        if (level != null) {
            CameraRenderState camera = new CameraRenderState();
            camera.viewRotationMatrix.rotation(gameRenderer.mainCamera().rotation().conjugate(new Quaternionf()));
            camera.projectionMatrix.setPerspective((float) Math.toRadians(70), window.getWidth() / (float) window.getHeight(), 0.05f, 1024f);
            levelRenderer.render(new GraphicsResourceAllocator() { }, false, camera, null, new Vector4f(), false, true);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (level != null && !gui.hud.isHidden()) HudElementRegistry.render(graphics, 0f);
        // the held item, in the hand and in the GUI's item atlas as the hotbar shows it, each through its item model
        ItemStack held = player == null ? ItemStack.EMPTY : player.getMainHandItem();
        if (!held.isEmpty()) {
            itemState(held, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)
                    .submit(new PoseStack(), new SubmitNodeStorage(), 0xF000F0, OverlayTexture.NO_OVERLAY, 0);
            itemAtlas.drawToSlot(0, 0, true, itemState(held, ItemDisplayContext.GUI));
        }
        Screen current = screen;
        if (current != null) current.extractRenderState(graphics, 0, 0, 0f);
        gui.toastManager().extractRenderState(graphics, font);
    }

    /** The stack's render state in the context, as its item model sets it up. */
    private ItemStackRenderState itemState(ItemStack stack, ItemDisplayContext context) {
        ItemStackRenderState state = new ItemStackRenderState();
        SpecialModelRenderer<Object> renderer = modelManager.getItemModel(BuiltInRegistries.ITEM.getKey(stack.getItem()), context);
        if (renderer != null) state.setupSpecialModel(renderer, renderer.extractArgument(stack));
        return state;
    }

    /** Shows {@code screen} (or none): the old one is told it was removed, the new one is sized and initialised. */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) old.removed();
        this.screen = screen;
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Input as the window would deliver it: to the current screen, on the client thread. */
    public void keyPressed(KeyEvent event) {
        execute(() -> {
            Screen current = screen;
            if (current != null && !current.keyPressed(event)) current.keyReleased(event);
            else if (current == null && event.key() == Screen.KEY_ESCAPE) pauseGame(false);
        });
    }

    /** Pauses the game, as Escape with no screen open does: a pause screen opens. */
    public void pauseGame(boolean pauseOnly) {
        if (screen == null) setScreen(new Screen(Component.translatable("menu.game")) { });
    }

    public void charTyped(CharacterEvent event) {
        execute(() -> {
            Screen current = screen;
            if (current != null) current.charTyped(event);
        });
    }

    public void mouseClicked(MouseButtonEvent event) {
        execute(() -> {
            Screen current = screen;
            if (current != null) {
                current.mouseClicked(event, false);
                current.mouseReleased(event);
            }
        });
    }

    public void mouseMoved(double x, double y) {
        execute(() -> {
            Screen current = screen;
            if (current != null) current.mouseMoved(x, y);
        });
    }

    public void mouseScrolled(double x, double y, double scrollY) {
        execute(() -> {
            Screen current = screen;
            if (current != null) current.mouseScrolled(x, y, 0, scrollY);
        });
    }

    public boolean isPaused() {
        Screen current = screen;
        return singleplayerServer != null && current != null && current.isPauseScreen();
    }

    public Entity getCameraEntity() {
        return player;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public FramerateLimitTracker getFramerateLimitTracker() {
        return framerateLimitTracker;
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }
}
