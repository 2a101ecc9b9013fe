/*
 * Defines the four prompts the network layer puts to its embedder, each answered through a
 * CompletableFuture, and the immutable values that describe a prompt or carry an answer. The
 * request types share one shape: a private constructor, a static builder starting from zero, null
 * and false, toBuilder for copies with changes, and field-by-field equals, hashCode and toString.
 * REFUSE and every default method complete at once with the refusing answer. An implementation
 * therefore overrides only the hooks it wants to ask about.
 */
package dev.calbevel.armaweave.net;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.security.auth.x500.X500Principal;

/// Embedder hooks for network prompts: local-network access, challenge-protected HTTP resources,
/// refused certificates, and client-certificate selection.
///
/// Each hook answers with a future: a test or scripted host answers with an already-completed future,
/// and a UI host holds it and completes it when the user decides.
///
/// The defaults are the conservative answers: refuse local-network access, supply no credentials to
/// an authentication prompt, do not bypass certificate errors, and select no client certificate.
public interface NetHandler {

    /// Refuses everything: the defaults of every hook.
    NetHandler REFUSE = new NetHandler() {};

    /// A page tries to reach a local or private address. `true` permits this one request.
    default CompletableFuture<Boolean> allowLocalNetwork(LocalNetworkRequest request) {
        // Already completed when returned, so a caller that waits on it never blocks.
        return CompletableFuture.completedFuture(false);
    }

    /// A resource answered `401`/`407`. Completing with null supplies no credentials; the default
    /// does so.
    default CompletableFuture<AuthCredentials> authenticate(AuthChallenge challenge) {
        // "No credentials" is expressed as a null result, not as an exceptional completion.
        return CompletableFuture.completedFuture(null);
    }

    /// A certificate that failed validation; `true` carries on as if it had not. The default declines.
    default CompletableFuture<Boolean> allowCertificateError(CertificateError error) {
        // Completed at once with false, the same answer REFUSE gives.
        return CompletableFuture.completedFuture(false);
    }

    /// The server asked for a client certificate; a non-null credential's key and chain are used for
    /// the handshake, null sends none. The default is null.
    default CompletableFuture<ClientCertificate> selectClientCertificate(ClientCertificateRequest request) {
        // A null result, not an empty chain, is what means "send none".
        return CompletableFuture.completedFuture(null);
    }

    /// A request for access to the local network.
    final class LocalNetworkRequest {

        /// The id of the view that asks.
        private final int viewId;
        /// The top-level site of the page.
        private final String topLevelSite;
        /// The requesting document.
        private final String clientUrl;
        /// The requester's address space.
        private final AddressSpace clientSpace;
        /// The address being reached.
        private final String target;
        /// The address space of the target.
        private final AddressSpace targetSpace;

        /**
         * Stores each value as passed, with no checks. Any reference may be null and viewId may be
         * 0, exactly as an untouched builder supplies them.
         */
        private LocalNetworkRequest(int viewId, String topLevelSite, String clientUrl, AddressSpace clientSpace, String target, AddressSpace targetSpace) {
            this.viewId = viewId;
            this.topLevelSite = topLevelSite;
            this.clientUrl = clientUrl;
            this.clientSpace = clientSpace;
            this.target = target;
            this.targetSpace = targetSpace;
        }

        /// Starts a builder with all fields defaulted.
        public static Builder builder() {
            return new Builder();
        }

        /// Copies this value into a builder.
        public Builder toBuilder() {
            Builder b = new Builder();
            b.viewId = this.viewId;
            b.topLevelSite = this.topLevelSite;
            b.clientUrl = this.clientUrl;
            b.clientSpace = this.clientSpace;
            b.target = this.target;
            b.targetSpace = this.targetSpace;
            return b;
        }

        /// The id of the view that asks.
        public int viewId() {
            return viewId;
        }

        /// The top-level site of the page.
        public String topLevelSite() {
            return topLevelSite;
        }

        /// The requesting document.
        public String clientUrl() {
            return clientUrl;
        }

        /// The requester's address space.
        public AddressSpace clientSpace() {
            return clientSpace;
        }

        /// The address being reached.
        public String target() {
            return target;
        }

        /// The address space of the target.
        public AddressSpace targetSpace() {
            return targetSpace;
        }

