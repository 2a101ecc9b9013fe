package dev.calbevel.armaweave.embed;

import java.util.concurrent.CompletableFuture;

/** Where a view's resources come from. */
@FunctionalInterface
public interface ResourceLoader {

    /** Loads one resource, asynchronously. */
    CompletableFuture<ResourceResponse> load(ResourceRequest request);
}
