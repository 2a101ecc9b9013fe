/*
 * Resolves a mod's page files and serves them under the mod scheme from a watched folder, the
 * resource packs and the classpath, in that order. The public constructor sets up this layered
 * lookup, ownJar restricts every read to one class's jar, and fontsFrom derives a copy that may
 * also fetch webfonts from given hosts. profile wires the same sources into a lazily built
 * profile, while bytes and read give direct access in the same order. folderChanged, packsChanged
 * and changed poll stamps first taken at construction, so callers can tell when to reload.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armalib.platform.Platform;
import dev.calbevel.armalib.ui.fonts.FontCache;
import dev.calbevel.armalib.ui.fonts.FontLoader;
import dev.calbevel.armalib.ui.fonts.ScreenedFontFetch;
import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.SchemeHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * A mod's page files, served through the mod scheme: `mod:/<entry>` names a path under
 * the mod's resource directory. Files are looked up in a watched folder, then the active
 * resource packs, then the mod's jar; an own-jar instance reads only its jar.
 */
public final class ModResources {

    public static final String SCHEME = "mod";

    private final ClassLoader loader;
    /** The resource directory, ending in a slash. */
    private final String base;
    /** The same directory as a resource-pack path: `assets/<namespace>/<inside>`. */
    private final String namespace, inside;
    /** A watched directory, if the source-override property names one that exists. */
    private final Path folder;
    /** The folder's last seen stamp. */
    private long stamp;

    public ModResources(Class<?> anchor, String base, String name) {
        this.loader = anchor.getClassLoader();
        // A missing trailing slash is added so that base plus a name forms a path.
        this.base = base.endsWith("/") ? base : base + "/";
        // A base under assets/<namespace>/ can also be looked up in resource packs.
        String[] parts = this.base.split("/", 3);
        boolean asset = parts.length == 3 && parts[0].equals("assets");
        this.namespace = asset ? parts[1] : null;
        this.inside = asset ? parts[2] : null;
        // The name picks the system property; a blank value or a path that isn't a directory
        // leaves folder null.
        String dir = System.getProperty("armaweave.source." + name);
        Path folder = (dir == null || dir.isBlank()) ? null : Path.of(dir);
        this.folder = folder != null && Files.isDirectory(folder) ? folder : null;
        // Both stamps are taken now, so the first change checks report only later changes.
        this.stamp = stampNow();
        this.packs = packsNow();
        this.own = null;
        fontHosts = Set.of();
    }

    /** In-jar only: no watched folder, no resource packs. */
    public static ModResources ownJar(Class<?> anchor, String base) {
        return new ModResources(anchor, base);
    }

    private ModResources(Class<?> anchor, String base) {
        this.loader = anchor.getClassLoader();
        this.base = base.endsWith("/") ? base : base + "/";
        this.namespace = null;
        this.inside = null;
        this.folder = null;
        this.stamp = 0;
        // With own set, change polling always reports false, so these stay fixed.
        this.packs = "";
        this.own = anchor;
        fontHosts = Set.of();
    }

    /** Hosts webfonts may be fetched from; empty means no network access. */
    private final Set<String> fontHosts;

    public ModResources fontsFrom(String... hosts) {
        // Hosts accumulate across calls rather than replacing earlier ones.
        var keep = new TreeSet<>(fontHosts);
        // Hosts are lower-cased, so HOST and host count once in the sorted set.
        for (var h : hosts) keep.add(h.toLowerCase(Locale.ROOT));
        // Returns a new instance with its own unbuilt profile; this one keeps its hosts and any
        // profile it built.
        return new ModResources(this, Set.copyOf(keep));
    }

    private ModResources(ModResources from, Set<String> hosts) {
        this.loader = from.loader;
        this.base = from.base;
        this.namespace = from.namespace;
        this.inside = from.inside;
        this.folder = from.folder;
        // Copies the current stamps, so the new instance's change polling starts from where this
        // one stood.
        this.stamp = from.stamp;
        this.packs = from.packs;
        this.own = from.own;
        this.fontHosts = hosts;
    }

    /** Whether a watched folder is in use. */
    public boolean live() {
        return folder != null;
    }

