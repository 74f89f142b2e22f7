/*
 * Tests the license client library of a logged-in repository against the server's license service,
 * counting calls on that service to see which client calls reach the server and which the client
 * answers from its cache. Every license id these tests ask about is refused. Refusals from
 * assertLicense and checkLicenses share one cache that flushCache or a new login empties, while
 * refusals for a contributor are not cached. The last test watches the job that logout runs to
 * release leases. Counts are read as differences from a reading taken at the start of each test,
 * so calls made by other tests don't matter.
 */
package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.client.ILicenseClient;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.stub.LicenseService;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.jupiter.api.Test;

class LicenseClientTest extends StandInTestCase {

    /**
     * Reads how often the server's license service received the named method; the cast to the stub
     * class LicenseService gives access to getCalls.
     */
    private static int calls(String method) {
        return ((LicenseService) server.getService(ILicenseService.class)).getCalls(method);
    }

    private static ILicenseClient client(ITeamRepository repository) {
        // The client library is obtained from the repository it was logged in to, so each
        // repository has its own.
        return (ILicenseClient) repository.getClientLibrary(ILicenseClient.class);
    }

    @Test
    void assertLicenseIsRefusedFromTheCacheUntilFlushed() throws Exception {
        ILicenseClient client = client(login("alice", "alice-pw"));
        int before = calls("assertLicense");
        // The first refusal comes from the server and names the id in its message.
        LicenseNotGrantedException refused = assertThrows(LicenseNotGrantedException.class,
                () -> client.assertLicense("example.licence.a", null));
        assertTrue(refused.getMessage().contains("example.licence.a"), refused.getMessage());
        LicenseNotGrantedException again = assertThrows(LicenseNotGrantedException.class,
                () -> client.assertLicense("example.licence.a", null));
        // The second refusal is answered from the cache with the same message; across both calls
        // the server count rose by only one.
        assertEquals(refused.getMessage(), again.getMessage());
        assertEquals(before + 1, calls("assertLicense"));
        // After flushCache the next assertLicense goes to the server again.
        client.flushCache();
        assertThrows(LicenseNotGrantedException.class, () -> client.assertLicense("example.licence.a", null));
        assertEquals(before + 2, calls("assertLicense"));
    }

    @Test
    void checkLicensesRefusesEachId() throws Exception {
        String[] answers = client(login("alice", "alice-pw")).checkLicenses(Arrays.asList("example.licence.a",
                "example.licence.b"), null);
        // One answer per id, in the order asked, each naming its id.
        assertEquals(2, answers.length);
        assertTrue(answers[0].contains("example.licence.a"), answers[0]);
        assertTrue(answers[1].contains("example.licence.b"), answers[1]);
    }

    @Test
    void checkLicensesSharesTheCacheWithAssertLicenseUntilTheNextLogin() throws Exception {
        ITeamRepository repository = login("bob", "bob-pw");
        ILicenseClient client = client(repository);
        int checks = calls("checkLicenses");
        int asserts = calls("assertLicense");
        String[] answers = client.checkLicenses(Arrays.asList("example.licence.c", "example.licence.d"), null);
        // a cached refusal is still a refusal, with the server's message and no server call
        LicenseNotGrantedException refused = assertThrows(LicenseNotGrantedException.class,
                () -> client.assertLicense("example.licence.c", null));
        // The refusal checkLicenses cached for this id is what assertLicense reports, message
        // included.
        assertEquals(answers[0], refused.getMessage());
        assertEquals(asserts, calls("assertLicense"));
        // Repeating the same ids is answered wholly from the cache.
        assertArrayEquals(answers, client.checkLicenses(Arrays.asList("example.licence.c", "example.licence.d"), null));
        assertEquals(checks + 1, calls("checkLicenses"));
        // one id not cached sends them all
        String[] mixed = client.checkLicenses(Arrays.asList("example.licence.c", "example.licence.e"), null);
        assertTrue(mixed[0].contains("example.licence.c") && mixed[1].contains("example.licence.e"));
        // Both ids went in one more call.
        assertEquals(checks + 2, calls("checkLicenses"));
        repository.logout();
        // Logging out and back in on the same repository empties the cache, so the next
        // assertLicense reaches the server.
        repository.login(null);
        assertThrows(LicenseNotGrantedException.class, () -> client.assertLicense("example.licence.c", null));
        assertEquals(asserts + 1, calls("assertLicense"));
    }

    @Test
    void assertLicenseForContributorIsRefusedAndNotCached() throws Exception {
        ITeamRepository repository = login("alice", "alice-pw");
        int before = calls("assertLicenseForContributor");
        // Both passes reach the server, as the count below shows, so these refusals are not
        // cached.
        for (int i = 0; i < 2; i++) {
            LicenseNotGrantedException refused = assertThrows(LicenseNotGrantedException.class, () -> client(
                    repository).assertLicenseForContributor("example.licence.f", repository.loggedInContributor(), null));
            assertTrue(refused.getMessage().contains("example.licence.f"), refused.getMessage());
        }
        assertEquals(before + 2, calls("assertLicenseForContributor"));
    }

    @Test
    void thereIsNoDefaultLicence() throws Exception {
        ILicenseClient client = client(login("alice", "alice-pw"));
        int before = calls("getDefaultLicenseIds");
        // There is no default license: getDefaultLicenseId returns null and the array is empty,
        // with one server call between the two methods.
        assertNull(client.getDefaultLicenseId(null));
        assertEquals(0, client.getDefaultLicenseIds(null).length);
        assertEquals(before + 1, calls("getDefaultLicenseIds"));
    }

    @Test
    void logoutReleasesTheLeasesWithoutFailing() throws Exception {
        ITeamRepository repository = login("alice", "alice-pw");
        int before = calls("terminateLeases");
        CompletableFuture<IStatus> result = new CompletableFuture<IStatus>();
        // Completes the future with the result of the finished job whose name contains this
        // repository's URI; jobs for other repositories are ignored.
        IJobChangeListener listener = new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
                if (event.getJob().getName().contains(repository.getRepositoryURI()))
                    result.complete(event.getResult());
            }
        };
        // Added before logout so the job's end can't be missed, and removed in finally so the
        // listener doesn't outlive the test.
        Job.getJobManager().addJobChangeListener(listener);
        try {
            repository.logout();
            assertFalse(repository.loggedIn());
            // Waits at most ten seconds for that job and requires an OK status.
            assertTrue(result.get(10, TimeUnit.SECONDS).isOK());
        } finally {
            Job.getJobManager().removeJobChangeListener(listener);
        }
        // The lease release reached the server exactly once.
        assertEquals(before + 1, calls("terminateLeases"));
    }
}
