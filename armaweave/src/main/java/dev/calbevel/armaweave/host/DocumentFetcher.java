/*
 * Fetches classic scripts, module scripts and JSON for one document through its Page.Source and
 * turns each resource response into a ScriptResponse. fetch shapes the request, lets the source
 * run it, maps success or failure into one answer, and completes the returned stage only from a
 * NETWORKING task posted on the document's actor. The document's origin is worked out once and
 * compared with each classic response's address to decide muting.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.css.Charsets;
import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.ScriptEnvironment;
import dev.calbevel.armaweave.embed.ScriptFetcher;
import dev.calbevel.armaweave.embed.ScriptRequest;
import dev.calbevel.armaweave.embed.ScriptResponse;
import dev.calbevel.armaweave.page.PageActor;
import dev.calbevel.armaweave.page.TaskSource;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Fetches a document's scripts and JSON through the document's source.
 *
 * <p>Classic scripts are fetched without CORS, and are muted when they come
 * from another origin; modules and JSON are fetched under CORS. Each answer
 * is posted back to the page through the document's actor.
 */
final class DocumentFetcher implements ScriptFetcher {

    /** The document source fetches go through. */
    private final Page.Source source;
    /** The document's page actor, for changing thread back to it. */
    private final PageActor actor;
    /** The document's own origin text. */
    private final String origin;

    /**
     * Creates a fetcher over one document's source.
     *
     * @param source the document source
     * @param actor  the document's page actor, the thread answers return to
     */
    DocumentFetcher(Page.Source source, PageActor actor) {
        this.source = source;
        this.actor = actor;
        // Computed once; answer() treats the text "null" here as matching no response.
        this.origin = ScriptEnvironment.originOf(source.url());
    }

    @Override
    public CompletionStage<ScriptResponse> fetch(ScriptRequest asked) {
        CompletableFuture<ScriptResponse> out = new CompletableFuture<>();
        ResourceRequest request = request(asked).attributes(asked.integrity(), asked.referrerPolicy());
        // handle maps a failed fetch to a failed ScriptResponse instead of an exceptional stage,
        // so out completes normally either way, and only once the actor runs the posted task.
        source.fetch(request).handle((resource, failure) -> answer(asked, request, resource, failure)).thenAccept(
            result -> actor.post(TaskSource.NETWORKING, () -> out.complete(result)));
        return out;
    }

    /**
     * Shapes the resource request for a script request.
     *
     * @param asked the request
     * @return the resource request
     */
    private ResourceRequest request(ScriptRequest asked) {
        // Without an explicit referrer, the document's own address is sent.
        String referrer = asked.referrer() != null ? asked.referrer() : source.url();
        if (asked.kind() == ScriptRequest.Kind.CLASSIC) {
            // Classic scripts always go out no-cors with credentials included. The crossorigin
            // value is only attached to the built request and chooses neither mode nor
            // credentials.
            return ResourceRequest.builder(asked.url(), ResourceRequest.Destination.SCRIPT).mode(
                    ResourceRequest.Mode.NO_CORS).credentials(ResourceRequest.Credentials.INCLUDE).referrer(referrer).build()
                                  .crossOrigin(asked.crossOrigin());
        }
        boolean json = asked.kind() == ScriptRequest.Kind.JSON;
        String co = asked.crossOrigin();
        // For modules and JSON, credentials are included only for use-credentials, matched after
        // stripping and ignoring case. So " USE-CREDENTIALS " includes them, while anonymous, an
        // empty value or null give same-origin.
        boolean include = co != null && co.strip().equalsIgnoreCase("use-credentials");
        return ResourceRequest.builder(asked.url(),
                json ? ResourceRequest.Destination.JSON : ResourceRequest.Destination.SCRIPT).mode(ResourceRequest.Mode.CORS)
                              .credentials(include ? ResourceRequest.Credentials.INCLUDE
                                      : ResourceRequest.Credentials.SAME_ORIGIN).referrer(referrer).build();
    }

    /**
     * Shapes a resource answer into a script answer, reading its text or
     * stating why not.
     *
     * @param asked    the script request
     * @param request  the resource request sent
     * @param resource the answer, or {@code null} when it never came
     * @param failure  the failure, when no answer came
     * @return the script answer
     */
    private ScriptResponse answer(ScriptRequest asked, ResourceRequest request, ResourceResponse resource,
        Throwable failure) {
        // No response at all is reported as a network error with status 0 and the throwable's
        // text.
        if (resource == null) {
            return ScriptResponse.failed(asked.url(), 0, LoadError.NETWORK, String.valueOf(failure));
        }
        // try-with-resources closes the response on every path out, after the body has been read.
        try (ResourceResponse response = resource) {
            // Status 0 marks a response that failed below HTTP, so its own error and message are
            // passed on.
            if (resource.status() == 0) {
                return ScriptResponse.failed(resource.url(), 0, resource.error(), resource.message());
            }
            // An HTTP failure, or a success without a body, keeps its status but carries no
            // LoadError.
            if (!resource.ok() || resource.body() == null) {
                return ScriptResponse.failed(resource.url(), resource.status(), null, resource.failure());
            }
            // Both the response's charset and the request's charset reach the decoder, which
            // chooses between them.
            String text = Charsets.decode(resource.body().bytes(), resource.charset(), asked.charset());
            // Muting applies only to no-cors, that is classic, fetches. It happens when the
            // document's origin is the text "null" or differs from the origin of the response's
            // address, so a classic script from another origin is muted and one from the same
            // origin is not.
            boolean muted = request.mode() == ResourceRequest.Mode.NO_CORS && (origin.equals("null") || !origin.equals(
                ScriptEnvironment.originOf(resource.url())));
            return ScriptResponse.of(resource.url(), resource.status(), resource.mimeType(), text, muted);
        } catch (IOException | RuntimeException e) {
            // A read or decode error becomes a network failure with status 0 against the
            // response's address.
            return ScriptResponse.failed(resource.url(), 0, LoadError.NETWORK, String.valueOf(e.getMessage()));
        }
    }
}
