/*
 * The default HTTP User-Agent: the engine's name and the platform it runs on. Unrelated to the
 * engine's CSS user-agent sheet, dev.calbevel.armaweave.UserAgent.
 */
package dev.calbevel.armaweave.net;

/** The default {@code User-Agent} header value. */
public final class UserAgent {

    private UserAgent() {
    }

    /** For example {@code Mozilla/5.0 (Linux; amd64) Armaweave Java/25}. */
    public static String current() {
        return "Mozilla/5.0 (" + System.getProperty("os.name", "unknown") + "; "
                + System.getProperty("os.arch", "unknown") + ") Armaweave Java/" + Runtime.version().feature();
    }
}
