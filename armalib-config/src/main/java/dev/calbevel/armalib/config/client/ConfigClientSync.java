/*
 * Registers the client's handlers for remote configuration and a leave hook that undoes what they
 * stored, so init must run once before any payload arrives. Values payloads are resolved by spec
 * name through Configs and applied to a SERVER config. The two settings-page payloads are
 * forwarded to SettingsPages. Leaving a server clears the remote values, the pages and the set of
 * reported names, so the next server starts fresh.
 */
package dev.calbevel.armalib.config.client;

import dev.calbevel.armalib.config.ArmaConfig;
import dev.calbevel.armalib.config.ConfigSync;
import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.config.SettingsPayloads;
import dev.calbevel.armalib.core.config.AonTrees;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.platform.client.ClientNetwork;
import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * Client side of remote configuration. On a remote server the values the server sends for a
 * {@code SERVER} config are applied here; in single-player the integrated server owns the same file,
 * so incoming values are ignored. The class also passes the two settings-page payloads on to
 * {@link SettingsPages} and clears the remote values on leaving a server.
 */
public final class ConfigClientSync {

    private ConfigClientSync() {
    }

    /**
     * Caps how many distinct unknown spec names are remembered and logged per session, so a server
     * sending many names cannot grow the set or the log without bound.
     */
    private static final int MAX_UNKNOWN = 32;

    /**
     * Spec names already reported this session, so an unexpected one costs one line, not one per payload.
     */
    private static final Set<String> UNKNOWN = ConcurrentHashMap.newKeySet();

    public static void init() {
        ClientNetwork.handle(ConfigSync.ValuesPayload.TYPE, (payload, ctx) -> {
            var client = ctx.client();
            if (client.getSingleplayerServer() != null) return; // The same file: this IS the server.
            var resolved = Configs.byName(payload.spec());
            if (resolved == null || resolved.scope() != Scope.SERVER) {
                // Size is checked before add, so once 32 names are stored a new one is neither
                // kept nor logged; a name already in the set fails add and is not logged again.
                if (UNKNOWN.size() < MAX_UNKNOWN && UNKNOWN.add(payload.spec()))
                    ArmaConfig.LOGGER.warn("The server sent settings for '{}', which this client has no SERVER"
                            + " config of; ignored", payload.spec());
                return;
            }
            // Each line applyRemote returns is logged on its own, naming the config, and the
            // message says the client's own value stays for that setting.
            for (String line : resolved.applyRemote(AonTrees.toTree(payload.values())))
                ArmaConfig.LOGGER.warn("Config {}: {}; this client's own value stays in effect", resolved.name(), line);
        });
        ClientNetwork.handle(SettingsPayloads.State.TYPE, (payload, ctx) -> SettingsPages.received(payload));
        ClientNetwork.handle(SettingsPayloads.LabelledState.TYPE,
                (payload, ctx) -> SettingsPages.received(payload.state()));
        // Runs on leaving any server, so a later server or single-player world inherits no remote
        // values, and its unexpected spec names are reported afresh.
        ClientPlayerEvents.LEAVE.register(player -> {
            for (var config : Configs.all())
                if (config.scope() == Scope.SERVER) config.clearRemote();
            SettingsPages.forgetAll();
            UNKNOWN.clear();
        });
    }

    /**
     * Whether this client is connected to a server other than its own integrated one.
     */
    public static boolean onRemoteServer() {
        var client = Minecraft.getInstance();
        // In single-player both are non-null, and with no connection at all the first test fails,
        // so only a connection without an integrated server counts as remote.
        return client.getConnection() != null && client.getSingleplayerServer() == null;
    }
}
