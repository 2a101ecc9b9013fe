/*
 * Two checks on the FFmpeg pack. First, the catalogue from Packs.all lists OpenH264 and then this
 * pack, with its codecs, its LGPL text, and one zipped file for each Linux platform that holds a
 * libavcodec entry. Second, MediaSettings, built on an in-memory host, refuses to install without
 * a consent or with a consent to other terms, and it stores nothing in either case. It then
 * accepts a consent to the current terms and keeps it even though the download fails. The host's
 * loader answers every request with an error, so the install always ends offline.
 */
package dev.calbevel.armaweave.media.ffmpeg;

import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.media.settings.Compression;
import dev.calbevel.armaweave.media.settings.Consent;
import dev.calbevel.armaweave.media.settings.MediaHost;
import dev.calbevel.armaweave.media.settings.MediaSettings;
import dev.calbevel.armaweave.media.settings.Pack;
import dev.calbevel.armaweave.media.settings.PackFile;
import dev.calbevel.armaweave.media.settings.PackState;
import dev.calbevel.armaweave.media.settings.Packs;
import dev.calbevel.armaweave.media.settings.Scope;
import dev.calbevel.armaweave.media.settings.SettingsStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The FFmpeg pack as the pack catalogue finds it through its service entry, and the consent its download needs. */
class FfmpegPackTest {

    @Test
    void theCatalogueListsThePackWithItsLicenceAndDownloads() {
        List<Pack> all = Packs.all();
        // List equality also checks order, which makes the FFmpeg pack the second entry that
        // get(1) reads below.
        assertEquals(List.of(Packs.OPENH264, FfmpegPack.ID), all.stream().map(Pack::id).toList());
        Pack p = all.get(1);
        assertEquals(Set.of(Codec.AVC, Codec.HEVC, Codec.AAC), p.adds());
        assertTrue(p.licenceText().contains("GNU LESSER GENERAL PUBLIC LICENSE"));
        // Each Linux platform must have exactly one file, ZIP-compressed, with at least one member
        // entry whose name contains libavcodec; the platform name is the failure message, so a
        // failure says which platform broke.
        for (String platform : List.of("linux-x86_64", "linux-aarch64")) {
            List<PackFile> files = p.filesFor(platform);
            assertEquals(1, files.size(), platform);
            assertEquals(Compression.ZIP, files.get(0).compression());
            assertTrue(files.get(0).members().stream().anyMatch(m -> m.entry().contains("libavcodec")), platform);
        }
    }

    @Test
    void noDownloadWithoutConsentToTheCurrentTerms(@TempDir Path dir) throws Exception {
        Map<String, String> kept = new HashMap<>();
        // A HashMap-backed store in which setting null removes the key, so a cleared entry reads
        // back as null just like one never set.
        SettingsStore store = new SettingsStore() {
            @Override public String get(String key) { return kept.get(key); }
            @Override public void set(String key, String value) { if (value == null) kept.remove(key); else kept.put(key, value); }
        };
        // No test reaches the internet: the loader answers every request with a failure.
        ResourceLoader offline = r -> CompletableFuture.completedFuture(ResourceResponse.error(r.url(), "offline"));
        MediaHost host = new MediaHost() {
            @Override public Path dataFolder() { return dir; }
            @Override public ResourceLoader loader() { return offline; }
            @Override public SettingsStore store() { return store; }
            @Override public Scope scope() { return Scope.CLIENT; }
        };
        // The settings get the real catalogue and the offline host; the other arguments are an
        // empty Decoders, two nulls and a lookup that returns null for every key.
        MediaSettings settings = new MediaSettings(host, Packs.all(), new Decoders(List.of()), null, null, k -> null);
        Pack pack = settings.pack(FfmpegPack.ID);

        assertTrue(settings.needsConsent(FfmpegPack.ID));
        // A null consent throws IllegalStateException; a consent to termsVersion() + 1 (for
        // example 4 when the pack's terms are at 3) throws IllegalArgumentException instead.
        assertThrows(IllegalStateException.class, () -> settings.install(FfmpegPack.ID, null));
        assertThrows(IllegalArgumentException.class, () -> settings.install(FfmpegPack.ID,
                Consent.of("tester", Instant.now(), FfmpegPack.ID, pack.termsVersion() + 1)));
        // Neither refused install left a consent stored.
        assertNull(settings.consent(FfmpegPack.ID));

        // The consent matches termsVersion(), so the install proceeds and yields a future
        // PackState; the offline loader makes that state FAILED.
        PackState state = settings.install(FfmpegPack.ID, Consent.of("tester", Instant.now(), FfmpegPack.ID, pack.termsVersion()))
                .get(30, TimeUnit.SECONDS);
        assertEquals(PackState.Code.FAILED, state.code(), "offline, the download fails");
        // The consent outlives the failed download, so needsConsent stays false afterwards.
        assertFalse(settings.needsConsent(FfmpegPack.ID), "the consent given is kept");
    }
}