        @Override
        public boolean equals(Object o) {
            // All six fields take part. Objects.equals treats two nulls as equal, so two requests
            // built from untouched builders are equal.
            return o instanceof LocalNetworkRequest x
                    && (this.viewId == x.viewId
                    && Objects.equals(this.topLevelSite, x.topLevelSite)
                    && Objects.equals(this.clientUrl, x.clientUrl)
                    && Objects.equals(this.clientSpace, x.clientSpace)
                    && Objects.equals(this.target, x.target)
                    && Objects.equals(this.targetSpace, x.targetSpace));
        }

        @Override
        public int hashCode() {
            // Multiply-by-31 chaining over the same fields equals uses, so equal values hash
            // alike. Worked example: viewId 2 with every other field null gives 31 + 2 = 33 after
            // the first step. Each null then adds 0 and multiplies by 31, giving 1023, 31713,
            // 983103, 30476193 and finally 944761983.
            int h = 1;
            h = 31 * h + Integer.hashCode(this.viewId);
            h = 31 * h + Objects.hashCode(this.topLevelSite);
            h = 31 * h + Objects.hashCode(this.clientUrl);
            h = 31 * h + Objects.hashCode(this.clientSpace);
            h = 31 * h + Objects.hashCode(this.target);
            h = 31 * h + Objects.hashCode(this.targetSpace);
            return h;
        }

        @Override
        public String toString() {
            // Null fields print as "null" through string concatenation.
            return "LocalNetworkRequest[viewId=" + viewId + ", topLevelSite=" + topLevelSite + ", clientUrl=" + clientUrl + ", clientSpace=" + clientSpace + ", target=" + target + ", targetSpace=" + targetSpace + "]";
        }


        /// Builder for [LocalNetworkRequest].
        public static final class Builder {

            /**
             * Values used for any setter never called: 0 for viewId and null for every reference.
             */
            private int viewId = 0;
            private String topLevelSite = null;
            private String clientUrl = null;
            private AddressSpace clientSpace = null;
            private String target = null;
            private AddressSpace targetSpace = null;

            /**
             * Private, so a builder is only reachable through builder() or toBuilder().
             */
            private Builder() {}

            /// Sets the id of the view that asks.
            public Builder viewId(int v) {
                // Each setter overwrites the earlier value and returns the same builder, so the
                // last call wins and calls can be chained.
                this.viewId = v;
                return this;
            }

            /// Sets the top-level site of the page.
            public Builder topLevelSite(String v) {
                this.topLevelSite = v;
                return this;
            }

            /// Sets the requesting document.
            public Builder clientUrl(String v) {
                this.clientUrl = v;
                return this;
            }

            /// Sets the requester's address space.
            public Builder clientSpace(AddressSpace v) {
                this.clientSpace = v;
                return this;
            }

            /// Sets the address being reached.
            public Builder target(String v) {
                this.target = v;
                return this;
            }

            /// Sets the address space of the target.
            public Builder targetSpace(AddressSpace v) {
                this.targetSpace = v;
                return this;
            }

            /// Builds the [LocalNetworkRequest].
            public LocalNetworkRequest build() {
                // Passes the current fields to a new value each time. Later setter calls on this
                // builder do not change a value already built.
                return new LocalNetworkRequest(viewId, topLevelSite, clientUrl, clientSpace, target, targetSpace);
            }
        }
    }

    /// A request to authenticate against a resource.
    final class AuthChallenge {

        /// The id of the view that asks.
        private final int viewId;
        /// The top-level site of the page.
        private final String topLevelSite;
        /// The resource asking.
        private final String url;
        /// e.g. "Basic", "Digest", "Negotiate", "Bearer".
        private final String scheme;
        /// The server's realm, when it sent one.
        private final String realm;
        /// Whether an earlier attempt for this challenge failed.
        private final boolean previousFailed;
        /// Whether the resource is not of the page's own origin.
        private final boolean crossOrigin;
        /// The challenge comes from a proxy (`407`).
        private final boolean proxy;

        /**
         * Stores the eight values as passed. url, scheme and realm may be null and the flags
         * default to false.
         */
        private AuthChallenge(int viewId, String topLevelSite, String url, String scheme, String realm, boolean previousFailed, boolean crossOrigin, boolean proxy) {
            this.viewId = viewId;
            this.topLevelSite = topLevelSite;
            this.url = url;
            this.scheme = scheme;
            this.realm = realm;
            this.previousFailed = previousFailed;
            this.crossOrigin = crossOrigin;
            this.proxy = proxy;
        }

        /// Starts a builder with all fields defaulted.
        public static Builder builder() {
            return new Builder();
        }

