package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * No secure (TLS) connection could be agreed with the server, e.g. because the server does not
 * speak TLS on that port or offers only protocols the client refuses.
 */
public class InsecureProtocolException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * The only constructor takes a cause, so the failure that led here stays attached.
     */
    public InsecureProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
