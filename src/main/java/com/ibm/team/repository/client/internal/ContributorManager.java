/*
 * Client-side manager for contributors, their details and contributor records, built on a remote
 * contributor service. Each public operation checks its arguments on the calling thread, then runs
 * its remote work inside callCancelableService, which reports progress to the supplied monitor.
 * After a write, the returned items replace the working copies in the repository's item manager,
 * and related contributors or records are fetched again with the REFRESH flag so that in-memory
 * copies match the server. A per-manager identity cache maps identity UUIDs to contributor
 * records. An item-change listener registered in the constructor keeps it current, and record
 * lookups read it only when their flags leave the two lowest bits clear.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IContributorManager;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.internal.util.ClientUtil;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Every public method takes a progress monitor and may throw TeamRepositoryException from the
 * remote call. Argument errors are raised as IllegalArgumentException before any server work
 * starts.
 */
public class ContributorManager extends TeamPlatformObject implements IContributorManager {

    /**
     * Remote service that every read and write in this class goes through; the constructor
     * guarantees it is non-null.
     */
    private final IContributorService contributorService;

    /**
     * Built once for the class from the root contributor query model with no filter, so a run of
     * it pages through all contributor items; fetchAllContributors runs it with no arguments.
     */
    private static final IItemQuery ALL_CONTRIBUTORS_QUERY = createAllContributorsQuery();

    private static IItemQuery createAllContributorsQuery() {
        BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        return IItemQuery.FACTORY.newInstance(contributorQueryModel);
    }

    /**
     * Shared empty argument array for ALL_CONTRIBUTORS_QUERY, which takes no parameters.
     */
    private static final Object[] EMPTY_QUERY_ARGUMENTS = new Object[] {};

    /**
     * Largest number of item handles requested per page when paging through all contributors.
     */
    private static final int QUERY_PAGE_SIZE = 100;

    /**
     * Maps an identity UUID to the contributor record that carries it. The listener set up in the
     * constructor fills and prunes it, and the record lookups read it before calling the server.
     */
    private final ContributorIdentityCache contributorIdentityCache;

    /**
     * Creates the cache before registering the listener, so the listener never runs against an
     * unset field. If the repository has no contributor service, construction fails with
     * IllegalArgumentException.
     */
    public ContributorManager(TeamRepository repository) {
        super(repository);

        this.contributorIdentityCache = new ContributorIdentityCache();

        contributorService = (IContributorService) repository.getServiceInterface(IContributorService.class);
        if (contributorService == null) {
            throw new IllegalArgumentException("Unable to initialize contributor service");
        }
        ((ItemManager) repository.itemManager()).addInternalItemChangeListener(new ISharedItemChangeListener() {
            // Handles only contributor record events. A null after-state means the record was
            // deleted, so its entry is dropped from the identity cache. Any other state is passed
            // to update so the cache tracks the latest record. Events for other item types are
            // ignored.
            public void itemsChanged(List events) {
                Iterator i = events.iterator();
                while (i.hasNext()) {
                    ISharedItemChangeEvent evt = (ISharedItemChangeEvent) i.next();
                    IItem item = evt.getSharedItem();
                    if (item.getItemType() == IContributorRecord.ITEM_TYPE) {
                        if (evt.getAfterState() == null) {
                            contributorIdentityCache.removeContributorRecord(item.getItemId());
                        } else {
                            contributorIdentityCache.update((IContributorRecord) item);
                        }
                    }
                }
            }
        });
    }