        /// Copies this value into a builder.
        public Builder toBuilder() {
            // Copies every field, so a follow-up challenge can be derived as
            // toBuilder().previousFailed(true).build() with all else kept.
            Builder b = new Builder();
            b.viewId = this.viewId;
            b.topLevelSite = this.topLevelSite;
            b.url = this.url;
            b.scheme = this.scheme;
            b.realm = this.realm;
            b.previousFailed = this.previousFailed;
            b.crossOrigin = this.crossOrigin;
            b.proxy = this.proxy;
            return b;
        }

        /// The id of the view that asks.
        public int viewId() {
            return viewId;
        }

        /// The top-level site of the page.
        public String topLevelSite() {
            return topLevelSite;
        }

        /// The resource asking.
        public String url() {
            return url;
        }

        /// e.g. "Basic", "Digest", "Negotiate", "Bearer".
        public String scheme() {
            return scheme;
        }

        /// The server's realm, when it sent one.
        public String realm() {
            return realm;
        }

        /// Whether an earlier attempt for this challenge failed.
        public boolean previousFailed() {
            return previousFailed;
        }

        /// Whether the resource is not of the page's own origin.
        public boolean crossOrigin() {
            return crossOrigin;
        }

        /// The challenge comes from a proxy (`407`).
        public boolean proxy() {
            return proxy;
        }

        @Override
        public boolean equals(Object o) {
            // The three flags are compared with == and the strings null-safely through
            // Objects.equals.
            return o instanceof AuthChallenge x
                    && (this.viewId == x.viewId
                    && Objects.equals(this.topLevelSite, x.topLevelSite)
                    && Objects.equals(this.url, x.url)
                    && Objects.equals(this.scheme, x.scheme)
                    && Objects.equals(this.realm, x.realm)
                    && this.previousFailed == x.previousFailed
                    && this.crossOrigin == x.crossOrigin
                    && this.proxy == x.proxy);
        }

        @Override
        public int hashCode() {
            // Boolean.hashCode gives 1231 for true and 1237 for false. Two challenges differing
            // only in proxy therefore end with hashes 6 apart, because the last step adds the flag
            // to the same 31 * h. Arithmetic is int and wraps silently on overflow.
            int h = 1;
            h = 31 * h + Integer.hashCode(this.viewId);
            h = 31 * h + Objects.hashCode(this.topLevelSite);
            h = 31 * h + Objects.hashCode(this.url);
            h = 31 * h + Objects.hashCode(this.scheme);
            h = 31 * h + Objects.hashCode(this.realm);
            h = 31 * h + Boolean.hashCode(this.previousFailed);
            h = 31 * h + Boolean.hashCode(this.crossOrigin);
            h = 31 * h + Boolean.hashCode(this.proxy);
            return h;
        }

        @Override
        public String toString() {
            // realm and scheme print as "null" when unset.
            return "AuthChallenge[viewId=" + viewId + ", topLevelSite=" + topLevelSite + ", url=" + url + ", scheme=" + scheme + ", realm=" + realm + ", previousFailed=" + previousFailed + ", crossOrigin=" + crossOrigin + ", proxy=" + proxy + "]";
        }


        /// Builder for [AuthChallenge].
        public static final class Builder {

            /**
             * An untouched builder yields a first-attempt, same-origin, non-proxy challenge with
             * viewId 0 and every string null.
             */
            private int viewId = 0;
            private String topLevelSite = null;
            private String url = null;
            private String scheme = null;
            private String realm = null;
            private boolean previousFailed = false;
            private boolean crossOrigin = false;
            private boolean proxy = false;

            private Builder() {}

            /// Sets the id of the view that asks.
            public Builder viewId(int v) {
                this.viewId = v;
                return this;
            }

            /// Sets the top-level site of the page.
            public Builder topLevelSite(String v) {
                this.topLevelSite = v;
                return this;
            }

            /// Sets the resource asking.
            public Builder url(String v) {
                this.url = v;
                return this;
            }

            /// Sets the scheme, e.g. "Basic", "Digest", "Negotiate", "Bearer".
            public Builder scheme(String v) {
                this.scheme = v;
                return this;
            }

            /// Sets the server's realm, when it sent one.
            public Builder realm(String v) {
                this.realm = v;
                return this;
            }

            /// Sets whether an earlier attempt for this challenge failed.
            public Builder previousFailed(boolean v) {
                this.previousFailed = v;
                return this;
            }

