/*
 * Checks that a repository's statistics, once enabled, count item cache misses, hits and refreshes
 * per item type, and service calls per method. It also checks that StatisticsUtil prints these
 * counts as a table grouped by service interface. The single test drives a fixed sequence of
 * fetches and then asserts exact counts, so changing the order of the calls or their fetch flags
 * changes every expected number.
 */
package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.IStatistics;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.client.util.StatisticsUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;

/**
 * The statistics of a logged-in repository after item and contributor calls against the stand-in.
 */
class StatisticsTest extends StandInTestCase {

    @Test
    void cacheAndServiceCountersAndTheirTable() throws Exception {
        ITeamRepository repo = login("alice", "alice-pw");
        IStatistics statistics = repo.statistics();
        // Enabled before any fetch, so every call below is counted.
        statistics.enable();
        IItemManager items = repo.itemManager();
        // Two contributor handles are built from the server's user records, the first of which is
        // later deleted from the cache.
        IItemHandle bob = IContributor.ITEM_TYPE.createItemHandle(server.getUser("bob").getContributorId(), null);
        IItemHandle guest = IContributor.ITEM_TYPE.createItemHandle(server.getUser("guest").getContributorId(), null);

        // The first DEFAULT fetch misses the cache and calls fetchOrRefreshItems. The second
        // DEFAULT fetch of the same handle makes no service call, which is why that method's count
        // ends at 2 and not 3.
        items.fetchCompleteItem(bob, IItemManager.DEFAULT, null);
        items.fetchCompleteItem(bob, IItemManager.DEFAULT, null);
        // REFRESH forces the second server call for both handles, giving the refresh count of 2.
        items.fetchCompleteItems(Arrays.asList(bob, guest), IItemManager.REFRESH, null);
        repo.contributorManager().fetchContributorByUserId("guest", null);
        // Deleting the first handle's item from the cache leaves only the second contributor, so
        // the cache count is 1.
        items.applyItemDeletes(Arrays.asList(bob));

        assertEquals(1, statistics.getItemTypeCacheMisses(IContributor.ITEM_TYPE));
        assertEquals(2, statistics.getItemTypeCacheHits(IContributor.ITEM_TYPE));
        assertEquals(2, statistics.getItemTypeCacheRefreshes(IContributor.ITEM_TYPE));
        assertEquals(1, statistics.getItemTypeCacheCount(IContributor.ITEM_TYPE));
        // Only contributors are cached here, so the total cache size equals this one type's size.
        assertEquals(statistics.getItemTypeCacheSize(IContributor.ITEM_TYPE), statistics.getTotalCacheSize());
        Method fetchOrRefreshItems = IRepositoryRemoteService.class.getMethod("fetchOrRefreshItems", IManagedItemHandle[].class, String[].class);
        Method fetchContributorByUserId = IContributorService.class.getMethod("fetchContributorByUserId", String.class);
        // Service methods are identified by reflected Method objects, so the exact parameter types
        // must match those of the interface method.
        assertEquals(2, statistics.getServiceMethodCallCount(fetchOrRefreshItems));
        assertEquals(1, statistics.getServiceMethodCallCount(fetchContributorByUserId));
        // The total of 3 is the two item fetches plus the one contributor lookup.
        assertEquals(3, statistics.getTotalServiceCallCount());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StatisticsUtil.printStatistics(statistics, new PrintStream(out, true, StandardCharsets.UTF_8));
        String table = out.toString(StandardCharsets.UTF_8);
        // The table starts with its title line, and the column header follows on the next line.
        assertTrue(table.startsWith("Service Trip Statistics:" + System.lineSeparator() + "Method, Calls, Time"), table);
        // Service rows use the interface's simple name and its total calls. Method rows are
        // indented two further spaces and show the call count followed by the time.
        assertTrue(table.contains("  IRepositoryRemoteService: 2  "), table);
        assertTrue(table.contains("    fetchOrRefreshItems: 2, "), table);

        // overloaded methods each have their row and count in their service's total
        statistics.incStatisticValue(IStatistics.SERVICE_METHOD, ITeamRestServiceClient.class.getMethod("getConnection", Location.class), IStatistics.SERVICE_METHOD_CALL_COUNT, 1);
        // Each overload adds 1, so the service row reads 2 only if both overloads are counted
        // under the same service.
        statistics.incStatisticValue(IStatistics.SERVICE_METHOD, ITeamRestServiceClient.class.getMethod("getConnection", URI.class), IStatistics.SERVICE_METHOD_CALL_COUNT, 1);
        // Clearing the buffer means the second table is read on its own.
        out.reset();
        StatisticsUtil.printStatistics(statistics, new PrintStream(out, true, StandardCharsets.UTF_8));
        table = out.toString(StandardCharsets.UTF_8);
        assertTrue(table.contains("  ITeamRestServiceClient: 2  "), table);
        repo.logout();
    }
}
