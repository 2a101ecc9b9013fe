/*
 * The trust manager every TLS context of the transport uses. It validates the server's chain and
 * host name against the chosen roots (the system's or the JDK's, plus a test CA when the test hook
 * names one). A chain that fails is let through only when the TLS decisions allow that very
 * certificate at that host and port; otherwise the failure travels as an
 * UntrustedCertificateException carrying the chain, so the host can be asked. With soft-fail
 * revocation a trusted chain is then checked over OCSP, stapled answer first.
 */
package dev.calbevel.armaweave.net;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/** Server-certificate trust with per-place allowances and optional revocation checks. */
final class HostTrust extends X509ExtendedTrustManager {

    private final X509ExtendedTrustManager roots;
    private final TlsDecisions decisions;
    private final OcspCheck ocsp;

    private HostTrust(X509ExtendedTrustManager roots, TlsDecisions decisions, OcspCheck ocsp) {
        this.roots = roots;
        this.decisions = decisions;
        this.ocsp = ocsp;
    }

    /** The trust manager for {@code settings}; {@code ocsp} is null unless revocation is checked. */
    static X509ExtendedTrustManager of(NetSettings settings, TlsDecisions decisions, OcspCheck ocsp) {
        try {
            KeyStore store = settings.trust() == NetSettings.TrustSource.SYSTEM
                    ? SystemTrust.load() : SystemTrust.jdkDefault().store();
            TestHooks.addTestCa(store);
            TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            f.init(store);
            for (TrustManager t : f.getTrustManagers()) {
                if (t instanceof X509ExtendedTrustManager x) return new HostTrust(x, decisions, ocsp);
            }
            throw new IllegalStateException("No X.509 trust manager");
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("Cannot build the TLS trust", e);
        }
    }

    /** Whether connections check revocation, so the handshake may block on a responder. */
    static boolean checksRevocation(NetSettings settings) {
        return settings.revocation() == NetSettings.Revocation.SOFT_FAIL;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        String host = engine.getPeerHost();
        int port = engine.getPeerPort();
        try {
            roots.checkServerTrusted(chain, authType, engine);
        } catch (CertificateException e) {
            if (chain.length > 0 && host != null && decisions.isAllowed(host, port, chain[0])) return;
            throw new UntrustedCertificateException(host, port, List.of(chain), e);
        }
        revocation(chain, engine.getHandshakeSession());
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        // The name the handshake was started for, never a reverse lookup.
        SSLSession session = socket instanceof javax.net.ssl.SSLSocket ssl ? ssl.getHandshakeSession() : null;
        String host = session == null ? null : session.getPeerHost();
        try {
            roots.checkServerTrusted(chain, authType, socket);
        } catch (CertificateException e) {
            if (chain.length > 0 && host != null && decisions.isAllowed(host, socket.getPort(), chain[0])) return;
            throw new UntrustedCertificateException(host, socket.getPort(), List.of(chain), e);
        }
        revocation(chain, session);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Without a connection there is no host to check the name against, nor a place to allow.
        roots.checkServerTrusted(chain, authType);
        revocation(chain, null);
    }

    /** The OCSP check of a trusted chain, with the response stapled to the handshake if any. */
    private void revocation(X509Certificate[] chain, SSLSession session) throws CertificateException {
        if (ocsp == null) return;
        byte[] stapled = null;
        if (session instanceof ExtendedSSLSession x && !x.getStatusResponses().isEmpty()) {
            stapled = x.getStatusResponses().get(0);
        }
        ocsp.check(chain, roots.getAcceptedIssuers(), stapled);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
        roots.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
        roots.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        roots.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return roots.getAcceptedIssuers();
    }
}