    /**
     * Saves a contributor working copy and returns the server's saved item as held by the item
     * manager. A null argument or an item that is not a working copy is rejected before any remote
     * call.
     */
    public IContributor saveContributor(final IContributor contributorWorkingCopy, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (contributorWorkingCopy == null)
            throw new IllegalArgumentException("The contributor is null"); //$NON-NLS-1$
        if (!contributorWorkingCopy.isWorkingCopy())
            throw new IllegalArgumentException("The contributor is not a working copy"); //$NON-NLS-1$

        return callCancelableService(new IClientLibraryContext.IServiceRunnable<IContributor>() {

            public IContributor run(IProgressMonitor mon) throws TeamRepositoryException {
                // Splits 100 units: 80 for the save and 20 for refreshing the linked contributor
                // record.
                SubMonitor progress = SubMonitor.convert(mon, 100);
                try {
                    IContributor contributor = contributorService.saveContributor(contributorWorkingCopy);
                    progress.worked(80);
                    // Stamps the new state id from the server onto the caller's working copy and
                    // then freezes it, so that object matches the saved state and cannot be edited
                    // further.
                    ClientUtil.fixWorkingCopy((Auditable) contributorWorkingCopy, contributor.getStateId());

                    ClientUtil.makeImmutable(teamRepository(), contributorWorkingCopy);
                    // applyItemUpdates merges the saved item into the item manager's shared
                    // copies; element 0 is the shared instance for the single item passed in.
                    IContributor result = (IContributor) teamRepository().itemManager().applyItemUpdates(Collections.singletonList(contributor)).get(0);

                    /* refresh the contributor record tied to this contributor (flag 1 bypasses the cache) */
                    IContributorIdentity id = IContributorIdentity.FACTORY.create(result.getItemId());
                    // The refreshed record is fetched only for its side effect of updating the
                    // item manager, and through the listener the identity cache. The identity is
                    // built from the contributor's own item id.
                    fetchContributorRecordByIdentityInternal(id, IItemManager.REFRESH, progress.newChild(20));
                    return result;
                } finally {
                    progress.done();
                }

            }
        }, monitor);
    }

    /**
     * Deletes a contributor and its details item from the server and from the item manager, then
     * reloads the contributor record linked to it. Accepts either a handle or a full IContributor.
     */
    public void deleteContributor(final IContributorHandle contributorHandle, IProgressMonitor monitor)
            throws TeamRepositoryException {
        if (contributorHandle == null)
            throw new IllegalArgumentException("The contributor handle is null");

        callCancelableService(new IClientLibraryContext.IServiceRunnable<Object>() {

            public Object run(IProgressMonitor mon) throws TeamRepositoryException {
                SubMonitor progress = SubMonitor.convert(mon, 100);
                try {
                    IContributorHandle handle = contributorHandle;
                    /* if we were passed an IContributor instead of an IContributorHandle, extract the handle */
                    if (contributorHandle instanceof IContributor) {
                        // A full IContributor item is turned into a plain handle with the same
                        // item id and state id, so the delete call and the item manager receive a
                        // handle rather than the item itself.
                        handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(contributorHandle.getItemId(), contributorHandle.getStateId());
                    }
                    // Read before the delete, because the shared contributor is the only place the
                    // details handle can be taken from once the contributor is gone.
                    IContributor contributor = (IContributor) teamRepository().itemManager().getSharedItemIfKnown(handle);
                    IContributorIdentity id = IContributorIdentity.FACTORY.create(handle.getItemId());
                    // The linked record is fetched before the server delete so that its handle is
                    // known when it is reloaded at the end. Progress here is 10 + 80 + 10 units.
                    IContributorRecord r = fetchContributorRecordByIdentityInternal(id, IItemManager.REFRESH, progress.newChild(10));
                    contributorService.deleteContributor(handle);
                    progress.worked(80);

                    List toDelete = new ArrayList(2);
                    toDelete.add(handle);
                    if (contributor != null) {
                        // The details handle is added only when the shared contributor has its
                        // DETAILS_PROPERTY loaded. An unloaded or unset property leaves the
                        // details item in place in the item manager.
                        if (contributor.isPropertySet(IContributor.DETAILS_PROPERTY)) {
                            IContributorDetailsHandle detailsHandle = contributor.getDetails();
                            if (detailsHandle != null) {
                                toDelete.add(detailsHandle);
                            }
                        }
                    }
                    // Drops the contributor, and its details when known, from the item manager's
                    // shared items.
                    teamRepository().itemManager().applyItemDeletes(toDelete);

                    // Reloads the record fetched earlier with REFRESH, so the client copy reflects
                    // the state after the contributor was removed.
                    teamRepository().itemManager()
                        .fetchCompleteItems(Collections.singletonList(r), IItemManager.REFRESH, progress.newChild(10));
                } finally {
                    progress.done();
                }
                return null;
            }

        }, monitor);
    }

