/*
 * Answers a request by taking the URL's path, decoding it, vetting it with name() as a relative
 * resource name, and reading that name under the prefix through the class loader into memory.
 * Every outcome, whether a rejected name, a missing resource or a read failure, comes back as an
 * already completed future, so the read happens on the caller's thread.
 */
package dev.calbevel.armaweave.load;

import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.SchemeHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Resources from the classpath, read through a {@link ClassLoader} under an optional prefix.
 */
public final class ClasspathScheme implements SchemeHandler {

	private final ClassLoader loader;
	private final String prefix;

	/** Builds the handler over the given loader; leading slashes are dropped from the prefix and a trailing one added. */
	public ClasspathScheme(ClassLoader loader, String prefix) {
		this.loader = Objects.requireNonNull(loader, "loader");
		String p = prefix == null ? "" : prefix;
		while (p.startsWith("/"))
			p = p.substring(1);
		// For example "/web" becomes "web/", "//a/" stays "a/", and null or "" stays empty so
		// names are looked up at the loader's root.
		this.prefix = p.isEmpty() || p.endsWith("/") ? p : p + "/";
	}

	@Override
	public CompletableFuture<ResourceResponse> load(ResourceRequest request) {
		String url = request.url();
		// name() gets the decoded path, so its checks judge the same text that is later handed to
		// the loader.
		String name = name(Urls.decode(Urls.path(url)));
		if (name == null)
			return CompletableFuture.completedFuture(
					ResourceResponse.error(url, LoadError.BLOCKED, "Not a resource name: " + url));

		// A null resource is allowed in try-with-resources; closing is then skipped and the null
		// check below answers not found.
		try (InputStream in = loader.getResourceAsStream(prefix + name)) {
			if (in == null) return CompletableFuture.completedFuture(ResourceResponse.notFound(url));
			return CompletableFuture.completedFuture(ResourceResponse.ok(url, MimeTypes.of(name), in.readAllBytes()));
		} catch (IOException e) {
			return CompletableFuture.completedFuture(ResourceResponse.error(url, LoadError.FILE,
					"Could not read " + name + ": " + e.getMessage()));
		}
	}

	/**
	 * The resource name for a decoded path, or {@code null} when it is not one: empty, with a
	 * backslash or NUL, or with an empty, {@code .} or {@code ..} segment.
	 */
	static String name(String path) {
		int i = 0;
		while (i < path.length() && path.charAt(i) == '/')
			i++;
		String name = path.substring(i);
		if (name.isEmpty() || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) return null;
		int start = 0;
		// The loop runs while start equals the length too, so a trailing slash yields a final
		// empty segment. For example "a/" gives "a", then "" and is refused, and "a//b" is refused
		// at its empty middle segment.
		while (start <= name.length()) {
			int end = name.indexOf('/', start);
			if (end < 0) end = name.length();
			String seg = name.substring(start, end);
			if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) return null;
			start = end + 1;
		}
		return name;
	}
}