            /// Sets whether the resource is not of the page's own origin.
            public Builder crossOrigin(boolean v) {
                this.crossOrigin = v;
                return this;
            }

            /// Sets whether the challenge comes from a proxy (`407`).
            public Builder proxy(boolean v) {
                this.proxy = v;
                return this;
            }

            /// Builds the [AuthChallenge].
            public AuthChallenge build() {
                // No field is required; build accepts the defaults as they are.
                return new AuthChallenge(viewId, topLevelSite, url, scheme, realm, previousFailed, crossOrigin, proxy);
            }
        }
    }

    /// A username/password pair. The password is never printed.
    record AuthCredentials(String username, String password) {

        /**
         * Masks only the printed form. The record's generated equals and hashCode still include
         * the password, and password() returns it as stored.
         */
        @Override
        public String toString() {
            return "AuthCredentials[" + username + ", ****]";
        }
    }

    /// The kind of certificate problem, for the host's benefit.
    enum CertificateProblem {

        /**
         * Compared by identity through Objects.equals in CertificateError.equals and printed by
         * name in its toString.
         */
        EXPIRED, NOT_YET_VALID, HOSTNAME_MISMATCH, UNKNOWN_AUTHORITY, OTHER
    }

    /// A certificate that failed validation.
    final class CertificateError {

        /// The id of the view that asks.
        private final int viewId;
        /// The top-level site of the page.
        private final String topLevelSite;
        /// The requesting URL.
        private final String url;
        /// The host.
        private final String host;
        /// The port.
        private final int port;
        /// The problem.
        private final CertificateProblem problem;
        /// A description of the cause, for the host's log and dialog.
        private final String message;
        /// The offered chain.
        private final List<X509Certificate> chain;

        /**
         * Stores each value as passed, with no checks; problem, message and chain may all be null.
         */
        private CertificateError(int viewId, String topLevelSite, String url, String host, int port, CertificateProblem problem, String message, List<X509Certificate> chain) {
            this.viewId = viewId;
            this.topLevelSite = topLevelSite;
            this.url = url;
            this.host = host;
            this.port = port;
            this.problem = problem;
            this.message = message;
            this.chain = chain;
        }

        /// Starts a builder with all fields defaulted.
        public static Builder builder() {
            return new Builder();
        }

        /// Copies this value into a builder.
        public Builder toBuilder() {
            // The builder gets the same chain list object, so a value built from it refers to that
            // list too.
            Builder b = new Builder();
            b.viewId = this.viewId;
            b.topLevelSite = this.topLevelSite;
            b.url = this.url;
            b.host = this.host;
            b.port = this.port;
            b.problem = this.problem;
            b.message = this.message;
            b.chain = this.chain;
            return b;
        }

        /// The id of the view that asks.
        public int viewId() {
            return viewId;
        }

        /// The top-level site of the page.
        public String topLevelSite() {
            return topLevelSite;
        }

        /// The requesting URL.
        public String url() {
            return url;
        }

        /// The host.
        public String host() {
            return host;
        }

        /// The port.
        public int port() {
            return port;
        }

        /// The problem.
        public CertificateProblem problem() {
            return problem;
        }

        /// A description of the cause, for the host's log and dialog.
        public String message() {
            return message;
        }

        /// The offered chain.
        public List<X509Certificate> chain() {
            return chain;
        }

        @Override
        public boolean equals(Object o) {
            // port is compared with ==. chain uses List.equals, which is element by element and
            // order-sensitive, so the same certificates in another order do not match.
            return o instanceof CertificateError x
                    && (this.viewId == x.viewId
                    && Objects.equals(this.topLevelSite, x.topLevelSite)
                    && Objects.equals(this.url, x.url)
                    && Objects.equals(this.host, x.host)
                    && this.port == x.port
                    && Objects.equals(this.problem, x.problem)
                    && Objects.equals(this.message, x.message)
                    && Objects.equals(this.chain, x.chain));
        }

        @Override
        public int hashCode() {
            // Same 31-chaining as equals covers. A null chain or problem adds 0, and a list's hash
            // depends on element order, consistent with equals.
            int h = 1;
            h = 31 * h + Integer.hashCode(this.viewId);
            h = 31 * h + Objects.hashCode(this.topLevelSite);
            h = 31 * h + Objects.hashCode(this.url);
            h = 31 * h + Objects.hashCode(this.host);
            h = 31 * h + Integer.hashCode(this.port);
            h = 31 * h + Objects.hashCode(this.problem);
            h = 31 * h + Objects.hashCode(this.message);
            h = 31 * h + Objects.hashCode(this.chain);
            return h;
        }

