/*
 * Turns a system name such as linux-x86-64 into readable words for log and support messages. plain
 * tries the known systems in ORDER, splits off the CPU part and names it from CPUS, and otherwise
 * falls back to splitting at the first dash.
 */
package dev.calbevel.armalib.audio;

import java.util.Map;

final class PlatformNames {

    private static final Map<String, String> SYSTEMS = Map.of(
            "linux", "Linux",
            "linux-musl", "Linux with musl (Alpine)",
            "win", "Windows",
            "darwin", "macOS",
            "solaris", "Solaris"
    );

    private static final Map<String, String> CPUS = Map.ofEntries(
            Map.entry("x86-64", "x86-64"),
            Map.entry("x86", "32-bit x86"),
            Map.entry("aarch64", "ARM"),
            Map.entry("aarch32", "32-bit ARM"),
            Map.entry("arm", "32-bit ARM"),
            Map.entry("armhf", "32-bit ARM"),
            Map.entry("mips", "MIPS"),
            Map.entry("mipsel", "MIPS"),
            Map.entry("mips64", "MIPS"),
            Map.entry("mips64el", "MIPS"),
            Map.entry("powerpc", "PowerPC"),
            Map.entry("powerpcle", "PowerPC"),
            Map.entry("ppc64", "PowerPC"),
            Map.entry("ppc64le", "PowerPC")
    );

    /**
     * linux-musl must come before linux because linux-musl-aarch64 also starts with "linux-". In
     * the reverse order it would read "Linux on musl-aarch64" instead of "Linux with musl (Alpine)
     * on ARM".
     */
    private static final String[] ORDER = {"linux-musl", "linux", "win", "darwin", "solaris"};

    private PlatformNames() {
    }

    static String plain(String system) {
        for (String os : ORDER) {
            if (system.equals(os)) {
                return SYSTEMS.get(os);
            }
            if (system.startsWith(os + "-")) {
                return named(os, system.substring(os.length() + 1));
            }
        }

        // For unknown systems, freebsd-x86-64 becomes "freebsd on x86-64", and a name without a
        // dash is returned unchanged.
        int split = system.indexOf('-');
        return split < 0 ? system : fromJava(system.substring(0, split), system.substring(split + 1));
    }

    private static String named(String os, String cpu) {
        // CPUs missing from the table keep their raw name, so win-riscv gives "Windows on riscv".
        return SYSTEMS.get(os) + " on " + CPUS.getOrDefault(cpu, cpu);
    }

    static String fromJava(String osName, String cpu) {
        return osName + " on " + cpu;
    }

}
