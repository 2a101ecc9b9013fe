/*
 * Remembers credentials that worked, in a concurrent map keyed by partition, origin, realm and
 * scheme. Each entry also records the directory of the path the login was used on, so basicFor can
 * offer Basic credentials ahead of a challenge for paths under that directory.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.net.NetHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LoginCache {

    /**
     * get and forget need all four fields to match exactly.
     */
    record Key(String partition, String origin, String realm, String scheme) {}

    private record Entry(NetHandler.AuthCredentials login, String directory) {}

    private final Map<Key, Entry> entries = new ConcurrentHashMap<>();

    NetHandler.AuthCredentials get(Key key) {
        Entry e = entries.get(key);
        return e == null ? null : e.login();
    }

    // The login is remembered together with the directory of the path it was used for.
    void put(Key key, NetHandler.AuthCredentials login, String path) {
        // The directory keeps everything up to the last '/'. For example, "/a/b/c.html" is stored
        // as "/a/b/", and a path with no '/' is stored as "", which prefixes every path. A second
        // put with the same key replaces the entry.
        entries.put(key, new Entry(login, path.substring(0, path.lastIndexOf('/') + 1)));
    }

    void forget(Key key) {
        entries.remove(key);
    }

    void clear() {
        entries.clear();
    }

    /**
     * Scans every entry and returns the first match in the map's iteration order, which is not
     * defined when several stored directories prefix the path.
     */
    NetHandler.AuthCredentials basicFor(String partition, String origin, String path) {
        for (Map.Entry<Key, Entry> e : entries.entrySet()) {
            Key k = e.getKey();
            if (k.scheme().equals("basic")
                    && k.partition().equals(partition)
                    && k.origin().equals(origin)
                    && path.startsWith(e.getValue().directory())) {
                return e.getValue().login();
            }
        }
        return null;
    }
}
