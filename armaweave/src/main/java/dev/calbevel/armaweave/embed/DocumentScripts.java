/*
 * Connects a document to its script layer. parser supplies the ScriptHook for parsing, and the
 * other accessors return null when there is no rendering host, event support or custom element
 * registry. The callbacks report navigation, visibility and unload to the scripts. close is
 * redeclared without a checked exception, so try-with-resources needs no catch.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.dom.CustomElements;
import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.dom.RenderingHost;
import dev.calbevel.armaweave.html.ScriptHook;

public interface DocumentScripts extends AutoCloseable {
	ScriptHook parser();

	default RenderingHost rendering() {
		return null;
	}

	default DomEvents events() {
		return null;
	}

	default CustomElements customElements() {
		return null;
	}

	default void navigated(String url, String stateJson, boolean traversal) {
	}

	default void visibility(boolean hidden) {
	}

	/**
	 * False by default, so a document without scripts never reports anything from beforeUnload.
	 */
	default boolean beforeUnload() {
		return false;
	}

	@Override
	void close();
}
