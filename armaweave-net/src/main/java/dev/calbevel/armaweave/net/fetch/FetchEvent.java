/*
 * A flight-recorder event per fetch, recorded when a JFR recording enables it; otherwise Fetcher
 * skips it entirely.
 */
package dev.calbevel.armaweave.net.fetch;

import jdk.jfr.Category;
import jdk.jfr.Label;
import jdk.jfr.Name;

/** One fetch, from its start to its final response. */
@Name("dev.calbevel.armaweave.Fetch")
@Label("Fetch")
@Category({"Armaweave", "Network"})
final class FetchEvent extends jdk.jfr.Event {
    @Label("URL")
    String url;
    @Label("Method")
    String method;
    @Label("Destination")
    String destination;
    @Label("Status")
    int status;
}
