package dev.calbevel.armaweave.embed;

import java.util.concurrent.CompletionStage;

/**
 * Fetches the source of scripts. The result arrives as a {@link CompletionStage}, so the fetch may run asynchronously.
 */
@FunctionalInterface
public interface ScriptFetcher {

    /**
     * Fetch a script.
     *
     * @param request the request
     * @return a stage completing with the response
     */
    CompletionStage<ScriptResponse> fetch(ScriptRequest request);
}
