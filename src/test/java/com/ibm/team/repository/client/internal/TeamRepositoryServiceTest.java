/*
 * Tests how the platform's repository service hands out repositories. It gives one shared instance
 * per URL, which can also be reached through an added alias; unshared and unmanaged requests
 * return new instances. The service also resolves a server's id, keeps added repositories findable
 * by that id until they are removed, and tells registered listeners of each add and remove.
 */
package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.ITeamRepositoryService;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.client.TeamPlatform;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TeamRepositoryServiceTest extends StandInTestCase {

    @Test
    void givesOneSharedInstancePerUriAndAlias() {
        ITeamRepositoryService service = TeamPlatform.getTeamRepositoryService();
        String url = server.getRepositoryURL();
        ITeamRepository shared = service.getTeamRepository(url);
        assertSame(shared, service.getTeamRepository(url));
        // With its final character removed (the trailing slash, if the URL ends in one), the URL
        // still resolves to the same shared instance.
        assertSame(shared, service.getTeamRepository(url.substring(0, url.length() - 1)));
        shared.addAliasRepositoryURI("https://alias.example/ctx");
        // Once an alias is added to a repository, the alias URL looks up that same instance.
        assertSame(shared, service.getTeamRepository("https://alias.example/ctx"));

        // EXISTING_SHARED returns null for an unknown address instead of creating a repository.
        assertNull(service.getTeamRepository("http://127.0.0.1:1/other/", ITeamRepositoryService.EXISTING_SHARED));
        assertNotSame(shared, service.getTeamRepository(url, ITeamRepositoryService.UNSHARED));
        assertNotSame(shared, service.getUnmanagedRepository(url));
        // A string that is not a URL is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.getTeamRepository("not a repository address"));
    }

    @Test
    void resolvesTheServerIdAndKeepsTheCachedRepositories() throws Exception {
        ITeamRepositoryService service = TeamPlatform.getTeamRepositoryService();
        // A copy-on-write list is used because the events are polled for below, which means they
        // may arrive on another thread.
        List<String> heard = new CopyOnWriteArrayList<String>();
        ITeamRepositoryService.IRepositoryServiceListener listener = new ITeamRepositoryService.IRepositoryServiceListener() {
            public void addedRepository(ITeamRepository repo) {
                heard.add("added " + repo.getRepositoryURI());
            }
            public void removedRepository(ITeamRepository repo) {
                heard.add("removed " + repo.getRepositoryURI());
            }
        };
        service.addRepositoryServiceListener(listener);
        try {
            ITeamRepository repository = service.getTeamRepository(server.getRepositoryURL(), null);
            // The repository's id is the server's root item id.
            assertEquals(server.getRepositoryRoot().getItemId(), repository.getId());

            service.addTeamRepository(repository);
            assertSame(repository, service.getTeamRepository(repository.getId()));
            assertTrue(List.of(service.getTeamRepositories()).contains(repository));
            service.removeTeamRepository(repository);
            assertNull(service.getTeamRepository(repository.getId()));
            // An unmanaged repository cannot be added to the service.
            assertThrows(IllegalArgumentException.class,
                    () -> service.addTeamRepository(service.getUnmanagedRepository(server.getRepositoryURL())));

            // The test waits up to five seconds, checking every 20 ms, for both events, and then
            // asserts their exact order.
            long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(5);
            while (heard.size() < 2 && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals(List.of("added " + repository.getRepositoryURI(), "removed " + repository.getRepositoryURI()), heard);
        } finally {
            // The listener is removed in finally so that it does not stay registered with the
            // platform-wide service after the test.
            service.removeRepositoryServiceListener(listener);
        }
    }
}
