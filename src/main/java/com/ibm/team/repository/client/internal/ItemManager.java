/*
 * Caches repository items on the client and serves fetches from that cache or from the server. A
 * current store keyed by item id holds the latest states, and a state store keyed by state id
 * holds immutable past states. A fetch reads the store under its lock and records hit, miss or
 * refresh statistics. It then retrieves misses from the server without the lock, stores them under
 * the lock and realigns the results to the caller's handle order. The server is reached by batched
 * remote-service calls, or by one REST request per item when a client property says so.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.internal.property.RepositoryClientProperties;
import com.ibm.team.repository.client.internal.util.ClientUtil;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemStore;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.FetchResult;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.transport.client.AuthenticationException;
import com.ibm.team.repository.transport.client.ITeamRestServiceClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Implementation of persistence manager
 */
public class ItemManager extends TeamPlatformObject implements IItemManager {

    /**
     * Base store which does the work for other two stores (which differ in UUID keys they use)
     */
    private abstract class AbstractStore extends ItemStore {

        /**
         * useItemId selects the key each subclass uses. True keys entries by item id
         * (CurrentStore) and false keys them by state id (StateStore). retrieveItem and
         * retrieveItems read it back through usesItemId().
         */
        public AbstractStore(boolean useItemId) {
            super(useItemId, true);
        }

        /**
         * Each subclass decides what counts as a cache hit before falling back to retrieveItem. In
         * CurrentStore, refresh forces a server round trip; StateStore ignores it because a state
         * does not change.
         */
        public abstract IManagedItem fetchItem(final IManagedItemHandle itemHandle, boolean refresh, Set properties, IProgressMonitor monitor) throws TeamRepositoryException;

        /**
         * Batch form of fetchItem: the subclass splits the handles into cached and missing ones
         * and sends all missing ones in one retrieveItems call. The returned result's retrieved
         * list is not in the caller's order.
         */
        public abstract IFetchResult fetchItems(List itemHandles, boolean refresh, Set properties, IProgressMonitor monitor) throws TeamRepositoryException;

        /**
         * Subtracts the same size and count from both the per-item-type cache statistics and the
         * repository-wide totals, so the two levels stay consistent; notifyIncrease mirrors it
         * with additions.
         */
        protected void notifyDecrease(IItemType itemType, long size, long count) {
            teamRepository().statistics().decStatisticValue("com.ibm.team.repository.statistics.itemType", itemType, "itemTypeCacheSize", size);
            teamRepository().statistics().decStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalCacheSize", size);
            teamRepository().statistics().decStatisticValue("com.ibm.team.repository.statistics.itemType", itemType, "itemTypeCacheCount", count);
            teamRepository().statistics().decStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalCacheCount", count);
        }

