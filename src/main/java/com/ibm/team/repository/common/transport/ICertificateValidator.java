package com.ibm.team.repository.common.transport;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Decides about a server certificate that the JVM does not trust.
 */
public interface ICertificateValidator {

    /**
     * Returned for each untrusted certificate; the constants differ only in how long an acceptance
     * lasts, from none to the life of the JVM.
     */
    enum Trust {
        /** Refuse the certificate. */
        REJECT,
        /** Accept it for this connection only. */
        ACCEPT_CONNECTION,
        /** Accept it as long as the server object lives. */
        ACCEPT_SESSION,
        /** Accept it as long as the JVM runs. */
        ACCEPT_PERMANENT
    }

    /**
     * @param certificate the certificate of the server
     * @param problem why the certificate is not trusted
     */
    Trust validate(X509Certificate certificate, CertificateException problem);
}
