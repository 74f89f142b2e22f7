/*
 * Checks the platform's start and stop cycle, that the repository service is a single instance
 * only available while started, and that the content thread limit can be set. The test stops the
 * platform if it is running, checks the stopped state, starts it, and at the end stops and starts
 * it again.
 */
package com.ibm.team.repository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TeamPlatformTest {

    @Test
    void startsAndStopsThePlatform() {
        if (TeamPlatform.isStarted())
            TeamPlatform.shutdown();
        assertFalse(TeamPlatform.isStarted());
        // While stopped, asking for the service throws instead of returning null.
        assertThrows(IllegalStateException.class, () -> TeamPlatform.getTeamRepositoryService());

        TeamPlatform.startup();
        assertTrue(TeamPlatform.isStarted());
        ITeamRepositoryService service = TeamPlatform.getTeamRepositoryService();
        assertNotNull(service);
        assertSame(service, TeamPlatform.getTeamRepositoryService());

        int threads = TeamPlatform.getMaxContentThreads();
        TeamPlatform.setMaxContentThreads(7);
        assertEquals(7, TeamPlatform.getMaxContentThreads());
        // Puts back the value found, so later tests see the setting unchanged.
        TeamPlatform.setMaxContentThreads(threads);

        TeamPlatform.shutdown();
        assertFalse(TeamPlatform.isStarted());
        // Leaves the platform running, as it was found when the test began.
        TeamPlatform.startup();
    }
}
