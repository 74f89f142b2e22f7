/*
 * Tests the client-side repository against the fixture server. It covers login and logout with
 * participants notified in order, the error states that failed logins leave, and keeping separate
 * sessions apart while a JVM-wide cookie handler is installed. It also checks property-change
 * events, retry policy and statistics on service calls, and RepositoryUtil queries together with
 * client library creation. Several tests change global or server state (the default cookie
 * handler, the server version) and restore it in finally blocks so that later tests see the
 * original values.
 */
package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.client.ILicenseClient;
import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ILoginInfo2;
import com.ibm.team.repository.client.IRetryPolicy;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.login.UsernameAndPasswordLoginInfo;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;
import com.ibm.team.repository.client.util.RepositoryUtil;
import com.ibm.team.repository.common.LoginFailureException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.ServerVersionCheckException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.transport.client.InvalidUserCredentialsException;

import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class TeamRepositoryTest extends StandInTestCase {

    /** Records the login participants' calls. */
    static class Participant implements ITeamRepository.ILoginParticipant {
        /**
         * A copy-on-write list allows participants to be called from another thread. The tests
         * compare it with List.of, so both the order and the count of calls matter.
         */
        final List<String> calls = new CopyOnWriteArrayList<String>();
        public void handleLogin(ITeamRepository repository) {
            // The user id is recorded at call time, which shows that the repository already knows
            // its user when participants run.
            calls.add("login " + repository.getUserId());
        }
        public void handleLogout(ITeamRepository repository) {
            calls.add("logout");
        }
    }

    @Test
    void logsInWithUserIdAndPasswordAndOut() throws Exception {
        // An unmanaged repository keeps this login state away from the service's shared instances.
        ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(server.getRepositoryURL());
        repository.registerLoginHandler(new ILoginHandler2() {
            public ILoginInfo2 challenge(ITeamRepository teamRepository) {
                return new UsernameAndPasswordLoginInfo("alice", "alice-pw");
            }
        });
        Participant participant = new Participant();
        repository.addLoginParticipant(participant);
        // The repository starts logged out even though a handler is registered, because login
        // happens only when login is called.
        assertFalse(repository.loggedIn());

        repository.login(null);
        assertTrue(repository.loggedIn());
        assertEquals(ITeamRepository.STATE_LOGGED_IN, repository.getState());
        // The display name comes from the server's contributor record for this user.
        assertEquals("Alice Ambler", repository.loggedInContributor().getName());
        assertEquals(server.getContributor(server.getUser("alice")).getItemId(), repository.loggedInContributor().getItemId());
        assertEquals(server.getRepositoryRoot().getItemId(), repository.root().getItemId());
        // The repository id is the id of its root item.
        assertEquals(repository.root().getItemId(), repository.getId());
        assertEquals("alice", repository.getUserId());
        // Login notifies the participant exactly once.
        assertEquals(List.of("login alice"), participant.calls);

        repository.logout();
        assertFalse(repository.loggedIn());
        assertEquals(ITeamRepository.STATE_LOGGED_OUT, repository.getState());
        // Logout adds a single entry after the login entry.
        assertEquals(List.of("login alice", "logout"), participant.calls);
    }

    @Test
    void refusesAWrongPasswordAndAnIncompatibleServer() throws Exception {
        ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(server.getRepositoryURL());
        repository.registerLoginHandler(handler("alice", "wrong"));
        // A wrong password fails with InvalidUserCredentialsException, which is a
        // TeamRepositoryException.
        TeamRepositoryException e = assertThrows(TeamRepositoryException.class, () -> repository.login(null));
        assertTrue(e instanceof InvalidUserCredentialsException, e.toString());
        // The failure leaves the AUTH error state, and keeps the same exception object as the last
        // error.
        assertEquals(ITeamRepository.ERROR_STATE_AUTH, repository.getErrorState());
        assertSame(e, repository.getLastError());
        assertFalse(repository.loggedIn());

        String version = server.getServerVersion();
        // The server now reports a different version, so login fails the version check even with
        // correct credentials. The finally block restores the version for later tests.
        server.setServerVersion("9.9.9");
        try {
            repository.registerLoginHandler(handler("alice", "alice-pw"));
            assertThrows(ServerVersionCheckException.class, () -> repository.login(null));
            assertFalse(repository.loggedIn());
        } finally {
            server.setServerVersion(version);
        }

        // the server reports a user other than the one asked for
        Contributor guest = (Contributor) server.getContributor(server.getUser("guest"));
        // The guest contributor is saved with a different user id, so the server reports someone
        // other than the user who logged in. Login must reject this with LoginFailureException.
        guest.setUserId("someone-else");
        server.getItems().save(guest, null);
        repository.registerLoginHandler(handler("guest", "guest-pw"));
        assertThrows(LoginFailureException.class, () -> repository.login(null));
        assertFalse(repository.loggedIn());
    }

    @Test
    void recordsARejectedLoginAsAnAccessError() throws Exception {
        // The cast to TeamRepository allows it to be passed to ConnectionUtil.setConnectionError.
        TeamRepository repository = (TeamRepository) login("alice", "alice-pw");
        LoginFailureException e = new LoginFailureException("refused", null);
        // A LoginFailureException passed to setConnectionError returns false. It sets the AUTH
        // error state, keeps the exception, and leaves a logged-in repository logged out.
        assertFalse(ConnectionUtil.setConnectionError(e, repository));
        assertEquals(ITeamRepository.ERROR_STATE_AUTH, repository.getErrorState());
        assertSame(e, repository.getLastError());
        assertFalse(repository.loggedIn());
    }

    @Test
    void keepsEachRepositorysSessionApartFromTheJVMsCookieHandler() throws Exception {
        // The JVM-wide default handler is saved and a CookieManager is installed, so that every
        // connection could share one cookie store. The finally block puts the previous handler
        // back.
        CookieHandler previous = CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieManager());
        try {
            ITeamRepository alice = login("alice", "alice-pw");
            ITeamRepository bob = login("bob", "bob-pw");
            // The second login reports its own user, not the first session's user.
            assertEquals("bob", bob.loggedInContributor().getUserId());
            ITeamRepository wrong = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(server.getRepositoryURL());
            wrong.registerLoginHandler(handler("bob", "wrong"));
            // A wrong password is still refused while other sessions' cookies sit in the shared
            // handler.
            assertThrows(InvalidUserCredentialsException.class, () -> wrong.login(null));
            alice.logout();
            bob.logout();
        } finally {
            CookieHandler.setDefault(previous);
        }
    }

    @Test
    void tellsListenersOfPropertyChanges() throws Exception {
        ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(server.getRepositoryURL());
        // A copy-on-write list is used because events are polled for below and may arrive on
        // another thread.
        final List<String> changes = new CopyOnWriteArrayList<String>();
        IListener listener = new IListener() {
            public void handleEvents(List events) {
                for (Object event : events) {
                    IPropertyChangeEvent change = (IPropertyChangeEvent) event;
                    // getProperty is read from the concrete PropertyChangeEvent class.
                    changes.add(((com.ibm.team.repository.client.util.PropertyChangeEvent) change).getProperty()
                            + ":" + change.getOldValue() + "->" + change.getNewValue());
                }
            }
        };
        // Listeners are registered for just these five properties. The connection timeout and
        // alias changes are checked only through their getters.
        for (String property : new String[] { ITeamRepository.NAME, ITeamRepository.USERID, ITeamRepository.AUTO_LOGIN,
                ITeamRepository.SAVE_PASSWORD, ITeamRepository.URI_2 })
            repository.addGenericListener(property, listener);

        repository.setName("Team");
        repository.setUserId("bob");
        repository.setAutoLogin(true);
        repository.setSavePassword(true);
        repository.addAliasRepositoryURI("http://other.example/ctx/");
        repository.setConnectionTimeout(42);
        assertEquals("Team", repository.getName());
        assertEquals("bob", repository.getUserId());
        assertTrue(repository.getAutoLogin());
        assertTrue(repository.getSavePassword());
        assertTrue(repository.getAliasRepositoryURIs().contains("http://other.example/ctx/"));
        repository.removeAliasRepositoryURI("http://other.example/ctx/");
        assertFalse(repository.getAliasRepositoryURIs().contains("http://other.example/ctx/"));
        assertEquals(42, repository.getConnectionTimeout());
        // The same server is reached through a different host name, so the URI changes while still
        // pointing at the server.
        String newUri = server.getRepositoryURL().replace("127.0.0.1", "localhost");
        repository.changeRepositoryURI(newUri);
        assertEquals(newUri, repository.getRepositoryURI());

        // The test waits up to five seconds for at least five events before asserting.
        long end = System.currentTimeMillis() + 5000;
        while (changes.size() < 5 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(changes.contains("name:null->Team"), changes.toString());
        assertTrue(changes.contains("autoLogin:false->true"), changes.toString());
        assertTrue(changes.contains("savePassword:false->true"), changes.toString());
        assertTrue(changes.contains("uri:" + server.getRepositoryURL() + "->" + newUri), changes.toString());
        // Only the new user id is checked, not the value before it.
        assertTrue(changes.stream().anyMatch(c -> c.startsWith("userId:") && c.endsWith("->bob")), changes.toString());
    }

    @Test
    void callsServicesOnlyWhenLoggedInWithRetriesAndStatistics() throws Exception {
        ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(server.getRepositoryURL());
        // Before login, a service call throws NotLoggedInException.
        assertThrows(NotLoggedInException.class, () -> RepositoryUtil.getRepositoryVersion(repository, null));

        repository.registerLoginHandler(handler("bob", "bob-pw"));
        repository.login(null);
        final List<Integer> pauses = new ArrayList<Integer>();
        // This policy allows 2 retries and only for fetchDynamicPackages. It turns off automatic
        // re-login and records the retry number of each pause.
        repository.setRetryPolicy(new IRetryPolicy() {
            public boolean autoReLogin() {
                return false;
            }
            public int getMaxRetries(String serviceName, Method method) {
                return 2;
            }
            public void pauseBeforeRetry(String serviceName, Method method, int retryCount) {
                pauses.add(retryCount);
            }
            public boolean isRetryable(String serviceName, Method method, Throwable exception) {
                return method.getName().equals("fetchDynamicPackages");
            }
        });
        IRepositoryRemoteService service = (IRepositoryRemoteService) ((IClientLibraryContext) repository)
                .getServiceInterface(IRepositoryRemoteService.class);
        // A baseline is taken because login has already made calls to this service.
        long calls = repository.statistics().getServiceCallCount(IRepositoryRemoteService.class.getName());
        // The unknown package URI fails three times: the first call and two retries. That gives
        // pauses numbered 1 and 2, 3 more counted calls, and 2 counted retries.
        assertThrows(TeamRepositoryException.class, () -> service.fetchDynamicPackages(new String[] { "urn:unknown" }));
        assertEquals(List.of(1, 2), pauses);
        assertEquals(calls + 3, repository.statistics().getServiceCallCount(IRepositoryRemoteService.class.getName()));
        assertEquals(2, repository.statistics().getServiceRetryCount(IRepositoryRemoteService.class.getName()));
        repository.logout();
    }

    @Test
    void readsTheRepositoryFactsAndCreatesClientLibraries() throws Exception {
        // The repository id can be read from the URL alone, with no login. An address with nothing
        // listening gives null rather than an exception.
        assertEquals(server.getRepositoryRoot().getItemId(), RepositoryUtil.getRepositoryId(server.getRepositoryURL()));
        assertEquals(null, RepositoryUtil.getRepositoryId("http://127.0.0.1:1/nothing/"));

        ITeamRepository repository = login("alice", "alice-pw");
        Timestamp time = RepositoryUtil.getRepositoryTime(repository, null);
        // The server time must be within 60 seconds of the local clock.
        assertTrue(Math.abs(time.getTime() - System.currentTimeMillis()) < 60000);
        assertEquals(server.getServerVersion(), RepositoryUtil.getRepositoryVersion(repository, null));
        assertNotNull(RepositoryUtil.getRepositoryBuildId(repository, null));

        Object licenseClient = repository.getClientLibrary(ILicenseClient.class);
        // A client library is created on demand as the concrete LicenseClient, and a second
        // request returns the same instance.
        assertTrue(licenseClient instanceof LicenseClient);
        assertSame(licenseClient, repository.getClientLibrary(ILicenseClient.class));
        repository.logout();
    }
}
