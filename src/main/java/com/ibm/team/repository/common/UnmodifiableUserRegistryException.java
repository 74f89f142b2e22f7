package com.ibm.team.repository.common;

/**
 * Thrown when a change is asked of an external user registry that cannot be written.
 */
public class UnmodifiableUserRegistryException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is chained.
     */
    public UnmodifiableUserRegistryException(String message) {
        super(message);
    }
}
