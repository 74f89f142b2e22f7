package com.ibm.team.repository.transport.client;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The server refused the request because the user is not (or not successfully) authenticated.
 */
public class AuthenticationException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    private final String requestUri;

    /**
     * @param requestUri the URI of the refused request
     */
    public AuthenticationException(String message, String requestUri) {
        super(message);
        this.requestUri = requestUri;
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
        this.requestUri = null;
    }

    /**
     * @return the URI of the refused request, or <code>null</code>
     */
    public String getRequestUri() {
        return requestUri;
    }
}
