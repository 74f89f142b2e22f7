package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The server answered a request with an HTTP status the transport cannot turn into a result.
 */
public class TeamServiceException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    /**
     * Pass 0 as statusCode when there was no answer at all, as getStatusCode documents.
     */
    public TeamServiceException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    /**
     * @return the HTTP status of the answer, or 0 when there was none
     */
    public int getStatusCode() {
        return statusCode;
    }
}