        @Override
        public String toString() {
            // The chain appears through the list's own toString, which prints each certificate
            // through its toString.
            return "CertificateError[viewId=" + viewId + ", topLevelSite=" + topLevelSite + ", url=" + url + ", host=" + host + ", port=" + port + ", problem=" + problem + ", message=" + message + ", chain=" + chain + "]";
        }


        /// Builder for [CertificateError].
        public static final class Builder {

            /**
             * Unless set, port is 0 and problem is null; build accepts both.
             */
            private int viewId = 0;
            private String topLevelSite = null;
            private String url = null;
            private String host = null;
            private int port = 0;
            private CertificateProblem problem = null;
            private String message = null;
            private List<X509Certificate> chain = null;

            private Builder() {}

            /// Sets the id of the view that asks.
            public Builder viewId(int v) {
                this.viewId = v;
                return this;
            }

            /// Sets the top-level site of the page.
            public Builder topLevelSite(String v) {
                this.topLevelSite = v;
                return this;
            }

            /// Sets the requesting URL.
            public Builder url(String v) {
                this.url = v;
                return this;
            }

            /// Sets the host.
            public Builder host(String v) {
                this.host = v;
                return this;
            }

            /// Sets the port.
            public Builder port(int v) {
                this.port = v;
                return this;
            }

            /// Sets the problem.
            public Builder problem(CertificateProblem v) {
                this.problem = v;
                return this;
            }

            /// Sets the description of the cause.
            public Builder message(String v) {
                this.message = v;
                return this;
            }

            /// Sets the offered chain.
            public Builder chain(List<X509Certificate> v) {
                this.chain = v;
                return this;
            }

            /// Builds the [CertificateError].
            public CertificateError build() {
                // Does not require a problem, host or chain before building.
                return new CertificateError(viewId, topLevelSite, url, host, port, problem, message, chain);
            }
        }
    }

    /// What the server asked for, handed to [NetHandler#selectClientCertificate].
    final class ClientCertificateRequest {

        /// The id of the view that asks.
        private final int viewId;
        /// The top-level site of the page.
        private final String topLevelSite;
        /// The requesting URL.
        private final String url;
        /// The host.
        private final String host;
        /// The port.
        private final int port;
        /// The issuers the server will accept.
        private final List<X500Principal> issuers;
        /// The acceptable key types, by JCA name.
        private final List<String> keyTypes;

        /**
         * Stores each value as passed; issuers and keyTypes keep the caller's list objects, and
         * either may be null.
         */
        private ClientCertificateRequest(int viewId, String topLevelSite, String url, String host, int port, List<X500Principal> issuers, List<String> keyTypes) {
            this.viewId = viewId;
            this.topLevelSite = topLevelSite;
            this.url = url;
            this.host = host;
            this.port = port;
            this.issuers = issuers;
            this.keyTypes = keyTypes;
        }

        /// Starts a builder with all fields defaulted.
        public static Builder builder() {
            return new Builder();
        }

        /// Copies this value into a builder.
        public Builder toBuilder() {
            // Hands the same issuers and keyTypes list objects to the builder, so a modified copy
            // still shares them unless a setter replaces them.
            Builder b = new Builder();
            b.viewId = this.viewId;
            b.topLevelSite = this.topLevelSite;
            b.url = this.url;
            b.host = this.host;
            b.port = this.port;
            b.issuers = this.issuers;
            b.keyTypes = this.keyTypes;
            return b;
        }

        /// The id of the view that asks.
        public int viewId() {
            return viewId;
        }

        /// The top-level site of the page.
        public String topLevelSite() {
            return topLevelSite;
        }

        /// The requesting URL.
        public String url() {
            return url;
        }

        /// The host.
        public String host() {
            return host;
        }

        /// The port.
        public int port() {
            return port;
        }

        /// The issuers the server will accept.
        public List<X500Principal> issuers() {
            return issuers;
        }

        /// The acceptable key types, by JCA name.
        public List<String> keyTypes() {
            return keyTypes;
        }

