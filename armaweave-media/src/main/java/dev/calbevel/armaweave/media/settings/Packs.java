/*
 * Builds the list of packs a user may be offered: one built-in OpenH264 pack described entirely in
 * code, followed by whatever each PackSource found through ServiceLoader supplies. The built-in
 * pack pairs each platform key with the compressed file to fetch, its two digests and its size. It
 * also loads its licence text from a classpath resource each time the pack is built.
 */
package dev.calbevel.armaweave.media.settings;

import dev.calbevel.armaweave.media.Codec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

/**
 * The packs that may be offered: the built-in OpenH264 pack from Cisco, plus any from {@link PackSource} services.
 */
public final class Packs {

    private Packs() {}

    /**
     * All packs.
     *
     * @return the built-in packs and the {@link PackSource}-provided packs
     */
    public static List<Pack> all() {
        // The built-in pack always comes first and source packs follow in ServiceLoader order,
        // with no removal of duplicate ids; a fresh loader and a fresh mutable list are made on
        // every call.
        final var out = new ArrayList<>(List.of(openh264()));

        for (final var source : ServiceLoader.load(PackSource.class)) {
            out.addAll(source.packs());
        }

        return out;
    }

    /** The OpenH264 pack id. */
    public static final String OPENH264 = "openh264";

    private static final String BASE = "https://ciscobinary.openh264.org/";

    private static final String LICENCE = "/armaweave/media/licenses/openh264-binary-license.txt";

    /** The OpenH264 pack, with one file per platform. */
    public static Pack openh264() {
        // Map.of gives an immutable map and rejects duplicate keys; a platform not listed here
        // simply has no entry.
        final var files =
            Map.of(
                "linux-x86_64",
                List.of(
                    file(
                        "libopenh264-2.7.0-linux64.8.so.bz2",
                        "44ad0dd2c5af2bac84d26f89f2eb4e268708b8739323d15d33837f7221ce4980",
                        628667L,
                        "1522f873a482923c5ec018a4415e1866898197528828c50f90fd300c94620df3")),
                "linux-aarch64",
                List.of(
                    file(
                        "libopenh264-2.7.0-linux-arm64.8.so.bz2",
                        "74c7a1d02003d80daf2b4bc7bbb02f73e5548debd4c158b495e1f83d80ebd136",
                        629040L,
                        "9ac664b0154fd0868491c2a904397b8a05779874c0603b8b1f16ad15de1ffd82")));

        // The declared byte count equals 629040, the larger of the two compressed sizes listed
        // above. A missing licence resource makes this method throw, and so all() throws too.
        return Pack.builder()
            .id(OPENH264)
            .title("OpenH264 from Cisco")
            .providedBy("Cisco Systems, Inc.")
            .adds(Set.of(Codec.AVC))
            .bytes(629040L)
            .licenceName("Cisco OpenH264 Binary License")
            .licenceText(resource(LICENCE))
            .termsUrl("http://www.openh264.org/BINARY_LICENSE.txt")
            .attribution("OpenH264 Video Codec provided by Cisco Systems, Inc.")
            .version("2.7.0")
            .termsVersion(1)
            .files(files)
            .providers(List.of())
            .notice("")
            .releaseUrl("https://github.com/cisco/openh264/releases/tag/v2.7.0")
            .build();
    }

    private static PackFile file(
        String name,
        String sha256,
        long bytes,
        String unpackedSha256) {
        // Every platform unpacks to the same name, libopenh264.so.8. The URL is BASE with the file
        // name appended, so BASE must keep its trailing slash.
        return PackFile.builder()
            .url(URI.create(BASE + name))
            .sha256(sha256)
            .bytes(bytes)
            .unpackTo("libopenh264.so.8")
            .compression(Compression.BZIP2)
            .unpackedSha256(unpackedSha256)
            .build();
    }

    private static String resource(String path) {
        // try-with-resources closes the stream even when reading fails; getResourceAsStream
        // returns null rather than throwing when the path is absent, hence the explicit check.
        try (var in = Packs.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
