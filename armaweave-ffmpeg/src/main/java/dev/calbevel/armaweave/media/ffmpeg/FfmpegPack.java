/*
 * Describes one downloadable codec pack that adds AVC, HEVC and AAC by fetching a prebuilt FFmpeg
 * jar for the current platform and keeping only selected native libraries from it. pack() builds a
 * map from platform key to a single ZIP download. Each download carries its digest, its byte count
 * and a list of the members to extract, each with its own digest and size. It then wraps that map
 * in a Pack together with the licence text, which is read from the classpath by resource(), and
 * the NOTICE text. packs() is the PackSource entry point, and it returns that one pack.
 */
package dev.calbevel.armaweave.media.ffmpeg;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.settings.Compression;
import dev.calbevel.armaweave.media.settings.Pack;
import dev.calbevel.armaweave.media.settings.PackFile;
import dev.calbevel.armaweave.media.settings.PackSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The FFmpeg codec pack source: pulls the JavaCPP Presets {@code ffmpeg-8.1.2-1.5.14-<platform>.jar} files
 * from Maven Central to add AVC, HEVC and AAC. Only the listed libraries are taken from each jar.
 */
public final class FfmpegPack implements PackSource {
    /**
     * The pack id.
     */
    public static final String ID = "ffmpeg-pack";

    /**
     * The version folder for every jar below. The jar names, the Pack version string and NOTICE
     * all repeat the same versions, so a change here has to be made in all of them together.
     */
    private static final String BASE = "https://repo1.maven.org/maven2/org/bytedeco/ffmpeg/8.1.2-1.5.14/";
    /**
     * The leading slash makes getResourceAsStream resolve this from the classpath root rather than
     * relative to this class's package.
     */
    private static final String LICENCE = "/armaweave/media/licenses/lgpl-3.0.txt";
    /**
     * A text block, so the common indentation is stripped and the text ends with a newline,
     * because the closing quotes sit on their own line. It names the libraries kept and the
     * versions in BASE, so it has to be edited whenever the member lists or BASE change.
     */
    private static final String NOTICE = """
            This folder holds parts of FFmpeg 8.1.2, built by the JavaCPP Presets project (version 1.5.14) and downloaded from Maven Central
            (https://repo1.maven.org/maven2/org/bytedeco/ffmpeg/8.1.2-1.5.14/).

            FFmpeg is licensed under the GNU Lesser General Public License, version 3 or later (this build is configured without any GPL
            parts); the licence text is in LICENSE.txt beside this file. FFmpeg is a trademark of Fabrice Bellard, originator of the FFmpeg project.

            Kept from the download: libavcodec, libavformat, libavutil and libswresample, with the libraries they need. They are unchanged, so you may
            replace them with a build of your own from the same source.

            Source code: https://ffmpeg.org/releases/ffmpeg-8.1.2.tar.xz
            How this build was made: https://github.com/bytedeco/javacpp-presets/blob/1.5.14/ffmpeg/cppbuild.sh

            The build also contains, compiled in: OpenH264 2.6.0 (BSD 2-clause, built from source here; this is not Cisco's binary and
            Cisco's binary licence does not cover it), libvpx 1.16.0, libaom, SVT-AV1 4.2.0, Opus and LAME, each under its own licence
            (libva and libdrm, MIT, are separate files).
            """;

    /**
     * Calls pack() on every invocation, so each call builds a new Pack and reads the licence
     * resource again. The returned list is immutable and always holds exactly one element.
     */
    @Override
    public List<Pack> packs() {
        return List.of(pack());
    }

