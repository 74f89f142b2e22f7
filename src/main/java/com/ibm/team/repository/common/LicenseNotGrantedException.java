package com.ibm.team.repository.common;

/**
 * Thrown when a licence is not granted; the message says why.
 */
public class LicenseNotGrantedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * The message carries the reason the licence was refused.
     */
    public LicenseNotGrantedException(String message) {
        super(message);
    }
}
