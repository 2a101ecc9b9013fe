/*
 * Carries everything the host needs to run one script, as an immutable record built by the parser.
 * The XML path always passes a null base and alreadyStarted false.
 */
package dev.calbevel.armaweave.html;

/**
 * A script as the parser sees it, handed to the host.
 *
 * @param element      the live in-tree element
 * @param text         the inline source text; empty for an external script
 * @param src          the source URL attribute, or null for inline
 * @param base         base URL for resolving src, or null
 * @param type         the script's type string as determined by {@link ScriptType#block}
 * @param nonce        raw nonce, or null
 * @param async        the async attribute is set
 * @param defer        the defer attribute is set
 * @param module       the script is a module
 * @param alreadyStarted whether the script was already started
 * @param line         1-based start line, for error attribution
 */
public record ScriptRef(Element element, String text, String src, String base, String type,
                        String nonce, boolean async, boolean defer, boolean module,
                        boolean alreadyStarted, int line) {

    /**
     * Whether a script is external is decided by src alone, so an empty src string still counts as
     * external.
     */
    public boolean external() {
        return src != null;
    }
}
