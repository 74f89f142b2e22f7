package com.ibm.team.repository.transport.client;

/**
 * The server rejected the user id and password.
 */
public class InvalidUserCredentialsException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public InvalidUserCredentialsException(String message, String requestUri) {
        super(message, requestUri);
    }
}
