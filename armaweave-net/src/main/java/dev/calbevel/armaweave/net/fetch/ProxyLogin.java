/*
 * Holds the one proxy login installed on the transport and coordinates what happens after a 407
 * response. after407 either returns a newer login someone else already set, joins a prompt already
 * pending, or obtains credentials from the preset (at most once until forget) or from ask. use
 * installs a header generator on the transport that builds a fresh response per request. current,
 * asking and presetUsed are guarded by this.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.net.NetHandler;
import dev.calbevel.armaweave.net.Transport;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

final class ProxyLogin {

    private final Transport transport;
    private Login current;
    /**
     * The shared prompt while credentials are being awaited, otherwise null.
     */
    private CompletableFuture<Login> asking;
    private boolean presetUsed;

    record Login(HttpAuth.Challenge challenge, NetHandler.AuthCredentials credentials) {}

    ProxyLogin(Transport transport) {
        this.transport = transport;
    }

    synchronized Login current() {
        return current;
    }

    // Concurrent 407 responses share one pending prompt; a login equal to the rejected one yields null.
    CompletableFuture<Login> after407(
            Login sent,
            HttpAuth.Challenge challenge,
            NetHandler.AuthCredentials preset,
            Function<Boolean, CompletableFuture<NetHandler.AuthCredentials>> ask) {
        NetHandler.AuthCredentials used =
                sent == null ? null : sent.credentials();
        CompletableFuture<Login> answer;
        synchronized (this) {
            // Another request has already replaced the rejected login, so the caller retries with
            // that one.
            if (current != null && current != sent) {
                return CompletableFuture.completedFuture(current);
            }
            if (asking != null) {
                answer = asking;
            } else {
                if (sent != null) {
                    // Removes the rejected login from the transport while new credentials are
                    // awaited.
                    use(null);
                }
                CompletableFuture<NetHandler.AuthCredentials> credentials;
                if (preset != null && !presetUsed) {
                    presetUsed = true;
                    credentials = CompletableFuture.completedFuture(preset);
                } else {
                    // ask receives true when a login was already sent and rejected.
                    credentials = ask.apply(sent != null);
                }
                answer = credentials
                        .thenApply(c -> c == null || c.equals(used) ? null : new Login(challenge, c))
                        .whenComplete((login, t) -> settle(t == null ? login : null));
                // A preset completes at once, and whenComplete has then already run settle on this
                // thread (the lock is reentrant), so it is not kept as pending.
                asking = answer.isDone() ? null : answer;
            }
        }
        // Each joining caller compares the result against the credentials it sent itself.
        return answer.thenApply(login -> login == null || login.credentials().equals(used) ? null : login);
    }

    private synchronized void settle(Login login) {
        asking = null;
        use(login);
    }

    synchronized void forget() {
        presetUsed = false;
        use(null);
    }

    private void use(Login login) {
        current = login;
        // The transport calls this per request, and each call draws a new random 64-bit client
        // nonce in hex.
        transport.proxyAuthorization(login == null ? null : (method, target) -> HttpAuth.respond(
                login.challenge(),
                login.credentials(),
                method,
                target,
                Long.toHexString(ThreadLocalRandom.current().nextLong())));
    }
}
