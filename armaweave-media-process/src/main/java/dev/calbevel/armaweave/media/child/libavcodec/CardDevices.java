/*
 * Detects, once per process, whether the Quick Sync and AMF runtimes are usable on this machine.
 * On Linux a runtime counts only when a DRM card of the matching vendor is present and one of its
 * libraries is in the loader cache or in an LD_LIBRARY_PATH directory. On Windows Quick Sync is
 * judged by an Intel driver package in the driver store and AMF by its DLL in System32, and other
 * systems get neither. Every filesystem error reads as absent, so detection never throws.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Which card encoding runtimes (Quick Sync, AMF) this machine has. */
final class CardDevices {
    /**
     * Vendor ids are kept in the lowercase hexadecimal form that vendorOf produces from sysfs.
     */
    static final String INTEL = "0x8086";
    static final String AMD = "0x1002";
    /** The Quick Sync runtime libraries looked for on Linux. */
    static final String[] QSV_LINUX = { "libmfxhw64.so.1", "libmfx-gen.so.1.2" };
    static final String AMF_LINUX = "libamfrt64.so.1";
    static final String AMF_WINDOWS = "amfrt64.dll";
    /** Prefix of Intel graphics driver packages in the driver store. */
    static final String INTEL_DRIVER_PACKAGE = "iigd";

    /**
     * Cached answer, computed on the first read() call under the class lock and reused afterwards.
     */
    private static CardDevices read;

    private final boolean qsv;
    private final boolean amf;

    CardDevices(boolean qsv, boolean amf) {
        this.qsv = qsv;
        this.amf = amf;
    }

    static synchronized CardDevices read() {
        if (read == null)
            read = ask(System.getProperty("os.name", ""));
        return read;
    }

    boolean qsv() {
        return qsv;
    }

    boolean amf() {
        return amf;
    }

    private static CardDevices ask(String os) {
        if (os.startsWith("Linux")) {
            List<String> vendors = linuxVendors();
            String cache = loaderCache();
            // Each runtime needs both its vendor's card and one of its libraries; a library
            // without the card counts as absent.
            boolean qsv = vendors.contains(INTEL) && linuxHas(cache, QSV_LINUX);
            boolean amf = vendors.contains(AMD) && linuxHas(cache, AMF_LINUX);
            return new CardDevices(qsv, amf);
        }
        if (os.startsWith("Windows")) {
            String root = System.getenv("SystemRoot");
            // Without SystemRoot no system paths can be built, so nothing is reported.
            if (root == null)
                return new CardDevices(false, false);
            Path sys = Path.of(root, "System32");
            return new CardDevices(
                    intelDriver(list(sys.resolve("DriverStore").resolve("FileRepository"))),
                    Files.exists(sys.resolve(AMF_WINDOWS)));
        }
        return new CardDevices(false, false);
    }

    private static List<String> linuxVendors() {
        List<String> out = new ArrayList<>();
        // Reads device/vendor under each card* entry; an unreadable vendor file skips that entry,
        // and a missing directory yields an empty list, which finds no vendor.
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(Path.of("/sys/class/drm"), "card*")) {
            for (Path card : dir) {
                Path vendor = card.resolve("device").resolve("vendor");
                if (Files.isReadable(vendor))
                    out.add(vendorOf(Files.readString(vendor)));
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /** The vendor id as the kernel writes it and {@link #INTEL}/{@link #AMD} are written. */
    static String vendorOf(String sysfs) {
        // A value of 0x8086 followed by a newline becomes 0x8086, and uppercase hex digits are
        // lowered.
        return sysfs.trim().toLowerCase(Locale.ROOT);
    }

    /** Text because a ld.so.cache is mostly binary around the strings it holds. */
    private static String loaderCache() {
        try {
            // ISO-8859-1 maps every byte to exactly one char, so binary bytes never fail decoding
            // and the stored names stay intact for contains.
            return new String(Files.readAllBytes(Path.of("/etc/ld.so.cache")), StandardCharsets.ISO_8859_1);
        } catch (IOException absent) {
            // With no cache file only LD_LIBRARY_PATH is searched.
            return "";
        }
    }

    private static boolean linuxHas(String cache, String... sonames) {
        if (inCache(cache, sonames))
            return true;
        // libraries reachable through LD_LIBRARY_PATH need not be in the loader cache
        String dirs = System.getenv("LD_LIBRARY_PATH");
        if (dirs == null)
            return false;
        // Empty entries, as from a leading or doubled colon, are skipped instead of resolving
        // against the current directory.
        for (String dir : dirs.split(":"))
            for (String soname : sonames)
                if (!dir.isEmpty() && Files.exists(Path.of(dir, soname)))
                    return true;
        return false;
    }

    /** Whether the loader cache names any of them, each followed by the \0 it is stored with. */
    static boolean inCache(String cache, String... sonames) {
        for (String soname : sonames)
            if (cache.contains(soname + '\0'))
                return true;
        return false;
    }

    /** Whether any driver package is an intel graphics driver, whatever its version. */
    static boolean intelDriver(List<String> packages) {
        for (String p : packages)
            if (p.toLowerCase(Locale.ROOT).startsWith(INTEL_DRIVER_PACKAGE))
                return true;
        return false;
    }

    private static List<String> list(Path dir) {
        List<String> out = new ArrayList<>();
        // A missing or unreadable directory gives an empty list, which intelDriver reads as no
        // Intel driver.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path p : stream)
                out.add(p.getFileName().toString());
        } catch (IOException ignored) {
        }
        return out;
    }
}
