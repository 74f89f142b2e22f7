package com.ibm.team.repository.transport.client;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Creates TLS contexts.
 */
public class SSLContextUtil {

    private static final String PROTOCOL = "TLS"; //$NON-NLS-1$

    /**
     * @return a TLS context trusting what the trust manager trusts, or <code>null</code> if the
     *         JVM cannot make one
     */
    public static SSLContext createSSLContext(TrustManager trustManager) {
        return createSSLContext(null, trustManager);
    }

    /**
     * @param keyManagers the client certificates to offer, or <code>null</code> for none
     * @return a TLS context, or <code>null</code> if the JVM cannot make one
     */
    static SSLContext createSSLContext(KeyManager[] keyManagers, TrustManager trustManager) {
        try {
            // No provider for "TLS" ends in the catch below rather than an exception to the
            // caller.
            SSLContext context = SSLContext.getInstance(PROTOCOL);
            // A null random source lets the JVM pick its default.
            context.init(keyManagers, new TrustManager[] { trustManager }, null);
            return context;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