        @Override
        public boolean equals(Object o) {
            // Both lists are compared with List.equals, so the issuers must match element by
            // element in the same order.
            return o instanceof ClientCertificateRequest x
                    && (this.viewId == x.viewId
                    && Objects.equals(this.topLevelSite, x.topLevelSite)
                    && Objects.equals(this.url, x.url)
                    && Objects.equals(this.host, x.host)
                    && this.port == x.port
                    && Objects.equals(this.issuers, x.issuers)
                    && Objects.equals(this.keyTypes, x.keyTypes));
        }

        @Override
        public int hashCode() {
            // Follows the field order of equals: a null list adds 0, and port adds its int value.
            int h = 1;
            h = 31 * h + Integer.hashCode(this.viewId);
            h = 31 * h + Objects.hashCode(this.topLevelSite);
            h = 31 * h + Objects.hashCode(this.url);
            h = 31 * h + Objects.hashCode(this.host);
            h = 31 * h + Integer.hashCode(this.port);
            h = 31 * h + Objects.hashCode(this.issuers);
            h = 31 * h + Objects.hashCode(this.keyTypes);
            return h;
        }

        @Override
        public String toString() {
            // Lists print through their own toString, so an empty list shows as "[]" and an unset
            // one as "null".
            return "ClientCertificateRequest[viewId=" + viewId + ", topLevelSite=" + topLevelSite + ", url=" + url + ", host=" + host + ", port=" + port + ", issuers=" + issuers + ", keyTypes=" + keyTypes + "]";
        }


        /// Builder for [ClientCertificateRequest].
        public static final class Builder {

            /**
             * Defaults give port 0 and null lists, not empty ones.
             */
            private int viewId = 0;
            private String topLevelSite = null;
            private String url = null;
            private String host = null;
            private int port = 0;
            private List<X500Principal> issuers = null;
            private List<String> keyTypes = null;

            private Builder() {}

            /// Sets the id of the view that asks.
            public Builder viewId(int v) {
                this.viewId = v;
                return this;
            }

            /// Sets the top-level site of the page.
            public Builder topLevelSite(String v) {
                this.topLevelSite = v;
                return this;
            }

            /// Sets the requesting URL.
            public Builder url(String v) {
                this.url = v;
                return this;
            }

            /// Sets the host.
            public Builder host(String v) {
                this.host = v;
                return this;
            }

            /// Sets the port.
            public Builder port(int v) {
                this.port = v;
                return this;
            }

            /// Sets the issuers the server will accept.
            public Builder issuers(List<X500Principal> v) {
                this.issuers = v;
                return this;
            }

            /// Sets the acceptable key types, by JCA name.
            public Builder keyTypes(List<String> v) {
                this.keyTypes = v;
                return this;
            }

            /// Builds the [ClientCertificateRequest].
            public ClientCertificateRequest build() {
                // Applies no validation.
                return new ClientCertificateRequest(viewId, topLevelSite, url, host, port, issuers, keyTypes);
            }
        }
    }

    /// An identity selected for a client-certificate request: a private key and its certificate chain.
    final class ClientCertificate {

        private final PrivateKey key;
        private final List<X509Certificate> chain;

        private ClientCertificate(PrivateKey key, List<X509Certificate> chain) {
            // List.copyOf throws NullPointerException for a null chain or any null element, and it
            // returns an unmodifiable list, so later changes to the caller's list do not reach
            // this value. key is stored as given.
            chain = List.copyOf(chain);
            this.key = key;
            this.chain = chain;
        }

        /**
         * The only way to create one, with no builder. An empty chain is accepted and becomes an
         * empty unmodifiable list.
         */
        public static ClientCertificate of(PrivateKey key, List<X509Certificate> chain) {
            return new ClientCertificate(key, chain);
        }

        /// The private key.
        public PrivateKey key() {
            return key;
        }

        /// The certificate chain (an unmodifiable copy).
        public List<X509Certificate> chain() {
            return chain;
        }

        @Override
        public boolean equals(Object o) {
            // key is compared with the PrivateKey's own equals, and chain element by element in
            // order.
            return o instanceof ClientCertificate x
                    && (Objects.equals(this.key, x.key)
                    && Objects.equals(this.chain, x.chain));
        }

        @Override
        public int hashCode() {
            // Hash over key then chain, matching the fields equals compares; a null key adds 0.
            int h = 1;
            h = 31 * h + Objects.hashCode(this.key);
            h = 31 * h + Objects.hashCode(this.chain);
            return h;
        }

        @Override
        public String toString() {
            return "ClientCertificate[key=" + key + ", chain=" + chain + "]";
        }
    }
}
