package com.ibm.team.repository.common;

/**
 * Thrown when the server's external user registry is not of a known kind.
 */
public class UnknownUserRegistryException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is chained.
     */
    public UnknownUserRegistryException(String message) {
        super(message);
    }
}
