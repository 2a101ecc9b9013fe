package dev.calbevel.armaweave.media.ffmpeg;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.settings.Compression;
import dev.calbevel.armaweave.media.settings.Pack;
import dev.calbevel.armaweave.media.settings.PackFile;
import dev.calbevel.armaweave.media.settings.Packs;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The FFmpeg pack as the pack catalogue finds it, through its service entry. */
class FfmpegPackTest {

    @Test
    void theCatalogueListsThePackWithItsLicenceAndDownloads() {
        List<Pack> all = Packs.all();
        assertEquals(List.of(Packs.OPENH264, FfmpegPack.ID), all.stream().map(Pack::id).toList());
        Pack p = all.get(1);
        assertEquals(Set.of(Codec.AVC, Codec.HEVC, Codec.AAC), p.adds());
        assertTrue(p.licenceText().contains("GNU LESSER GENERAL PUBLIC LICENSE"));
        for (String platform : List.of("linux-x86_64", "linux-aarch64")) {
            List<PackFile> files = p.filesFor(platform);
            assertEquals(1, files.size(), platform);
            assertEquals(Compression.ZIP, files.get(0).compression());
            assertTrue(files.get(0).members().stream().anyMatch(m -> m.entry().contains("libavcodec")), platform);
        }
    }
}
