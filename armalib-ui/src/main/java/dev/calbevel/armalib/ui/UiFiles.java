/*
 * Opens SDL's open-file dialog without blocking, then hands the first chosen path to the caller on
 * the game thread. Two static flags gate it: waiting rejects a second ask until the answer
 * arrives, and broken disables the picker permanently after any failure to open it.
 */
package dev.calbevel.armalib.ui;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.system.MemoryUtil;

/**
 * Asks the desktop for a file through SDL's open-file dialog.
 *
 * <p>Where the dialog cannot be opened, the first failure is logged and the picker stays unavailable from
 * then on. The dialog carries no filter and takes any file.</p>
 */
public final class UiFiles {

    /**
     * Set by failed and never cleared.
     */
    private static boolean broken;

    /**
     * Set when a dialog opens; cleared on the game thread once the answer runs, or when opening
     * fails.
     */
    private static boolean waiting;

    /**
     * The dialog calls back after {@link #open} returns, so the callback is kept in a field. It is freed on
     * the next ask.
     */
    private static SDL_DialogFileCallback callback;

    private UiFiles() { }

    public static boolean available() {
        return !broken;
    }

    /**
     * Opens the file dialog without blocking a frame. Ignored while one is already open.
     */
    public static void open(String title, Consumer<Path> chosen) {
        if (broken || waiting) {
            return;
        }
        waiting = true;
        try {
            // This is reached only when nothing is waiting, so the earlier callback has already
            // answered.
            if (callback != null) {
                callback.free();
            }
            // The answer is handed to the game thread before the caller hears of it.
            callback = SDL_DialogFileCallback.create((userdata, files, filter) -> {
                String path = null;
                // A zero list or a zero first entry leaves path null, which answer treats as no
                // choice.
                if (files != 0L) {
                    long first = MemoryUtil.memGetAddress(files);
                    if (first != 0L) {
                        path = MemoryUtil.memUTF8(first);
                    }
                }
                answer(path, chosen);
            });
            SDLDialog.SDL_ShowOpenFileDialog(
                    callback, 0L, 0L, null, (ByteBuffer) null, false);
        } catch (RuntimeException | LinkageError e) {
            failed(e);
        }
    }

    private static void answer(String path, Consumer<Path> chosen) {
        // The flag is cleared and the consumer runs inside the task queued to the game thread, not
        // in the callback.
        Minecraft.getInstance().execute(() -> {
            waiting = false;
            if (path == null || path.isBlank()) {
                return;
            }
            chosen.accept(Path.of(path));
        });
    }

    private static void failed(Throwable e) {
        broken = true;
        waiting = false;
        ArmaUi.LOGGER.warn("The system's file picker isn't available here", e);
    }
}
