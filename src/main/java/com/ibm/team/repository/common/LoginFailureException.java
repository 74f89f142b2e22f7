package com.ibm.team.repository.common;

/**
 * Thrown when a login is refused, e.g. because the server does not know the user.
 */
public class LoginFailureException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * The cause keeps the underlying failure behind the refusal.
     */
    public LoginFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
