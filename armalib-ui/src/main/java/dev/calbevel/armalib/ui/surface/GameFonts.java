/*
 * Publishes the font set that pages are laid out with, and replaces it after each resource reload
 * that yields a readable Unifont. register() hooks a reload listener that starts load() on a
 * background task. load() opens the zip, reads the first .hex entry up to a size bound, builds a
 * bitmap face keyed by the data's digest, and swaps the volatile fonts field in one write. Readers
 * call fonts() and get whichever set was published last.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armalib.platform.client.ClientRegistration;
import dev.calbevel.armalib.ui.ArmaUi;
import dev.calbevel.armaweave.text.BitmapFace;
import dev.calbevel.armaweave.text.FontProvider;
import dev.calbevel.armaweave.text.Fonts;
import dev.calbevel.armaweave.text.HexFont;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * The game's Unifont: the first {@code .hex} entry of {@code minecraft:font/unifont.zip} becomes
 * the last-resort face of the fonts pages are set with. The entry is read once per resource
 * reload, and a missing or broken file leaves the standard fonts untouched.
 */
public final class GameFonts {
    private static final Identifier SOURCE =
            Identifier.fromNamespaceAndPath("minecraft", "font/unifont.zip");
    /** A bounded inflate, so a crafted entry cannot decompress without limit. */
    private static final int MAX_HEX_BYTES = 64 * 1024 * 1024;
    /** Runs the reads one at a time, in the order the reloads asked for them. */
    private static final Executor LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "armalib-ui-page-fonts");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Holds the standard set until a load succeeds.
     */
    private static volatile Fonts fonts = Fonts.standard();

    private GameFonts() {}

    /** The fonts pages are set with -- the standard set, plus the Unifont when the game has one. */
    public static Fonts fonts() {
        return fonts;
    }

    /**
     * Registers the reload listener that finds the Unifont. The reading happens asynchronously,
     * off the client thread; the single volatile write at the end publishes the result.
     */
    static void register() {
        // The returned future is dropped, so the reload goes on without waiting for the read;
        // runAsync on the single loader thread runs the reads in the order the reloads started.
        ClientRegistration.reloadListener(
                Identifier.fromNamespaceAndPath("armalib_ui", "page_fonts"),
                (ResourceManagerReloadListener) manager -> CompletableFuture.runAsync(() -> load(manager), LOADER));
    }

    private static void load(ResourceManager manager) {
        try {
            Optional<Resource> resource = manager.getResource(SOURCE);
            // A missing resource returns early and leaves whatever set the last successful load
            // published.
            if (resource.isEmpty()) {
                return;
            }
            byte[] hex = null;
            try (InputStream raw = resource.get().open();
                    var zip = new ZipInputStream(raw)) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.getName().endsWith(".hex")) {
                        // Asking for one byte past the bound tells an entry of exactly the bound
                        // apart from a larger one: only a larger entry returns MAX_HEX_BYTES + 1
                        // bytes.
                        hex = zip.readNBytes(MAX_HEX_BYTES + 1);
                        if (hex.length > MAX_HEX_BYTES) {
                            throw new IOException("the Unifont entry is larger than " + MAX_HEX_BYTES + " bytes");
                        }
                        // Only the first .hex entry counts; later entries are never read.
                        break;
                    }
                }
            }
            if (hex == null) {
                return;
            }
            // The face's key carries a digest of the data, so a different Unifont gets a different key.
            String key = "unifont:"
                    + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(hex), 0, 8);
            // The key holds the first 8 digest bytes as 16 hex characters.
            var face = new BitmapFace(key, new HexFont(hex), 0.875f);
            // Built from a fresh standard set each time, so an earlier Unifont face is replaced
            // rather than stacked.
            fonts = Fonts.standard().withLastResort(FontProvider.of(face));
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            // A broken file must not take down the resource reload; the standard fonts stay.
            ArmaUi.LOGGER.warn("The game's Unifont could not be read; pages fall back to the"
                    + " system's fonts alone", e);
        }
    }
}
