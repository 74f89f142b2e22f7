/*
 * Tests the item manager of a logged-in repository: complete and partial fetches by handle and by
 * location, fetching states and the state history, merging newer or older copies into shared
 * items, change listeners, and one run through the item REST service. Changes are made behind the
 * client's back by saving new states straight into the server's item store, then the tests check
 * what the client's shared copies show before and after a refresh. Shared items are compared with
 * assertSame, since a fetch that finds an item already shared returns that instance and updates it
 * in place. The REST run loads a second copy of the client in its own class loader, so a system
 * property read at class load takes effect.
 */
package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.IRepositoryRemoteService;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.RepositoryFactory;

/**
 * The item manager of a logged-in repository against the stand-in.
 */
class ItemManagerTest extends StandInTestCase {

    /**
     * System property that switches the item manager to the REST service; the REST test sets it
     * only for its own run and clears it in a finally block.
     */
    private static final String USE_ITEM_REST = "com.ibm.team.repository.client.internal.useItemRest";

    /**
     * Passes null as the state id, so the handle names the item itself and not one particular
     * state.
     */
    private static IContributorHandle handle(UUID itemId) {
        return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(itemId, null);
    }

    /** Saves a new state of the user's contributor in the stand-in with the given name. */
    private static void rename(String userId, String name) {
        // Reads the current state from the server's store, renames it and saves it back, which
        // adds a new state to the item's history without involving the client.
        Contributor contributor = (Contributor) server.getItems().getCurrent(server.getUser(userId).getContributorId());
        contributor.setName(name);
        server.getItems().save(contributor, null);
    }

    @Test
    void fetchCompleteItemsByHandleAndByLocation() throws Exception {
        ITeamRepository repo = login("alice", "alice-pw");
        IItemManager items = repo.itemManager();
        IContributorHandle bob = handle(server.getUser("bob").getContributorId());
        // A freshly generated item id, so no item exists for this handle.
        IContributorHandle missing = handle(UUID.generate());

        IContributor item = (IContributor) items.fetchCompleteItem(bob, IItemManager.DEFAULT, null);
        assertEquals("Bob Bowman", item.getName());
        // A second DEFAULT fetch returns the instance already shared.
        assertSame(item, items.fetchCompleteItem(bob, IItemManager.DEFAULT, null));
        // The batch fetch keeps input order, puts null where an item is missing instead of
        // throwing, and repeats the same instance for a duplicate handle; fetching the missing
        // handle on its own throws.
        assertEquals(Arrays.asList(item, null, item), items.fetchCompleteItems(Arrays.asList(bob, missing, bob), IItemManager.DEFAULT, null));
        assertThrows(ItemNotFoundException.class, () -> items.fetchCompleteItem(missing, IItemManager.DEFAULT, null));

        rename("bob", "Robert Bowman");
        // After the server-side rename a DEFAULT fetch still shows the shared name; only the
        // REFRESH fetch below reloads it, and into the same instance.
        assertEquals("Bob Bowman", ((IContributor) items.fetchCompleteItem(bob, IItemManager.DEFAULT, null)).getName());
        assertSame(item, items.fetchCompleteItem(bob, IItemManager.REFRESH, null));
        assertEquals("Robert Bowman", item.getName());

        // The permission-aware variant separates found items from missing handles instead of using
        // nulls.
        IFetchResult result = items.fetchCompleteItemsPermissionAware(Arrays.asList(bob, missing), IItemManager.DEFAULT, null);
        assertEquals(Arrays.asList(item), result.getRetrievedItems());
        assertEquals(missing.getItemId(), ((IContributorHandle) result.getNotFoundItems().get(0)).getItemId());

        // Locations built from a handle and the repository URI resolve like handles: the shared
        // instance, an exception for a missing one, nulls in a batch.
        Location bobLocation = Location.itemLocation(bob, repo.getRepositoryURI());
        Location missingLocation = Location.itemLocation(missing, repo.getRepositoryURI());
        assertSame(item, items.fetchCompleteItem(bobLocation, IItemManager.DEFAULT, null));
        assertThrows(ItemNotFoundException.class, () -> items.fetchCompleteItem(missingLocation, IItemManager.DEFAULT, null));
        assertEquals(Arrays.asList(null, item), items.fetchCompleteItemsByLocation(Arrays.asList(missingLocation, bobLocation), IItemManager.DEFAULT, null));
        IFetchResult byLocation = items.fetchCompleteItemsByLocationPermissionAware(Arrays.asList(bobLocation, missingLocation), IItemManager.DEFAULT, null);
        // By location the not-found list holds the missing locations themselves, so they compare
        // directly, where the handle variant compares item ids.
        assertEquals(Arrays.asList(missingLocation), byLocation.getNotFoundItems());
        repo.logout();
    }

