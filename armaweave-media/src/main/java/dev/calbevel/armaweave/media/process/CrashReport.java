/*
 * Looks up a crashed worker's fatal error log by pid and returns the library named on the line
 * after the problematic-frame header, telling the caller which library the crash happened in.
 */
package dev.calbevel.armaweave.media.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the fatal error log a crashed worker JVM leaves, {@code hs_err_<pid>.log}.
 */
final class CrashReport {

    private CrashReport() {
    }

    /**
     * Names the library of the problematic frame in the worker's error log under {@code logs}, or null if there is no
     * readable log or frame.
     */
    static String library(Path logs, long pid) {
        Path f = logs.resolve("hs_err_" + pid + ".log");
        if (!Files.isRegularFile(f)) {
            return null;
        }

        // ISO-8859-1 maps every byte to a character, so reading cannot fail on bytes that are not
        // valid text. Only the first header counts, and a header on the last line yields null.
        try (BufferedReader r = Files.newBufferedReader(f, StandardCharsets.ISO_8859_1)) {
            boolean next = false;
            String line;
            while ((line = r.readLine()) != null) {
                if (next) {
                    return frameLibrary(line);
                }
                // The frame is on the line after this header.
                next = line.startsWith("# Problematic frame:");
            }
        } catch (IOException e) {
            // An unreadable report names no library.
        }
        return null;
    }

    /**
     * Reads the library out of a frame line such as {@code C  [name+0x400]} or {@code V  [name.dll+0x5c30e]}: the text
     * between the bracket and the first {@code +} or closing bracket.
     */
    static String frameLibrary(String line) {
        int open = line.indexOf('[');
        if (open < 0) {
            return null;
        }
        int plus = line.indexOf('+', open);
        int close = line.indexOf(']', open);
        // A plus counts only when it comes before the closing bracket. Example: C
        // [libfoo.so+0x400] gives libfoo.so and [name] gives name, while [] or [+0x10] leaves
        // nothing between and gives null.
        int stop = (plus > 0 && (close < 0 || plus < close)) ? plus : close;
        return stop > open + 1 ? line.substring(open + 1, stop) : null;
    }
}
