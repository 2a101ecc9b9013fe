/*
 * Turns os.name and os.arch into a key in the form of the NativePins platform column, finds a
 * library's pin row, and derives a hash-qualified file name for extraction. pin calls key on every
 * lookup, so the result follows the current system properties.
 */
package dev.calbevel.armaweave.media.wire;

import java.util.Locale;

/**
 * The running host, as used for picking the matching native library and its pin.
 *
 * <p>The keys match NativePins.
 */
public final class Platform {
    private Platform() {
    }

    /** The {@code platform} key of this host, or null on an unsupported one. */
    public static String key() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // An unrecognised OS or architecture gives a null key. pin then matches no row, because
        // equals(null) is false, and returns null.
        String o = os.startsWith("windows") ? "windows"
            : os.startsWith("mac") ? "macos"
            : os.startsWith("linux") ? "linux"
            : null;
        String a = arch.equals("amd64") || arch.equals("x86_64") ? "x86_64"
            : arch.equals("aarch64") || arch.equals("arm64") ? "aarch64"
            : null;
        return o != null && a != null ? o + "-" + a : null;
    }

    /** The pin for {@code name} on this host, or {@code null} if it ships none. */
    public static String[] pin(String name) {
        String key = key();
        for (String[] row : NativePins.LIBRARIES) {
            if (row[0].equals(key) && row[1].equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** An extracted file name made unique by the pinned payload's first 16 hash characters. */
    public static String extractedName(String[] pin) {
        String file = pin[2];
        int dot = file.lastIndexOf('.');
        // lastIndexOf splits at the final dot, so only the last extension is moved. For example,
        // "libx.so" with a hash starting "0123456789abcdef" becomes "libx-0123456789abcdef.so".
        return file.substring(0, dot) + "-" + pin[3].substring(0, 16) + file.substring(dot);
    }
}