        protected void notifyIncrease(IItemType itemType, long size, long count) {
            teamRepository().statistics().incStatisticValue("com.ibm.team.repository.statistics.itemType", itemType, "itemTypeCacheSize", size);
            teamRepository().statistics().incStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalCacheSize", size);
            teamRepository().statistics().incStatisticValue("com.ibm.team.repository.statistics.itemType", itemType, "itemTypeCacheCount", count);
            teamRepository().statistics().incStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), "totalCacheCount", count);
        }

        /**
         * Builds one SharedItemChangeEvent from the item and its before and after states. Internal
         * listeners receive it synchronously on the calling thread, before queueEvent hands the
         * same event on. A listener that throws stops the loop, and the event is then not queued.
         */
        protected void notifyItemChanged(IItem item, IItem beforeState, IItem afterState) {
            // notify internal listeners immediately
            SharedItemChangeEvent e = new SharedItemChangeEvent(ItemManager.this, item, beforeState, afterState);
            // A singleton list is immutable, so every internal listener receives the same
            // one-event batch and none can alter what the next listener sees.
            final List events = Collections.singletonList(e);
            // ListenerList.getListeners returns an array snapshot, so a listener added or removed
            // while this loop runs does not change the set called for this event.
            final Object[] listeners = internalListeners.getListeners();
            for (int i = 0, length = listeners.length; i < length; ++i) {
                ISharedItemChangeListener changeListener = (ISharedItemChangeListener) listeners[i];
                changeListener.itemsChanged(events);
            }

            queueEvent(e);
        }

        /**
         * The single-handle hit, miss and refresh counters all funnel into notifyItemStatistic
         * with a different pair of statistic names; the plural forms funnel into
         * notifyItemStatistics.
         */
        protected void notifyItemHit(IManagedItemHandle itemHandle) {
            notifyItemStatistic(itemHandle, "itemTypeCacheHits", "totalCacheHits");
        }

        protected void notifyItemHits(List itemHandles) {
            notifyItemStatistics(itemHandles, "itemTypeCacheHits", "totalCacheHits");
        }

        protected void notifyItemMiss(IManagedItemHandle itemHandle) {
            notifyItemStatistic(itemHandle, "itemTypeCacheMisses", "totalCacheMisses");
        }

        protected void notifyItemMisses(List itemHandles) {
            notifyItemStatistics(itemHandles, "itemTypeCacheMisses", "totalCacheMisses");
        }

        protected void notifyItemRefresh(IManagedItemHandle itemHandle) {
            notifyItemStatistic(itemHandle, "itemTypeCacheRefreshes", "totalCacheRefreshes");
        }

        protected void notifyItemRefreshes(List itemHandles) {
            notifyItemStatistics(itemHandles, "itemTypeCacheRefreshes", "totalCacheRefreshes");
        }

        /**
         * Adds exactly 1 to the counter for the handle's item type and 1 to the repository-wide
         * counter. The handle must not be null, since its item type is read directly.
         */
        protected void notifyItemStatistic(IManagedItemHandle itemHandle, String itemTypeStatistic, String totalStatistic) {
            teamRepository().statistics().incStatisticValue("com.ibm.team.repository.statistics.itemType", itemHandle.getItemType(), itemTypeStatistic, 1);
            teamRepository().statistics().incStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), totalStatistic, 1);
        }

        /**
         * Counts per handle but updates the total once, and skips null handles for both. Example:
         * [a, null, b] with a and b of type T adds 1 twice to T's counter. total ends at 2, so the
         * repository-wide counter is raised by 2 in a single call.
         */
        protected void notifyItemStatistics(List itemHandles, String itemTypeStatistic, String totalStatistic) {
            long total = 0;
            for (Iterator i = itemHandles.iterator(); i.hasNext();) {
                IManagedItemHandle itemHandle = (IManagedItemHandle) i.next();
                if (itemHandle != null) {
                    teamRepository().statistics().incStatisticValue("com.ibm.team.repository.statistics.itemType", itemHandle.getItemType(), itemTypeStatistic, 1);
                    ++total;
                }
            }
            teamRepository().statistics().incStatisticValue("com.ibm.team.repository.totalContext", teamRepository(), totalStatistic, total);
        }

        /**
         * Retrieves a single item and puts it in the store. Does not leave result in store if retrieved item was a duplicate of another item in the store (perhaps with another key).
         * 
         * Must be called without lock held.
         * 
         * @param itemHandle
         *            the item handle to retrieve
         * @param properties
         *            the item properties to fetch, or null for all
         * @param monitor
         *            the monitor
         * @return the retrieved item
         * @throws TeamRepositoryException
         */
        protected IManagedItem retrieveItem(IManagedItemHandle itemHandle, Set properties, IProgressMonitor monitor) throws TeamRepositoryException {
            // The server call happens before any lock is taken, so other threads can read the
            // store during the round trip; the store is locked only for the short put or remove
            // afterwards. Exceptions other than ItemNotFoundException, such as
            // PermissionDeniedException, propagate straight out of the fetch and leave the store
            // untouched.
            IManagedItem result = null;
            ItemNotFoundException itemNotFoundException = null;
            try {
                // usesItemId() reflects the constructor flag. The current store fetches the
                // current item, and the state store fetches the exact state named by the handle's
                // state id.
                if (usesItemId()) {
                    result = internalFetchItem(itemHandle, properties, monitor);
                } else {
                    result = internalFetchState((IAuditableHandle) itemHandle, properties, monitor);
                }
            } catch (ItemNotFoundException e) {
                // remember it, remove the item from the store and rethrow below
                itemNotFoundException = e;
            }
            // Both outcomes go through the lock. A fetched item adds or replaces the stored entry.
            // A not-found result removes any stale entry for the handle, so later fetches do not
            // return an item the server no longer has.
            try {
                acquire();
                if (result != null) {
                    // putItem returns the instance that ends up stored, and the caller receives
                    // that instance, not necessarily the object the server sent. A null return
                    // means the item was not kept.
                    result = (IManagedItem) putItem(result, false);
                } else {
                    removeItem(itemHandle);
                }
            } finally {
                release();
            }
            // Rethrown only after the finally block has released the lock, so the removal above is
            // done before the caller sees the exception.
            if (itemNotFoundException != null) {
                throw itemNotFoundException;
            }
            if (result == null) {
                // The retrieved item may be a duplicate of an object that was already stored under
                // a different key. In this case, result was not put in the store, and so we would
                // return null. Repeat the fetch processing instead.
                result = fetchItem(itemHandle, true, properties, new NullProgressMonitor());
            }
            return result;
        }

        /**
         * Retrieves nonduplicate items and puts them in the store. Does not return retrieved duplicates and does not leave duplicates in the store.
         * 
         * Must be called without lock held.
         * 
         * @param itemHandles
         *            the item handles to retrieve
         * @param properties
         *            the item properties to fetch, or null for all
         * @param monitor
         *            the monitor
         * @return the retrieved items
         * @throws TeamRepositoryException
         */
        protected IFetchResult retrieveItems(List itemHandles, Set properties, IProgressMonitor monitor) throws TeamRepositoryException {

            // Both branches go through buildListFromFetchResult, which returns one slot per entry
            // of itemHandles in the same order, with null where nothing came back. So items.get(i)
            // and the i-th handle correspond in the loop below. Copying into a new ArrayList makes
            // the list writable for items.set.
            List items = null;
            IFetchResult fetchResult = null;
            if (usesItemId()) {
                fetchResult = internalFetchItems(itemHandles, properties, monitor);
                items = new ArrayList(buildListFromFetchResult(fetchResult, itemHandles, true));
            } else {
                fetchResult = internalFetchStates(itemHandles, properties, monitor);
                items = new ArrayList(buildListFromFetchResult(fetchResult, itemHandles, false));
            }

            // we don't return items that were duplicates and we don't leave duplicates in the store
            Iterator handleIterator = itemHandles.iterator();
            // count is fixed before the loop and items.set only replaces entries, so the size does
            // not change and handleIterator.next() stays within itemHandles.
            for (int i = 0, count = items.size(); i < count; ++i) {
                IManagedItem result = (IManagedItem) items.get(i);
                IManagedItemHandle itemHandle = (IManagedItemHandle) handleIterator.next();
                if (result != null) {
                    // record the item in the store
                    try {
                        // The lock is taken and released per item rather than around the whole
                        // loop, because the fetchItem fallback below has to run without the lock
                        // held, as retrieveItem requires.
                        acquire();
                        result = (IManagedItem) putItem(result, false);
                    } finally {
                        release();
                    }
                    if (result == null) {
                        // see the comment in retrieveItem for why we might have to do this
                        try {
                            result = fetchItem(itemHandle, true, properties, new NullProgressMonitor());
                        } catch (ItemNotFoundException e) {
                            // The item was not found, so just perform a "quiet" remove
                            // from the store
                            try {
                                acquire();
                                removeItem(itemHandle);
                            } finally {
                                release();
                            }
                        }
                    }
                    // Writes back the stored instance, or null when the fallback fetch found
                    // nothing; the null is dropped when the fetch result is rebuilt below.
                    items.set(i, result);
                } else {
                    // The item was not found. A null is already in the return data,
                    // so just perform a "quiet" remove from the store
                    try {
                        acquire();
                        removeItem(itemHandle);
                    } finally {
                        release();
                    }
                }
            }

            // The retrieved list is rebuilt in place. The server's objects are replaced by the
            // stored instances, in handle order, with nulls left out. The not-found and
            // permission-denied lists from the server are kept as they are.
            fetchResult.getRetrievedItems().clear();
            for (Iterator iterator = items.iterator(); iterator.hasNext();) {
                Object item = iterator.next();
                if (item != null) {
                    fetchResult.getRetrievedItems().add(item);
                }
            }
            return fetchResult;
        }

        /**
         * Asks the repository statistics on each call whether collection is enabled.
         */
        protected boolean statisticsEnabled() {
            return teamRepository().statistics().enabled();
        }
    }

    /**
     * Store for current items and current states
     */
    private class CurrentStore extends AbstractStore {
        /**
         * Entries are keyed by item id, so a newer state of an item is stored under the same key
         * as the older one.
         */
        public CurrentStore() {
            super(true);
        }

        @Override
        public IManagedItem fetchItem(final IManagedItemHandle itemHandle, boolean refresh, Set properties, IProgressMonitor monitor) throws TeamRepositoryException {
            // The monitor is sized at 100 ticks, of which 90 go to the server retrieval on a miss.
            // A cache hit returns before the sub-monitor is created, and done() in finally closes
            // the monitor in every case.
            monitor = ClientUtil.beginMonitor(monitor, 100);
            try {
                // The entry and its recorded properties are read together under one lock so they
                // describe the same stored object. The decision below uses this snapshot after the
                // lock is released.
                IManagedItem storedItem = null;
                Set storedProperties = null;
                try {
                    acquire();
                    storedItem = (IManagedItem) getItem(itemHandle);
                    storedProperties = getProperties(itemHandle);
                } finally {
                    release();
                }
                // A hit needs all three: no refresh requested, an entry present, and stored
                // properties that contains() accepts for this request. A stored partial item that
                // lacks a requested property is therefore treated as a miss and fetched again.
                if (!refresh && storedItem != null && contains(storedProperties, properties)) {
                    notifyItemHit(itemHandle);
                    return storedItem;
                }
                if (refresh) {
                    // a refresh can't be a cache hit, so count it as a refresh
                    notifyItemRefresh(itemHandle);
                } else {
                    notifyItemMiss(itemHandle);
                }
                // When an entry exists, the request is widened by adding the stored properties to
                // the requested ones, so the refetched item replaces the entry without losing
                // fields it already had. Example: stored {a, b} and requested {c} fetch {a, b, c};
                // with no entry, just {c} is fetched.
                return retrieveItem(itemHandle, storedItem == null ? properties : addAll(storedProperties, properties), new SubProgressMonitor(monitor, 90));
            } finally {
                monitor.done();
            }
        }

        @Override
        public IFetchResult fetchItems(List itemHandles, boolean refresh, Set properties, IProgressMonitor monitor) throws TeamRepositoryException {
            monitor = ClientUtil.beginMonitor(monitor, 100);
            try {
                // Preserve duplicates. This has to be handled after the retrieved list has been
                // populated in retrieved states
                List items = new ArrayList(itemHandles);
                List storedItemHandles = new ArrayList(itemHandles.size());
                List nonStoredItemHandles = new ArrayList(itemHandles.size());
                // Starts as the requested set and is widened only by entries that exist but fail
                // the hit test.
                Set allProperties = properties;
                try {
                    acquire();
                    // index tracks the position in itemHandles, so items.set writes each verdict
                    // into the matching slot.
                    int index = 0;
                    for (Iterator i = itemHandles.iterator(); i.hasNext();) {
                        IManagedItemHandle itemHandle = (IManagedItemHandle) i.next();
                        IManagedItem storedItem = (IManagedItem) getItem(itemHandle);
                        Set storedProperties = getProperties(itemHandle);
                        if (!refresh && storedItem != null && contains(storedProperties, properties)) {
                            storedItemHandles.add(itemHandle);
                            // fill in return value with stored item
                            items.set(index, storedItem);
                        } else {
                            items.set(index, null);
                            nonStoredItemHandles.add(itemHandle);
                            // holding the lock, get the properties
                            if (storedItem != null) {
                                allProperties = addAll(allProperties, storedProperties);
                            }
                        }
                        ++index;
                    }
                } finally {
                    release();
                }
                // notify cache statistics
                if (!storedItemHandles.isEmpty()) {
                    notifyItemHits(storedItemHandles);
                }
                IFetchResult fetchResult = null;
                if (!nonStoredItemHandles.isEmpty()) {
                    if (refresh) {
                        // a refresh can't be a cache hit, so count it as a refresh
                        notifyItemRefreshes(nonStoredItemHandles);
                    } else {
                        notifyItemMisses(nonStoredItemHandles);
                    }
                    fetchResult = retrieveItems(nonStoredItemHandles, allProperties, new SubProgressMonitor(monitor, 90));
                    // Cached items are appended after the fetched ones, so the retrieved list runs
                    // fetched-then-cached rather than in the caller's order. Callers that need the
                    // order pass the result through buildListFromFetchResult, which matches
                    // entries back by item id.
                    for (Iterator i = items.iterator(); i.hasNext();) {
                        Object item = i.next();
                        if (item != null) {
                            fetchResult.getRetrievedItems().add(item);
                        }
                    }
                    return fetchResult;
                } else {
                    // create Fetch Result from items
                    fetchResult = RepositoryFactory.eINSTANCE.createFetchResult();
                    fetchResult.getRetrievedItems().addAll(items);
                    return fetchResult;
                }
            } finally {
                monitor.done();
            }
        }

        /**
         * Unlike fetchItem, the refetch uses exactly the stored properties and always calls the
         * server once the item is found in the store. A refresh therefore keeps the cached item's
         * set of fields without adding new ones.
         */
        public IManagedItem refreshItem(final IManagedItemHandle itemHandle, IProgressMonitor monitor) throws TeamRepositoryException {
            monitor = ClientUtil.beginMonitor(monitor, 100);
            try {
                IManagedItem storedItem = null;
                Set storedProperties = null;
                try {
                    acquire();
                    storedItem = (IManagedItem) getItem(itemHandle);
                    storedProperties = getProperties(itemHandle);
                } finally {
                    release();
                }
                if (storedItem == null) {
                    return null; // if not in cache, don't add to cache - that's fetch... not refresh
                }
                notifyItemRefresh(itemHandle);
                return retrieveItem(itemHandle, storedProperties, new SubProgressMonitor(monitor, 90));
            } finally {
                monitor.done();
            }
        }

        /**
         * Only cached items take part, and handles not in the store are skipped without notice. An
         * input of nothing but uncached handles returns an empty list without a server call. The
         * stored items themselves, not the input handles, are passed to retrieveItems as handles,
         * with the stored properties of all of them combined for the single request.
         */
        public List refreshItems(List itemHandles, IProgressMonitor monitor) throws TeamRepositoryException {
            monitor = ClientUtil.beginMonitor(monitor, 100);
            try {
                // Don't preserve duplicates. We use the properties already in the store to refresh
                // the correct set of values.
                List storedItems = new ArrayList(itemHandles.size());
                Set allProperties = new HashSet();
                try {
                    acquire();
                    for (Iterator i = itemHandles.iterator(); i.hasNext();) {
                        IManagedItemHandle itemHandle = (IManagedItemHandle) i.next();
                        IManagedItem storedItem = (IManagedItem) getItem(itemHandle);
                        if (storedItem != null) {
                            Set storedProperties = getProperties(itemHandle);
                            storedItems.add(storedItem);
                            allProperties = addAll(allProperties, storedProperties);
                        }
                    }
                } finally {
                    release();
                }

                if (storedItems.isEmpty()) {
                    return storedItems;
                }
                // Counted per stored item, so uncached handles in the input do not raise the
                // refresh counters.
                notifyItemRefreshes(storedItems);
                IFetchResult result = retrieveItems(storedItems, allProperties, new SubProgressMonitor(monitor, 90));
                // This is the rebuilt retrieved list from retrieveItems: stored instances only,
                // with not-found items left out, so it can be shorter than the input.
                return result.getRetrievedItems();
            } finally {
                monitor.done();
            }
        }
    }

    /**
     * Store for complete states
     */
    private class StateStore extends AbstractStore {
        /**
         * Entries are keyed by state id, so several states of one item can be held side by side.
         */
        public StateStore() {
            super(false);
        }

        @Override
        public IManagedItem fetchItem(final IManagedItemHandle itemHandle, boolean refresh, Set properties, IProgressMonitor monitor) throws TeamRepositoryException {
            // Assume refresh == false. Can not refresh a state. The state is immutable.
            monitor = ClientUtil.beginMonitor(monitor, 100);
            try {
                // Three sources are tried in order: this store, then the current store when its
                // entry is at the requested state, then the server.
                IManagedItem storedItem = null;
                Set storedProperties = null;
                try {
                    acquire();
                    storedItem = (IManagedItem) getItem(itemHandle);
                    storedProperties = getProperties(itemHandle);
                } finally {
                    release();
                }
                if (storedItem != null && contains(storedProperties, properties)) {
                    notifyItemHit(itemHandle);
                    return storedItem;
                }
                IManagedItem currentItem = null;
                // A current-store entry is reused only when it is at the state the handle names
                // and carries enough properties. Its immutable copy is then added to this store,
                // so the next request for that state is a direct hit.
                currentItem = (IManagedItem) currentStore.getItem(itemHandle);
                if (currentItem != null) {
                    currentItem = (IManagedItem) getImmutableItem(currentItem);
                    if (currentItem.sameStateId(itemHandle) && contains(getProperties((IItem) currentItem), properties)) {
                        notifyItemHit(itemHandle);
                        // The reuse is counted as a hit even though the entry came from the other
                        // store.
                        try {
                            acquire();
                            currentItem = (IManagedItem) putItem(currentItem, false);
                        } finally {
                            release();
                        }
                    } else {
                        // not a match
                        currentItem = null;
                    }
                }
                if (currentItem == null) {
                    notifyItemMiss(itemHandle);
                    // Same property widening as CurrentStore.fetchItem. When a stored but
                    // insufficient state exists, its properties join the request so the refetched
                    // state keeps them.
                    currentItem = retrieveItem(itemHandle, storedItem == null ? properties : addAll(storedProperties, properties), new SubProgressMonitor(monitor, 90));
                }
                return currentItem;
            } finally {
                monitor.done();
            }
        }

        @Override
        public IFetchResult fetchItems(List itemHandles, boolean refresh, Set properties, IProgressMonitor monitor) throws TeamRepositoryException {
            // Assume refresh == false. Can not refresh a state. The state is immutable.
            monitor = ClientUtil.beginMonitor(monitor, 100);
            try {
                // Preserve duplicates. This has to be handled after the retrieved list has been
                // populated in retrieved states
                List items = new ArrayList(itemHandles);
                List storedItemHandles = new ArrayList(itemHandles.size());
                List nonStoredItemHandles = new ArrayList(itemHandles.size());
                Set allProperties = properties;
                try {
                    acquire();
                    int index = 0;
                    for (Iterator i = itemHandles.iterator(); i.hasNext();) {
                        IManagedItemHandle itemHandle = (IManagedItemHandle) i.next();
                        IManagedItem storedItem = (IManagedItem) getItem(itemHandle);
                        Set storedProperties = getProperties(itemHandle);
                        if (storedItem != null && contains(storedProperties, properties)) {
                            storedItemHandles.add(itemHandle);
                            // fill in return value with stored item
                            items.set(index, storedItem);
                        } else {
                            // Check the current store
                            IManagedItem currentItem = null;
                            currentItem = (IManagedItem) currentStore.getItem(itemHandle);
                            if (currentItem != null) {
                                currentItem = (IManagedItem) getImmutableItem(currentItem);
                                if (currentItem.sameStateId(itemHandle) && contains(getProperties((IItem) currentItem), properties)) {
                                    // putItem runs directly here because this store's lock is
                                    // already held by the classification loop, unlike fetchItem,
                                    // which takes the lock just for the put.
                                    currentItem = (IManagedItem) putItem(currentItem, false);
                                } else {
                                    // not a match
                                    currentItem = null;
                                }
                            }
                            if (currentItem == null) {
                                // Item is not in the store. Note the handle as one we need to fetch,
                                // and note the properties we have set as well. Even if the item was
                                // in the store, this is still needed since this new fetch request
                                // may have other properties the server needs to retrieve to fill
                                // the store.
                                items.set(index, null);
                                nonStoredItemHandles.add(itemHandle);
                                // holding the lock, get the properties
                                if (storedItem != null) {
                                    allProperties = addAll(allProperties, storedProperties);
                                }
                            } else {
                                // fill in return value with current item
                                storedItemHandles.add(itemHandle);
                                items.set(index, currentItem);
                            }
                        }
                        ++index;
                    }
                } finally {
                    release();
                }
                // notify cache statistics
                if (!storedItemHandles.isEmpty()) {
                    notifyItemHits(storedItemHandles);
                }
                IFetchResult fetchResult = null;
                if (!nonStoredItemHandles.isEmpty()) {
                    notifyItemMisses(nonStoredItemHandles);
                    // As in the current store, retrieveItems returns stored instances for the
                    // misses. Hits from either store are then appended, so the order again differs
                    // from the caller's; buildListFromFetchResult restores it by state id.
                    fetchResult = retrieveItems(nonStoredItemHandles, allProperties, new SubProgressMonitor(monitor, 90));
                    for (Iterator i = items.iterator(); i.hasNext();) {
                        Object item = i.next();
                        if (item != null) {
                            fetchResult.getRetrievedItems().add(item);
                        }
                    }
                    return fetchResult;
                } else {
                    // create Fetch Result from items
                    fetchResult = RepositoryFactory.eINSTANCE.createFetchResult();
                    fetchResult.getRetrievedItems().addAll(items);
                    return fetchResult;
                }
            } finally {
                monitor.done();
            }
        }
    }

    /**
     * IFetchResult for location-based fetches, whose not-found and permission-denied lists hold
     * Location objects rather than item handles. The lists are plain mutable ArrayLists that
     * callers fill through the getters or the two populate methods.
     */
    private static class LocationFetchResult implements IFetchResult {

        private List retrievedItems = new ArrayList();
        private List notFoundLocations = new ArrayList();
        private List permissionDeniedLocations = new ArrayList();

        /**
         * Returns a new unmodifiable list with not-found locations first, then permission-denied
         * ones. Later changes to either list are not reflected in it.
         */
        public List getMissingItems() {
            List result = new ArrayList(getNotFoundItems());
            result.addAll(getPermissionDeniedItems());
            return Collections.unmodifiableList(result);
        }

        public List getNotFoundItems() {
            return notFoundLocations;
        }

        public List getPermissionDeniedItems() {
            return permissionDeniedLocations;
        }

        public List getRetrievedItems() {
            return retrievedItems;
        }

        /**
         * True when either missing list is non-empty; hasNotFoundItems and
         * hasPermissionDeniedItems each just test their own list for emptiness.
         */
        public boolean hasMissingItems() {
            if (hasNotFoundItems() || hasPermissionDeniedItems()) {
                return true;
            }
            return false;
        }

        public boolean hasNotFoundItems() {
            if (notFoundLocations.isEmpty()) {
                return false;
            }
            return true;
        }

        public boolean hasPermissionDeniedItems() {
            if (permissionDeniedLocations.isEmpty()) {
                return false;
            }
            return true;
        }

        // used to build location return values for permission denied and not found lists
        public void populatePermissionDenied(final List deniedHandles, final Map uuidsToLocations) {
            // Translates each handle to its Location by looking up the handle's item id in
            // uuidsToLocations. A handle whose id has no mapping adds a null entry rather than
            // being skipped, so the list grows by exactly the number of denied handles.
            for (Iterator i = deniedHandles.iterator(); i.hasNext();) {
                IItemHandle deniedHandle = (IItemHandle) i.next();
                getPermissionDeniedItems().add(uuidsToLocations.get(deniedHandle.getItemId()));
            }
        }

        /**
         * Same translation for not-found handles. Both methods append, so calling either one twice
         * adds the locations twice.
         */
        public void populateNotFound(final List notFoundHandles, final Map uuidsToLocations) {
            for (Iterator i = notFoundHandles.iterator(); i.hasNext();) {
                IItemHandle notFoundHandle = (IItemHandle) i.next();
                getNotFoundItems().add(uuidsToLocations.get(notFoundHandle.getItemId()));
            }
        }
    }

    // retrieval logging
    private static final Log log = LogFactory.getLog("com.ibm.team.repository");

    private static final boolean useItemRest;
    static {
        // Read once from the client property when the class is initialised, default false. When
        // true, internalFetchItem, internalFetchItems, internalFetchState and internalFetchStates
        // use one REST GET per item instead of batched remote-service calls, and no property set
        // is sent.
        useItemRest = RepositoryClientProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.client.internal.useItemRest", false);
        // Logged once at info level, so logs show which retrieval path is active.
        if (useItemRest && log.isInfoEnabled()) {
            log.info("ItemManager will use REST services for item retrieval"); //$NON-NLS-1
        }
    }

    // listeners to changes to shared items
    private final ListenerList internalListeners = new ListenerList();

    // store for current items and current states
    private final CurrentStore currentStore = new CurrentStore();

    // store for complete states
    private final StateStore stateStore = new StateStore();

    /**
     * Creates an item manager
     */
    ItemManager(TeamRepository repository) {
        super(repository);
    }

    /**
     * Keyed by the shared item's id rather than the item object, so removeItemChangeListener
     * undoes it when given any item with the same id.
     */
    public void addItemChangeListener(IItem sharedItem, ISharedItemChangeListener listener) {
        addTypedListener(sharedItem.getItemId(), listener);
    }

    public void addItemChangeListener(IItemType itemType, ISharedItemChangeListener listener) {
        addTypedListener(itemType, listener);
    }

    /**
     * Internal listeners are kept apart from the typed ones. notifyItemChanged calls them directly
     * and synchronously for each change, before the event is queued.
     */
    public void addInternalItemChangeListener(ISharedItemChangeListener listener) {
        internalListeners.add(listener);
    }

    public void removeInternalItemChangeListener(ISharedItemChangeListener listener) {
        internalListeners.remove(listener);
    }

    /**
     * Validation runs before the lock is taken, so an invalid list throws IllegalArgumentException
     * with nothing removed.
     */
    public void applyItemDeletes(List itemHandles) {
        validateItemHandles(itemHandles);
        try {
            acquire();
            applyDeletes(itemHandles);
        } finally {
            release();
        }
    }

    public List applyItemUpdates(List itemStates) {
        // ignore state order logic
        return applyItemUpdates(itemStates, true);
    }

    /**
     * Copying and validation happen before the lock, so bad input fails without touching the
     * store. The returned list comes from putItems, and applyItemUpdatesOrRefresh treats a null
     * entry in it as an update that was not applied.
     */
    private List applyItemUpdates(List itemStates, boolean ignoreStateOrderLogic) {
        List newItemStates = getItemStatesToUpdate(itemStates);

        // lock and process update
        try {
            acquire();
            return applyNewStates(newItemStates, ignoreStateOrderLogic);
        } finally {
            release();
        }
    }

    public List applyItemUpdatesAndDeletes(List itemStatesToUpdate, List itemHandlesToDelete) {
        // ignore state order logic
        return applyItemUpdatesAndDeletes(itemStatesToUpdate, itemHandlesToDelete, true);
    }

    /**
     * Both inputs are validated before the lock. Updates are then applied before deletes within
     * one lock hold, so a handle that appears in both lists ends up removed from the current
     * store.
     */
    private List applyItemUpdatesAndDeletes(List itemStatesToUpdate, List itemHandlesToDelete, boolean ignoreStateOrderLogic) {
        List newItemStates = getItemStatesToUpdate(itemStatesToUpdate);
        validateItemHandles(itemHandlesToDelete);

        // lock and process commit
        try {
            acquire();
            List appliedStates = applyNewStates(newItemStates, ignoreStateOrderLogic);
            applyDeletes(itemHandlesToDelete);
            return appliedStates;
        } finally {
            release();
        }
    }

    /**
     * Applies the given states with state-order checking, and fetches the current version from the
     * server for each state that was rejected. Rejected states are collected under the lock, and
     * the server fetch runs after release with refresh forced. Example: states [A, B, C] for which
     * putItems returns [A', null, C'] lead to one fetch for B and a result of [A', B2, C'],
     * keeping input positions.
     */
    public List applyItemUpdatesOrRefresh(List itemStates, IProgressMonitor monitor) throws TeamRepositoryException {
        List itemsToRefresh = new ArrayList(itemStates.size());
        Set propertiesToRefresh = new HashSet();
        List newItemStates = new ArrayList();
        try {
            acquire();
            // apply the state order logic; updates it rejects are refreshed from the server below
            newItemStates.addAll(applyItemUpdates(itemStates, false));
            // Walks the input and applied lists in step, stopping at the shorter one; position i
            // is read as the same state in both.
            for (Iterator i = itemStates.iterator(), j = newItemStates.iterator(); i.hasNext() && j.hasNext();) {
                IItem itemState = (IItem) i.next();
                IItem newItemState = (IItem) j.next();
                if (newItemState == null) {
                    // did not apply, must get
                    IItemHandle itemHandle = itemState.getItemHandle();
                    itemsToRefresh.add(itemHandle);
                    // The properties of a rejected state decide what to refetch, and null means
                    // all of them. Once any state needs everything, propertiesToRefresh becomes
                    // null and stays null, which asks the server for all properties of every
                    // refreshed item.
                    Set properties = ItemStore.getProperties(itemState);
                    if (propertiesToRefresh != null) {
                        if (properties == null) {
                            propertiesToRefresh = null;
                        } else {
                            propertiesToRefresh.addAll(properties);
                        }
                    }
                }
            }
        } finally {
            release();
        }

        if (!itemsToRefresh.isEmpty()) {
            // refresh is true, so the current store skips its hit test and counts these as
            // refreshes even when the item is already cached.
            IFetchResult fetchResult = currentStore.fetchItems(itemsToRefresh, true, propertiesToRefresh, monitor);
            // Aligned against itemStates by item id, so refreshedItems has one slot per input
            // state and index j matches index j of newItemStates. A state whose refetch failed
            // stays null.
            List refreshedItems = buildListFromFetchResult(fetchResult, itemStates, true);
            // merge newItemStates and retrieved items
            for (int j = 0; j < newItemStates.size(); j++) {
                IItem newItemState = (IItem) newItemStates.get(j);
                if (newItemState == null) {
                    newItemStates.set(j, refreshedItems.get(j));
                }
            }
            return newItemStates;
        }
        return newItemStates;
    }

    /**
     * Not cached: each call goes to the server, and the returned list is unmodifiable.
     */
    public List fetchAllStateHandles(final IAuditableHandle itemHandle, IProgressMonitor monitor) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException("itemHandle must not be null");
        }
        return callCancelableService(new IClientLibraryContext.IServiceRunnable<List>() {
            public List run(IProgressMonitor mon) throws TeamRepositoryException {
                return Collections.unmodifiableList(Arrays.asList(getServerRepositoryRemoteService().fetchAllStates(itemHandle)));
            }
        }, monitor);
    }

    /**
     * UNSHARED bypasses the store entirely, so the server result is returned as is, neither cached
     * nor counted in statistics. Otherwise the current store answers, and REFRESH forces a server
     * round trip. Null properties request the complete item.
     */
    public IItem fetchCompleteItem(IItemHandle itemHandle, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException("itemHandle must not be null");
        }
        if ((flags & IItemManager.UNSHARED) != 0) {
            return internalFetchItem((IManagedItemHandle) itemHandle, null, monitor);
        } else {
            return currentStore.fetchItem((IManagedItemHandle) itemHandle, (flags & IItemManager.REFRESH) != 0, null, monitor);
        }
    }

    /**
     * Location fetches go to the server first even when shared, using 50 of 100 ticks. For shared
     * fetches the result is then merged into the current store through applyItemUpdatesOrRefresh,
     * which refetches it if the store rejects the state, and the store's instance is returned. An
     * empty or null outcome is reported as ItemNotFoundException.
     */
    public IItem fetchCompleteItem(Location location, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
        if (location == null) {
            throw new IllegalArgumentException("location must not be null");
        }
        monitor = ClientUtil.beginMonitor(monitor, 100);
        try {
            IItem item = internalFetchItem(location, null, new SubProgressMonitor(monitor, 50));
            if ((flags & IItemManager.UNSHARED) != 0) {
                return item;
            } else {
                List items = applyItemUpdatesOrRefresh(Collections.singletonList(item), new SubProgressMonitor(monitor, 50));
                if (items.size() == 1) {
                    item = (IItem) items.get(0);
                    if (item != null) {
                        return item;
                    }
                }
                throw new ItemNotFoundException(location.toString());
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Expands a fetch result back to the caller's list: one entry per handle in handle order,
     * repeated for repeated handles, and null for handles that were not retrieved. useItemId picks
     * item id or state id as the matching key.
     */
    private List buildListFromFetchResult(IFetchResult fetchResult, List itemHandles, boolean useItemId) {
        return addDuplicates(itemHandles, fetchResult.getRetrievedItems(), useItemId);
    }

    /**
     * Returns a list parallel to itemHandles. Validation rejects null elements up front, so a null
     * slot in the result only means not found or permission denied.
     */
    public List fetchCompleteItems(List itemHandles, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
        validateItemHandles(itemHandles);
        if ((flags & IItemManager.UNSHARED) != 0) {
            return buildListFromFetchResult(internalFetchItems(itemHandles, null, monitor), itemHandles, true);
        } else {
            return buildListFromFetchResult(currentStore.fetchItems(itemHandles, (flags & IItemManager.REFRESH) != 0, null, monitor), itemHandles, true);
        }
    }

    /**
     * Returns the fetch result itself instead of a parallel list. Retrieved items are not
     * necessarily in input order, and missing handles are reported in the not-found and
     * permission-denied lists.
     */
    public IFetchResult fetchCompleteItemsPermissionAware(List itemHandles, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
        validateItemHandles(itemHandles);
        if ((flags & IItemManager.UNSHARED) != 0) {
            return internalFetchItems(itemHandles, null, monitor);
        } else {
            return currentStore.fetchItems(itemHandles, (flags & IItemManager.REFRESH) != 0, null, monitor);
        }
    }

    /**
     * Resolves all locations in one server call. Every element is turned into a relative URI
     * string first, so a non-Location element fails before any request is made. Callers read the
     * returned array as parallel to locations, with null where a location did not resolve.
     */
    private IItemHandle[] getHandleList(List locations, IProgressMonitor monitor) throws TeamRepositoryException {
        if (locations == null) {
            throw new IllegalArgumentException("locations must not be null");
        }
        final String[] uris = new String[locations.size()];
        int locNdx = 0;
        for (Iterator i = locations.iterator(); i.hasNext();) {
            Object locObj = i.next();
            if (locObj instanceof Location) {
                uris[locNdx++] = ((Location) locObj).toRelativeUri().toString();
            } else {
                throw new IllegalArgumentException("List must contain Location"); //$NON-NLS-1
            }
        }
        IItemHandle[] handles = callCancelableService(new IClientLibraryContext.IServiceRunnable<IItemHandle[]>() {
            public IItemHandle[] run(IProgressMonitor mon) throws TeamRepositoryException {
                return getServerRepositoryRemoteService().fetchHandlesByLocation(uris);
            }

        }, monitor);
        return handles;
    }

    /**
     * Progress is sized at two ticks per location. Unresolved locations are dropped before the
     * fetch and put back as nulls afterwards. Example: locations [L1, L2, L3] resolving to [h1,
     * null, h3] fetch [h1, h3], get [i1, i3] and return [i1, null, i3].
     */
    public List fetchCompleteItemsByLocation(List locations, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtil.beginMonitor(monitor, locations.size() * 2);
        try {
            IItemHandle[] handles = getHandleList(locations, monitor);
            ArrayList handleList = copyHandles(handles, true);
            SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, locations.size());
            List fetchList = fetchCompleteItems(handleList, flags, subMonitor);
            return copyItemList(handles, fetchList);
        } finally {
            monitor.done();
        }
    }

    /**
     * Builds a LocationFetchResult. Missing handles from the item fetch are translated back to
     * their locations through a map from item id to location, built only when something is
     * missing. Locations that did not resolve at all are appended to the not-found list
     * afterwards.
     */
    public IFetchResult fetchCompleteItemsByLocationPermissionAware(List locations, int flags, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtil.beginMonitor(monitor, locations.size() * 2);
        try {
            IItemHandle[] handles = getHandleList(locations, monitor);
            ArrayList handleList = copyHandles(handles, true);
            SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, locations.size());
            IFetchResult handleFetchResult = fetchCompleteItemsPermissionAware(handleList, flags, subMonitor);
            LocationFetchResult result = new LocationFetchResult();
            result.getRetrievedItems().addAll(handleFetchResult.getRetrievedItems());
            if (!handleFetchResult.getPermissionDeniedItems().isEmpty() || !handleFetchResult.getNotFoundItems().isEmpty()) {
                // Keyed by item id, so two locations that resolve to the same item map to the
                // later of the two locations.
                Map handleMap = new HashMap(handles.length);
                for (int i = 0; i < handles.length; ++i) {
                    if (handles[i] != null) {
                        handleMap.put(handles[i].getItemId(), locations.get(i));
                    }
                }
                result.populatePermissionDenied(handleFetchResult.getPermissionDeniedItems(), handleMap);
                result.populateNotFound(handleFetchResult.getNotFoundItems(), handleMap);
            }
            // Handles are null for locations that couldn't be resolved; report them as not found.
            result.getNotFoundItems().addAll(getNotFoundLocations(locations, handles));
            return result;
        } finally {
            monitor.done();
        }
    }

    /**
     * Relies on handles being parallel to locations: a null handle at index i picks location i.
     */
    private List getNotFoundLocations(List locations, IItemHandle[] handles) {
        List result = new ArrayList();
        for (int i = 0; i < handles.length; ++i) {
            if (handles[i] == null) {
                result.add(locations.get(i));
            }
        }
        return result;
    }

    /**
     * refresh is passed as false. The state store serves the state from its own cache, from a
     * matching current entry or from the server.
     */
    public IAuditable fetchCompleteState(IAuditableHandle itemHandle, IProgressMonitor monitor) throws TeamRepositoryException {
        if (itemHandle == null || itemHandle.getStateId() == null) {
            throw new IllegalArgumentException("itemHandle must not be null and must not have a null state id");
        }
        return (IAuditable) stateStore.fetchItem(itemHandle, false, null, monitor);
    }

    /**
     * The null and state-id check comes before the type check, so a handle without a state id is
     * rejected with that message even if it is not auditable.
     */
    public IAuditable fetchCompleteState(Location location, IProgressMonitor monitor) throws TeamRepositoryException {
        if (location == null) {
            throw new IllegalArgumentException("location must not be null");
        }
        IItemHandle itemHandle = location.getItemHandle();
        if (itemHandle == null || itemHandle.getStateId() == null) {
            throw new IllegalArgumentException("itemHandle must not be null and must not have a null state id");
        }
        if (!(itemHandle instanceof IAuditableHandle)) {
            String message = String.format("itemHandle is not an instance of '%s': '%s'", IAuditableHandle.class, itemHandle); //$NON-NLS-1$
            throw new IllegalArgumentException(message);
        }
        return fetchCompleteState((IAuditableHandle) itemHandle, monitor);
    }

    /**
     * The result is parallel to itemHandles and matched by state id, so two handles with the same
     * item id but different state ids get different states.
     */
    public List fetchCompleteStates(List itemHandles, IProgressMonitor monitor) throws TeamRepositoryException {
        validateStateHandles(itemHandles);
        return buildListFromFetchResult(stateStore.fetchItems(itemHandles, false, null, monitor), itemHandles, false);
    }

    public IFetchResult fetchCompleteStatesPermissionAware(List itemHandles, IProgressMonitor monitor) throws TeamRepositoryException {
        validateStateHandles(itemHandles);
        return stateStore.fetchItems(itemHandles, false, null, monitor);
    }

    /**
     * A null requiredProperties becomes an empty set, not null. Null would mean the complete item,
     * while an empty set asks only for the type's minimal properties that getMinimalProperties
     * adds.
     */
    public IItem fetchPartialItem(IItemHandle itemHandle, int flags, Collection requiredProperties, IProgressMonitor monitor) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException("itemHandle must not be null");
        }
        if (requiredProperties == null) {
            requiredProperties = Collections.EMPTY_LIST;
        }
        if ((flags & IItemManager.UNSHARED) != 0) {
            return internalFetchItem((IManagedItemHandle) itemHandle, new HashSet(requiredProperties), monitor);
        } else {
            return currentStore.fetchItem((IManagedItemHandle) itemHandle, (flags & IItemManager.REFRESH) != 0, new HashSet(requiredProperties), monitor);
        }
    }

    /**
     * Same flow as the complete location fetch, but the server is asked only for
     * requiredProperties plus the minimal ones.
     */
    public IItem fetchPartialItem(Location location, int flags, Collection requiredProperties, IProgressMonitor monitor) throws TeamRepositoryException {
        if (location == null) {
            throw new IllegalArgumentException("location must not be null");
        }
        if (requiredProperties == null) {
            requiredProperties = Collections.EMPTY_LIST;
        }
        monitor = ClientUtil.beginMonitor(monitor, 100);
        try {
            IItem item = internalFetchItem(location, new HashSet(requiredProperties), new SubProgressMonitor(monitor, 50));
            if ((flags & IItemManager.UNSHARED) != 0) {
                return item;
            } else {
                List items = applyItemUpdatesOrRefresh(Collections.singletonList(item), new SubProgressMonitor(monitor, 50));
                if (items.size() == 1) {
                    item = (IItem) items.get(0);
                    if (item != null) {
                        return item;
                    }
                }
                throw new ItemNotFoundException(location.toString());
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * The UNSHARED branch wraps its parallel list as unmodifiable, and the shared branch returns
     * the list from buildListFromFetchResult as is.
     */
    public List fetchPartialItems(List itemHandles, int flags, Collection requiredProperties, IProgressMonitor monitor) throws TeamRepositoryException {
        validateItemHandles(itemHandles);
        if (requiredProperties == null) {
            requiredProperties = Collections.EMPTY_LIST;
        }
        if ((flags & IItemManager.UNSHARED) != 0) {
            List items = internalFetchItems(itemHandles, new HashSet(requiredProperties), monitor).getRetrievedItems();
            return Collections.unmodifiableList(addDuplicates(itemHandles, items, true));
        } else {
            return buildListFromFetchResult(currentStore.fetchItems(itemHandles, (flags & IItemManager.REFRESH) != 0, new HashSet(requiredProperties), monitor), itemHandles, true);
        }
    }

    /**
     * When requiredProperties is not empty, all handles must share one item type;
     * internalFetchItems enforces this with IllegalArgumentException.
     */
    public IFetchResult fetchPartialItemsPermissionAware(List itemHandles, int flags, Collection requiredProperties, IProgressMonitor monitor) throws TeamRepositoryException {
        validateItemHandles(itemHandles);
        if (requiredProperties == null) {
            requiredProperties = Collections.EMPTY_LIST;
        }
        if ((flags & IItemManager.UNSHARED) != 0) {
            return internalFetchItems(itemHandles, new HashSet(requiredProperties), monitor);
        } else {
            return currentStore.fetchItems(itemHandles, (flags & IItemManager.REFRESH) != 0, new HashSet(requiredProperties), monitor);
        }
    }

    /**
     * Follows fetchCompleteItemsByLocation step for step, passing requiredProperties through to
     * fetchPartialItems.
     */
    public List fetchPartialItemsByLocation(List locations, int flags, Collection requiredProperties, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtil.beginMonitor(monitor, locations.size() * 2);
        try {
            IItemHandle[] handles = getHandleList(locations, monitor);
            ArrayList handleList = copyHandles(handles, true);
            SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, locations.size());
            List fetchList = fetchPartialItems(handleList, flags, requiredProperties, subMonitor);
            return copyItemList(handles, fetchList);
        } finally {
            monitor.done();
        }
    }

    /**
     * Same as fetchCompleteItemsByLocationPermissionAware with a partial fetch; the same
     * id-to-location map translates missing handles back to locations.
     */
    public IFetchResult fetchPartialItemsByLocationPermissionAware(List locations, int flags, Collection requiredProperties, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtil.beginMonitor(monitor, locations.size() * 2);
        try {
            IItemHandle[] handles = getHandleList(locations, monitor);
            ArrayList handleList = copyHandles(handles, true);
            SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, locations.size());
            IFetchResult handleFetchResult = fetchPartialItemsPermissionAware(handleList, flags, requiredProperties, subMonitor);
            LocationFetchResult result = new LocationFetchResult();
            result.getRetrievedItems().addAll(handleFetchResult.getRetrievedItems());
            if (!handleFetchResult.getPermissionDeniedItems().isEmpty() || !handleFetchResult.getNotFoundItems().isEmpty()) {
                Map handleMap = new HashMap(handles.length);
                for (int i = 0; i < handles.length; ++i) {
                    if (handles[i] != null) {
                        handleMap.put(handles[i].getItemId(), locations.get(i));
                    }
                }
                result.populatePermissionDenied(handleFetchResult.getPermissionDeniedItems(), handleMap);
                result.populateNotFound(handleFetchResult.getNotFoundItems(), handleMap);
            }
            // Handles are null for locations that couldn't be resolved; report them as not found.
            result.getNotFoundItems().addAll(getNotFoundLocations(locations, handles));
            return result;
        } finally {
            monitor.done();
        }
    }

    /**
     * Fetched through the state store with refresh false. requiredProperties is copied into a new
     * HashSet, so later changes by the caller do not affect the request.
     */
    public IAuditable fetchPartialState(IAuditableHandle itemHandle, Collection requiredProperties, IProgressMonitor monitor) throws TeamRepositoryException {
        if (itemHandle == null || itemHandle.getStateId() == null) {
            throw new IllegalArgumentException("itemHandle must not be null and must not have a null state id");
        }
        if (requiredProperties == null) {
            requiredProperties = Collections.EMPTY_LIST;
        }
        return (IAuditable) stateStore.fetchItem(itemHandle, false, new HashSet(requiredProperties), monitor);
    }

    /**
     * Validates the location's handle exactly as fetchCompleteState(Location) does before
     * delegating.
     */
    public IAuditable fetchPartialState(Location location, Collection requiredProperties, IProgressMonitor monitor) throws TeamRepositoryException {
        if (location == null) {
            throw new IllegalArgumentException("location must not be null");
        }
        IItemHandle itemHandle = location.getItemHandle();
        if (itemHandle == null || itemHandle.getStateId() == null) {
            throw new IllegalArgumentException("itemHandle must not be null and must not have a null state id");
        }
        if (!(itemHandle instanceof IAuditableHandle)) {
            String message = String.format("itemHandle is not an instance of '%s': '%s' ", IAuditableHandle.class, itemHandle); //$NON-NLS-1$
            throw new IllegalArgumentException(message);
        }
        if (requiredProperties == null) {
            requiredProperties = Collections.EMPTY_LIST;
        }
        return fetchPartialState((IAuditableHandle) itemHandle, requiredProperties, monitor);
    }

    /**
     * Parallel to itemHandles and matched by state id.
     */
    public List fetchPartialStates(List itemHandles, Collection requiredProperties, IProgressMonitor monitor) throws TeamRepositoryException {
        validateStateHandles(itemHandles);
        if (requiredProperties == null) {
            requiredProperties = Collections.EMPTY_LIST;
        }
        return buildListFromFetchResult(stateStore.fetchItems(itemHandles, false, new HashSet(requiredProperties), monitor), itemHandles, false);
    }

    public IFetchResult fetchPartialStatesPermissionAware(List itemHandles, Collection requiredProperties, IProgressMonitor monitor) throws TeamRepositoryException {
        validateStateHandles(itemHandles);
        if (requiredProperties == null) {
            requiredProperties = Collections.EMPTY_LIST;
        }
        return stateStore.fetchItems(itemHandles, false, new HashSet(requiredProperties), monitor);
    }

    /**
     * Returns the immutable state recorded for sharedItem only when that state's origin is this
     * repository. A state from another repository, or no state at all, gives null.
     */
    public IItem getImmutableState(IItem sharedItem) {
        if (sharedItem == null) {
            throw new IllegalArgumentException("sharedItem must not be null");
        }
        IItem immutableItem = ItemStore.getImmutableItem(sharedItem);
        if ((immutableItem != null) && (immutableItem.getOrigin() == teamRepository())) {
            return immutableItem;
        }
        return null;
    }

    /**
     * Answers from the current store only, without a server call; the list holds just what is
     * cached for that type at the moment.
     */
    public List getKnownSharedItems(IItemType itemType) {
        if (itemType == null) {
            throw new IllegalArgumentException("itemType must not be null");
        }
        return currentStore.getItems(itemType);
    }

    /**
     * A cache lookup only, returning null when the item is not in the current store without
     * contacting the server.
     */
    public IItem getSharedItemIfKnown(IItemHandle itemHandle) {
        if (itemHandle == null) {
            throw new IllegalArgumentException("itemHandle must not be null");
        }
        return currentStore.getItem(itemHandle);
    }

    public void purgeItemChangeListener(ISharedItemChangeListener listener) {
        purgeTypedListener(listener);
    }

    /**
     * All elements are checked before any work, so one bad element fails the whole call. A single
     * item goes through refreshItem and several through one batched refreshItems. Either way,
     * items not in the current store are skipped and the results are discarded, so the effect is
     * the updated store entries.
     */
    public void refreshSharedItems(List sharedItems, IProgressMonitor monitor) throws TeamRepositoryException {
        if (sharedItems == null) {
            throw new IllegalArgumentException("sharedItems must not be null");
        }
        for (Iterator it = sharedItems.iterator(); it.hasNext();) {
            Object element = it.next();
            if (null == element) {
                throw new IllegalArgumentException("sharedItems contains a null element");
            }
            if (!(element instanceof IItem)) {
                String message = String.format("element is not an instance of '%s': '%s'", IItem.class, element); //$NON-NLS-1$
                throw new IllegalArgumentException(message);
            }
        }
        if (sharedItems.size() == 1) {
            currentStore.refreshItem((IManagedItemHandle) sharedItems.get(0), monitor);
        } else {
            currentStore.refreshItems(sharedItems, monitor);
        }
    }

    public void removeItemChangeListener(IItem sharedItem, ISharedItemChangeListener listener) {
        removeTypedListener(sharedItem.getItemId(), listener);
    }

    public void removeItemChangeListener(IItemType itemType, ISharedItemChangeListener listener) {
        removeTypedListener(itemType, listener);

    }

    /**
     * Receives one batch of queued events for one listener and passes it through unchanged.
     */
    @Override
    protected void dispatchEvents(Object listener, List events) {
        ISharedItemChangeListener itemChangeListener = (ISharedItemChangeListener) listener;
        itemChangeListener.itemsChanged(events);
    }

    /**
     * First indexes the retrieved items by key, then emits one entry per input handle. Example
     * with item ids: handles [h1, h2, null, h1] and items [i2, i1] give [i1, i2, null, i1]. If two
     * retrieved items share a key, the later one wins.
     */
    private List addDuplicates(List duplicateHandles, List cleanedupItems, boolean useItemId) {
        List duplicateItems = new ArrayList(duplicateHandles.size());
        Map visited = new HashMap();
        UUID key;
        for (Iterator i = cleanedupItems.iterator(); i.hasNext();) {
            IManagedItem item = (IManagedItem) i.next();
            if (item != null) {
                // The item could be an empty proxy - we need to build the key appropriately.
                if (!useItemId && item instanceof IAuditableHandle) {
                    key = ((IAuditableHandle) item).getStateId();
                } else {
                    key = item.getItemId();
                }
                visited.put(key, item);
            }
        }
        for (Iterator i = duplicateHandles.iterator(); i.hasNext();) {
            IManagedItemHandle itemHandle = (IManagedItemHandle) i.next();
            if (itemHandle == null) {
                duplicateItems.add(null);
                continue;
            }
            // The item could be an empty proxy - we need to build the key appropriately.
            if (!useItemId && itemHandle instanceof IAuditableHandle) {
                key = ((IAuditableHandle) itemHandle).getStateId();
            } else {
                key = itemHandle.getItemId();
            }
            duplicateItems.add(visited.get(key));
        }
        return duplicateItems;
    }

    /**
     * Deleting an item also purges every cached state of it. Current entries are removed by
     * handle, then the deleted item ids are grouped by item type and each type's cached states are
     * scanned for matching ids. The work grows with the number of cached states of the affected
     * types.
     */
    private void applyDeletes(List itemHandles) {
        currentStore.removeItems(itemHandles);
        // Every state handle must have a corresponding item handle in the list, so the item ids are
        // the relevant matching key from that point on
        Map itemTypes = new IdentityHashMap();
        // Grouping uses an IdentityHashMap, so item types are compared by object identity, not
        // equals.
        for (Iterator i = itemHandles.iterator(); i.hasNext();) {
            IManagedItemHandle itemHandle = (IManagedItemHandle) i.next();
            IItemType itemType = itemHandle.getItemType();
            Set itemIds = (Set) itemTypes.get(itemType);
            if (itemIds == null) {
                itemIds = new HashSet();
                itemTypes.put(itemType, itemIds);
            }
            itemIds.add(itemHandle.getItemId());
        }
        for (Iterator i = itemTypes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            IItemType itemType = (IItemType) entry.getKey();
            Set itemIds = (Set) entry.getValue();
            List states = stateStore.getItems(itemType);
            for (Iterator j = states.iterator(); j.hasNext();) {
                IManagedItem state = (IManagedItem) j.next();
                if (itemIds.contains(state.getItemId())) {
                    stateStore.removeItem(state.getStateHandle());
                }
            }
        }
    }

    /**
     * putItems returns the applied states, and applyItemUpdatesOrRefresh reads a null entry as a
     * state that was not stored.
     */
    private List applyNewStates(List newItemStates, boolean ignoreStateOrderLogic) {
        return currentStore.putItems(newItemStates, ignoreStateOrderLogic);
    }

    /**
     * ignoreNull true drops null handles and false keeps them as null entries. Every caller here
     * passes true to build the compact list that copyItemList later re-expands.
     */
    private ArrayList copyHandles(IItemHandle[] handles, boolean ignoreNull) {
        ArrayList handleList = new ArrayList(handles.length);
        for (IItemHandle handle : handles) {
            if ((handle == null) && !ignoreNull) {
                handleList.add(null);
            } else if (handle != null) {
                handleList.add(handle);
            }
        }
        return handleList;
    }

    /**
     * Re-expands a compact item list to the handle array's shape: each non-null handle takes the
     * next item, and each null handle yields null. itemList must hold one entry per non-null
     * handle, in order, which the fetch*Items methods provide.
     */
    private ArrayList copyItemList(IItemHandle[] handles, List itemList) {
        int fetchNdx = 0;
        ArrayList returnList = new ArrayList(handles.length);
        for (IItemHandle handle : handles) {
            IItem item = null;
            if (handle != null) {
                item = (IItem) itemList.get(fetchNdx++);
            }
            returnList.add(item);
        }
        return returnList;
    }

    /**
     * Every element is validated, copied and made immutable before anything is stored. The copy is
     * an EMF deep copy of the immutable state when one exists, otherwise of the element itself, so
     * later edits by the caller do not reach the stored object. An origin from another repository
     * is rejected.
     */
    private List getItemStatesToUpdate(List itemStates) {
        if (itemStates == null) {
            throw new IllegalArgumentException("itemStates must not be null");
        }

        // We don't want to modify the values in itemStates, so we create
        // separate immutable copies in newItemStates for our storage.
        List newItemStates = new ArrayList(itemStates.size());
        for (Iterator it = itemStates.iterator(); it.hasNext();) {
            Object element = it.next();
            if (null == element) {
                throw new IllegalArgumentException("itemStates contains a null element");
            }
            if (!(element instanceof IManagedItem)) {
                String message = String.format("element is not an instance of '%s': '%s'", IManagedItem.class, element); //$NON-NLS-1$
                throw new IllegalArgumentException(message);
            }
            // copy the immutable state if there is one, otherwise the element itself
            IManagedItem item = (IManagedItem) ItemStore.getImmutableItem((IManagedItem) element);
            if (item == null) {
                item = (IManagedItem) element;
            }
            item = (IManagedItem) EcoreUtil.copy((EObject) item);
            newItemStates.add(item);
            Object oldOrigin = item.getOrigin();
            if (oldOrigin != null && oldOrigin != teamRepository()) {
                throw new IllegalArgumentException("element is from a different repository"); //$NON-NLS-1$
            }
            ClientUtil.makeImmutable(teamRepository(), item);
        }
        return newItemStates;
    }

    /**
     * Null passes through and means all properties; otherwise the type's minimal property names
     * are added. Example: requested {p} and minimal {m1, m2} give {p, m1, m2}, while a set that
     * already holds m1 and m2 is sent unchanged. Array order follows set iteration and is not
     * defined.
     */
    private String[] getMinimalProperties(IItemType itemType, Set properties) {
        if (properties == null) {
            return null;
        }
        // make sure the minimal properties are always fetched
        List minimalProperties = ItemUtil.getMinimalPropertyNames((ItemType) itemType);
        if (properties.containsAll(minimalProperties)) {
            return (String[]) properties.toArray(new String[properties.size()]);
        }
        Set actualProperties = new HashSet(properties);
        actualProperties.addAll(minimalProperties);
        return (String[]) actualProperties.toArray(new String[actualProperties.size()]);
    }

    /**
     * The handle is normalised before the call. An item is replaced by its handle, and a handle
     * carrying a state id by a plain item handle, so the server is asked for the current state
     * rather than that specific one. Exactly one retrieved item is success. Otherwise a
     * permission-denied entry gives PermissionDeniedException, and anything else gives
     * ItemNotFoundException.
     */
    private IManagedItem internalFetchItem(final IManagedItemHandle itemHandle, final Set properties, IProgressMonitor monitor) throws TeamRepositoryException {
        // client sends the item rather than a handle, use its handle
        final IManagedItemHandle itemHandleToFetch;
        if (itemHandle instanceof IManagedItem) {
            itemHandleToFetch = (IManagedItemHandle) ((IManagedItem) itemHandle).getItemHandle();
        } else if (itemHandle.hasStateId()) {
            itemHandleToFetch = (IManagedItemHandle) itemHandle.getItemType().createItemHandle(itemHandle.getItemId(), null);
        } else {
            itemHandleToFetch = itemHandle;
        }
        if (useItemRest) {
            Location location = Location.itemLocation(itemHandle, teamRepository().getRepositoryURI());
            return internalFetchRest(location, true, monitor);
        } else {
            FetchResult result = callCancelableService(new IClientLibraryContext.IServiceRunnable<FetchResult>() {
                public FetchResult run(IProgressMonitor mon) throws TeamRepositoryException {
                    return (FetchResult) getServerRepositoryRemoteService().fetchOrRefreshItems(new IManagedItemHandle[] { itemHandleToFetch },
                            getMinimalProperties(itemHandleToFetch.getItemType(), properties));
                }
            }, monitor);
            List items = result.getRetrievedItems();
            IManagedItem item = null;
            boolean permissionDenied = false;
            // Zero or several retrieved items both count as failure, and permission denial is
            // reported only when no single item came back.
            if (items.size() == 1) {
                item = (IManagedItem) items.get(0);
            } else if (result.getPermissionDeniedItems().size() > 0) {
                permissionDenied = true;
            }
            // detachItems runs on the server result before the item is returned or either
            // exception is thrown.
            ClientUtil.detachItems(result);
            if (item != null) {
                return item;
            } else if (permissionDenied) {
                throw new PermissionDeniedException(buildPermissionDeniedMessage(itemHandle));
            } else {
                throw new ItemNotFoundException(itemHandle);
            }
        }
    }

    /**
     * Binds the repository's user id and the item type's name into the localized message pattern.
     */
    private String buildPermissionDeniedMessage(IItemHandle handle) {
        String userid = teamRepository().getUserId();
        String pattern = Messages.getServerString("ItemManager.ItemFetchReadAccessError"); //$NON-NLS-1$
        String message = NLS.bind(pattern, userid, new Object[] { handle.getItemType().getName() });
        return message;
    }

    /**
     * A location that carries a handle is fetched like any handle, following useItemRest. One
     * without a handle is fetched by a REST request on the location itself.
     */
    private IManagedItem internalFetchItem(Location location, Set properties, IProgressMonitor monitor) throws TeamRepositoryException {
        if (location == null) {
            throw new IllegalArgumentException("location must not be null");
        }
        IManagedItemHandle itemHandle = (IManagedItemHandle) location.getItemHandle();
        if (itemHandle != null) {
            return internalFetchItem(itemHandle, properties, monitor);
        } else {
            return internalFetchRest(location, true, monitor);
        }
    }

    /**
     * Duplicates and nulls are removed by item id before the request. A non-empty property set is
     * sent once per batch and computed from the first handle's type, so a partial fetch requires
     * every handle to share that type, compared by identity. With null or empty properties, mixed
     * types pass.
     */
    private IFetchResult internalFetchItems(List itemHandles, final Set properties, IProgressMonitor monitor) throws TeamRepositoryException {
        List cleanedupItemHandles = removeDuplicates(itemHandles, true);
        final List itemHandlesToFetch = new ArrayList(cleanedupItemHandles.size());
        IItemType commonItemType = null;
        for (Iterator it = cleanedupItemHandles.iterator(); it.hasNext();) {
            Object object = it.next();
            IManagedItemHandle itemHandle = (IManagedItemHandle) object;
            IItemType itemType = itemHandle.getItemType();
            if (commonItemType == null) {
                commonItemType = itemType;
            }
            if (properties != null && !properties.isEmpty() && itemType != commonItemType) {
                throw new IllegalArgumentException("item handles must be of the same type for partial fetch");
            }
            // client sends the item rather than a handle, use its handle
            if (itemHandle instanceof IManagedItem) {
                itemHandlesToFetch.add(((IManagedItem) itemHandle).getItemHandle());
            }
            // handle with a state id, fetch using a plain item handle
            else if (itemHandle.hasStateId()) {
                itemHandlesToFetch.add(itemHandle.getItemType().createItemHandle(itemHandle.getItemId(), null));
            }
            // plain item handle
            else {
                itemHandlesToFetch.add(itemHandle);
            }
        }

        IFetchResult result = null;

        if (!useItemRest) {
            // cut up fetching into manageable chunks
            final int batchSize = 1024;
            final IItemType finalCommonItemType = commonItemType;
            result = RepositoryFactory.eINSTANCE.createFetchResult();
            // Batches hold at most 1024 handles. For 2500 handles the calls cover [0, 1024),
            // [1024, 2048) and [2048, 2500), and left goes 2500, 1476, 452, 0. Each batch's three
            // lists are merged into one result before detachItems runs on that batch. An empty
            // list makes no call and returns an empty result.
            for (int left = itemHandlesToFetch.size(), i = 0; left > 0; ++i) {
                final int from = i * batchSize;
                final int size = Math.min(batchSize, left);
                FetchResult thisResult = callCancelableService(new IClientLibraryContext.IServiceRunnable<FetchResult>() {
                    public FetchResult run(IProgressMonitor mon) throws TeamRepositoryException {
                        return (FetchResult) getServerRepositoryRemoteService().fetchOrRefreshItems((IManagedItemHandle[]) itemHandlesToFetch.subList(from, from + size).toArray(new IManagedItemHandle[size]),
                                getMinimalProperties(finalCommonItemType, properties));
                    }
                }, monitor);
                result.getRetrievedItems().addAll(thisResult.getRetrievedItems());
                result.getNotFoundItems().addAll(thisResult.getNotFoundItems());
                result.getPermissionDeniedItems().addAll(thisResult.getPermissionDeniedItems());
                ClientUtil.detachItems(thisResult);
                left -= size;
            }
        } else {
            result = internalFetchItemsRest(itemHandlesToFetch, monitor);
        }
        return result;
    }

    /**
     * One GET per handle, with one progress tick each. Not-found and permission-denied failures
     * are caught per handle and recorded in the matching list so the rest continues; any other
     * exception ends the whole fetch.
     */
    private IFetchResult internalFetchItemsRest(List itemHandles, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtil.beginMonitor(monitor, itemHandles.size());
        try {
            IFetchResult result = RepositoryFactory.eINSTANCE.createFetchResult();
            for (Iterator i = itemHandles.iterator(); i.hasNext();) {
                IManagedItemHandle itemHandle = (IManagedItemHandle) i.next();
                Location location = Location.itemLocation(itemHandle, teamRepository().getRepositoryURI());
                try {
                    result.getRetrievedItems().add(internalFetchRest(location, true, new SubProgressMonitor(monitor, 1)));
                } catch (ItemNotFoundException e) {
                    result.getNotFoundItems().add(itemHandle);
                } catch (PermissionDeniedException e) {
                    result.getPermissionDeniedItems().add(itemHandle);
                }
            }
            return result;
        } finally {
            monitor.done();
        }
    }

    /**
     * Fetches one item or state by location over REST, after resetting the repository's error
     * state. If the handle already holds a complete full state and a state id, that id is sent as
     * If-None-Match. Rethrown failures get the handle and repository attached and are recorded as
     * a connection error, and the connection is released in every case.
     */
    private IManagedItem internalFetchRest(Location location, boolean throwNotFound, IProgressMonitor monitor) throws TeamRepositoryException {
        if (location == null) {
            throw new IllegalArgumentException("location must not be null");
        }
        ITeamRestServiceClient restClient = getItemRestService();
        if (restClient == null) {
            throw new IllegalStateException("restClient must not be null"); //$NON-NLS-1$
        }
        // Set only on the two rethrow paths, so the annotation in finally runs just for exceptions
        // that leave through those catches.
        Throwable throwable = null;
        TeamRepository repo = (TeamRepository) teamRepository();
        repo.setErrorState(ITeamRepository.ERROR_STATE_NONE, null);
        final ITeamRestServiceClient.IRestClientConnection connection = restClient.getConnection(location);
        try {
            IManagedItemHandle itemHandle = (IManagedItemHandle) location.getItemHandle();
            IManagedItem item = null;
            if (itemHandle != null) {
                item = (IManagedItem) itemHandle.getFullState();
                if (item != null && item.isComplete() && itemHandle.getStateId() != null) {
                    connection.addRequestHeader("If-None-Match", itemHandle.getStateId().getUuidValue());
                }
            }
            ITeamRestServiceClient.IRestClientConnection.Response response = callCancelableService(new IClientLibraryContext.IServiceRunnable<ITeamRestServiceClient.IRestClientConnection.Response>() {
                public ITeamRestServiceClient.IRestClientConnection.Response run(IProgressMonitor monitor) throws TeamRepositoryException {
                    try {
                        monitor.beginTask(null, IProgressMonitor.UNKNOWN);
                        return connection.doGet();
                    } finally {
                        monitor.done();
                    }
                }
            }, monitor);
            // On a not-modified reply, the cached full state is copied and made immutable, so the
            // caller gets a separate instance and no body is parsed.
            if (response.getStatusCode() == ITeamRestServiceClient.IRestClientConnection.Response.StatusCode.NOT_MODIFIED) {
                item = (IManagedItem) EcoreUtil.copy((EObject) item);
                ClientUtil.makeImmutable(teamRepository(), item);
                return item;
            }
            // Otherwise the response body is unmarshalled into a new item, which is made immutable
            // for this repository.
            item = (IManagedItem) connection.unmarshall(response.getResponseStream());
            ClientUtil.makeImmutable(teamRepository(), item);
            return item;
        } catch (ItemNotFoundException e) {
            // With throwNotFound false, not-found and authentication failures are swallowed and
            // the method falls through to return null.
            if (throwNotFound) {
                throwable = e;
                throw e;
            }
        } catch (AuthenticationException e) {
            if (throwNotFound) {
                // Authentication failures are reported as PermissionDeniedException, which
                // internalFetchItemsRest and internalFetchStatesRest record as permission denied.
                PermissionDeniedException pde = new PermissionDeniedException(e.getMessage(), e);
                throwable = pde;
                throw pde;
            }
        } finally {
            if (throwable != null && (throwable instanceof TeamRepositoryException)) {
                TeamRepositoryException e = (TeamRepositoryException) throwable;
                e.setData(location.getItemHandle());
                e.setOrigin(repo);
                ConnectionUtil.setConnectionError(e, repo);
            }
            if (connection != null) {
                connection.release();
            }
        }
        return null;
    }

    /**
     * An item passed as a handle is replaced by its state handle, so the request is for one
     * specific state. A single non-null retrieved state is success. Otherwise a permission-denied
     * entry gives PermissionDeniedException, and anything else gives ItemNotFoundException.
     */
    private IAuditable internalFetchState(IAuditableHandle itemHandle, final Set properties, IProgressMonitor monitor) throws TeamRepositoryException {
        final IAuditableHandle itemHandleToFetch;
        if (itemHandle instanceof IAuditable) {
            itemHandleToFetch = ((IAuditable) itemHandle).getStateHandle();
        } else {
            itemHandleToFetch = itemHandle;
        }
        if (useItemRest) {
            return internalFetchStateRest(itemHandleToFetch, true, monitor);
        } else {
            FetchResult states = callCancelableService(new IClientLibraryContext.IServiceRunnable<FetchResult>() {
                public FetchResult run(IProgressMonitor mon) throws TeamRepositoryException {
                    return (FetchResult) getServerRepositoryRemoteService().fetchStates(new IAuditableHandle[] { itemHandleToFetch },
                            getMinimalProperties(itemHandleToFetch.getItemType(), properties));
                }
            }, monitor);

            if (states.getRetrievedItems().size() == 1) {
                IAuditable auditable = (IAuditable) states.getRetrievedItems().get(0);
                if (auditable != null) {
                    return auditable;
                }
            }
            if (states.getPermissionDeniedItems().size() > 0) {
                throw new PermissionDeniedException(buildPermissionDeniedMessage(itemHandle));
            }
            throw new ItemNotFoundException(itemHandle);
        }
    }

    /**
     * Builds the state-specific location from the handle and the repository URI and delegates to
     * internalFetchRest.
     */
    private IAuditable internalFetchStateRest(IAuditableHandle itemHandle, boolean throwNotFound, IProgressMonitor monitor) throws TeamRepositoryException {
        if (itemHandle == null) {
            throw new IllegalArgumentException("itemHandle must not be null");
        }
        Location location = Location.stateLocation(itemHandle, teamRepository().getRepositoryURI());
        return (IAuditable) internalFetchRest(location, throwNotFound, monitor);
    }

    /**
     * Same structure as internalFetchItems but keyed by state id. Duplicates are removed by state
     * id, every element must be auditable, and plain handles keep their state id because a
     * specific state is wanted.
     */
    private IFetchResult internalFetchStates(List itemHandles, final Set properties, IProgressMonitor monitor) throws TeamRepositoryException {
        List cleanedupItemHandles = removeDuplicates(itemHandles, false);
        final List itemHandlesToFetch = new ArrayList(cleanedupItemHandles.size());
        IItemType commonItemType = null;
        for (Iterator it = cleanedupItemHandles.iterator(); it.hasNext();) {
            Object object = it.next();
            if (!(object instanceof IAuditableHandle)) {
                String message = String.format("element is not an instance of '%s': '%s'", IAuditableHandle.class, object); //$NON-NLS-1$
                throw new IllegalArgumentException(message);
            }
            IAuditableHandle itemHandle = (IAuditableHandle) object;
            IItemType itemType = itemHandle.getItemType();
            if (commonItemType == null) {
                commonItemType = itemType;
            }
            if (properties != null && !properties.isEmpty() && itemType != commonItemType) {
                throw new IllegalArgumentException("item handles must be of the same type for partial fetch");
            }
            // client sends the item rather than a handle, use its state handle
            if (itemHandle instanceof IAuditable) {
                itemHandlesToFetch.add(((IAuditable) itemHandle).getStateHandle());
            } else {
                itemHandlesToFetch.add(itemHandle);
            }
        }

        IFetchResult result = null;

        if (!useItemRest) {
            // cut up fetching into manageable chunks
            final int batchSize = 1024;
            final IItemType finalCommonItemType = commonItemType;
            result = RepositoryFactory.eINSTANCE.createFetchResult();
            // Same 1024-handle batching and merging as internalFetchItems, calling fetchStates
            // instead.
            for (int left = itemHandlesToFetch.size(), i = 0; left > 0; ++i) {
                final int from = i * batchSize;
                final int size = Math.min(batchSize, left);
                FetchResult thisResult = callCancelableService(new IClientLibraryContext.IServiceRunnable<FetchResult>() {
                    public FetchResult run(IProgressMonitor mon) throws TeamRepositoryException {
                        return (FetchResult) getServerRepositoryRemoteService().fetchStates((IAuditableHandle[]) itemHandlesToFetch.subList(from, from + size).toArray(new IAuditableHandle[size]),
                                getMinimalProperties(finalCommonItemType, properties));
                    }
                }, monitor);
                result.getRetrievedItems().addAll(thisResult.getRetrievedItems());
                result.getNotFoundItems().addAll(thisResult.getNotFoundItems());
                result.getPermissionDeniedItems().addAll(thisResult.getPermissionDeniedItems());
                ClientUtil.detachItems(thisResult);
                left -= size;
            }
        } else {
            result = internalFetchStatesRest(itemHandlesToFetch, monitor);
        }
        return result;
    }

    /**
     * Per-handle REST fetch, with the same per-handle failure recording as internalFetchItemsRest.
     */
    private IFetchResult internalFetchStatesRest(List itemHandles, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtil.beginMonitor(monitor, itemHandles.size());
        try {
            IFetchResult result = RepositoryFactory.eINSTANCE.createFetchResult();
            for (Iterator i = itemHandles.iterator(); i.hasNext();) {
                IAuditableHandle itemHandle = (IAuditableHandle) i.next();
                try {
                    result.getRetrievedItems().add(internalFetchStateRest(itemHandle, true, new SubProgressMonitor(monitor, 1)));
                } catch (ItemNotFoundException e) {
                    result.getNotFoundItems().add(itemHandle);
                } catch (PermissionDeniedException e) {
                    result.getPermissionDeniedItems().add(itemHandle);
                }
            }
            return result;
        } finally {
            monitor.done();
        }
    }

    /**
     * Keeps the first occurrence of each key in input order and drops nulls. Example: h(X, S1),
     * null, h(X, S1), h(X, S2) becomes [h(X, S1), h(X, S2)] when keyed by state id, and [h(X, S1)]
     * when keyed by item id X.
     */
    private List removeDuplicates(List duplicateHandles, boolean useItemId) {
        List cleanedupHandles = new ArrayList(duplicateHandles.size());
        UUID key;
        Set visited = new HashSet();
        for (Iterator i = duplicateHandles.iterator(); i.hasNext();) {
            IManagedItemHandle itemHandle = (IManagedItemHandle) i.next();
            if (itemHandle == null) {
                // eliminate nulls
                continue;
            }

            // The comparison is done using either the state ID or the item ID, never a mix.
            if (useItemId) {
                key = itemHandle.getItemId();
            } else {
                key = ((IAuditableHandle) itemHandle).getStateId();
            }
            if (visited.contains(key)) {
                continue;
            }
            visited.add(key);
            cleanedupHandles.add(itemHandle);
        }
        return cleanedupHandles;
    }

    /**
     * Checks the whole list before any fetch. A null list, a null element or a non-handle element
     * throws IllegalArgumentException, so null slots in results never come from null inputs.
     */
    private void validateItemHandles(List itemHandles) {
        if (itemHandles == null) {
            throw new IllegalArgumentException("itemHandles must not be null"); //$NON-NLS-1$
        }
        for (Iterator it = itemHandles.iterator(); it.hasNext();) {
            Object element = it.next();
            if (null == element) {
                throw new IllegalArgumentException("itemHandles contains a null element"); //$NON-NLS-1$
            }
            if (!(element instanceof IManagedItemHandle)) {
                String message = String.format("element is not an instance of '%s': '%s'", IManagedItemHandle.class, element); //$NON-NLS-1$
                throw new IllegalArgumentException(message);
            }
        }
    }

    /**
     * Stricter than validateItemHandles: each element must be auditable and carry a state id,
     * since states are looked up by state id.
     */
    private void validateStateHandles(List itemHandles) {
        if (itemHandles == null) {
            throw new IllegalArgumentException("itemHandles must not be null"); //$NON-NLS-1$
        }
        for (Iterator it = itemHandles.iterator(); it.hasNext();) {
            Object element = it.next();
            if (null == element) {
                throw new IllegalArgumentException("itemHandles contains a null element"); //$NON-NLS-1$
            }
            if (!(element instanceof IAuditableHandle)) {
                String message = String.format("element is not an instance of '%s': '%s'", IAuditableHandle.class, element); //$NON-NLS-1$
                throw new IllegalArgumentException(message);
            }
            if (((IManagedItemHandle) element).getStateId() == null) {
                String message = String.format("itemHandle does not have a state id: '%s'", element); //$NON-NLS-1$
                throw new IllegalArgumentException(message);

            }
        }
    }
}
