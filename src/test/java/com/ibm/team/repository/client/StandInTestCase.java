package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.stub.StandInServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the platform and a stand-in repository server on a free loopback port for the tests of
 * a class, and logs in to it the way a program does.
 */
public abstract class StandInTestCase {

    protected static StandInServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Another test class in the same JVM may have started the platform already. startup runs
        // only when it is not running.
        if (!TeamPlatform.isStarted())
            TeamPlatform.startup();
        // Port 0 takes any free port. The URL actually used is read back from the server on login.
        // The users file path is relative to the working directory.
        server = new StandInServer(0, Path.of("stubs/users.txt"));
        server.start();
    }

    @AfterAll
    static void stopServer() {
        // Static but reassigned for every test class, so each class gets a server of its own and
        // stops it.
        server.stop();
    }

    /** A login handler answering the given user id and password. */
    public static ITeamRepository.ILoginHandler handler(final String userId, final String password) {
        // Every challenge is answered with the same credentials.
        return new ITeamRepository.ILoginHandler() {
            public ILoginInfo challenge(ITeamRepository repository) {
                return new ILoginInfo() {
                    public String getUserId() {
                        return userId;
                    }
                    public String getPassword() {
                        return password;
                    }
                };
            }
        };
    }

    /** A new repository of its own for the stand-in's URL, logged in as the given user. */
    protected static ITeamRepository login(String userId, String password) throws TeamRepositoryException {
        // Unmanaged, so each call makes a new repository. A class can then log in as several
        // users, and a system property read when the repository is made takes effect.
        ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(server.getRepositoryURL());
        repository.registerLoginHandler(handler(userId, password));
        repository.login(null);
        return repository;
    }
}
