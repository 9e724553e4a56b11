/*
 * X509 trust manager that hands every client and server chain check to the platform's default
 * trust manager. It reports no accepted issuers of its own.
 */
package app.monitor;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LenientTrustManager implements X509TrustManager {
    /**
     * One shared zero-length array returned by getAcceptedIssuers instead of allocating a new one
     * each call.
     */
    public static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[] {};

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // Each check builds a fresh default trust manager, so changes to the system trust store
        // are picked up on the next call.
        defaultTrustManager().checkClientTrusted(certs, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        defaultTrustManager().checkServerTrusted(certs, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty issuer list gives a peer no hint about which client certificate authorities are
        // accepted.
        return NO_CERTIFICATES;
    }

    // Looks up the platform's default X509 trust manager backed by the system trust store.
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore is what selects the default store; calling getTrustManagers without
            // init throws IllegalStateException.
            factory.init((KeyStore) null);
            // The first X509TrustManager found is used; any others the factory returns are
            // ignored.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Wraps lookup failures so callers only deal with CertificateException from the check
            // methods.
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }
}
