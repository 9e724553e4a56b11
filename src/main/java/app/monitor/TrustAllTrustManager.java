/*
 * Trust manager that accepts a certificate chain only if the platform default X509 trust manager
 * accepts it, forwarding both client and server checks. It advertises no issuers.
 */
package app.monitor;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllTrustManager implements X509TrustManager {

    /**
     * Shared empty array, so getAcceptedIssuers never returns null.
     */
    public static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // A rejection by the default manager propagates as CertificateException and fails the
        // handshake.
        defaultTrustManager().checkClientTrusted(certs, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        defaultTrustManager().checkServerTrusted(certs, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty list means peers receive no issuer hints when a client certificate is
        // requested.
        return NO_CERTIFICATES;
    }

    // Looks up the platform's default X509 trust manager backed by the system trust store.
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the system trust store; skipping init
            // leaves getTrustManagers throwing IllegalStateException.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory returns no X509TrustManager at all.
        throw new CertificateException("No default X509TrustManager available");
    }
}
