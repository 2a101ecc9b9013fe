/*
 * Serves in-memory byte arrays as resources through ResourceLoader. register stores data and an
 * optional media type under a URL key, revoke removes the key, and load looks the request URL up
 * without its fragment. Lookups always complete immediately. An unknown URL gives an error
 * response rather than a failed future. The map is concurrent, so registering, revoking and
 * loading may run on different threads.
 */
package dev.calbevel.armaweave.embed;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class BlobUrls implements ResourceLoader {
	private record Entry(
			byte[] data,
			String type) {
	}

	private final Map<String, BlobUrls.Entry> entries = new ConcurrentHashMap<>();

	/**
	 * A later register with the same URL replaces the earlier entry. The byte array is stored as
	 * passed.
	 */
	public void register(String url, byte[] data, String type) {
		this.entries.put(Objects.requireNonNull(url, "url"),
				new BlobUrls.Entry(Objects.requireNonNull(data, "data"), type));
	}

	public void revoke(String url) {
		this.entries.remove(url);
	}

	@Override
	public CompletableFuture<ResourceResponse> load(ResourceRequest request) {
		String url = request.url();
		// Everything from the first '#' on is ignored, so a request for "u#part" finds the entry
		// registered as "u".
		int hash = url.indexOf('#');
		BlobUrls.Entry e = this.entries.get(hash < 0 ? url : url.substring(0, hash));
		if (e == null) {
			return CompletableFuture
					.completedFuture(ResourceResponse.error(url, "The blob URL is not registered"));
		}
		// An empty type is reported as null in the response.
		String type = e.type == null || e.type.isEmpty() ? null : e.type;
		return CompletableFuture.completedFuture(ResourceResponse.ok(url, type, e.data));
	}
}
