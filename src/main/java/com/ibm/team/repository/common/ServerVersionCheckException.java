package com.ibm.team.repository.common;

/**
 * Thrown when the server says this client's version may not connect to it. It carries the
 * upgrade URI and the server and client versions.
 */
public class ServerVersionCheckException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * These fields are serialized with the exception, unlike the inherited origin, which is
     * transient.
     */
    private final String uri;

    private final String serverVersion;

    private final String clientVersion;

    public ServerVersionCheckException(String message, String uri, String serverVersion, String clientVersion, Object origin, Throwable cause) {
        // Origin and cause go to the superclass. The origin is lost on serialization.
        super(origin, message, cause);
        this.uri = uri;
        this.serverVersion = serverVersion;
        this.clientVersion = clientVersion;
    }

    public ServerVersionCheckException(String message, String uri, String serverVersion, String clientVersion, Object origin) {
        super(origin, message);
        this.uri = uri;
        this.serverVersion = serverVersion;
        this.clientVersion = clientVersion;
    }

    /**
     * Message-only form. getUri, getServerVersion and getClientVersion all return null.
     */
    public ServerVersionCheckException(String message) {
        super(message);
        this.uri = null;
        this.serverVersion = null;
        this.clientVersion = null;
    }

    /**
     * @return the URI where a compatible client can be found, or <code>null</code>
     */
    public String getUri() {
        return uri;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }
}
