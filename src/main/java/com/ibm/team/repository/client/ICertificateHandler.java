/*
 * Callback that judges a repository's X509 certificate, given the certificate exception, and
 * returns a Trust level for it.
 */
package com.ibm.team.repository.client;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public interface ICertificateHandler {
	
    /**
     * REJECT refuses the certificate; the other values accept it for one connection, a session or
     * permanently.
     */
    enum Trust {
	    REJECT,
	    ACCEPT_CONNECTION,
	    ACCEPT_SESSION,
	    ACCEPT_PERMANENT;
	}

	public Trust evaluate(ITeamRepository repo, X509Certificate cert, CertificateException ce);

}
