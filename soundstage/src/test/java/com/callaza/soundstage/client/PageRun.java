package com.callaza.soundstage.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;

import dev.calbevel.armalib.platform.client.event.ClientFrameEvents;
import dev.calbevel.armalib.ui.UiScreens;
import dev.calbevel.armalib.ui.surface.PageScreen;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.FindOptions;
import dev.calbevel.armaweave.embed.FocusedElement;
import dev.calbevel.armaweave.embed.ScrollIntoViewOptions;
import dev.calbevel.armaweave.embed.View;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import launch.Launcher;
import launch.MixinClassLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher's client and server for page tests, started inside the launcher's class loader (where the
 * mods' mixins apply): runs on the client thread, frames, finds and clicks elements.
 */
public final class PageRun {
    final Launcher launcher;
    final Minecraft client;

    private PageRun(Launcher launcher) {
        this.launcher = launcher;
        client = launcher.client();
    }

    /** Starts the launcher inside its class loader. */
    static void start(Path dir) throws Throwable {
        MixinClassLoader.launch(Boot.class.getName(), new String[] {dir.toString()});
        loader = Thread.currentThread().getContextClassLoader();
    }

    /** The launcher's class loader, as {@link #start} left it. */
    private static ClassLoader loader;

    /** Starts the launcher; it names no game class, so that each loads only once the mods' mixins apply. */
    public static final class Boot {
        static Launcher launcher;

        public static void main(String[] args) {
            launcher = Launcher.start(Path.of(args[0]), new PrintStream(new ByteArrayOutputStream()));
        }
    }

    /** Runs the test class's static method {@code name(PageRun)} in the launcher's class loader. */
    static void in(Class<?> test, String name) throws Throwable {
        Class<?> run = Class.forName(PageRun.class.getName(), true, loader);
        Method method = Class.forName(test.getName(), true, loader).getDeclaredMethod(name, run);
        Method made = run.getDeclaredMethod("made");
        method.setAccessible(true);
        made.setAccessible(true);
        try {
            method.invoke(null, made.invoke(null));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static PageRun made() {
        return new PageRun(Boot.launcher);
    }

    /** The base of a page test class: one launcher for all the class's tests. */
    abstract static class Tests {
        @BeforeAll
        static void startLauncher(@TempDir Path dir) throws Throwable {
            PageRun.start(dir);
        }

        @AfterAll
        static void stopLauncher() throws Throwable {
            PageRun.stop();
        }
    }

    /** Stops the launcher started by {@link #start}. */
    static void stop() throws Throwable {
        if (loader != null) in(PageRun.class, "halt");
    }

    private static void halt(PageRun run) {
        run.launcher.stop();
    }

    /** Runs on the client thread and waits for the answer. */
    <T> T client(Supplier<T> task) {
        try {
            return CompletableFuture.supplyAsync(task, client).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs on the server thread and waits for it. */
    void server(Runnable task) {
        try {
            launcher.server().submit(() -> {
                task.run();
                return null;
            }).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a block near the player, on the server. */
    void place(BlockPos pos, Block block) {
        server(() -> launcher.server().overworld().setBlock(pos, block.defaultBlockState(), 3));
    }

    /** A right click with an empty hand on the block, as the game's client runs it in its level. */
    void use(BlockPos pos) {
        client(() -> client.level.getBlockState(pos).useWithoutItem(client.level, client.player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    /** The open page's view, once one is in front. */
    View view() {
        return until(() -> ArmaWeaveScreens.current() instanceof PageScreen s && s.view() != null ? s.view()
                : UiScreens.current() instanceof PageScreen p && p.view() != null ? p.view() : null, "a page in front");
    }

    /** What the game renderer's mixin does around each frame, on the client thread. */
    void frame() {
        client(() -> {
            ClientFrameEvents.START.invoke(listener -> listener.on(client));
            return null;
        });
    }

    /** Frames until the answer is not null (or true), at most 30 seconds. */
    <T> T until(Supplier<T> check, String what) {
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; ) {
            frame();
            T got = client(check);
            if (got != null && !Boolean.FALSE.equals(got)) return got;
            sleep();
        }
        assertNotNull(null, what);
        return null;
    }

    void until(BooleanSupplier check, String what) {
        until(() -> check.getAsBoolean() ? Boolean.TRUE : null, what);
    }

    /** The element's box, once laid out. */
    ElementBox box(String id) {
        return until(() -> {
            ElementBox b = view().elementBox(id);
            return b == null || b.width() <= 0 ? null : b;
        }, "element #" + id);
    }

    /** Waits until the text shows on the open page; the page answers on the client thread, so this waits off it. */
    void shows(String text) {
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; sleep()) {
            frame();
            try {
                if (client(() -> view().find(text, FindOptions.DEFAULT)).get(5, TimeUnit.SECONDS).count() > 0) return;
            } catch (Exception e) {
                // not laid out yet
            }
        }
        assertNotNull(null, "\"" + text + "\" on the page");
    }

    /** Gui coordinates of a point at fractions of the element's box, scrolled into view and the same on two frames. */
    private double[] at(String id, double across, double down) {
        box(id);
        ElementBox[] before = {null};
        ElementBox box = until(() -> {
            ElementBox shown = view().shownBox(id);
            if (shown == null) view().scrollIntoView(id, ScrollIntoViewOptions.DEFAULT);
            // a layout still on its way would move the element from under the click
            boolean settled = shown != null && shown.equals(before[0]);
            before[0] = shown;
            return settled ? shown : null;
        }, "element #" + id + " in view");
        var window = client.getWindow();
        // CSS pixels back to gui coordinates, as PageScreen converts them
        double toGui = Math.max(PageScreen.READABLE, window.getHeight() / 600f) / window.getGuiScale();
        return new double[] {(box.x() + box.width() * across) * toGui, (box.y() + box.height() * down) * toGui};
    }

    /** Clicks the element at the given fraction of its width, as the window delivers a click (SDL's buttons: 1 left, 3 right). */
    void click(String id, double across, int button) {
        double[] p = at(id, across, 0.5);
        client.mouseClicked(new MouseButtonEvent(p[0], p[1], button, 0));
        frame();
    }

    void click(String id, double across) {
        click(id, across, 1);
    }

    void click(String id) {
        click(id, 0.5);
    }

    /** Two clicks at the element's middle, within the page's double-click time, as the window delivers a double-click. */
    void doubleClick(String id) {
        double[] p = at(id, 0.5, 0.5);
        for (int i = 0; i < 2; i++) {
            client.mouseClicked(new MouseButtonEvent(p[0], p[1], 1, 0));
            frame();
        }
    }

    /** Focuses the text field, selects what it holds and types the text over it, as the window delivers keys (SDL's codes). */
    void keys(String id, String text) {
        box(id);
        until(() -> {
            FocusedElement focused = view().focusedElement();
            if (focused != null && id.equals(focused.id())) return true;
            view().focusElement(id, true);
            return null;
        }, "#" + id + " focused");
        client.keyPressed(new KeyEvent(4, 0, 0x40)); // Ctrl+A
        text.codePoints().forEach(c -> client.charTyped(new CharacterEvent(c, 0)));
        frame();
    }

    /** Types the text over the field's and presses Enter. */
    void type(String id, String text) {
        keys(id, text);
        client.keyPressed(new KeyEvent(40, 0, 0)); // Enter
        frame();
    }

    /** Drags across the element between two points given as fractions of its box, with the given modifier keys. */
    void drag(String id, double fromX, double fromY, double toX, double toY, int modifiers) {
        double[] from = at(id, fromX, fromY), to = at(id, toX, toY);
        client(() -> {
            Screen screen = client.screen;
            screen.mouseClicked(new MouseButtonEvent(from[0], from[1], 1, modifiers), false);
            for (int i = 1; i <= 4; i++) {
                double x = from[0] + (to[0] - from[0]) * i / 4, y = from[1] + (to[1] - from[1]) * i / 4;
                screen.mouseDragged(new MouseButtonEvent(x, y, 1, modifiers), 0, 0);
            }
            screen.mouseReleased(new MouseButtonEvent(to[0], to[1], 1, modifiers));
            return null;
        });
        frame();
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
