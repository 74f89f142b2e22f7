package com.ibm.team.repository.common;

/**
 * Thrown when the logged-in user may not read or change an item.
 */
public class PermissionDeniedException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    public PermissionDeniedException(String message) {
        super(message);
    }

    /**
     * For a denial caused by a lower-level exception. That exception is kept as the cause.
     */
    public PermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
