package com.ibm.team.repository.common.transport;

/**
 * Settings of the connections to one server.
 */
public class TeamServerConfiguration {

    /**
     * The default socket timeout, in seconds (the unit of the connection timeouts of the
     * repository API).
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 480;

    /**
     * Stored in milliseconds: 480 seconds is 480000 ms. volatile, so a change on one thread is
     * seen by threads that connect.
     */
    private volatile int socketTimeout = DEFAULT_SOCKET_TIMEOUT * 1000;

    /**
     * @param millis the time a connect or a read may block, in milliseconds; 0 means no limit
     */
    public void setSocketTimeout(int millis) {
        // Negative values are refused; 0 is allowed and means no limit.
        if (millis < 0)
            throw new IllegalArgumentException();
        this.socketTimeout = millis;
    }

    /**
     * @return the socket timeout in milliseconds; 0 means no limit
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }
}