    @Test
    void fetchPartialItemsStatesAndHistory() throws Exception {
        ITeamRepository repo = login("alice", "alice-pw");
        IItemManager items = repo.itemManager();
        IContributorHandle guest = handle(server.getUser("guest").getContributorId());

        // Asking only for name gives an incomplete item whose other properties are unset.
        IContributor partial = (IContributor) items.fetchPartialItem(guest, IItemManager.DEFAULT, Arrays.asList("name"), null);
        assertEquals("Guest User", partial.getName());
        assertFalse(partial.isComplete());
        assertFalse(partial.isPropertySet("emailAddress"));
        // A complete fetch of an item held partially fills in that same instance, after which the
        // email address reads through.
        assertSame(partial, items.fetchCompleteItem(guest, IItemManager.DEFAULT, null));
        assertEquals("guest@example.org", partial.getEmailAddress());

        rename("guest", "Guest User 2");
        // The history lists states oldest first: the first handle is the state fetched above, the
        // second the state the rename added.
        List<?> history = items.fetchAllStateHandles(guest, null);
        assertEquals(2, history.size());
        IAuditableHandle first = (IAuditableHandle) history.get(0);
        IAuditableHandle second = (IAuditableHandle) history.get(1);
        assertEquals(partial.getStateId(), first.getStateId());
        // A partial fetch of the newer state sets only the property asked for.
        IContributor partialState = (IContributor) items.fetchPartialState(second, Arrays.asList("emailAddress"), null);
        assertTrue(partialState.isPropertySet("emailAddress"));
        assertFalse(partialState.isPropertySet("name"));
        IContributor firstState = (IContributor) items.fetchCompleteState(first, null);
        assertEquals("Guest User", firstState.getName());
        // The batch state fetch keeps input order and returns the first state as the instance
        // already fetched.
        List<?> states = items.fetchCompleteStates(Arrays.asList(second, first), null);
        assertEquals("Guest User 2", ((IContributor) states.get(0)).getName());
        assertSame(firstState, states.get(1));

        // A real item id with a random state id names a state that doesn't exist, so fetching it
        // throws.
        IAuditableHandle noState = (IAuditableHandle) IContributor.ITEM_TYPE.createItemHandle(guest.getItemId(), UUID.generate());
        assertThrows(ItemNotFoundException.class, () -> items.fetchCompleteState(noState, null));
        repo.logout();
    }

    @Test
    void anUpdateOlderThanTheSharedItemRefreshesIt() throws Exception {
        Contributor contributor = RepositoryFactory.eINSTANCE.createContributor();
        contributor.setItemId(UUID.generate());
        contributor.setName("Dave One");
        server.getItems().save(contributor, null);
        ITeamRepository repo = login("alice", "alice-pw");
        IItemManager items = repo.itemManager();
        IContributorHandle dave = handle(contributor.getItemId());
        // An UNSHARED fetch gives a copy outside the shared items, holding the "Dave One" state.
        IContributor older = (IContributor) items.fetchCompleteItem(dave, IItemManager.UNSHARED, null);
        contributor.setName("Dave Two");
        server.getItems().save(contributor, null);
        // This DEFAULT fetch shares the newer "Dave Two" state, so the copy fetched earlier is now
        // older than the shared item.
        IContributor shared = (IContributor) items.fetchCompleteItem(dave, IItemManager.DEFAULT, null);

        // Applying the older copy returns the shared instance and leaves its newer name in place
        // rather than rolling it back.
        assertSame(shared, items.applyItemUpdatesOrRefresh(Arrays.asList(older), null).get(0));
        assertEquals("Dave Two", shared.getName());
        repo.logout();
    }

