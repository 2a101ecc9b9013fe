/*
 * Answers whether an Nvidia card can encode AV1 and whether an NVENC driver is present. The AV1
 * question runs nvidia-smi once, parses the compute capability it prints through
 * av1Encoder(String), and caches the answer in a static field behind a synchronized method. The
 * driver question reads a DLL's presence on Windows and the kernel module banner elsewhere, with
 * driverMajor pulling the branch number out of the banner. Every failure path ends in "no" rather
 * than an exception.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * What an Nvidia card and driver can encode: whether the card has an AV1 encoder, judged by the
 * compute capability {@code nvidia-smi} reports, and whether an NVENC driver is installed.
 *
 * <p>The AV1 answer is cached for the life of the process.
 */
final class NvidiaCaps {

    private static final int AV1_MAJOR = 8;
    private static final int AV1_MINOR = 9;
    private static final int ASK_SECONDS = 5;

    /**
     * Null until the first call; it then holds the answer for good, including a "no" caused by a
     * timeout.
     */
    private static Boolean av1;

    private NvidiaCaps() {
    }

    /**
     * Whether a card has an AV1 encoder, asked once per process.
     *
     * <p>A machine without {@code nvidia-smi}, with no card, or answering too slowly all answer no.
     */
    static synchronized boolean av1Encoder() {
        // Synchronized, so concurrent first callers run nvidia-smi only once.
        if (av1 == null) {
            av1 = av1Encoder(ask());
        }
        return av1;
    }

    /**
     * Whether any line reports a compute capability of {@code 8.9} or later. Lines that are not
     * two numbers admit nothing.
     */
    static boolean av1Encoder(String capabilities) {
        // "8.9" and "9.0" pass, "8.6" fails. An empty answer from ask() has no qualifying line, so
        // it gives false.
        for (String line : capabilities.split("\\R")) {
            int dot = line.indexOf('.');
            // Skips lines with no dot, or with the dot first, which would leave no major part.
            if (dot < 1) {
                continue;
            }
            try {
                int major = Integer.parseInt(line.substring(0, dot).trim());
                int minor = Integer.parseInt(line.substring(dot + 1).trim());
                if (major > AV1_MAJOR || major == AV1_MAJOR && minor >= AV1_MINOR) {
                    return true;
                }
            } catch (NumberFormatException ignore) {
                // A row that is not two numbers decides nothing.
            }
        }
        return false;
    }

    private static String ask() {
        Process process = null;
        try {
            process = new ProcessBuilder("nvidia-smi",
                    "--query-gpu=compute_cap", "--format=csv,noheader")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // A process still running after ASK_SECONDS counts as no answer; the finally block
            // then kills it.
            if (!process.waitFor(ASK_SECONDS, TimeUnit.SECONDS)) {
                return "";
            }
            return process.exitValue() == 0
                    ? new String(process.getInputStream().readAllBytes())
                    : "";
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so a caller that checks it still sees the interrupt.
            Thread.currentThread().interrupt();
            return "";
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Whether an NVENC driver is installed: on Windows the NVENC library in System32, elsewhere a
     * kernel module of branch 610 or later.
     */
    static boolean encodeDriver() {
        // On Windows only the library's presence is checked, with no version test.
        if (System.getProperty("os.name", "").startsWith("Windows")) {
            String root = System.getenv("SystemRoot");
            return root != null && Files.exists(Path.of(root, "System32", "nvEncodeAPI64.dll"));
        }
        try {
            // A missing or unreadable file, as on a machine without the driver, gives false.
            return driverMajor(Files.readString(Path.of("/proc/driver/nvidia/version"))) >= 610;
        } catch (IOException ignore) {
            return false;
        }
    }

    /**
     * The driver branch from {@code /proc/driver/nvidia/version}: the first number after
     * {@code Module}, on the same line, that follows a space and is followed by a {@code .};
     * {@code -1} when there is none.
     */
    static int driverMajor(String banner) {
        int at = banner.indexOf("Module");
        if (at < 0) {
            return -1;
        }
        int end = banner.indexOf('\n', at);
        if (end < 0) {
            end = banner.length();
        }
        // The scan starts just past "Module", six characters. In "Module 5a 12.3", "5" is followed
        // by "a" and skipped, and "12" is followed by "." and returned.
        for (int i = at + 6; i < end; i++) {
            if (Character.isDigit(banner.charAt(i)) && banner.charAt(i - 1) == ' ') {
                int v = 0;
                for (; i < end && Character.isDigit(banner.charAt(i)); i++) {
                    v = v * 10 + (banner.charAt(i) - '0');
                }
                if (i < end && banner.charAt(i) == '.') {
                    return v;
                }
            }
        }
        return -1;
    }
}
