package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The versions of client and server do not fit together.
 */
public class VersionMismatchException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * The message is the only detail carried; there is no field for either version.
     */
    public VersionMismatchException(String message) {
        super(message);
    }
}