    @Test
    void sharedItemsAndChangeListeners() throws Exception {
        ITeamRepository repo = login("bob", "bob-pw");
        IItemManager items = repo.itemManager();
        IContributorHandle alice = handle(server.getUser("alice").getContributorId());
        // The queue lets each step wait for its event with a bounded poll, so a missing event
        // fails after ten seconds instead of hanging.
        BlockingQueue<ISharedItemChangeEvent> events = new LinkedBlockingQueue<>();
        items.addItemChangeListener(IContributor.ITEM_TYPE, changes -> {
            for (Object change : changes)
                events.add((ISharedItemChangeEvent) change);
        });

        // The first fetch makes the item shared, reported as an event with no before state.
        IContributor shared = (IContributor) items.fetchCompleteItem(alice, IItemManager.DEFAULT, null);
        ISharedItemChangeEvent added = events.poll(10, TimeUnit.SECONDS);
        assertSame(shared, added.getSharedItem());
        assertNull(added.getBeforeState());
        assertSame(shared, items.getSharedItemIfKnown(alice));
        assertTrue(items.getKnownSharedItems(IContributor.ITEM_TYPE).contains(shared));

        rename("alice", "Alice Ambler-Smith");
        // An UNSHARED fetch picks up the rename without touching the shared item, which keeps the
        // old name until this copy is applied.
        IContributor unshared = (IContributor) items.fetchCompleteItem(alice, IItemManager.UNSHARED, null);
        assertEquals("Alice Ambler", shared.getName());
        // applyItemUpdates copies the newer state into the shared instance and raises an event
        // carrying both the before and after states.
        assertSame(shared, items.applyItemUpdates(Arrays.asList(unshared)).get(0));
        assertEquals("Alice Ambler-Smith", shared.getName());
        ISharedItemChangeEvent updated = events.poll(10, TimeUnit.SECONDS);
        assertEquals("Alice Ambler", ((IContributor) updated.getBeforeState()).getName());
        assertEquals("Alice Ambler-Smith", ((IContributor) updated.getAfterState()).getName());

        // Applying a delete drops the item from the shared items and raises an event with no after
        // state.
        items.applyItemDeletes(Arrays.asList(alice));
        assertNull(items.getSharedItemIfKnown(alice));
        assertFalse(items.getKnownSharedItems(IContributor.ITEM_TYPE).contains(shared));
        ISharedItemChangeEvent deleted = events.poll(10, TimeUnit.SECONDS);
        assertNull(deleted.getAfterState());
        repo.logout();
    }

    /**
     * The item manager reads the property once, when its class is loaded: the fetches run in a class
     * loader of their own (also the context class loader, which the platform loads extensions with)
     * that loads the client anew while the property is set.
     */
    @Test
    void fetchThroughTheItemRestService() throws Exception {
        // Turns the test's class path into URLs so the new loader loads the client classes itself;
        // its parent is the platform class loader, so it doesn't delegate to the loader that
        // already has them.
        List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            classPath.add(new File(entry).toURI().toURL());
        // Built here, so the lambda and the rename it calls belong to this loader's classes and
        // act on this class's server; RestFetches takes it as a Runnable, a JDK type both loaders
        // share.
        Runnable rename = () -> rename("ADMIN", "Repository Administrator");
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        System.setProperty(USE_ITEM_REST, "true");
        try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            // RestFetches is then loaded by name through the new loader and invoked only through
            // Callable, because its copy there is a different class that code here can't cast to.
            Thread.currentThread().setContextClassLoader(loader);
            ((Callable<?>) loader.loadClass(RestFetches.class.getName()).getConstructor(String.class, Runnable.class)
                    .newInstance(server.getRepositoryURL(), rename)).call();
        } finally {
            Thread.currentThread().setContextClassLoader(contextLoader);
            // Cleared after the context loader is restored, so later tests run with neither
            // change.
            System.clearProperty(USE_ITEM_REST);
        }
    }

    /** The fetches of {@link #fetchThroughTheItemRestService()}, by ADMIN, who is renamed in between. */
    public record RestFetches(String url, Runnable rename) implements Callable<Object> {

        @Override
        public Object call() throws Exception {
            // The platform is started inside the new loader and shut down in finally, so its state
            // exists only for this run.
            TeamPlatform.startup();
            try {
                ITeamRepository repo = TeamPlatform.getTeamRepositoryService().getUnmanagedRepository(url);
                // handler supplies ADMIN's credentials to the login that follows.
                repo.registerLoginHandler(handler("ADMIN", "ADMIN"));
                repo.login(null);
                // Enables statistics so the call count checked at the end can show which path the
                // fetches took.
                repo.statistics().enable();
                IItemManager items = repo.itemManager();
                IContributor admin = repo.loggedInContributor();
                // Handle of the logged-in contributor's state as of login, kept so that older
                // state can be fetched after the rename.
                IAuditableHandle firstState = (IAuditableHandle) admin.getStateHandle();
                assertSame(admin, items.fetchCompleteItem(admin, IItemManager.REFRESH, null));
                rename.run();
                // REFRESH after the rename updates the logged-in contributor in place.
                assertSame(admin, items.fetchCompleteItem(admin, IItemManager.REFRESH, null));
                assertEquals("Repository Administrator", admin.getName());
                assertEquals("Administrator", ((IContributor) items.fetchCompleteState(firstState, null)).getName());
                assertThrows(ItemNotFoundException.class, () -> items.fetchCompleteItem(handle(UUID.generate()), IItemManager.DEFAULT, null));
                // No calls to the remote service's fetchOrRefreshItems show that the fetches above
                // went through the REST service.
                assertEquals(0, repo.statistics().getServiceMethodCallCount(IRepositoryRemoteService.class.getMethod("fetchOrRefreshItems", IManagedItemHandle[].class, String[].class)));
                repo.logout();
            } finally {
                TeamPlatform.shutdown();
            }
            return null;
        }
    }
}
