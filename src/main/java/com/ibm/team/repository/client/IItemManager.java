package com.ibm.team.repository.client;

import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Item manager interface.  Access to remote item is accomplished via item handles.
 * Lightweight item handles are defined in the interface {@link IItemHandle}, which
 * require minimal expense to create and traverse compared to complete and state items
 */
public interface IItemManager extends IEventSource {
	
	/**
	 * Values for the int flags parameters. DEFAULT is 0, so passing it sets no flag.
	 */
	public static final int DEFAULT = 0;
	/**
	 * REFRESH and UNSHARED are distinct bits, 1 and 2, so both fit in one int. For example, 3 sets
	 * both.
	 */
	public static final int REFRESH = 1;
	/** 
	 * When set an UnshareableResourceException is allowed to be returned from
	 * all methods that return resolved items.
	 */
	public static final int UNSHARED = 2;

	/**
	 * Return the ITeamRepository associated with this item manager.
	 * 
	 * @return ITeamRepository
	 */
	public ITeamRepository teamRepository();
	
	/**
	 * Returns a complete version of the remote item represented by <code>itemHandle</code>.
	 * <p>
	 * The <i>flags</i> parameter (e.g. {@link #REFRESH}) controls how the ItemManager cache
	 * is used for the retrieved information.
	 * <p>
	 * If <i>monitor</i> is not null it can optionally provide progress information
	 * during the operation.
	 * 
	 * @return A complete item corresponding to the most recent server state.
	 * @throws TeamRepositoryException on failure
	 */
	IItem fetchCompleteItem(IItemHandle itemHandle, int flags, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Same as the handle form, except the item is named by a Location.
	 */
	IItem fetchCompleteItem(Location itemLocation, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Retrieves complete items represented by the provided list of item handles
	 * from the teamRepository.
	 * @param itemHandles item handles, see {@link #fetchCompleteItem(IItemHandle, int, IProgressMonitor) } 
	 * @param monitor optional monitor for fetching progress
	 * @return List of items, one per entry using the same index
	 * @throws TeamRepositoryException on failure
	 */
	List fetchCompleteItems(List itemHandles, int flags, IProgressMonitor monitor) throws TeamRepositoryException;
	
	/**
	 * PermissionAware variants return an IFetchResult instead of a plain List.
	 */
	IFetchResult fetchCompleteItemsPermissionAware(List itemHandles, int flags, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Takes Locations instead of handles. The List is raw, so the compiler does not check element
	 * types.
	 */
	List fetchCompleteItemsByLocation(List locations, int flags, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Location-based counterpart of fetchCompleteItemsPermissionAware.
	 */
	IFetchResult fetchCompleteItemsByLocationPermissionAware(List locations, int flags, IProgressMonitor monitor) throws TeamRepositoryException;

	
	/**
	 * Returns a subset of the item that contains only the specified subset of
	 * properties requested.
	 * 
	 * If monitor is not null, it can optionally provide progress information
	 * during the operation.
	 * 
	 * @return The partial item query result.
	 * @throws TeamRepositoryException
	 */
	IItem fetchPartialItem(IItemHandle itemHandle, int flags, Collection propertyIds, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Location form of fetchPartialItem. propertyIds selects which properties are fetched.
	 */
	IItem fetchPartialItem(Location itemLocation, int flags, Collection propertyIds, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Batch form of fetchPartialItem. The same propertyIds apply to every handle in the list.
	 */
	List fetchPartialItems(List itemHandles, int flags, Collection propertyIds, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Returns an IFetchResult instead of a List.
	 */
	IFetchResult fetchPartialItemsPermissionAware(List itemHandles, int flags, Collection propertyIds, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Location-based batch form. The raw Lists are not type-checked.
	 */
	List fetchPartialItemsByLocation(List itemLocations, int flags, Collection propertyIds, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Location-based counterpart of fetchPartialItemsPermissionAware.
	 */
	IFetchResult fetchPartialItemsByLocationPermissionAware(List itemLocations, int flags, Collection propertyIds, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Methods to retrieve items based on the complete state of the target item at
	 * a specific version.
	 * @return The corresponding item state.
	 * @throws TeamRepositoryException on failure
	 */
	IAuditable fetchCompleteState(IAuditableHandle stateHandle, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * State fetches take no flags parameter, unlike the item fetches above.
	 */
	IAuditable fetchCompleteState(Location stateLocation, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Raw List of state handles. The compiler does not check the element type.
	 */
	List fetchCompleteStates(List stateHandles, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Returns an IFetchResult instead of a List.
	 */
	IFetchResult fetchCompleteStatesPermissionAware(List auditableHandles, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Methods to retrieve partial items based on the state of an item at a specific 
	 * version. The <code>propertyIds</code> argument identifies a Collection of 
	 * attribute names managed in the client side runtime.
	 **/
	IAuditable fetchPartialState(IAuditableHandle stateHandle, Collection propertyIds, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Location form of fetchPartialState, again without flags.
	 */
	IAuditable fetchPartialState(Location stateLocation, Collection propertyIds, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Batch form. The same propertyIds apply to every state handle.
	 */
	List fetchPartialStates(List stateHandles, Collection propertyIds, IProgressMonitor monitor) throws TeamRepositoryException;
	/**
	 * Returns an IFetchResult instead of a List.
	 */
	IFetchResult fetchPartialStatesPermissionAware(List stateHandles, Collection propertyIds, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Returns the list of all state handles of the given item known to the team repository.
	 * @throws TeamRepositoryException on failure
	 * @return the list of IAuditableHandle element objects known to the repository.
	*/
	List fetchAllStateHandles(IAuditableHandle stateHandle, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Retrieves all items in <code>items</code> from the server and replaces their
	 * content with the most recent version in the repository.
	 * <p>
	 * @param items The list of IItem items to refresh
	 * @throws TeamRepositoryException on failure
	 */
	void refreshSharedItems(List items, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Return the known shared IItem instance matching the handle.  This method
	 * is useful for event processors.  Clients should
	 * use Java instanceof operator to determine if the IItem instance is of the expected type 
	 * @return IItem an existing item known to the client VM.
	 */
	IItem getSharedItemIfKnown(IItemHandle handle);

	/**
	 * Return the list shared items.  A shared item is one that has been explicitly
	 * known to this client.
	 * @return List the list of item instances known to the client VM.
	 */
    public List getKnownSharedItems(IItemType itemType);

	/**
	 * Return an  immutable state copy of an IItem instance, which may be a mutable
	 * copy reference.
	 * @param item IItem source to be copied
	 * @return the immutable state item instance
	 */
    IItem getImmutableState(IItem item);

	/**
	 * Return IItem instance based on item updates
	 * @param updates
	 * @return List list of reconciled item instances
	 */
	List applyItemUpdates(List updates);

	/**
	 * Like {@link #applyItemUpdates(List)}, but attempts to refresh the item if it can't
	 * be updated without a server roundtrip.
	 */
	List applyItemUpdatesOrRefresh(List updates, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Applies item deletes to the item manager.
	 */
	void applyItemDeletes(List deletes);

	/**
	 * @param updates
	 * @return List list of reconciled item instances
	 */
	List applyItemUpdatesAndDeletes(List updates, List deletes);
	
	/**
	 * Add an {@link ISharedItemChangeListener}.  Adding the same item and listener pair, multiple times will cause the listener to be invoked multiple times.
	 */
	public void addItemChangeListener(IItem item, ISharedItemChangeListener listener);

	/**
	 * Remove a {@link ISharedItemChangeListener}.
	 */
	void removeItemChangeListener(IItem item, ISharedItemChangeListener listener);

	/**
	 * Add an {@link ISharedItemChangeListener} for an item type.  Adding the same item and listener pair, multiple times will cause the listener to be invoked multiple times.
	 */
	void addItemChangeListener(IItemType t, ISharedItemChangeListener listener);

	/**
	 * Remove an {@link ISharedItemChangeListener} for an item type.
	 */
	void removeItemChangeListener(IItemType t, ISharedItemChangeListener listener);

	/**
	 * Remove item change listeners for the listener instance.
	 */
	void purgeItemChangeListener(ISharedItemChangeListener listener);

}
