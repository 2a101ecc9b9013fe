/*
 * The Armaweave example: opens a hidden window with an OpenGL 3.3 core context (GLFW), puts an
 * engine view with the OpenGL backend on it, loads the HTML file named on the command line, drives
 * frames until the page and its images are shown, then reads the pixels back and writes a PNG.
 *
 *   java dev.calbevel.armaweave.example.PageToPng page.html page.png [width height]
 */
package dev.calbevel.armaweave.example;

import dev.calbevel.armaweave.embed.Engine;
import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.ProfileSettings;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.media.play.MediaElements;
import dev.calbevel.armaweave.media.play.NullAudioSink;
import dev.calbevel.armaweave.opengl.GlBackend;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

public final class PageToPng {

    private PageToPng() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PageToPng <page.html> <out.png> [width height]");
            System.exit(2);
        }
        int width = args.length > 3 ? Integer.parseInt(args[2]) : 800;
        int height = args.length > 3 ? Integer.parseInt(args[3]) : 600;
        render(Path.of(args[0]), width, height, Path.of(args[1]));
    }

    /** Renders the page at {@code page} into a {@code width}×{@code height} PNG at {@code out}. */
    public static BufferedImage render(Path page, int width, int height, Path out) throws Exception {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (is there a display?)");
        long window = 0;
        try {
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
            GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
            window = GLFW.glfwCreateWindow(width, height, "Armaweave", MemoryUtil.NULL, MemoryUtil.NULL);
            if (window == MemoryUtil.NULL) throw new IllegalStateException("no OpenGL 3.3 core context");
            GLFW.glfwMakeContextCurrent(window);
            GL.createCapabilities();

            GlBackend backend = new GlBackend();
            Profile profile = Profile.builder().settings(ProfileSettings.DEFAULT.fileAccess(true)).build();
            try (Engine engine = Engine.forCurrentThread()) {
                View view = engine.view("page", backend, profile, ViewClient.NONE);
                // A page's <video> and <audio> play through the engine's media elements.
                MediaElements.attach(view, profile, new Decoders(List.of()), NullAudioSink::new);
                view.resize(width, height, 1f);
                view.navigate(page.toAbsolutePath().toUri().toString());
                // Frames run until the page has loaded and a frame of it stood still for a moment.
                long end = System.nanoTime() + 30_000_000_000L;
                long version = -1, steady = 0;
                while (System.nanoTime() < end) {
                    engine.beginFrame();
                    engine.prepare();
                    long now = view.surface().version();
                    if (!view.loading() && now > 0 && now == version) {
                        if (++steady >= 20) break;
                    } else {
                        steady = 0;
                    }
                    version = now;
                    LockSupport.parkNanos(5_000_000);
                }
                GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
                GL33C.glViewport(0, 0, width, height);
                GL33C.glClearColor(1f, 1f, 1f, 1f);
                GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT);
                backend.begin(width, height, 1f);
                view.surface().composite();
                backend.end();
                GL33C.glFinish();
                BufferedImage image = pixels(width, height);
                view.close();
                backend.close();
                if (out != null) ImageIO.write(image, "png", out.toFile());
                return image;
            }
        } finally {
            if (window != 0) GLFW.glfwDestroyWindow(window);
            GLFW.glfwTerminate();
        }
    }

    /** The back buffer, top row first. */
    private static BufferedImage pixels(int width, int height) {
        ByteBuffer rgba = MemoryUtil.memAlloc(width * height * 4);
        try {
            GL33C.glReadBuffer(GL33C.GL_BACK);
            GL33C.glReadPixels(0, 0, width, height, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, rgba);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int at = ((height - 1 - y) * width + x) * 4;
                    image.setRGB(x, y, (rgba.get(at) & 0xFF) << 16 | (rgba.get(at + 1) & 0xFF) << 8 | rgba.get(at + 2) & 0xFF);
                }
            }
            return image;
        } finally {
            MemoryUtil.memFree(rgba);
        }
    }
}
