/*
 * Drives logins over HTTPS against one StandInServer shared by the class, started once before the
 * tests and stopped after them. Each test builds its own repository through repository(), whose
 * handler answers every challenge with a fixed login info, then calls login, checks the logged-in
 * user id and logs out. The static flags of Handler are shared by all repositories in the JVM. A
 * test that sets refuse must therefore clear it in a finally block, or later logins would be
 * refused too.
 */
package com.ibm.team.repository.client.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.internal.LenientCertificateHandler;
import com.ibm.team.repository.client.internal.TeamRepository;
import com.ibm.team.repository.client.internal.login.KeyStoreKeyManagerProvider;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.stub.StandInServer;
import com.ibm.team.repository.transport.client.InvalidCertificateOrSmartcardException;

import java.nio.file.Path;
import java.security.Permission;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

/**
 * Logins to the stand-in over HTTPS: its self-signed certificate is trusted through the certificate
 * handlers of the tests' plugin.xml or by accepting all certificates; the client certificate of
 * stubs/alice.p12 logs in as alice.
 */
class CertificateLoginTest {

    /**
     * Path.of turns the relative path into the platform's separator form; the file is found
     * relative to the working directory.
     */
    private static final String ALICE_P12 = Path.of("stubs/alice.p12").toString();

    private static StandInServer server;

    /**
     * The tests' certificate handler, contributed with a better priority than LenientCertificateHandler:
     * refuses while {@link #refuse} is set, else answers as LenientCertificateHandler does.
     */
    public static class Handler extends LenientCertificateHandler {
        /**
         * Volatile because evaluate may be called on a connection thread while the test thread
         * sets and reads these fields.
         */
        static volatile boolean refuse;
        /**
         * The last certificate evaluate was asked about, read by the test to check which
         * certificate reached the handler.
         */
        static volatile X509Certificate asked;

        public Trust evaluate(ITeamRepository repository, X509Certificate certificate, CertificateException problem) {
            // Recorded before the decision, so the certificate is available even when the
            // handshake is refused.
            asked = certificate;
            return refuse ? Trust.REJECT : super.evaluate(repository, certificate, problem);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Starting the platform only when it is not already running lets this class share a JVM
        // with tests that started it first.
        if (!TeamPlatform.isStarted())
            TeamPlatform.startup();
        // The final true gives an HTTPS server, as the handshake failures below show; the URL is
        // always read back from getRepositoryURL rather than built from the port argument.
        server = new StandInServer(0, "/ctx", Path.of("stubs/users.txt"), true);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static ITeamRepository repository(ILoginInfo2 loginInfo) {
        ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(server.getRepositoryURL());
        // The cast makes ILoginHandler2 the lambda's target type; the same login info is returned
        // on every challenge.
        repository.registerLoginHandler((ILoginHandler2) r -> loginInfo);
        return repository;
    }

    @Test
    void serverCertificateTrust() throws Exception {
        ITeamRepository repository = repository(new UsernameAndPasswordLoginInfo("alice", "alice-pw"));
        Handler.refuse = true;
        try {
            // With the handler refusing, the failure surfaces as a ConnectionException wrapping
            // the SSL handshake error rather than as a login error.
            ConnectionException refused = assertThrows(ConnectionException.class, () -> repository.login(null));
            assertTrue(refused.getCause() instanceof SSLHandshakeException, String.valueOf(refused.getCause()));
            // The certificate the handler saw is the server's own, issued for 127.0.0.1.
            assertEquals("CN=127.0.0.1", Handler.asked.getSubjectX500Principal().getName());

            // Accepting all certificates lets the login through although Handler still refuses, so
            // this switch overrides the handler's answer; it is global, hence reset right after.
            TeamRepository.setAcceptAllCertificates(true);
            try {
                repository.login(null);
            } finally {
                TeamRepository.setAcceptAllCertificates(false);
            }
        } finally {
            // Cleared even when an assertion fails, since refuse would otherwise reject the
            // certificate for every later test.
            Handler.refuse = false;
        }
        assertEquals("alice", repository.loggedInContributor().getUserId());
        repository.logout();

        // With refuse cleared, Handler falls back to LenientCertificateHandler's answer, and a
        // fresh repository logs in without the accept-all switch.
        ITeamRepository accepting = repository(new UsernameAndPasswordLoginInfo("bob", "bob-pw"));
        accepting.login(null);
        assertEquals("bob", accepting.loggedInContributor().getUserId());
        accepting.logout();
    }

    @Test
    void clientCertificateLogin() throws Exception {
        // "alice-key" opens the key store; no user id is given, yet the login below comes out as
        // alice, so the client certificate identifies the user.
        ITeamRepository repository = repository(new SSLCertificateLoginInfo(ALICE_P12, "alice-key"));
        repository.login(null);
        assertEquals("alice", repository.loggedInContributor().getUserId());
        assertEquals("alice", repository.getUserId());
        repository.logout();

        // getAliases opens the key store itself and lists its single key entry.
        assertEquals(List.of("alice"), new SSLCertificateLoginInfo(ALICE_P12, "alice-key").getAliases());

        // The account password, not the key store's, so opening the key store fails and login
        // reports the INVALID_PASSWORD message.
        ITeamRepository wrongPassword = repository(new SSLCertificateLoginInfo(ALICE_P12, "alice-pw"));
        TeamRepositoryException e = assertThrows(InvalidCertificateOrSmartcardException.class, () -> wrongPassword.login(null));
        assertEquals(Messages.getClientString("KeyStoreLoginInfo.INVALID_PASSWORD"), e.getMessage());
    }

    @Test
    @DisabledOnOs(OS.WINDOWS)
    void smartCardNeedsWindows() {
        // Off Windows the smart card key store cannot be initialized, so login fails with the
        // ERROR_INITIALIZING message and the no-argument info lists no aliases.
        ITeamRepository repository = repository(new SmartCardLoginInfo("alice"));
        TeamRepositoryException e = assertThrows(InvalidCertificateOrSmartcardException.class, () -> repository.login(null));
        assertEquals(Messages.getClientString("KeyStoreLoginInfo.ERROR_INITIALIZING"), e.getMessage());
        assertTrue(new SmartCardLoginInfo().getAliases().isEmpty());

        // the provider of the smart card's key manager factory registers it under a security manager too
        System.setSecurityManager(new SecurityManager() {
            // Allows every permission, so only the provider's own behaviour under an installed
            // manager is exercised.
            public void checkPermission(Permission permission) {
            }
        });
        try {
            assertNotNull(new KeyStoreKeyManagerProvider().getService("KeyManagerFactory", KeyStoreKeyManagerProvider.KEY_MANAGER_PROVIDER_NAME));
        } finally {
            // Removed in finally so the remaining tests in the JVM do not run under it.
            System.setSecurityManager(null);
        }
    }
}
