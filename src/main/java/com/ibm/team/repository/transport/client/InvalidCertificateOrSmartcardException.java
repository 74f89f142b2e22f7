package com.ibm.team.repository.transport.client;

/**
 * The client certificate (from a key store or a smart card) cannot be used or was not accepted.
 */
public class InvalidCertificateOrSmartcardException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public InvalidCertificateOrSmartcardException(String message, Throwable cause) {
        super(message, cause);
    }
}