    /** The mod-scheme address of a page. */
    public String address(String page) {
        // Example: /index.html and index.html both give mod:/index.html.
        return SCHEME + ":/" + (page.startsWith("/") ? page.substring(1) : page);
    }

    /** The class whose jar serves every file in own-jar mode, else null. */
    private final Class<?> own;

    /**
     * The profile pages load from, built once: an own-jar profile when opened that way,
     * else the mod scheme over the watched folder, the active resource packs and the jar.
     */
    private Profile profile;

    public synchronized Profile profile() {
        // Synchronized so that concurrent first calls build a single profile; later calls return
        // it.
        if (profile != null) return profile;
        SchemeHandler files;
        if (own != null) {
            files = this::fromOwnJar;
        } else {
            var order = new ArrayList<SchemeHandler>();
            if (folder != null) order.add(SchemeHandler.folder(folder));
            order.add(this::fromPacks);
            // firstOf tries the sources in this order: watched folder, packs, then the classpath
            // under base.
            order.add(SchemeHandler.classpath(loader, base));
            files = SchemeHandler.firstOf(order.toArray(SchemeHandler[]::new));
        }
        // The mc scheme serves game textures on every profile.
        var b = Profile.builder()
                .handler(SCHEME, files)
                .handler("mc", GameSurfaces::texture);
        // Network access is added only when hosts were given.
        if (!fontHosts.isEmpty()) b.network(s -> fontLoader(fontHosts));
        profile = b.build();
        return profile;
    }

    /** Font loading restricted to the given hosts, cached under the game directory. */
    private static FontLoader fontLoader(Set<String> hosts) {
        var cache = new FontCache(
                Platform.gameDirectory().resolve("armalib-ui").resolve("fonts"));
        return new FontLoader(hosts,
                new ScreenedFontFetch(hosts, 4 << 20), cache);
    }

    /** The own-jar source: a missing file answers not-found. */
    private CompletableFuture<ResourceResponse> fromOwnJar(ResourceRequest request) {
        // A bad or empty path and a missing jar entry both answer not-found, since bytes throws
        // IOException when the resource is absent.
        String path = name(request.url());
        try {
            return CompletableFuture.completedFuture(path == null
                    ? ResourceResponse.notFound(request.url())
                    : ResourceResponse.ok(request.url(), type(path), bytes(path)));
        } catch (IOException e) {
            return CompletableFuture.completedFuture(ResourceResponse.notFound(request.url()));
        }
    }

    /** The resource-pack source; a miss falls through to the next source. */
    private CompletableFuture<ResourceResponse> fromPacks(ResourceRequest request) {
        String path = name(request.url());
        byte[] bytes = null;
        try {
            // Runtime failures from the game's resource manager are swallowed here too, unlike in
            // bytes, where they propagate.
            if (path != null) bytes = fromPacks(path);
        } catch (IOException | RuntimeException ignored) {
            // A failing pack lookup counts as a miss.
        }
        return CompletableFuture.completedFuture(bytes == null
                ? ResourceResponse.notFound(request.url())
                : ResourceResponse.ok(request.url(), type(path), bytes));
    }

