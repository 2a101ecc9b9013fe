/*
 * Turns NetSettings into a loader. network wraps loader in a Profile.Network; loader picks the
 * transport and builds one TlsDecisions that is shared by that transport and the NetLoader.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.embed.Profile;

/// Where network settings become a [Profile.Network], and where the standard transport is built.
public final class Net {

    private Net() {}

    /// A [Profile.Network] that builds a loader from these settings, with the profile's own data
    /// directory as the user data directory.
    public static Profile.Network network(NetSettings settings) {
        // Each call of the returned network builds a fresh loader, using the settings as returned
        // by withUserDataDir for that profile's data directory.
        return profile -> loader(settings.withUserDataDir(profile.dataDir()));
    }

    /// Builds the loader: with the settings' own [NetSettings.TransportFactory] when one is set,
    /// otherwise with the standard transport.
    public static NetLoader loader(NetSettings settings) {
        // The same instance goes to the standard transport and to the loader, while a
        // host-supplied transport is built without it.
        TlsDecisions tls = new TlsDecisions();
        NetSettings.TransportFactory own = settings.transport();
        Transport transport = own == null
                ? Transports.standard(settings, tls)
                : new HostTransportAdapter(settings, own.create(settings));
        return new NetLoader(settings, transport, tls);
    }

    /// Whether the HTTP/3 add-on is present and usable.
    public static boolean http3Available() {
        return Http3Addon.available();
    }
}
