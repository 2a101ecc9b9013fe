/*
 * Builds the argument list for a decoder child process and starts it with stdout and stderr merged
 * into an appended log. command either uses a given launcher unchanged or puts together a java
 * command with small-heap, headless flags and crash reports sent to the log folder. exitText
 * formats a child's exit code for fault messages.
 */
package dev.calbevel.armaweave.media.process;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/// The command line of a decoder child and its start, with all of its output going to one log
/// file.
final class Launch {

    static final String MAIN = "dev.calbevel.armaweave.media.child.DecoderMain";

    private Launch() {
    }

    /// The argv that starts the child: a given launcher as it is, followed by the mode word;
    /// otherwise this runtime's java with a small, headless JVM running MAIN from jar, its
    /// crash reports written to logs.
    static List<String> command(List<String> launcher, Path jar, Path logs) {
        List<String> cmd = new ArrayList<>();
        // A given launcher gets none of the JVM flags, the classpath or MAIN, only the mode word.
        if (launcher != null) {
            cmd.addAll(launcher);
            cmd.add("--armaweave-media");
            return cmd;
        }
        String os = System.getProperty("os.name", "");
        boolean windows = os.startsWith("Windows");
        // The child runs the same Java runtime as the host, taken from java.home.
        cmd.add(Path.of(System.getProperty("java.home"), "bin", windows ? "java.exe" : "java").toString());
        Collections.addAll(cmd,
                "-XX:TieredStopAtLevel=1",
                "-XX:CICompilerCount=1",
                "-XX:+UseSerialGC",
                "-Xms8m",
                "-Xmx64m",
                "-Xss512k",
                "-XX:-UsePerfData",
                // a crash writes its per-pid report into the log folder and no core dump
                "-XX:ErrorFile=" + logs.resolve("hs_err_%p.log"),
                "-XX:-CreateCoredumpOnCrash",
                "-Djava.awt.headless=true");
        // the fit properties set on the host are passed on to the child
        for (String p : new String[] {"armaweave.media.fit.check", "armaweave.media.fit.card"}) {
            // Only properties set on the host are passed on, with their values copied unchanged.
            if (System.getProperty(p) != null) {
                cmd.add("-D" + p + "=" + System.getProperty(p));
            }
        }
        Collections.addAll(cmd,
                "-cp", jar.toString(),
                MAIN,
                "--armaweave-media");
        return cmd;
    }

    /// The exit clause of a fault message: off Windows, a code of 128+n also names signal n.
    static String exitText(int code) {
        boolean unix = !System.getProperty("os.name", "").startsWith("Windows");
        // 137 gives "code 137 (signal 9)"; 128 and 160 or higher are printed as bare codes, as is
        // every code on Windows.
        return unix && code > 128 && code < 160 ? "code " + code + " (signal " + (code - 128) + ")" : "code " + code;
    }

    /// Starts the child in workDir with its stderr and stdout both appended to log.
    static Process start(List<String> command, Path workDir, Path log) throws IOException {
        return new ProcessBuilder(command)
                .directory(workDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()))
                .start();
    }
}
