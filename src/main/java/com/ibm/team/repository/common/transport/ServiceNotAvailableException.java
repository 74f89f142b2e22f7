package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The server does not offer the service that was called.
 */
public class ServiceNotAvailableException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Message only: the server does not offer the service, and no underlying exception is
     * attached.
     */
    public ServiceNotAvailableException(String message) {
        super(message);
    }
}
