package com.ibm.team.repository.common.transport;

/**
 * The host name of the repository URL could not be resolved.
 */
public class HostUnknownException extends ConnectionException {

    private static final long serialVersionUID = 1L;

    /**
     * A ConnectionException, so handlers of that also catch this.
     */
    public HostUnknownException(String message, Throwable cause) {
        super(message, cause);
    }
}