    /**
     * Returns every contributor as full items in an unmodifiable list, paging through
     * ALL_CONTRIBUTORS_QUERY up to QUERY_PAGE_SIZE handles at a time.
     */
    public List fetchAllContributors(IProgressMonitor monitor) throws TeamRepositoryException {

        return callCancelableService(new IClientLibraryContext.IServiceRunnable<List>() {
            public List run(IProgressMonitor mon) throws TeamRepositoryException {
                try {
                    mon = ClientUtil.beginMonitor(mon, 100);

                    List contributors = new ArrayList();
                    // The first page is queried and its items fetched with no progress monitor.
                    // That whole step counts as a flat 10 units of the 100.
                    IItemQueryPage page = getQueryService().queryItems(ALL_CONTRIBUTORS_QUERY, EMPTY_QUERY_ARGUMENTS, QUERY_PAGE_SIZE);
                    contributors.addAll(teamRepository().itemManager().fetchCompleteItems(page.getItemHandles(), IItemManager.DEFAULT, null));
                    mon.worked(10);

                    // The remaining 90 units are scaled to size * 100 sub-units, where size is the
                    // first page's getSize(). Each further page reports 50 after its page query
                    // and 50 across its item fetch, 100 in all.
                    IProgressMonitor subMonitor = new SubProgressMonitor(mon, 90);
                    int size = page.getSize();
                    subMonitor.beginTask(null, size * 100);
                    // Pages are followed until hasNext() is false. Results are appended in query
                    // order, so the list keeps the order of the pages.
                    while (page.hasNext()) {
                        page = getQueryService().fetchNextPage(page);
                        subMonitor.worked(50);
                        contributors.addAll(teamRepository().itemManager()
                            .fetchCompleteItems(page.getItemHandles(), IItemManager.DEFAULT, new SubProgressMonitor(subMonitor, 50)));
                    }
                    // The returned list cannot be modified, so callers who want to edit it must
                    // copy it.
                    return Collections.unmodifiableList(contributors);
                } finally {
                    mon.done();
                }
            }
        }, monitor);
    }

    /**
     * Looks up a contributor by user id and returns the full item. Unlike the identity record
     * lookups, this one throws ItemNotFoundException when the server has no match instead of
     * returning null.
     */
    public IContributor fetchContributorByUserId(final String userId, IProgressMonitor monitor) throws TeamRepositoryException {
        if (userId == null)
            throw new IllegalArgumentException("The userId is null"); //$NON-NLS-1$

        return callCancelableService(new IClientLibraryContext.IServiceRunnable<IContributor>() {
            public IContributor run(IProgressMonitor mon) throws TeamRepositoryException {
                mon = ClientUtil.beginMonitor(mon, 100);
                try {
                    IContributorHandle contributor = contributorService.fetchContributorByUserId(userId);
                    mon.worked(50);
                    if (contributor == null) {
                        // The localized not-found message is filled in with the user id that was
                        // asked for.
                        throw new ItemNotFoundException(NLS.bind(Messages.getServerString("ContributorManager.0"), userId, new Object[0])); //$NON-NLS-1$
                    }
                    // The handle from the service is resolved through the item manager with
                    // DEFAULT flags. The second 50 units cover that fetch.
                    return (IContributor) teamRepository().itemManager().fetchCompleteItem(contributor, IItemManager.DEFAULT, new SubProgressMonitor(mon, 50));
                } finally {
                    mon.done();
                }
            }
        }, monitor);
    }