    /** The entry path behind a mod-scheme URL; null when it is empty or contains "..". */
    private static String name(String url) {
        try {
            // Example: mod:/pages/a.html has path /pages/a.html, trimmed to pages/a.html; an
            // opaque URL such as mod:x has no path and gives null.
            String path = URI.create(url).getPath();
            if (path == null) return null;
            String p = path.startsWith("/") ? path.substring(1) : path;
            // Any .. substring is refused, even inside a file name such as a..b.css.
            return (p.isEmpty() || p.contains("..")) ? null : p;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The content type by file extension, or null when unknown. */
    static String type(String path) {
        int dot = path.lastIndexOf('.');
        // No dot gives an empty extension, which falls to null; case is ignored, so A.PNG is
        // image/png.
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        return switch (ext) {
            case "html", "htm" -> "text/html";
            case "xhtml" -> "application/xhtml+xml";
            case "css" -> "text/css";
            case "js" -> "text/javascript";
            case "json" -> "application/json";
            case "txt" -> "text/plain";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "svg" -> "image/svg+xml";
            case "ttf" -> "font/ttf";
            case "otf" -> "font/otf";
            case "woff" -> "font/woff";
            case "woff2" -> "font/woff2";
            default -> null;
        };
    }

    /** One file's text, as UTF-8. */
    public String read(String name) throws IOException {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }

    /**
     * One file's bytes, in the same source order as the profile: the jar alone in
     * own-jar mode, else the watched folder, the resource packs, then the jar.
     */
    public byte[] bytes(String name) throws IOException {
        // The same .. rule as name, enforced here for direct callers.
        if (name.contains("..")) throw new IOException("bad name " + name);
        if (own != null) {
            // The leading slash makes the name absolute, resolved from the classpath root rather
            // than the anchor class's package.
            try (InputStream in = own.getResourceAsStream("/" + base + name)) {
                if (in == null) throw new IOException("missing " + base + name);
                return in.readAllBytes();
            }
        }
        if (folder != null) {
            Path f = folder.resolve(name);
            // Only regular files count; a directory or a missing path falls through to the packs.
            if (Files.isRegularFile(f)) return Files.readAllBytes(f);
        }
        byte[] fromPacks = fromPacks(name);
        if (fromPacks != null) return fromPacks;
        // ClassLoader names take no leading slash, so base is used as it is.
        try (InputStream in = loader.getResourceAsStream(base + name)) {
            if (in == null) throw new IOException("missing " + base + name);
            return in.readAllBytes();
        }
    }

    /**
     * The file from the active resource packs, or null when the base is not under
     * assets, there is no resource manager yet, or no pack has the file.
     */
    private byte[] fromPacks(String name) throws IOException {
        if (namespace == null) return null;
        var mc = Minecraft.getInstance();
        if (mc == null || mc.getResourceManager() == null) return null;
        // tryBuild yields null when the namespace or path isn't a valid identifier, which counts
        // as a miss.
        var id = Identifier.tryBuild(namespace, inside + name);
        if (id == null) return null;
        var found = mc.getResourceManager().getResource(id);
        if (found.isEmpty()) return null;
        try (InputStream in = found.get().open()) {
            return in.readAllBytes();
        }
    }

    /** Whether the watched folder changed since last asked; false without a folder. */
    public boolean folderChanged() {
        if (folder == null) return false;
        long now = stampNow();
        if (now == stamp) return false;
        // The new stamp is stored, so each change is reported once.
        stamp = now;
        return true;
    }

    private String packs;

    /**
     * Whether the selected resource packs or the language changed since last asked;
     * always false in own-jar mode.
     */
    public boolean packsChanged() {
        if (own != null) return false;
        String now = packsNow();
        if (now.equals(packs)) return false;
        // The stored string includes the language code, so a language switch also counts as a
        // change.
        packs = now;
        return true;
    }

    /** Either source changed; both are polled so each updates its state. */
    public boolean changed() {
        boolean folder = folderChanged();
        // A non-short-circuit or: with || a folder change would skip updating the packs state.
        return packsChanged() | folder;
    }

    /** The packs and folder state, for keying cached documents; "" in own-jar mode. */
    String revision() {
        // Computed fresh on each call without touching the stored stamps, so it doesn't consume a
        // pending change.
        return own != null ? "" : packsNow() + "#" + stampNow();
    }

    private static String packsNow() {
        var mc = Minecraft.getInstance();
        if (mc != null && mc.getResourcePackRepository() != null) {
            String lang = mc.options == null ? "" : mc.options.languageCode;
            // Example: selected ids p1 and p2 with language en_us give p1,p2|en_us; before the
            // game is ready this is empty.
            return String.join(",", mc.getResourcePackRepository().getSelectedIds()) + "|" + lang;
        }
        return "";
    }

    /** Modification times and path hashes summed over a walk three levels deep. */
    private long stampNow() {
        if (folder == null) return 0;
        // The walk covers the folder and entries up to three levels below it; deeper files never
        // affect the stamp.
        try (var files = Files.walk(folder, 3)) {
            // Touching, adding, removing or renaming an entry changes one term, so the sum usually
            // moves. A failed walk gives 0.
            return files.mapToLong(p -> p.toFile().lastModified() + p.toString().hashCode()).sum();
        } catch (IOException | UncheckedIOException ignored) {
            return 0;
        }
    }
}
