package com.ibm.team.repository.common.transport;

import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;

/**
 * The connection to one repository server: its URL, the credentials used to log in, and the
 * services it offers.
 */
public interface ITeamServer {

    /**
     * Log in with a user id and password (form based authentication).
     */
    void setCredentials(String userId, String password);

    /**
     * Log in through the HTTP Negotiate scheme of the JVM (Kerberos or integrated Windows
     * authentication) instead of a user id and password.
     * 
     * @param integratedWindows true for integrated Windows authentication, false for Kerberos
     */
    void setCredentials(boolean integratedWindows);

    /**
     * Log in with the client certificate that the given key managers offer over HTTPS.
     */
    void setCredentials(KeyManager[] keyManagers);

    /**
     * @return the repository URL, always ending with '/'
     */
    String getRepositoryURL();

    /**
     * @return the user id of the credentials, or <code>null</code> when there is none
     */
    String getUserid();

    /**
     * AbstractTeamServer returns the same configuration object on every call, so settings changed
     * on it stay with the server.
     */
    TeamServerConfiguration getConfiguration();

    /**
     * Send the requests through a proxy.
     * 
     * @param host the proxy host; <code>null</code> or empty for a direct connection
     * @param type "HTTP" (the default, also for <code>null</code>) or "SOCKS"
     * @param port the proxy port
     * @param userName the user of the proxy, or <code>null</code>
     * @param password the password of the proxy user, or <code>null</code>
     */
    void setProxy(String host, String type, int port, String userName, String password);

    /**
     * Drop the session with the server; the next protected request logs in again.
     */
    void closeConnections();

    /**
     * @return the service for the given interface, or <code>null</code> if there is none
     */
    ITeamService getService(Class serviceInterface);

    /**
     * @return true if the services run in this JVM
     */
    boolean isLocal();

    /**
     * @return the certificate chain the server presented on the last HTTPS connection, or
     *         <code>null</code>
     */
    X509Certificate[] getServerCertificatePath();
}