    /**
     * Stores a details working copy for a contributor and returns the server's details item as
     * held by the item manager. The shared contributor and the linked record are then refreshed so
     * they show the new details.
     */
    public IContributorDetails setContributorDetails(final IContributorHandle contributorHandle, final IContributorDetails detailsWorkingCopy,
            IProgressMonitor monitor) throws TeamRepositoryException {
        if (contributorHandle == null)
            throw new IllegalArgumentException("The contributor handle is null"); //$NON-NLS-1$
        if (detailsWorkingCopy == null)
            throw new IllegalArgumentException("The contributor details are null"); //$NON-NLS-1$
        if (!detailsWorkingCopy.isWorkingCopy())
            throw new IllegalArgumentException("The contributor details are not a working copy"); //$NON-NLS-1$

        return callCancelableService(new IClientLibraryContext.IServiceRunnable<IContributorDetails>() {
            public IContributorDetails run(IProgressMonitor mon) throws TeamRepositoryException {
                // The 100 units split 50 for the service call, 25 for the optional contributor
                // refresh and 25 for the record refresh.
                SubMonitor progress = SubMonitor.convert(mon, 100);
                try {
                    IContributorDetails details = contributorService.setContributorDetails(contributorHandle, detailsWorkingCopy);
                    progress.worked(50);

                    ClientUtil.fixWorkingCopy((Auditable) detailsWorkingCopy, details.getStateId());
                    ClientUtil.makeImmutable(teamRepository(), detailsWorkingCopy);
                    // Replaces the server's details with the item manager's shared instance, which
                    // is what the method returns.
                    details = (IContributorDetails) teamRepository().itemManager().applyItemUpdates(Collections.singletonList(details)).get(0);

                    /* if the contributor object was fetched, we should force a refresh to pick up the change */
                    IContributor contributor = (IContributor) teamRepository().itemManager().getSharedItemIfKnown(contributorHandle);
                    // A refresh is needed only when the contributor is already loaded with its
                    // details property set. A contributor that is unknown, or loaded without that
                    // property, cannot hold stale details.
                    if (contributor != null && contributor.isPropertySet(IContributor.DETAILS_PROPERTY))
                        teamRepository().itemManager().refreshSharedItems(Collections.singletonList(contributor), progress.newChild(25));
                    // Fixes the remaining budget at 25 whether or not the refresh ran. Example:
                    // with the refresh, 50 + 25 leaves 25; without it, 50 remain and are cut to
                    // 25. In both cases the record fetch gets the last quarter.
                    progress.setWorkRemaining(25);

                    /* refresh the contributor record tied to this contributor */
                    IContributorIdentity id = IContributorIdentity.FACTORY.create(contributorHandle.getItemId());
                    fetchContributorRecordByIdentityInternal(id, IItemManager.REFRESH, progress.newChild(25));
                    return details;
                } finally {
                    progress.done();
                }
            }
        }, monitor);
    }

    /**
     * Record lookup for code already running inside a service call; it does not wrap itself in
     * callCancelableService. Returns a cached record when the flags allow it, otherwise goes to
     * the server.
     */
    private IContributorRecord fetchContributorRecordByIdentityInternal(IContributorIdentity identity, int flags, IProgressMonitor monitor)
        throws TeamRepositoryException {

        /* either of the two lowest flag bits bypasses the cache */
        boolean useCache = (flags & 3) == 0;

        if (useCache) {
            IContributorRecord r = contributorIdentityCache.get(identity.getId());
            if (r != null) {
                return r;
            }
        }

        // Reached on a cache miss or when the flags bypass the cache. It may return null when no
        // record exists for the identity.
        return doFetchContributorByIdentityInternal(identity, flags, monitor);
    }

    /**
     * Asks the service for the handle of the record carrying the identity, then fetches the full
     * record with the caller's flags. A null handle means no record, and null is returned without
     * a second fetch.
     */
    private IContributorRecord doFetchContributorByIdentityInternal(final IContributorIdentity identity, final int flags, IProgressMonitor monitor)
        throws TeamRepositoryException {

        SubMonitor progress = SubMonitor.convert(monitor, 100);
        try {
            // The first 50 units cover the handle lookup and the second 50 cover the item fetch.
            IContributorRecordHandle crh = contributorService.fetchContributorRecordByIdentity(identity);
            progress.worked(50);
            if (crh == null) {
                return null;
            }
            return (IContributorRecord) teamRepository().itemManager()
                .fetchCompleteItem(crh,  flags, progress.newChild(50));
        } finally {
            progress.done();
        }
    }

