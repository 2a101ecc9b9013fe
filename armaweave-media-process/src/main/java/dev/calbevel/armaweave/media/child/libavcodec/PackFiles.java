/*
 * Picks and orders the FFmpeg shared libraries to load, either from codec-pack entries or from a
 * folder. "of" keeps only entries shaped "ffmpeg-pack|<sha256>|<path>" whose file hashes to the
 * given hex, then sort sorts them by file name into support libraries, the avutil, swresample and
 * avcodec slots in load order, and an optional avformat. inFolder instead picks the highest major
 * version of each library in one folder. Both fill "key" with the codec library paths joined by
 * "|".
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

// The FFmpeg libraries to load, from the codec pack or from a folder: support libraries, the
// codec libraries in load order, and avformat apart.
record PackFiles(String[] support, String[] libraries, String format, String key) {

    static final String PACK = "ffmpeg-pack";

    // The codec libraries in load order.
    private static final String[] ORDER = {"avutil", "swresample", "avcodec"};
    private static final String FORMAT = "avformat";

    /**
     * Negative codes returned by kind(); zero and above index ORDER.
     */
    private static final int SUPPORT = -1;
    private static final int UNUSED = -2;
    private static final int FORMAT_KIND = -3;

    static PackFiles of(String[] files) throws IOException {
        List<String> kept = new ArrayList<>();
        if (files != null) {
            for (String entry : files) {
                // Entries without the pack prefix are ignored, and a null array counts as none.
                if (entry.startsWith(PACK + '|')) {
                    int split = entry.indexOf('|', PACK.length() + 1);
                    if (split < 0) {
                        throw new IOException("bad pack entry");
                    }
                    Path path = Path.of(entry.substring(split + 1));
                    // The hex comparison ignores case; reading the file can itself throw if the
                    // path is missing.
                    if (!entry.substring(PACK.length() + 1, split).equalsIgnoreCase(sha256(Files.readAllBytes(path)))) {
                        throw new IOException(path + " does not match its pinned SHA-256");
                    }
                    kept.add(path.toAbsolutePath().toString());
                }
            }
        }
        if (kept.isEmpty()) {
            // No verified pack file at all is an error, not an empty result.
            throw new IOException("the codec pack is not installed or is off");
        }
        return sort(kept);
    }

    static PackFiles sort(List<String> kept) throws IOException {
        List<String> support = new ArrayList<>();
        String[] wanted = new String[ORDER.length];
        String format = null;
        for (String path : kept) {
            String name = Path.of(path).getFileName().toString();
            int at = kind(name);
            if (at >= 0) {
                // Two files matching the same slot leave the later one in place.
                wanted[at] = path;
            } else if (at == FORMAT_KIND) {
                format = path;
            } else if (at == SUPPORT) {
                support.add(path);
            }
        }
        // All three codec libraries must be present; avformat and support libraries are optional,
        // so format may be null.
        for (int i = 0; i < ORDER.length; i++) {
            if (wanted[i] == null) {
                throw new IOException("the codec pack has no " + ORDER[i]);
            }
        }
        // Support libraries load in name order.
        support.sort(null);
        return new PackFiles(support.toArray(new String[0]), wanted, format,
                String.join("|", wanted));
    }

    // The newest avutil, swresample, avcodec and avformat in a folder; avutil and avcodec are
    // required.
    static PackFiles inFolder(Path folder) throws IOException {
        String[] names = {ORDER[0], ORDER[1], ORDER[2], FORMAT};
        String[] found = new String[names.length];
        // The highest major wins; on a tie, the first entry the directory listing yields stays.
        int[] best = {-1, -1, -1, -1};
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
            for (Path entry : entries) {
                String name = entry.getFileName().toString();
                for (int i = 0; i < names.length; i++) {
                    int major = majorOf(name, names[i]);
                    if (major > best[i]) {
                        best[i] = major;
                        found[i] = entry.toAbsolutePath().toString();
                    }
                }
            }
        }
        // Only avutil and avcodec are required. Without swresample the library list has two
        // entries, and without avformat format is null.
        if (found[0] == null || found[2] == null) {
            throw new IOException(folder + " has no " + (found[0] == null ? "libavutil" : "libavcodec"));
        }
        String[] libraries = found[1] == null
                ? new String[]{found[0], found[2]}
                : new String[]{found[0], found[1], found[2]};
        return new PackFiles(new String[0], libraries, found[3], String.join("|", libraries));
    }

    // The major version digits after the base name, in whichever of the three layouts the
    // platform uses; -1 rejects anything else, so a library merely sharing the name is never
    // loaded.
    static int majorOf(String name, String base) {
        int start;
        int end;
        if (name.startsWith("lib" + base + ".so.")) {
            // Examples: "libavutil.so.58" starts after "lib" plus ".so.", seven characters;
            // "libavutil.58.dylib" and "avutil-58.dll" both yield 58.
            start = base.length() + 7;
            end = name.length();
        } else if (name.startsWith("lib" + base + ".") && name.endsWith(".dylib")) {
            start = base.length() + 4;
            end = name.length() - 6;
        } else if (name.startsWith(base + '-') && name.endsWith(".dll")) {
            start = base.length() + 1;
            end = name.length() - 4;
        } else {
            return -1;
        }
        // Between one and four characters must remain; "libavutil.dylib" leaves none and gives -1.
        if (end <= start || end - start > 4) {
            return -1;
        }
        String digits = name.substring(start, end);
        for (int i = 0; i < digits.length(); i++) {
            // Any non-digit rejects the name, so "libavutil.so.58.2" gives -1 and only the bare
            // major-version name is picked.
            if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                return -1;
            }
        }
        return Integer.parseInt(digits);
    }

    private static int kind(String name) {
        // The exclusions are tested first, so these libraries are dropped even when their names
        // contain a wanted one.
        if (name.contains("jni") || name.contains("avfilter") || name.contains("avdevice")
                || name.contains("swscale")) {
            return UNUSED;
        }
        // avformat is checked before ORDER, so it never lands in a codec slot.
        if (name.contains(FORMAT)) {
            return FORMAT_KIND;
        }
        for (int i = 0; i < ORDER.length; i++) {
            if (name.contains(ORDER[i])) {
                return i;
            }
        }
        return SUPPORT;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this branch is not
            // expected to run.
            throw new IllegalStateException("every Java runtime has SHA-256", e);
        }
    }
}
