/*
 * Runs a real client against a local HTTP server that answers every path with the same 6×4 PNG. It
 * checks that ArtworkCache.get, called on the client thread, in time returns the art with the
 * picture's size and content bounds, and that the cache then holds the URL.
 */
package dev.calbevel.armalib.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Artwork comes from a server on 127.0.0.1 (art.test) through ScreenedHttp, becomes a texture and is kept. */
class ArtworkCacheTest {

    @Test
    void aPictureIsFetchedDecodedAndKept(@TempDir Path dir) throws Exception {
        // Every other pixel stays fully transparent, so trimming the clear edges leaves only the
        // red pixel, whose column is 2.
        BufferedImage picture = new BufferedImage(6, 4, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(2, 1, 0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, png.size());
            x.getResponseBody().write(png.toByteArray());
            x.close();
        });
        server.start();
        FabricLoader.init(EnvType.CLIENT, dir);
        Minecraft client = new Minecraft(dir);
        client.start(() -> {});
        try {
            String url = "http://art.test:" + server.getAddress().getPort() + "/cover.png";
            ArtworkCache.Art art = null;
            // A null result is treated as not yet arrived, so get is asked again every 20 ms, each
            // time on the client thread, for up to 30 seconds.
            for (long end = System.nanoTime() + 30_000_000_000L; art == null && System.nanoTime() < end; Thread.sleep(20)) {
                art = CompletableFuture.supplyAsync(() -> ArtworkCache.get(url), client).get(30, TimeUnit.SECONDS);
            }
            assertNotNull(art, "the picture arrived");
            assertEquals(6, art.width());
            assertEquals(4, art.height());
            assertEquals(2, art.content().x(), "the content bounds start at the one painted pixel");
            assertTrue(ArtworkCache.holds(url));
        } finally {
            client.stop();
            server.stop(0);
        }
    }
}