    /**
     * Batch form of the record lookup. The result has one entry per input identity in the same
     * order, including repeats, and null where no record was found. A null collection, a null
     * identity or an identity with a null id is rejected before any work.
     */
    public ArrayList<IContributorRecord> fetchContributorRecordsByIdentities(final Collection<IContributorIdentity> identities, final int flags,
            IProgressMonitor monitor) throws TeamRepositoryException {
        if (identities == null) {
            throw new IllegalArgumentException("The identities list is null"); //$NON-NLS-1$
        }

        // The set removes repeated UUIDs, so each distinct identity is looked up at most once even
        // when it appears several times in the input.
        HashSet<UUID> toFetch = new HashSet<UUID>();

        for (Iterator iterator = identities.iterator(); iterator.hasNext();) {
            IContributorIdentity id = (IContributorIdentity) iterator.next();
            if (id == null) {
                throw new IllegalArgumentException("An identity is null");
            }
            UUID ident = id.getId();
            if (ident == null) {
                throw new IllegalArgumentException("An identity is null");
            }
            toFetch.add(ident);
        }

        // Same cache rule as the single lookups: the cache is read only when both low flag bits
        // are clear.
        final boolean useCache = (flags & 3) == 0;

        final HashMap<UUID, IContributorRecord> fetched = new HashMap<UUID, IContributorRecord>();

        // Each cache hit is stored in the result map and removed from toFetch, so only misses go
        // to the server.
        if (useCache) {
            // check the identity cache
            for (Iterator it = toFetch.iterator(); it.hasNext();) {
                UUID id = (UUID) it.next();
                if (!fetched.containsKey(id)) {
                    IContributorRecord r = contributorIdentityCache.get(id);
                    if (r != null) {
                        fetched.put(id, r);
                        it.remove();
                    }
                }
            }
        }

        // All misses are resolved in one remote call. When every identity was a cache hit, no
        // server call is made.
        if (!toFetch.isEmpty()) {
            callCancelableService(new IClientLibraryContext.IServiceRunnable<IContributorRecord>() {
                public IContributorRecord run(IProgressMonitor mon) throws TeamRepositoryException {
                    SubMonitor progress = SubMonitor.convert(mon, 100);
                    try {
                        IContributorIdentity[] ids = new IContributorIdentity[toFetch.size()];
                        int i = 0;
                        for (UUID id : toFetch) {
                            ids[i++] = IContributorIdentity.FACTORY.create(id);
                        }
                        // The service returns record handles for the requested identities; a null
                        // array ends the call, leaving those identities null in the result.
                        IContributorRecordHandle[] crh = contributorService.fetchContributorRecordsByIdentities(ids);
                        progress.worked(50);
                        if (crh == null) {
                            return null;
                        }
                        List<IContributorRecord> contributors = teamRepository().itemManager()
                            .fetchCompleteItems(Arrays.asList(crh), flags, progress.newChild(50));
                        // Each record is entered under every identity it carries, not only the
                        // ones asked for. One record therefore answers every requested identity
                        // that maps to it, and extra entries are harmless because lookups go by
                        // the input ids.
                        for (IContributorRecord r : contributors) {
                            for (IContributorIdentity id : r.getIdentities()) {
                                fetched.put(id.getId(), r);
                            }
                        }
                    } finally {
                        progress.done();
                    }
                    return null;
                }
            }, monitor);
        }

        // Sized to the input collection rather than to the distinct ids, since repeated identities
        // are returned once per occurrence.
        ArrayList<IContributorRecord> result = new ArrayList<IContributorRecord>(identities.size());

        for (IContributorIdentity id : identities) {
            result.add(fetched.get(id.getId()));
        }

        return result;
    }

