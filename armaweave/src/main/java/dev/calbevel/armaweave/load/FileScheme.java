/*
 * Maps a file: URL to a local path and hands it, along with any Range header, to
 * FolderScheme.read, so whole files and byte ranges are answered the same way folder resources
 * are. Requests whose referrer has another scheme are refused before anything is touched. The path
 * is built from the URL without its query or fragment, and a URL the platform cannot map to a file
 * becomes an invalid-address error.
 */
package dev.calbevel.armaweave.load;

import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.SchemeHandler;

import java.net.URI;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * {@code file:} addresses, read the same way as {@link FolderScheme} reads.
 */
final class FileScheme implements SchemeHandler {

	@Override
	public CompletableFuture<ResourceResponse> load(ResourceRequest request) {
		String url = request.url();
		// only a file: document, or no document at all, may load a file
		String from = request.referrer();
		// A null referrer passes, so a top-level load with no document behind it is allowed.
		if (from != null && !"file".equals(Urls.scheme(from)))
			return CompletableFuture.completedFuture(ResourceResponse.error(url, LoadError.BLOCKED,
					"Only a file: document may load " + url));
		Path file;
		try {
			// the query and fragment are not part of the file name
			int cut = url.length();
			for (int i = 0; i < url.length(); i++)
				if (url.charAt(i) == '?' || url.charAt(i) == '#') {
					cut = i;
					break;
				}
			// URI.create rejects bad syntax and Path.of rejects URIs it cannot map, both by
			// throwing the exceptions caught below.
			file = Path.of(URI.create(url.substring(0, cut)));
		} catch (IllegalArgumentException | FileSystemNotFoundException e) {
			return CompletableFuture.completedFuture(ResourceResponse.error(url, LoadError.INVALID_ADDRESS,
					"Not a local file address: " + url));
		}
		return CompletableFuture.completedFuture(FolderScheme.read(url, file, FolderScheme.range(request)));
	}
}
