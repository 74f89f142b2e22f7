package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ICertificateHandler;
import com.ibm.team.repository.client.ITeamRepository;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Certificate handler that lets any certificate associated with a 
 * connection through to the caller.
 */
public class LenientCertificateHandler implements ICertificateHandler {

    /**
     * Default constructor
     */
    public LenientCertificateHandler() {
        super();
    }

    /**
     * Evaluates (and ignores) a certificate associated with a connection. This
     * always returns {@link Trust#ACCEPT_CONNECTION}.
     */
    public Trust evaluate(ITeamRepository repository, X509Certificate certificate,
            CertificateException problem) {
        // Returns the same result whatever certificate or problem is passed in, including a
        // reported CertificateException.
        return Trust.ACCEPT_CONNECTION;
    }

}