    /**
     * Looks up the record for one identity, returning null if none exists. The cache check runs on
     * the calling thread before callCancelableService, so a cache hit makes no remote call.
     */
    public IContributorRecord fetchContributorRecordByIdentity(final IContributorIdentity identity, final int flags, IProgressMonitor monitor)
        throws TeamRepositoryException {

        if (identity == null) {
            throw new IllegalArgumentException("The identity is null"); //$NON-NLS-1$
        }

        if (identity.getId() == null) {
            throw new IllegalArgumentException("The identity is null"); //$NON-NLS-1$
        }

        boolean useCache = (flags & 3) == 0;
        if (useCache) {
            IContributorRecord r = contributorIdentityCache.get(identity.getId());
            if (r != null) {
                return r;
            }
        }

        return callCancelableService(new IClientLibraryContext.IServiceRunnable<IContributorRecord>() {
            public IContributorRecord run(IProgressMonitor mon) throws TeamRepositoryException {

                // The remote path is shared with the internal lookup and uses the same
                // null-on-missing rule.
                return doFetchContributorByIdentityInternal(identity,  flags, mon);
            }
        }, monitor);
    }

    /**
     * Looks up the record for a user id. A null id object or a null inner user id is rejected, and
     * a missing record raises ItemNotFoundException rather than returning null.
     */
    public IContributorRecord fetchContributorRecordByUserId(final IContributorUserId userId, IProgressMonitor monitor) throws TeamRepositoryException {
        if (userId == null) {
            throw new IllegalArgumentException("The userId is null"); //$NON-NLS-1$
        }

        if (userId.getUserId() == null) {
            throw new IllegalArgumentException("The userId is null"); //$NON-NLS-1$
        }

        return callCancelableService(new IClientLibraryContext.IServiceRunnable<IContributorRecord>() {
            public IContributorRecord run(IProgressMonitor mon) throws TeamRepositoryException {
                SubMonitor progress = SubMonitor.convert(mon, 100);
                try {
                    // The first 50 units cover resolving the user id to a record handle and the
                    // second 50 cover fetching the full record.
                    IContributorRecordHandle contributor = contributorService.fetchContributorRecordByUserId(userId);
                    progress.worked(50);
                    if (contributor == null) {
                        throw new ItemNotFoundException(NLS.bind(Messages.getServerString("ContributorManager.0"), userId, new Object[0])); //$NON-NLS-1$
                    }
                    return (IContributorRecord) teamRepository().itemManager().fetchCompleteItem(contributor, IItemManager.DEFAULT, progress.newChild(50));
                } finally {
                    progress.done();
                }
            }
        }, monitor);
    }