    /**
     * @return the FFmpeg pack.
     */
    public static Pack pack() {
        // Keyed by this code's own platform names, such as linux-aarch64 and macos-x86_64, while
        // the jar names use the upstream classifiers linux-arm64 and macosx-*. Renaming one side
        // does not rename the other.
        Map<String, List<PackFile>> files = new HashMap<>();
        // Each platform has one ZIP download, checked against its digest and byte count. From that
        // download only the listed members are taken, and each member gives the same path twice
        // along with its own digest and size. On this platform the seven members add up to
        // 54,560,040 bytes, from a 26,915,834-byte jar. Besides the four FFmpeg libraries, libdrm,
        // libva and libva-drm are kept here.
        files.put("linux-x86_64", List.of(
                PackFile.builder()
                        .url(URI.create(BASE + "ffmpeg-8.1.2-1.5.14-linux-x86_64.jar"))
                        .sha256("6d0f000c4ddede3b669aa7c5c585e9b71f69b7f621fed7ab28ec01045dc336d0")
                        .bytes(26_915_834L)
                        .unpackTo("")
                        .compression(Compression.ZIP)
                        .unpackedSha256("")
                        .members(List.of(
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-x86_64/libdrm.so.2", "org/bytedeco/ffmpeg/linux-x86_64/libdrm.so.2", "bab1e283c0fdd19eae10db2522fdc5806f0efee3c175e5e8bb1bc1b478c7e2b1", 84_592L),
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-x86_64/libva.so.2", "org/bytedeco/ffmpeg/linux-x86_64/libva.so.2", "7ee0c548a2ce345a74b482aef98a3ddcb825504db7f1cda75020f9f999fef1c1", 195_088L),
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-x86_64/libva-drm.so.2", "org/bytedeco/ffmpeg/linux-x86_64/libva-drm.so.2", "9cf5b3c1a3f86222272ed27f68c7bfcb8d1850d8b2cc9a4037d8298583420b99", 14_656L),
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-x86_64/libavutil.so.60", "org/bytedeco/ffmpeg/linux-x86_64/libavutil.so.60", "7093d87c069e4c6f1e093e88c4bdbb4c045234eb74d9aa9ffa50a647a332a7ff", 6_847_032L),
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-x86_64/libswresample.so.6", "org/bytedeco/ffmpeg/linux-x86_64/libswresample.so.6", "62bc4b3d776a1b4d624fe9872e1329d50191ffb36458f548ed5cab9004581e8d", 121_296L),
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-x86_64/libavcodec.so.62", "org/bytedeco/ffmpeg/linux-x86_64/libavcodec.so.62", "51441741baa4ba26a5c656c90097e0ffe5eeb45918e9b10070803e51d75b3b8f", 35_138_984L),
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-x86_64/libavformat.so.62", "org/bytedeco/ffmpeg/linux-x86_64/libavformat.so.62", "8b552930f02abecbaca134a06173ce955bc121cf66129dc2fcacc339c233bdcd", 12_158_392L)
                        )).build()));
        // The ARM Linux jar keeps only the four FFmpeg libraries, with no extra dependencies
        // listed.
        files.put("linux-aarch64", List.of(
                PackFile.builder()
                        .url(URI.create(BASE + "ffmpeg-8.1.2-1.5.14-linux-arm64.jar"))
                        .sha256("c8729978c862b0e2e5643ade1b41266c5ba8c34b791f41104e5794ad3cefd0bf")
                        .bytes(26_304_735L)
                        .unpackTo("")
                        .compression(Compression.ZIP)
                        .unpackedSha256("")
                        .members(List.of(
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-arm64/libavutil.so.60", "org/bytedeco/ffmpeg/linux-arm64/libavutil.so.60", "c9ea07f831a69777aa75e33d2ce404c93e48a85bb002fa4b8c0936a9ea241872", 6_870_416L),
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-arm64/libswresample.so.6", "org/bytedeco/ffmpeg/linux-arm64/libswresample.so.6", "1421e4d9209ccc5565f00142e91410ccfe59e596d74076a839d67c28ed76c109", 92_464L),
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-arm64/libavcodec.so.62", "org/bytedeco/ffmpeg/linux-arm64/libavcodec.so.62", "11286e08c7d434a2cdbde2215da4478b61a55baddeb698edc421cbe0700cabab", 27_953_672L),
        PackFile.Member.of("org/bytedeco/ffmpeg/linux-arm64/libavformat.so.62", "org/bytedeco/ffmpeg/linux-arm64/libavformat.so.62", "286c2874a68edbe809669ca004caad6ffa4752926ac4611b607efa1b9d802eb4", 12_705_792L)
                        )).build()));
        // Both macOS entries keep libatomic alongside the four FFmpeg libraries, and their member
        // paths use the macosx-* folder names from the jar.
        files.put("macos-x86_64", List.of(
                PackFile.builder()
                        .url(URI.create(BASE + "ffmpeg-8.1.2-1.5.14-macosx-x86_64.jar"))
                        .sha256("b5a8f5124fb2d04412bd01eb5ca469d153d1c396fd0c67a33d3f9a1501c94c0c")
                        .bytes(23_977_215L)
                        .unpackTo("")
                        .compression(Compression.ZIP)
                        .unpackedSha256("")
                        .members(List.of(
        PackFile.Member.of("org/bytedeco/ffmpeg/macosx-x86_64/libatomic.1.dylib", "org/bytedeco/ffmpeg/macosx-x86_64/libatomic.1.dylib", "be6293645163efc2854d63b133431863692a031e9309021f731ce4795b86b3b7", 78_192L),
        PackFile.Member.of("org/bytedeco/ffmpeg/macosx-x86_64/libavutil.60.dylib", "org/bytedeco/ffmpeg/macosx-x86_64/libavutil.60.dylib", "8a04615f853480c0042460530a389ba296a749052635570a9111cba122fd794c", 954_560L),
        PackFile.Member.of("org/bytedeco/ffmpeg/macosx-x86_64/libswresample.6.dylib", "org/bytedeco/ffmpeg/macosx-x86_64/libswresample.6.dylib", "854bbe77a69e3ab34d96f31a0ebb690cc21b7fcbcb515400e4b160bce2b916a2", 131_840L),
        PackFile.Member.of("org/bytedeco/ffmpeg/macosx-x86_64/libavcodec.62.dylib", "org/bytedeco/ffmpeg/macosx-x86_64/libavcodec.62.dylib", "2c8e2548ebd3abfdd6cb70dd51a16b1a7599c1840bce999354ae810ad2bd0f51", 37_088_392L),
        PackFile.Member.of("org/bytedeco/ffmpeg/macosx-x86_64/libavformat.62.dylib", "org/bytedeco/ffmpeg/macosx-x86_64/libavformat.62.dylib", "d947f52fc38b0bea5d6ba09d2d11e4863762e4dfdcd0b9cd7be7d2f1f0273404", 9_365_424L)
                        )).build()));
        // This is the smallest download of the five at 20,582,183 bytes. Its members still add up
        // to more than the jar itself: 1,240,992 bytes outside libavcodec and libavformat, plus
        // 36,011,376 bytes for those two.
        files.put("macos-aarch64", List.of(
                PackFile.builder()
                        .url(URI.create(BASE + "ffmpeg-8.1.2-1.5.14-macosx-arm64.jar"))
                        .sha256("af57468c0bb7b2e9c8c93547e6d599e2b4faa4117118555be92675850972420c")
                        .bytes(20_582_183L)
                        .unpackTo("")
                        .compression(Compression.ZIP)
                        .unpackedSha256("")
                        .members(List.of(
        PackFile.Member.of("org/bytedeco/ffmpeg/macosx-arm64/libatomic.1.dylib", "org/bytedeco/ffmpeg/macosx-arm64/libatomic.1.dylib", "81072db5df948dc00ba7cb8ee965c9d11341463a3f73b66bf6fa8c121f2e1d05", 115_360L),
        PackFile.Member.of("org/bytedeco/ffmpeg/macosx-arm64/libavutil.60.dylib", "org/bytedeco/ffmpeg/macosx-arm64/libavutil.60.dylib", "dd1d1be31444f7d7c0efc961c40ab1578fb7da70ba4950ba9e14154a2bcdc2a2", 842_104L),
        PackFile.Member.of("org/bytedeco/ffmpeg/macosx-arm64/libswresample.6.dylib", "org/bytedeco/ffmpeg/macosx-arm64/libswresample.6.dylib", "c8926fefa7c3dcd6829c438bd14b40661bb6ea2f18915bb507ef93742a0d5111", 103_528L),
        PackFile.Member.of("org/bytedeco/ffmpeg/macosx-arm64/libavcodec.62.dylib", "org/bytedeco/ffmpeg/macosx-arm64/libavcodec.62.dylib", "bdd9bb55bbad2ce3ba9053fa4d26deb9eb72fac8db513cff2420af402de4ad41", 25_240_408L),
        PackFile.Member.of("org/bytedeco/ffmpeg/macosx-arm64/libavformat.62.dylib", "org/bytedeco/ffmpeg/macosx-arm64/libavformat.62.dylib", "ced960340e87839a8801f8fea789a35b292d31aa05ca16df1e5b988003a8aed6", 10_770_968L)
                        )).build()));
        // Windows keeps libwinpthread-1.dll as an extra dependency. The five members add up to
        // 60,013,465 bytes, about twice the 30,441,678-byte jar.
        files.put("windows-x86_64", List.of(
                PackFile.builder()
                        .url(URI.create(BASE + "ffmpeg-8.1.2-1.5.14-windows-x86_64.jar"))
                        .sha256("67ebc3e6940add83b1b8a9dfd337a5c67556f2b72cb3225efe91a26874445c8e")
                        .bytes(30_441_678L)
                        .unpackTo("")
                        .compression(Compression.ZIP)
                        .unpackedSha256("")
                        .members(List.of(
        PackFile.Member.of("org/bytedeco/ffmpeg/windows-x86_64/avutil-60.dll", "org/bytedeco/ffmpeg/windows-x86_64/avutil-60.dll", "4b38c5ab316f56dc07f9fa4bccc2d206324a0d45397c104f5a3bda63aa421037", 6_450_176L),
        PackFile.Member.of("org/bytedeco/ffmpeg/windows-x86_64/swresample-6.dll", "org/bytedeco/ffmpeg/windows-x86_64/swresample-6.dll", "88df7689abadc0d9902dd9e8b2805757fba44b21ad934a0a82491ef4bb419117", 142_336L),
        PackFile.Member.of("org/bytedeco/ffmpeg/windows-x86_64/avcodec-62.dll", "org/bytedeco/ffmpeg/windows-x86_64/avcodec-62.dll", "ea6809542a2e083efa2197a46db067f57b5f38f1e738ec81eb34651221704583", 41_154_560L),
        PackFile.Member.of("org/bytedeco/ffmpeg/windows-x86_64/avformat-62.dll", "org/bytedeco/ffmpeg/windows-x86_64/avformat-62.dll", "ca4ff1546eb727955eda688608fe035d6560a40ce2d62c64e972e961eb71549c", 12_201_984L),
        PackFile.Member.of("org/bytedeco/ffmpeg/windows-x86_64/libwinpthread-1.dll", "org/bytedeco/ffmpeg/windows-x86_64/libwinpthread-1.dll", "d662e103f9ef08e4d1a959a81b483802cec098400d12ca3dcf0194c3e3014952", 64_409L)
                        )).build()));

        // licenceText calls resource() here, so a missing licence file makes pack() itself throw
        // rather than failing later. Set.of rejects duplicate elements, so the codecs in adds must
        // stay distinct.
        return Pack.builder()
                .id(ID)
                .title("FFmpeg codec pack")
                .providedBy("the FFmpeg project, built by the JavaCPP Presets project")
                .adds(Set.of(Codec.AVC, Codec.HEVC, Codec.AAC))
                .bytes(31_151_721L)
                .licenceName("GNU Lesser General Public License, version 3")
                .licenceText(resource(LICENCE))
                .termsUrl("https://www.gnu.org/licenses/lgpl-3.0.html")
                .attribution("FFmpeg, licensed under the LGPL version 3; source and build notes are in NOTICE.txt beside the files")
                .version("8.1.2-1.5.14-2")
                .termsVersion(1)
                .files(files)
                .providers(List.of(ID, "ffmpeg-pack-card"))
                .notice(NOTICE)
                .releaseUrl("https://github.com/bytedeco/javacpp-presets/releases/tag/1.5.14")
                .build();
    }

    /**
     * Reads a whole classpath resource as UTF-8 text. A missing resource becomes an
     * IllegalStateException that names the path, and a read failure is rethrown as
     * UncheckedIOException, so pack() does not have to declare IOException.
     */
    private static String resource(String path) {
        // try-with-resources accepts a null resource and simply skips close(). That is why the
        // null check can sit inside the block.
        try (InputStream in = FfmpegPack.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + path);
            }
            // Reads the entire stream into memory, which suits a licence text but not large
            // resources.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
    }
}
