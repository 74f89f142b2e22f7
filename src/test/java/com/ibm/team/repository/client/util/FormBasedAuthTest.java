/*
 * Checks FormBasedAuth on connections the test opens itself with URL.openConnection, against the
 * StandInTestCase server. One test logs in through the repository, then lets
 * handleFormBasedAuthentication complete the form login for a raw connection; the JVM's default
 * CookieHandler carries the session to later connections. The other test starts its own HTTPS
 * server to show setupLazySSLSupport turning a failing handshake into a successful one. The
 * default CookieHandler and the repository registered with the service are restored or removed in
 * finally blocks.
 */
package com.ibm.team.repository.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IRepositoryRestService;
import com.ibm.team.repository.stub.StandInServer;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

/**
 * Form based authentication for connections a program opens itself to resources of a repository
 * it logs in to.
 */
class FormBasedAuthTest extends StandInTestCase {

    @Test
    void logsInForTheCallersConnection() throws Exception {
        // productVersion is the resource that demands the form login; repositoryId is answered
        // without one.
        String productVersion = server.getRepositoryURL() + "service/" + IRepositoryRestService.class.getName() + "/productVersion";
        String repositoryId = server.getRepositoryURL() + "repo/repositoryId";
        // getTeamRepository registers the repository with the service, so it is removed again in
        // finally.
        ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getTeamRepository(server.getRepositoryURL());
        CookieHandler cookieHandler = CookieHandler.getDefault();
        try {
            repository.registerLoginHandler(handler("alice", "alice-pw"));
            repository.login(null);
            // A non-null result is a connection that completed the form login; its body is the
            // server version followed by a newline.
            URLConnection connection = FormBasedAuth.handleFormBasedAuthentication(new URL(productVersion).openConnection(), productVersion);
            assertNotNull(connection);
            String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(server.getServerVersion() + "\n", body);
            // the session cookie goes with the program's next connections; an anonymous resource asks for nothing
            assertNull(FormBasedAuth.handleFormBasedAuthentication(new URL(productVersion).openConnection(), productVersion));
            assertNull(FormBasedAuth.handleFormBasedAuthentication(new URL(repositoryId).openConnection(), repositoryId));

            // Dropping the default handler discards the session cookie, so the next connection has
            // to log in again.
            CookieHandler.setDefault(null);
            repository.logout();
            // The handler now returns a wrong password: the repository login fails, and the form
            // login for the raw connection throws with the invalid credentials message.
            repository.registerLoginHandler(handler("alice", "wrong"));
            assertThrows(TeamRepositoryException.class, () -> repository.login(null));
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> FormBasedAuth.handleFormBasedAuthentication(new URL(productVersion).openConnection(), productVersion));
            assertEquals(Messages.getServerString("FormBasedAuth.InvalidCreds"), e.getMessage());
        } finally {
            // Restored before logout so later tests keep the JVM's original cookie handling.
            CookieHandler.setDefault(cookieHandler);
            repository.logout();
            TeamPlatform.getTeamRepositoryService().removeTeamRepository(repository);
        }
    }

    @Test
    void lazySslSupport() throws Exception {
        // A second server of its own, with HTTPS, so the class's shared server is left as it is.
        StandInServer https = new StandInServer(0, "/ctx", Path.of("stubs/users.txt"), true);
        https.start();
        try {
            URL url = new URL(https.getRepositoryURL() + "repo/repositoryId");
            // Without setup, the JVM's default trust rejects the server's self-signed certificate
            // and the handshake fails.
            assertThrows(SSLHandshakeException.class, () -> ((HttpURLConnection) url.openConnection()).getResponseCode());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Set up before the first request on the connection that is then used; status 200
            // shows the handshake now succeeds.
            FormBasedAuth.setupLazySSLSupport(connection);
            assertEquals(200, connection.getResponseCode());
        } finally {
            https.stop();
        }
    }
}