    /**
     * Stores a details working copy on a contributor record and returns the server's details item.
     * The record is then refreshed together with every already-loaded contributor linked to it,
     * both before and after the change.
     */
    public IContributorDetails setContributorRecordDetails(final IContributorRecordHandle contributorRecordHandle, final IContributorDetails detailsWorkingCopy,
            IProgressMonitor monitor) throws TeamRepositoryException {
        if (contributorRecordHandle == null)
            throw new IllegalArgumentException("The contributor record handle is null"); //$NON-NLS-1$
        if (detailsWorkingCopy == null)
            throw new IllegalArgumentException("The contributor details are null"); //$NON-NLS-1$
        if (!detailsWorkingCopy.isWorkingCopy())
            throw new IllegalArgumentException("The contributor details are not a working copy"); //$NON-NLS-1$

        return callCancelableService(new IClientLibraryContext.IServiceRunnable<IContributorDetails>() {
            public IContributorDetails run(IProgressMonitor mon) throws TeamRepositoryException {
                SubMonitor progress = SubMonitor.convert(mon, 100);
                try {
                    IContributorDetails details = contributorService.setContributorRecordDetails(contributorRecordHandle, detailsWorkingCopy);
                    progress.worked(50);

                    ClientUtil.fixWorkingCopy((Auditable) detailsWorkingCopy, details.getStateId());
                    ClientUtil.makeImmutable(teamRepository(), detailsWorkingCopy);
                    details = (IContributorDetails) teamRepository().itemManager().applyItemUpdates(Collections.singletonList(details)).get(0);

                    /*
                     * If contributor objects tied to the record are already in memory then refresh them together with
                     * the contributor record
                     */
                    ArrayList<IItemHandle> toFetch = new ArrayList<IItemHandle>();

                    toFetch.add(contributorRecordHandle);

                    // Holds the identity ids already handled in the first round, whether or not a
                    // contributor for them was in memory, so the second round does not check them
                    // again.
                    HashSet<UUID> fetched = new HashSet<UUID>();
                    // Only a record already in memory can be used to find linked contributors up
                    // front. An unknown record leaves toFetch with just the record handle.
                    IContributorRecord contributorRecord = (IContributorRecord) teamRepository().itemManager().getSharedItemIfKnown(contributorRecordHandle);
                    if (contributorRecord != null) {
                        for (Object o : contributorRecord.getIdentities()) {
                            IContributorIdentity id = (IContributorIdentity) o;
                            // Contributor handles are built from identity UUIDs with a null state
                            // id. They are queued for refresh only if the item manager already
                            // holds that contributor, so no contributor is loaded for the first
                            // time.
                            IItemHandle h = IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
                            if (teamRepository().itemManager()
                                .getSharedItemIfKnown(h) != null) {
                                toFetch.add(h);

                            }
                            fetched.add(id.getId());
                        }
                    }

                    // One REFRESH fetch reloads the record and the known linked contributors
                    // together. The returned record is the updated one, whose identities may
                    // differ from before.
                    contributorRecord = (IContributorRecord) teamRepository().itemManager()
                        .fetchCompleteItems(toFetch, IItemManager.REFRESH, progress.newChild(25)).get(0);

                    // If the record could not be reloaded there are no current identities to
                    // check, so the second round is skipped.
                    if (contributorRecord == null) {
                        return details;
                    }

                    // Second round: identities present on the refreshed record but not seen in the
                    // first round, such as one added by this change, get their loaded contributors
                    // refreshed too.
                    toFetch.clear();
                    for (Object o : contributorRecord.getIdentities()) {
                        IContributorIdentity id = (IContributorIdentity) o;
                        if (!fetched.contains(id.getId())) {
                            IItemHandle h = IContributor.ITEM_TYPE.createItemHandle(id.getId(), null);
                            if (teamRepository().itemManager()
                                .getSharedItemIfKnown(h) != null) {
                                toFetch.add(h);

                            }
                        }
                    }

                    // The second fetch is made only when such contributors exist; otherwise its 25
                    // units are left unreported until done().
                    if (!toFetch.isEmpty())
                        teamRepository().itemManager()
                            .fetchCompleteItems(toFetch, IItemManager.REFRESH, progress.newChild(25));

                    return details;
                } finally {
                    progress.done();
                }
            }
        }, monitor);

    }

