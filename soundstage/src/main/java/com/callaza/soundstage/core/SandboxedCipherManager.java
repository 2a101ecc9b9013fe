/*
 * Decorates a CipherManager so each of its four calls runs through ScriptSandbox.call, with
 * arguments and results passed through unchanged. wrap applies the decoration to a manager.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import dev.calbevel.armalib.lavaplayer.script.ScriptSandbox;
import dev.lavalink.youtube.cipher.CipherManager;
import dev.lavalink.youtube.track.format.StreamFormat;

import java.io.IOException;
import java.net.URI;

/// Runs the cipher behind a player's signature and timestamp extraction inside the script sandbox,
/// since extracting a signature executes the player's scripts.
public final class SandboxedCipherManager implements CipherManager {

    private final CipherManager delegate;

    public SandboxedCipherManager(CipherManager delegate) {
        this.delegate = delegate;
    }

    /// Wraps `manager` unless it is one already.
    public static CipherManager wrap(CipherManager manager) {
        // Checking the type first keeps a manager from being wrapped twice, which would nest one
        // sandboxed call inside another.
        return manager instanceof SandboxedCipherManager ? manager : new SandboxedCipherManager(manager);
    }

    @Override
    public URI resolveFormatUrl(HttpInterface httpInterface, String playerScript, StreamFormat format) throws IOException {
        // The delegate's result and exceptions come back through ScriptSandbox.call; this class
        // adds no caching or handling of its own.
        return ScriptSandbox.call(() -> delegate.resolveFormatUrl(httpInterface, playerScript, format));
    }

    @Override
    public CipherManager.CachedPlayerScript getCachedPlayerScript(HttpInterface httpInterface) {
        // The script lookups go through the sandbox too, not only the extraction calls.
        return ScriptSandbox.call(() -> delegate.getCachedPlayerScript(httpInterface));
    }

    @Override
    public CipherManager.CachedPlayerScript getPlayerScript(HttpInterface httpInterface) {
        return ScriptSandbox.call(() -> delegate.getPlayerScript(httpInterface));
    }

    @Override
    public String getTimestamp(HttpInterface httpInterface, String sourceUrl) throws IOException {
        return ScriptSandbox.call(() -> delegate.getTimestamp(httpInterface, sourceUrl));
    }
}