    /**
     * Saves and deletes contributor records in one service call, then refreshes every contributor
     * whose identity may have changed. Either list may be null. Saved records must be working
     * copies, and deleted handles must carry a state id.
     */
    public List<IContributorRecord> updateContributorRecords(final List<IContributorRecord> contributorRecordsToSave,
        final List<IContributorRecordHandle> contributorRecordsToDelete, IProgressMonitor monitor) throws TeamRepositoryException {
        if (contributorRecordsToSave != null) {
            for (IContributorRecord r : contributorRecordsToSave) {
                if (r == null) {
                    throw new IllegalArgumentException("The contributor record is null");
                }
                if (!r.isWorkingCopy()) {
                    throw new IllegalArgumentException("The contributor record is not a working copy");
                }
            }
        }

        if (contributorRecordsToDelete != null) {
            for (IContributorRecordHandle r : contributorRecordsToDelete) {
                if (r == null) {
                    throw new IllegalArgumentException("The contributor record handle is null");
                }

                if (r.getStateId() == null) {
                    throw new IllegalArgumentException("The contributor record handle does not have a state id");
                }
            }
        }

        return callCancelableService(new IClientLibraryContext.IServiceRunnable<List<IContributorRecord>>() {

            public List<IContributorRecord> run(IProgressMonitor mon) throws TeamRepositoryException {
                // Progress is 10 units for loading the current records, 80 for the service call
                // and 10 for the contributor refresh.
                SubMonitor progress = SubMonitor.convert(mon, 100);
                try {
                    ArrayList<IContributorRecordHandle> allAffected = new ArrayList<IContributorRecordHandle>();
                    // Collects identity UUIDs from both the new working copies and the current
                    // versions of every affected record. A contributor whose identity is being
                    // added, moved or removed therefore ends up in the refresh set.
                    HashSet<UUID> possiblyAffectedIdentities = new HashSet<UUID>();
                    if (contributorRecordsToSave != null) {
                        allAffected.addAll(contributorRecordsToSave);
                        for (IContributorRecord r : contributorRecordsToSave) {
                            for (Object o : r.getIdentities()) {
                                IContributorIdentity id = (IContributorIdentity) o;
                                possiblyAffectedIdentities.add(id.getId());
                            }
                        }
                    }
                    if (contributorRecordsToDelete != null) {
                        allAffected.addAll(contributorRecordsToDelete);
                    }

                    // Loads the current copies of records being saved or deleted with DEFAULT
                    // flags. Null entries are skipped, so records the client cannot load add no
                    // identities.
                    List<IContributorRecord> fetched = teamRepository().itemManager()
                        .fetchCompleteItems(allAffected, IItemManager.DEFAULT, progress.newChild(10));
                    for (IContributorRecord r : fetched) {
                        if (r != null) {
                            for (Object o : r.getIdentities()) {
                                IContributorIdentity id = (IContributorIdentity) o;
                                possiblyAffectedIdentities.add(id.getId());
                            }

                        }
                    }
                    // Null lists are passed to the service as null arrays rather than as empty
                    // arrays.
                    IContributorRecord[] toSave = null;
                    if (contributorRecordsToSave != null) {
                        toSave = contributorRecordsToSave.toArray(new IContributorRecord[contributorRecordsToSave.size()]);
                    }
                    IContributorRecordHandle[] toDelete = null;
                    if (contributorRecordsToDelete != null) {
                        toDelete = contributorRecordsToDelete.toArray(new IContributorRecordHandle[contributorRecordsToDelete.size()]);
                    }
                    // The loop below reads updates[i] for toSave[i], so it depends on the service
                    // returning one updated record per saved record, in the same order.
                    IContributorRecord[] updates = contributorService.updateContributorRecords(toSave, toDelete);
                    progress.worked(80);
                    if (toSave != null) {
                        for (int i = 0; i < toSave.length; i++) {
                            // Each caller working copy gets its saved state id and is then frozen,
                            // like the single-item save paths.
                            ClientUtil.fixWorkingCopy((Auditable) toSave[i], updates[i].getStateId());
                            ClientUtil.makeImmutable(teamRepository(), toSave[i]);
                        }
                    }

                    List<IContributorRecord> updatesList;

                    // A null result from the service is treated as no updates, so the item manager
                    // call and the return value get an empty list.
                    if (updates != null) {
                        updatesList = Arrays.asList(updates);
                    } else {
                        updatesList = Collections.emptyList();
                    }

                    List<IContributorRecordHandle> deletesList;

                    if (contributorRecordsToDelete != null) {
                        deletesList = contributorRecordsToDelete;
                    } else {
                        deletesList = Collections.emptyList();
                    }

                    // Saved records and deleted handles are applied to the item manager in a
                    // single call.
                    teamRepository().itemManager()
                        .applyItemUpdatesAndDeletes(updatesList, deletesList);

                    // Contributors are addressed by handles built from the collected identity
                    // UUIDs with a null state id, and are fetched with REFRESH so their client
                    // copies follow the record changes.
                    if (!possiblyAffectedIdentities.isEmpty()) {
                        ArrayList<IItemHandle> toFetch = new ArrayList<IItemHandle>(possiblyAffectedIdentities.size());
                        for (UUID id : possiblyAffectedIdentities) {
                            toFetch.add(IContributor.ITEM_TYPE.createItemHandle(id, null));
                        }

                        teamRepository().itemManager().fetchCompleteItems(toFetch, IItemManager.REFRESH, progress.newChild(10));
                    }

                    // Returns the records as sent back by the service, not the frozen caller
                    // working copies.
                    return updatesList;
                } finally {
                    progress.done();
                }
            }
        }, monitor);
    }
}
